package com.fenbetix.util;

/**
 * A trap of a MIB module: an SMIv1 TRAP-TYPE, or a NOTIFICATION-TYPE whose node is objectNode.
 */
public class TrapNode
{
    /**
     * Node of a NOTIFICATION-TYPE; null for a TRAP-TYPE.
     */
    public MibTreeNode objectNode;

    /**
     * Names of the VARIABLES or OBJECTS.
     */
    public String[] variables;

    /**
     * OIDs of the variables, null where a name is unknown.
     */
    public String[] variableOIDs;

    /**
     * ENTERPRISE name of a TRAP-TYPE and its OID.
     */
    public String enterprise;
    public String enterpriseOid;

    public String description;

    private String name;

    /**
     * Specific trap number of a TRAP-TYPE.
     */
    private int trapNumber;

    public TrapNode()
    {
    }


    /**
     * For a NOTIFICATION-TYPE node. A TRAP-TYPE uses the empty constructor and sets its fields
     * directly.
     */
    public TrapNode(MibTreeNode node)
    {
        setValue(node);
    }


    public String getName()
    {
        return name;
    }


    public void setName(String name)
    {
        this.name = name;
    }


    public int getTrapNumber()
    {
        return trapNumber;
    }


    public void setTrapNumber(int trapNumber)
    {
        this.trapNumber = trapNumber;
    }


    /**
     * Takes the name, description, objects and their OIDs of a NOTIFICATION-TYPE node.
     */
    public void setValue(MibTreeNode node)
    {
        objectNode = node;
        name = node.getName().toString();
        description = node.getDescription();
        // The arrays are shared with the node, not copied, so a change through either side shows
        // in both.
        variables = node.getObjects();
        variableOIDs = node.getObjectsOIDs();
    }


    public String[] getVariables()
    {
        return variables;
    }


    public String[] getVariableOIDs()
    {
        return variableOIDs;
    }
}
