package com.fenbetix.protocol.snmp;

import com.fenbetix.util.CTreeNode;
import com.fenbetix.util.Logger;
import com.fenbetix.util.MibParseException;
import com.fenbetix.util.MibRegistry;
import com.fenbetix.util.MibRootNode;
import com.fenbetix.util.MibTreeNode;
import com.fenbetix.util.DigitUtil;
import com.fenbetix.util.MibLoader;
import com.fenbetix.util.ResourceLoader;
import com.fenbetix.util.StringSplitter;
import com.fenbetix.util.Syntax;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

/**
 * MibUtil provides utility functions used to translate SNMP OID or integer
 * representation to name so that SNMP data can be easily read, displayed and understood.
 */
public final class MibUtil {
    private static MibUtil instance = new MibUtil();

    private MibUtil() {
    }

    /**
     * Sets whether syntax definitions are resolved when MIBs are loaded.
     *
     * @param b true to resolve syntax
     */
    public static void setResolveSyntax(boolean b) {
        MibLoader.setResolveSyntax(b);
    }

    /**
     * Loads mib definitions from string array beforehand, then they can be referenced by translate method.
     *
     * @param paths An array of mib file path, each of which corresponding to a file
     * @throws IOException       if error occurs when reading
     * @throws MibParseException if a mib parse error occurs
     */
    public static void loadMibs(String[] paths)
            throws IOException, MibParseException {
        loadMibs(paths, true);
    }

    public static void loadMibs(String[] paths, boolean followLinks) throws IOException, MibParseException {
        MibRegistry.loadMibs(paths, followLinks);
    }

    /**
     * Loads mib definitions from string array beforehand, then they can be referenced by translate method.
     *
     * @param paths An array of mib file path, each of which corresponding to a file
     * @param base  base of the resources
     * @throws IOException       if error occurs when reading
     * @throws MibParseException if a mib parse error occurs
     */
    public static void loadMibs(String[] paths, String base)
            throws IOException, MibParseException {
        loadMibs(paths, true, base);
    }

    /**
     * Loads mib definitions from string array beforehand, then they can be referenced by translate method.
     *
     * @param paths      An array of mib file path, each of which corresponding to a file
     * @param base       base of the resources
     * @param followLink follow links to load symbols
     * @throws IOException       if error occurs when reading
     * @throws MibParseException if a mib parse error occurs
     */
    public static void loadMibs(String[] paths, boolean followLink, String base)
            throws IOException, MibParseException {
        MibRegistry.loadMibs(paths, followLink, base);
    }

    /**
     * Loads mib from file.
     *
     * @param path Path of mib file
     * @throws IOException       if error occurs when reading
     * @throws MibParseException if a mib parse error occurs
     */
    public static void loadMib(String path) throws IOException, MibParseException {
        loadMib(path, (String) null);
    }

    /**
     * Loads mib from file.
     *
     * @param path Path of mib file
     * @param base base of the resource
     * @throws IOException       if error occurs when reading
     * @throws MibParseException if a mib parse error occurs
     */
    public static void loadMib(String path, String base) throws IOException, MibParseException {
        loadMib(path, true, base);
    }

    /**
     * Loads MIB definitions from files, then they can be referenced when calling translate method.
     *
     * @param path       Path of MIB file
     * @param followLink true to follow links to load symbols
     * @throws IOException       if error occurs when reading
     * @throws MibParseException if a mib parse error occurs
     */
    public static void loadMib(String path, boolean followLink)
            throws IOException, MibParseException {
        loadMib(path, followLink, (String) null);
    }

    /**
     * Loads MIB definitions from files, then they can be referenced when calling translate method.
     *
     * @param path       Path of MIB file
     * @param followLink true to follow links to load symbols
     * @param base       base of the resource.
     * @throws IOException       if error occurs when reading
     * @throws MibParseException if a mib parse error occurs
     */
    public static void loadMib(String path, boolean followLink, String base)
            throws IOException, MibParseException {
        MibRegistry.loadMib(path, followLink, base);
    }

