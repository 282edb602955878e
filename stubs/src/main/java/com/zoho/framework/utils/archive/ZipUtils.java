// Stand-in for the help-desk server's framework: archives made by running the 7z program (p7zip-full).
package com.zoho.framework.utils.archive;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 7z archives of files and folders of the installation. */
public class ZipUtils {

    private static final Logger LOGGER = Logger.getLogger(ZipUtils.class.getName());

    /**
     * Writes a 7z archive of the files and folders, each stored under its path relative to the
     * server root; with withDefaultPassword it is encrypted with the framework's default backup
     * password. A path that can't be read fails the archive when its policy (by canonical path) is
     * ON_EXCEPTION_FAIL and is left out otherwise.
     */
    public static void zip(String archive, List<String> files, boolean withDefaultPassword, Properties policies) throws Exception {
        Path root = new File(SDDataManager.getInstance().getRootDir()).getCanonicalFile().toPath();
        List<String> args = new ArrayList<>(Arrays.asList("a", "-t7z", new File(archive).getAbsolutePath()));
        if (withDefaultPassword) {
            SevenZipUtils.addPassword(args, CryptoUtil.decrypt(PersistenceInitializer.getConfigurationValue("DefaultBackupPassword")));
        }
        int added = 0;
        for (String file : files) {
            Path path = new File(file).getCanonicalFile().toPath();
            if (!Files.isReadable(path)) {
                String policy = policies == null ? null : policies.getProperty(path.toString());
                if ("ON_EXCEPTION_FAIL".equals(policy)) {
                    throw new IOException("Can not read " + path + " for the archive " + archive);
                }
                LOGGER.log(Level.INFO, "Leaving out {0}: it can not be read", path);
                continue;
            }
            args.add(path.startsWith(root) ? root.relativize(path).toString() : path.toString());
            added++;
        }
        if (added == 0) {
            LOGGER.log(Level.INFO, "Nothing to archive into {0}", archive);
            return;
        }
        StringBuilder output = new StringBuilder();
        int exit = SevenZipUtils.run(root.toFile(), output, args);
        if (exit != 0) {
            throw new IOException("7z exited with " + exit + " for " + archive + ": " + SevenZipUtils.errorMessage(output.toString()));
        }
    }
}
