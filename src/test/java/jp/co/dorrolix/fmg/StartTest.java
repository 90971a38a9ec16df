package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherWithoutPermissionAsksThenRequests() {
        ActivityController<M> c = Robolectric.buildActivity(M.class).setup();
        M m = c.get();
        c.windowFocusChanged(true);
        Intent db = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(G.pack + ".Db", db.getComponent().getClassName());
        System.out.println(db.getStringExtra("Mesg"));
    }
}
