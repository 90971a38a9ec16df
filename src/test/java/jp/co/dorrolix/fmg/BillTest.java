/*
 * Robolectric tests of buying and applying an unlock key from the start screen M. Owned is a fake
 * in-app billing service bound through the shadow application: it lists the key product and
 * answers the buy request with code 7, which its class comment calls already owned. The tests
 * count key files under G.keypath, read G.free, and check that a later start with the same
 * ANDROID_ID runs unrestricted with the trial views hidden. Without bindOwned no service binds,
 * which noServiceCannotBuy uses.
 */
package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillTest {
    /**
     * A fixed ANDROID_ID, reused across both starts in ownedKeySavedAndNextStartLicensed so the
     * key saved by the first start is accepted by the second.
     */
    private static final String ID = "5f3a9c21e07b4d68";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A billing service that lists the key and answers that it is already owned. */
    static class Owned extends IInAppBillingService.Stub {
        @Override public Bundle getSkuDetails(int v, String p, String t, Bundle skus) {
            Bundle b = new Bundle();
            // Code 0 with one details entry whose productId matches the key the purchase results
            // use.
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("DETAILS_LIST", new ArrayList<>(Collections.singletonList(
                    "{productId:'phase.dualpanefmg.key',title:'Key',description:'d',price:'120'}")));
            return b;
        }
        @Override public Bundle getBuyIntent(int v, String p, String sku, String t, String payload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 7);
            return b;
        }
        @Override public Bundle getPurchases(int v, String p, String t, String token) { return null; }
        @Override public int consumePurchase(int v, String p, String token) { return 0; }
    }

    private void bindOwned() {
        // The shadow hands Owned to any bindService call whose intent equals this action and
        // package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), new Owned());
    }

    /** Starts M from the launcher with the permission; it starts the file manager. */
    private ActivityController<M> start(String androidId) {
        if (androidId != null)   // Robolectric's own ANDROID_ID is null
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<M> c = Robolectric.buildActivity(M.class).setup();
        // Window focus is given as on a device after setup, and again for the second start further
        // down.
        c.windowFocusChanged(true);
        Ui.idle();
        return c;
    }

    /** Goes back from the file manager to the start screen. */
    private Fsel2Pane back(M m, Fsel2Pane f) {
        if (f == null) f = (Fsel2Pane) Ui.open(m);
        Ui.click(f, "戻る");
        Ui.reply(m, f);
        return f;
    }

    private int keys() {
        String[] k = new File(G.keypath).list();
        // list() is null when the key folder does not exist yet, which counts as no keys.
        return k == null ? 0 : k.length;
    }

    @Test
    public void noServiceCannotBuy() {
        M m = start(ID).get();
        back(m, null);
        Ui.click(m, "制限解除Key購入");
        assertEquals("GooglePlayを\n利用出来ません。", Ui.toast());
        assertEquals(0, keys());
        // With no billing service the purchase button only gives a message: no key file and no
        // licence.
        assertFalse(G.free);
    }

    @Test
    public void keyRefusedWithoutAndroidId() {
        bindOwned();
        // With a null ANDROID_ID no key is saved even though the service reports the key as owned.
        M m = start(null).get();
        back(m, null);
        Ui.click(m, "制限解除Key購入");
        assertEquals(0, keys());
        assertFalse(G.free);
    }

    @Test
    public void ownedKeySavedAndNextStartLicensed() {
        bindOwned();
        M m = start(ID).get();
        back(m, null);
        assertFalse(G.free);
        Ui.click(m, "制限解除Key購入");
        assertEquals(1, keys());
        // The owned answer saves exactly one key and then opens Db.
        assertEquals(G.pack + ".Db", shadowOf(m).getNextStartedActivity().getComponent().getClassName());

        ActivityController<M> c = start(ID);
        // The second start finds the saved key and sets G.free before the file manager opens.
        assertTrue(G.free);
        Fsel2Pane f = (Fsel2Pane) Ui.open(c.get());
        assertEquals(View.GONE, f.findViewById(R.id.LmInf).getVisibility());
        // 5000 is far past the trial limit (1300 already shows 21/20 minutes in FileManagerTest),
        // yet the licensed menu opens with its buttons and no notice activity starts.
        G.dSec = 5000;
        Ui.click(f, "ﾒﾆｭｰ");
        assertNull(shadowOf(f).getNextStartedActivity());
        assertNotNull(Ui.find(f.getWindow().getDecorView(), "コピー"));
        Ui.click(f, "戻る");   // closes the menu
        back(c.get(), f);
        c.windowFocusChanged(true);
        // Once licensed, both the Warn and the Bill views are hidden on the start screen.
        assertEquals(View.GONE, c.get().findViewById(R.id.Warn).getVisibility());
        assertEquals(View.GONE, c.get().findViewById(R.id.Bill).getVisibility());
    }

    @Test
    public void purchaseResultSavesKeyOnlyWhenOk() {
        M m = start(ID).get();
        back(m, null);
        // A cancelled purchase result only gives a message; an OK result carrying purchase data
        // for the key product saves one key.
        shadowOf(m).callOnActivityResult(R.integer.BILL_REQUEST, Activity.RESULT_CANCELED, new Intent());
        assertEquals("購入は完了しませんでした。", Ui.toast());
        assertEquals(0, keys());
        shadowOf(m).callOnActivityResult(R.integer.BILL_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{productId:'phase.dualpanefmg.key'}"));
        assertEquals(1, keys());
    }
}
