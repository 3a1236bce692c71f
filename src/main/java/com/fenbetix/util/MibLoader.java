/*
 * Parses the text of SNMP MIB modules into a tree of MibTreeNode objects and pulls in nodes that a
 * module imports from other MIB files found in registered directories. The static loadMib
 * factories call the constructors, which call loadSource to open the input and build a
 * MibTokenizer. parseModule then reads the header and hands each assignment to parseOidValue,
 * parseTypeAssignment, parseObjectDefinition or parseTrapDefinition. finishLoad places the nodes
 * still pending, fills in trap variable OIDs, traverses the tree and registers the loader. Static
 * tables are shared by every instance: loader caches, module names per file, failed paths, search
 * directories and the global type table.
 */
package com.fenbetix.util;

import com.fenbetix.protocol.snmp.SnmpOID;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;

public class MibLoader implements Serializable
{
    public static final String ASSIGN = "::=";
    /**
     * The tokenizer treats ':' and '=' as ordinary characters, so "::=" arrives as three tokens,
     * ':' ':' '='. Callers test the first token against COLON and then call expectColonEquals for
     * the other two.
     */
    public static final String COLON = ":";

    /**
     * Depth limits for parseModule. DEPTH_ALL parses the whole module, DEPTH_MODULE_NAME stops
     * once the header has been checked, and DEPTH_IMPORTS stops after the IMPORTS clause.
     * loadSource caches a loader in parsersByFile only after a DEPTH_ALL parse.
     */
    public static final int DEPTH_ALL = 1000;
    public static final int DEPTH_MODULE_NAME = 10;
    public static final int DEPTH_IMPORTS = 20;

    /**
     * Zero width no-break space (byte-order mark).
     */
    public static final String ZWNBSP = new String("\ufeff");

    /**
     * Object-type codes that parseObjectDefinition stores on a node. MODULE-IDENTITY,
     * MODULE-COMPLIANCE and OBJECT-GROUP all get OTHER. A node that gets NOTIFICATION also gets a
     * TrapNode added to traps.
     */
    public static final byte OBJECT_TYPE = 1;
    public static final byte OBJECT_IDENTITY = 2;
    public static final byte NOTIFICATION = 3;
    public static final byte NOTIFICATION_GROUP = 4;
    public static final byte OTHER = 15;

    /**
     * Root node of this snmp tree.
     */
    MibTreeNode root = null;

    /**
     * Maps names to MibTreeNodes.
     */
    Hashtable nodesByName = new Hashtable (371);

    /**
     * Maps MIB module names to Sets of their imported objects.
     */
    Hashtable importsByModule = new Hashtable();

    /**
     * TrapNodes for both SMIv1 TRAP-TYPE and NOTIFICATION-TYPE definitions. finishLoad fills in
     * any variable OIDs that could not be resolved while the module was being parsed.
     */
    Vector traps = new Vector();

    /**
     * MIB module name.
     */
    String mibModuleName;

    /**
     * Tokenizer used to parse this MIB file.
     */
    transient MibTokenizer tokenizer;

    /**
     * Directories (absolutized) to search for other MIB modules.
     */
    static HashSet mibDirectories = new HashSet();
    /**
     * Absolute paths of the files found in mibDirectories. collectMibFiles rebuilds this list only
     * when the number of directories differs from cachedDirCount.
     */
    static HashSet mibFileNames = new HashSet();
    /**
     * -1 never equals a set size, so the first collectMibFiles call after class load or after
     * releaseStaticMem always rescans the directories.
     */
    static int cachedDirCount = -1;

    /**
     * Absolute path of the parsed file, or the reader label. It is the key used in parsersByFile
     * and failedFiles, and it is compared in resolveNodeFromFiles so that a module does not pick
     * its own file.
     */
    String filePath;

    /**
     * Set by the constructors before loadSource runs, because parseModule and the caching step
     * both read it.
     */
    int depth = DEPTH_ALL;

    /**
     * Nodes that are referenced but not yet resolved, by name.
     */
    Hashtable pendingNodes = new Hashtable();

    /**
     * Shared tree of well-known top nodes, built once. getOrCreateNode never links these nodes
     * into a loader's tree; it calls copyIntoTree so that each loader gets its own copies.
     */
    static Hashtable standardNodes = new Hashtable();

    /**
     * Cache of path to module name, filled by readModuleName so that each candidate file's header
     * is parsed at most once.
     */
    static Hashtable fileModuleNames = new Hashtable();
    /**
     * Module name to loader. finishLoad adds a loader after a full load, and resolveNodeFromFiles
     * adds each loader it uses for imports. resolveNodeFromFiles looks here before it parses a
     * file.
     */
    static Hashtable parsersByModule = new Hashtable();
    /**
     * Path to loader, holding full-depth loads only; getMibParser and isMibFileLoaded read it.
     */
    static Hashtable parsersByFile = new Hashtable();
    /**
     * Paths that failed to parse; loadSource and readModuleName skip them.
     */
    static HashSet failedFiles = new HashSet();

    /**
     * Static, so it affects every loader. When true, resolveNodeFromFiles merges the import tables
     * of the loaders it used into this loader's table, so that later lookups can follow those
     * modules' own imports.
     */
    static boolean resolveSyntax = false;
    /**
     * Enumerated types of this module (a base type followed by braces), keyed by the type name as
     * written. parseObjectDefinition looks up SYNTAX names here; loadSource clears the table after
     * finishLoad.
     */
    Hashtable syntaxes = new Hashtable();

    /**
     * Unnamed intermediate nodes created by parseOidValue, keyed by their OID. A later definition
     * with the same OID takes the node over and renames it instead of adding a duplicate.
     * finishLoad clears the table.
     */
    private Hashtable indexNodes = new Hashtable();

    /**
     * When false, an unresolved import or an unknown type is logged instead of thrown, and
     * toSyntaxType returns -1.
     */
    boolean strict = true;

    /**
     * True for header probes made by readModuleName and for loaders made to supply imports.
     * finishLoad then returns at once, so pending nodes are left as they are and the loader is not
     * added to parsersByModule.
     */
    private boolean skipResolve = false;
    /**
     * When true, promptForMibFile asks the user for a file or directory through a dialog; when
     * false it returns false and nothing is added.
     */
    private boolean promptForMissing = false;

    /**
     * Global map from upper-case type name to either a numeric code string or a Syntax.
     * toSyntaxType follows the entries until it reaches a number. Type assignments of every module
     * are stored here, so a type defined in one module is visible to all later parses.
     */
    static Hashtable builtinSyntaxes = new Hashtable();
    /**
     * Upper-case textual-convention name to the loader that defined it, recorded when the base
     * type was not yet known. toSyntaxType uses this loader to search for the base type through
     * that loader's imports.
     */
    static Hashtable typeOwners = new Hashtable();

    /**
     * Keys are upper case because toSyntaxType upper-cases every name before it looks one up. Each
     * value is a code that toSyntaxType parses to a byte.
     */
    static
    {
        builtinSyntaxes.put("INTEGER", "2");
        builtinSyntaxes.put("INTEGER32", "2");
        builtinSyntaxes.put("ROWSTATUS", "2");
        builtinSyntaxes.put("UNSIGNED32", "3");
        builtinSyntaxes.put("GAUGE", "4");
        builtinSyntaxes.put("GAUGE32", "4");
        builtinSyntaxes.put("COUNTER", "5");
        builtinSyntaxes.put("COUNTER32", "5");
        builtinSyntaxes.put("COUNTER64", "6");
        builtinSyntaxes.put("TIMETICKS", "7");
        builtinSyntaxes.put("TIMESTAMP", "7");
        builtinSyntaxes.put("OPAQUE", "10");
        builtinSyntaxes.put("OBJECT IDENTIFIER", "0");
        builtinSyntaxes.put("OCTET STRING", "1");
        builtinSyntaxes.put("DISPLAYSTRING", "1");
        builtinSyntaxes.put("PHYSADDRESS", "1");
        builtinSyntaxes.put("IPADDRESS", "8");
        builtinSyntaxes.put("NETWORKADDRESS", "8");
        builtinSyntaxes.put("BITS", "9");
        builtinSyntaxes.put("TESTANDINCR", "2");
        builtinSyntaxes.put("SNMPADMINSTRING", "1");
    }

    /**
     * Standard top-level nodes. The same index in the three arrays gives
     * a node's name, its parent's name and its OID component.
     */
    public static final String TOP_NODES_CHILD[] =
    {
        "ccitt", "iso", "org", "dod", "internet", "directory", "mgmt", "experimental", "private", "snmpV2",
        "enterprises", "mib-2", "snmpDomains", "snmpProxys", "snmpModules", "system",
        "interfaces", "at", "ip", "icmp", "tcp", "udp", "egp", "transmission", "snmp"
    };

    /**
     * Parents must appear at a lower index than their children. initStandardNodes looks up each
     * parent among the nodes it has already built, and only "root" exists before the loop starts.
     */
    public static final String TOP_NODES_PARENT[] =
    {
        "root", "root", "iso", "org", "dod", "internet", "internet", "internet", "internet", "internet",
        "private", "mgmt", "snmpV2", "snmpV2", "snmpV2", "mib-2",
        "mib-2", "mib-2", "mib-2", "mib-2", "mib-2", "mib-2", "mib-2", "mib-2", "mib-2"
    };

    public static final String TOP_NODES_OIDS[] =
    {
        "0", "1", "3", "6", "1", "1", "2", "3", "4", "6",
        "1", "1", "1", "2", "3", "1", "2", "3", "4", "5",
        "6", "7", "8", "10", "11"
    };


    private MibLoader(Reader source) throws IOException, MibParseException
    {
        this(source, true);
    }


    private MibLoader(Reader source, boolean strict) throws IOException, MibParseException
    {
        this(source, strict, null);
    }


    /**
     * filePath starts as the reader label and loadSource replaces it when fileAbsPath is given.
     * Reader input always parses to full depth.
     */
    private MibLoader(Reader source, boolean strict, String fileAbsPath) throws IOException, MibParseException
    {
        filePath = "MIB loaded from reader";
        this.strict = strict;
        depth = DEPTH_ALL;
        loadSource(source, fileAbsPath);
    }

    /**
     * Full-depth load of a file. resolveNodeFromFiles uses it with skipResolve set to true, so the
     * imported module's own imports are not resolved.
     */
    private MibLoader(String fileName, boolean skipResolve, boolean strict) throws IOException, MibParseException
    {
        this(fileName, DEPTH_ALL, skipResolve, strict);
    }


