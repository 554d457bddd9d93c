/*
 * Opens, reads, writes, copies, tests and deletes files whose names go through resolvePath, which
 * maps a leading '@' to ServerConfig.pathSeparator. While ServerConfig.stopRequested is false,
 * exists and openInputStream try the file system first. After that, once ServerConfig.initialized
 * is set and the path starts with pathSeparator, they try an asset through FenroTiaBridge; while
 * it is true they try a class-path resource before the file system. Writers and output streams
 * come from one helper that creates a missing parent directory and retries. readLogicalLine keeps
 * its open reader in the caller's one-element array, so each call returns the next joined,
 * comment-stripped line.
 */
package com.fenrotia.webserver;

import com.fenrotia.android.FenroTiaBridge;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;

public final class FileUtil {
    /**
     * Returns null when no input stream can be opened for fn.
     */
    static BufferedReader openReader(final String fn) {
        final BufferedReader reader = openBufferedReader(fn);
        final boolean isNull = reader == null;
        if (isNull)
            return null;
        return reader;
    }

    /**
     * The result is a Writer only for a mode without 'b', and null when the open fails even after
     * the parent directory is created.
     */
    static Writer openWriter(final String fn, final String mode) { return (Writer)openWriterOrStream(fn, mode); }

    // Reads one logical line: blank lines are skipped, a trailing '&' joins the next line,
    // and with cont set ';' and '//' comments outside quotes are cut off.
    static String readLogicalLine(final BufferedReader[] readers, final String fn, final boolean cont)
    {
        String result = "";
        int i = 0;
        int bad = 0;
        // readers[0] carries the open reader from one call to the next; on the first call it is
        // null and the file is opened here, so later calls continue where the last one stopped.
        BufferedReader br = readers[0];
        if (br == null) {
            br = openBufferedReader(fn);
            if (br == null) {
                bad = 1;
                ServerConfig.logError("file not found:" + fn);
            }
            if (bad != 0) return null;
            readers[0] = br;
        }
        try {
            while (true) {
                String line = br.readLine();
                if (line != null)
                {
                    // k is 1 while inside double quotes, so a ';' or '//' between quotes is kept,
                    // and j marks where the comment starts; for example a = "x;y" ; note is cut to
                    // a = "x;y" before trimming.
                    if (cont) {
                        int k = 0;
                        int j = -1;
                        for (int i1 = 0; i1 < line.length(); i1++) {
                            char c = line.charAt(i1);
                            if (k == 0) {
                                if (c == ';') {
                                    j = i1;
                                    break;
                                }
                                if ((i1 + 2 <= line.length()) && (line.substring(i1, i1 + 2).equals("//"))) {
                                    j = i1;
                                    break;
                                }
                                if (c == '"')
                                    k = 1;
                            }
                            else if (c == '"') {
                                k = 0;
                            }
                        }
                        if (j != -1) {
                            line = line.substring(0, j);
                        }
                    }
                    line = line.trim();
                    // Lines for which skipBlanks returns -1 are skipped without ending the logical
                    // line.
                    final int start = NetTextUtil.skipBlanks(line, 0);
                    if (start != -1) {
                        line = line.substring(start);
                        int j = -1;
                        if (line != null) {
                            for (int i2 = line.length() - 1; i2 >= 0; i2--) {
                                char c1 = line.charAt(i2);
                                if ((c1 != ' ') && (c1 != '\t')) {
                                    j = i2;
                                    break;
                                }
                            }
                        }
                        // The '&' is dropped, the text before it is kept with its inner spaces,
                        // and i records that a continuation is pending; for example "abc &"
                        // followed by "def" gives "abc def".
                        if ((j != -1) && (line.charAt(j) == '&')) {
                            i = 1;
                            if (j > 0) {
                                result = result + line.substring(0, j);
                            }
                            continue;
                        }
                        result = result + line;
                        i = 0;
                    } else {
                        continue;
                    }
                }
                // At end of file with nothing gathered, the reader is closed and readers[0]
                // cleared so a later call reopens the file, and null marks the end; text gathered
                // before the end is returned now and the end is seen on the next call.
                if (line == null) {
                    if (result.equals("")) {
                        br.close();
                        readers[0] = null;
                        result = null;
                    }
                    // When the last non-blank line ends in '&', the result is null even if text
                    // was gathered.
                    if (i != 0) {
                        ServerConfig.logError("No continuation line in file:" + fn);
                        return null;
                    }
                }
                break;
            }
        } catch (IOException e)
        {
            // On a read error null is returned and readers[0] keeps the reader.
            bad = 1;
            ServerConfig.logError("I/O Exception:" + fn);
        }

        if (bad != 0) {
            result = null;
        }
        return result;
    }

