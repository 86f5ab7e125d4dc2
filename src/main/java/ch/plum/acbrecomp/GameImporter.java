/*
 * Copies the game's files from a document tree or a ZIP, both reached through the ContentResolver,
 * into the dest directory, keeping only paths that wanted accepts and reporting byte progress
 * through Progress. Both import paths check free space first. Each file is copied to a .part file
 * that is then renamed into place. ACBSP.exe is hashed as soon as it lands, so a mismatch stops
 * the run early. Both paths end in finish, which writes the marker only if the file check and hash
 * pass. Files already present with the expected length are skipped, so a repeated import resumes.
 * total, done, startNanos, lastUiNanos and buf are per-instance state, so one instance runs one
 * import at a time, while cancel may come from another thread.
 */
package ch.plum.acbrecomp;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.provider.DocumentsContract;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports the game files into a local directory:
 *
 * <ul>
 *   <li><b>SAF tree</b> of a game directory (whitelist: ACBSP.exe, *.forge,
 *       *.map, *.lang, *.csv, *.dll, plus the Resources/, Videos/, SoundData/
 *       and DLC/ asset trees).</li>
 *   <li><b>SAF single file</b>: a ZIP containing the same paths.</li>
 * </ul>
 *
 * ACBSP.exe is verified against a fixed SHA-256.
 */
final class GameImporter {

    /** Expected SHA-256 of ACBSP.exe. */
    static final String EXE_SHA256 =
            "72fe53eb40cae0f17d8ea457a6e12694b32a3b41d0d88b8bf79169750556c174";

    /** Written after a completed import. */
    static final String MARKER = ".import-ok";

    /**
     * Receives progress from tick; bytesPerSecond stays 0 during the first half second of an
     * import.
     */
    interface Progress {
        /** Throttled to roughly every 150 ms, except when done reaches total. */
        void update(String currentFile, long bytesDone, long bytesTotal, long bytesPerSecond);
    }

    /**
     * Outcome of an import: files counts files copied or already present, and bytes is the done
     * counter at the end; when an exception aborts the import, files is reported as 0.
     */
    static final class Result {
        final boolean ok;
        final String message;
        final int files;
        final long bytes;

        Result(boolean ok, String message, int files, long bytes) {
            this.ok = ok;
            this.message = message;
            this.files = files;
            this.bytes = bytes;
        }
    }

    private final ContentResolver cr;
    private final File dest;
    private final Progress progress;
    /**
     * A single 1 MiB copy buffer reused by copy and copyZip for every file.
     */
    private final byte[] buf = new byte[1 << 20];
    /**
     * Volatile so a cancel call from another thread is seen by the loops, which stop between files
     * and between buffer reads.
     */
    private volatile boolean cancelled;

    /**
     * total and done are byte counts shared with tick: for a tree they are file sizes, and for a
     * ZIP they are compressed bytes read so far against the archive size.
     */
    private long total;
    private long done;
    private long startNanos;
    private long lastUiNanos;

    GameImporter(ContentResolver cr, File dest, Progress progress) {
        this.cr = cr;
        this.dest = dest;
        this.progress = progress;
    }

    void cancel() {
        cancelled = true;
    }

    // ---- path rules ------------------------------------------------------

    /** Returns true for the files/trees that belong to the game. */
    static boolean wanted(String rel) {
        // Paths are compared in lower case, so RESOURCES/x and ACBSP.EXE match too;
        // Resources/a/b.bin and DataPC.forge are accepted, while Resources/ and sub/x.forge are
        // not.
        String p = rel.toLowerCase(Locale.ROOT);
        if (p.contains("..")) {
            return false; // no path traversal, ever
        }
        if (p.startsWith("resources/") || p.startsWith("videos/")
                || p.startsWith("sounddata/") || p.startsWith("dlc/")) {
            return !p.endsWith("/"); // directories are created implicitly
        }
        if (p.contains("/")) {
            return false; // other subdirectories are not imported
        }
        return p.equals("acbsp.exe") || p.endsWith(".forge") || p.endsWith(".map")
                || p.endsWith(".lang") || p.endsWith(".csv") || p.endsWith(".dll");
    }

    static boolean installed(File dir) {
        // Only these two files are checked; the marker written by finish is not consulted here.
        return new File(dir, "ACBSP.exe").isFile() && new File(dir, "DataPC.forge").isFile();
    }

