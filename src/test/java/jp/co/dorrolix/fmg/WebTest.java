/*
 * Tests the Web activity opened by the start screen's Webｻｲﾄ button: the URL it is given is loaded
 * and shown, a download is handed to a viewer intent, the font-size buttons stay within 7 to 18,
 * and back walks the page history before closing. Page loads and history go through the WebView's
 * Robolectric shadow.
 */
package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private static Web website() {
        M m = HelpTest.start();
        Ui.click(m, "Webｻｲﾄ");
        return (Web) Ui.open(m);
    }

    @Test
    public void websiteButtonShowsItsUrlAndDownloadsGoToAViewer() {
        Web a = website();
        WebView w = a.findViewById(R.id.webview);
        String url = a.getIntent().getStringExtra("URL");
        assertTrue(url, url.startsWith("http"));
        assertEquals(url, shadowOf(w).getLastLoadedUrl());
        assertEquals(url, ((TextView) a.findViewById(R.id.Url)).getText().toString());
        // The arguments are URL, user agent, content disposition, MIME type and length; the URL
        // and type are passed on to the viewer intent.
        shadowOf(w).getDownloadListener().onDownloadStart("http://localhost/a.pdf", "ua", "", "application/pdf", 10);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/a.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void fontSizeStaysWithin7To18() {
        Web a = website();
        WebView w = a.findViewById(R.id.webview);
        assertEquals(12, w.getSettings().getDefaultFontSize());
        // Eight presses from 12, and thirteen presses from 18, go past the limits whenever a press
        // changes the size by at least one, so the values reached show the clamp.
        for (int i = 0; i < 8; i++) Ui.click(a, "大");
        assertEquals(18, w.getSettings().getDefaultFontSize());
        for (int i = 0; i < 13; i++) Ui.click(a, "小");
        assertEquals(7, w.getSettings().getDefaultFontSize());
    }

    @Test
    public void backWalksPageHistoryBeforeClosing() {
        Web a = website();
        WebView w = a.findViewById(R.id.webview);
        shadowOf(w).pushEntryToHistory("http://localhost/1.htm");
        shadowOf(w).pushEntryToHistory("http://localhost/2.htm");
        // Back goes to the earlier page while there is one, leaving the activity open.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals("http://localhost/1.htm", w.getUrl());
        Ui.click(a, "→");
        assertEquals("http://localhost/2.htm", w.getUrl());
        Ui.click(a, "←");
        // Back from 1.htm closes the activity instead.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