    private MibLoader(String fileName, int paramDepth) throws IOException, MibParseException
    {
        this(fileName, paramDepth, false, true);
    }


    /**
     * The fields are set before loadSource because parsing reads depth, strict and skipResolve.
     */
    private MibLoader(String fileName, int paramDepth, boolean skipResolve, boolean strict) throws IOException, MibParseException
    {
        this.depth = paramDepth;
        this.strict = strict;
        this.skipResolve = skipResolve;
        loadSource(fileName);
    }


    /**
     * Does not check any cache and always parses again. A loader read without a path is cached in
     * parsersByFile under the reader label.
     */
    public static MibLoader loadMib(Reader source) throws IOException, MibParseException
    {
        return new MibLoader(source);
    }


    public static MibLoader loadMib(Reader source, boolean strict) throws IOException, MibParseException
    {
        return loadMib(source, strict, null);
    }


    public static MibLoader loadMib(Reader source, boolean strict, String fileAbsPath) throws IOException, MibParseException
    {
        return new MibLoader(source, strict, fileAbsPath);
    }


    public static MibLoader loadMib(String fileName) throws IOException, MibParseException
    {
        return loadMib(fileName, true);
    }


    /**
     * The lookup uses fileName as given, while loadSource stores loaders under the absolute path.
     * A relative name therefore misses an earlier load and parses the file again.
     */
    public static MibLoader loadMib(String fileName, boolean strict) throws IOException, MibParseException
    {
        MibLoader parser = getMibParser(fileName);

        if (parser == null)
        {
            parser = new MibLoader(fileName, false, strict);
        }

        return parser;
    }


    /**
     * Load the mib file to specified depth
     */
    public static MibLoader loadMib(String fileName, int paramDepth) throws IOException, MibParseException
    {
        // Skips the cache lookup. When paramDepth is below DEPTH_ALL the result is also not stored
        // in parsersByFile.
        return new MibLoader(fileName, paramDepth);
    }


    /**
     * Uses fileName exactly as given for every map. The module entry is removed only if a loader
     * was found under that key, and failedFiles and the global type tables are left unchanged.
     */
    public static void unloadMib(String fileName)
    {
        MibLoader parser = getMibParser(fileName);
        String mibModuleName;

        if (parser != null)
        {
            mibModuleName = parser.getMibModuleName();
        }
        else
        {
            mibModuleName = null;
        }

        if (mibModuleName != null)
        {
            parsersByModule.remove(mibModuleName);
        }

        fileModuleNames.remove(fileName);
        parsersByFile.remove(fileName);
    }


    /**
     * Unloads all mibs and release all relative memory.
     * This function is used when you are dealing with mulitple mibs.
     * call this function before you load another set of mibs.
     */
    public static void unloadAllMibs()
    {
        // mibDirectories, failedFiles, standardNodes, builtinSyntaxes and typeOwners survive this
        // call; releaseStaticMem only clears the file list and its cache counter.
        parsersByFile.clear();
        parsersByModule.clear();
        fileModuleNames.clear();

        releaseStaticMem();
    }


    public void setStrict(boolean strict)
    {
        this.strict = strict;
    }


    /**
     * True only for paths stored by a full-depth load, and only when the key matches exactly.
     */
    public static boolean isMibFileLoaded(String fileName)
    {
        return parsersByFile.containsKey(fileName);
    }


    public static boolean isMibFileLoaded()
    {
        return !parsersByFile.isEmpty();
    }


    /**
     * Returns null when no full-depth load is stored under this exact key.
     */
    public static MibLoader getMibParser(String fileAbsPath)
    {
        return (MibLoader) parsersByFile.get(fileAbsPath);
    }


    public String getMibModuleName()
    {
        return mibModuleName;
    }


    public MibTreeNode getRoot()
    {
        return root;
    }


    /**
     * Returns the live vector, so any change made by the caller is seen by finishLoad and by later
     * callers.
     */
    public Vector getTraps()
    {
        return traps;
    }

    /**
     * Appends to the same vector that getTraps returns.
     */
    public void addTraps(Vector vec)
    {
        traps.addAll(vec);
    }


    private void loadSource(Object fileNameOrReader) throws IOException, MibParseException
    {
        loadSource(fileNameOrReader, null);
    }


    /**
     * Prepares the input, parses it, resolves pending nodes and caches the result. Failures are
     * recorded in failedFiles so that later searches for imports skip that path.
     */
    private void loadSource(Object fileNameOrReader, String fileAbsPath) throws IOException, MibParseException
    {
        Reader source = null;

        try
        {
            // The standard tree must exist before parsing, because getOrCreateNode copies nodes
            // from it.
            initStandardNodes();

            if (fileNameOrReader instanceof String)
            {
                // An absolute path gives a file a single cache key even when it is reached through
                // different relative names.
                File file = new File((String) fileNameOrReader).getAbsoluteFile();
                this.filePath = file.getAbsolutePath();

                // A path already recorded as failed is not parsed again; the loader is returned
                // with a null root and no module name.
                if (parsersByFile.contains(this.filePath) || failedFiles.contains(this.filePath))
                {
                    return;
                }

                Logger.debug("Start loading MIB file:" + file.getAbsolutePath() + ", depth=" + depth);

                // The file's own directory is added to the search list, so the modules it imports
                // are found in the same directory.
                if (FileHelper.getParentFile(file) != null)
                {
                    mibDirectories.add(FileHelper.getParentFile(file).getAbsolutePath());
                }

                // At most four leading bytes are read into a zero-filled array, and getCharset
                // inspects the first three.
                byte[] head = new byte[4];
                FileInputStream fis = new FileInputStream(file);
                fis.read(head);
                fis.close();

                // detect the character-set from a byte-order mark
                String charset = getCharset(head);
                // The file is reopened so that the marker bytes are decoded by the reader.
                // parseModule then skips the resulting ZWNBSP token.
                fis = new FileInputStream(file);
                Reader reader = new InputStreamReader(fis,charset);

                source = new BufferedReader(reader);
            }
            else if (fileNameOrReader instanceof Reader)
            {
                // With a path given, a reader is handled like a file for the failure check and the
                // directory search list.
                if (fileAbsPath != null)
                {
                    this.filePath = fileAbsPath;

                    if (parsersByFile.contains(this.filePath) || failedFiles.contains(this.filePath))
                    {
                        return;
                    }

                    File file = new File(fileAbsPath).getAbsoluteFile();
                    if (FileHelper.getParentFile(file) != null)
                    {
                        mibDirectories.add(FileHelper.getParentFile(file).getAbsolutePath());
                    }
                }

                source = (Reader) fileNameOrReader;
            }

            tokenizer = new MibTokenizer(source);

            try
            {
                // A parse error records the path, so readModuleName and loadSource skip this file
                // afterwards.
                parseModule();
            }
            catch (MibParseException ex)
            {
                // mark current MIB as failed
                failedFiles.add(this.filePath);
                throw ex;
            }

            // A parse that produced no module name is treated as failed as well.
            if (getMibModuleName() == null && filePath != null)
            {
                failedFiles.add(this.filePath);
                throw new MibParseException("No MIB module name", 0);
            }

            // syntaxes is only needed while object definitions are parsed, so it is dropped once
            // resolution is done.
            finishLoad();
            clearSyntaxes();

            // Only full-depth loads are cached by path, so header-only parses made by readModuleName
            // never stand in for a complete module.
            if (this.depth == DEPTH_ALL && filePath != null)
            {
                parsersByFile.put(filePath, this);
            }

            if (getMibModuleName() == null && filePath != null)
            {
                // mark current MIB as failed
                failedFiles.add(this.filePath);
            }
        }
        finally
        {
            // Also closes a Reader passed in by the caller. On the early returns no reader has
            // been opened yet.
            if (source != null)
            {
                source.close();
            }
        }
    }


    /**
     * Picks the reader charset from the file's first bytes and defaults to ISO-8859-1. It needs at
     * least three elements, and the bytes are compared as signed Java values, so bytes above 127
     * appear negative.
     */
    public static String getCharset(byte[] head)
    {
        String charset = "ISO-8859-1";

        if (head[0] == -17 && head[1] == -69 && head[2] == -65)
        {
            charset = "UTF-8";
        }
        else if (head[0] == -1 && head[1] == -2)
        {
            charset = "UTF-16LE";
        }
        else if (head[0] == -2 && head[1] == -1)
        {
            charset = "UTF-16BE";
        }

        return charset;

    }


    private void clearSyntaxes()
    {
        syntaxes.clear();
    }


    /**
     * Releases memory used by all MibLoader instances.
     */
    public static void releaseStaticMem()
    {
        // Resetting the counter makes the next collectMibFiles call rescan every directory, even
        // if the directory set has not changed.
        cachedDirCount = -1;
        mibFileNames.clear();
    }


    /**
     * Builds the shared tree of standard top-level nodes once.
     */
    private static void initStandardNodes()
    {
        // The tree is static and built only once per class load; unloadAllMibs does not rebuild
        // it.
        if (!standardNodes.isEmpty())
        {
            return;
        }

        MibTreeNode rootNode = new MibTreeNode("root");
        standardNodes.put("root", rootNode);

        for (int i = 0; i < TOP_NODES_CHILD.length; i++)
        {
            MibTreeNode newNode = new MibTreeNode(TOP_NODES_CHILD[i]);
            // The parent is looked up by name among the nodes this loop has already added, which
            // is why the arrays list parents first.
            MibTreeNode parent = (MibTreeNode) standardNodes.get(TOP_NODES_PARENT[i].toString());
            newNode.setParent(parent);

            // A parent name missing from the earlier entries is logged, and that node is left out
            // of the table.
            if (parent == null)
            {
                Logger.error("error: " + TOP_NODES_CHILD[i]);
            }
            else
            {
                parent.appendChild( newNode );
                // The child's OID is the parent's OID text plus this component, so the whole chain
                // from root is built in array order.
                newNode.oid = new SnmpOID(parent.oid.toString() + "." + TOP_NODES_OIDS[i]);
                newNode.path = parent.path + "." + TOP_NODES_CHILD[i];
                standardNodes.put( TOP_NODES_CHILD[i], newNode );
            }
        }

    }


    private void throwParseError(String message, int errorCode) throws MibParseException
    {
        throwParseError(message, true, null, errorCode);
    }


