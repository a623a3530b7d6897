package com.zallebex.extensionsframe8;

import java.io.File;

public final class DiskUtil8 {

    private DiskUtil8() {}

    /**
     * Leaves the directory existing and empty: its content is deleted, or it is created.
     */
    public static void cleanOrCreateDirectory(File directory) {
        // If the path is a file, mkdirs fails and leaves it, so no directory results.
        if (directory.isDirectory()) {
            deleteContent(directory);
        } else {
            directory.mkdirs();
        }
    }

    private static void deleteContent(File directory) {
        File[] children = directory.listFiles();
        // listFiles gives null on an I/O error.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Children go first, because a non-empty directory cannot be deleted. Failed
                // deletes are ignored.
                deleteContent(child);
            }
            child.delete();
        }
    }
}
