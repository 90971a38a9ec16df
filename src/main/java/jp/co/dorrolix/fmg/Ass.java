/*
 * Takes text shared through a SEND intent, splits it into a link and a title, and hands both to
 * the Fsel2Pane activity as the extras AssTxt and AssTtl. If a subject is given or the text
 * carries a title, the hand-off happens at once in onCreate. Otherwise the link is loaded into the
 * WebView, and onPageFinished reads the page title before handing off, so txt and first are shared
 * with that callback.
 */
package jp.co.dorrolix.fmg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class Ass extends Activity {
	final String YouTubeDataAPIv3 ="YOUR_YOUTUBE_API_KEY";
	private static final String ACTION_SEND = "android.intent.action.SEND";
	WebView web = null;
	String txt= null;
	/**
	 * Lets a youtu.be link be rewritten and reloaded only once; the next finished load hands off
	 * instead.
	 */
	boolean first = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
        DebugLog.log("Ass Start!");
		new M().init_proc(this);
		web = (WebView)findViewById(R.id.webview);
		web.clearCache(true);

        Intent intent = getIntent();
        String action = intent.getAction();
        DebugLog.log("" + action);
        
        if (ACTION_SEND.equals(action)) {
        	String title;
	        Bundle extras = intent.getExtras();
	        DebugLog.log( "" + extras);
	        if (extras != null) {
	        	CharSequence charSequence = extras.getCharSequence(Intent.EXTRA_TEXT);
	        	DebugLog.log( "" + charSequence);
	            if (charSequence != null) {
		        	if(checkPermission() == true){
						txt = charSequence.toString();
						DebugLog.log( "" + txt);
						charSequence = extras.getCharSequence(Intent.EXTRA_SUBJECT);
						DebugLog.log( "" + charSequence);
						if(charSequence != null){
							title = charSequence.toString();
						}else{
							int s;
							if((s = txt.indexOf("http")) > 0){
								title = txt.substring(0,s-1);
								txt = txt.substring(s);
								DebugLog.log(txt + "\n" + title);
							}else
								title = "";
						}
						// An empty title means the page must be loaded so its title can be read.
						if(title.length() > 0){
							DebugLog.log(txt + "\n" + title);
							Intent in = new Intent();
					        String me = getPackageName();
							in.setClassName(me, me + ".Fsel2Pane");
							in.putExtra("AssTxt", txt);
							in.putExtra("AssTtl", title);
							startActivity(in);
							finish();
							return;
						}else{
							first = true;
							DebugLog.log( "" + txt);
				            web.loadUrl(txt);
						}
					}else{
						Toast.makeText(getApplicationContext(), "『簡単管理ファイル』の\nパーミッションが未設定です。\n起動して設定してください。", Toast.LENGTH_LONG).show();
					}
		        }
	        }
        }
		if(txt == null)	finish();	// a page that loads for its title keeps Ass open until it hands on
        
		web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                setProgressBarIndeterminateVisibility(false);
                String title = null;
        		// Tries getTitle up to ten times and sleeps 100 ms after each of the first nine
        		// misses, about 0.9 s in all. It then shows a toast and returns without finishing.
        		for(int i = 1;; i++){
        			title = web.getTitle();
        			if(title != null){
        				break;
        			}else if(i < 10){
        				try {Thread.sleep(100);} catch (InterruptedException e) {}
        			}else{
                        Toast.makeText(getApplicationContext(), "ページタイトルの\n取得に失敗しました。\nもう一度操作してください。", Toast.LENGTH_LONG).show();
        				return;
        			}
        		}
                DebugLog.log(first + " " + txt + "\n" + title);

                if(first && txt.indexOf("youtu.be") > -1){
                	String s = txt.replace("youtu.be", "www.youtube.com/embed");
            		first = false;
        			web.loadUrl(s);
                }else{
					Intent intent = new Intent();
					String me = getPackageName();
					intent.setClassName(me, me + ".Fsel2Pane");
                    intent.putExtra("AssTxt", txt);
                    intent.putExtra("AssTtl", title);
                    DebugLog.log( title + "\n" + txt);
                    startActivity(intent);
                    finish();
                }
            }
        });
	}
	/**
	 * Only checks whether external storage write access is already granted and never requests it.
	 * A false result leaves txt null, so onCreate finishes.
	 */
	public boolean checkPermission() {
		// パーミッション取得
		int permissionCheck = ActivityCompat.checkSelfPermission(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// パーミッション確認
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			return true;
		}else{
			return false;
		}
	}
}
