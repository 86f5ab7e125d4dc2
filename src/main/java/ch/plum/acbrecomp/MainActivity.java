/*
 * The app's start: shows whether the game is installed in the game folder of the app's storage,
 * and runs a folder or ZIP import picked through the system picker on a background thread, with
 * progress and cancel. One import runs at a time.
 */
package ch.plum.acbrecomp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class MainActivity extends Activity implements GameImporter.Progress {

    private static final int PICK_TREE = 1;
    private static final int PICK_ZIP = 2;

    private File gameDir;
    private TextView status;
    private ProgressBar bar;
    /** The running import, or null; read and written on the UI thread only. */
    private GameImporter importer;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        S.ctx = getApplicationContext();
        setContentView(R.layout.main);
        gameDir = new File(getFilesDir(), "game");
        status = findViewById(R.id.status);
        bar = findViewById(R.id.bar);
        findViewById(R.id.import_folder).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_TREE));
        findViewById(R.id.import_zip).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip"), PICK_ZIP));
        findViewById(R.id.cancel).setOnClickListener(v -> {
            if (importer != null) {
                importer.cancel();
            }
        });
        status.setText(installedText());
    }

    private String installedText() {
        return S.t(GameImporter.installed(gameDir) ? R.string.installed : R.string.not_installed);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (result != RESULT_OK || data == null || importer != null) {
            return;
        }
        Uri uri = data.getData();
        GameImporter imp = new GameImporter(getContentResolver(), gameDir, this);
        importer = imp;
        new Thread(() -> {
            GameImporter.Result r = request == PICK_TREE ? imp.importTree(uri)
                    : imp.importZip(uri, size(uri));
            runOnUiThread(() -> {
                importer = null;
                status.setText(r.message + "\n" + installedText());
            });
        }).start();
    }

    /** The document's size from the ContentResolver, 0 when unknown. */
    private long size(Uri uri) {
        try (Cursor c = getContentResolver().query(uri,
                new String[]{OpenableColumns.SIZE}, null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        }
    }

    @Override
    public void update(String currentFile, long bytesDone, long bytesTotal, long bytesPerSecond) {
        runOnUiThread(() -> {
            bar.setProgress(bytesTotal > 0 ? (int) (bytesDone * 1000 / bytesTotal) : 0);
            status.setText(S.f(R.string.progress, currentFile, bytesDone / 1_000_000,
                    bytesTotal / 1_000_000, bytesPerSecond / 1_000_000));
        });
    }
}
