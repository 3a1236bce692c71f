package com.fenbetix.util;

/**
 * Called by MibTreeNode.traverse for each node of a loaded tree: resolves the node's syntax to a
 * type code. The first failure is kept in error and stops the traversal.
 */
class TraverseErrorHandler
{
    private MibLoader loader;

    MibParseException error = null;

    TraverseErrorHandler(MibLoader loader)
    {
        this.loader = loader;
    }


    /**
     * Tables and entries are skipped: their syntax names a SEQUENCE, not a type.
     */
    void handle(MibTreeNode node)
    {
        Syntax syntax = node.getSyntax();

        // Nodes without a syntax are skipped too, so they never fail.
        if (syntax == null || node.isTableNode() || node.isTableEntryNode())
        {
            return;
        }

        try
        {
            loader.toSyntaxType(syntax.type);
        }
        catch (MibParseException ex)
        {
            error = ex;
            // The unchecked exception leaves MibTreeNode.traverse at once. Callers read error to
            // get the checked exception.
            throw new RuntimeException(ex.getMessage());
        }
    }
}
