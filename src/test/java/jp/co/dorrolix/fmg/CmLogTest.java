/*
 * Robolectric tests of CmLog, the history list picked by the int extra Mode: 1 is search history
 * and 2 is connection history, the file manager's history button opens mode 3 (folder history),
 * and 4 is refused. The tests fill the history arrays and counts in G directly, then check the
 * title's count against capacity (80 or 20), the newest-first row order, picking a row, deleting
 * checked rows after a confirmation, and deleting one row by long press.
 */
package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CmLogTest {
    private static CmLog log(int mode) {
        // An explicit intent by class name, so no manifest resolution is involved.
        Intent i = new Intent().setClassName(G.pack, G.pack + ".CmLog").putExtra("Mode", mode);
        return Robolectric.buildActivity(CmLog.class, i).setup().get();
    }

    private static View row(Activity l, int pos, int id) {
        return Ui.row(l.findViewById(R.id.listV), pos).findViewById(id);
    }

    private static String text(Activity l, int pos, int id) {
        // A negative pos reads a view of the activity itself instead of one in a list row.
        return ((TextView) (pos < 0 ? l.findViewById(id) : row(l, pos, id))).getText().toString();
    }

    /** The confirmation CmLog opened (real Db) shows msg; Yes, result handed back. */
    private static void yes(CmLog l, String msg) {
        Activity db = Ui.open(l);
        assertEquals(msg, text(db, -1, R.id.Str));
        Ui.click(db, "はい");
        Ui.reply(l, db);
    }

    @Test
    public void folderHistoryFromFileManagerReturnsPickedRow() {
        Fsel2Pane f = Ui.fileManager(false);
        String a = Ui.dir("h1").getPath(), b = Ui.dir("h2").getPath();
        G.Fdlg[0] = a;
        G.Fddt[0] = "1/2(火) 3:04";
        G.Fdlg[1] = b;
        G.Fddt[1] = "1/3(水) 5:06";
        // Two folder entries with a count of 2; the newest, index 1, is listed first as row 0 with
        // the number 02.
        G.Fdcnt = 2;
        Ui.click(f, "履歴");
        CmLog l = (CmLog) Ui.open(f);
        assertEquals("ﾌｫﾙﾀﾞ履歴 2 / 80", text(l, -1, R.id.Titl));
        assertEquals("02\u30001/3(水) 5:06", text(l, 0, R.id.cpdate));
        // The main storage root is shown by its G.rN[0] label instead of its path.
        assertEquals(G.rN[0] + "/h2", text(l, 0, R.id.cpstr));
        assertEquals(View.GONE, row(l, 0, R.id.hit).getVisibility());
        assertTrue(row(l, 1, R.id.LTP).performClick());
        assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
        // Row 1 is the older entry a, array index 0, yet Pos is 1: the result carries the list
        // position.
        assertEquals(1, shadowOf(l).getResultIntent().getIntExtra("Pos", -1));
        Ui.reply(f, l);
        // After the pick, folder a is the newest history entry.
        assertEquals(a, G.Fdlg[G.Fdcnt - 1]);
    }

    @Test
    public void clearDeletesCheckedAndEmptiedListCloses() {
        Ui.fileManager(false);
        CmLog l = log(1);
        Ui.click(l, "削除");
        // Deleting with nothing checked is refused with a message.
        assertEquals("削除項目を選択してください。", Ui.toast());
        for (int i = 0; i < 3; i++) {
            G.Fslg[i] = "s" + i;
            G.Fsdt[i] = "d" + i;
            G.Fshit[i] = 10 + i;
        }
        G.Fscnt = 3;
        l = log(1);
        assertEquals("検索履歴 3 / 80", text(l, -1, R.id.Titl));
        // Row 0 is the newest entry s2, so its hit column shows G.Fshit[2] = 12.
        assertEquals("12", text(l, 0, R.id.hit));
        assertTrue(row(l, 0, R.id.LCK).performClick());
        assertTrue(((android.widget.CheckBox) row(l, 0, R.id.Dsl)).isChecked());
        Ui.click(l, "削除");
        yes(l, "検索履歴\n1ヶの履歴を削除しますか？");
        assertEquals("1ヶを削除しました。", Ui.toast());
        assertEquals(2, G.Fscnt);
        // Removing s2 leaves s0 and s1 in their order with their hit counts, and row 0 now shows
        // s1.
        assertEquals("s0 s1 10 11", G.Fslg[0] + " " + G.Fslg[1] + " " + G.Fshit[0] + " " + G.Fshit[1]);
        assertEquals("s1", text(l, 0, R.id.cpstr));
        assertFalse(l.isFinishing());

        l.findViewById(R.id.AllCk).performClick();
        Ui.click(l, "削除");
        yes(l, "検索履歴\n2ヶの履歴を削除しますか？");
        assertEquals(0, G.Fscnt);
        // Deleting every entry leaves a count of 0, and the emptied list closes itself.
        assertTrue(l.isFinishing());
    }

    @Test
    public void longPressDeletesOneAfterYes() {
        Ui.fileManager(false);
        for (int i = 0; i < 3; i++) {
            G.Shlg[i] = "smb://u:p@127.0.0." + i + "/";
            G.Shdt[i] = "d" + i;
        }
        G.Shcnt = 3;
        CmLog l = log(2);
        // Row 0 is the newest entry, shown without its trailing slash.
        assertEquals("smb://u:p@127.0.0.2", text(l, 0, R.id.cpstr));
        assertTrue(row(l, 0, R.id.LCK).performClick());
        assertTrue(row(l, 1, R.id.LTP).performLongClick());
        // The confirmation quotes the stored entry with its slash; after Yes, index 2 moves down
        // into index 1.
        yes(l, "「smb://u:p@127.0.0.1/」\nを削除しますか？");
        assertEquals(2, G.Shcnt);
        assertEquals("smb://u:p@127.0.0.2/", G.Shlg[1]);
        assertEquals("d2", G.Shdt[1]);
        assertEquals("接続履歴 2 / 20", text(l, -1, R.id.Titl));
        assertEquals("02\u3000d2", text(l, 0, R.id.cpdate));
        // The list is rebuilt unchecked, so the earlier check is gone too.
        assertFalse(((android.widget.CheckBox) row(l, 0, R.id.Dsl)).isChecked());
        // The rebuilt list has no checks, so delete is refused again and no confirmation opens.
        Ui.click(l, "削除");
        assertEquals("削除項目を選択してください。", Ui.toast());
        assertNull(shadowOf(l).getNextStartedActivity());
    }

    @Test
    public void badModeToasts() {
        Ui.fileManager(false);
        CmLog l = log(4);
        assertEquals("履歴の不正呼出し", Ui.toast());
        // An unknown mode gives a message and an empty list.
        assertEquals(0, ((android.widget.ListView) l.findViewById(R.id.listV)).getCount());
    }
}