    static String sha256(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) {
                md.update(b, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte x : md.digest()) {
                // Each byte becomes two lower-case hex digits, giving the same 64-character form
                // as EXE_SHA256.
                sb.append(String.format(Locale.ROOT, "%02x", x));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static long freeBytes(File dir) {
        // StatFs needs an existing path, so the directory is created first; the result of mkdirs
        // is not checked.
        dir.mkdirs();
        StatFs s = new StatFs(dir.getAbsolutePath());
        return s.getAvailableBytes();
    }

    // ---- SAF tree --------------------------------------------------------

    private static final class Doc {
        /**
         * id is the document ID under the tree; rel starts as the path from the tree root and is
         * later rewritten relative to the game directory; size is 0 when the provider reports
         * none.
         */
        String id;
        String rel;
        long size;
    }

    private List<Doc> list(Uri tree, String docId, String rel, int depth, List<Doc> out) {
        // Lists one directory's children and recurses into subdirectories, appending only
        // non-directory documents to out; starting at depth 0, directories are descended down to
        // depth 8 and deeper ones are left out, while a null cursor yields no entries for that
        // directory.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        try (Cursor c = cr.query(children,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
            if (c == null) {
                return out;
            }
            while (c.moveToNext()) {
                String id = c.getString(0);
                String name = c.getString(1);
                String mime = c.getString(2);
                String path = rel.isEmpty() ? name : rel + "/" + name;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    if (depth < 8) { // recursion depth limit
                        list(tree, id, path, depth + 1, out);
                    }
                } else {
                    Doc d = new Doc();
                    d.id = id;
                    d.rel = path;
                    d.size = c.isNull(3) ? 0 : c.getLong(3);
                    out.add(d);
                }
            }
        }
        return out;
    }

    Result importTree(Uri tree) {
        try {
            String root = DocumentsContract.getTreeDocumentId(tree);
            List<Doc> all = list(tree, root, "", 0, new ArrayList<>());

            // The game directory may be wrapped in any number of directories;
            // the shortest ACBSP.exe path names it.
            String prefix = null;
            for (Doc d : all) {
                String n = d.rel.toLowerCase(Locale.ROOT);
                // Picks the ACBSP.exe with the shortest parent path: A/ACBSP.exe (prefix A/) wins
                // over A/B/ACBSP.exe. prefix keeps the tree's letter case, and the later
                // startsWith test is case-sensitive.
                if ((n.equals("acbsp.exe") || n.endsWith("/acbsp.exe"))
                        && (prefix == null
                                || d.rel.length() - "ACBSP.exe".length() < prefix.length())) {
                    prefix = d.rel.substring(0, d.rel.length() - "ACBSP.exe".length());
                }
            }
            if (prefix == null) {
                return new Result(false, S.t(R.string.imp_no_exe_dir), 0, 0);
            }

            List<Doc> files = new ArrayList<>();
            total = 0;
            for (Doc d : all) {
                if (!d.rel.startsWith(prefix)) {
                    continue;
                }
                // Stripping the prefix turns A/Resources/x into Resources/x, which wanted then
                // judges; documents outside the prefix were already dropped.
                String rel = d.rel.substring(prefix.length());
                if (wanted(rel)) {
                    // The executable is written under the fixed name that checkExe and installed
                    // open.
                    d.rel = rel.equalsIgnoreCase("ACBSP.exe") ? "ACBSP.exe" : rel;
                    files.add(d);
                    total += d.size;
                }
            }

            // Executable first, so a wrong one is rejected before the rest is copied.
            files.sort((a, b) -> Boolean.compare(!a.rel.equalsIgnoreCase("ACBSP.exe"),
                    !b.rel.equalsIgnoreCase("ACBSP.exe")));

            // Only files that are missing or differ in length count toward the space needed.
            long need = 0;
            for (Doc d : files) {
                File f = new File(dest, d.rel);
                if (!f.isFile() || f.length() != d.size) {
                    need += d.size;
                }
            }
            // A 200 MiB reserve is kept free: with 5 GB free, at most about 4.79 GB may be needed.
            if (need > freeBytes(dest) - (200L << 20)) {
                return new Result(false, S.f(R.string.imp_no_space,
                        need / 1e9, freeBytes(dest) / 1e9), 0, 0);
            }

            startNanos = System.nanoTime();
            done = 0;
            int n = 0;
            for (Doc d : files) {
                if (cancelled) {
                    return new Result(false, S.t(R.string.imp_cancelled), n, done);
                }
                File f = new File(dest, d.rel);
                // Length equality is the only test; the contents of an existing file are not
                // compared.
                if (f.isFile() && f.length() == d.size) {
                    done += d.size; // already-good files are not copied twice
                    tick(d.rel);
                    n++;
                    continue;
                }
                try (InputStream in = cr.openInputStream(
                        DocumentsContract.buildDocumentUriUsingTree(tree, d.id))) {
                    copy(in, f, d.rel);
                }
                n++;
                // Because of the sort this runs before any other file is copied; an executable
                // skipped as already present is hashed only in finish.
                if (d.rel.equalsIgnoreCase("ACBSP.exe")) {
                    Result bad = checkExe();
                    if (bad != null) {
                        return bad;
                    }
                }
            }
            return finish(n);
        } catch (Exception e) {
            // Any exception, including the IOException that copy throws on cancel, becomes a
            // failed Result carrying its message.
            return new Result(false, S.f(R.string.imp_failed, e.getMessage()), 0, done);
        }
    }

