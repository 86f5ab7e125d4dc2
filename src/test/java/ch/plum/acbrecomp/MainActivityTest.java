/*
 * Drives MainActivity under Robolectric: each test clicks a button, takes the picker intent it
 * started, answers it with a result, and then waits for the import thread to post its final
 * status. DocProvider serves the picked files, and free space is registered for the activity's
 * game folder. awaitStatus runs the main looper while it polls, because every status change from
 * the import thread arrives there through runOnUiThread.
 */
package ch.plum.acbrecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocProvider provider;
    private MainActivity activity;
    private TextView status;
    private File game;

    @Before
    public void setUp() {
        // The provider is registered before the activity is built, and kept, so a test can lock
        // its monitor.
        provider = Robolectric.setupContentProvider(DocProvider.class, DocProvider.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        status = activity.findViewById(R.id.status);
        game = new File(activity.getFilesDir(), "game");
        ShadowStatFs.registerStats(game, 1 << 20, 1 << 20, 1 << 20);
    }

    /** Clicks the button and answers the picker it opens with the document or tree uri. */
    private Intent pick(int button, String action) {
        activity.findViewById(button).performClick();
        // Takes the intent the click started, so the answer goes to the same request.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        return picker;
    }

    private void awaitStatus(String expected) throws InterruptedException {
        // Polls for up to 1000 × 10 ms, about 10 s, running posted main-thread tasks each time.
        for (int i = 0; i < 1000 && !status.getText().toString().contains(expected); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(status.getText());
        assertTrue(status.getText().toString(), status.getText().toString().contains(expected));
    }

    @Test
    public void startShowsGameNotInstalled() {
        assertEquals(S.t(R.string.not_installed), status.getText().toString());
    }

    @Test
    public void importsPickedFolder() throws Exception {
        File exe = GameImporterTest.put(tmp.getRoot(), "Game/ACBSP.exe", "exe");
        Intent picker = pick(R.id.import_folder, Intent.ACTION_OPEN_DOCUMENT_TREE);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(GameImporterTest.tree(tmp.getRoot())));

        awaitStatus(GameImporterTest.wrongExe(exe));
    }

    @Test
    public void importsPickedZipCheckingItsSize() throws Exception {
        File zip = GameImporterTest.zip(tmp.newFile("game.zip"), "ACBSP.exe", "exe");
        int blocks = GameImporterTest.RESERVE_BLOCKS;
        // Space at exactly the reserve, so the import must be refused for the ZIP's size.
        ShadowStatFs.registerStats(game, blocks, blocks, blocks);
        Intent picker = pick(R.id.import_zip, Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri(DocProvider.AUTHORITY, zip.getPath())));

        // The expected size is the ZIP's real length, so this passes only if the activity asked
        // the ContentResolver for the size and passed it on.
        awaitStatus(S.f(R.string.imp_no_space, zip.length() / 1e9, blocks * 4096L / 1e9));
    }

    @Test
    public void cancelStopsRunningImport() throws Exception {
        GameImporterTest.put(tmp.getRoot(), "ACBSP.exe", "exe");
        Intent picker = pick(R.id.import_folder, Intent.ACTION_OPEN_DOCUMENT_TREE);
        synchronized (provider) { // the import waits at its first query until cancel is clicked
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(GameImporterTest.tree(tmp.getRoot())));
            activity.findViewById(R.id.cancel).performClick();
        }

        // The cancelled message, not the failure one, shows the import stopped before copying
        // began.
        awaitStatus(S.t(R.string.imp_cancelled));
    }

    @Test
    public void closedPickerChangesNothing() {
        Intent picker = pick(R.id.import_folder, Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Cancelled with no data: onActivityResult returns early and no import starts.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // Runs anything posted, so a status change would be visible before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(S.t(R.string.not_installed), status.getText().toString());
    }
}
