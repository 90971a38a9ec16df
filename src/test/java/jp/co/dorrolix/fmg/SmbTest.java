/*
 * Exercises the file manager's SMB root against a live Samba share: saving the share from the
 * share screen, browsing it, copying, renaming, making folders, deleting, opening a file, and the
 * notices shown when a share cannot be used. Most tests seed the default SharedPreferences with
 * the share URL, pane 0's path and single-pane mode, then start through Ui.fileManager. They walk
 * the tree by tapping rows whose names come from G.rN or the listing. Results are checked in pane
 * 0's adapter, directly on the share through jcifs, and in the Mesg extra of the notice activity
 * that gets started. Names made on the share carry System.nanoTime() so runs cannot collide, and
 * each test deletes what it made.
 */
package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

/** The shared folder (SMB) in the file manager, against the Samba share of .ci/test. */
@RunWith(RobolectricTestRunner.class)
public class SmbTest {
    static final String HOST = System.getenv("SMB_HOST"), SHARE = System.getenv("SMB_SHARE");
    static final String URL = ShareTest.URL.substring(0, ShareTest.URL.length() - 1);
    /**
     * Folder URLs given to jcifs here end in a slash, as the mkdir, isDirectory and delete calls
     * below use them.
     */
    static final String PUB = URL + "/" + SHARE + "/";

    @Test
    public void returnedUrlIsListedKeptAndReopenedFromHome() {
        Fsel2Pane f = Ui.fileManager(false);
        Ui.click(f, "共有設定");
        Activity s = Ui.open(f);
        // HOST must be a four-part dotted address here, because there is no padding as in
        // ShareTest.type.
        String[] ip = HOST.split("\\.");
        for (int i = 0; i < 4; i++) Share.ipe[i].setText(ip[i]);
        Share.ide.setText(System.getenv("SMB_USER"));
        Share.pae.setText(System.getenv("SMB_PASS"));
        Ui.click(s, "接続ﾃｽﾄ");
        Ui.click(s, "接 続");
        // Handing the result back makes the URL both G.share and root slot 2 in G.rT.
        Ui.reply(f, s);
        assertEquals(URL, G.share);
        assertEquals(URL, G.rT[2]);
        assertTrue(names().contains(SHARE));

        Ui.click(f, "ﾎｰﾑ");
        // Home lists the roots; the third one's info text is the share URL.
        assertEquals(URL, Fsel2Pane.adapter[0].getItem(2).getFinf());
        Ui.tap(G.rN[2], false);
        Ui.tap(SHARE, false);
        assertTrue(names().contains("readme.txt"));
        Ui.tap("docs", false);
        // The share is expected to hold readme.txt and a docs folder whose only entry is memo.txt.
        assertEquals("[memo.txt]", names().toString());
        Ui.click(f, "上へ");
        assertTrue(names().contains("docs"));
    }

    @Test
    public void copiesToAndFromTheShare() throws Exception {
        String name = "up" + System.nanoTime() + ".txt";
        Fsel2Pane f = start();
        File dir = Ui.dir("smbt");
        Files.write(new File(dir, name).toPath(), "to share".getBytes());
        Ui.tap(G.rN[0], false);
        Ui.tap("smbt", false);
        // Long-press, copy and confirm mark the source; pressing 決定 in the target folder starts
        // the copy on FileCopyLv's thread, which waitCopy waits out.
        menu(f, name, "コピー");
        Ui.yes(f);
        Ui.click(f, "ﾎｰﾑ");
        Ui.tap(G.rN[2], false);
        Ui.tap(SHARE, false);
        Ui.click(f, "決定");
        Ui.waitCopy();
        assertTrue(names().contains(name));
        SmbFile up = new SmbFile(PUB + name);
        // 8 is the byte count of "to share".
        assertEquals(8, up.length());
        up.delete();

        menu(f, "readme.txt", "コピー");
        Ui.yes(f);
        Ui.click(f, "ﾎｰﾑ");
        Ui.tap(G.rN[0], false);
        Ui.tap("smbt", false);
        Ui.click(f, "決定");
        Ui.waitCopy();
        assertEquals("hello\n", read(new File(dir, "readme.txt")));
        new File(dir, "readme.txt").delete();
    }

