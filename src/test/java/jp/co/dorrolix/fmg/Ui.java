package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Test helpers: start the app as the launcher does, and use its screens as a person would. */
final class Ui {
    private Ui() {}

    /** Starts M from the launcher with the storage permission; returns the file manager it opens. */
    static Fsel2Pane fileManager(boolean dual) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<M> m = Robolectric.buildActivity(M.class).setup();
        m.windowFocusChanged(true);
        G.mng2p = dual;
        return (Fsel2Pane) open(m.get());
    }

    /** Main storage root as the app sees it (G.rT[0]); a folder made under it. */
    static File dir(String rel) {
        File f = new File(G.rT[0], rel);
        f.mkdirs();
        return f;
    }

    /** Builds and shows the activity that {@code from} started last (for a result or not). */
    static Activity open(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Launch.classOf(next.getComponent().getClassName()), next).setup();
        c.windowFocusChanged(true);
        idle();
        return c.get();
    }

    /** Hands the result that {@code child} finished with back to {@code parent}. */
    static void reply(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Clicks the visible view showing exactly {@code text}. */
    static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, v);
        assertTrue(v.performClick());
        idle();
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        return null;
    }

    /** The row view that the list's own adapter makes for position {@code pos}. */
    static View row(ListView lv, int pos) {
        return lv.getAdapter().getView(pos, null, lv);
    }

    /** The row of the file manager's active pane that shows {@code name}. */
    static View row(String name) {
        ListView lv = Fsel2Pane.listViews[Fsel2Pane.activePane];
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View r = row(lv, i);
            if (name.equals(((TextView) r.findViewById(R.id.Fname)).getText().toString())) return r;
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps, or long-presses, the file manager's row that shows {@code name}. */
    static void tap(String name, boolean longPress) {
        View t = row(name).findViewById(R.id.LTP);
        assertTrue(longPress ? t.performLongClick() : t.performClick());
        idle();
    }

    /** Answers はい in the Db that {@code parent} opened last and hands its result back; returns its message. */
    static String yes(Activity parent) {
        Activity d = open(parent);
        String m = ((TextView) d.findViewById(R.id.Str)).getText().toString();
        click(d, "はい");
        reply(parent, d);
        return m;
    }

    /** Types {@code name} into the EditDb that {@code parent} opened last, presses 実行 and hands the result back. */
    static void name(Activity parent, String name) {
        Activity e = open(parent);
        ((android.widget.EditText) e.findViewById(R.id.Name)).setText(name);
        click(e, "実行");
        reply(parent, e);
    }

    /** Lets FileCopyLv's thread finish, then its report run on the main looper. */
    static void waitCopy() throws InterruptedException {
        for (int i = 0; i < 1000 && Fsel2Pane.cpyExec; i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse("copy still running", Fsel2Pane.cpyExec);
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Text of the app's own toast (M.Ctoast) shown last. */
    static String toast() {
        return M.CtText.getText().toString();
    }
}
