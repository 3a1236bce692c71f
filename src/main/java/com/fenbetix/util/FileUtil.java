package com.fenbetix.util;

import java.io.File;

/**
 * Directory listings.
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * Returns the files (not subdirectories) in dir: their absolute paths when fullPath is set,
     * else their names. An unreadable directory gives an empty array.
     */
    public static String[] getFileNames(String dir, boolean fullPath) {
        // listFiles gives null when dir is not a directory or cannot be read.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return new String[0];
        }
        // Counting first makes the array exactly as long as the number of files. The names come in
        // listFiles order, not sorted.
        int count = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                count++;
            }
        }
        String[] names = new String[count];
        int j = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                names[j++] = fullPath ? files[i].getAbsolutePath() : files[i].getName();
            }
        }
        return names;
    }
}
