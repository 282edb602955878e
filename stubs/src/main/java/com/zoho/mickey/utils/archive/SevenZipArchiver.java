// Stand-in for the help-desk server's framework: archives made by running the 7z program (p7zip-full).
package com.zoho.mickey.utils.archive;

import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Writes 7z archives by running 7z a -t7z. */
public class SevenZipArchiver {

    private final Path baseDir;

    SevenZipArchiver(Path baseDir) {
        this.baseDir = baseDir;
    }

    public void compress(SevenZipCompress compress) throws IOException, InterruptedException {
        List<String> args = new ArrayList<>(Arrays.asList("a", "-t7z", compress.archiveFile.toAbsolutePath().toString(),
                "-m0=" + compress.method.switchValue, "-mx=" + compress.level.switchValue));
        if (compress.password != null && !compress.password.isEmpty()) {
            args.add("-p" + compress.password);
            if (compress.encryptHeader) {
                args.add("-mhe=on");
            }
        }
        // ONLY_FILES: run inside the folder and let 7z expand "*" (hidden files included).
        args.add("*");
        StringBuilder output = new StringBuilder();
        int exit = SevenZipUtils.run(compress.baseDirectory.toFile(), output, args);
        if (exit != 0) {
            throw new IOException("7z exited with " + exit + " for " + compress.archiveFile + " (7-Zip of " + baseDir + "): "
                    + SevenZipUtils.errorMessage(output.toString()));
        }
    }
}
