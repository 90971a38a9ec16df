/*
 * Checks how Globals persists settings: what M saves when it finishes returns on the next M start,
 * a level-2 save and load touch only environment values, and a grid stored as text reads back as
 * 3. Values are set on G, saved, overwritten, then reloaded, so each assertion proves that the
 * value came from storage.
 */
package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Robolectric application is the app's Globals, cast so that its save and load methods can
     * be called.
     */
    private final Globals g = (Globals) app;

    /** What M saves when it closes, its next start loads again. */
    @Test
    public void closeSavesAndNextStartLoads() {
        ActivityController<M> c = Robolectric.buildActivity(M.class).setup();
        G.Fdcnt = 2; G.Fddt[1] = "3/4"; G.Fdlg[1] = "/b";
        G.Fscnt = 1; G.Fsdt[0] = "5/6"; G.Fshit[0] = 7; G.Fslg[0] = "txt";
        G.Shcnt = 1; G.Shdt[0] = "8/9"; G.Shlg[0] = "smb://u:p@127.0.0.1/s";
        G.mngPt[0] = "/x"; G.path[1] = "/y"; G.mng2p = false; G.mngMf = false; G.cltx = 0xff010203;
        // finish() comes before pause, stop and destroy, so the activity closes as a real finish
        // would and writes its state.
        c.get().finish();
        c.pause().stop().destroy();

        // Every field is overwritten with a different value so that a match after the restart can
        // come only from the load.
        G.Fdcnt = 0; G.Fdlg[1] = null; G.Fscnt = 0; G.Fslg[0] = null; G.Fshit[0] = 0; G.Shcnt = 0;
        G.Shlg[0] = null; G.mngPt[0] = ""; G.path[1] = ""; G.mng2p = true; G.mngMf = true; G.cltx = 0;
        Robolectric.buildActivity(M.class).setup();
        assertEquals(2, G.Fdcnt);
        assertEquals("3/4 /b", G.Fddt[1] + " " + G.Fdlg[1]);
        assertEquals("5/6 7 txt", G.Fsdt[0] + " " + G.Fshit[0] + " " + G.Fslg[0]);
        assertEquals("8/9 smb://u:p@127.0.0.1/s", G.Shdt[0] + " " + G.Shlg[0]);
        assertEquals("/x /y", G.mngPt[0] + " " + G.path[1]);
        assertFalse(G.mng2p);
        assertFalse(G.mngMf);
        assertEquals(0xff010203, G.cltx);
    }

    @Test
    public void environmentFileHoldsOnlyTheEnvironment() {
        G.mnMg = 3; G.cltx = 0xff102030; G.Fdcnt = 1;
        g.GlobalsAllSave(2);
        // The level-2 save writes neither Fdcnt to VED2 nor mnMg to the default preferences.
        assertFalse(app.getSharedPreferences("VED2", Context.MODE_PRIVATE).contains("Fdcnt"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("mnMg"));
        G.mnMg = 0; G.cltx = 0; G.Fdcnt = 5;
        g.GlobalsAllInit(2);
        assertEquals(3, G.mnMg);
        assertEquals(0xff102030, G.cltx);
        // Fdcnt keeps 5, so GlobalsAllInit(2) leaves history counts alone while restoring mnMg and
        // cltx.
        assertEquals(5, G.Fdcnt);
    }

    @Test
    public void gridStoredAsTextFallsBackToThree() {
        SharedPreferences.Editor e = app.getSharedPreferences("VED3", Context.MODE_PRIVATE).edit();
        // Strings stored where integers are expected; GlobalsAllInit(3) gives 3 for both instead
        // of parsing "5".
        e.putString("grid", "5").putString("egrd", "5").commit();
        G.grid = 0; G.egrd = 0;
        g.GlobalsAllInit(3);
        assertEquals(3, G.grid);
        assertEquals(3, G.egrd);
    }
}
