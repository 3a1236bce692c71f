/*
 * Loads and parses MIB files through MibUtil and the SnmpSession statics, then checks name-to-OID
 * lookup, OID-to-name translation, enumeration labels, table and trap metadata, and error
 * reporting. MibUtil keeps loaded MIBs in shared static state, so every test starts and ends by
 * unloading all of them. The tests that only parse check that the loaded set stays as it was. File
 * paths are resolved from the working directory, so the tests must run from the project root.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.util.MibParseException;
import com.fenbetix.util.MibRootNode;
import com.fenbetix.util.MibTreeNode;
import com.fenbetix.util.TrapNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import static org.junit.Assert.*;

/**
 * MIB loading and translation: MIB-II from the class path, and the tests' own MIBs under
 * src/test/resources/mibs (FENBETIX-TEST-MIB imports from FENBETIX-BASE-MIB, found by module
 * name in the same folder). Expected OIDs are those of RFC 1213 and of the test MIBs' text.
 */
public class MibUtilTest {
    /**
     * Made absolute from the current working directory.
     */
    static final String DIR = new File("src/test/resources/mibs").getAbsolutePath();
    static final String BASE = DIR + "/FENBETIX-BASE-MIB.txt";
    static final String TEST = DIR + "/FENBETIX-TEST-MIB.txt";
    static final String BAD = DIR + "/bad/FENBETIX-BAD-MIB.txt";
    static final String ORPHAN = DIR + "/bad/FENBETIX-ORPHAN-MIB.txt";

    /** enterprises.99999 (fenbetix) .1 (fbxTest) */
    static final String FBX = ".1.3.6.1.4.1.99999.1";

    /**
     * Running before and after each test keeps loaded MIBs from leaking between tests or into
     * other classes that use the MibUtil statics.
     */
    @Before
    @After
    public void clean() {
        MibUtil.unloadAllMibs();
    }

    @Test
    public void mib2FromClassPath() {
        MibUtil.loadMib2();
        assertTrue(MibUtil.isMibFileLoaded());

        assertEquals(".1.3.6.1.2.1.1.1.0", MibUtil.lookupOID("sysDescr").toString());
        // ifIndex is a table column, so the instance suffix .2 is appended unchanged to its OID
        // .1.3.6.1.2.1.2.2.1.1.
        assertEquals(".1.3.6.1.2.1.2.2.1.1.2", MibUtil.lookupOID("ifIndex.2").toString());
        // A dotted path of names resolves to the OID of its last name.
        assertEquals(".1.3.6.1.2.1.1.1.0", MibUtil.lookupOID("system.sysDescr").toString());
        assertNull(MibUtil.lookupOID("noSuchObject"));

        // false gives the deepest known name plus the remaining numeric suffix; true gives the
        // whole chain of names from the root.
        assertEquals("ifDescr.3", MibUtil.translateOID(".1.3.6.1.2.1.2.2.1.2.3", false));
        assertEquals("iso.org.dod.internet.mgmt.mib-2.interfaces.ifTable.ifEntry.ifDescr.3",
                MibUtil.translateOID(".1.3.6.1.2.1.2.2.1.2.3", true));

        // RFC 1213 ifType: ethernet-csmacd(6) (the MIB-II resource uses the IANAifType label)
        String ifType = ".1.3.6.1.2.1.2.2.1.3";
        assertEquals("ethernetCsmacd", MibUtil.translateValue(ifType, "6"));
        // A value with no label comes back exactly as given.
        assertEquals("999", MibUtil.translateValue(ifType, "999"));

        // translate expects the object's own OID; with an instance suffix such as .2 it returns
        // null.
        NameValue nv = MibUtil.translate(ifType + ".2", "6", false);
        assertNull(nv);
        nv = MibUtil.translate(ifType, "6", false);
        assertEquals("ifType", nv.getName());
        assertEquals("ethernetCsmacd", nv.getValue());
    }

    @Test
    public void ownMibWithImportFromSameFolder() throws Exception {
        MibUtil.loadMib(TEST);
        assertTrue(MibUtil.isMibFileLoaded());

        // fenbetix comes from FENBETIX-BASE-MIB; FbxState is the module's own TEXTUAL-CONVENTION
        assertEquals(".1.3.6.1.4.1.99999", MibUtil.lookupOID("fenbetix").toString());
        assertEquals(FBX + ".1.0", MibUtil.lookupOID("fbxName").toString());
        assertEquals(FBX + ".2.1.2.3", MibUtil.lookupOID("fbxPortState.3").toString());
        assertEquals(FBX + ".2.1.2.3", MibUtil.lookupOID("fbxPortEntry.fbxPortState.3").toString());

        assertEquals("fbxPortState.3", MibUtil.translateOID(FBX + ".2.1.2.3", false));
        assertEquals("fbxName.0", MibUtil.translateOID(FBX + ".1.0", false));
        assertEquals("broken", MibUtil.translateValue(FBX + ".2.1.2", "3"));
        // translate pairs the object's name with the label of the value, here idle for 1.
        assertEquals("idle", MibUtil.translate(FBX + ".2.1.2", "1", false).getValue());

        // parseMib builds a tree from the file without loading it, which gives access to node
        // metadata such as table indexes and traps.
        MibTreeNode root = MibUtil.parseMib(TEST);
        MibTreeNode entry = root.search("fbxPortEntry");
        assertArrayEquals(new String[]{"fbxPortIndex"}, entry.getIndice());
        assertTrue(root.search("fbxPortTable").isTableNode());
        // Trap nodes are collected on the root node; a size of 2 together with the two-name set
        // shows that neither trap appears twice.
        assertEquals(2, ((MibRootNode) root).getTrapNodes().size());
        assertEquals(set("fbxPortDown", "fbxColdStart"), trapNames(root));

        // Unloading by the same path it was loaded with removes its names from lookup.
        MibUtil.unloadMib(TEST);
        assertNull(MibUtil.lookupOID("fbxName"));
    }

