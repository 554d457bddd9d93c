package com.fenrotia.webserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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
        // Both globals are swapped for the compile and restored in finally, so a failing script
        // doesn't leave the app pointed at the build folder.
        boolean initialized = ServerConfig.initialized;
        String separator = ServerConfig.pathSeparator;
        ServerConfig.initialized = false;
        ServerConfig.pathSeparator = root.getAbsolutePath();
        Vector compiled = new Vector();
        try {
            // Paths start with "@" and gain "<folder>/" per level. For example, root/sys/login.scr
            // becomes "@sys/login.scr".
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
                // A null result or one with errors stops the whole run and names the script.
                if (cs == null || cs.hasError) {
                    throw new IllegalStateException("script does not compile: " + at + files[i].getName());
                }
                compiled.add(at + files[i].getName());
            }
        }
    }

    /**
     * Compiles test scripts (name, source, ...) as the shipped ones are, and puts their .sco
     * files on the storage root of the started app.
     */
    static void install(String... nameAndSource) throws IOException {
        File build = Files.createTempDirectory("scripts").toFile();
        // The shared header is put beside the test scripts, as it is in the shipped assets.
        Files.copy(new File("src/main/assets/commons.h").toPath(), new File(build, "commons.h").toPath());
        // Arguments come in name/source pairs. An odd count throws at i + 1.
        for (int i = 0; i < nameAndSource.length; i += 2) {
            Files.write(new File(build, nameAndSource[i] + ".scr").toPath(), nameAndSource[i + 1].getBytes());
        }
        compileAll(build);
        for (int i = 0; i < nameAndSource.length; i += 2) {
            // There is no REPLACE_EXISTING, so installing a name twice on one storage root throws.
            // That is why the callers number their scripts.
            Files.copy(new File(build, nameAndSource[i] + ".sco").toPath(),
                    new File(ServerConfig.pathSeparator, nameAndSource[i] + ".sco").toPath());
        }
    }

    /**
     * The text of a !!! global.
     */
    static String global(String name) {
        VariableList v = ServerConfig.findOrCreateVarBind(ServerConfig.configVars, name, false, false);
        // A missing variable or one with no value gives "".
        return v == null || v.getVar(0) == null ? "" : CtrlWin.text(v.getVar(0).value);
    }

    @Test
    public void compile() {
        System.out.println("compiled " + compileAll(new File("src/main/assets")));
    }
}
