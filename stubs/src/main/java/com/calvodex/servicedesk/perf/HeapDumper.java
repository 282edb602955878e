// Stand-in for the help-desk server's heap dump helper: counts the heap dumps (.hprof) left in a folder.
package com.calvodex.servicedesk.perf;

import java.io.File;

public class HeapDumper {

    private static final HeapDumper INSTANCE = new HeapDumper();

    public static HeapDumper getInstance() {
        return INSTANCE;
    }

    public int findHeapDumpFiles(String directory) {
        File[] dumps = new File(directory).listFiles((dir, name) -> name.toLowerCase().endsWith(".hprof"));
        return dumps == null ? 0 : dumps.length;
    }
}