    /**
     * Loads MIB definitions from Reader, then they can be referenced when calling translate method.
     *
     * @param reader     Reader to read
     * @param followLink true to follow links to load symbols
     * @throws IOException       if error occurs when reading
     * @throws MibParseException if a mib parse error occurs
     */
    public static void loadMib(Reader reader, boolean followLink)
            throws IOException, MibParseException {
        MibRegistry.loadMib(reader, followLink, null);
    }

    /**
     * Loads MIB definitions from Reader, then they can be referenced when calling translate method.
     *
     * @param reader     Reader to read
     * @param followLink true to follow links to load symbols
     * @param base       base of the resource
     * @throws IOException       if error occurs when reading
     * @throws MibParseException if a mib parse error occurs
     */
    public static void loadMib(Reader reader, boolean followLink, String base)
            throws IOException, MibParseException {
        MibRegistry.loadMib(reader, followLink, base);
    }

    /**
     * Loads multi mib from the readers.
     *
     * @param readers    Readers to read
     * @param followLink true to follow links to load symbols
     * @throws IOException       if error occurs when reading
     * @throws MibParseException if a mib parse error occurs
     */
    public static void loadMibs(Reader[] readers, boolean followLink)
            throws IOException, MibParseException {
        MibRegistry.loadMibs(readers, followLink, null);
    }

