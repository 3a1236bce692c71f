package com.fenbetix.util;

/**
 * A tree node with a Comparable name, linked to its parent, its first child and its next sibling.
 */
public class CTreeNode
{
    private Comparable name;
    private CTreeNode parent;
    private CTreeNode firstChild;
    private CTreeNode nextSibling;

    public CTreeNode(Comparable name)
    {
        this.name = name;
    }


    public Comparable getName()
    {
        return name;
    }


    public void setName(Comparable name)
    {
        this.name = name;
    }


    public CTreeNode getParent()
    {
        return parent;
    }


    public void setParent(CTreeNode parent)
    {
        // Sets only the back link; the parent's child list is not changed.
        this.parent = parent;
    }


    public CTreeNode getFirstChild()
    {
        return firstChild;
    }


    public CTreeNode getNextSibling()
    {
        return nextSibling;
    }


    /**
     * Adds the node as the last child of this node.
     */
    public void appendChild(CTreeNode child)
    {
        // Clearing nextSibling makes the child the end of the chain; nodes that followed it are no
        // longer reached from it.
        child.parent = this;
        child.nextSibling = null;

        if (firstChild == null)
        {
            firstChild = child;
            return;
        }

        // A linear walk to the last child, so appending n children costs O(n^2) steps.
        CTreeNode last = firstChild;
        while (last.nextSibling != null)
        {
            last = last.nextSibling;
        }
        last.nextSibling = child;
    }


    /**
     * Puts newChild at the place of oldChild among the children of this node.
     */
    public void replaceChild(CTreeNode oldChild, CTreeNode newChild)
    {
        // Going on with the same node would clear its own links.
        if (oldChild == newChild)
        {
            return;
        }
        newChild.parent = this;
        // newChild takes over oldChild's place in the chain; its own former links are overwritten.
        newChild.nextSibling = oldChild.nextSibling;

        if (firstChild == oldChild)
        {
            firstChild = newChild;
        }
        else
        {
            CTreeNode prev = firstChild;
            while (prev != null && prev.nextSibling != oldChild)
            {
                prev = prev.nextSibling;
            }
            // oldChild is not a child of this node. The method returns here, but newChild's parent
            // and nextSibling were already set above.
            if (prev == null)
            {
                return;
            }
            prev.nextSibling = newChild;
        }
        oldChild.parent = null;
        oldChild.nextSibling = null;
    }


    public int getChildNodeCount()
    {
        int count = 0;
        for (CTreeNode n = firstChild; n != null; n = n.nextSibling)
        {
            count++;
        }
        return count;
    }


    /**
     * The topmost ancestor of this node, or the node itself when it has no parent.
     */
    public CTreeNode getRoot()
    {
        CTreeNode n = this;
        while (n.parent != null)
        {
            n = n.parent;
        }
        return n;
    }
}
