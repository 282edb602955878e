// Stand-in for the help-desk server's framework: archives made by running the 7z program (p7zip-full).
package com.zoho.framework.utils.archive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Zip and 7z archives through the 7z program; each call returns 7z's exit code. */
public class SevenZipUtils {

    private static final Logger LOGGER = Logger.getLogger(SevenZipUtils.class.getName());

    /**
     * Writes outDir/archiveName (zip format) holding folder under its own name, or only its
     * contents; an archive already there is added to unless overwrite is set.
     */
    public static int zip(File outDir, String archiveName, File folder, boolean includeBaseDir, boolean overwrite,
            String password, String algo) throws IOException, InterruptedException {
        File archive = new File(outDir, archiveName).getAbsoluteFile();
        if (overwrite) {
            archive.delete();
        }
        List<String> args = new ArrayList<>(Arrays.asList("a", "-tzip", archive.getPath()));
        addPassword(args, password);
        if (password != null && !password.isEmpty() && algo != null) {
            args.add("-mem=" + algo);
        }
        File absolute = folder.getAbsoluteFile();
        args.add(includeBaseDir ? absolute.getName() : "*");
        return run(includeBaseDir ? absolute.getParentFile() : absolute, null, args);
    }

    /** Extracts archive into destDir: only the entries of only when given, less those of skip. */
    public static int unZip(File archive, File destDir, List<String> only, List<String> skip, String password)
            throws IOException, InterruptedException {
        List<String> args = new ArrayList<>(Arrays.asList("x", "-y", archive.getAbsolutePath(), "-o" + destDir.getAbsolutePath()));
        addPassword(args, password);
        if (only != null) {
            args.addAll(only);
        }
        if (skip != null) {
            for (String name : skip) {
                args.add("-x!" + name);
            }
        }
        return run(null, null, args);
    }

    /** Adds files (each under its own name, at the top level) to an archive of the given type. */
    public static int appendInZip(String archive, String type, List files, String password, String algo)
            throws IOException, InterruptedException {
        List<String> args = new ArrayList<>(Arrays.asList("a", "-t" + type, archive));
        addPassword(args, password);
        if ("7z".equals(type) && password != null && !password.isEmpty()) {
            args.add("-mhe=on");
        } else if (password != null && !password.isEmpty() && algo != null) {
            args.add("-mem=" + algo);
        }
        for (Object file : files) {
            args.add(new File(file.toString()).getAbsolutePath());
        }
        return run(null, null, args);
    }

    static void addPassword(List<String> args, String password) {
        if (password != null && !password.isEmpty()) {
            args.add("-p" + password);
        }
    }

    /**
     * Runs the 7z program in dir with no input, so that it never waits for a password. Its output goes to output when given, else
     * to the log; the exit code is returned.
     */
    public static int run(File dir, StringBuilder output, List<String> args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add("7z");
        command.addAll(args);
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        if (dir != null) {
            builder.directory(dir);
        }
        Process process = builder.start();
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exit = process.waitFor();
        if (output != null) {
            output.append(text);
        }
        LOGGER.log(exit == 0 ? Level.FINE : Level.INFO, "7z {0} exited with {1}: {2}", new Object[]{args.get(0), exit, text});
        return exit;
    }

    /** 7z's own error paragraph from its output ("ERROR: ..." up to a blank line), else its last line. */
    public static String errorMessage(String output) {
        String text = output.trim();
        int start = text.indexOf("ERROR");
        if (start >= 0) {
            text = text.substring(start).split("\\n\\s*\\n")[0];
        } else {
            text = text.substring(text.lastIndexOf('\n') + 1);
        }
        return text.replaceAll("\\s*\\n\\s*", " ").trim();
    }
}
