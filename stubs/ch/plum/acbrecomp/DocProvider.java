/*
 * Stand-in for the device's document storage provider, which Robolectric lacks; used by the tests
 * and the start, not shipped in the app. A document's ID is the absolute path of a file or
 * folder of this machine, so a tree Uri (DocumentsContract.buildTreeDocumentUri(AUTHORITY, path))
 * serves that folder: the children query lists a folder, the document query gives one file, and
 * openFile opens it for reading. query is synchronized, so a test holding the provider's monitor
 * keeps an import waiting at its first query.
 */
package ch.plum.acbrecomp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public class DocProvider extends ContentProvider {

    public static final String AUTHORITY = "ch.plum.acbrecomp.docs";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] args, String sort) {
        File f = new File(DocumentsContract.getDocumentId(uri));
        MatrixCursor c = new MatrixCursor(projection);
        File[] rows = "children".equals(uri.getLastPathSegment()) ? f.listFiles() : new File[]{f};
        for (File row : rows) {
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, row.getAbsolutePath())
                    .add(Document.COLUMN_DISPLAY_NAME, row.getName())
                    .add(Document.COLUMN_MIME_TYPE, row.isDirectory() ? Document.MIME_TYPE_DIR
                            : "application/octet-stream")
                    .add(Document.COLUMN_SIZE, row.length());
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
