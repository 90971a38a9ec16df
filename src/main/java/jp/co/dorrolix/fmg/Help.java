/*
 * Shows HTML help pages bundled in the app's assets in a WebView, choosing the first page from the
 * extras of the launching intent. The 1-based static page indexes the parallel arrays cNames and
 * hTitles. setPage turns page into an asset path, and onPageFinished maps each loaded asset URL
 * back to page through urlPage. The header text and button label then follow pgtlDsp. The font
 * size lives in G.hfsz, kept within minsz..maxsz, and is changed by buttons or a two-finger pinch.
 */
package jp.co.dorrolix.fmg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class Help extends Activity {
	
	WebView web = null;                      // Web view
	static WebSettings webset;               // Web View Settings

	static final int defsz = 17;
	static final int minsz = 12;
	static final int maxsz = 24;
	static final String fold = "file:///android_asset/";
	
	/**
	 * Each entry is matched against the caller's simple class name, and its lowercase form is the
	 * asset file's base name; the order must match hTitles.
	 */
	static final String[] cNames = {
		"M",
		"Fsel2Pane",
		"Share",
		"Fsear",
	};

	static final String[] hTitles = {
		"概 要",
		"ﾌｧｲﾙ管理",
		"共有ﾌｫﾙﾀﾞ",
		"ﾌｧｲﾙ検索",
	};
	
	static long hptime;
	static int page;
	final static int pgmax = 4;
	TextView pgv, title;
	Button botn;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		if (!G.stbd) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	    pgv = (TextView)findViewById(R.id.Page);
	    botn = (Button)findViewById(R.id.Botn);
	    title = (TextView)findViewById(R.id.Title);
         
	    web = (WebView)findViewById(R.id.webview);
	    web.clearCache(true);
	    web.setBackgroundColor(0xffebf3ee);
	    webset = web.getSettings();
		// A stored size outside 12..24, such as 0, is reset to 17 before it is applied.
		if (G.hfsz < minsz || maxsz < G.hfsz) G.hfsz = defsz;
 		webset.setDefaultFontSize(G.hfsz);
 		
		Intent intent = getIntent();
		String fn = intent.getStringExtra("ClassName");
		// The simple name is taken after the last dot, so "jp.co.dorrolix.fmg.Share" gives "Share"
		// and page 3; names not in cNames fall back to page 1.
		if (fn != null && fn.length() > 5) {
			String cn = fn.substring(fn.lastIndexOf('.') + 1);
			if ( !cn.equals("Help") ) {
				page = 1;
				for ( int idx = 0; idx < pgmax; idx++ ) {
					if (cn.equals(cNames[idx])) {
						page = idx + 1;
						break;
					}
				}
			} else {
				page = intent.getIntExtra("HelpPage", 1);
			}
		} else {
			// Without a usable ClassName, this branch expects a HelpName extra holding one of the
			// cNames entries.
			String pn = intent.getStringExtra("HelpName");
			page = 1;
			for ( int idx = 0; idx < pgmax; idx++ ) {
				if (pn.equals(cNames[idx])) {
					page = idx + 1;
					break;
				}
			}
		}
		setPage();
    	hptime = System.currentTimeMillis();

    	activity = this;
		web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
            	DebugLog.log(url);
            	// Returning true stops the WebView loading web links itself: Play store URLs go to
            	// an ACTION_VIEW intent, and other links go to the app's Web activity with the URL
            	// as an extra.
            	if (url.startsWith("http:") || url.startsWith("https:") ) {
	            	web.stopLoading();
	            	Intent intent;
	            	if (url.indexOf("play.google") < 0) {
	            		intent = new Intent();
	            		intent.setClassName(G.pack, G.pack + ".Web");
	            		intent.putExtra("URL", url);
	            	} else {
	            		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            	}
					startActivity(intent);
					return true;
            	}
                return super.shouldOverrideUrlLoading(view, url);
            }
            @Override
            public void onPageFinished( WebView view, String url ) {
                // ページの描画完了時に呼ばれる
                // 引数:urlには表示させたurlが通知される
            	Help.this.setProgressBarIndeterminateVisibility(false);
                // Only asset pages update the page counter and title.
                if (url.startsWith("http:") || url.startsWith("https:") ) return;
                urlPage(url);
                
        	   	// G.welflg is cleared so the guidance runs once; guidf makes back presses ignored
        	   	// until delayFunc2 runs, which is 3000 ms + 2500 ms after the page finished
        	   	// loading.
        	   	if (G.welflg) {
        	   		G.welflg = false;
        	   		guidf = true;
        	   		new Handler().postDelayed(delayFunc, wait[0]);
        	   	}
            }
        });
		
    }
	
	static boolean guidf = false;
	private final Runnable delayFunc = new Runnable() {
		@Override
		public void run() {
			Menu(null);
			new Handler().postDelayed(delayFunc2, wait[1]);
		}
	};
	
	Activity activity;
	private final Runnable delayFunc2 = new Runnable() {
		@Override
		public void run() {
			guidf = false;
			M.mesgDB(activity, "これは操作説明(ﾍﾙﾌﾟ)です。操作説明は各画面に在る「ﾍﾙﾌﾟ」ﾎﾞﾀﾝから表示出来ます。"
					+ "\n\n「構成索引」を始め、書体(ﾌｫﾝﾄ)など長文執筆の支援機能が在ります。快適な執筆環境実現の為、是非、お読みください。"
					+ "\n\n表示されているのはﾍﾙﾌﾟの目次です。"
					+ "\n「戻る」ﾎﾞﾀﾝで最初の画面が出ます。");
		}
	};
	static int [] wait = {3000, 2500, 2000};
	
	void setPage() {
		String fn = fold + cNames[page - 1].toLowerCase() + ".htm";
		DebugLog.log(page + " " + fn);
        web.loadUrl(fn);
	}
	
	void	urlPage(String url) {
		// The base name lies between the last slash and the last dot, so ".../share.htm" gives
		// "share" and page 3; helps.htm matches no entry and leaves page and header unchanged.
		int un = url.lastIndexOf("/") + 1;
		int dot = url.lastIndexOf(".");
		String cn = url.substring(un, dot);
		for ( int idx = 0; idx < pgmax; idx++ ) {
			if (cn.equals(cNames[idx].toLowerCase())) {
				page = idx + 1;
				pgtlDsp();
				return;
			}
		}
	}

	void	pgtlDsp()
	{
		pgv.setText("操作説明 " + page + " /" + pgmax);
		title.setText(" " + hTitles[page - 1]);
		String[] bmsg = {
			"概要ﾍﾟｰｼﾞ",
			"下部ﾎﾞﾀﾝ説明",
		};
		// On the overview page the button offers the button-section jump; on every other page it
		// offers the overview.
		botn.setText( bmsg[ page <= 1 ? 1 : 0 ] );
	}

	public void LARGE(View view)
	{
		if (G.hfsz < maxsz) {
			G.hfsz++;
	 		webset.setDefaultFontSize(G.hfsz);
		}
	}
	
	public void LITTLE(View view)
	{
		if (G.hfsz > minsz) {
			G.hfsz--;
	 		webset.setDefaultFontSize(G.hfsz);
		}
	}
	
	public void GoBack(View view)
	{
		web.goBack();
	}
	
	public void GoForw(View view)
	{
		web.goForward();
	}
	
	public void Down(View view)
	{
		// Wraps around, so 1 goes to 4, and Up sends 4 to 1.
		if (--page < 1) page = pgmax;
		setPage();
	}
	
	public void Up(View view)
	{
		if (++page > pgmax) page = 1;
		setPage();
		web.clearCache(true);
	}

	public void Menu(View view)
	{
		String fn = fold + "helps.htm";
		web.loadUrl(fn);
	}

	public void Close(View view)
	{
		finish();
	}

	@Override
	public void onBackPressed() {
		// Otherwise the WebView steps back, and then super closes the activity.
		if (guidf) return;
		web.goBack();
		super.onBackPressed();
	}
	
	//--------------------------------------------------------
	// Jump to the overview page, or to its button section
	// when the overview is already shown
	//--------------------------------------------------------
	public void        Botn(View view)
	{
		if (page > 1) {
    		String fn = fold + "m.htm";
    		web.loadUrl(fn);
		} else {
    		// On page 1, m.htm is loaded first, and then the "#botn" anchor inside it.
    		web.loadUrl(fold + "m.htm");
    		String fn = fold + "m.htm" + "#botn";
    		web.loadUrl(fn);
		}
	}
	
	private int[] xp = new int[2], yp = new int[2];
	int fsdis;
	boolean multi = false;
	@Override
	public  boolean dispatchTouchEvent(MotionEvent event)
	{
		boolean resizf = false;
		
		// Pinch: the gap between the two fingers is recorded when the second finger goes down.
		// While two pointers move, a change of at least 50 px changes the size by one step and
		// resets the baseline. For example, a baseline of 200 and a gap of 260 give +1 and a new
		// baseline of 260.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:               // タッチパネルにもう一本指を押した
			for (int idx = 0; idx < 2; idx++) {
				xp[idx] = (int)event.getX(idx);
				yp[idx] = (int)event.getY(idx);
			}
			int xd = xp[0] - xp[1], yd = yp[0] - yp[1];
			fsdis = (int)Math.sqrt(xd * xd + yd * yd);
			multi = true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			// Only the last finger lifting ends pinch mode; ACTION_POINTER_UP leaves it set.
			multi = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// 取り合えずシングルタッチは無視
			if (multi) {
				int pcnt = event.getPointerCount();
				if (pcnt != 2) break;
				for (int idx = 0; idx < pcnt; idx++) {
					xp[idx] = (int)event.getX(idx);
					yp[idx] = (int)event.getY(idx);
				}
				xd = xp[0] - xp[1]; yd = yp[0] - yp[1];
				int dis = (int)Math.sqrt(xd * xd + yd * yd);
				int step = dis - fsdis;
				if (Math.abs(step) < 50) break;
				if (step > 0 && G.hfsz < maxsz) {
					G.hfsz++;
					resizf = true;
				}
				if (step < 0 && G.hfsz > minsz) {
					G.hfsz--;
					resizf = true;
				}
				if (resizf) {
					fsdis = dis;
			 		webset.setDefaultFontSize(G.hfsz);
				}
			}
			break;
		}
		
		// Every event still reaches the normal dispatch, so the WebView scrolls and taps as usual.
		return super.dispatchTouchEvent(event);
	}
}
