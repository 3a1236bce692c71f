package com.fenbetix.util;

import com.fenbetix.protocol.snmp.SnmpOID;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The loaded MIB trees, one per loaded MIB, in load order; names and OIDs are looked up in them.
 * followLink is MibLoader's strict flag: an import that cannot be resolved throws when it is set
 * and is only logged otherwise.
 */
public class MibRegistry
{
    /**
     * Marker path of a MIB read from a Reader without a path (see MibLoader).
     */
    private static final String READER_PATH = "MIB loaded from reader";

    /**
     * MibLoader of each loaded MIB.
     */
    private static Vector loaders = new Vector();

    private MibRegistry()
    {
    }


    /**
     * Loads a MIB file; a relative path is taken from base when base is given.
     */
    public static void loadMib(String path, boolean followLink, String base) throws IOException, MibParseException
    {
        File file = new File(path);

        // A relative path without a base resolves against the working directory, through
        // getAbsolutePath.
        if (base != null && !file.isAbsolute())
        {
            file = new File(base, path);
        }
        // The loader gets the absolute path, so add and unloadMib compare against the same form of
        // filePath.
        add(MibLoader.loadMib(file.getAbsolutePath(), followLink));
    }


    /**
     * Loads a MIB from a reader; base, when given, is the path or URL the MIB is known by.
     */
    public static void loadMib(Reader reader, boolean followLink, String base) throws IOException, MibParseException
    {
        add(MibLoader.loadMib(reader, followLink, base));
    }


    public static void loadMib(Reader reader, String base) throws IOException, MibParseException
    {
        // This form always loads in strict mode.
        loadMib(reader, true, base);
    }


    public static void loadMibs(String[] paths, boolean followLink) throws IOException, MibParseException
    {
        loadMibs(paths, followLink, null);
    }


    public static void loadMibs(String[] paths, boolean followLink, String base) throws IOException, MibParseException
    {
        // Stops at the first failure; MIBs loaded before it stay loaded.
        for (int i = 0; i < paths.length; i++)
        {
            loadMib(paths[i], followLink, base);
        }
    }


    public static void loadMibs(Reader[] readers, boolean followLink, String base) throws IOException, MibParseException
    {
        for (int i = 0; i < readers.length; i++)
        {
            loadMib(readers[i], followLink, base);
        }
    }


    /**
     * Keeps a loader that has a tree. A loader for a path already held replaces the old one, so a
     * MIB loaded again is held once.
     */
    private static synchronized void add(MibLoader loader)
    {
        // A loader without a tree is dropped silently. contains uses equals, so the same loader is
        // kept only once.
        if (loader.getRoot() == null || loaders.contains(loader))
        {
            return;
        }

        // MIBs read from a reader without a path all share the marker path, so they never replace
        // each other.
        if (!READER_PATH.equals(loader.filePath))
        {
            // Walking backwards keeps the indexes not yet visited in place while entries are
            // removed.
            for (int i = loaders.size() - 1; i >= 0; i--)
            {
                if (loader.filePath.equals(((MibLoader) loaders.get(i)).filePath))
                {
                    loaders.remove(i);
                }
            }
        }
        // The newest loader goes to the end. lookupNode searches from the start, so the earliest
        // MIB defining a name wins, and a reloaded MIB moves to the back.
        loaders.add(loader);
    }


    /**
     * Unloads the MIB loaded from the file (the path or its absolute form).
     */
    public static synchronized void unloadMib(String file)
    {
        // Both forms are checked, since a loader may hold either the given path or its absolute
        // form.
        String absPath = new File(file).getAbsolutePath();

        for (int i = loaders.size() - 1; i >= 0; i--)
        {
            String path = ((MibLoader) loaders.get(i)).filePath;

            if (file.equals(path) || absPath.equals(path))
            {
                loaders.remove(i);
            }
        }
        // MibLoader's own record is cleared for both forms too.
        MibLoader.unloadMib(file);
        MibLoader.unloadMib(absPath);
    }


    public static synchronized void unloadAllMibs()
    {
        loaders.clear();
        MibLoader.unloadAllMibs();
    }


    /**
     * The root nodes of the loaded MIBs.
     */
    public static synchronized ArrayList getRoots()
    {
        // A new list on each call, so later loads do not change it; the root nodes themselves are
        // shared.
        ArrayList roots = new ArrayList();

        for (int i = 0; i < loaders.size(); i++)
        {
            roots.add(((MibLoader) loaders.get(i)).getRoot());
        }
        return roots;
    }


    /**
     * The node whose OID is exactly the given one, or null.
     */
    public static MibTreeNode get(String oid)
    {
        // Not synchronized itself; getRoots takes its snapshot under the lock.
        SnmpOID target = new SnmpOID(oid);
        ArrayList roots = getRoots();

        for (int i = 0; i < roots.size(); i++)
        {
            // The first MIB, in load order, with an exact match wins.
            MibTreeNode node = searchOid((MibTreeNode) roots.get(i), target, true);

            if (node != null)
            {
                return node;
            }
        }
        return null;
    }


