/*
 * Shows the URL from the "URL" extra in a WebView with JavaScript on, keeping the default font
 * size G.hfsz between 7 and 18 through buttons or a two-finger pinch. Downloads go to another app
 * as a view intent. On closing or backing out of the first page, the seconds since hptime are
 * added to G.hpSec.
 */
package jp.co.dorrolix.fmg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * 渡されたURLをWebViewで表示する。
 */

public class Web extends Activity {

    /**
     * WEBオブジェクト
     */

    WebView web = null;
    static WebSettings webset;
    TextView urlt;

    static final int minsz = 7, defsz = 12, maxsz = 18;

    /**
     * Set when a second finger goes down; fsdis is then the reference distance between the two
     * fingers.
     */
    boolean multi = false;   //マルチタッチ
    int fsdis;   //２点間距離

    static long hptime;   //経過時間記録用

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Fullscreen is set before the content view is created, only when G.stbd is false.
        if (!G.stbd)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  //全画面フラグ

        super.onCreate(savedInstanceState);

        setContentView(R.layout.web);

        urlt = (TextView) findViewById(R.id.Url);
        web = (WebView) findViewById(R.id.webview);

        webset = web.getSettings();
        webset.setJavaScriptEnabled(true);

        web.setVerticalScrollbarOverlay(true);
        web.clearCache(true);

        // A stored size outside 7 to 18 falls back to 12.
        if (G.hfsz < minsz || maxsz < G.hfsz)
            G.hfsz = defsz;

        webset.setDefaultFontSize(G.hfsz);

        String url = getIntent().getStringExtra("URL");
        urlt.setText(url);

        web.loadUrl(url);

        // An empty client keeps link loads inside this WebView instead of opening another app.
        web.setWebViewClient(new WebViewClient() {});

        web.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Hands the download URL and MIME type to any app that can view it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                startActivity(i);
            }
        });
    }

    public void LARGE(View v) {

        if (G.hfsz < maxsz) {
            G.hfsz++;
            webset.setDefaultFontSize(G.hfsz);
        }
    }

    public void LITTLE(View v) {

        if (G.hfsz > minsz) {
            G.hfsz--;
            webset.setDefaultFontSize(G.hfsz);
        }
    }

    public void GoBack(View v) {
        web.goBack();
    }

    public void GoForw(View v) {
        web.goForward();
    }

    public void Close(View v) {

        opSecSave();   //スクリーン経過時間保存

        finish();
    }

    /**
     * 戻れるページがあればWebView内で戻る。
     */

    @Override
    public void onBackPressed() {

        if (web.canGoBack())
            web.goBack();
        else {

            opSecSave();   //スクリーン経過時間保存
            super.onBackPressed();
        }
    }

    void opSecSave() {   //スクリーン経過時間保存

        // Whole seconds only: 90500 ms adds 90.
        G.hpSec = (int) (G.hpSec + (System.currentTimeMillis() - hptime) / 1000L);
        G.welflg = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        int xdt[] = new int[2];
        int ydt[] = new int[2];

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {

            // Reference distance between the first two fingers.
            case MotionEvent.ACTION_POINTER_DOWN: // ２点目のタッチ開始

                for (int i = 0; i < 2; i++) {
                    xdt[i] = (int) ev.getX(i);
                    ydt[i] = (int) ev.getY(i);
                }

                int dfx = xdt[0] - xdt[1];
                int dfy = ydt[0] - ydt[1];

                fsdis = (int) Math.sqrt(dfx * dfx + dfy * dfy);
                multi = true;

                break;

            // Only the last finger lifting ends the pinch.
            case MotionEvent.ACTION_UP:
                multi = false;
                break;

            case MotionEvent.ACTION_MOVE:

                if (multi) {

                    int cn = ev.getPointerCount();

                    if (cn == 2) {

                        for (int i = 0; i < cn; i++) {

                            xdt[i] = (int) ev.getX(i);
                            ydt[i] = (int) ev.getY(i);
                        }

                        int xdiff = xdt[0] - xdt[1];
                        int ydiff = ydt[0] - ydt[1];

                        int dis = (int) Math.sqrt(xdiff * xdiff + ydiff
                                * ydiff);
                        int dis2 = dis - fsdis;

                        // 50-pixel dead zone. Example: reference 200, fingers at 260 gives +1 and
                        // reference 260; at 290 the change of 30 does nothing.
                        if (Math.abs(dis2) < 50)
                            break;

                        boolean flg = false;

                        if (dis2 > 0)
                            if (G.hfsz < maxsz) {
                                G.hfsz++;
                                flg = true;
                            }

                        if (dis2 < 0)
                            if (G.hfsz > minsz) {
                                G.hfsz--;
                                flg = true;
                            }

                        // The reference moves only when the size changed, so at a limit the
                        // distance keeps being measured from the old point.
                        if (flg) {
                            fsdis = dis;
                            webset.setDefaultFontSize(G.hfsz);
                        }
                    }
                }
        }

        // Every event still goes on to the views, so the page scrolls as normal.
        return super.dispatchTouchEvent(ev);
    }
}