    // ---- ZIP file --------------------------------------------------------

    Result importZip(Uri zip, long zipSize) {
        // A non-positive zipSize leaves total at 0, so done is never below total and tick reports
        // after every buffer.
        total = zipSize > 0 ? zipSize : 0;
        try {
            // Only the compressed size is known up front; it is checked here.
            if (zipSize > freeBytes(dest) - (200L << 20)) {
                return new Result(false, S.f(R.string.imp_no_space,
                        zipSize / 1e9, freeBytes(dest) / 1e9), 0, 0);
            }
            startNanos = System.nanoTime();
            done = 0;
            int n = 0;
            boolean sawExe = false;
            try (InputStream raw = cr.openInputStream(zip)) {
                // The counter sits between the buffer and ZipInputStream, so count is the
                // compressed bytes the ZIP reader has consumed, which copyZip copies into done.
                CountingStream counted = new CountingStream(
                        new BufferedInputStream(raw, 1 << 20));
                try (ZipInputStream zin = new ZipInputStream(counted)) {
                    ZipEntry e;
                    while ((e = zin.getNextEntry()) != null) {
                        if (cancelled) {
                            return new Result(false, S.t(R.string.imp_cancelled), n, done);
                        }
                        if (e.isDirectory()) {
                            continue;
                        }
                        // Backslash separators become slashes before strip and wanted see the
                        // name.
                        String rel = strip(e.getName().replace('\\', '/'));
                        if (rel == null || !wanted(rel)) {
                            continue;
                        }
                        if (rel.equalsIgnoreCase("ACBSP.exe")) {
                            rel = "ACBSP.exe";
                        }
                        File f = new File(dest, rel);
                        // getSize returns -1 when the entry header carries no size, so such
                        // entries are always extracted again.
                        if (f.isFile() && e.getSize() >= 0 && f.length() == e.getSize()) {
                            n++;
                            continue;
                        }
                        copyZip(zin, f, rel, counted);
                        n++;
                        if (rel.equalsIgnoreCase("ACBSP.exe")) {
                            sawExe = true;
                            Result bad = checkExe();
                            if (bad != null) {
                                return bad;
                            }
                        }
                    }
                }
            }
            // Fails when the archive held no executable and none remains from an earlier import.
            if (!sawExe && !new File(dest, "ACBSP.exe").isFile()) {
                return new Result(false, S.t(R.string.imp_no_exe_zip), n, done);
            }
            return finish(n);
        } catch (Exception e) {
            return new Result(false, S.f(R.string.imp_failed, e.getMessage()), 0, done);
        }
    }

    /**
     * Normalizes a ZIP entry to "relative to the game root":
     *
     * <ul>
     *   <li>if the first segment is (case-insensitively) resources, videos,
     *       sounddata or dlc, the path already starts there;</li>
     *   <li>if it is a wanted file without a directory, it starts there;</li>
     *   <li>otherwise the first directory is removed and the scan continues,
     *       so that wrapper directories do not hide the game files.</li>
     * </ul>
     *
     * Returns null when no game root is found.
     */
    private static String strip(String name) {
        // Game/ACB/Resources/x.bin drops Game and ACB and returns Resources/x.bin; wrap/ACBSP.exe
        // returns ACBSP.exe; wrap/readme.txt returns null; a/b/DataPC.forge is returned as
        // DataPC.forge.
        String rest = name;
        while (true) {
            String segment = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
            String s = segment.toLowerCase(Locale.ROOT);
            if (s.equals("resources") || s.equals("videos") || s.equals("sounddata")
                    || s.equals("dlc")) {
                return rest;
            }
            if (!rest.contains("/") && wanted(rest)) {
                return rest;
            }
            if (!rest.contains("/")) {
                return null; // no recognizable root
            }
            rest = rest.substring(rest.indexOf('/') + 1);
        }
    }

