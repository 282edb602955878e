// Stand-in for the help-desk server's framework: archives made by running the 7z program (p7zip-full).
package com.zoho.mickey.utils.archive;

/** What of the base directory goes into the archive. */
public enum BaseDirInclusion {
    /** The folder's contents, not the folder itself. */
    ONLY_FILES
}
