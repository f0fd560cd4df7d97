/*
 * Keeps a set of strings in a text file under the app's files dir, one string per line. load reads
 * every non-empty line into a fresh HashSet. save writes each entry plus a newline to a sibling
 * temp file, then renames it over the target. Both methods hold the same static lock, so within
 * this process a load never runs during a save.
 */
package com.lorrabex.player;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * Storage for the user's picked-entries list.
 *
 * The picked list is kept in a plain UTF-8 text file in the app's private
 * files dir, one picked entry per line, and accesses are serialized by a
 * single lock.
 *
 * On IO errors load() returns whatever was readable and save() is
 * best-effort.
 */
public final class PickedStore {
    private static final String FILE_NAME = "picked_media.txt";
    /**
     * Guards only threads in this process; because it is static, every Context passed in shares
     * it.
     */
    private static final Object LOCK = new Object();

    private PickedStore() {}

    private static File file(Context ctx) {
        return new File(ctx.getApplicationContext().getFilesDir(), FILE_NAME);
    }

    /** Returns the stored picked entries (never null; empty if none/unreadable). */
    public static Set<String> load(Context ctx) {
        Set<String> result = new HashSet<>();
        synchronized (LOCK) {
            File f = file(ctx);
            // A missing or zero-length file yields the empty set without opening a reader.
            if (!f.exists() || f.length() == 0) return result;
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(f), "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    // Blank lines are skipped, and repeated lines collapse into one set element.
                    if (line.length() > 0) result.add(line);
                }
            } catch (Exception ignored) {
            } finally {
                if (br != null) try { br.close(); } catch (Exception ignored) {}
            }
            return result;
        }
    }

    /** Replaces the stored entries (write-to-temp, then rename). */
    public static void save(Context ctx, Set<String> entries) {
        synchronized (LOCK) {
            File target = file(ctx);
            // The temp file sits beside the target, so the rename stays within one directory.
            File tmp = new File(target.getPath() + ".tmp");
            OutputStreamWriter w = null;
            try {
                w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
                for (String e : entries) {
                    w.write(e);
                    w.write("\n");
                }
                w.flush();
                w.close();
                // Nulling the writer after a successful close stops the finally block from closing
                // it a second time.
                w = null;
                if (!tmp.renameTo(target)) {
                    // Retry after removing the existing file.
                    target.delete();
                    tmp.renameTo(target);
                }
            } catch (Exception ignored) {
            } finally {
                if (w != null) try { w.close(); } catch (Exception ignored) {}
            }
        }
    }
}
