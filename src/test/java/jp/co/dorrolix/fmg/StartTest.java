/*
 * Tests the launcher activity M: the permission notice and request on a first start without
 * storage permission, the tap on the start screen that opens the file manager, and the start
 * screen's buttons, the settings it toggles and what it saves and unbinds on teardown. Activities
 * are built with Robolectric controllers, and the window focus is given before the activities they
 * start are read. next reads the started activity from M's shadow, and tapStartScreen checks the
 * layout before it touches. Permission is granted through the application's shadow, so a test that
 * grants it leaves the first-start path behind.
 */
package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String next(Activity a) {
        // getNextStartedActivity removes the intent it returns, so each call sees the following
        // start.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Touches the centre of the start screen's Inf text, once 終了 (its last control) is seen inside the screen. */
    private void tapStartScreen(M m) {
        View root = m.getWindow().getDecorView(), inf = m.findViewById(R.id.Inf), close = Ui.find(root, "終了");
        int[] xy = new int[2];
        close.getLocationInWindow(xy);
        // Fails if 終了 reaches past the right or bottom edge of the decor view.
        assertTrue(xy[0] + close.getWidth() <= root.getWidth() && xy[1] + close.getHeight() <= root.getHeight());
        inf.getLocationInWindow(xy);
        // The arguments are down time, event time, action, x, y and meta state; a single
        // ACTION_DOWN is enough to open the file manager.
        m.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                xy[0] + inf.getWidth() / 2f, xy[1] + inf.getHeight() / 2f, 0));
        assertEquals(G.pack + ".Fsel2Pane", next(m));
    }

    @Test
    public void launcherWithoutPermissionAsksThenRequestsAndATapOpensFileManager() {
        ActivityController<M> c = Robolectric.buildActivity(M.class).setup();
        M m = c.get();
        c.windowFocusChanged(true);
        Db db = (Db) Ui.open(m);
        // The notice has only the confirm button, with no option to decline.
        assertNull(Ui.find(db.getWindow().getDecorView(), "いいえ"));
        Ui.click(db, "確 認");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(db).getResultCode());
        // Nothing is requested until the notice's result reaches M.
        assertNull(shadowOf(m).getLastRequestedPermission());
        Ui.reply(m, db);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(m).getLastRequestedPermission().requestedPermissions);
        // Granting before the tap lets the touch open the file manager instead of asking again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapStartScreen(m);
    }

    @Test
    public void withPermissionOpensHomeList() {
        Fsel2Pane f = Ui.fileManager(false);
        ListView lv = f.findViewById(R.id.listV0);
        assertEquals(3, lv.getAdapter().getCount());
        TextView inf = Ui.row(lv, 0).findViewById(R.id.Finf);
        // Row 0 of home shows the main storage root.
        assertEquals(G.rT[0], inf.getText().toString());
    }

    @Test
    public void startScreenWhenFileManagerReturns() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<M> c = Robolectric.buildActivity(M.class).setup();
        c.windowFocusChanged(true);
        M m = c.get();
        // With the permission already granted, M opens the file manager at once; 戻る brings the
        // start screen back.
        Activity f = Ui.open(m);
        Ui.click(f, "戻る");
        Ui.reply(m, f);
        tapStartScreen(m);
        assertEquals("ver.1.0 - 1", ((TextView) m.findViewById(R.id.Ver)).getText().toString());
        assertEquals(View.VISIBLE, m.findViewById(R.id.Warn).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.Bill).getVisibility());
        assertTrue(G.mng2p);
        Ui.click(m, "2画面");
        // 2画面 flips mng2p from true to false.
        assertFalse(G.mng2p);
        m.findViewById(R.id.Brd82).performClick();
        c.pause();
        // mnMg reads 2 once the activity has paused.
        assertEquals(2, G.mnMg);
        c.resume();
        Ui.click(m, "検索");
        assertEquals(G.pack + ".Fsear", next(m));
        Ui.click(m, "Webｻｲﾄ");
        assertEquals(G.pack + ".Web", next(m));
        Ui.click(m, "ﾍﾙﾌﾟ");
        // Help is started with M's class name in its ClassName extra.
        assertEquals(M.class.getName(), shadowOf(m).getNextStartedActivity().getStringExtra("ClassName"));
        Ui.click(m, "終了");
        assertTrue(m.isFinishing());
        c.pause().stop().destroy();
        // Destroying M leaves the billing service connection unbound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(Bill.mServiceConn));
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        // Both settings changed above are found saved in the default preferences.
        assertFalse(p.getBoolean("mng2p", true));
        assertEquals(2, p.getInt("mnMg", 0));
    }
}
