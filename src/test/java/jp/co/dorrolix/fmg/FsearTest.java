/*
 * Drives the search screen Fsear against a small tree of files and checks its titles, rows, sort
 * order, history arrays and log screen. open() leaves the file manager back to M's start screen,
 * plants four files under srch with fixed sizes and ages, then presses 検索 on M. search() types a
 * name and presses 検索. await() then pumps the main looper until Fsear.progressDialog stops
 * showing, so every assertion sees a finished walk. The G fields that a run writes (FsScp, FsObj,
 * Fscnt, Fslg, Fsdt, Fshit, sort) are read back directly, and tests that preset them rely on
 * open() having run first.
 */
package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FsearTest {
    /**
     * Kept from open() so a test can press 検索 on the same start screen again after Fsear has
     * finished.
     */
    M m;

    /** Start screen (shown when the file manager returns) → 検索; a tree with "qz" matches. */
    private Fsear open() throws Exception {
        Fsel2Pane f = Ui.fileManager(false);
        Ui.click(f, "戻る");
        m = (M) M.acg;
        Ui.reply(m, f);
        // Of the four files only aqz.txt, qzb.log and the folder fqz contain "qz"; note.txt and
        // other.txt never match that query.
        file("srch/aqz.txt", 1500, 3);
        file("srch/deep/qzb.log", 20, 1);
        file("srch/fqz/note.txt", 7, 2);
        file("srch/other.txt", 9, 2);
        // Set after note.txt is written, since writing into fqz would otherwise leave the folder
        // newest; at 5 days it is older than every matched file, so listing it first shows
        // folders-first order rather than date order.
        new File(G.rT[0], "srch/fqz").setLastModified(System.currentTimeMillis() - 5 * 86400000L);
        Ui.click(m, "検索");
        Fsear s = (Fsear) Ui.open(m);
        await();
        return s;
    }

    private static void file(String rel, int size, int days) throws Exception {
        File f = new File(G.rT[0], rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        // The long literal keeps the product in long arithmetic; for example, 3 days moves the
        // time back by 259,200,000 ms.
        f.setLastModified(System.currentTimeMillis() - days * 86400000L);
    }

    private static void search(Fsear s, String name) throws Exception {
        ((EditText) s.findViewById(R.id.Name)).setText(name);
        Ui.click(s, "検索");
        await();
    }

    private static void await() throws Exception {
        // At most 1000 passes of 10 ms, about 10 s; each sleep lets work off the main thread move
        // on, and each idle runs what it posted, such as the dialog's dismissal.
        for (int i = 0; i < 1000 && Fsear.progressDialog != null && Fsear.progressDialog.isShowing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // With no dialog ever made there is nothing to wait for; otherwise a dialog still showing
        // fails the test here.
        if (Fsear.progressDialog != null) assertFalse("walk did not end", Fsear.progressDialog.isShowing());
        Ui.idle();
    }

    private static String title(Fsear s) {
        return ((TextView) s.findViewById(R.id.Titl)).getText().toString();
    }

    /**
     * Joins each adapter row's Name text with one space and trims the trailing one; for example,
     * two rows give "qzb.log aqz.txt".
     */
    private static String names(Fsear s) {
        ListView lv = s.findViewById(R.id.listV);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            b.append(((TextView) Ui.row(lv, i).findViewById(R.id.Name)).getText()).append(' ');
        return b.toString().trim();
    }

    /**
     * The row's LTP view is what the tests click to open a file and long-click to jump to the
     * manager.
     */
    private static View ltp(Fsear s, int pos) {
        return Ui.row(s.findViewById(R.id.listV), pos).findViewById(R.id.LTP);
    }

    /** Set popup: pick radios, then close it by a touch outside. */
    private static void set(Fsear s, int... rb) {
        Ui.click(s, "設定");
        for (int id : rb) {
            // Radios are found by resource name "Rb" + id in G.pack, so set(s, 0, 4) checks Rb0
            // and then Rb4.
            RadioButton b = s.findViewById(s.getResources().getIdentifier("Rb" + id, "id", G.pack));
            b.performClick();
            assertTrue(b.isChecked());
        }
        // A down event at (1,1) with equal down and event times; it must be consumed, and Rb0
        // vanishing from the view tree proves that the popup closed.
        long t = SystemClock.uptimeMillis();
        assertTrue(s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertNull(s.findViewById(R.id.Rb0));
    }

    @Test
    public void searchListsMarkedMatchesOpensFileAndManager() throws Exception {
        Fsear s = open();
        search(s, "qz");
        // The run that starts at the default scope shows this toast and leaves G.FsScp at 0.
        assertEquals("外部ｽﾄﾚｰｼﾞが認識出来ません。\n検索範囲を「本体」に切替えて検索します。", Ui.toast());
        assertEquals(0, G.FsScp);
        assertEquals("\"qz\" 部分一致：2 ﾌｧｲﾙ", title(s));
        // qzb.log (1 day old) comes before aqz.txt (3 days old), so the default order is newest
        // first.
        assertEquals("qzb.log aqz.txt", names(s));
        View row = Ui.row(s.findViewById(R.id.listV), 1);
        Spanned name = (Spanned) ((TextView) row.findViewById(R.id.Name)).getText();
        ForegroundColorSpan[] c = name.getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(1, c.length);
        assertEquals(0xFFFF88FF, c[0].getForegroundColor());
        // The only span covers [1,3), the "qz" inside "aqz.txt".
        assertEquals(1, name.getSpanStart(c[0]));
        assertEquals(3, name.getSpanEnd(c[0]));
        assertEquals("ﾒｲﾝｽﾄﾚｰｼﾞ/srch", ((TextView) row.findViewById(R.id.Path)).getText().toString());
        // Size with thousands grouping, three spaces, a two-digit date in three parts, two spaces,
        // then hours and minutes.
        assertTrue(((TextView) row.findViewById(R.id.Inf)).getText().toString().matches("1,500B   \\d\\d-\\d\\d-\\d\\d  \\d\\d:\\d\\d"));
        assertEquals(1, G.Fscnt);
        assertEquals("qz", G.Fslg[0]);
        assertEquals(2, G.Fshit[0]);

        assertTrue(ltp(s, 1).performClick());
        Intent view = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(new File(G.rT[0], "srch/aqz.txt").getPath(), view.getData().getPath());

        // A long click on row 0 (qzb.log) points the manager at its folder srch/deep, and the
        // opened Fsel2Pane records that folder as the last Fdlg entry.
        assertTrue(ltp(s, 0).performLongClick());
        assertEquals(G.rT[0] + "/srch/deep", G.mngPt[G.mngAc]);
        assertTrue(Ui.open(s) instanceof Fsel2Pane);
        assertEquals(G.rT[0] + "/srch/deep", G.Fdlg[G.Fdcnt - 1]);
    }

    @Test
    public void setChangesObjectAndScopeAndCounts() throws Exception {
        Fsear s = open();
        set(s, 0, 4);
        assertEquals(0, G.FsScp);
        assertEquals(1, G.FsObj);
        search(s, "qz");
        assertEquals("\"qz\" 部分一致：1 ﾌｫﾙﾀﾞ ", title(s));
        assertTrue(ltp(s, 0).performClick());
        assertEquals("ﾌｧｲﾙを選択してください。", Ui.toast());
        assertNull(shadowOf(s).getNextStartedActivity());
        // For a folder row the manager path is the folder itself, not its parent.
        assertTrue(ltp(s, 0).performLongClick());
        assertEquals(G.rT[0] + "/srch/fqz", G.mngPt[G.mngAc]);

        set(s, 1, 5);
        assertEquals(1, G.FsScp);
        assertEquals(2, G.FsObj);
        search(s, "qz");
        assertEquals(0, G.FsScp);
        assertTrue(Ui.toast().startsWith("外部ｽﾄﾚｰｼﾞが認識出来ません。"));
        assertEquals("\"qz\" 部分一致：1 ﾌｫﾙﾀﾞ 2 ﾌｧｲﾙ", title(s));
        assertEquals("fqz qzb.log aqz.txt", names(s));
    }

    @Test
    public void sortMenuReordersFoldersFirst() throws Exception {
        Fsear s = open();
        set(s, 5);
        search(s, "qz");
        assertEquals("fqz qzb.log aqz.txt", names(s));
        // The sort label is itself the button that opens the sort menu.
        Ui.click(s, " 日付降順  ");
        Ui.click(s, "ｻｲｽﾞ降順");
        assertEquals(3, G.sort);
        // The folder stays first; aqz.txt (1500 B) now precedes qzb.log (20 B).
        assertEquals("fqz aqz.txt qzb.log", names(s));
        assertEquals(" ｻｲｽﾞ降順", ((TextView) s.findViewById(R.id.Sort)).getText().toString());
        Ui.click(s, " ｻｲｽﾞ降順");
        Ui.click(s, "名前降順");
        // By name descending, qzb.log ('q') precedes aqz.txt ('a'), and the folder is still first.
        assertEquals("fqz qzb.log aqz.txt", names(s));
    }

    @Test
    public void historyMovesRepeatsAndKeeps80() throws Exception {
        Fsear s = open();
        for (int i = 0; i < 80; i++) {
            G.Fslg[i] = "n" + i;
            G.Fsdt[i] = "d" + i;
            G.Fshit[i] = i;
        }
        // A repeat at index 5 of a full 80-entry history: the run removes it, shifts entries 6..79
        // down by one and appends "qz" with its new hit count 2, so Fscnt stays 80.
        G.Fslg[5] = "qz";
        G.Fscnt = 80;
        search(s, "qz");
        assertEquals(80, G.Fscnt);
        assertEquals("n6", G.Fslg[5]);
        assertEquals(6, G.Fshit[5]);
        assertEquals("qz", G.Fslg[79]);
        assertEquals(2, G.Fshit[79]);
        // "aqz" is new and the history is full, so n0 is dropped, every entry (dates and hits too)
        // shifts left, "qz" lands at 78 and "aqz" at 79 with 1 hit.
        search(s, "aqz");
        assertEquals(80, G.Fscnt);
        assertEquals("n1", G.Fslg[0]);
        assertEquals("d1", G.Fsdt[0]);
        assertEquals("qz", G.Fslg[78]);
        assertEquals("aqz", G.Fslg[79]);
        assertEquals(1, G.Fshit[79]);
    }

    @Test
    public void logRerunsPickedAndReopenRerunsLast() throws Exception {
        Fsear s = open();
        search(s, "qz");
        search(s, "other");
        Ui.click(s, "履歴");
        Activity log = Ui.open(s);
        // Row 1 is "qz" and not "other", so the log lists the newest entry first; rerunning it
        // moves "qz" to the end of Fslg.
        assertTrue(Ui.row(log.findViewById(R.id.listV), 1).findViewById(R.id.LTP).performClick());
        Ui.reply(s, log);
        await();
        assertEquals("qz", ((EditText) s.findViewById(R.id.Name)).getText().toString());
        assertEquals("\"qz\" 部分一致：2 ﾌｧｲﾙ", title(s));
        assertEquals("other qz", G.Fslg[0] + " " + G.Fslg[1]);

        Ui.click(s, "戻る");
        assertTrue(s.isFinishing());
        // A fresh Fsear reruns the last query with a toast, and Fscnt stays 2 because that repeat
        // is moved rather than added.
        Ui.click(m, "検索");
        Fsear again = (Fsear) Ui.open(m);
        assertEquals("最終検索状況を\n表示します。", Ui.toast());
        await();
        assertEquals("\"qz\" 部分一致：2 ﾌｧｲﾙ", title(again));
        assertEquals(2, G.Fscnt);
    }

    @Test
    public void scopesWalkCardMainOrBoth() throws Exception {
        Fsear s = open();
        // A sibling folder "card" holding cqz.txt is assigned to G.rT[1] before the scope radios
        // are used.
        File sd = new File(new File(G.rT[0]).getParent(), "card");
        sd.mkdirs();
        Files.write(new File(sd, "cqz.txt").toPath(), new byte[3]);
        G.rT[1] = sd.getPath();
        set(s, 1, 3);
        search(s, "qz");
        assertEquals(1, G.FsScp);
        assertEquals("\"qz\" 部分一致：1 ﾌｧｲﾙ", title(s));
        assertEquals("SDｶｰﾄﾞ", ((TextView) Ui.row(s.findViewById(R.id.listV), 0).findViewById(R.id.Path)).getText().toString());
        set(s, 2);
        search(s, "qz");
        // Rb2 covers both roots: two main files plus cqz.txt, and the history records 3 hits.
        assertEquals("\"qz\" 部分一致：3 ﾌｧｲﾙ", title(s));
        assertEquals(3, G.Fshit[G.Fscnt - 1]);
        // With G.rT[1] inside srch, the Rb0 run no longer lists qzb.log, so that subtree is left
        // out of the run.
        G.rT[1] = G.rT[0] + "/srch/deep";
        set(s, 0);
        search(s, "qz");
        assertEquals("aqz.txt", names(s));
    }
}
