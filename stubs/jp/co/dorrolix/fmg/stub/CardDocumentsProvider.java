// Stand-in for the system's external-storage documents provider (authority
// com.android.externalstorage.documents), a host program that is not part of this app. It serves
// each removable volume that Context.getExternalFilesDirs reports (the folder before "/Android/")
// straight from the file system, with document ids "<volume>:<relative path>", <volume> being
// that folder's last path segment. Only what DocumentFile's calls need is here. The manifest does
// not declare it: runs and tests register it under that authority.
package jp.co.dorrolix.fmg.stub;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CardDocumentsProvider extends DocumentsProvider {
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The file behind a document id. */
    private File file(String id) throws FileNotFoundException {
        int c = id.indexOf(':');
        if (c > 0)
            for (File f : getContext().getExternalFilesDirs(null)) {
                int a = f == null ? -1 : f.getPath().indexOf("/Android/");
                if (a < 0 || !Environment.isExternalStorageRemovable(f)) continue;
                File root = new File(f.getPath().substring(0, a));
                if (root.getName().equals(id.substring(0, c)))
                    return c == id.length() - 1 ? root : new File(root, id.substring(c + 1));
            }
        throw new FileNotFoundException(id);
    }

    /** Id of the entry {@code name} in the folder {@code parent}. */
    private static String child(String parent, String name) {
        return parent.endsWith(":") ? parent + name : parent + "/" + name;
    }

    private static String mimeOf(File f) {
        if (f.isDirectory()) return Document.MIME_TYPE_DIR;
        String n = f.getName();
        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(n.substring(n.lastIndexOf('.') + 1).toLowerCase());
        return m != null ? m : "application/octet-stream";
    }

    private static void addRow(MatrixCursor c, String id, File f) {
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, mimeOf(f)).add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    /** DocumentFile never asks for the roots: none are listed. */
    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(projection != null ? projection : new String[] {Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        File f = file(id);
        if (!f.exists()) throw new FileNotFoundException(id);
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        addRow(c, id, f);
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) throws FileNotFoundException {
        File[] list = file(parentId).listFiles();
        if (list == null) throw new FileNotFoundException(parentId);
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (File f : list) addRow(c, child(parentId, f.getName()), f);
        return c;
    }

    @Override
    public boolean isChildDocument(String parentId, String id) {
        return id.startsWith(parentId.endsWith(":") ? parentId : parentId + "/");
    }

    /**
     * A folder for the folder type; else a file, whose name gets the extension of its type unless
     * its own extension already gives that type. A taken name gets " (n)" before the extension.
     */
    @Override
    public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
        File dir = file(parentId);
        boolean folder = Document.MIME_TYPE_DIR.equals(mimeType);
        MimeTypeMap map = MimeTypeMap.getSingleton();
        String ext = folder || mimeType == null ? null : map.getExtensionFromMimeType(mimeType);
        int dot = displayName.lastIndexOf('.');
        if (ext != null && dot >= 0 && mimeType.equals(map.getMimeTypeFromExtension(displayName.substring(dot + 1).toLowerCase()))) {
            ext = displayName.substring(dot + 1);
            displayName = displayName.substring(0, dot);
        }
        String tail = ext == null ? "" : "." + ext;
        File f = new File(dir, displayName + tail);
        for (int n = 1; f.exists(); n++) f = new File(dir, displayName + " (" + n + ")" + tail);
        try {
            if (folder ? !f.mkdir() : !f.createNewFile()) throw new IOException();
        } catch (IOException e) {
            throw new FileNotFoundException("can't create " + f);
        }
        return child(parentId, f.getName());
    }

    @Override
    public String renameDocument(String id, String displayName) throws FileNotFoundException {
        File f = file(id);
        File to = new File(f.getParentFile(), displayName);
        if (to.exists() || !f.renameTo(to)) throw new FileNotFoundException("can't rename " + id);
        return id.substring(0, Math.max(id.lastIndexOf('/'), id.indexOf(':')) + 1) + displayName;
    }

    @Override
    public void deleteDocument(String id) throws FileNotFoundException {
        if (!delete(file(id))) throw new FileNotFoundException("can't delete " + id);
    }

    private static boolean delete(File f) {
        File[] list = f.listFiles();
        if (list != null) for (File c : list) delete(c);
        return f.delete();
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }
}
