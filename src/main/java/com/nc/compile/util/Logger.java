package com.nc.compile.util;

import java.io.PrintStream;

/**
 * Prints one line a message: info and debug to standard output, errors to standard error.
 */
public class Logger {

    public void info(String message) {
        log(System.out, message);
    }

    public void debug(String message) {
        log(System.out, message);
    }

    public void error(String message) {
        log(System.err, message);
    }

    protected void log(PrintStream out, String message) {
        out.println(message);
    }
}