    /**
     * The deepest node whose OID starts the given one, that is the node an instance OID belongs
     * to, or null.
     */
    public static MibTreeNode searchOther(SnmpOID oid)
    {
        ArrayList roots = getRoots();
        MibTreeNode result = null;

        for (int i = 0; i < roots.size(); i++)
        {
            MibTreeNode node = searchOid((MibTreeNode) roots.get(i), oid, false);

            // The deepest node across all MIBs wins. With > on equal depth, the earlier MIB is
            // kept.
            if (node != null && (result == null || node.oid.getLength() > result.oid.getLength()))
            {
                result = node;
            }
        }
        return result;
    }


    /**
     * Walks down the children whose OID starts the target: gives the node with the target OID
     * when exact, else the deepest such node.
     */
    private static MibTreeNode searchOid(MibTreeNode node, SnmpOID target, boolean exact)
    {
        MibTreeNode result = null;

        for (CTreeNode n = node.getFirstChild(); n != null; n = n.getNextSibling())
        {
            MibTreeNode child = (MibTreeNode) n;

            // Nodes with an empty OID are skipped, and their subtrees are not searched.
            if (child.oid.getLength() == 0 || !target.startsWith(child.oid))
            {
                continue;
            }

            MibTreeNode found = null;

            // Same length plus a matching start means the OIDs are equal.
            if (child.oid.getLength() == target.getLength())
            {
                found = child;
            }
            else
            {
                found = searchOid(child, target, exact);

                // Without exact, the child itself is the fallback. For 1.3.6.1.2.1.1.3.0 and a
                // node 1.3.6.1.2.1.1.3 with no matching child, that node is returned.
                if (found == null && !exact)
                {
                    found = child;
                }
            }

            // Among matching siblings the longest OID wins; on a tie the first sibling is kept.
            if (found != null && (result == null || found.oid.getLength() > result.oid.getLength()))
            {
                result = found;
            }
        }
        return result;
    }


    /**
     * The OID of a named node, with the instance .0 for a scalar; "name:mib" looks only in the
     * given MIB (its module name or file). Null when not found.
     */
    public static SnmpOID lookupOID(String name)
    {
        String mib = null;
        // The split is at the first colon: "x:M" gives name x and MIB M.
        int colon = name.indexOf(':');

        if (colon >= 0)
        {
            mib = name.substring(colon + 1);
            name = name.substring(0, colon);
        }

        MibTreeNode node = lookupNode(name, mib);

        if (node == null)
        {
            return null;
        }

        SnmpOID oid = node.getOID();

        if (node.isScalarNode())
        {
            // Scalars get the instance suffix .0; table nodes and columns do not.
            oid.append(".0");
        }
        return oid;
    }


    public static boolean isScalarNode(String name)
    {
        // Searches all loaded MIBs, with no MIB filter.
        MibTreeNode node = lookupNode(name, null);
        return node != null && node.isScalarNode();
    }


    /**
     * The table of the given name, in the given MIB when mib is not null; null when there is no
     * such table.
     */
    public static MibTreeNode lookupTableNode(String name, String mib)
    {
        MibTreeNode node = lookupNode(name, mib);

        if (node != null && node.isTableNode())
        {
            return node;
        }
        return null;
    }


    /**
     * The node named name (ignoring case) below the node named parentName (ignoring case), which
     * may also be a module name; null when not found.
     */
    public static MibTreeNode searchIgnoreCase(String name, String parentName)
    {
        ArrayList roots = getRoots();

        for (int i = 0; i < roots.size(); i++)
        {
            // A MIB where parentName is found but name is not below it is passed over, and the
            // search moves to the next MIB.
            MibTreeNode parent = ((MibTreeNode) roots.get(i)).searchIgnoreCase(parentName);

            if (parent != null)
            {
                MibTreeNode node = parent.searchIgnoreCase(name);

                if (node != null)
                {
                    return node;
                }
            }
        }
        return null;
    }


    /**
     * Finds a node by name in the loaded MIBs, in load order; with mib, only in the MIB whose
     * module name or file path matches it.
     */
    private static synchronized MibTreeNode lookupNode(String name, String mib)
    {
        for (int i = 0; i < loaders.size(); i++)
        {
            MibLoader loader = (MibLoader) loaders.get(i);

            // mib matches the module name ignoring case, or the end of the file path with case
            // counted.
            if (mib != null && !mib.equalsIgnoreCase(loader.getMibModuleName()) && !loader.filePath.endsWith(mib))
            {
                continue;
            }

            // The first MIB in load order that holds the name wins.
            MibTreeNode node = loader.getRoot().search(name);

            if (node != null)
            {
                return node;
            }
        }
        return null;
    }
}
