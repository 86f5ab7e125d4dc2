/*
 * Runs GameImporter's folder and ZIP imports on temporary files under Robolectric and checks the
 * result message, which files land in dest, and the progress totals. Folders reach the importer as
 * tree Uris of DocProvider, whose document IDs are absolute paths; ZIPs reach it as single
 * document Uris. Each test starts with an empty src, a dest that is not yet created, and ample
 * free space registered for dest. Expected messages come from the same string resources through S,
 * so S.ctx must be set first.
 */
package ch.plum.acbrecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GameImporterTest {

    /** Free space at the 200 MiB reserve, in StatFs blocks of 4096 bytes. */
    static final int RESERVE_BLOCKS = 51200;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File src;
    private File dest;
    /**
     * The last done and total byte counts the importer reported through its progress callback,
     * recorded by importer().
     */
    private long lastDone;
    private long lastTotal;

    @Before
    public void setUp() throws IOException {
        // No activity is created here, so S needs the application Context before wrongExe or S.t
        // can build an expected message.
        S.ctx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(DocProvider.class, DocProvider.AUTHORITY);
        src = tmp.newFolder("src");
        dest = new File(tmp.getRoot(), "dest");
        // 1 << 20 free blocks of 4096 bytes is 4 GiB, far above the reserve, so only
        // importNeedsSpaceBeyondReserve hits the space check.
        ShadowStatFs.registerStats(dest, 1 << 20, 1 << 20, 1 << 20);
    }

    static File put(File dir, String rel, String content) throws IOException {
        File f = new File(dir, rel);
        // Creates any missing folders, so a path like Wrap/Game/ACBSP.exe works in one call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Writes a ZIP of name and content pairs. */
    static File zip(File f, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            // Entries come in name and content pairs, so an odd count makes entries[i + 1] throw
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    static String wrongExe(File exe) throws IOException {
        // Builds the expected message for an exe whose hash does not match: the first 12
        // characters of the expected and the actual hash. The actual hash is taken from a local
        // file, so a test with a ZIP writes a file with the same bytes as the ZIP entry.
        return S.f(R.string.imp_wrong_exe, GameImporter.EXE_SHA256.substring(0, 12),
                GameImporter.sha256(exe).substring(0, 12));
    }

    static Uri tree(File dir) {
        // The absolute path becomes the tree's document ID, which DocProvider reads back as a
        // File.
        return DocumentsContract.buildTreeDocumentUri(DocProvider.AUTHORITY, dir.getAbsolutePath());
    }

    private GameImporter importer() {
        return new GameImporter(RuntimeEnvironment.getApplication().getContentResolver(), dest,
                (file, done, total, bps) -> {
                    lastDone = done;
                    lastTotal = total;
                });
    }

    @Test
    public void folderImportTakesShortestExePathAndChecksExeFirst() throws IOException {
        File exe = put(src, "Wrap/Game/ACBSP.exe", "exe");
        // The deeper copy must lose to Wrap/Game/ACBSP.exe, so the hash message names the
        // shallower file.
        put(src, "Wrap/Game/Old/ACBSP.exe", "older exe");
        put(src, "Wrap/Game/DataPC.forge", "forge");

        GameImporter.Result r = importer().importTree(tree(src));

        assertEquals(wrongExe(exe), r.message);
        assertFalse(r.ok);
        // Neither file is written, so the exe check must come before any copying.
        assertFalse(new File(dest, "ACBSP.exe").exists());
        assertFalse(new File(dest, "DataPC.forge").exists());
    }

    @Test
    public void folderImportCopiesOnlyWantedPathsAndReportsTotal() throws IOException {
        File exe = put(src, "Game/ACBSP.exe", "exe");
        put(src, "Game/DataPC.forge", "forge");
        put(src, "Game/Resources/a/b.bin", "bin");
        put(src, "Game/readme.txt", "txt");
        put(src, "Game/sub/x.forge", "sub");
        put(src, "other.forge", "outside");
        // Already in dest with the same length as the source exe.
        put(dest, "ACBSP.exe", "exe");

        GameImporter.Result r = importer().importTree(tree(src));

        assertEquals(wrongExe(exe), r.message);
        assertTrue(new File(dest, "DataPC.forge").isFile());
        assertTrue(new File(dest, "Resources/a/b.bin").isFile());
        assertFalse(new File(dest, "readme.txt").exists());
        assertFalse(new File(dest, "sub/x.forge").exists());
        assertFalse(new File(dest, "other.forge").exists());
        // The counted files are ACBSP.exe (3 bytes), DataPC.forge (5) and Resources/a/b.bin (3): 3
        // + 5 + 3 = 11. readme.txt, sub/x.forge and other.forge are left out.
        assertEquals(11, lastTotal);
        assertEquals(11, lastDone);
    }

    @Test
    public void secondImportSkipsSameLengthFilesAndNeedsDataForge() throws IOException {
        put(src, "ACBSP.exe", "exe");
        put(src, "Videos/intro.bik", "video");
        // Same length (3) as the source exe but different content, so the check below tells
        // whether the file was rewritten.
        File kept = put(dest, "ACBSP.exe", "EXE");

        GameImporter.Result r = importer().importTree(tree(src));

        // The message reports a missing DataPC.forge, not a wrong exe hash.
        assertEquals(S.t(R.string.imp_incomplete), r.message);
        assertEquals("EXE", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(dest, "Videos/intro.bik").isFile());
    }

    @Test
    public void zipImportStripsWrappersAndBackslashes() throws IOException {
        File exe = put(src, "exe", "exe");
        // The first entry uses backslashes and the others slashes; both must reduce to paths under
        // the Game folder.
        File zip = zip(new File(src, "game.zip"), "Pack\\Game\\DataPC.forge", "forge",
                "Pack/Game/Resources/a.bin", "bin", "Pack/readme.txt", "txt",
                "Pack/Game/ACBSP.exe", "exe");

        GameImporter.Result r = importer().importZip(
                DocumentsContract.buildDocumentUri(DocProvider.AUTHORITY, zip.getPath()),
                zip.length());

        assertEquals(wrongExe(exe), r.message);
        assertTrue(new File(dest, "DataPC.forge").isFile());
        assertTrue(new File(dest, "Resources/a.bin").isFile());
        assertFalse(new File(dest, "readme.txt").exists());
        // The exe from the ZIP is not written to dest.
        assertFalse(new File(dest, "ACBSP.exe").exists());
    }

    @Test
    public void exeInOtherLetterCaseIsHashedUnderItsFixedName() throws IOException {
        File exe = put(src, "Game/acbsp.exe", "exe");
        // Neither acbsp.exe nor Acbsp.EXE matches ACBSP.exe in letter case.
        File zip = zip(new File(tmp.getRoot(), "game.zip"), "Pack/Acbsp.EXE", "exe");

        assertEquals(wrongExe(exe), importer().importTree(tree(src)).message);
        assertEquals(wrongExe(exe), importer().importZip(
                DocumentsContract.buildDocumentUri(DocProvider.AUTHORITY, zip.getPath()),
                zip.length()).message);
    }

    @Test
    public void importWithoutExeFails() throws IOException {
        put(src, "Game/DataPC.forge", "forge");
        File zip = zip(new File(tmp.getRoot(), "game.zip"), "Game/DataPC.forge", "forge");

        assertEquals(S.t(R.string.imp_no_exe_dir), importer().importTree(tree(src)).message);
        assertEquals(S.t(R.string.imp_no_exe_zip), importer().importZip(
                DocumentsContract.buildDocumentUri(DocProvider.AUTHORITY, zip.getPath()),
                zip.length()).message);
    }

    @Test
    public void importNeedsSpaceBeyondReserve() throws IOException {
        put(src, "ACBSP.exe", "exe");
        // Free space exactly at the reserve, 51200 × 4096 = 209,715,200 bytes, so any import of
        // more than 0 bytes is refused.
        ShadowStatFs.registerStats(dest, RESERVE_BLOCKS, RESERVE_BLOCKS, RESERVE_BLOCKS);
        // The message states sizes in units of 1e9 bytes; here free is 0.2097152.
        double free = (RESERVE_BLOCKS * 4096L) / 1e9;

        // The tree needs 3 bytes for its only file. The ZIP call passes a size of 5 with
        // Uri.EMPTY, so the size given by the caller decides the refusal.
        assertEquals(S.f(R.string.imp_no_space, 3 / 1e9, free),
                importer().importTree(tree(src)).message);
        assertEquals(S.f(R.string.imp_no_space, 5 / 1e9, free),
                importer().importZip(Uri.EMPTY, 5).message);
        assertFalse(new File(dest, "ACBSP.exe").exists());
    }

    @Test
    public void cancelBeforeOrDuringImportStops() throws IOException {
        // 3 << 19 = 1,572,864 NUL chars, which UTF-8 writes as that many bytes.
        put(src, "ACBSP.exe", new String(new char[3 << 19]));
        GameImporter before = importer();
        // Cancelled before the import starts; this gives the plain cancelled message.
        before.cancel();
        assertEquals(S.t(R.string.imp_cancelled), before.importTree(tree(src)).message);

        // An array holds the importer, because the callback lambda must reach an object that is
        // assigned only after the lambda is built.
        GameImporter[] during = new GameImporter[1];
        during[0] = new GameImporter(RuntimeEnvironment.getApplication().getContentResolver(),
                dest, (file, done, total, bps) -> during[0].cancel());
        // Cancelling from inside the progress callback ends the import with the failure message
        // instead.
        assertEquals(S.f(R.string.imp_failed, "abgebrochen"),
                during[0].importTree(tree(src)).message);
        assertFalse(new File(dest, "ACBSP.exe").exists());
    }
}