    static void closeReader(final BufferedReader reader) { if (reader != null)
        try {
            reader.close();
        }
        catch (final IOException e)
        {
        } }

    /**
     * Like closeReader, this accepts null and ignores a failing close.
     */
    static void closeWriter(final Writer writer) { if (writer != null)
        try {
            writer.close();
        }
        catch (final IOException e)
        {
        } }

    /**
     * Deletes children depth first, because File.delete cannot remove a non-empty directory, and
     * returns false at the first child that cannot be deleted, leaving the rest in place.
     */
    static boolean deleteRecursive(final File file) { if (file.isDirectory()) {
            for (final File child : file.listFiles()) {
                final boolean ok = deleteRecursive(child);
                if (!ok)
                    return false;
            }
        }
        final boolean deleted = file.delete();
        return deleted;
    }

    /**
     * Callers pass a mode containing 'b', since only then is the helper's result a
     * FileOutputStream; null means the open failed.
     */
    public static FileOutputStream openOutputStream(final String fn, final String mode) { return (FileOutputStream)openWriterOrStream(fn, mode); }

    public static boolean exists(final String fn) {
        final String str = resolvePath(fn);
        if (!ServerConfig.stopRequested) {
            if (new File(str).exists()) {
                return true;
            }
            if ((ServerConfig.initialized) && (str.startsWith(ServerConfig.pathSeparator)))
            {
                // The extra character skipped is the '/' that resolvePath puts after
                // pathSeparator, so "@conf/a.txt" is looked up as asset conf/a.txt, which is
                // opened and closed at once just to prove it exists.
                String assetName = str.substring(ServerConfig.pathSeparator.length() + 1);
                InputStream stream;
                try { stream = FenroTiaBridge.openAsset(assetName);

                } catch (IOException e)
                {
                    return false;
                }
                try
                {
                    stream.close(); } catch (IOException e) {
                }
                return true;
            }
        } else {
            if (ServerConfig.stats.getClass().getResource(str) != null) {
                return true;
            }
            if (new File(str).exists()) {
                return true;
            }
        }
        return false;
    }

    // '@' at the start stands for the base directory; backslashes become slashes.
    public static String resolvePath(final String fn) { if (!fn.equals("")) {
            String str = fn;
            if (str.charAt(0) == '@') {
                str = ServerConfig.pathSeparator + "/" + str.substring(1);
            }
            str = str.replace('\\', '/');
            return str; }
        return "";
    }

    /**
     * Appends line plus a line separator, opening and closing the file on each call; when the open
     * fails nothing is written and only the open helper reports it.
     */
    static void writeLine(final String fn, final String line) { PrintWriter pw = null;
        final Writer wo = openWriter(fn, "a");
        if (wo != null) {
            pw = new PrintWriter(wo, false);
            pw.println(line);
        }
        if (pw != null) {
            pw.close();
        }
        if (wo != null) {
            closeWriter(wo);
        }
    }

    /**
     * Returns null when no source is found; the caller owns the returned stream and must close it.
     */
    static InputStream openInputStream(final String fn)
    {
        final String f1 = resolvePath(fn);
        InputStream fis;
        if (!ServerConfig.stopRequested) {
            try {
                // Any failure to open the file, not only a missing one, falls through to the asset
                // lookup.
                fis = new FileInputStream(f1);
            } catch (final Exception e) {
                if ((ServerConfig.initialized) && (f1.startsWith(ServerConfig.pathSeparator)))
                {
                    String str = f1.substring(ServerConfig.pathSeparator.length() + 1);
                    fis = null;
                    try {
                        fis = FenroTiaBridge.openAsset(str);

                    }
                    catch (IOException ioe)
                    {
                    }
                }
                else
                {
                    fis = null; }
            }
        } else {
            fis = null;
            try {
                final URL u = ServerConfig.stats.getClass().getResource(f1);
                if (u != null)
                    fis = u.openConnection().getInputStream();
                else
                    fis = null;
            } catch (IOException e) {
            }
            if (fis == null)
                try {
                    fis = new FileInputStream(f1);
                } catch (final FileNotFoundException e) {
                    fis = null;
                }
        }
        return fis;
    }

