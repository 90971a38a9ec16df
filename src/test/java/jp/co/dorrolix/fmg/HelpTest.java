/*
 * Opens Help from M, the file manager, its share settings and search, and checks which asset page
 * loads, how paging wraps, the font-size limits, link routing and history. load() takes the
 * WebView's last loaded URL, checks it lies under ASSET, opens that asset to prove it exists, then
 * fires the client's onPageFinished so that Help's page-finished handling runs before shown()
 * joins the Page, Title and Botn labels. The tests show four numbered pages in the cycle m,
 * fsel2pane, share, fsear.
 */
package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    static final String ASSET = "file:///android_asset/";

    /** M's start screen, shown when the file manager it opened returns. */
    static M start() {
        // Write permission is granted before setup and the window is given focus; M opens the file
        // manager at once, and leaving it brings M's start screen back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<M> c = Robolectric.buildActivity(M.class).setup();
        c.windowFocusChanged(true);
        Activity f = Ui.open(c.get());
        Ui.click(f, "戻る");
        Ui.reply(c.get(), f);
        return c.get();
    }

    private static Help help(Activity from) {
        Ui.click(from, "ﾍﾙﾌﾟ");
        return (Help) Ui.open(from);
    }

    /** The page the help last loaded (must be in the apk's assets), reported loaded as the WebView would. */
    private static String load(Help h) throws Exception {
        WebView w = h.findViewById(R.id.webview);
        String url = shadowOf(w).getLastLoadedUrl();
        assertTrue(url, url.startsWith(ASSET));
        String page = url.substring(ASSET.length());
        // The fragment is stripped so that "m.htm#botn" opens "m.htm"; open throws if the asset is
        // absent, which fails the test.
        h.getAssets().open(page.replaceAll("#.*", "")).close();
        // Called here because the Robolectric WebView loads nothing by itself, so Help would never
        // hear that the page finished.
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        return page;
    }

    private static String shown(Help h) {
        return ((TextView) h.findViewById(R.id.Page)).getText() + "" + ((TextView) h.findViewById(R.id.Title)).getText()
                + "|" + ((TextView) h.findViewById(R.id.Botn)).getText();
    }

    @Test
    public void helpFromStartScreenPagesWrapsAndJumps() throws Exception {
        Help h = help(start());
        assertEquals("m.htm", load(h));
        assertEquals("操作説明 1 /4 概 要|下部ﾎﾞﾀﾝ説明", shown(h));
        // The bottom-button link loads the same page at its botn anchor.
        Ui.click(h, "下部ﾎﾞﾀﾝ説明");
        assertEquals("m.htm#botn", load(h));
        // 前頁 on page 1 wraps to page 4, and 次頁 on page 4 wraps back to page 1.
        Ui.click(h, "前頁");
        assertEquals("fsear.htm", load(h));
        assertEquals("操作説明 4 /4 ﾌｧｲﾙ検索|概要ﾍﾟｰｼﾞ", shown(h));
        Ui.click(h, "次頁");
        assertEquals("m.htm", load(h));
        Ui.click(h, "次頁");
        assertEquals("fsel2pane.htm", load(h));
        Ui.click(h, "目次");
        assertEquals("helps.htm", load(h));
        // The contents page helps.htm keeps the numbering and labels of page 2, the page shown
        // before it.
        assertEquals("操作説明 2 /4 ﾌｧｲﾙ管理|概要ﾍﾟｰｼﾞ", shown(h));
        Ui.click(h, "概要ﾍﾟｰｼﾞ");
        assertEquals("m.htm", load(h));
        // Checks that m.htm really has the element that the botn anchor points at.
        assertTrue(new String(h.getAssets().open("m.htm").readAllBytes(), "UTF-8").contains("id=\"botn\""));
    }

    @Test
    public void pageFollowsTheCallingScreen() throws Exception {
        Fsel2Pane f = Ui.fileManager(false);
        assertEquals("fsel2pane.htm", load(help(f)));
        Ui.click(f, "共有設定");
        Help h = help(Ui.open(f));
        assertEquals("share.htm", load(h));
        assertEquals("操作説明 3 /4 共有ﾌｫﾙﾀﾞ|概要ﾍﾟｰｼﾞ", shown(h));
        M m = start();
        Ui.click(m, "検索");
        assertEquals("fsear.htm", load(help(Ui.open(m))));
        // A caller class with no page of its own falls back to the overview page m.htm.
        Intent other = new Intent().setClassName(G.pack, G.pack + ".Help").putExtra("ClassName", G.pack + ".Fsel");
        assertEquals("m.htm", load(Robolectric.buildActivity(Help.class, other).setup().get()));
    }

    /** A touch with one pointer per x (all at y 0). */
    private static void touch(Activity a, int action, int... xs) {
        // Pointer ids are 0..n-1 in the order of xs; down time and event time are both 0.
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            (pp[i] = new MotionEvent.PointerProperties()).id = i;
            (pc[i] = new MotionEvent.PointerCoords()).x = xs[i];
        }
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void fontSizeStaysWithin12To24ByButtonsAndPinch() {
        Help h = help(start());
        WebView w = h.findViewById(R.id.webview);
        // 17 is the default; ten 大 clicks stop at 24 although seven would reach it, and fifteen 小
        // clicks stop at 12.
        assertEquals(17, w.getSettings().getDefaultFontSize());
        for (int i = 0; i < 10; i++) Ui.click(h, "大");
        assertEquals(24, w.getSettings().getDefaultFontSize());
        for (int i = 0; i < 15; i++) Ui.click(h, "小");
        assertEquals(12, w.getSettings().getDefaultFontSize());
        touch(h, MotionEvent.ACTION_DOWN, 100);
        // The pointer index 1 is shifted into the action's index bits, so the second pointer is
        // the one going down; the fingers start 200 apart.
        touch(h, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300);
        // A spread of 240 (40 wider) keeps the size at 12, a spread of 260 (60 wider) raises it to
        // 13, and pinching to 40 apart brings it back to 12 and no lower.
        touch(h, MotionEvent.ACTION_MOVE, 100, 340);
        assertEquals(12, G.hfsz);
        touch(h, MotionEvent.ACTION_MOVE, 100, 360);
        assertEquals(13, w.getSettings().getDefaultFontSize());
        touch(h, MotionEvent.ACTION_MOVE, 100, 250);
        touch(h, MotionEvent.ACTION_MOVE, 100, 140);
        assertEquals(12, w.getSettings().getDefaultFontSize());
    }

    @Test
    public void linksHistoryAndClose() throws Exception {
        Help h = help(start());
        WebView w = h.findViewById(R.id.webview);
        WebViewClient c = shadowOf(w).getWebViewClient();
        // A web address opens the app's Web activity with it in the URL extra, a store address
        // goes out as ACTION_VIEW, and an asset URL returns false so that the WebView loads it
        // itself and nothing starts.
        c.shouldOverrideUrlLoading(w, "http://localhost/page.htm");
        Intent web = shadowOf(h).getNextStartedActivity();
        assertEquals(G.pack + ".Web", web.getComponent().getClassName());
        assertEquals("http://localhost/page.htm", web.getStringExtra("URL"));
        c.shouldOverrideUrlLoading(w, "https://play.google.com/store/apps/details?id=x");
        Intent view = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=x", view.getDataString());
        assertFalse(c.shouldOverrideUrlLoading(w, ASSET + "share.htm"));
        assertNull(shadowOf(h).getNextStartedActivity());

        shadowOf(w).pushEntryToHistory(ASSET + "m.htm");
        shadowOf(w).pushEntryToHistory(ASSET + "share.htm");
        // ← and → move back and forward through the WebView history.
        Ui.click(h, "←");
        assertEquals(ASSET + "m.htm", w.getUrl());
        Ui.click(h, "→");
        assertEquals(ASSET + "share.htm", w.getUrl());
        Ui.click(h, "戻る");
        assertTrue(h.isFinishing());
    }
}