    @Test
    public void severalMibsAndSessionStatics() throws Exception {
        // The file names are resolved in the folder given as the second argument, and both files
        // are loaded.
        SnmpSession.loadMibs(new String[]{"FENBETIX-BASE-MIB.txt", "FENBETIX-TEST-MIB.txt"}, DIR);
        // The lookup is qualified by module name.
        assertEquals(".1.3.6.1.4.1.99999", MibUtil.lookupOID("fenbetix", "FENBETIX-BASE-MIB").toString());
        assertEquals(FBX + ".1.0", MibUtil.lookupOID("fbxName").toString());

        // Unloading one MIB leaves the names from the other MIB resolvable.
        SnmpSession.unloadMib(TEST);
        assertNull(MibUtil.lookupOID("fbxName"));
        assertNotNull(MibUtil.lookupOID("fenbetix"));
        MibUtil.unloadAllMibs();
        assertFalse(MibUtil.isMibFileLoaded());
        assertNull(MibUtil.lookupOID("fenbetix"));

        // Without merging, each file gets its own tree: the base tree lacks fbxName and the test
        // tree has it.
        MibTreeNode[] trees = SnmpSession.parseMibsWithoutMerge(new String[]{BASE, TEST});
        assertEquals(2, trees.length);
        assertNull(trees[0].search("fbxName"));
        assertNotNull(trees[1].search("fbxName"));

        // Merging works even with the importing MIB listed before the MIB it imports from.
        MibTreeNode merged = MibUtil.parseMibs(new String[]{TEST, BASE});
        assertEquals(FBX + ".2.1.2", merged.search("fbxPortState").getOID().toString());
        assertEquals(set("fbxPortDown", "fbxColdStart"), trapNames(merged));

        SnmpSession.loadMib2();
        assertEquals(".1.3.6.1.2.1.1.3.0", MibUtil.lookupOID("sysUpTime").toString());
    }

    @Test
    public void parseMibsLeavesLoadedMibAsItWas() throws Exception {
        MibUtil.loadMib(BASE);
        // Captured before parsing, so the comparison below shows that parseMibs left translation
        // as it was.
        String translated = MibUtil.translateOID(FBX + ".1.0", false);
        MibTreeNode merged = MibUtil.parseMibs(new String[]{BASE, TEST});
        assertEquals(FBX + ".2.1.2", merged.search("fbxPortState").getOID().toString());
        assertNotNull(merged.search("fenbetix"));

        // fbxName exists only in the merged tree, which was never loaded.
        assertNull(MibUtil.lookupOID("fbxName"));
        assertEquals(translated, MibUtil.translateOID(FBX + ".1.0", false));
        assertNull(MibUtil.parseMib(BASE).search("fbxName"));
        assertNull(MibUtil.parseMibsWithoutMerge(new String[]{BASE})[0].search("fbxName"));
    }

    @Test
    public void malformedMibAndMissingImport() throws Exception {
        try {
            MibUtil.parseMib(BAD);
            fail("malformed MIB parsed");
        } catch (MibParseException e) {
            // The expected offset 9 is a line number in the file, not a character position; the
            // message is shown if the assertion fails.
            assertEquals(e.getMessage(), 9, e.getErrorOffset());    // ":=" on line 9
        }

        try {
            // true turns an unresolved import into a MibParseException whose message names the
            // unresolved symbol.
            MibUtil.loadMib(ORPHAN, true);
            fail("unresolved import accepted in strict mode");
        } catch (MibParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("fbxNowhere"));
        }
        // Clears anything the strict attempt may have left, so isMibFileLoaded below reflects only
        // the lenient load.
        MibUtil.unloadAllMibs();
        MibUtil.loadMib(ORPHAN, false);    // only logged
        assertTrue(MibUtil.isMibFileLoaded());
    }

    /**
     * Gathers the trap names into a set so they can be compared regardless of order; raw types
     * because getTrapNodes returns an untyped Vector.
     */
    static Set trapNames(MibTreeNode root) {
        Vector traps = ((MibRootNode) root).getTrapNodes();
        Set names = new HashSet();
        for (int i = 0; i < traps.size(); i++) {
            names.add(((TrapNode) traps.get(i)).getName());
        }
        return names;
    }

    /**
     * A raw HashSet, so that it compares equal to the result of trapNames.
     */
    static Set set(String... s) {
        return new HashSet(java.util.Arrays.asList(s));
    }
}
