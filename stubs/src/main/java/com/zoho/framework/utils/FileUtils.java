// Stand-in for the help-desk server's persistence framework: only what the tools call.
package com.zoho.framework.utils;

import java.io.File;
import java.util.List;

/** File helpers of the framework. */
public class FileUtils {

    /** Deletes a file, or a folder with everything in it; true when it is gone. */
    public static boolean deleteDir(File dir) {
        File[] children = dir.isDirectory() && !java.nio.file.Files.isSymbolicLink(dir.toPath()) ? dir.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete() || !dir.exists();
    }

    /** Deletes each path given; missing ones are ignored. */
    public static void deleteFiles(List<String> paths) {
        for (String path : paths) {
            deleteDir(new File(path));
        }
    }
}