    /**
     * fn1 is used as given, not passed through resolvePath, so '@' is not expanded here, though a
     * source starting with pathSeparator can still come from an asset.
     */
    static boolean copyFile(final String fn1, final String fn2) {
        InputStream fi1 = null;

        try {
            fi1 = new FileInputStream(fn1);
        } catch (final Exception e) {
            if ((ServerConfig.initialized) && (fn1.startsWith(ServerConfig.pathSeparator)))
            {
                String str = fn1.substring(ServerConfig.pathSeparator.length() + 1);
                try {
                    fi1 = FenroTiaBridge.openAsset(str);

                }
                catch (IOException ioe)
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        final File f2 = new File(fn2);
        if (f2.exists())
        {
        }
        FileOutputStream fo = null;
        try {
            // An existing destination is truncated and overwritten.
            fo = new FileOutputStream(fn2);
        } catch (final IOException e) {
            return false;
        }
        try {
            // Copies in 1024-byte chunks until read returns zero or end of stream, then closes
            // both streams; any failure during the copy returns false.
            final byte[] buf = new byte[1024];
            while (true) {
                final int i = fi1.read(buf);
                if (i <= 0) {
                    break;
                }
                fo.write(buf, 0, i);
            }
            fi1.close();
            fo.close();
        } catch (final Exception e) {
            return false;
        }
        return true;
    }

    static BufferedReader openBufferedReader(final String fn)
    {
        final InputStream is = openInputStream(fn);
        if (is != null)
            return new BufferedReader(new InputStreamReader(is));
        return null;
    }

    // mode: 'a' appends, 'b' gives a FileOutputStream instead of a Writer.
    // On failure the parent directory is created once and the open is retried.
    private static Object openWriterOrStream(final String fn, final String mode)
    {
        // err stays true until an open succeeds and controls both the retry that creates
        // directories and the error report.
        boolean err = true;
        Object ww = null;
        final String abs = resolvePath(fn);
        if (ServerConfig.stopRequested) {
            "/".concat(String.valueOf(fn));
        }
        final boolean append = mode.indexOf('a') != -1;

        if (mode.indexOf('b') != -1) {
            try {
                ww = new FileOutputStream(new File(abs), append);
                err = false;
            } catch (final FileNotFoundException e) {
                ww = null;
            } catch (final IOException e) {
                ww = null;
            }
        } else {
            try {
                ww = new BufferedWriter(new FileWriter(abs, append));
                err = false;
            } catch (final IOException e1) {
                ww = null;
            }
        }

        if (err) {
            // The parent is found at the last separator of any kind, so both '/' and '\' paths
            // work; a bare file name has no parent to create and fails at once.
            int i = abs.lastIndexOf(File.separatorChar);
            if (i == -1)
                i = abs.lastIndexOf('/');
            if (i == -1)
                i = abs.lastIndexOf('\\');
            if (i != -1) {
                final String dir = abs.substring(0, i);

                // The open is retried only when mkdirs reports it created directories; when the
                // directory already existed mkdirs returns false and the first failure stands. For
                // example, out/logs/a.txt with out/logs missing creates that directory and opens
                // again.
                final boolean result = new File(dir).mkdirs();
                if (result) {
                    try {
                        if (mode.indexOf('b') != -1) {
                            ww = new FileOutputStream(new File(abs), append);
                            err = false;
                        } else {
                            ww = new BufferedWriter(new FileWriter(abs, append));
                            err = false;
                        }
                    } catch (final FileNotFoundException e) {
                        ww = null;
                    } catch (final IOException e) {
                        ww = null;
                    }
                }
            } else {
                err = true;
            }
        }
        if (err)
        {
            // Failures on paths ending in dbg.txt are not printed, and the long explanation is
            // logged only for mode exactly "w", so "a" or "wb" failures get just the short line.
            if (!abs.endsWith("dbg.txt")) {
                ServerConfig.printLine("cannot open output file:" + abs);
            }

            if (mode.equals("w"))
            {
                ServerConfig.logError(
                  "Cannot write to file: \n" +
                  abs +
                  "\nThe directory/file name is bad OR you may not have write access OR\n" +
                  "there is not enough free disk space.\n\n" +
                  "If the reason is 'disk space', expect more errors");
            }

            return null;
        }
        return ww;
    }

    /**
     * canWrite is false for a missing file as well as a read-only one, so either returns false
     * without trying to delete.
     */
    static boolean deleteFile(final String file) { final String abs = resolvePath(file);
        final File f = new File(abs);
        if (!f.canWrite()) return false;
        return f.delete();
    }
}
