package com.fenbetix.util;

import com.fenbetix.protocol.snmp.SnmpOID;

/**
 * A node of a MIB tree: its OID, its path of names from the root and the clauses of the
 * definition that made it (OBJECT-TYPE, NOTIFICATION-TYPE, ...).
 */
public class MibTreeNode extends CTreeNode
{
    /**
     * Full OID of this node; empty for a root.
     */
    SnmpOID oid = new SnmpOID();

    /**
     * Names from the root down to this node, each preceded by a dot, such as ".iso.org".
     */
    String path = "";

    /**
     * True for a node made for a symbol that was referenced before anything defined it.
     */
    boolean placeholder = false;

    /**
     * Tree root of a node made outside the tree; getRoot answers it for such a node.
     */
    private MibTreeNode treeRoot;

    /**
     * All definition clauses stay null, 0 or false until set. shallowCopy copies each one, so a
     * new field must be added there too.
     */
    private Syntax syntax;
    private byte objectType;
    private String description;
    private String access;
    private String status;
    private String defVal;
    private String[] indice;
    private boolean implied;
    private String augments;
    private String[] objects;
    private String[] objectsOIDs;
    private boolean tableNode;
    private SnmpOID rowStatusOID;
    private boolean entryStatus;

    public MibTreeNode(Comparable name)
    {
        super(name);
    }


    /**
     * Makes a node that belongs to the tree of the given root but is not linked into it yet.
     */
    public MibTreeNode(Comparable name, MibTreeNode root)
    {
        super(name);
        treeRoot = root;
    }


    /**
     * The topmost ancestor; when that ancestor was made outside its tree, the root of that tree.
     */
    public CTreeNode getRoot()
    {
        // A node made with a root but not yet linked is its own topmost ancestor, so its treeRoot
        // is answered instead.
        MibTreeNode top = (MibTreeNode) super.getRoot();

        if (top.treeRoot != null)
        {
            return top.treeRoot;
        }
        return top;
    }


    /**
     * Returns a copy of the OID of this node.
     */
    public SnmpOID getOID()
    {
        return new SnmpOID(oid);
    }


    /**
     * Names from the root down to this node joined by dots, such as
     * "iso.org.dod.internet.mgmt.mib-2.system.sysDescr".
     */
    public String getFullName()
    {
        // Each stored name carries a leading dot, so only the first one is dropped. A root's empty
        // path gives "".
        if (path.startsWith("."))
        {
            return path.substring(1);
        }
        return path;
    }


