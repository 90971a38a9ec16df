/*
 * Start-up activity: on first creation it fills shared G state (storage roots, package name, dpi,
 * toast view) and checks for a saved unlock key file; if none exists, it compares wall-clock and
 * uptime deltas with saved values to detect clock changes. On first window focus it either opens
 * the two-pane screen or shows a dialog whose result leads to the system storage-permission
 * request. After a touch, rotation or activity result, mainDsp draws the info layout, and the
 * radio choice found there is copied into G.mnMg on pause. Teardown releases billing, adds
 * unlicensed running seconds and saves globals. Static helpers (buffer index, dialog launchers,
 * custom toast, number formatting, keep-screen-on) build their intents from G.pack.
 */
package jp.co.dorrolix.fmg;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

// 起動画面

public class M extends Activity {
	static int savedMenuMode;
	static ActivityManager actManager;
	static String scrSize;
	/**
	 * Static, but onCreate resets it to false, so the permission branch in onWindowFocusChanged
	 * runs once per created activity.
	 */
	static boolean permissionChecked;

	/**
	 * Set only on a fresh start; used as the context for billing, toasts and Ctoast.
	 */
	public static Activity acg;

	@Override
	public void onCreate(Bundle icicle) {
		// Full screen unless G.stbd; the flag is added before the content view is set.
		if (! G.stbd)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(icicle);
		setContentView(R.layout.pre_m);

		// Init and billing setup run only when no object was retained from a previous instance.
		if (getLastNonConfigurationInstance() == null) {
			acg = M.this;
			init_proc(acg);

			Bill.SetUp(acg);
		}
		permissionChecked = false;
	}

	CheckBox dual;
	/**
	 * Bound in mainDsp to views Brd80..Brd83; stays null until then, which onPause relies on.
	 */
	RadioButton brd8[] = new RadioButton[4];

	public void Bill(View v) {
		DebugLog.log("Bill -------------------------------");
		// KeySave(false) runs only when Buy reports true.
		if (Bill.Buy(acg))
			Bill.KeySave(acg, false);
	}