    /**
     * Loads "MIB-II" from the RFC1213.MIB resource.
     */
    public static void loadMib2() {
        try {
            // load MIB-II from resource
            Reader reader = ResourceLoader.getResourceAsReader("RFC1213.MIB");
            if (reader == null) {
                Logger.warn("Loading MIB-II from resource bundle failed. You may need to use loadMib method to load MIB-II explicitly.");
            } else {
                URL url = ResourceLoader.getResource("RFC1213.MIB");
                if (url == null) {
                    Logger.warn("Loading MIB-II from resource bundle failed. You may need to use loadMib method to load MIB-II explicitly.");
                } else {
                    MibRegistry.loadMib(reader, url.toString());
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Unloads the mib file.
     *
     * @param file Name of mib file
     */
    public static void unloadMib(String file) {
        MibRegistry.unloadMib(file);
    }

    /**
     * Unloads all loaded mib files.
     */
    public static void unloadAllMibs() {
        MibRegistry.unloadAllMibs();
    }

    /**
     * Determines whether MIB files are loaded into memory or not
     *
     * @return true if MIB files are loaded
     */
    public static boolean isMibFileLoaded() {
        return MibLoader.isMibFileLoaded();
    }

    /**
     * Looks up an OID in the loaded MIB trees. Returns null if not found.
     * <p/>
     * This method can resolve string such as "&lt;object identifier&gt;.&lt;inst id&gt;". See SnmpOID.toString().
     */
    public static SnmpOID lookupOID(String name)
    {
        return lookupOID(name, null);
    }

    /**
     * Looks up an OID in the loaded MIB trees. Returns null if not found.
     * <p/>
     * This method can resolve string such as "&lt;object identifier&gt;.&lt;inst id&gt;". See SnmpOID.toString().
     *
     * @param name name of OID to look up
     * @param mib  mib file name
     * @return found SnmpOID object
     */
    public static SnmpOID lookupOID(String name, String mib) {
        // A single leading dot is dropped, so ".ifIndex.2" and "ifIndex.2" resolve alike. Only one
        // dot is removed.
        if (name.startsWith(".")) {
            name = name.substring(1);
        }
        // "ccitt.0" is answered directly as .0.0, before any registry lookup.
        if (name.equals("ccitt.0")) {
            return new SnmpOID(".0.0");
        }

        int index = name.indexOf(".");
        // With no dot, the whole name is a symbol. When a mib is given, it is looked up as
        // "name:mib", which limits the match to that MIB file.
        if (index < 0) {
            return mib == null ? MibRegistry.lookupOID(name) : MibRegistry.lookupOID(name + ":" + mib);
        }

        String name0 = name.substring(0, index);
        String name1 = name.substring(index + 1);
        if (DigitUtil.isDigit(name0)) // if name0 is digit, return SnmpOID directly.
        {
            return new SnmpOID(name);
        }

        // The whole tail is checked first, as in "ifIndex.2", and then only the segment after the
        // first dot, as in "ifIndex.2.3". Either one marks name0 as a symbol followed by an
        // instance.
        boolean hasInstance = DigitUtil.isDigit(name1); // if name1 is digit
        if (!hasInstance) {
            // or if the part after name0 is digit, such as "ifIndex.2.3"
            int index0 = name.indexOf(".", index + 1);
            index0 = (index0 < 0 ? name.length() : index0);
            hasInstance = DigitUtil.isDigit(name.substring(index + 1, index0));
        }

        if (hasInstance) {
            SnmpOID baseOID = mib == null ? MibRegistry.lookupOID(name0)
                    : MibRegistry.lookupOID(name0 + ":" + mib);
            // The whole tail is appended, so "ifIndex.2.3" gives ifIndex's OID followed by .2.3.
            // An unknown name0 gives null here, and that null is returned.
            baseOID = (baseOID == null ? null : baseOID.append(name1));
            // a scalar node keeps a single instance '.0'
            if (MibRegistry.isScalarNode(name0) && baseOID != null && baseOID.endsWith(".0.0")) {
                baseOID = baseOID.suboid(0, baseOID.getLength() - 1);
            }
            return baseOID;
        }

        // From here on the name has a non-numeric second segment, as in "system.sysDescr". Each
        // segment is matched below the previous one, ignoring case.
        String[] nodeNames = StringSplitter.parse(name, '.');

        // search each root, ignoring case.
        ArrayList roots = MibRegistry.getRoots();
        int rootSize = roots.size();
        MibTreeNode node = null;
        String rootName = nodeNames[0];
        for (int i = 0; i < rootSize; i++) {
            // Only the first segment is searched across each whole root tree. Later segments must
            // be direct children of the node matched before them.
            node = ((MibTreeNode) roots.get(i)).searchIgnoreCase(rootName);
            if (node != null) // root node found
            {
                /*
                 * Search other node by iteration.
                 */
                boolean found = true;
                for (int j = 1; j < nodeNames.length; j++) // nodeNames[0] has been searched.
                {
                    /*
                     * ifIndex.2
                     */
                    if (DigitUtil.isDigit(nodeNames[j])) {
                        break;
                    }
                    node = (MibTreeNode) node.getFirstChild();
                    // found stays false unless some child of the current node has the segment's
                    // name. If none does, node is null after the while loop.
                    found = false; // search failing till now
                    while (node != null) {
                        found = nodeNames[j].equalsIgnoreCase(node.getName().toString());
                        if (found) {
                            break;
                        }
                        node = (MibTreeNode) node.getNextSibling();
                    }

                    /*
                     * search failed.
                     */
                    if (found == false) {
                        break;
                    }

                    /*
                     * If node is last node and found, result is returned
                     */
                    if ((found == true) && (j == nodeNames.length - 1)) {
                        break;
                    }

                }
                // With a full match, this root's node is kept. Otherwise the loop clears node and
                // tries the next root.
                if (found)
                {
                    break; // Root has been found.
                }
            }
            // Clearing node on every miss means that after the loop a non-null node always comes
            // from a complete match.
            node = null;
        }

        if (node == null) {
            return null;
        }

        /*
         * Node is found and its OID is constructed.
         */
        SnmpOID nodeOid = node.getOID();
        int i;

        /*
         * Index remainning from Node to oid, such as ifIndex.2.3, result is .2.3 if node == ifIndex.
         */
        String remaining = "";
        // The loop scans back from the end across the trailing numeric segments. Afterwards i is
        // the index of the last name segment. For "ifIndex.2.3", i is 0 and the remainder is
        // ".2.3".
        for (i = nodeNames.length - 1; i >= 0; i--) {
            if (!DigitUtil.isDigit(nodeNames[i])) {
                break;
            }
        }
        // Numeric segments that sit between names, as in "a.1.b", are not counted as instance.
        // Only the trailing run of numbers is appended.
        if (i != (nodeNames.length - 1)) {
            for (int j = i + 1; j < nodeNames.length; j++) {
                remaining += "." + nodeNames[j];
            }
            nodeOid.append(remaining);
        }

        // A scalar OID always comes back with a .0 instance, even when the caller gave only the
        // name.
        if (node.isScalarNode() && !nodeOid.endsWith(".0")) {
            nodeOid.append(".0");    // always with instance '.0' when node is a scalar.
        }
        return nodeOid;
    }

    /**
     * Translates OID to name.
     *
     * @param oid      OID to translate
     * @param fullName set to true to use the full ID name; otherwise false.
     * @return the translated name string
     */
    public static String translateOID(String oid, boolean fullName) {
        // An exact registry match is tried first. searchOther runs only when it misses, and if
        // that misses too, the result is null.
        MibTreeNode node = MibRegistry.get(oid);
        if (node == null) {
            node = MibRegistry.searchOther(new SnmpOID(oid));

            if (node == null) {
                return null;
            }
        }
        // qualifyName appends whatever part of the OID lies past the matched node as the instance.
        return qualifyName(oid, node, fullName);
    }

    /**
     * Translates OID to name.
     *
     * @param oid      OID to translate
     * @param fullName set to true to use the full ID name; otherwise false.
     * @return the translated names string
     */
    public static String translateOID(SnmpOID oid, boolean fullName) {
        return translateOID(oid.toString(), fullName);
    }

    /**
     * Translates OID or integer value to name.
     *
     * @param oid   OID
     * @param value OID or integer value
     * @return the translated name
     */
    public static String translateValue(String oid, String value) {
        if (value == null) {
            return null;
        }

        // When the oid is not registered, formatValue returns null and the raw value is shown. The
        // result is null only when value itself is null.
        String s = formatValue(value, MibRegistry.get(oid));
        if (s == null) {
            s = value;  // make sure we get something to show
        }
        return s;
    }

    /**
     * Translates OID or integer value to name.
     *
     * @param oid   - OID
     * @param value - OID or integer value
     * @return the translated name
     */
    public static String translateValue(SnmpOID oid, String value) {
        return translateValue(oid.toString(), value);
    }

    /**
     * Translates OID or integer value to name and value respectively.
     *
     * @param oid      oid
     * @param value    OID or integer value
     * @param fullName set to true to use the full ID name; otherwise false.
     * @return the translated name
     */
    public static NameValue translate(String oid, String value, boolean fullName) {
        // Unlike translateOID, only an exact registry match is accepted here. There is no
        // searchOther fallback, so an unmatched OID gives null.
        MibTreeNode node = MibRegistry.get(oid);

        if (node == null) {
            return null;
        }
        String newoid = qualifyName(oid, node, fullName);
        String newval = formatValue(value, node);

        return new NameValue(newoid, newval);
    }

    /**
     * Translates OID or integer value to name and value respectively.
     *
     * @param oid      oid
     * @param value    OID or integer value
     * @param fullName set to true to use the full ID name; otherwise false.
     * @return the translated name
     */
    public static NameValue translate(SnmpOID oid, String value, boolean fullName) {
        return translate(oid.toString(), value, fullName);
    }

    /**
     * Parses a file into an internal MIB tree representation.
     *
     * @param file path of the file to be parsed
     * @return the parsed MIB tree
     * @throws IOException       if file is not found
     * @throws MibParseException if a MIB parse error occurs
     */
    public static MibTreeNode parseMib(String file) throws IOException, MibParseException {
        return parseMib(file, true);
    }

    /**
     * Parses a mib file into an internal MIB tree representation.
     *
     * @param reader     Reader to read
     * @param resolveAll flag indicating whether follow imported link to get syntax
     * @return the parsed MIB tree
     * @throws IOException will be thrown when read from reader failed.
     */
    public static MibTreeNode parseMib(Reader reader, boolean resolveAll)
            throws IOException, MibParseException {
        // The root is cast to MibRootNode so the trap list can be attached to it. A null root is
        // returned as is, without traps.
        MibLoader loader = MibLoader.loadMib(reader, resolveAll);
        MibRootNode node = (MibRootNode) loader.getRoot();
        if (node != null) {
            node.setTrapNodes(loader.getTraps());
        }
        return node;
    }

    /**
     * Parses a multiple files into an internal MIB tree representation.
     *
     * @return the parsed MIB tree
     * @throws IOException will be thrown when read from reader failed.
     */
    public static MibTreeNode parseMibs(Reader[] readers, boolean resolveAll)
            throws IOException, MibParseException {
        // The first reader is parsed with resolveAll and becomes the base tree. The other readers
        // use the single-argument load, and their subtrees are grafted into the first. An empty
        // array throws ArrayIndexOutOfBoundsException.
        MibLoader mlIn = MibLoader.loadMib(readers[0], resolveAll);
        Vector allTraps = new Vector();
        // Traps are collected from every reader, including the ones whose tree turns out empty.
        // They are attached to the merged root at the end.
        allTraps.addAll(mlIn.getTraps());
        for (int i = 1; i < readers.length; i++) {
            MibLoader mlUnder = MibLoader.loadMib(readers[i]);
            if (mlUnder == null) {
                continue;
            }
            allTraps.addAll(mlUnder.getTraps());
            MibTreeNode unRoot = mlUnder.getRoot();
            if (unRoot == null) {
                continue;
            }
            CTreeNode addNode = unRoot.getFirstChild();
            if (addNode != null) // check whether top subTree is empty.
            {
                // The grandchild of each extra root is grafted, which skips that MIB's top-level
                // node. Siblings of the first child are not grafted.
                mlIn.addOtherSubTree((MibTreeNode) addNode.getFirstChild());
            }
        }

        MibRootNode node = (MibRootNode) mlIn.getRoot();
        if (node != null) {
            node.setTrapNodes(allTraps);
        }
        return node;
    }

    /**
     * Parses a mib file into an internal MIB tree representation
     *
     * @param file       name of the file to be parsed
     * @param resolveAll flag indicating whether follow imported link to get syntax
     * @return the parsed MIB tree
     * @throws IOException       if the source file does not exist
     * @throws MibParseException if a MIB parse error occurs
     */
    public static MibTreeNode parseMib(String file, boolean resolveAll)
            throws IOException, MibParseException {
        MibLoader loader = MibLoader.loadMib(file, resolveAll);
        MibRootNode node = (MibRootNode) loader.getRoot();
        if (node != null) {
            node.setTrapNodes(loader.getTraps());
        }
        return node;
    }

    /**
     * Parses an array of files into an internal MIB tree representation.
     *
     * @param files An array of mib file path, each of which corresponding to a file
     * @return the parsed MIB tree
     * @throws IOException       if the source file does not exist
     * @throws MibParseException if a MIB parse error occurs
     */
    public static MibTreeNode parseMibs(String[] files)
            throws IOException, MibParseException {
        return parseMibs(files, true);
    }

    /**
     * Parses an array of files into an internal MIB tree representation.
     *
     * @param files      An array of mib file path, each of which corresponding to a file
     * @param resolveAll flag indicating whether to follow imported link to get syntax
     * @return the parsed MIB tree
     * @throws IOException       if the source file does not exist
     * @throws MibParseException if a MIB parse error occurs
     */
    public static MibTreeNode parseMibs(String[] files, boolean resolveAll)
            throws IOException, MibParseException {
        // This follows the same merge rule as the Reader version. files[0] is the base and must
        // exist, so an empty array throws ArrayIndexOutOfBoundsException. The base is parsed
        // afresh from a reader, so the merge leaves the loader cached for its path, which a loaded
        // MIB holds, as it was; loading the path first finds the folder its imports come from.
        MibLoader.loadMib(files[0], resolveAll);
        MibLoader mlIn = MibLoader.loadMib(new FileReader(files[0]), resolveAll);
        Vector allTraps = new Vector();
        allTraps.addAll(mlIn.getTraps());
        for (int i = 1; i < files.length; i++) {
            MibLoader mlUnder = MibLoader.loadMib(files[i]);
            if (mlUnder == null) {
                continue;
            }
            allTraps.addAll(mlUnder.getTraps());
            MibTreeNode unRoot = mlUnder.getRoot();
            if (unRoot == null) {
                continue;
            }
            CTreeNode addNode = unRoot.getFirstChild();
            if (addNode != null) // check whether top subTree is empty.
            {
                mlIn.addOtherSubTree((MibTreeNode) addNode.getFirstChild());
            }
        }

        MibRootNode node = (MibRootNode) mlIn.getRoot();
        if (node != null) {
            node.setTrapNodes(allTraps);
        }
        return node;
    }

    /* Parses each file into its own MIB tree, without merging them. */
    public static MibTreeNode[] parseMibsWithoutMerge(String[] files)
            throws IOException, MibParseException {
        return parseMibsWithoutMerge(files, true);
    }

    /* Parses each file into its own MIB tree, without merging them. */
    public static MibTreeNode[] parseMibsWithoutMerge(String[] files, boolean resolveAll)
            throws IOException, MibParseException {
        // Each file gets its own parse call, and the result is an array in the same order as
        // files. A failure in any file throws and drops the trees already parsed.
        MibTreeNode[] nodes = new MibTreeNode[files.length];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = parseMib(files[i], resolveAll);
        }
        return nodes;
    }

    /* ------------- Private area ------------- */

    private static String formatValue(String value, MibTreeNode node) {
        if (node == null) {
            return null;
        }

        Syntax syntax = node.getSyntax();
        String syntaxType = node.getSyntaxType();
        // Both BITS and FcPortFCClass values are rendered as a set of bit names, not by a single
        // syntax lookup.
        if (syntaxType.equals("BITS") || syntaxType.equals("FcPortFCClass")) {
            return formatBits(value, node);
        }

        // Without a syntax, or for a value the syntax does not map, the raw value is returned
        // unchanged. So this returns null only when node is null.
        String s = (syntax == null ? value : syntax.get(value));
        return (s != null ? s : value);
    }

    private static String formatBits(String value, MibTreeNode node) {
        // A value already in "{...}" form is used as is. Any other value is read as octet bytes
        // and turned into that form through SnmpBits.
        boolean inBraces = (value.indexOf("{") >= 0);
        SnmpBits bitsValue = new SnmpBits();

        if (!inBraces) {
            bitsValue.setValue(SnmpOctetString.getBytes(value));
            value = bitsValue.toString();
        }

        int i = value.indexOf("{");
        int j = value.indexOf("}");
        // The text between the first "{" and the first "}" is split on commas. Each item is then
        // mapped through the syntax, and an unmapped item is kept as it is. For example, "{0, 2}"
        // could become "{up, down}".
        String bitList = value.substring(i + 1, j);
        String[] bitNames = StringSplitter.parse(bitList, ',', true);

        Syntax syntax = node.getSyntax();
        String output = "{";
        boolean isFirst = true;

        for (int x = 0; x < bitNames.length; x++) {
            String name = syntax == null ? null : syntax.get(bitNames[x]);

            if (!isFirst) {
                output = output + ", ";
            }
            isFirst = false;

            if (name != null) {
                output = output + name;
            } else {
                output = output + bitNames[x];
            }
        }

        output = output + "}";
        return output;
    }

    /**
     * Returns the node's name (or full name) followed by the instance part of the given OID.
     */
    private static String qualifyName(String oid, MibTreeNode node, boolean fullName) {
        if (node == null) {
            return null;
        }

        SnmpOID realoid = node.getOID();
        SnmpOID inoid = new SnmpOID(oid);
        String inst = "";

        // The part of the input OID longer than the node's own OID becomes the instance. For a
        // node .1.3.6.1.2.1.2.2.1.1 and the input .1.3.6.1.2.1.2.2.1.1.5, inst is ".5". An input
        // no longer than the node adds nothing.
        int len = realoid.getLength();
        if (len < inoid.getLength()) {
            inst = inoid.suboid(realoid.getLength(), inoid.getLength()).toString();
        }

        return (fullName ?
                node.getFullName() + inst :
                node.getName().toString() + inst);
    }
}