    // ---- helpers ---------------------------------------------------------

    /** Copies to a temporary .part file, then renames it into place. */
    private void copy(InputStream in, File out, String rel) throws IOException {
        // Writing to a .part file means an interrupted copy never leaves a file under the final
        // name, whose length the skip check would trust; cancellation is checked after each read
        // and surfaces as an IOException, leaving the .part file in place.
        out.getParentFile().mkdirs();
        File part = new File(out.getPath() + ".part");
        try (OutputStream os = new FileOutputStream(part)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                if (cancelled) {
                    throw new IOException("abgebrochen");
                }
                os.write(buf, 0, n);
                done += n;
                tick(rel);
            }
        }
        if (!part.renameTo(out)) {
            // retry after removing an existing target
            out.delete();
            if (!part.renameTo(out)) {
                throw new IOException("cannot write " + out);
            }
        }
    }

    private void copyZip(ZipInputStream in, File out, String rel, CountingStream counted)
            throws IOException {
        // Works like copy, except that done is taken from the compressed-byte counter instead of
        // summing the bytes written.
        out.getParentFile().mkdirs();
        File part = new File(out.getPath() + ".part");
        try (OutputStream os = new FileOutputStream(part)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                if (cancelled) {
                    throw new IOException("abgebrochen");
                }
                os.write(buf, 0, n);
                done = counted.count;
                tick(rel);
            }
        }
        if (!part.renameTo(out)) {
            out.delete();
            if (!part.renameTo(out)) {
                throw new IOException("cannot write " + out);
            }
        }
    }

    private void tick(String rel) {
        long now = System.nanoTime();
        // Updates are dropped if less than 150 ms passed since the last one, unless done has
        // reached total, so the final update always goes through.
        if (now - lastUiNanos < 150_000_000L && done < total) {
            return;
        }
        lastUiNanos = now;
        double sec = (now - startNanos) / 1e9;
        // The rate is the average since start: 300 MB done after 2 s gives 150,000,000 bytes per
        // second.
        long bps = sec > 0.5 ? (long) (done / sec) : 0;
        progress.update(rel, done, total, bps);
    }

    private Result checkExe() throws IOException {
        File exe = new File(dest, "ACBSP.exe");
        // Returns null when the hash matches; otherwise it deletes ACBSP.exe so that installed and
        // a later run see it as missing, and reports the first 12 hex digits of the expected and
        // actual hashes.
        String got = sha256(exe);
        if (!EXE_SHA256.equals(got)) {
            exe.delete();
            return new Result(false, S.f(R.string.imp_wrong_exe,
                    EXE_SHA256.substring(0, 12), got.substring(0, 12)), 0, done);
        }
        return null;
    }

    private Result finish(int files) throws IOException {
        if (!installed(dest)) {
            return new Result(false, S.t(R.string.imp_incomplete), files, done);
        }
        // Hashed again because an executable that was already present was skipped during the
        // import and never checked.
        if (!EXE_SHA256.equals(sha256(new File(dest, "ACBSP.exe")))) {
            return checkExe(); // deletes and reports
        }
        // Written last, only after the file check and hash succeed.
        try (FileOutputStream os = new FileOutputStream(new File(dest, MARKER))) {
            os.write(("sha256=" + EXE_SHA256 + "\nfiles=" + files
                    + "\nbytes=" + done + "\n").getBytes("UTF-8"));
        }
        return new Result(true, S.f(R.string.imp_done, files, done / 1e9), files, done);
    }

    /** Counts the bytes read from the underlying stream. */
    private static final class CountingStream extends FilterInputStream {
        /**
         * Bytes taken from the wrapped stream; only positive results are added, so the -1 at end
         * of stream leaves it unchanged.
         */
        long count;

        CountingStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int v = super.read();
            if (v >= 0) {
                count++;
            }
            return v;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                count += n;
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long s = super.skip(n);
            if (s > 0) {
                count += s;
            }
            return s;
        }
    }
}
