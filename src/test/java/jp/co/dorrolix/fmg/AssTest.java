/*
 * Robolectric tests of Ass, the activity that receives shared plain text. send resolves the SEND
 * intent against the manifest as the system would and builds the activity; saveTo then drives the
 * file manager Ass opens to a folder and confirms. The tests check the files written and their
 * names, the refusal without the storage permission, and how a title is found: from the subject,
 * from words before a URL, or from a loaded page. ShadowWebView loads nothing, so loaded fires
 * onPageFinished by hand.
 */
package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AssTest {
    /** Another app shares text: Android picks the activity from the manifest's SEND filter. */
    private static Ass send(boolean permitted, String text, String subject) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted only when asked for; withoutPermissionOnlyToasts depends on it
        // being absent.
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_TEXT, text);
        if (subject != null) i.putExtra(Intent.EXTRA_SUBJECT, subject);
        // If the manifest loses its SEND filter, resolveActivity returns null and this line fails
        // with a NullPointerException before Ass is built.
        i.setClassName(app, app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
        Ass a = Robolectric.buildActivity(Ass.class, i).setup().get();
        // Only a page still loading for its title keeps Ass open.
        assertEquals(shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl() == null, a.isFinishing());
        return a;
    }

    /** The file manager Ass opened asks for a folder; the user picks {@code dir} under main storage and OK. */
    private static void saveTo(Ass a, boolean dual, File dir) {
        G.mng2p = dual;
        Fsel2Pane f = (Fsel2Pane) Ui.open(a);
        TextView msg = f.findViewById(R.id.CpMsg);
        assertNotEquals(View.GONE, msg.getVisibility()); // it blinks
        assertEquals("ｺﾋﾟｰ先ﾌｫﾙﾀﾞを選択し、決定してください。", msg.getText().toString());
        ListView lv = f.findViewById(R.id.listV0);
        // Rows are chosen by their visible names: first the main storage root, then dir inside it.
        tap(lv, G.rN[0]);
        tap(lv, dir.getName());
        Ui.click(f, "決定");
    }

    private static void tap(ListView lv, String name) {
        // Every adapter position is scanned; a name with no row fails the test instead of leaving
        // the click undone.
        for (int p = 0; p < lv.getAdapter().getCount(); p++) {
            View r = Ui.row(lv, p);
            if (((TextView) r.findViewById(R.id.Fname)).getText().toString().equals(name)) {
                // The click goes to the LTP child, not to the row view itself.
                r.findViewById(R.id.LTP).performClick();
                Ui.idle();
                return;
            }
        }
        fail("no row " + name);
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }

    @Test
    public void sharedTextIsSavedInTheChosenFolderInOnePane() throws Exception {
        Ass a = send(true, "http://localhost/page.htm", "Page: one");
        File dir = Ui.dir("notes");
        saveTo(a, false, dir);
        // The subject's colon becomes an underscore in the file name, so "Page: one" is saved as
        // "Page_ one", with a .txt holding the raw text and a .url shortcut using CRLF line
        // breaks.
        assertEquals("http://localhost/page.htm", read(dir, "Page_ one.txt"));
        assertEquals("[InternetShortcut]\r\nURL=http://localhost/page.htm", read(dir, "Page_ one.url"));
        assertEquals("Page_ one\nを\n" + dir + "\nに保存しました。", Ui.toast());
    }

    @Test
    public void dualPaneSavesNoUrlForShortTitleAndKeepsExistingFile() throws Exception {
        Ass a = send(true, "http://localhost/a", "ab");
        File dir = Ui.dir("notes");
        saveTo(a, true, dir);
        assertEquals("http://localhost/a", read(dir, "ab.txt"));
        // With the title "ab" only the .txt is expected.
        assertFalse(new File(dir, "ab.url").exists());
        // A second share with the same title must leave the first ab.txt unchanged and end with
        // the failure message.
        saveTo(send(true, "other text", "ab"), true, dir);
        assertEquals("http://localhost/a", read(dir, "ab.txt"));
        assertEquals("ab\nの保存に失敗しました。", Ui.toast());
    }

    @Test
    public void withoutPermissionOnlyToasts() {
        Ass a = send(false, "some text", "title");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("パーミッションが未設定です"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static void assertOpens(Ass a, String txt, String title) {
        // Reads the next activity Ass started and checks that it targets Fsel2Pane and carries the
        // text and title as the AssTxt and AssTtl extras.
        Intent f = shadowOf(a).getNextStartedActivity();
        assertEquals(G.pack + ".Fsel2Pane", f.getComponent().getClassName());
        assertEquals(txt, f.getStringExtra("AssTxt"));
        assertEquals(title, f.getStringExtra("AssTtl"));
    }

    private static void loaded(WebView w) {
        // The last loaded URL is passed back so the callback sees the page it would have finished.
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
        Ui.idle();
    }

    @Test
    public void textWithoutSubjectTakesTitleFromTextOrFromThePage() {
        // Words before the URL become the title and only the URL is passed on, with no page
        // loaded.
        assertOpens(send(true, "My page http://localhost/a", null), "http://localhost/a", "My page");

        Ass a = send(true, "http://localhost/b", null);
        WebView w = a.findViewById(R.id.webview);
        assertEquals("http://localhost/b", shadowOf(w).getLastLoadedUrl());
        // A bare URL is loaded to learn its title, and nothing starts until the page finishes.
        assertNull(shadowOf(a).getNextStartedActivity());
        // ShadowWebView reports its current history entry as the page title.
        shadowOf(w).pushEntryToHistory("B page");
        loaded(w);
        assertOpens(a, "http://localhost/b", "B page");
        assertTrue(a.isFinishing());

        a = send(true, "https://youtu.be/abc", null);
        w = a.findViewById(R.id.webview);
        loaded(w);
        // A short video link is rewritten to its embed form and loaded again after the first
        // finish; the activity stays open until that second page finishes, while the extras keep
        // the original link.
        assertEquals("https://www.youtube.com/embed/abc", shadowOf(w).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        shadowOf(w).pushEntryToHistory("Video");
        loaded(w);
        assertOpens(a, "https://youtu.be/abc", "Video");
    }
}
