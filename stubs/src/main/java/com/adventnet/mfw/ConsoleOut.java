// Stand-in for the help-desk server's framework: console output of the tools.
package com.adventnet.mfw;

import java.io.OutputStream;
import java.io.PrintStream;

public class ConsoleOut {

    /** Writes to whatever System.out is at the time of writing. */
    public static final PrintStream out = new PrintStream(new OutputStream() {
        @Override
        public void write(int b) {
            System.out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            System.out.write(b, off, len);
        }

        @Override
        public void flush() {
            System.out.flush();
        }
    }, true);

    public static void print(String message) {
        System.out.print(message);
        System.out.flush();
    }

    public static void println(String message) {
        System.out.println(message);
    }
}
