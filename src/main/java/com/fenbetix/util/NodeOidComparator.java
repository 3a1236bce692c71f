package com.fenbetix.util;

import java.util.Comparator;

/**
 * Orders pending nodes so that a node comes before the nodes below it, and nodes nearer the top
 * before deeper ones.
 */
class NodeOidComparator implements Comparator
{
    private MibLoader loader;

    NodeOidComparator(MibLoader loader)
    {
        this.loader = loader;
    }


    public int compare(Object o1, Object o2)
    {
        MibTreeNode n1 = (MibTreeNode) o1;
        MibTreeNode n2 = (MibTreeNode) o2;

        if (n1 == n2)
        {
            return 0;
        }
        // n1's name in n2's path places n1 above n2, so n1 sorts first.
        if (loader.hasNameInPath(n2, n1.getName()))
        {
            return -1;
        }
        if (loader.hasNameInPath(n1, n2.getName()))
        {
            return 1;
        }
        // Unrelated nodes sort by depth; nodes at equal depth compare as 0.
        return loader.depthOf(n1) - loader.depthOf(n2);
    }
}
