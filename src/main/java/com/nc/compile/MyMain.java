/*
 * Rewrites a folder of compiled classes in place, in two passes over the same file list. The first
 * pass analyses every class file so that superclass chains across the whole folder are known. The
 * second pass hands each file to a dispatcher and overwrites the file only when bytes come back.
 */
package com.nc.compile;

import com.nc.compile.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The command-line start: rewrites every class file under a folder of compiled app classes in
 * place.
 */
public class MyMain {

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -jar nc-compile.jar <classes folder>");
            System.exit(1);
        }
        Logger logger = new Logger();
        // listClassFiles walks subfolders recursively and fills the list it is given. An
        // unreadable or missing folder yields an empty list, and nothing is rewritten.
        ArrayList classFiles = MyPremain.listClassFiles(new File(args[0]), new ArrayList());
        // Must finish before any rewrite. A chain such as DetailActivity to MainActivity to
        // Activity resolves only once every class has been analysed.
        MyPremain.addTargetClasses(classFiles, logger);
        ClassWriteDispatcher dispatcher = new ClassWriteDispatcher(logger);
        for (Object file : classFiles) {
            byte[] bytes;
            // The stream is closed before the same file is written again.
            try (InputStream in = new FileInputStream((File) file)) {
                bytes = dispatcher.visitClassBytes(in);
            }
            // A null result leaves the original file as it was.
            if (bytes != null) {
                Files.write(((File) file).toPath(), bytes);
            }
        }
    }
}
