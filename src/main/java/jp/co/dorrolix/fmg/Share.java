/*
 * Lets the user find or type a file-share server's IPv4 address and credentials, tests an SMB
 * connection through jcifs, and on confirmation saves it to the history in G and returns its URL
 * to the caller. ipStart runs ipSearch on a worker thread that pings addresses and stores replies
 * in ipad, posting progress to handler, which calls smbSet at the end to show one radio button per
 * hit. Picking a hit, editing the fields or pressing the OK button leads to smbChk, which joins
 * the four fields, builds the URL and lists the share. okflg records a passed test so the next OK
 * press saves instead of retesting. A history entry picked in the log activity comes back through
 * onActivityResult and is parsed into the fields.
 */
package jp.co.dorrolix.fmg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Editable;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Calendar;

import jcifs.smb.SmbFile;

/**
 * 共有サーバー接続を処理する。
 */

public class Share extends Activity implements
        View.OnClickListener {

    /**
     * 接続回数カウント
     */

    static int tstCnt;

    /**
     * IP、ID、PASSWORD入力欄
     */

    static EditText[] ipe = new EditText[4];
    static EditText ide;
    static EditText pae;

    /**
     * 接続URLを組み立てるIP、ID、パスワード
     */

    String ip;
    Editable id;
    Editable pas;

    /**
     * ボタンなど
     */

    Button btok;
    Button ipst;
    Button log;

    /**
     * タイトルとメッセージ
     */

    static TextView titl;
    static TextView inf;

    /**
     * ライブラリオブジェクト
     */

    static SmbFile smbFile;

    /**
     * プログレスバー
     */

    static ProgressDialog prgDlg;

    /**
     * Number of replying addresses in ipad, written by the search thread and read by handler,
     * smbSet and onClick.
     */
    static int ipCnt;

    /**
     * Total progress steps, ipVal * 255 = 2295, matching the largest step ipSearch sends (8 * 255
     * + 255).
     */
    static int maxv;
    /**
     * volatile so the search thread sees the value set by the dialog's stop button.
     */
    static volatile boolean cancel;

    static final String cTest = "接続ﾃｽﾄ";

    static String ipNet = "192.168.";   //ip検索するネットワーク（第1・第2オクテット）
    /**
     * Capacity of ipad and rb; the search stops once this many hits are stored.
     */
    static int ipMax = 50;
    /**
     * Number of third-octet values scanned, 0 to 8, so 192.168.0.x through 192.168.8.x.
     */
    static int ipVal = 9;
    static String[] ipad = new String[ipMax];
    /**
     * True only after smbChk passed for the current inputs; OK then saves instead of testing
     * again.
     */
    static boolean okflg;
    static RadioButton[] rb = new RadioButton[ipMax];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share);

        btok = (Button) findViewById(R.id.OK);
        ipst = (Button) findViewById(R.id.ipStart);
        log = (Button) findViewById(R.id.Log);

        titl = (TextView) findViewById(R.id.Titl);
        inf = (TextView) findViewById(R.id.Inf);

        for (int i = 0; i < 4; i++) {
            // Looks up the views named Ip0 to Ip3 in package G.pack, in field order.
            int id = getResources().getIdentifier("Ip" + i,
                    "id", G.pack);
            ipe[i] = (EditText) findViewById(id);
        }

        ide = (EditText) findViewById(R.id.Id);
        pae = (EditText) findViewById(R.id.Pas);

        RadioGroup rg = (RadioGroup) findViewById(R.id.RG);

        for (int i = 0; i < ipMax; i++) {
            // Created hidden; smbSet makes the first ipCnt of them visible.
            rb[i] = new RadioButton(this, null, R.attr.RadioButtonStyle);
            rb[i].setOnClickListener(this);
            rb[i].setTextSize(15);
            rb[i].setVisibility(View.GONE);
            rg.addView(rb[i]);
        }

        titl.setText("共有フォルダ設定");
        okflg = false;   //前回の接続OKを持ち越さない

        // Lifting the StrictMode network check lets smbChk list the share on the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {   //接続ﾃｽﾄはUIスレッドで通信する
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        }

        boolean b = false;

        // If the Wi-Fi state cannot be read, b stays false and the disabled notice is shown.
        try {
            WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            b = wm.isWifiEnabled();
        } catch (Exception e) {
        }

        String notice = "";

        if (!b) {
            notice = "Wi-Fi接続が無効です。接続を確認してください。\n\n";
        }

        inf.setText(notice + "「ip検索」か「接続履歴」を押してください。\n");
        ipDsp("192.168.0.1");

        // Each field reports its own index, so ipFocus can check that field's text.
        ipe[0].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean b) {
                ipFocus(0, b);
            }
        });

        ipe[1].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean b) {
                ipFocus(1, b);
            }
        });

        ipe[2].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean b) {
                ipFocus(2, b);
            }
        });

        ipe[3].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean b) {
                ipFocus(3, b);
            }
        });
    }

    public void ipStart(View v) {
        inf.setText("共有ﾌｫﾙﾀﾞ一覧作成中！\n暫くお待ちください。");

        prgDlg = new ProgressDialog(this);
        prgDlg.setTitle("共有ﾌｫﾙﾀﾞ検索中…");
        prgDlg.setMessage("検索カウント");
        prgDlg.setIndeterminate(false);
        prgDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Example: 9 * 255 = 2295 steps; a step value of 520 shows as 520 * 100 / 2295 = 22%.
        maxv = ipVal * 255;
        prgDlg.setMax(maxv);
        prgDlg.incrementProgressBy(0);
        // Back cannot close the dialog; only the stop button, which sets cancel, or the end of the
        // search does.
        prgDlg.setCancelable(false);
        prgDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "検索中止！",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancel = true;
                    }
                }
        );

        prgDlg.show();
        // Reset before the thread starts so an earlier stop does not end this search at once.
        cancel = false;
        new Thread(new Runnable() {
            public void run() {
                ipSearch();
            }
        }).start();
    }

    //IP検索処理

    void ipSearch() {

        // Hits are written from index 0 again, replacing the previous search's entries.
        ipCnt = 0;

        for (int i = 0; i < ipVal; i++) {   //第3オクテットを変化させる（ipNetは固定）
            // Counts addresses since the last hit; a range ends after five misses in a row.
            int nodf = 0;

            for (int j = 1; j < 256; j++) {   //第4オクテットを変化させる

                // Example: a hit at j=3 sets nodf to 0, j=4 to j=8 miss (nodf 1 to 5), and j=9
                // makes it 6 and ends the range.
                if (++nodf > 5)   //5回続けて見つからなかったら次のレンジへ
                    break;

                String ip = ipNet + i + "." + j;

                DebugLog.log("ip検索中: " + ip);

                if (ping(0, ip)) {

                    // Limit and cancel are checked only when a reply arrives, and that reply is
                    // then not stored.
                    if (ipCnt >= ipMax || cancel)    //指定数リミット
                        break;

                    ipad[ipCnt++] = ip;
                    nodf = 0;
                }

                // Step value i * 255 + j, e.g. i=2, j=10 gives 520.
                handler.sendEmptyMessage(i * 255 + j);
            }

            // Ends the whole search; otherwise the next third octet is scanned.
            if (ipCnt >= ipMax || cancel)    //指定数リミット
                break;
        }

        // -1 tells handler the search has finished.
        handler.sendEmptyMessage(-1);   //終了カウント

    } //ipSearch()メソッド

    /**
     * 検索スレッドからの進捗をプログレスバーに反映する
     */

    static Handler handler = new Handler() {
        // what of 0 or more is a progress step; -1 ends the search.
        public void handleMessage(Message m) {

            if (m.what > -1) {

                prgDlg.setMessage("発見数: " + ipCnt + " ip   " + m.what
                        * 100 / maxv + "%完了");
                prgDlg.setProgress(m.what);

            } else {

                // Hits are shown as radio buttons; with none the user is asked to enter the
                // address by hand.
                if (ipCnt > 0)
                    smbSet();
                else
                    inf.setText("IP検索に失敗しました。\n手動でIP入力してください。");

                prgDlg.dismiss();
            }
        }
    };

    //見つかったIPｱﾄﾞﾚｽを表示する処理

    static void smbSet() {

        // getHostName may do a network lookup, which the relaxed policy allows on this thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            StrictMode.ThreadPolicy policy =
                    new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        for (int i = 0; i < ipCnt; i++) {

            // The host name is only logged; the button label is the address itself.
            String snm = "no-name";
            InetAddress addr;

            try {
                addr = InetAddress.getByName(ipad[i]);
                snm = addr.getHostName();   //ホスト名
            } catch (Exception e) {
            }

            DebugLog.log(i + " " + snm);
            rb[i].setText(ipad[i]);
            rb[i].setVisibility(View.VISIBLE);
        }

        inf.setText("共有ﾌｫﾙﾀﾞIPｱﾄﾞﾚｽを選択してください。");
    }

    @Override
    public void onClick(View v) {

        ipst.setVisibility(View.GONE); //まずはIP検索ボタンを消す
        log.setVisibility(View.GONE); //接続履歴を消す
        inf.setText("");
        okflg = false;
        tstCnt = 0;
        btok.setVisibility(View.GONE);

        int m = 0;

        // Finds the checked button; if none is checked the first hit is used.
        for (int i = 0; i < ipCnt; i++) {
            if (rb[i].isChecked()) {
                m = i;
                break;
            }
        }

        // Writes the address into the fields, where smbChk reads it through ipGet.
        ipDsp(ipad[m]);

        if (smbChk()) { //接続OKならOKボタン

            btok.setVisibility(View.VISIBLE);
            btok.setText("接 続");
            okflg = true;
        }
    }

    public void OK(View v) {

        // After a passed test this press saves and returns; otherwise it runs the test again.
        if (okflg) {

            /**
             * 既登録のデータがあれば削除して最新を登録する
             */

            if (G.Shcnt > 0) {   //登録数ゼロなら外す

                // Index of an entry with the same URL, removed by shifting later entries down so
                // the new record goes to the end. Example: Shcnt 3, match at 1, entry 2 moves to 1
                // and Shcnt becomes 2.
                int nop = -1;

                for (int i = 0; i < G.Shcnt; i++) {
                    if (smbFile.toString().equals(G.Shlg[i])) {
                        nop = i;
                        break;
                    }
                }

                if (nop > -1) {
                    G.Shcnt--;

                    for (int i = nop; i < G.Shcnt; i++) {
                        G.Shdt[i] = G.Shdt[i + 1];
                        G.Shlg[i] = G.Shlg[i + 1];
                    }
                }
            }

            /**
             * 登録数が20以上あれば一番古いものを消す
             */

            if (G.Shcnt >= G.Shmax) {

                // History is full: drops index 0, the oldest, by shifting the rest down one place.
                for (int i = 1; i < G.Shmax; i++) {
                    G.Shdt[i - 1] = G.Shdt[i];
                    G.Shlg[i - 1] = G.Shlg[i];
                }

                G.Shcnt = G.Shmax - 1;   //空きを作る
            }

            // Time.month is zero-based, hence month + 1 below.
            Time t = new Time();
            t.setToNow();

            // DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes the array from 日.
            int dnum = Calendar.getInstance().get(
                    Calendar.DAY_OF_WEEK) - 1; //現在の曜日を取得
            String dAy = new String[]{"日", "月", "火", "水", "木", "金", "土"}[dnum];
            // Gives a stamp such as "3/5(火) 9:07", with minutes padded to two digits.
            G.Shdt[G.Shcnt] = String.format("%d/%d(%s) %d:%02d",
                    t.month + 1, t.monthDay, dAy, t.hour, t.minute);

            G.Shlg[G.Shcnt] = smbFile.toString();

            G.Shcnt++;

            Intent intent = new Intent();
            // "" + smbFile gives the same toString text that was stored in Shlg.
            intent.putExtra("URL", "" + smbFile);
            setResult(Activity.RESULT_OK, intent);
            Close(null);
        } else { //接続テストへ

            if (smbChk()) { //接続OKならOKボタン

                btok.setVisibility(View.VISIBLE);
                btok.setText("接 続");
                okflg = true;
            } else {

                // Reads the current message so the attempt count can be appended.
                String stt = (String) inf.getText();

                tstCnt++;

                DebugLog.log("試行失敗 " + tstCnt);
                M.Ctoast("接続失敗しました。");

                // The count is shown from the second failed attempt on.
                if (tstCnt > 1)
                    stt = stt + "試行: " + tstCnt;

                inf.setText(stt);
            }
        }
    }

    /**
     * Opens CmLog in mode 2 only when history exists; the chosen entry returns in
     * onActivityResult.
     */
    public void Log(View v) {

        if (G.Shcnt > 0) {
            Intent intent = new Intent();
            intent.setClassName(G.pack, G.pack + ".CmLog");
            intent.putExtra("Mode", 2);
            startActivityForResult(intent, R.integer.LOG_REQUEST);
        } else
            M.Ctoast("接続履歴は在りません。");
    }

    //接続チェック処理

    boolean smbChk() {

        boolean f = true;

        ip = ipGet();

        id = ide.getText();
        pas = pae.getText();

        // Strings under 8 characters are rejected; four empty fields give "..." (3 characters).
        if (ip.length() < 8) {
            M.Ctoast("IPｱﾄﾞﾚｽ不正です。");
            return false;
        }

        // Rewrites the four fields from the joined string.
        ipDsp(ip);    //正規化

        // Cleared first so a failed construction leaves no earlier connection behind.
        smbFile = null;

        // Credentials pass through esc so a '@', ':' or '/' in them cannot split the URL, e.g.
        // "a@b" becomes "a%40b".
        String strUrl = G.smbStr + esc("" + id) + ":" + esc("" + pas) + "@" + ip + "/";

        try {
            smbFile = new SmbFile(strUrl);

        } catch (Exception e) {
            inf.setText("このｱﾄﾞﾚｽは使えません。");
            return false;
        }

        DebugLog.log(G.smbStr + ip + "/");   //ID・パスワードはログに出さない

        try {
            // Listing contacts the server; any failure, including refused login, goes to the catch
            // below.
            SmbFile smbs[] = smbFile.listFiles();
            int bn = smbs.length;

            // At most 10 entries are shown.
            if (bn > 10)
                bn = 10;   //最大10

            DebugLog.log(bn + " smb://" + ip + "/");
            String msg = "";

            for (int i = 0; i < bn; i++) {
                String snm = smbs[i].getName();

                if (!smbs[i].isFile())
                    snm = "FOLD：" + snm;
                msg = msg + (i + 1) + " " + snm + "\n";
            }

            // Drops the trailing newline after the last entry.
            if (bn > 0)
                msg = msg.substring(0, msg.length() - 1);
            inf.setText(msg);

        } catch (Exception e) {
            DebugLog.log("" + e);

            // Picks the credentials message when the exception text contains "password".
            if (("" + e).indexOf("password") > -1)
                inf.setText("ﾕｰｻﾞｰIDとﾊﾟｽﾜｰﾄﾞが必要です。");
            else
                inf.setText("このｱﾄﾞﾚｽは使えません。");

            // Shows the test button so the user can retry after changing the inputs.
            btok.setVisibility(View.VISIBLE);
            btok.setText(cTest);
            f = false;
        }

        return f;
    }

    public void Close(View v) {
        finish();
    }

    public void Help(View v) {
        Intent intent = new Intent();

        intent.setClassName(G.pack, G.pack
                + ".Help");
        intent.putExtra("ClassName", getClass().getName());
        startActivity(intent);
    }

    //ping実行

    public static boolean ping(int cd, String ip) {

        // cd 0 sends one ping with a 1-second deadline and returns true if it exits with 0; any
        // other cd runs nbtstat -R and always returns true.
        Process process = null;
        Runtime run = Runtime.getRuntime();

        try {
            if (cd == 0)
                process = run.exec("ping -c 1 -w 1 " + ip);
            else
                process = run.exec("nbtstat -R");

            // Blocks until the command exits so exitValue can be read; if exec throws, process
            // stays null and the result is false.
            process.waitFor();

        } catch (Exception e) {
            DebugLog.log(ip + " エラー！");
        }

        if (cd == 0) {

            boolean f = (process != null && process.exitValue() == 0);

            if (f) {
                // Only the first output line is read, for the log.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                String line = "";

                try {
                    line = reader.readLine();
                } catch (IOException e) {
                }

                DebugLog.log(line);
            }

            if (process != null)
                process.destroy();   //ストリームも閉じる
            return f;

        } else
            return true;
    }

    /**
     * Example: ':' becomes "%3A" and '%' becomes "%25", so Uri.decode in onActivityResult restores
     * the text.
     */
    static String esc(String s) {   //URLの区切り文字(% @ : / ? #)を%xxにする
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray())
            b.append("%@:/?#".indexOf(c) < 0 ? String.valueOf(c) : String.format("%%%02X", (int) c));
        return b.toString();
    }

    /**
     * Gaining focus hides search and history and clears okflg, so any edit needs a new test;
     * losing focus on an empty field only warns.
     */
    void ipFocus(int i, boolean flg) {

        if (flg) {   //編集開始
            btok.setVisibility(View.VISIBLE);
            btok.setText(cTest);
            ipst.setVisibility(View.GONE);
            log.setVisibility(View.GONE);
            okflg = false;
        } else {
            if (ipe[i].getText().length() > 0) { //終了かつ有効エントリ
                btok.setVisibility(View.VISIBLE);
                btok.setText(cTest);
                okflg = false;
            } else
                M.Ctoast("IPｱﾄﾞﾚｽを入力してください。");
        }
    }

    void ipDsp(String ip) { // IPアドレス文字列をEditText4つに分けて表示

        int cpr = 0;

        for (int i = 0; i < 4; i++) {
            String ipstr;
            int cpoi = ip.substring(cpr).indexOf('.');

            if (cpoi > -1)
                ipstr = ip.substring(cpr, cpr + cpoi);
            else
                ipstr = ip.substring(cpr);

            ipe[i].setText(ipstr);

            DebugLog.log(cpr + " " + cpoi + " " + ipstr);

            cpr += cpoi + 1;
        }
    }

    /**
     * Always adds three dots, so empty fields give empty parts such as "192.168..1".
     */
    String ipGet() { // IPアドレス文字列を4つのEditTextから連結して取得

        String ip = "";

        for (int i = 0; i < 4; i++) {
            ip += ipe[i].getText();

            if (i < 3)
                ip += '.';
        }

        return ip;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == R.integer.LOG_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {
                // Pos counts from the newest entry: Pos 0 reads index Shcnt - 1.
                int npos = data.getIntExtra("Pos", 0);
                String urlt = G.Shlg[G.Shcnt - npos - 1];

                int npo1 = urlt.indexOf('@');   //第一ポジション
                int flsh = urlt.lastIndexOf('/');   //末尾スラッシュ
                String ipar = urlt.substring(npo1 + 1, flsh < 0 ? urlt.length() : flsh);

                ipDsp(ipar);   //ipアドレスがセットされる

                int npo2 = urlt.indexOf("//");   //第二ポジション
                int npo3 = urlt.lastIndexOf(':');   //第三ポジション

                // Uri.decode turns esc's %xx codes back into characters.
                if (npo2 > -1)
                    ide.setText(Uri.decode(urlt.substring(npo2 + 2, npo3)));   //ユーザーID入力
                pae.setText(Uri.decode(urlt.substring(npo3 + 1, npo1))); //ﾊﾟｽﾜｰﾄﾞ入力

                btok.setText(cTest);
                btok.setVisibility(View.VISIBLE);
                ipst.setVisibility(View.GONE);
                inf.setText("「接続ﾃｽﾄ」ﾎﾞﾀﾝで有効判定してください。");
                // A history entry must pass the test again before it can be saved.
                okflg = false;
            } else
                titl.setText("履歴未選択 " + G.Shcnt);
        }
    }
}
