package com.fenbetix.util;

import java.io.File;

/**
 * File helpers.
 */
public class FileHelper {

    private FileHelper() {
    }

    /**
     * Returns the directory holding the file, or null when it has none.
     */
    public static File getParentFile(File file) {
        // Works on the path alone, so a bare name such as "a.txt" gives null.
        return file.getParentFile();
    }
}
