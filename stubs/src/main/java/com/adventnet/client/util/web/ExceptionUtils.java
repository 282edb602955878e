// Stand-in for the help-desk server's persistence framework: only what the tools call.
package com.adventnet.client.util.web;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Exception helpers of the framework. */
public class ExceptionUtils {

    /** The stack trace as printed by printStackTrace, causes included. */
    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