    /**
     * Always throws. Code that follows a call to it is never reached.
     */
    private void throwParseError(String message, boolean isIncludeLineInfo, String importingModule, int errorCode)
        throws MibParseException
    {
        String modulename = getMibModuleName();
        // The module name is prefixed only once the header has been read, because mibModuleName is
        // still null before that.
        modulename = (modulename == null ? "" : modulename + ": ");

        int lineNo = -1;

        if (isIncludeLineInfo)
        {
            // The line comes from the tokenizer, so it is the line of the last token read. Without
            // line info the exception carries -1.
            lineNo = tokenizer.lineno();
            message = modulename + message + "; line: " + lineNo;
        }
        else
        {
            message = modulename + message;
        }

        // The importing module is recorded on the exception so that a caller can tell which MIB
        // has to be loaded first.
        MibParseException mibPEx = new MibParseException(message, lineNo);
        mibPEx.setImportMibModuleName( importingModule );
        mibPEx.setMibModuleName( getMibModuleName() );
        mibPEx.setErrorCode( errorCode );

        throw mibPEx;
    }


    private void skipUntil(String skip) throws IOException
    {
        while (!readToken().equals(skip))
        {
            //Do nothing
        }
    }


    /**
     * Expect ':' '='.
     * @return true if yes, or false
     */
    private boolean expectColonEquals() throws IOException, MibParseException
    {
        // The caller has already consumed the first ':'; this reads the second ':' and then '='. A
        // mismatch throws, so the only value it ever returns is true.
        boolean result = false;
        result = readToken().equals(COLON);

        if (!result)
        {
            throwParseError("Colon expected", 2);
        }

        result = readToken().equals("=");

        if (!result)
        {
            throwParseError("Equals expected", 2);
        }
        result = true;

        return result;
    }