    @Test
    public void renamesMakesFolderAndDeletesOnTheShare() throws Exception {
        String name = "r" + System.nanoTime();
        // The file is written straight to the share before the file manager starts, so the first
        // listing already shows it.
        SmbFileOutputStream o = new SmbFileOutputStream(PUB + name + ".txt");
        o.write(1);
        o.close();
        Fsel2Pane f = start();
        Ui.tap(G.rN[2], false);
        Ui.tap(SHARE, false);
        menu(f, name + ".txt", "名前変更");
        Ui.name(f, name + "b.txt");
        assertTrue(names().contains(name + "b.txt"));
        assertFalse(names().contains(name + ".txt"));

        Ui.click(f, "ﾒﾆｭｰ");
        Ui.click(f, "フォルダ作成");
        Ui.name(f, name);
        assertTrue(new SmbFile(PUB + name + "/").isDirectory());
        new SmbFile(PUB + name + "/").delete();

        menu(f, name + "b.txt", "削除");
        Ui.yes(f);
        assertFalse(names().contains(name + "b.txt"));
        assertFalse(new SmbFile(PUB + name + "b.txt").exists());
    }

    @Test
    public void opensAShareFileThroughATempCopyRemovedOnReturn() throws Exception {
        Fsel2Pane f = start();
        Ui.tap(G.rN[2], false);
        Ui.tap(SHARE, false);
        menu(f, "readme.txt", "アプリで開く");
        // The temp copy lives under the main root in G.tmpFld, and the viewer intent points at
        // exactly that path.
        File tmp = new File(G.rT[0] + G.tmpFld, "readme.txt");
        assertEquals("hello\n", read(tmp));
        Intent view = shadowOf(f).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(tmp.getPath(), view.getData().getPath());
        // Simulates the viewer returning, and that return is what removes the temp copy.
        shadowOf(f).receiveResult(view, Activity.RESULT_OK, null);
        assertFalse(tmp.exists());
    }

    @Test
    public void unusableShareSettingGivesNotice() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("share", URL.replace("@", "x@")).commit();
        Fsel2Pane f = Ui.fileManager(false);
        Ui.tap(G.rN[2], false);
        Intent db = shadowOf(f).getNextStartedActivity();
        assertTrue(db.getStringExtra("Mesg").contains("この設定値は使えません"));
        assertEquals("", Fsel2Pane.path[0]);
    }

    @Test
    public void shareFolderThatCantBeReachedGoesHome() throws Exception {
        // Pane 0 is saved at a folder that does not exist, so the start gives the notice and falls
        // back to home.
        Fsel2Pane f = start(PUB + "gone");
        assertTrue(shadowOf(f).getNextStartedActivity().getStringExtra("Mesg").contains("に接続出来ません。"));
        assertHome();
        f = start(PUB + "docs");
        assertEquals("[memo.txt]", names().toString());

        String name = "g" + System.nanoTime();
        // The folder is made, the listing is refreshed by going up, and then the folder is deleted
        // behind the app's back.
        new SmbFile(PUB + name + "/").mkdir();
        Ui.click(f, "上へ");
        new SmbFile(PUB + name + "/").delete();
        Ui.tap(name, false); // listed, but gone when opened
        // The message names the folder without a trailing slash, followed by two notice lines.
        assertEquals(PUB + name + "\nに接続出来ません。\nホームに切替えます。", shadowOf(f).getNextStartedActivity().getStringExtra("Mesg"));
        assertHome();

        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // With Wi-Fi off, even a reachable saved folder gives the Wi-Fi notice and home.
        f = start(PUB + "docs");
        assertTrue(shadowOf(f).getNextStartedActivity().getStringExtra("Mesg").startsWith("Wi-Fiが無効です。"));
        assertHome();
    }

    private static void assertHome() {
        assertEquals("", Fsel2Pane.path[0]);
        // Home has three rows, one for each root.
        assertEquals(3, Fsel2Pane.adapter[0].getCount());
        assertEquals(" ホーム", Fsel2Pane.infoViews[0].getText().toString());
    }

    private static Fsel2Pane start() {
        return start("");
    }

    /** The file manager with the share saved as the third root and pane 0 saved at {@code pane}. */
    private static Fsel2Pane start(String pane) {
        // mng2p false keeps one pane, mngPt0 is pane 0's saved path, and "" reopens it at home.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("share", URL).putString("mngPt0", pane).putBoolean("mng2p", false).commit();
        return Ui.fileManager(false);
    }

    private static String read(File f) throws java.io.IOException {
        return new String(Files.readAllBytes(f.toPath()));
    }

    private static List<String> names() {
        List<String> l = new ArrayList<>();
        // Names in pane 0's adapter order; toString of this list gives the "[memo.txt]" form
        // compared above.
        for (int i = 0; i < Fsel2Pane.adapter[0].getCount(); i++) l.add(Fsel2Pane.adapter[0].getItem(i).getFname());
        return l;
    }



    /**
     * A long press opens the row's menu, and op is the label of the entry to choose.
     */
    private static void menu(Fsel2Pane f, String name, String op) {
        Ui.tap(name, true);
        Ui.click(f, op);
    }



}