	private final int REQUEST_PERMISSION = 1000;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Granted permission opens the two-pane screen directly; otherwise the dialog's return
		// (YESNO_REQUEST) calls requestPermission from onActivityResult. Later focus changes only
		// hide the warning and buy button when licensed.
		if (! permissionChecked) {
			if (checkPermission()) {
				Intent intent = new Intent();
				intent.setClassName(G.pack, G.pack + ".Fsel2Pane");
				startActivityForResult(intent, 0);
			} else {
				String mesg = "お願い。\n本アプリはストレージのフォルダを操作します。\n" +
						      "Android6.0以降、フォルダ操作にあたって、インストール後にもユーザの許諾が必要となりました。\n" +
						      "\n" +
						      "次に開くシステムの画面で、アクセス「許可」をタップしてください。\n";
				yesDB(acg, 0, mesg);
			}
			permissionChecked = true;
		} else {
			if (G.free) {
				TextView text = (TextView)findViewById(R.id.Warn);
				Button button = (Button) findViewById(R.id.Bill);

				// These views exist only in layout m, so they are null before mainDsp has run.
				if (text != null && button != null) {
					text.setVisibility(View.GONE);
					button.setVisibility(View.GONE);
				}
			}
		}
	}

	public boolean checkPermission() {
		DebugLog.log("checkPermission()");
		// Checks write permission despite the variable name.
		int readPermissionCheck = ActivityCompat.checkSelfPermission(this,
																	 Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return (readPermissionCheck == PackageManager.PERMISSION_GRANTED);
	}

	private void requestPermission() {
		DebugLog.log("REQUEST_PERMISSION：" + checkPermission());
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ActivityCompat.requestPermissions(this,
											  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											  REQUEST_PERMISSION);
		} else {
			ActivityCompat.requestPermissions(this,
											  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											  REQUEST_PERMISSION);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds layout m, so dual and brd8 are rebound from G values after rotation.
		mainDsp();
		switch (newConfig.orientation) {
			case 0:	// 不定
				break;
			case 1:	// 縦
				break;
			case 2:	// 横
				break;
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN opens the screen; returning true consumes every event so move and up do
		// not trigger again.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			Intent intent = new Intent();
			intent.setClassName(G.pack, G.pack + ".Fsel2Pane");
			startActivityForResult(intent, 0);
		}
		return true;
	}

	public void Dual(View v) {
		// dual is valid only after mainDsp has bound it.
		G.mng2p = dual.isChecked();
	}

	// 検索画面起動
	public void Search(View v) {
		Intent intent = new Intent();
		intent.setClassName(G.pack, G.pack + ".Fsear");
		startActivity(intent);
	}

	// Webサイト表示
	public void WebSite(View v) {
		Intent intent = new Intent();
		intent.setClassName(G.pack, G.pack + ".Web");
		intent.putExtra("URL", "http://www.vendor.example/sys/android.htm");
		startActivity(intent);
	}

	// ＨＥＬＰ起動
	public void Help(View v) {
		Intent intent = new Intent();
		intent.setClassName(G.pack, G.pack + ".Help");
		intent.putExtra("ClassName", getClass().getName());
		startActivity(intent);
	}

	// 現状は変換せず第2引数をそのまま返す
	static String zipOpe(String a, String b) {
		return b;
	}

	public void Close(View v) {
		finish();
	}

	@Override
	public void onBackPressed() { Close(null); }

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Any return from the dialog triggers the system request, whatever the result code.
		if (requestCode == R.integer.YESNO_REQUEST) {	// 許可画面からの戻り時
			requestPermission();
		} else
		if (requestCode == R.integer.BILL_REQUEST) {
			String mesg;
			int	    responseCode  = intent.getIntExtra("RESPONSE_CODE", 0);
			String  purchaseData  = intent.getStringExtra("INAPP_PURCHASE_DATA");
			// The purchase JSON must contain productId; a parse failure shows a toast and skips
			// KeySave.
			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					Toast.makeText(acg,
									"購入成功!",
									Toast.LENGTH_LONG).show();
				    Bill.KeySave(acg, true);	// 暗号鍵の保存
				}
				catch (JSONException e) {
					mesg = "Failed to parse purchase data.";
					Toast.makeText(acg, mesg, Toast.LENGTH_LONG).show();
				}
			} else
				Ctoast("購入は完了しませんでした。");
		}

		// Runs after every result, replacing pre_m with layout m.
		mainDsp();
	}

	@Override
	public void onPause() {
		super.onPause();

		// brd8[0] is null until mainDsp runs; otherwise the index of the first checked button is
		// stored.
		if (brd8[0] == null)	// 初回はスキップ
			return;
		// RadioButton値を保存
		for (int i = 0; i < brd8.length; i++)
			if (brd8[i].isChecked()) {
				G.mnMg = i;
				break;
			}
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();

		DebugLog.log("アプリ内課金解放");
		// Billing is released before exit_proc adds running time and saves globals.
		Bill.ShutDown(acg);
		exit_proc(acg);
	}

	void mainDsp() {
		setContentView(R.layout.m);

		TextView	cm 	  = (TextView) findViewById(R.id.Cm);
		TextView	ver   = (TextView) findViewById(R.id.Ver);
		TextView	inf   = (TextView) findViewById(R.id.Inf);

		dual = (CheckBox) findViewById(R.id.Dual);
    	dual.setChecked(G.mng2p);

    	for (int id = 0; id < brd8.length; id++) {
    		String resName = "Brd8" + id;
			// IDs are resolved by name, e.g. index 2 looks up "Brd82"; the next line then requires
			// G.mnMg in 0..3.
			int resid = getResources().getIdentifier(resName, "id", G.pack);
			brd8[id] = (RadioButton) findViewById(resid);
    	}
    	brd8[G.mnMg].setChecked(true);

		String mesg = "";

		mesg = "弊社Acmeでは縦書執筆アプリ<br>『<font color=\"#008080\"><b>原稿作文</b></font>』も開発・販売しております。<br>" +
			   "GoogleまたはAmazonｽﾄｱからｲﾝｽﾄｰﾙしてお試しください。";
		cm.setText(Html.fromHtml(mesg));

		// verName is static; if the package lookup fails, the label reads "ver. - 0".
		verName = ""; int verCode = 0;
		PackageManager pm = getPackageManager();
		PackageInfo	   pk;
		try {
			pk = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			verName = pk.versionName;
			verCode	= pk.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ver.setText("ver." + verName + " - " + verCode);

		mesg = "本ｱﾌﾟﾘは出来るだけ簡単にﾌｧｲﾙとﾌｫﾙﾀﾞを管理する目的で開発しており、殆どの機能は直感的に操作出来る様に設計されています。<br>例外は「<font color=\"#008080\"><b>PCの共有ﾌｫﾙﾀﾞ</b></font>」機能です。Wi-FiのIP設定などの独自の手順が必要ですので、詳細はﾍﾙﾌﾟをご覧ください。<br>「<font color=\"#008080\"><b>ｱﾌﾟﾘ起動</b></font>」で各種ﾄﾞｷｭﾒﾝﾄのｲﾝﾃﾝﾄ(関連付け)起動が出来ます。<br>他ｱﾌﾟﾘからのﾌﾟﾚｰﾝﾃｷｽﾄ「<font color=\"#008080\"><b>共有受信</b></font>」機能が在ります。詳細はﾍﾙﾌﾟをどうぞ。<br><br><font color=\"#008080\"><b>本画面のﾀｯﾌﾟ</b></font>でﾌｧｲﾙ管理画面に移ります。";

		inf.setText(Html.fromHtml(mesg));
	}

	/* 起動・終了処理
	 */
	public void init_proc(Activity from) {
		// Globals are initialised here only when G.welflg is false.
		Globals g = (Globals) from.getApplication();

		if (! G.welflg)
			g.GlobalsAllInit(-1);

		// メモリ上初期化していない変数を設定
		G.dpi = (int) (160 * from.getResources().getDisplayMetrics().density);
		G.pack = from.getPackageName();
		G.wake = System.currentTimeMillis();

		// A trailing slash is trimmed so later path joins do not double it.
		G.rT[0] = Environment.getExternalStorageDirectory().toString();
		if (G.rT[0].endsWith("/"))
			G.rT[0] = G.rT[0].substring(0, G.rT[0].length() - 1);

		G.rT[1] = Sd.getSdCardPath(from);
		if (G.rT[1].endsWith("/"))
			G.rT[1] = G.rT[1].substring(0, G.rT[1].length() - 1);

		G.rT[2] = G.share;

		DebugLog.log("\n" +
				G.rN[0] + G.rT[0] + "\n" +
				G.rN[1] + G.rT[1] + "\n" +
				G.rN[2] + G.rT[2]);

		// Inflated once here; Ctoast does nothing until CtText is set.
		CtLayout = from.getLayoutInflater().inflate(R.layout.toast, null);
		CtText   = (TextView) CtLayout.findViewById(R.id.text);

		//---- 保存値を元にライセンスチェック
		G.free = false;
		String androidID = Settings.Secure.getString(from.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidID == null)
			return;
		String kline = Bill.enCrypt(androidID, 11);
		File key = new File(G.keypath + kline);
		if (key.exists()) {
			G.free = true;
			DebugLog.log("解除キー存在 " + G.keypath);
		} else {	// 鍵なし処理（無料 ; 環境異常チェック）
		// 現状において：システム時間と経過時間比較(OSへの依存)。
		// フリーズや端末次第では修正や別方法が必要。
		long dd = System.currentTimeMillis() / 1000;
		// dd is wall-clock seconds minus a fixed offset and wake is seconds since boot; between
		// two starts both should grow equally. Example: saved dDayS=1000, dDayC=500, now dd=1100,
		// wake=600 gives 100-100=0 and passes; after a reboot wake=50 gives |100-(-450)|=550 ≥ 20
		// and shows the warning. Both saved values must be at least 1 for the check to apply.
		dd -= 1554768000L;
		long wake = SystemClock.elapsedRealtime() / 1000;	// 起動時からの経過時間
		DebugLog.log(dd + " - " + G.dDayS + " = " + (dd-G.dDayS) + " ------------");
		DebugLog.log(wake + " - " + G.dDayC + " = " + (wake-G.dDayC) + " ------------");
		Calendar cal = Calendar.getInstance();
		int d = cal.get(Calendar.DATE);
		if ((G.dDayS >= 1 && G.dDayC >= 1) && Math.abs((dd - G.dDayS) - (wake - G.dDayC)) >= 20) {/*時間不正*/
			String mesg =
			"端末の日時が変更されているか、端末が再起動されています。\n" +
			"この状態では、正常な制限ｸﾘｱ処理が出来ません。\n" +
			"ｱﾌﾟﾘを初期化するか再ｲﾝｽﾄｰﾙしてください。\n" + 
			"\n" +
			"cntS：" + dd + " - "+ G.dDayS + " = " + (dd-G.dDayS) + "\n" +
			"cntC：" + wake + " - "+ G.dDayC + " = " + (wake-G.dDayC);
			mesgDB(from, mesg);
			// Saved values are re-based to now so the next start compares against this moment.
			G.dDayS = dd; G.dDayC = wake; G.dDay = d;
		} else {
			G.dDayS = dd; G.dDayC = wake;
			// Only the day of month is compared; a change resets the daily counter dSec.
			if (G.dDay != d) {/*日付変更*/
				DebugLog.log(G.dDay + " → " + d + " ------------");
				G.dSec = 0;
				G.dDay = d;
			}
		}
		}
	}
	public void exit_proc(Activity from) {
		//---- 動作時間を保存（無料時のみ）
		if (! G.free) {
			// Adds the seconds since G.wake, set in init_proc, while unlicensed.
			G.dSec += (int) ((System.currentTimeMillis() - G.wake) / 1000);
		}
		Globals g = (Globals) from.getApplication();
		g.GlobalsAllSave(-1);
	}

	/**
	 *  テキストバッファ切り替え
	 */
	public static StringBuffer tbf() {
		// ti picks G.v when G.Dtx is set, else 0, so with Dtx off every caller shares buffer 0.
		return G.tbf[ti()];
	}

	public static StringBuffer tbf(int id) {
		return G.tbf[ti(id)];
	}

	public static void tbf(StringBuffer b) {
		G.tbf[ti()] = b;
	}

	/**
	 * @return Dtxフラグを加味した、現在のテキストバッファのインデックス.
	 */
	public static int ti() {
		return G.Dtx ? G.v : 0;
	}
	/**
	 * Dtxフラグを加味した、指定IDのテキストバッファのインデックス.
	 */
	public static int ti(int id) {
		return G.Dtx ? id : 0;
	}

	/**
	 * @return ComponentName から最後の部分のみ.
	 */
	public static String getCn(ComponentName cn) {
		if (cn == null)
			return "M";
		String clsnam = cn.getClassName();
		// "a.b.Fsel2Pane" gives "Fsel2Pane"; with no dot lastIndexOf is -1, so the whole name is
		// returned.
		return clsnam.substring(clsnam.lastIndexOf('.') + 1);
	}

	/**
	 *  メッセージ出力
	 */
	public static void mesgDB(Activity activity, String mesg) {
		// Fire-and-forget message screen; Db reads "Mesg" and, in the overload, "Ypos".
		Intent i = new Intent();
		i.setClassName(G.pack, G.pack + ".Db");
		i.putExtra("Mesg", mesg);
		activity.startActivity(i);
	}
	public static void mesgDB(int ypos, Activity activity, String mesg) {
		Intent i = new Intent();
		i.setClassName(G.pack, G.pack + ".Db");
		i.putExtra("Mesg", mesg);
		i.putExtra("Ypos", ypos);
		activity.startActivity(i);
	}
	public static void yesDB(Activity activity, int requestCode, String mesg) {
		Intent it = new Intent();
		it.setClassName(G.pack, G.pack + ".Db");
		it.putExtra("Num", requestCode);
		it.putExtra("Mesg", mesg);
		// Both dialog helpers return through YESNO_REQUEST, with the caller's code passed as
		// "Num"; yesNoDB adds the "YN" flag.
		activity.startActivityForResult(it, R.integer.YESNO_REQUEST);
	}
	public static void yesNoDB(Activity activity, int requestCode, String mesg) {
		Intent i = new Intent();
		i.setClassName(G.pack, G.pack + ".Db");
		i.putExtra("YN", true);
		i.putExtra("Num", requestCode);
		i.putExtra("Mesg", mesg);
		activity.startActivityForResult(i, R.integer.YESNO_REQUEST);
	}

	/**
	 * my_toast
	 */
	static String verName;
	static Toast  CtToast;
	static View   CtLayout;
	static TextView CtText;
	public static void Ctoast(String mesg) {
		// If a toast is still referenced, this call only cancels it; after show the reference is
		// cleared, so the next call displays normally.
		if (CtToast != null) {
			CtToast.cancel();
			CtToast = null;
			return;
		}
		if (CtText == null)
			return;
		CtText.setText(mesg);	//長さで表示時間制御
		// Under 10 characters shows briefly; e.g. the 13-character purchase-cancelled message
		// shows long.
		int dur = mesg.length() < 10 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
		try {
			// Any exception from building or showing the toast is swallowed.
			CtToast = Toast.makeText(acg, "", dur);
			CtToast.setView(CtLayout);
			CtToast.show();
			CtToast = null;
		} catch (Exception e) {}
	}

	public static void typfSet(Activity a) {
		// Paths of 4 characters or fewer clear the typeface; a missing file also clears G.font and
		// tells the user; an unreadable file just leaves typf null.
		if (G.font.length() > 4 ) {
			if (new File(G.font).exists()) {
				try {
					G.typf = Typeface.createFromFile(G.font);
				} catch (Exception e) {
					G.typf = null;
				}
			} else {
				mesgDB(a, "設定されていたフォント\n" + G.font + "\nが見付かりません。\nフォント設定をやり直してください。");
				G.font = ""; G.typf = null;
			}
		} else {
			G.typf = null;	
		}
	}

	// 数値表示(3桁区切り)
	static int bufferCursor;
	/**
	 * Ring of 10 result slots, so the last 10 results stay distinct when several are used in one
	 * expression. E.g. 7 gives "7", 12345 gives "12,345", 1234567 gives "1,234,567".
	 */
	static String[] numberBuffer = new String[10];
	static String comma(long i) {
		if (i < 1000)
			numberBuffer[bufferCursor] = String.format("%d", i);
		else if (i < 1000000)
			numberBuffer[bufferCursor] = String.format("%d,%03d", i / 1000, i % 1000);
		else
			numberBuffer[bufferCursor] = String.format("%d,%03d,%03d", i / 1000000, (i % 1000000) / 1000, i % 1000);

		int pos = bufferCursor++;
		if (bufferCursor > 9)
			bufferCursor = 0;
		return numberBuffer[pos];
	}

	/**
	 * ウィンドウかスリープ設定が変わった時だけ
	 * FLAG_KEEP_SCREEN_ONを切り替える。
	 */
	static Window win_sv = null;
	static boolean sleep_sv = false;
	static void keepScreen(Window w) {
        // Flags change only when the window or G.slep differs from the last call.
        if (w != win_sv || G.slep != sleep_sv) {
			if (G.slep) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else        w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			win_sv = w;
			sleep_sv = G.slep;
        }
	}

	static void callDsp(int d) {
	}
}
