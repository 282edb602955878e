// Stand-in for the help-desk server's persistence framework: only what the tools call.
package com.zoho.framework.utils;

import java.io.File;

/** Deletes each file, a folder with its contents. */
public class DefaultFileHandler implements FileHandler {

    @Override
    public void delete(File[] files) {
        for (File file : files) {
            FileUtils.deleteDir(file);
        }
    }
}