    /**
     * Finds the node of the given name in the subtree of this node, this node included.
     */
    public MibTreeNode search(String name)
    {
        // Depth first in child order. With duplicate names the first match in that order wins;
        // null when no node matches.
        if (getName().equals(name))
        {
            return this;
        }

        for (CTreeNode n = getFirstChild(); n != null; n = n.getNextSibling())
        {
            MibTreeNode found = ((MibTreeNode) n).search(name);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }


    /**
     * Same as search, ignoring case.
     */
    public MibTreeNode searchIgnoreCase(String name)
    {
        // Names are Comparable, so this compares through toString, unlike search, which uses
        // equals.
        if (getName().toString().equalsIgnoreCase(name))
        {
            return this;
        }

        for (CTreeNode n = getFirstChild(); n != null; n = n.getNextSibling())
        {
            MibTreeNode found = ((MibTreeNode) n).searchIgnoreCase(name);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }


    public Syntax getSyntax()
    {
        return syntax;
    }


    public void setSyntax(Syntax syntax)
    {
        this.syntax = syntax;
    }


    /**
     * The type name of the syntax, such as "INTEGER" or "BITS"; "" when the node has no syntax.
     */
    public String getSyntaxType()
    {
        // Callers get "" rather than null for a node without SYNTAX.
        return syntax == null ? "" : syntax.type;
    }


    /**
     * One of MibLoader's OBJECT_TYPE, OBJECT_IDENTITY, NOTIFICATION, NOTIFICATION_GROUP, OTHER;
     * 0 for a node defined by an OID value only.
     */
    public byte getObjectType()
    {
        return objectType;
    }


    public void setObjectType(byte objectType)
    {
        this.objectType = objectType;
    }


    public String getDescription()
    {
        return description;
    }


    public void setDescription(String description)
    {
        this.description = description;
    }


    public String getAccess()
    {
        return access;
    }


    public void setAccess(String access)
    {
        this.access = access;
    }


    public String getStatus()
    {
        return status;
    }


    public void setStatus(String status)
    {
        this.status = status;
    }


    public String getDefVal()
    {
        return defVal;
    }


    public void setDefVal(String defVal)
    {
        this.defVal = defVal;
    }


    /**
     * Names of the INDEX objects of a table entry.
     */
    public String[] getIndice()
    {
        return indice;
    }


    public void setIndice(String[] indice)
    {
        this.indice = indice;
    }


    /**
     * True when the last index is IMPLIED.
     */
    public boolean isImplied()
    {
        return implied;
    }


    public void setImplied(boolean implied)
    {
        this.implied = implied;
    }


    public String getAugments()
    {
        return augments;
    }


    public void setAugments(String augments)
    {
        this.augments = augments;
    }


    /**
     * Names of the OBJECTS of a notification or group.
     */
    public String[] getObjects()
    {
        return objects;
    }


    public void setObjects(String[] objects)
    {
        this.objects = objects;
    }


    /**
     * OIDs of the OBJECTS, null where a name is unknown.
     */
    public String[] getObjectsOIDs()
    {
        return objectsOIDs;
    }


    public void setObjectsOIDs(String[] objectsOIDs)
    {
        this.objectsOIDs = objectsOIDs;
    }


    /**
     * True for a table, a node whose syntax is SEQUENCE OF.
     */
    public boolean isTableNode()
    {
        return tableNode;
    }


    public void setTableNode(boolean tableNode)
    {
        this.tableNode = tableNode;
    }


    /**
     * OID of the RowStatus or EntryStatus column of a table.
     */
    public SnmpOID getRowStatusOID()
    {
        return rowStatusOID;
    }


    public void setRowStatusOID(SnmpOID rowStatusOID)
    {
        this.rowStatusOID = rowStatusOID;
    }


    /**
     * True when the status column of a table is an EntryStatus.
     */
    public boolean isEntryStatus()
    {
        return entryStatus;
    }


    public void setEntryStatus(boolean entryStatus)
    {
        this.entryStatus = entryStatus;
    }


    /**
     * True for the entry of a table: a node whose parent is a table.
     */
    boolean isTableEntryNode()
    {
        // A root has no parent, so it is never an entry, and a child of a root is never a column.
        MibTreeNode parent = (MibTreeNode) getParent();
        return parent != null && parent.isTableNode();
    }


    /**
     * True for a column of a table: a node whose parent is a table entry.
     */
    public boolean isTableColumnNode()
    {
        MibTreeNode parent = (MibTreeNode) getParent();
        return parent != null && parent.isTableEntryNode();
    }


    /**
     * True for an OBJECT-TYPE that is neither a table, an entry nor a column; its instance is .0.
     */
    public boolean isScalarNode()
    {
        // The entry and column checks each climb at most two parents.
        return objectType == MibLoader.OBJECT_TYPE && !tableNode && !isTableEntryNode() && !isTableColumnNode();
    }


    /**
     * True for a NOTIFICATION-TYPE node.
     */
    public boolean isSnmpV2TrapNode()
    {
        return objectType == MibLoader.NOTIFICATION;
    }


    /**
     * Copies the OID, path and definition clauses of one node to another; names and links are not
     * copied.
     */
    public static void shallowCopy(MibTreeNode from, MibTreeNode to)
    {
        // The OID gets its own copy. The arrays, the syntax and rowStatusOID are shared between
        // both nodes afterwards.
        to.oid = new SnmpOID(from.oid);
        to.path = from.path;
        to.syntax = from.syntax;
        to.objectType = from.objectType;
        to.description = from.description;
        to.access = from.access;
        to.status = from.status;
        to.defVal = from.defVal;
        to.indice = from.indice;
        to.implied = from.implied;
        to.augments = from.augments;
        to.objects = from.objects;
        to.objectsOIDs = from.objectsOIDs;
        to.tableNode = from.tableNode;
        to.rowStatusOID = from.rowStatusOID;
        to.entryStatus = from.entryStatus;
    }


    /**
     * Hands the node and every node below it to the handler, parents before children.
     */
    static void traverse(MibTreeNode root, TraverseErrorHandler handler)
    {
        // Recursion is as deep as the tree. A handler that throws ends the walk at once, which is
        // how TraverseErrorHandler stops on its first failure.
        handler.handle(root);

        for (CTreeNode n = root.getFirstChild(); n != null; n = n.getNextSibling())
        {
            traverse((MibTreeNode) n, handler);
        }
    }
}
