package com.nc.compile.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

/**
 * A Logger that appends each message as a line to one file.
 */
public class FileLogger extends Logger {
    private final String path;

    public FileLogger(String path) {
        this.path = path;
    }

    @Override
    protected void log(PrintStream out, String message) {
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
