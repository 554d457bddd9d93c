package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Watches the storage root's disk (one DiskUsage monitor) and runs external commands.
 */
final class ResourceMonitor {
    static Vector monitors = new Vector(4, 4);

    /**
     * Measures the disk that holds the storage root.
     */
    static void poll() {
        // A relative path resolves against the working directory.
        File root = new File(ServerConfig.pathSeparator);
        // getTotalSpace and getUsableSpace return 0 when the path names no partition, so a missing
        // root reports an empty disk.
        DiskUsage.getOrCreateDisk(root.getAbsolutePath(), root.getTotalSpace(), root.getUsableSpace());
    }

    /**
     * Runs the command line through the shell in the given folder and returns its output lines,
     * or null when it cannot be run.
     */
    static Vector runCommand(String[] command, String directory) {
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(new File(directory));
            // Error output merges into the same stream, so one reader drains both.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            Vector lines = new Vector(10, 10);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
            // The exit is awaited only after the output is drained. The exit code is not looked
            // at.
            p.waitFor();
            return lines;
        } catch (Exception e) {
            // Any failure, a missing folder included, yields null rather than partial lines.
            return null;
        }
    }
}
