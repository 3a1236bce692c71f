package com.fenbetix.util;

import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.StringReader;

import org.junit.After;
import org.junit.Test;

/**
 * How MibLoader finds the file of an imported module among the files of its known folders.
 */
public class MibLoaderTest {

    @After
    public void clean() {
        // MibLoader keeps its modules and folders in static state, so each test starts empty.
        MibLoader.unloadAllMibs();
    }

    /** An import from a module that no known file defines has no other file parsed in its place. */
    @Test
    public void importFromUndefinedModuleTakesNoOtherFile() throws Exception {
        MibLoader.addMibDirectory(new File("src/test/resources/mibs").getAbsolutePath());
        MibLoader.loadMib(new StringReader("FENBETIX-READER-MIB DEFINITIONS ::= BEGIN\n"
                + "IMPORTS fbxNowhere FROM FENBETIX-MISSING-MIB;\n"
                + "fbxHere OBJECT IDENTIFIER ::= { fbxNowhere 1 }\n"
                + "END\n"), false);
        // No parser is registered under the missing module, so no file from the folder was parsed
        // for it.
        assertNull(MibLoader.parsersByModule.get("FENBETIX-MISSING-MIB"));
    }
}