    /**
     * Expect MIB definitions header: "DEFINITIONS ::= BEGIN".
     * @return true if yes, or false
     */
    private boolean readDefinitionsHeader() throws IOException, MibParseException
    {
        // Reads the tokens one at a time and stops at the first mismatch. Tokens read before the
        // mismatch are lost, so the caller can only report the error.
        boolean result = false;

        result = "DEFINITIONS".equals(readToken());

        if (result)
        {
            result = COLON.equals(readToken());

            if (result)
            {
                result = COLON.equals(readToken());

                if (result)
                {
                    result = "=".equals(readToken());

                    if (result)
                    {
                        result = "BEGIN".equals(readToken());

                        if (result)
                        {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }


    private void parseModule() throws IOException, MibParseException
    {
        // '#'..'z' become word characters so that names such as mib-2 form a single token. The
        // ordinaryChar calls must follow, because that range also covers ';', '(', ')', ',', '.',
        // ':' and '='. '"' is made ordinary so that readBracketed collects quoted text itself.
        tokenizer.wordChars('#', 'z');
        tokenizer.ordinaryChar('\"');
        tokenizer.ordinaryChar(';');
        tokenizer.ordinaryChar('(');
        tokenizer.ordinaryChar(')');
        tokenizer.ordinaryChar('.');
        tokenizer.ordinaryChar(',');
        tokenizer.ordinaryChar(':');
        tokenizer.ordinaryChar('=');

        String token = null;

        // Get the MIB module name
        token = readToken();

        if (token == null)
        {
            throwParseError("Expected token not found", 2);
        }

        String currentToken = token;

        // A charset marker decoded by the reader arrives as its own token in front of the module
        // name.
        if (token.equals(ZWNBSP))
        {
            currentToken = readToken();
        }

        // Peeks at the token after the name and pushes it back, so that readDefinitionsHeader
        // still sees it.
        token = readToken();
        String nextToken = token;
        tokenizer.pushBack();

        if (nextToken == null)
        {
            throwParseError("ParseError. No content found. Expect  'DEFINITIONS ::= BEGIN'", 2);
        }

        // A module OID in braces between the name and DEFINITIONS is read and discarded.
        if (nextToken.equals("{"))
        {
            // skip the object identifier of the module
            readBracketed('{', '}');
        }

        //Get the DEFINITIONS ::= BEGIN.
        boolean ok = readDefinitionsHeader();

        if (!ok)
        {
            throwParseError("ParseError. Expect  'DEFINITIONS ::= BEGIN'", 2);
        }

        // The name is stored only after the header has been checked, so a failed header leaves
        // mibModuleName null.
        mibModuleName = currentToken;

        // A header-only probe returns before a root node exists.
        if (depth == DEPTH_MODULE_NAME)
        {
            return;
        }

        // Every node added for this module, whether copied or created, hangs below this root.
        root = new MibRootNode(mibModuleName);

        // The loop moves one token at a time. Each token is kept as a candidate name and the token
        // after it decides whether a definition starts. After a definition is parsed, its keyword
        // becomes the next candidate, and tokens that match nothing are passed over.
        while (currentToken != null)
        {
            if (currentToken.equals("END"))
            {
                return;
            }

            String name = currentToken;

            // Example: "IMPORTS a FROM M1 b FROM M2 ;" gives M1 -> {a} and M2 -> {b}. Every token
            // read before a FROM is added to the set of the module named after that FROM.
            if (currentToken.equals("IMPORTS"))
            {
                HashSet importedSymbols = new HashSet();

                while (!currentToken.equals(";"))
                {
                    currentToken = readToken();

                    if (currentToken.equals("FROM"))
                    {
                        currentToken = readToken();

                        // When a module appears in more than one FROM clause, its symbols are
                        // merged into the new set before the set is stored.
                        HashSet moduleImports = (HashSet) importsByModule.get(currentToken);

                        if (moduleImports != null)
                        {
                            importedSymbols.addAll(moduleImports);
                        }

                        // module name
                        importsByModule.put(currentToken, importedSymbols);
                        importedSymbols = new HashSet();
                    }
                    else
                    {
                        importedSymbols.add(currentToken);
                    }
                }

                // The root already exists at this point, but no definitions are parsed.
                if (depth == DEPTH_IMPORTS)
                {
                    Logger.debug("Parsing return after getting imports");
                    return;
                }
            }

            // A null token means end of input; the loop ends even if no END token was read.
            currentToken = readToken();

            if (currentToken == null)
            {
                break;
            }

            // "name OBJECT IDENTIFIER ::= { ... }" defines a node. When OBJECT IDENTIFIER is
            // followed by anything other than ':', the tokens are simply passed over.
            if (currentToken.equals("OBJECT IDENTIFIER"))
            {
                nextToken = readToken();

                if (nextToken.equals(COLON) && expectColonEquals()) //name OBJECT IDENTIFIER ::=
                {
                    parseOidValue(name);
                }
            }
            else if (currentToken.equals(COLON) && expectColonEquals())
            {
                parseTypeAssignment(name);
            }
            else if (currentToken.equals("MODULE-IDENTITY"))
            {
                // parseObjectDefinition with MODULE-IDENTITY only creates the node and sets its
                // description. The root's description is then set to the module-identity name.
                parseObjectDefinition(currentToken, name, OTHER);

                if (root != null)
                {
                    root.setDescription(name);
                }
            }
            else if (currentToken.equals("OBJECT-TYPE"))
            {
                parseObjectDefinition(currentToken, name, OBJECT_TYPE);
            }
            else if (currentToken.equals("TRAP-TYPE"))
            {
                parseTrapDefinition(currentToken, name);
            }
            else if (currentToken.equals("OBJECT-IDENTITY"))
            {
                parseObjectDefinition(currentToken, name, OBJECT_IDENTITY);
            }
            else if (currentToken.equals("NOTIFICATION-TYPE"))
            {
                parseObjectDefinition(currentToken, name, NOTIFICATION);
            }
            else if (currentToken.equals("MODULE-COMPLIANCE"))
            {
                parseObjectDefinition(currentToken, name, OTHER);
            }
            else if (currentToken.equals("OBJECT-GROUP"))
            {
                parseObjectDefinition(currentToken, name, OTHER);
            }
            else if (currentToken.equals("NOTIFICATION-GROUP"))
            {
                parseObjectDefinition(currentToken, name, NOTIFICATION_GROUP);
            }
            else if (currentToken.equals("TEXTUAL-CONVENTION"))
            {
                // A TEXTUAL-CONVENTION keyword that does not follow "::=" is skipped up to the
                // next END token.
                skipUntil("END");
            }
            else if (currentToken.equals("EXPORTS"))
            {
                // An EXPORTS clause is skipped up to the ';' that ends it.
                skipUntil(";");
            }
        }
    }


    /**
     * Counts the node and all of its ancestors. A node whose parent is the root gives 2, and null
     * gives 0.
     */
    int depthOf(MibTreeNode n)
    {
        int result = 0;
        for (; n != null; result++, n = (MibTreeNode) n.getParent());
        return result;
    }


    /**
     * The node itself is checked first, then each ancestor up to the top.
     */
    boolean hasNameInPath(MibTreeNode n, Comparable nameTB)
    {
        for (; n != null; n = (MibTreeNode) n.getParent())
        {
            if (n.getName().compareTo(nameTB) == 0)
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Final loading processes.
     */
    private void finishLoad() throws MibParseException
    {
        // Probe loads and import loads stop here, so they are never added to parsersByModule.
        if (this.skipResolve)
        {
            return;
        }

        if (pendingNodes.size() > 0)
        {
            // Nodes that were referenced but not defined are placed in the order given by
            // NodeOidComparator.
            ArrayList sortedNodes = new ArrayList(pendingNodes.values());
            Collections.sort(sortedNodes, new NodeOidComparator(this));

            for (Iterator i = sortedNodes.iterator(); i.hasNext(); )
            {
                MibTreeNode node = (MibTreeNode) i.next();
                String name = (String) node.getName();
                // Tries to place the node, with its descendants and later siblings, under an
                // ancestor that is known in this tree. A null result means no ancestor chain could
                // be joined.
                MibTreeNode importedNode = addOtherSubTree(node);

                if (importedNode == null)
                {
                    // report problem loading importing mib

                    String importMibModuleName = this.findImportingModule(name);

                    // The message names the file and the symbol. In strict mode the exception also
                    // carries the module the symbol was imported from.
                    String msg = filePath + " contains unknown mib imports: " + name + ".\n" + "The corresponding MIB needs to be loaded beforehand or it should be in the same directory as current MIB";

                    // In non-strict mode the load continues with the next pending node, and the
                    // unresolved symbol stays out of the tree.
                    if (!strict)
                    {
                        Logger.error(msg);
                    }
                    else
                    {
                        throwParseError(msg, false, importMibModuleName, 1);
                    }
                }
                else if (node.isSnmpV2TrapNode() && (traps != null))
                {
                    // SNMPv2 traps whose object node has the same name as the placed node are
                    // pointed at the placed node.
                    for (int idx = 0; idx < traps.size(); idx++)
                    {
                        TrapNode trapNode = (TrapNode) traps.get(idx);

                        if (trapNode.objectNode.getName().equals(importedNode.getName()))
                        {
                            trapNode.setValue(importedNode);
                        }
                    }
                }
            }
            pendingNodes.clear();
        }

        // For each trap that has any null variable OID, the OIDs of all its variables are
        // recomputed against the full tree, which now includes the imported nodes, and stored on
        // the trap's object node.
        if (traps != null)
        {
            for (int i = 0; i < traps.size(); i++)
            {
                TrapNode trapNode = (TrapNode) traps.get(i);
                String [] variables = trapNode.getVariableOIDs();

                if (variables != null)
                {
                    for (int j = 0; j < variables.length; j++)
                    {
                        if (variables[j] == null)
                        {
                            // oidsOf searches from the root and leaves null for names it cannot
                            // find. Scalar nodes get ".0" appended.
                            String[] varOIDs = oidsOf(trapNode.getVariables());

                            if(trapNode.objectNode != null)
                            {
                                trapNode.objectNode.setObjectsOIDs(varOIDs);
                                trapNode.setValue(trapNode.objectNode);
                            }
                        }
                    }
                }
            }
        }

        if (root != null)
        {
            // The handler records a MibParseException while the tree is walked. The catch block
            // throws that recorded exception in place of the runtime exception that stopped the
            // walk.
            TraverseErrorHandler handler = new TraverseErrorHandler(this);

            try
            {
                MibTreeNode.traverse(root, handler);
            }
            catch (RuntimeException x)
            {
                // rethrow the parse error recorded by the handler, if any
                if (handler.error == null)
                {
                    // Only runtime exceptions that the handler did not record propagate unchanged.
                    throw x;
                }
                throw handler.error;
            }
        }

        // mark current MIB as successfully loaded
        parsersByModule.put(getMibModuleName(), this);

        // Failed paths are removed from the cached file list, so later searches for imports do not
        // probe them. They stay removed until the next rescan.
        Iterator iter = failedFiles.iterator();
        while (iter.hasNext())
        {
            mibFileNames.remove(iter.next());
        }
        // The OID index only serves this parse, and a later parse by the same loader starts empty.
        indexNodes.clear();
    }


    /**
     * Static setting, read by resolveNodeFromFiles in every loader.
     */
    public static void setResolveSyntax(boolean resolveSyntax)
    {
        MibLoader.resolveSyntax = resolveSyntax;
    }


    /**
     * Parses a type assignment "name ::= type", including
     * TEXTUAL-CONVENTION definitions, and registers its syntax.
     */
    private void parseTypeAssignment(String typeName) throws IOException, MibParseException
    {
        // Entered after "name ::=". Simple types and textual conventions are registered in
        // builtinSyntaxes. SEQUENCE types are not registered, and their bodies are passed over by
        // the module loop.
        String token = null;
        boolean isList = false;

        token = readToken();

        // readToken normally returns "OCTET STRING" as one token. This branch handles a bare OCTET
        // and requires STRING to follow it.
        if (token.equals("OCTET"))
        {
            token = readToken();
            if (!token.equals("STRING"))
            {
                throwParseError("Expect STRING", 2);
            }
            token = "OCTET STRING";
        }
        else if (token.equals("SEQUENCE"))
        {
            // "Entry ::= SEQUENCE { ... }" describes a table row; the brace body is left for
            // parseModule to pass over.
            isList = true;
        }
        else if (token.equals("TEXTUAL-CONVENTION"))
        {
            // The clauses are scanned until SYNTAX. DESCRIPTION is the only other clause that is
            // read; other clauses are skipped token by token.
            TextualConvention tc = new TextualConvention();
            tc._name = typeName;

            int lineno = -1;

            token = readToken();

            while (true)
            {
                // only the first token of a line is taken as a clause keyword
                if (tokenizer.lineno() != lineno)
                {
                    lineno = tokenizer.lineno();

                    // Takes the quoted text as a single bracketed value, so words inside the
                    // description are never tested as clause keywords.
                    if (token.equals("DESCRIPTION"))
                    {
                        token = readBracketed('"', '"');
                        tc._description = token;
                    }
                    else if (token.equals("SYNTAX"))
                    {
                        // The base type, with a bare OCTET joined to STRING just as at the top of
                        // the method.
                        String type = readToken();

                        if (type.equals("OCTET"))
                        {
                            type = readToken();
                            if (!type.equals("STRING"))
                            {
                                throwParseError("Expect STRING", 2);
                            }
                            type = "OCTET STRING";
                        }
                        tc._type = type;

                        token = readToken();
                        tokenizer.pushBack();

                        Syntax syntax = null;
                        String constraint = null;

                        // An enumeration is also stored in syntaxes under the convention's name as
                        // written, so that an OBJECT-TYPE with that SYNTAX reuses it.
                        if (token.equals("{"))
                        {
                            // enumerated
                            constraint = readBracketed('{', '}');

                            syntax = new Syntax(type, constraint);
                            syntaxes.put(typeName, syntax);
                        }
                        else if (token.equals("("))
                        {
                            // A range or size constraint stays only on the Syntax and is not added
                            // to syntaxes.
                            constraint = readBracketed('(', ')');
                            syntax = new Syntax(type, constraint);
                        }
                        else
                        {
                            syntax = new Syntax(type, null);
                        }

                        tc._syntax = syntax;

                        // Upper case, to match the keys that toSyntaxType looks up.
                        typeName = tc._name.toUpperCase();

                        String typeTitle = tc._type.toUpperCase();
                        // The global table maps the convention's name to its Syntax, so
                        // toSyntaxType follows it to the base type. Example: TimeStamp maps to
                        // "7", so a convention over TimeStamp resolves to 7.
                        builtinSyntaxes.put(typeName, tc._syntax);

                        // When the base type is not in the table yet, this loader is recorded as
                        // the owner, and toSyntaxType can later search through this loader's
                        // imports.
                        if (!builtinSyntaxes.containsKey(typeTitle))
                        {
                            typeOwners.put(typeName, this);
                        }
                        // Returns right after SYNTAX, so the remaining clauses are passed over by
                        // the module loop.
                        return;
                    }
                }

                token = readToken();
            }
        }

        // Plain "Name ::= Type [constraint]" assignment. The base type is the token already read,
        // and an optional bracketed constraint follows it.
        if (!isList)
        {
            TextualConvention tc = new TextualConvention();
            tc._name = typeName;
            tc._type = token;

            String nextToken = readToken();
            tokenizer.pushBack();

            Syntax syntax = null;
            String constraint = null;

            // The next token is peeked and pushed back, so that readBracketed sees the opening
            // bracket.
            if (nextToken.equals("("))
            {
                constraint = readBracketed('(', ')');

                syntax = new Syntax(token, constraint);
            }
            else if (nextToken.equals("{"))
            {
                // enumerated
                constraint = readBracketed('{', '}');

                syntax = new Syntax(token, constraint);
                syntaxes.put(typeName, syntax);
            }
            else
            {
                syntax = new Syntax(token, null);
                constraint = null;
            }

            tc._syntax = syntax;

            // Registered globally under the upper-case name. Unlike a textual convention, this
            // assignment records no owner loader.
            builtinSyntaxes.put(tc._name.toUpperCase(), tc._syntax);
        }
    }


    /**
     * Try to find module name for a file
     */
    private String readModuleName(String fileAbsPath)
    {
        // The cache is keyed by path, so each file is probed at most once until unloadMib or
        // unloadAllMibs removes the entry.
        String mibModuleName = (String) fileModuleNames.get(fileAbsPath);

        if (mibModuleName == null)
        {
            // Failed files are skipped without being parsed again.
            if (failedFiles.contains(fileAbsPath))
            {
                return null;
            }

            MibLoader parser = null;
            try
            {
                // A header-only probe with skipResolve set: it is not cached by path, is not
                // registered by module, and resolves no imports.
                parser = new MibLoader(fileAbsPath, DEPTH_MODULE_NAME, true, strict);
            }
            catch (Exception ex)
            {
                return null;
            }
            mibModuleName = parser.getMibModuleName();

            Logger.debug("retrieve Mib Module Name. fileName:"+fileAbsPath);
            if (mibModuleName != null)
            {
                // A null name is not cached, so such a file is probed again on the next lookup.
                fileModuleNames.put(fileAbsPath, mibModuleName);
            }
        }
        return mibModuleName;
    }


    /**
     * Returns the module whose import set contains the symbol, compared without regard to case, or
     * null if none does. If several modules list it, the first one in hash table order wins.
     */
    private String findImportingModule(String nodeName)
    {
        String importMibModuleName = null;
        String importedSymbol = null;
        String mibModuleName = null;

        for (Iterator i = importsByModule.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)i.next();

            importMibModuleName = (String) entry.getKey();

            HashSet symbols = (HashSet) entry.getValue();

            for (Iterator j = symbols.iterator(); j.hasNext(); )
            {
                importedSymbol = (String) j.next();

                if (importedSymbol.equalsIgnoreCase(nodeName))
                {
                    mibModuleName = importMibModuleName;
                    return mibModuleName;
                }
            }
        }

        return mibModuleName;
    }


    /** Collect all contents of all mib directories and store in a HashSet */
    private HashSet collectMibFiles()
    {
        // The cached list stays valid while the number of directories is unchanged. A file added
        // to a directory that is already known is only seen after releaseStaticMem.
        if (mibDirectories.size() == cachedDirCount)
        {
            return mibFileNames;
        }

        cachedDirCount = mibDirectories.size();
        // Rebuilt from scratch, so files in directories that no longer exist drop out.
        mibFileNames.clear();

        for (Iterator i = mibDirectories.iterator(); i.hasNext(); )
        {
            String dir = (String) i.next();
            File file = new File(dir);

            if (file.isDirectory())
            {
                String[] allFiles = FileUtil.getFileNames(dir, true);

                for (int j = 0; j < allFiles.length; j++)
                {
                    mibFileNames.add(allFiles[j]);
                }
            }
            else if (file.isFile())
            {
                // addMibDirectory accepts any existing path, so a plain file entry is added as a
                // single candidate.
                mibFileNames.add(file.getAbsolutePath());
            }
        }
        return mibFileNames;
    }


    /**
     * Finds the MIB file of the module that the symbol is imported from,
     * imports its nodes into this tree and returns the node of the symbol.
     */
    private MibTreeNode resolveNodeFromFiles(String symbol)
    {
        // Only symbols listed in this module's IMPORTS can be resolved from files; any other
        // symbol returns null at once.
        String importedMibName = findImportingModule(symbol);

        if (importedMibName == null)
        {
            return null;
        }

        // Collect all MIB files in dirs
        HashSet mibFiles = collectMibFiles();

        String currentModuleName = null;
        String mibFile = null;

        // Stops at the first file whose module name matches, which makes the file order of the
        // HashSet decide between two files that define the same module. Each candidate's header is
        // parsed once through readModuleName.
        for (Iterator i = mibFiles.iterator(); i.hasNext(); )
        {
            mibFile = (String) i.next();

            currentModuleName = readModuleName(mibFile);

            if (mibFile.equals(filePath))
            {
                continue;
            }

            if (failedFiles.contains(mibFile))
            {
                continue;
            }

            if (importedMibName.equals(currentModuleName))
            {
                break;
            }
        }

        if (filePath != "MIB loaded from reader")
        {
            if (mibFile == null || mibFile.equals(filePath))
            {
                return null;
            }
        }

        // No file defines the module: none is parsed in its place.
        if (!importedMibName.equals(currentModuleName) || failedFiles.contains(mibFile))
        {
            mibFile = null;
        }

        ArrayList importedParsers = new ArrayList();
        // Every symbol imported from that module is placed in one pass, not only the one asked
        // for.
        HashSet importedSymbols = (HashSet) importsByModule.get(importedMibName);

        if (importedSymbols != null)
        {
            // A loader registered for the module is reused. Otherwise the file is parsed with
            // skipResolve set, so that loader's own pending nodes stay unresolved.
            MibLoader parser = (MibLoader) parsersByModule.get(importedMibName);

            if (parser==null && mibFile!=null)
            {
                // imported MIB not yet loaded
                try
                {
                    parser = new MibLoader(mibFile, true, strict);
                }
                catch (Exception ex)
                {
                    Logger.error(ex);
                    return null;
                }
            }

            if (parser == null)
            {
                return null;
            }

            for (Iterator iter = importedSymbols.iterator(); iter.hasNext(); )
            {
                String item = (String) iter.next();

                // Symbols already in this tree are left as they are.
                if (nodesByName.containsKey(item))
                {
                    continue;
                }

                MibTreeNode node = (MibTreeNode) parser.nodesByName.get(item);

                if (node == null)
                {
                    continue;
                }

                // For a table column, the whole table is copied: the column's parent is the entry,
                // and the entry's parent is the table. Example: ifIndex goes to ifEntry, then to
                // ifTable.
                if (node.isTableColumnNode())
                {
                    MibTreeNode tableNode = (MibTreeNode)node.getParent();
                    tableNode = (MibTreeNode)tableNode.getParent(); // the table above the entry
                    addOtherSubTree(tableNode);
                }
                else
                {
                    addOtherSubTree(node);
                }
                importedParsers.add(parser);
            }

            // Caching the loader under the module name lets later symbols from the same module
            // skip the file search.
            parsersByModule.put(importedMibName, parser);
        }

        // The used loaders' import sets are merged into this loader's table. When this loader has
        // no set for a module, the other loader's set object itself is stored.
        if (resolveSyntax)
        {
            for (int i = 0; i < importedParsers.size(); i++)
            {
                MibLoader parser = (MibLoader) importedParsers.get(i);

                for (Iterator ii = parser.importsByModule.entrySet().iterator(); ii.hasNext(); )
                {
                    Map.Entry entry = (Map.Entry)ii.next();
                    Object moduleName = entry.getKey();
                    HashSet imports = (HashSet) entry.getValue();

                    HashSet totalImports = (HashSet) importsByModule.get(moduleName);
                    if (totalImports != null)
                    {
                        for (Iterator ij = imports.iterator(); ij.hasNext(); )
                        {
                            totalImports.add(ij.next());
                        }
                    }
                    else
                    {
                        totalImports = imports;
                    }
                    importsByModule.put(moduleName, totalImports);
                }
            }
        }
        // A type name found in builtinSyntaxes counts as resolved even though it has no node, and
        // null is then returned without prompting.
        MibTreeNode result = (MibTreeNode) nodesByName.get(symbol);
        if ((result == null) && (builtinSyntaxes.get(symbol.toUpperCase()) == null))
        {
            // no mib file found. try prompt this
            if (promptForMibFile(symbol))
            {
                // A successful prompt adds a directory, and the retry rescans the directories. The
                // retry can prompt again until the symbol resolves or the user cancels.
                return resolveNodeFromFiles(symbol);
            }
            else
            {
                return null;
            }
        }
        else
        {
            return result;
        }
    }


    /**
     * @return the new node that has been added. the node will be
     * <code>null</code> if the node that are being added
     * fails to find parent's node path.
     */
    public MibTreeNode addOtherSubTree(MibTreeNode node)
    {
        // Copies the node's ancestor chain first and then recurses into its first child and its
        // next sibling. One call therefore copies the node, all its descendants and every sibling
        // after it. On a null result the copies already made stay in the tree.
        MibTreeNode newNode = copyIntoTree(node);

        if (newNode == null)
        {
            return null;
        }

        // The descendants are copied before the siblings, and a failure in either stops the rest.
        MibTreeNode next = (MibTreeNode) node.getFirstChild();

        if (next != null)
        {
            if (addOtherSubTree(next) == null)
            {
                return null;
            }
        }

        next = (MibTreeNode) node.getNextSibling();

        if (next != null)
        {
            if (addOtherSubTree(next) == null)
            {
                return null;
            }
        }
        return newNode;
    }


    /**
     * Gets a node for the given symbol: a node of this MIB, a standard
     * top-level node, a node imported from another MIB file or else a
     * pending placeholder node.
     */
    private MibTreeNode getOrCreateNode(String symbol) throws MibParseException
    {
        // Lookup order: this module's nodes, the standard nodes, nodes imported from files, and
        // finally a placeholder.
        MibTreeNode result = (MibTreeNode) nodesByName.get(symbol);

        if (result == null)
        {
            // A standard node is copied into this tree with its ancestors, so the shared table is
            // never changed.
            MibTreeNode standardNode = (MibTreeNode) standardNodes.get(symbol);

            if (standardNode != null)
            {
                return copyIntoTree(standardNode);
            }

            // May parse other MIB files and may show a dialog when promptForMissing is true.
            result = resolveNodeFromFiles(symbol);

            if (result == null)
            {
                // Nothing defines this symbol, it's being referenced.
                result = (MibTreeNode) pendingNodes.get(symbol);
                if (result == null)
                {
                    // Only one placeholder is made per symbol and it is reused on later
                    // references. finishLoad tries to place it once the whole module has been
                    // read.
                    result = new MibTreeNode(symbol, root);
                    result.placeholder = true;
                    pendingNodes.put(symbol, result);
                }
            }
        }
        return result;
    }


    /**
     * Paths that do not exist are ignored. A new entry changes the directory count, so the next
     * collectMibFiles call rescans.
     */
    public static void addMibDirectory(String mibDir)
    {
        File file = new File(mibDir);
        if (file.exists())
        {
            mibDirectories.add( file.getAbsolutePath() );
        }
    }


    /**
     * Owner of the dialogs shown by promptForMibFile; it may be left null.
     */
    private static Frame parentFrame;

    public static void setParentFrame(Frame parent)
    {
        parentFrame = parent;
    }


    /**
     * Returns true when the user named an existing path and false on cancel or when prompting is
     * off.
     */
    private boolean promptForMibFile(String symbolToFind)
    {
        if (promptForMissing)
        {
            String mibFileLoc = null;
            File file = null;

            // Keeps asking until the path exists. Cancel makes showInputDialog return null, which
            // ends the prompt with false.
            do
            {
                mibFileLoc = JOptionPane.showInputDialog(parentFrame,
                    "\"" + symbolToFind + "\"" +
                    " object not found in known MIBs.\n"
                    + " Please specifiy a directory or a MIB file which defines it.\n");

                if (mibFileLoc == null) // user choose cancel
                {
                    return false;
                }
                file = new File(mibFileLoc);

                if (!file.exists())
                {
                    JOptionPane.showMessageDialog(parentFrame, "File or directory not found");
                }
            }
            while ((file == null) || !file.exists());

            file = file.getAbsoluteFile();
            // For a file, only its directory is added. The file is found later by the directory
            // scan in resolveNodeFromFiles.
            if (file.isFile())
            {
                // A file with no parent adds nothing, but true is still returned.
                if (FileHelper.getParentFile(file) == null)
                {
                    // the case of /mibfile
                    return true;
                }
                mibDirectories.add(FileHelper.getParentFile(file).getAbsolutePath());
            }
            else
            {
                mibDirectories.add(file.getAbsolutePath());
            }
            return true;
        }
        return false;
    }


    /**
     * Copies a node and all its parents into this tree.
     *
     * Copying stops at the first ancestor already in this tree under a
     * parent of the same name. Otherwise the topmost copy is attached to
     * the root if it is "iso" or "ccitt".
     *
     * @return the new node added. The <code>null</code>
     * will be returned if any parent's node is missing.
     */
    private MibTreeNode copyIntoTree(MibTreeNode node)
    {
        // Walks up from the node to just below its own tree's top. Example: to copy ifTable where
        // this tree already has mib-2 under mgmt, a copy of interfaces is made with ifTable
        // beneath it, and that chain is appended to the existing mib-2. The node of the original
        // name is then returned.
        MibTreeNode topNode = (MibTreeNode) node.getRoot();
        Comparable name = node.getName();

        MibTreeNode copy = node;
        MibTreeNode child = null;
        MibTreeNode newParent = null;

        MibTreeNode dest = null;

        // The walk stops below topNode, so the source tree's root is never copied.
        for (; copy != null && copy != topNode; copy = (MibTreeNode) copy.getParent())
        {
            // Nodes are matched by name only, and OIDs are not compared.
            dest = (MibTreeNode) nodesByName.get(copy.getName());
            if (dest != null)
            {
                MibTreeNode destParent = (MibTreeNode) dest.getParent();
                MibTreeNode copyParent = (MibTreeNode) copy.getParent();

                // The match is accepted only when the parents have the same name. Otherwise this
                // ancestor is copied again as a second node of that name.
                if (copyParent == null || (destParent != null && destParent.getName().equals(copyParent.getName())))
                {
                    if (child != null)
                    {
                        // The OID is re-based before the chain built so far is appended below the
                        // existing node.
                        updateOid(dest, child);
                        dest.appendChild(child);

                    }

                    return (MibTreeNode) nodesByName.get(name);
                }
            }

            // MibTreeNode.shallowCopy copies the source node's data into the new node.
            newParent = new MibTreeNode(copy.getName(), root);
            MibTreeNode.shallowCopy(copy, newParent);
            // The copy is registered at once and replaces any entry of the same name.
            nodesByName.put(newParent.getName(), newParent);

            if (child != null)
            {
                newParent.appendChild(child);
                updateOid(newParent, child);
            }
            child = newParent;
        }

        // No join point was found, so newParent is the topmost copy of the chain.
        Comparable topName = newParent.getName();

        // Only a chain that reaches iso or ccitt can be attached to this module's root.
        if (topName.compareTo("iso") == 0)
        {
            root.appendChild(newParent);
            return (MibTreeNode) nodesByName.get(name);
        }

        if (topName.compareTo("ccitt") == 0)
        {
            root.appendChild(newParent);
            return (MibTreeNode) nodesByName.get(name);
        }
        // The copies made on the way stay in nodesByName even though the chain is not attached.
        return null;
    }


    /**
     * Re-bases the OID and path of refNode under node when the OID of
     * refNode is shorter than the OID of node.
     */
    private static void updateOid(MibTreeNode node, MibTreeNode refNode)
    {
        // Example: node OID 1.3.6.1.2.1 (6 components) and refNode OID 2.2 give 1.3.6.1.2.1.2,
        // keeping only refNode's last component. When refNode's OID is at least as long as node's,
        // nothing changes.
        SnmpOID oid = refNode.oid;

        if (oid.getLength() < node.oid.getLength())
        {
            oid = new SnmpOID(node.oid);
        }
        else
        {
            return;
        }

        // Only refNode is re-based. Its descendants keep the OIDs they already had.
        SnmpOID refOid = refNode.oid;
        long leaf = refOid.get(refOid.getLength() - 1);
        oid.append(new long[]
        {
            leaf
        });
        refNode.oid = oid;
        // The path is rebuilt from node's path and refNode's name.
        refNode.path = node.path+ "." + refNode.getName();
    }


    /**
     * Retrieve node, with the given <code>name</code>, and set it's
     * description with the <code>description</code>.
     */
    private void setNodeDescription(String name, String description) throws IOException, MibParseException
    {
        // The OID value that follows "::=" is parsed here so that the MODULE-IDENTITY node exists
        // before its description is set.
        parseOidValue(name);

        MibTreeNode node = (MibTreeNode) nodesByName.get(name);

        if (node == null)
        {
            node = (MibTreeNode) pendingNodes.get(name);
        }

        if (node == null)
        {
            return;
        }
        node.setDescription(description);
    }


    /**
     * Parses the OID value "{ ... }" that follows "::=" and creates
     * the nodes along it.
     */
    private MibTreeNode parseOidValue(String symbol) throws IOException, MibParseException
    {
        // Example: "{ system 3 }" gives parent1 system, parent2 3, and token "}". The list is
        // [system, 3], and node .3 under system is named after symbol.
        readToken(); // {
        String parent1 = readToken();
        String parent2 = readToken();
        String token = readToken();

        // Example: "{ iso(1) org(3) dod(6) }" collects [iso, org, 3, dod, 6], and the result is
        // org at iso.3 and symbol at org.6. The first component's own number is dropped.
        if (parent2.equals("("))
        {
            // skip the number in parentheses after the first component
            readToken();
            parent2 = readToken();
            token = readToken();
        }

        // The list alternates names and numbers. A name names the number that follows it.
        Vector oidSymbols = new Vector();
        oidSymbols.add(parent1);
        oidSymbols.add(parent2);

        boolean meaninglessSymbol = false;

        // A parenthesis marks that the next word is a name, such as dod after the ")" that follows
        // org(3).
        while (! token.equals("}"))
        {
            if (token.equals("(") || token.equals(")"))
            {
                meaninglessSymbol = true;
            }
            else if (DigitUtil.isDigit(token))
            {
                oidSymbols.add(token);
                meaninglessSymbol = false;
            }
            else if (meaninglessSymbol)
            {
                oidSymbols.add(token);
                meaninglessSymbol = false;
            }
            else
            {
                // The tokenizer splits a name that starts with digits, such as "3com", into the
                // number 3 and the word "com". This branch joins them back into one name.
                String lastSymbol = (String) oidSymbols.get(oidSymbols.size() - 1);

                if (DigitUtil.isDigit(lastSymbol))
                {
                    oidSymbols.remove(oidSymbols.size() - 1);
                    token = lastSymbol + token;
                }

                oidSymbols.add(token);
                meaninglessSymbol = false;
            }
            token = readToken();
        }

        String parentSymbol = (String) oidSymbols.get(0);

        // Example: "{ 1 3 6 1 4 1 9 }" becomes [iso, org, 3, dod, 6, internet, 1, 4, 1, 9].
        // Components with no name get names built from their parent, such as internet-4 and
        // internet-4-1, and 9 is named after symbol.
        if (DigitUtil.isDigit(parentSymbol))
        {
            // a numeric OID must start with iso (1)
            if (!parentSymbol.equals("1"))
            {
                // A null result creates nothing, and parseObjectDefinition then stores no clauses.
                return null;
            }

            parentSymbol = "iso";
            // Names are inserted only for the first four positions, and only when they hold the
            // standard numbers. The last component is never given a name.
            int symbolCount = oidSymbols.size();

            Vector actualSymbols = new Vector();
            actualSymbols.add("iso");

            for (int i = 1; i < symbolCount; i++)
            {
                String nextSymbol = (String) oidSymbols.get(i);

                // name the well-known components before their numbers
                if (i != symbolCount - 1)
                {
                    if (i == 1 && nextSymbol.equals("3"))
                    {
                        actualSymbols.add("org");
                    }
                    else if (i == 2 && nextSymbol.equals("6"))
                    {
                        actualSymbols.add("dod");
                    }
                    else if (i == 3 && nextSymbol.equals("1"))
                    {
                        actualSymbols.add("internet");
                    }
                    else if (i == 4 && nextSymbol.equals("2"))
                    {
                        actualSymbols.add("mgmt");
                    }
                }
                actualSymbols.add(nextSymbol);
            }
            oidSymbols.clear();
            oidSymbols = actualSymbols;
        }

        // May copy a standard node, import a node or create a placeholder.
        MibTreeNode node = getOrCreateNode(parentSymbol) ;

        if (node == null)
        {
            throwParseError("Error in mib node : " + parent1 + " not found", 2);

            return null;
        }
        else
        {
            int length = oidSymbols.size();
            String nodeName = parentSymbol;
            String lastName = null;

            // Each number creates or reuses one node under node, and the loop descends into it.
            for (int i = 1; i < length; i++)
            {
                boolean isPending = false;
                String oid = (String) oidSymbols.get(i);

                // A name only labels the next number and creates no node by itself.
                if (! DigitUtil.isDigit(oid))
                {
                    lastName = oid;
                    continue;
                }

                // An intermediate number takes the preceding name, or parentName-number when it
                // has none. The last number is named after the defined symbol.
                if (i != length - 1)
                {
                    if (lastName == null)
                    {
                        // unnamed intermediate node
                        isPending = true;
                        nodeName = nodeName + "-" + oid;
                    }
                    else
                    {
                        nodeName = lastName;
                    }
                }
                else
                {
                    nodeName = symbol;
                }

                // A same-named node is reused only under a parent of the same name. Otherwise a
                // second node is created and replaces the map entry.
                MibTreeNode prevNode = (MibTreeNode) nodesByName.get(nodeName);

                if ((prevNode != null) && (node != null))
                {
                    MibTreeNode prevParent = (MibTreeNode) prevNode.getParent();

                    // Parents are compared by name, not by identity.
                    if (prevParent != null && ! (node.getName().equals(prevParent.getName())))
                    {
                        prevNode = null;
                    }
                }

                if (prevNode == null)
                {
                    boolean found = false;
                    // Built from the parent's OID text plus this component.
                    SnmpOID childOid = new SnmpOID(node.oid + "." + oid);

                    if(!isPending)
                    {
                        // A named node takes over an unnamed node made earlier at the same OID by
                        // renaming it, so the OID is not added twice.
                        prevNode = (MibTreeNode) indexNodes.get(childOid);

                        if (prevNode != null)
                        {
                            prevNode.setName(nodeName);
                            found = true;
                        }
                    }

                    if(!found)
                    {
                        prevNode = new MibTreeNode(nodeName);
                        node.appendChild (prevNode);

                        prevNode.oid = childOid;
                        prevNode.path = node.path + "." + nodeName;
                    }

                    // Unnamed nodes are indexed by OID so that a later named definition can adopt
                    // them.
                    if (isPending)
                    {
                        indexNodes.put(childOid, prevNode);
                    }

                    // A node below a placeholder is kept pending until finishLoad can place its
                    // chain; all other nodes are registered directly.
                    if (hasImportedAncestor(prevNode))
                    {
                        pendingNodes.put(nodeName, prevNode );
                    }
                    else
                    {
                        nodesByName.put(nodeName, prevNode );
                    }
                }
                node = prevNode;
                lastName = null;
            }
            // Null when the value does not end in a number, because then no node was named after
            // symbol.
            MibTreeNode result = (MibTreeNode) nodesByName.get(symbol);

            if (result == null)
            {
                result = (MibTreeNode) pendingNodes.get(symbol);
            }

            return result;
        }
    }


    /**
     * Does this node have a placeholder ancestor?
     */
    private boolean hasImportedAncestor(MibTreeNode node)
    {
        // Checks the node itself first. The walk stops at this module's root, and a node that is
        // not attached is followed up to null.
        boolean result = false;
        while (node != null)
        {
            if (node == root)
            {
                return result;
            }

            if (node.placeholder)
            {
                result = true;
                return result;
            }
            node = (MibTreeNode) node.getParent();
        }

        return result;
    }


    /**
     * Search an array of node name for the first known node in the mib.
     * Return <code>null</code> if no node found.
     */
    MibTreeNode findFirstKnownNode(String[] symbols)
    {
        // Names already in this tree are passed over. The first name that has to be and can be
        // loaded from files is returned. The main effect is that imported INDEX and AUGMENTS nodes
        // are pulled into the tree.
        if (symbols == null)
        {
            return null;
        }

        for (int idx = 0; idx < symbols.length; idx++)
        {
            // Only names absent from this tree go on to the file search.
            MibTreeNode node = (MibTreeNode) nodesByName.get(symbols[idx]);

            if (node == null)
            {
                node = resolveNodeFromFiles(symbols[idx]);

                if (node != null)
                {
                    return node;
                }
            }
        }
        return null;
    }


    private String[] oidsOf(String[] symbols)
    {
        // Entries stay null for names that the search from the root does not find.
        String[] oids = new String[symbols.length];
        for (int idx = 0; idx < symbols.length; idx++)
        {
            MibTreeNode node = this.root.search(symbols[idx]);
            if (node != null)
            {
                String oid = node.getOID().toString();
                // A scalar gets instance .0, so sysUpTime yields its OID followed by ".0".
                if (node.isScalarNode())
                {
                    oid += ".0";
                }
                oids[idx] = oid;
            }
        }
        return oids;
    }


    /**
     * Parses an SMIv1 TRAP-TYPE definition up to its trap number.
     */
    private void parseTrapDefinition(String type, String symbolToFind) throws IOException, MibParseException
    {
        // Reads clauses until "::=" and then the trap number. Each trap parsed is appended to
        // traps.
        TrapNode trapNode = new TrapNode();
        String token = null;
        String variable = null;

        // A TRAP-TYPE that is followed by MACRO is the macro's definition and is skipped up to
        // END.
        token = readToken();

        if (token.equals("MACRO"))
        {
            skipUntil("END");
            return;
        }

        trapNode.setName(symbolToFind);

        // Each pass reads the token after the current one as its value, and that value then
        // becomes the current token. The window therefore moves forward until "::=".
        while (token != null)
        {
            // The braces are stripped, the text is split at commas, and each variable is resolved
            // to a node so that its OID can be recorded.
            if (token.equals("VARIABLES"))
            {
                String name = readBracketed('{', '}');
                variable = name.substring(1, name.length() - 1);
                trapNode.variables = StringSplitter.parse(variable, ',', true);

                if (trapNode.variables != null)
                {
                    trapNode.variableOIDs = new String[trapNode.variables.length];

                    for (int i = 0; i < trapNode.variables.length; i++)
                    {
                        // A qualified name is reduced to the part after the first dot, for example
                        // "M.sysDescr" becomes "sysDescr".
                        int dot_pos = trapNode.variables[i].indexOf(".");

                        if (dot_pos > 0)
                        {
                            trapNode.variables[i] = trapNode.variables[i].substring(dot_pos + 1);
                        }
                        MibTreeNode oidNode = getOrCreateNode(trapNode.variables[i]);
                        if(oidNode != null)
                        {
                            trapNode.variableOIDs[i] = oidNode.getOID().toString();
                        }
                    }
                }
            }
            else
            {
                variable = readToken();

                // The enterprise is either the name snmp with a fixed OID, or a node name given
                // bare or as "{ name }".
                if (token.equals("ENTERPRISE"))
                {
                    trapNode.enterprise = variable;

                    if (variable.equals("snmp"))
                    {
                        trapNode.enterpriseOid = ".1.3.6.1.2.1.11";
                    }
                    else
                    {
                        // For "{ name }" the name is read and the closing brace is consumed.
                        if (variable.equals("{"))
                        {
                            trapNode.enterprise = readToken();
                            readToken();
                        }
                        MibTreeNode enterpriseNode = getOrCreateNode(trapNode.enterprise);
                        if(enterpriseNode != null)
                        {
                            trapNode.enterpriseOid = enterpriseNode.getOID().toString();
                        }
                    }
                }
                else if (token.equals("DESCRIPTION"))
                {
                    trapNode.description = variable;
                }
            }

            // Moves the window one step, so the value just read is tested as the next keyword.
            token = variable;

            if (":".equals(variable) && expectColonEquals())
            {
                break; //the next token is trapNumber
            }
        }

        // A trap number that is not numeric makes Integer.parseInt throw NumberFormatException.
        token = readToken();
        trapNode.setTrapNumber(Integer.parseInt(token));
        traps.add(trapNode);
    }


    /**
     * Parses the clauses of an object definition (OBJECT-TYPE,
     * NOTIFICATION-TYPE, MODULE-IDENTITY, ...) up to "::=" and
     * stores them on the node of the definition.
     */
    private void parseObjectDefinition(String type, String symbolToFind, byte objectType) throws IOException, MibParseException
    {
        String token = null;

        String access  = null;
        String description = null;
        String status  = null;
        String defval  = null;

        String syntaxType  = null;
        Syntax syntax  = null;
        String augments   = null;

        String[] indice = null;
        boolean isImplied = false;
        String[] objects = null;
        boolean isTableNode = false;
        boolean isFirstToken = true;

        // The first pass sees only the macro keyword, and matches no clause. The next token is
        // then checked for MACRO, which marks the macro's own definition.
        token = type;

        while (true)
        {
            // Each recognized keyword reads its value. Any other token is passed over until "::="
            // ends the clauses.
            if (token.equals("DESCRIPTION"))
            {
                token = readBracketed('"', '"');

                // Only the first DESCRIPTION of the definition is kept, and later ones are
                // ignored.
                if (description == null)
                {
                    description = token;
                }
            }
            else if (token.equals("ACCESS") || token.equals("MAX-ACCESS"))
            {
                access = readToken();
            }
            else if (token.equals("STATUS"))
            {
                status = readToken();
            }
            else if (token.equals("SYNTAX"))
            {
                // The value is read and pushed back, so the clause loop reads it again as a token.
                // For SEQUENCE OF the entry type is appended, for example "SEQUENCE OF IfEntry".
                syntaxType = readToken();
                String variable = readToken();

                if (syntaxType.equals("SEQUENCE OF"))
                {
                    isTableNode = true;
                    syntaxType += " ";
                    syntaxType += variable;
                }

                tokenizer.pushBack();
                // An enumerated type of this module is matched by the name as written, before any
                // bracketed constraint is read.
                Syntax knownSyntax = (Syntax) this.syntaxes.get(syntaxType);

                if (knownSyntax != null)
                {
                    syntax = knownSyntax;
                }
                else if (variable.equals("{"))
                {
                    String constraint = readBracketed('{', '}');
                    syntax = new Syntax(syntaxType, constraint);
                }
                else if (variable.equals("("))
                {
                    String constraint = readBracketed('(', ')');
                    syntax = new Syntax(syntaxType, constraint);
                }
                else
                {
                    syntax = new Syntax(syntaxType, null);
                }
            }
            else if (token.equals("INDEX"))
            {
                // Example: "{ ifIndex, IMPLIED name }" gives ["ifIndex", "name"] with isImplied
                // set. IMPLIED is only looked for on the last index.
                String name = readBracketed('{', '}');
                indice = StringSplitter.parse(name.substring(1, name.length() - 1), ',', true);
                String index = indice[indice.length - 1];
                int implied = index.indexOf("IMPLIED");
                if (implied >= 0)
                {
                    indice[indice.length -1] = DigitUtil.remove(index, "IMPLIED").trim();
                    isImplied = true;
                }
            }
            else if (token.equals("AUGMENTS"))
            {
                // The augmented entry is resolved at once, so that an imported entry is copied
                // into this tree.
                String name = readBracketed('{', '}');
                augments = name.substring(1, name.length() - 1).trim();

                String[] symbols = new String[]
                    {
                        augments
                    };

                // need to add imported node into tree
                findFirstKnownNode(symbols);
            }
            else if (token.equals("OBJECTS"))
            {
                String name = readBracketed('{', '}');
                objects = StringSplitter.parse(name.substring(1, name.length() - 1), ',', true);
            }
            else if (token.equals("DEFVAL"))
            {
                // A quoted value loses its quotes, and a braced value is read as a whole and loses
                // its braces. So "DEFVAL { 0 }" stores "0".
                defval = readToken();

                if (defval.startsWith("\""))
                {
                    defval = defval.substring(1, defval.length() - 1);
                }
                else if (defval.equals("{"))
                {
                    tokenizer.pushBack();
                    String name = readBracketed('{', '}');
                    defval = name.substring(1, name.length() - 1);
                }

                defval = defval.trim();
            }

            token = readToken();

            // MACRO counts only as the first token after the keyword.
            if (isFirstToken)
            {
                isFirstToken = false;

                if (token.equals("MACRO"))
                {
                    skipUntil("END"); //macro spec is ignored
                    return;
                }
            }

            // End of input before "::=" stores nothing.
            if (token == null)
            {
                return;
            }

            if (token.equals(":") && expectColonEquals())
            {
                break; //next token is assigned value
            }
        }

        // For MODULE-IDENTITY only the node and its description are kept, not the other clauses.
        if (type.equals("MODULE-IDENTITY"))
        {
            setNodeDescription(symbolToFind, description);
            return;
        }

        if (symbolToFind.equals("::="))
        {
            return;
        }

        // A zeroDotZero definition is ignored, so no node is created for it.
        if (symbolToFind.equals("zeroDotZero"))
        {
            return;
        }

        // The node is created from the OID value that follows "::=".
        MibTreeNode node = parseOidValue(symbolToFind);

        if (node == null)
        {
            return;
        }

        MibTreeNode parent = null;
        parent = (MibTreeNode) node.getParent();
        node.setObjectType(objectType);
        node.setDescription(description);
        node.setAccess(access);
        node.setDefVal(defval);
        node.setStatus(status);

        if (syntaxType != null)
        {
            boolean isEntryStatus = syntaxType.equals("EntryStatus");
            boolean isRowStatus = syntaxType.equals("RowStatus");

            // The row-status column is recorded on its grandparent, which is the table. For
            // example, fooRowStatus is in fooEntry, which is in fooTable, so fooTable gets the
            // column's OID.
            if (isRowStatus)
            {
                MibTreeNode grand_parent = (MibTreeNode) parent.getParent();
                grand_parent.setRowStatusOID(node.getOID());
                grand_parent.setEntryStatus(isEntryStatus);
            }
            else if (isEntryStatus)
            {
                MibTreeNode grand_parent = (MibTreeNode) parent.getParent();
                grand_parent.setRowStatusOID(node.getOID());
                grand_parent.setEntryStatus(isEntryStatus);
            }
        }

        node.setSyntax(syntax);
        node.setTableNode(isTableNode);
        node.setAugments(augments);
        node.setIndice(indice);
        // Imported index objects are copied into this tree.
        findFirstKnownNode(indice);
        node.setImplied(isImplied);
        node.setObjects(objects);

        // A notification's OBJECTS are resolved now. Names still unknown stay null until
        // finishLoad retries them.
        if (node.getObjectType() == NOTIFICATION)
        {
            if (objects != null)
            {
                node.setObjectsOIDs(oidsOf(objects));
            }

            TrapNode trapNode = new TrapNode(node);
            traps.add(trapNode);
        }
    }


    /**
     * Follows the builtinSyntaxes chain until there is no further entry. Example: "TimeStamp"
     * becomes "TIMESTAMP", then "7", then the byte 7.
     */
    byte toSyntaxType(String type) throws MibParseException
    {
        String typeName = type.toUpperCase();
        String originalName = typeName;
        Object data = null;

        // A Syntax entry is followed through its type, and a String entry is used directly.
        while ((data = builtinSyntaxes.get(typeName)) != null)
        {
            if (data instanceof Syntax)
            {
                data = ((Syntax) data).type;
            }
            typeName = ((String) data).toUpperCase();

        }

        // A name that is not numeric at this point has no known code. The owner loader, or this
        // loader, searches the import files, and the chain is then followed again.
        if (!DigitUtil.isDigit(typeName))
        {
            // find it's owner and try to load it
            MibLoader mibParser = (MibLoader) typeOwners.get(originalName);
            if (mibParser != null)
            {
                mibParser.resolveNodeFromFiles(typeName);
            }
            else
            {
                // just try to find it
                resolveNodeFromFiles(typeName);
            }

            while ((data = builtinSyntaxes.get(typeName)) != null)
            {
                if (data instanceof String)
                {
                    data = ((String) data).toUpperCase();
                }
                else
                {
                    data = ((Syntax) data).type.toUpperCase();
                }
                typeName = ((String) data).toUpperCase();
            }

            // Still unknown after the search. In non-strict mode the error is logged and -1 is
            // returned; in strict mode a MibParseException is thrown.
            if (!DigitUtil.isDigit(typeName))
            {
                String importingModule = findImportingModule(typeName);
                String msg = "Unknown snmp data type: " + typeName + ".";
                msg += "\nThe corresponding MIB need to be placed in the same directory or loaded beforehand.";
                Logger.error(msg);

                if (!strict)
                {
                    return -1;
                }
                else
                {
                    throwParseError(msg, false, importingModule, 1);
                }
            }
        }
        // The code strings in builtinSyntaxes are all small integers, so the byte cast keeps their
        // value.
        return (byte) Integer.parseInt(typeName);
    }


    /**
     * Reads a token, joining "OBJECT IDENTIFIER", "OCTET STRING" and
     * "SEQUENCE OF" into one token.
     */
    private String readToken() throws IOException
    {
        // All parsing code reads tokens through this method, so keyword pairs always arrive
        // joined.
        return readCompoundToken();
    }


    private String readCompoundToken() throws IOException
    {
        String newToken = null;
        String token = readRawToken();

        if (token == null)
        {
            return null;
        }

        // A mismatch pushes the second token back for OBJECT and SEQUENCE, so the next read
        // returns it.
        if (token.equals("OBJECT"))
        {
            newToken = readRawToken();

            if (newToken.startsWith("IDENTIFIER"))
            {
                return new String(token + " " + newToken);
            }
            tokenizer.pushBack();
        }
        else if (token.equals("OCTET"))
        {
            newToken = readRawToken();

            if (newToken.startsWith("STRING"))
            {
                return new String(token + " " + newToken);
            }
        }
        else if (token.equals("SEQUENCE"))
        {
            newToken = readRawToken();

            if (newToken.equals("OF"))
            {
                return new String(token + " " + newToken);
            }
            tokenizer.pushBack();
        }
        return token;
    }


    /**
     * Reads a quoted string or a single token, skipping "--" comments.
     */
    private String readRawToken() throws IOException
    {
        while (true)
        {
            // Quoted text is read first. readBracketed pushes the token back and returns null when
            // the next token is not '"'.
            String result = readBracketed('"', '"');

            if (result != null)
            {
                return result;
            }

            // At end of input null is returned, and callers treat null as the end of the module.
            if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
            {
                return null;
            }

            // Anything other than '-' is returned at once, as a word, a single-character string or
            // an integer.
            if (tokenizer.ttype != '-')
            {
                if(tokenizer.ttype == StreamTokenizer.TT_WORD)
                {
                    return tokenizer.sval;
                }
                else if(tokenizer.ttype != StreamTokenizer.TT_NUMBER)
                {
                    return new Character((char) tokenizer.ttype).toString();
                }
                // Numbers are returned as integer text, so any fractional part is dropped.
                return Integer.toString((int)tokenizer.nval);
            }

            // A '-' may start a "--" comment. The line is remembered so that the skip can stop at
            // the first token of a later line.
            int lineno = tokenizer.lineno();
            tokenizer.nextToken();

            // A second '-' marks a comment. So does a number of zero or less, because "--5"
            // reaches the tokenizer as '-' followed by -5.
            if ((tokenizer.ttype == '-') ||
                ((tokenizer.ttype == StreamTokenizer.TT_NUMBER) && (tokenizer.nval <= 0)))
            {
                // comment: skip the rest of the line
                while (tokenizer.nextToken() != StreamTokenizer.TT_EOF && tokenizer.lineno() <= lineno)
                {
                }
            }
            // Re-delivers the token that ended the skip. When there was no comment, the token
            // after the '-' is re-delivered and the lone '-' is dropped.
            tokenizer.pushBack();
        }
    }


    private String readBracketed(char open, char close)throws IOException
    {
        // Returns the bracketed text including both brackets, with nesting counted. Returns null
        // when the next token is not the opening bracket.
        tokenizer.nextToken();

        if (tokenizer.ttype != (int) open)
        {
            tokenizer.pushBack();
            return null;
        }
        // Starts at 1 for the opening bracket; a nested open bracket adds one and each close
        // bracket subtracts one.
        int counter = 1;
        String token = "";
        int lineno = 0;

        StringBuffer result = new StringBuffer();

        result.append(open);

        lineno = tokenizer.lineno();

        // Inside brackets, spaces, tabs, dots, dashes, digits, commas and, except for '('
        // brackets, parentheses join words. A run of text therefore comes back as one token with
        // its spaces kept.
        tokenizer.wordChars(' ', ' ');
        tokenizer.wordChars('\t', '\t');
        tokenizer.wordChars('.', '.');
        tokenizer.wordChars('-', '-');

        tokenizer.wordChars('0', '9');

        // For '(' brackets the parentheses stay ordinary, so that nesting can still be counted.
        if (open != '(')
        {
            tokenizer.wordChars('(', '(');
            tokenizer.wordChars(')', ')');
        }

        tokenizer.wordChars(',', ',');

        // Ends at the closing bracket or at end of input, and returns whatever was collected.
        while (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
        {
            // Each finished line is appended with '\n' after any "--" comment is cut off, and
            // empty lines are dropped.
            while (lineno < tokenizer.lineno())
            {
                lineno++;
                int pos = token.indexOf("--");

                if (pos >= 0)
                {
                    token = token.substring(0, pos);
                }

                if (token.length() > 0)
                {
                    result.append(token + '\n');
                }
                token = "";
            }

            if (tokenizer.ttype == StreamTokenizer.TT_WORD)
            {
                String word = tokenizer.sval;
                token = new StringBuffer().append(token).append(word).toString();
            }
            else if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
            {
                token = new StringBuffer().append(token).append(Integer.toString((int)tokenizer.nval)).toString();
            }
            else
            {
                token = new StringBuffer().append(token).append(new Character((char) tokenizer.ttype).toString()).toString();
            }

            // The closing bracket is already part of token, so it appears in the result.
            if (tokenizer.ttype == close)
            {
                counter--;

                if (counter == 0)
                {
                    if (token.length() > 0)
                    {
                        int pos = token.indexOf("--");

                        if (pos >= 0)
                        {
                            token = token.substring(0, pos);
                        }

                        if (token.length() > 0)
                        {
                            result.append(token);
                        }
                    }
                    break;
                }
            }

            // For '"', open and close are the same character, and the close test ends the read
            // before this count can happen.
            if (tokenizer.ttype == open)
            {
                counter++;
            }
        }
        // Restores the classes that parseModule set: digits become numeric again, 0..' ' becomes
        // whitespace only, and '.', '(', ')' and ',' become ordinary again.
        tokenizer.parseNumbers();

        // whitespaceChars replaces the class of each character outright, which removes the word
        // flag that was given to space and tab above.
        tokenizer.whitespaceChars(0, ' ');
        tokenizer.ordinaryChar('.');
        tokenizer.ordinaryChar('(');
        tokenizer.ordinaryChar(')');
        tokenizer.ordinaryChar(',');

        return result.toString();
    }


    /**
     * Consolidate top-nodes in a tree structure without
     * any sibling.
     */
    public void consolidateTopNodes()
    {
        if (root == null)
        {
            return;
        }

        // Only the root's first child is examined.
        MibTreeNode parent = (MibTreeNode) root.getFirstChild();
        MibTreeNode child = parent;
        StringBuffer nameBuf = new StringBuffer();

        if (parent == null)
        {
            return;
        }

        // Example: iso has only org, org has only dod, dod has only internet, and internet has
        // three children. Then internet is renamed "iso.org.dod.internet" and takes iso's place
        // under the root.
        while (true)
        {
            if (child == null || child.getChildNodeCount() != 1)
            {
                nameBuf.append(parent.getName());
                parent.setName(nameBuf.toString());
                root.replaceChild(root.getFirstChild(), parent);
                break;
            }
            nameBuf.append(parent.getName()).append('.');
            parent = (MibTreeNode) parent.getFirstChild();
            child = parent;
        }
        return;
    }

}
