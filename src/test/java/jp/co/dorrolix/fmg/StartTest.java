package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    }

    @Test
    public void withPermissionOpensHomeList() {
        Fsel2Pane f = Ui.fileManager(false);
        ListView lv = f.findViewById(R.id.listV0);
        assertEquals(3, lv.getAdapter().getCount());
        TextView inf = Ui.row(lv, 0).findViewById(R.id.Finf);
        assertEquals(G.rT[0], inf.getText().toString());
    }
}
