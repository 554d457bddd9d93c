package com.fenrotia.webserver;

import java.io.File;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Compiles each shipped .scr into the .sco beside it, with the project's own CharClass, as the
 * app on Android only loads .sco files. Run after editing a script:
 * mvn -q test -Dtest=CompileScripts
 */
@RunWith(RobolectricTestRunner.class)
public class CompileScripts {
    /**
     * Compiles every .scr below root (the storage root of the compile) and gives their paths.
     */
    static Vector compileAll(File root) {
        boolean initialized = ServerConfig.initialized;
        String separator = ServerConfig.pathSeparator;
        ServerConfig.initialized = false;
        ServerConfig.pathSeparator = root.getAbsolutePath();
        Vector compiled = new Vector();
        try {
            collect(root, "@", compiled);
        } finally {
            ServerConfig.initialized = initialized;
            ServerConfig.pathSeparator = separator;
        }
        return compiled;
    }

    private static void collect(File dir, String at, Vector compiled) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                collect(files[i], at + files[i].getName() + "/", compiled);
            } else if (files[i].getName().endsWith(".scr")) {
                CompiledScript cs = CharClass.compile(at + files[i].getName());
                if (cs == null || cs.hasError) {
                    throw new IllegalStateException("script does not compile: " + at + files[i].getName());
                }
                compiled.add(at + files[i].getName());
            }
        }
    }

    @Test
    public void compile() {
        System.out.println("compiled " + compileAll(new File("src/main/assets")));
    }
}
