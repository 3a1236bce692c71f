package com.fenbetix.util;

import java.util.Vector;

/**
 * Root of the tree of one MIB module, named after the module. It also holds the module's traps.
 */
public class MibRootNode extends MibTreeNode
{
    /**
     * TrapNode entries of the module.
     */
    private Vector trapNodes;

    public MibRootNode(String moduleName)
    {
        super(moduleName);
    }


    /**
     * Null until setTrapNodes is called; the constructor leaves it unset.
     */
    public Vector getTrapNodes()
    {
        return trapNodes;
    }


    public void setTrapNodes(Vector trapNodes)
    {
        this.trapNodes = trapNodes;
    }
}
