/*
 * Checks that writes to a removable card go through the card's document tree. setUp makes a
 * temporary folder with a DCIM folder, marks it removable, builds its tree URI on the
 * external-storage documents authority and creates CardDocumentsProvider there. Without a stored
 * tree, a write opens Sd, which asks for ACTION_OPEN_DOCUMENT_TREE and keeps only the card root,
 * in G.sdUri and as a persisted permission. After that, copy, rename, delete, folder creation and
 * saving a text all land in the card folder. BundleQuery lets the provider answer Robolectric's
 * resolver.
 */
package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.View;
import android.widget.TextView;

import jp.co.dorrolix.fmg.stub.CardDocumentsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes on the SD card go through the card's document tree. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdTest.BundleQuery.class)
public class SdTest {
    /**
     * Label of the card row in the home list, used as the first step by go().
     */
    static final String SD = "ＳＤカード";
    File card;
    Uri root;

    /** Robolectric's resolver calls the old query form, which a DocumentsProvider refuses; a device calls this one. */
    @Implements(DocumentsProvider.class)
    public static class BundleQuery {
        @RealObject DocumentsProvider real;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // createSqlQueryBundle packs selection, arguments and sort order into the Bundle that
            // this query form takes; no cancellation signal is passed.
            return real.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sortOrder), null);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Made canonical because the first test compares card.getPath() with the path shown in the
        // home list; the folder's name becomes the volume part of the document ids.
        card = Files.createTempDirectory(RuntimeEnvironment.getTempDirectory().getBasePath(), "ABCD-").toFile().getCanonicalFile();
        new File(card, "DCIM").mkdir();
        ShadowEnvironment.setExternalStoragePublicDirectory(card.toPath());
        removable(true);
        // The document id "<name>:" is the card root; the second test builds "<name>:DCIM" to pick
        // a subfolder instead.
        root = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", card.getName() + ":");
        ProviderInfo pi = new ProviderInfo();
        pi.authority = root.getAuthority();
        pi.exported = pi.grantUriPermissions = true;
        // Reads and writes on the provider both require MANAGE_DOCUMENTS.
        pi.readPermission = pi.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(CardDocumentsProvider.class).create(pi);
    }

    @Test
    public void cardWritesAskForTheTreeOnceThenGoThroughDocuments() throws Exception {
        Fsel2Pane f = Ui.fileManager(false);
        // Row 1 of the home list shows the card's path while the volume is removable.
        assertEquals(card.getPath(), ((TextView) Ui.row(f.findViewById(R.id.listV0), 1).findViewById(R.id.Finf)).getText().toString());
        Files.write(new File(Ui.dir("src"), "a.txt").toPath(), "hello".getBytes());
        copy(f, "a.txt", "DCIM");
        Sd sd = (Sd) Ui.open(f);
        Ui.click(sd, "確 認");
        Intent pick = shadowOf(sd).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The picker returns the root, so Sd finishes, stores the URI and persists the grant, yet
        // this first copy leaves no file on the card.
        shadowOf(sd).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(root));
        assertTrue(sd.isFinishing());
        assertEquals(root.toString(), G.sdUri);
        assertEquals(root, f.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertFalse(new File(card, "DCIM/a.txt").exists());

        ((Globals) f.getApplication()).GlobalsAllSave(-1);
        G.sdUri = null;
        f = Ui.fileManager(false);
        assertEquals(root.toString(), G.sdUri);
        copy(f, "a.txt", "DCIM");
        Ui.waitCopy();
        assertEquals("hello", read("DCIM/a.txt"));

        Ui.tap("a.txt", true);
        Ui.click(f, "名前変更");
        Ui.name(f, "b.txt");
        assertEquals("hello", read("DCIM/b.txt"));
        assertFalse(new File(card, "DCIM/a.txt").exists());
        Ui.tap("b.txt", true);
        Ui.click(f, "削除");
        Ui.yes(f);
        assertFalse(new File(card, "DCIM/b.txt").exists());
        // From DCIM, 上へ goes to the card root, so New is made there.
        Ui.click(f, "上へ");
        Ui.click(f, "ﾒﾆｭｰ");
        Ui.click(f, "フォルダ作成");
        Ui.name(f, "New");
        assertTrue(new File(card, "New").isDirectory());

        // Started with AssTxt and AssTtl extras, the chosen folder receives Memo.txt holding the
        // text and Memo.url holding a URL= line.
        ActivityController<Fsel2Pane> c = Robolectric.buildActivity(Fsel2Pane.class, new Intent()
                .putExtra("AssTxt", "http://127.0.0.1/memo").putExtra("AssTtl", "Memo")).setup();
        c.windowFocusChanged(true);
        go(c.get(), SD, "DCIM");
        Ui.click(c.get(), "決定");
        assertEquals("http://127.0.0.1/memo", read("DCIM/Memo.txt"));
        assertTrue(read("DCIM/Memo.url").contains("URL=http://127.0.0.1/memo"));
    }

    @Test
    public void withoutTheTreeAWriteAsksAndOnlyTheCardRootIsTaken() {
        Fsel2Pane f = Ui.fileManager(false);
        go(f, SD, "DCIM");
        Ui.click(f, "ﾒﾆｭｰ");
        Ui.click(f, "フォルダ作成");
        Ui.name(f, "New");
        assertEquals("フォルダを作成出来ませんでした。", Ui.toast());
        assertFalse(new File(card, "DCIM/New").exists());
        Sd sd = (Sd) Ui.open(f);
        // Clears what the earlier steps started, so that the next intent read is the picker's.
        shadowOf(sd).clearNextStartedActivities();
        Ui.click(sd, "確 認");
        Intent pick = shadowOf(sd).getNextStartedActivity();
        // A cancelled pick starts nothing and leaves Sd open.
        shadowOf(sd).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(sd).getNextStartedActivity());
        Ui.click(sd, "確 認");
        pick = shadowOf(sd).getNextStartedActivity();
        Uri dcim = DocumentsContract.buildTreeDocumentUri(root.getAuthority(), card.getName() + ":DCIM");
        // A DCIM subtree is refused with a toast and the picker opens again; nothing is stored and
        // no grant is persisted.
        shadowOf(sd).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(dcim));
        assertEquals("ＳＤカードの\nルートを選択してください。", Ui.toast());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(sd).getNextStartedActivity().getAction());
        assertNull(G.sdUri);
        assertTrue(f.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertFalse(sd.isFinishing());
    }

    /** Into the card root: a file whose type Android doesn't know is made without its extension, then renamed. */
    @Test
    public void copyOfUnknownTypeKeepsItsName() throws Exception {
        Fsel2Pane f = Ui.fileManager(false);
        // With the tree already stored, the copy runs without Sd; the file should arrive as
        // data.zzq, with no bare "data" left behind.
        G.sdUri = root.toString();
        Files.write(new File(Ui.dir("src"), "data.zzq").toPath(), "raw".getBytes());
        copy(f, "data.zzq");
        Ui.waitCopy();
        assertEquals("raw", read("data.zzq"));
        assertFalse(new File(card, "data").exists());
    }

    @Test
    public void aVolumeThatIsNotRemovableIsNoCard() {
        // Not removable: the card row shows 利用出来ません instead of a path.
        removable(false);
        Fsel2Pane f = Ui.fileManager(false);
        assertEquals("利用出来ません", ((TextView) Ui.row(f.findViewById(R.id.listV0), 1).findViewById(R.id.Finf)).getText().toString());
    }

    private void removable(boolean r) {
        // Removability is set on the app's own folder under Android/data inside the card.
        ShadowEnvironment.setExternalStorageRemovable(new File(card, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName()), r);
    }

    private String read(String rel) throws Exception {
        return new String(Files.readAllBytes(new File(card, rel).toPath()), StandardCharsets.UTF_8);
    }

    /** Copies src/name from main storage into the card folder {@code to}. */
    private static void copy(Fsel2Pane f, String name, String... to) {
        go(f, "メインストレージ", "src");
        Ui.tap(name, true);
        Ui.click(f, "コピー");
        Ui.yes(f);
        go(f, SD);
        for (String n : to) Ui.tap(n, false);
        Ui.click(f, "決定");
    }


    /** From the home list, opens each named row in turn. */
    private static void go(Fsel2Pane f, String... names) {
        // Home is pressed only when its button is visible, so go() works whether or not the home
        // list is already showing.
        if (f.findViewById(R.id.Home).getVisibility() == View.VISIBLE) Ui.click(f, "ﾎｰﾑ");
        for (String n : names) Ui.tap(n, false);
    }



}
