/*
 * Robolectric tests of the two dialogs the long menu opens for a.txt: the copy confirmation (Db)
 * with its Modif box, and the rename dialog (EditDb). longMenu builds the folder and the file
 * manager once per test and reuses them for later calls. The tests check result codes, the Num and
 * Name extras, the refusal of a newline in a name, and that G.mngMf changes only when the dialog
 * is confirmed.
 */
package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Db and EditDb as the file manager's long menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    /**
     * Created lazily by longMenu; JUnit makes a new instance for each test, so it does not carry
     * across tests.
     */
    private Fsel2Pane f;

    /** Long-presses a.txt, the only file in the folder the file manager shows, and picks {@code item}. */
    private Activity longMenu(String item) throws Exception {
        if (f == null) {
            File d = new File(Environment.getExternalStorageDirectory(), "dlg");
            d.mkdirs();
            assertTrue(new File(d, "a.txt").createNewFile());
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("mngPt0", d.getPath()).commit();
            f = Ui.fileManager(false);
        }
        ListView lv = f.findViewById(R.id.listV0);
        assertTrue(Ui.row(lv, 0).findViewById(R.id.LTP).performLongClick());
        Ui.click(f, item);
        return Ui.open(f);
    }

    private Intent result(Activity a, int code) {
        // The dialog must have finished, and with the expected code.
        assertTrue(a.isFinishing());
        assertEquals(code, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void dbYesNoWritesBoxOnYesOnly() throws Exception {
        Db db = (Db) longMenu("コピー");
        CheckBox mf = db.findViewById(R.id.Modif);
        assertEquals(View.VISIBLE, mf.getVisibility());
        assertTrue(mf.isChecked());
        mf.performClick();
        Ui.click(db, "いいえ");
        result(db, Activity.RESULT_CANCELED);
        // Unchecking the box and answering No leaves G.mngMf true.
        assertTrue(G.mngMf);

        db = (Db) longMenu("コピー");
        // The new dialog starts checked again from G.mngMf, so this click unchecks it, and Yes
        // stores false.
        db.findViewById(R.id.Modif).performClick();
        Ui.click(db, "はい");
        assertEquals(1, result(db, Activity.RESULT_OK).getIntExtra("Num", -1));
        assertFalse(G.mngMf);
    }

    @Test
    public void editDbReturnsNameAndRefusesNewline() throws Exception {
        EditDb e = (EditDb) longMenu("名前変更");
        EditText name = e.findViewById(R.id.Name);
        assertEquals("a.txt", name.getText().toString());
        name.setText("b\n.txt");
        Ui.click(e, "実行");
        assertEquals("改行は受付られません。", Ui.toast());
        // A name containing a newline keeps the dialog open.
        assertFalse(e.isFinishing());
        name.setText("b.txt");
        Ui.click(e, "実行");
        Intent r = result(e, Activity.RESULT_OK);
        assertEquals("b.txt", r.getStringExtra("Name"));
        // The rename result carries Num 3 here, and a cancelled rename carries the same Num.
        assertEquals(3, r.getIntExtra("Num", -1));

        e = (EditDb) longMenu("名前変更");
        Ui.click(e, "中止");
        assertEquals(3, result(e, Activity.RESULT_CANCELED).getIntExtra("Num", -1));
    }
}
