// Stand-in for the help-desk server's framework: archives made by running the 7z program (p7zip-full).
package com.zoho.mickey.utils.archive;

import java.nio.file.Path;

/** Entry point of the framework's 7-Zip support. */
public class SevenZip {

    /** An archiver for the server's 7-Zip folder baseDir; this stand-in runs the 7z program on the PATH. */
    public static SevenZipArchiver archiverBaseDir(Path baseDir) {
        return new SevenZipArchiver(baseDir);
    }

    public static SevenZipCompress.Builder compressBuilder() {
        return new SevenZipCompress.Builder();
    }
}
