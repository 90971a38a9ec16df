/*
 * Drives the share-settings screen, opened from the file manager, against a live SMB server whose
 * host, user, password and share name come from environment variables. Each test fills the four IP
 * boxes, user and password fields through type, clicks buttons by their labels through Ui, and
 * then reads Share's and G's static fields directly: the scan results, the info text, the attempt
 * counter and the connection history in G.Shlg and G.Shcnt. The URL the screen returns is checked
 * against URL, which carries the password escaped.
 */
package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The share screen, against the Samba server of .ci/test on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * All three variables must be set: URL's initializer calls replace on PASS, so a missing
     * SMB_PASS fails class initialization.
     */
    static final String HOST = System.getenv("SMB_HOST"), USER = System.getenv("SMB_USER"), PASS = System.getenv("SMB_PASS");
    /** .ci/test's password holds '@', ':' and '/', which the URL carries escaped. */
    static final String URL = "smb://" + USER + ":" + PASS.replace("@", "%40").replace(":", "%3A").replace("/", "%2F") + "@" + HOST + "/";

    /** Loopback only; one host, since smbSet looks host names up (127.0.0.1 is in /etc/hosts, others go to DNS). */
    @Before
    public void loopbackNet() {
        // These are static, so they stay set for every screen the test opens afterwards.
        Share.ipNet = "127.0.";
        Share.ipVal = 1;
        Share.ipMax = 1;
    }

    @Test
    public void ipSearchListsHostsAndChoosingOneListsTheServer() throws Exception {
        Activity s = open(Ui.fileManager(false));
        type("", USER, PASS);
        Ui.click(s, "ip検索");
        // Polls for up to 200 rounds of 50 ms, idling the main looper each time so that results
        // the scan posts can run; the loop ends as soon as the progress dialog closes.
        for (int i = 0; i < 200 && Share.prgDlg.isShowing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(Share.prgDlg.isShowing());
        // With ipVal and ipMax both 1, a single address is scanned, so exactly one host is found.
        assertEquals(1, Share.ipCnt);
        assertEquals(View.VISIBLE, Share.rb[0].getVisibility());
        assertEquals(HOST, Share.rb[0].getText().toString());
        // Choosing the host lists its shares into inf; idling lets that posted work finish before
        // the text is read.
        assertTrue(Share.rb[0].performClick());
        Ui.idle();
        assertTrue(Share.inf.getText().toString().contains("FOLD：" + System.getenv("SMB_SHARE") + "/"));
        Ui.click(s, "接 続");
        assertEquals(URL, shadowOf(s).getResultIntent().getStringExtra("URL"));
    }

    @Test
    public void connectReturnsUrlAndKeepsTheNewestTwentyInHistory() {
        Fsel2Pane f = Ui.fileManager(false);
        // Fills the history to twenty entries, h0 through h19.
        for (int i = 0; i < 20; i++) G.Shlg[i] = "smb://h" + i + "/";
        G.Shcnt = 20;
        Activity s = open(f);
        type(HOST, USER, PASS);
        Ui.click(s, "接続ﾃｽﾄ");
        Ui.click(s, "接 続");
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals(URL, shadowOf(s).getResultIntent().getStringExtra("URL"));
        // A full history drops its oldest entry: h0 goes, h1 through h19 move to indices 0 to 18,
        // and the new URL takes index 19.
        assertEquals(20, G.Shcnt);
        assertEquals("smb://h1/", G.Shlg[0]);
        assertEquals(URL, G.Shlg[19]);

        // Puts URL at index 3 and a marker at the end, so the second connect must deal with a
        // duplicate.
        G.Shlg[3] = URL;
        G.Shlg[19] = "smb://x/";
        s = open(f);
        type(HOST, USER, PASS);
        Ui.click(s, "接続ﾃｽﾄ");
        Ui.click(s, "接 続");
        assertEquals(20, G.Shcnt);
        // The duplicate is removed rather than the oldest entry: h5 moves up into index 3, the
        // marker moves from 19 to 18, and URL is appended at 19, so the count stays 20.
        assertEquals("smb://h5/", G.Shlg[3]);
        assertEquals("smb://x/", G.Shlg[18]);
        assertEquals(URL, G.Shlg[19]);
    }

    @Test
    public void shortIpWrongPasswordAndDeadHostAreRefused() {
        Activity s = open(Ui.fileManager(false));
        // The counter is static, so it is reset here; the three 接続ﾃｽﾄ clicks in this test, the
        // refused IP included, make the 3 in the wrong-password message.
        Share.tstCnt = 0;
        final List<String> toasts = new ArrayList<>();
        // Records every text set on the app's toast view, since a later toast overwrites it and
        // only the first one is wanted.
        M.CtText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence c, int a, int b, int d) {}
            public void onTextChanged(CharSequence c, int a, int b, int d) {}
            public void afterTextChanged(Editable e) { toasts.add(e.toString()); }
        });
        type("1.2.3.4", USER, PASS);
        Ui.click(s, "接続ﾃｽﾄ");
        assertEquals("IPｱﾄﾞﾚｽ不正です。", toasts.get(0));

        type(HOST, USER, PASS + "x");
        Ui.click(s, "接続ﾃｽﾄ");
        Ui.click(s, "接続ﾃｽﾄ");
        assertEquals("ﾕｰｻﾞｰIDとﾊﾟｽﾜｰﾄﾞが必要です。試行: 3", Share.inf.getText().toString());
        assertEquals("接続失敗しました。", Ui.toast());

        // Another loopback address with no server: the screen refuses it and stays open.
        type("127.0.0.2", USER, PASS);
        Ui.click(s, "接続ﾃｽﾄ");
        assertTrue(Share.inf.getText().toString().startsWith("このｱﾄﾞﾚｽは使えません。"));
        assertFalse(s.isFinishing());
    }

    @Test
    public void historyFillsIpIdAndPassword() {
        Fsel2Pane f = Ui.fileManager(false);
        Activity s = open(f);
        G.Shcnt = 0;
        Ui.click(s, "接続履歴");
        assertEquals("接続履歴は在りません。", Ui.toast());

        // Row 0 of the list fills in URL, which is stored at index 1, so the list shows the newest
        // entry first.
        G.Shlg[0] = "smb://ab:cd@127.0.0.9/";
        G.Shlg[1] = URL;
        G.Shcnt = 2;
        Ui.click(s, "接続履歴");
        Activity log = Ui.open(s);
        assertTrue(Ui.row(log.findViewById(R.id.listV), 0).findViewById(R.id.LTP).performClick());
        Ui.reply(s, log);
        assertEquals(HOST, Share.ipe[0].getText() + "." + Share.ipe[1].getText() + "." + Share.ipe[2].getText() + "." + Share.ipe[3].getText());
        assertEquals(USER, Share.ide.getText().toString());
        // The field gets PASS unescaped, although the stored URL carries it escaped.
        assertEquals(PASS, Share.pae.getText().toString());
        // find returns null for a view that is hidden as well as for one that is absent, so this
        // holds in both cases.
        assertNull(Ui.find(s.getWindow().getDecorView(), "ip検索"));
    }

    /** Opens the share screen from the file manager's 共有設定 button. */
    private static Activity open(Fsel2Pane f) {
        Ui.click(f, "共有設定");
        return Ui.open(f);
    }

    private static void type(String ip, String id, String pas) {
        String[] p = (ip + "...").split("\\.", -1);
        for (int i = 0; i < 4; i++) Share.ipe[i].setText(p[i]);
        Share.ide.setText(id);
        Share.pae.setText(pas);
    }
}
