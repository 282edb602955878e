// Stand-in for the help-desk server's persistence framework: only what the tools call.
package com.zoho.framework.utils;

import java.io.File;

/** Deletes files for the framework. */
public interface FileHandler {

    void delete(File[] files);
}
