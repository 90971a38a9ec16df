/*
 * Resolves the package's launcher activity through the package manager, builds it with that same
 * intent, gives it focus and prints the text of every visible TextView in its window. If the
 * activity started another one during setup, only the first such intent is built and printed as
 * well.
 */
package jp.co.dorrolix.fmg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android's launcher does (the manifest's MAIN/LAUNCHER activity) and prints
 * what its screens show. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Taking get(0) throws IndexOutOfBoundsException if the manifest declares no launcher
        // activity.
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // Makes the intent explicit so that the built activity receives the intent it was resolved
        // from.
        main.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        ActivityController<? extends Activity> app = Robolectric.buildActivity(classOf(ri.activityInfo.name), main).setup();
        app.windowFocusChanged(true);
        print(app.get());
        Intent next = shadowOf(app.get()).getNextStartedActivity();
        if (next != null) {
            Activity a = Robolectric.buildActivity(classOf(next.getComponent().getClassName()), next).setup().get();
            print(a);
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(String name) {
        try {
            // The cast is unchecked; a class that is not an Activity only fails later, when it is
            // built.
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void print(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName());
        print(a.getWindow().getDecorView());
    }

    static void print(View v) {
        // A hidden or gone view skips its whole subtree; the rest is printed depth first, parent
        // text before children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
