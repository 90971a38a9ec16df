/*
 * Shows one or two file-list panes over local folders, a DocumentFile-backed tree and SMB shares
 * through jcifs, and runs copy, move, delete, rename, folder creation, sharing, shortcut and open
 * actions on the listed entries. The static arrays indexed by pane number (path, adapter,
 * listViews, counts) hold the per-pane state, and activePane chooses which pane most methods read
 * and write, so code that refreshes the other pane flips activePane, calls listDsp and flips it
 * back. listDsp rebuilds the active pane's rows through file_list or fListSmb, sorts them with
 * itemComparator and refreshes the header, buttons and folder history. Multi-step operations start
 * a dialog activity for a result and resume in onActivityResult on the returned "Num" code. Copies
 * run on a worker thread in FileCopyLv and report progress through handler.
 */
package jp.co.dorrolix.fmg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.support.v4.app.ShareCompat;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public final class Fsel2Pane extends Activity {
	/**
	 * Listings stop after FMAX entries, and chked is sized by it because rows index chked by their
	 * fidx.
	 */
	static final int FMAX = 8000; // ファイルリストのMax
	/**
	 * LongMenu stops gathering checked names into fileNames at this count.
	 */
	static final int SFMAX=2000; // 選択ファイルリストのMax

	/**
	 * This array and the other two-element arrays below are indexed by pane number, 0 or 1; pane 1
	 * is visible only in dual mode.
	 */
	static LinearLayout[] pane = new LinearLayout[2];
	private static Activity activity;
	static TextView[] infoViews = new TextView[2];
	static TextView[] cnt = new TextView[2];
	static ListView[] listViews = new ListView[2];

	static Activity copyActivity;

	/**
	 * One MiB, used both as the copy read buffer and as the unit of the progress maximum, so a
	 * 5,500,000-byte file gives a maximum of 5 by integer division.
	 */
	static final int bufsize = 1048576;
	/**
	 * Translucent frames laid over each pane by filSet; colOp hides the one on the active pane and
	 * shows the other one, which marks the inactive pane.
	 */
	static FrameLayout[] listOverlays = { null, null };

	static boolean mngf;
	/**
	 * Set by FileCopyLv from its mod argument: 1 for a move and 0 for a copy; handler reads it
	 * when the worker finishes.
	 */
	static int mode;
	static int copyMaxMb;
	CheckBox dual;

	static Ladpt[] adapter = new Ladpt[2];

	Button btok, btup, logButton, homeButton, shareSetButton;

	CheckBox allck;
	TextView cpmsg;
	private static TextView sort;

	Drawable bkcolor;
	int topcolor;

	/**
	 * True while the user picks a copy or move destination (CopyMove case 1); rows are grayed and
	 * taps no longer toggle checks.
	 */
	static boolean fldSel;
	/**
	 * The from* flags come from intent extras when another app starts this screen; cpyCanc is set
	 * by the progress dialog's cancel button and polled by the copy loops.
	 */
	static boolean frfold, frcopy, frdel, frren, cpyCanc, cpyExec;

	static int activePane;
	/**
	 * Raw listings of each pane; every row's fidx is its index here, or its home slot 0 to 2 on
	 * the home list.
	 */
	static File[][] flist = new File[2][FMAX];
	static SmbFile[][] smbFileLists = new SmbFile[2][FMAX];
	static String[] path = { "", "" };
	static int[] fileCounts = new int[2];
	static int[] folderCounts = new int[2];
	/**
	 * allCkExe makes file_list and fListSmb apply allCkOn of the pane to each file row while
	 * listing; AllCk sets it and UP clears it.
	 */
	static boolean allCkExe, allCkOn[] = new boolean[2];
	/**
	 * lvMax is the visible row span recomputed by the layout listener in onCreate; blink cycles 0,
	 * 1, 2 in BlinkTimer.
	 */
	static int lvMax, blink = 0;
	/**
	 * Names of the selected entries, valid up to selectedCount, gathered by LongMenu and used by
	 * every menu action.
	 */
	static String[] fileNames = new String[SFMAX];
	TextView lminf;

	static String Path;

	/**
	 * Shared scratch value: the source folder of a copy or move, the old name during a rename, or
	 * the target folder during folder creation.
	 */
	static String nmSv;
	static int selectedCount;
	/**
	 * Name of the last tapped or long-pressed entry, or "" when none; listDsp clears it on each
	 * relist.
	 */
	static String selFn;
	/**
	 * Move sources kept for deletion once the user confirms with code 5; FileCopyLv cuts it to the
	 * files copied.
	 */
	static String[] delPath;

	static BlinkTimer blinkTimer;
	static int fCnt, fMax;
	/**
	 * selIsF mirrors longInit's argument; noSmb is true after a local listing and false after an
	 * SMB one, which changes how far UP may cut; tsChg holds whether the last timestamp update
	 * took effect.
	 */
	static boolean selIsF, noSmb, tsChg, moveFlg;
	static boolean select;

	static ProgressDialog prgDlg;

	static String AssTxt, AssTtl;

	static int ringVol;
	FrameLayout longFl, sortFl; // 長押しメニュー、ソートメニュー

	float nameTextSize, fisz;
	String fns;
	float ftsz;

	int CUPX;
	/**
	 * UP never cuts an SMB path at a slash at index 9 or lower, so the leading part of the share
	 * path is kept.
	 */
	final int smbLen = 9;
	/**
	 * Check state of each row keyed by fidx, copied from the rows in lviwClick.
	 */
	boolean[] chked = new boolean[FMAX];
	/**
	 * ARGB color given to row text while a destination folder is being chosen.
	 */
	int grayout = 0xffeeaaaa;


	/**
	 * Binds the views, decides whether the screen runs in manager mode (mngf) or as a picker for
	 * another app, restores each pane's path from G.mngPt, lists it or shows home, then sets the
	 * buttons and scroll positions.
	 */
	@SuppressWarnings ("deprecation")
	@Override
	public void onCreate (Bundle savedInstanceState) {

		if(!G.stbd)	getWindow().addFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate (savedInstanceState);

		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		setContentView (R.layout.fsel2pane);
		pane        [0]   = (LinearLayout) findViewById (R.id.Pane0);
		infoViews   [0]   = (TextView) findViewById (R.id.Inf0);
		cnt         [0]   = (TextView) findViewById (R.id.Cnt0);
		listViews   [0]   = (ListView) findViewById (R.id.listV0);

		pane        [1]   = (LinearLayout) findViewById (R.id.Pane1);
		infoViews   [1]   = (TextView) findViewById (R.id.Inf1);
		cnt         [1]   = (TextView) findViewById (R.id.Cnt1);
		listViews   [1]   = (ListView) findViewById (R.id.listV1);

		btok    = (Button) findViewById (R.id.OK);
		btup    = (Button) findViewById (R.id.UP);
		logButton    = (Button) findViewById (R.id.LOG);
		homeButton = (Button) findViewById (R.id.Home);
		shareSetButton = (Button) findViewById (R.id.ShSet);
		allck   = (CheckBox) findViewById (R.id.AllCk);
		dual    = (CheckBox) findViewById (R.id.Dual);
		sort    = (TextView) findViewById (R.id.Sort);
		cpmsg   = (TextView) findViewById (R.id.CpMsg);

		bkcolor = this.getResources ().getDrawable (R.drawable.backgradient);
		topcolor = getResources ().getColor (R.color.top);
		lminf=(TextView)findViewById(R.id.LmInf);

		activity = this;

		final Intent rcvint = this.getIntent ();

		// The package name ending in "fmg" selects manager mode; otherwise the caller's "Fmg"
		// extra decides, and a false value hides the menu and reads the picker flags from the
		// extras.
		mngf = G.pack.endsWith ("fmg");

		if (mngf) { //パック名末尾がfmgの時はfmg専用の処理へ
			if(!G.free){
				lminf.setText(Html.fromHtml("<small>使用制限</small>"+20+"<small>分表示は「Key購入」で消去されます"));	
			}else{
				lminf.setVisibility(View.GONE);
			}
			
			// A non-null AssTxt makes onWindowFocusChanged start destination selection, and OK
			// then writes the text into the chosen folder.
			AssTxt = rcvint.getStringExtra ("AssTxt");
			AssTtl = rcvint.getStringExtra ("AssTtl");

			DebugLog.log(AssTxt+"\n"+AssTtl);
			if (AssTxt != null)	M.acg = activity;

		} else { //他アプリから呼ばれた時の処理
			mngf = rcvint.getBooleanExtra ("Fmg", false);
			DebugLog.log(mngf+"");

			if (!mngf) {
				findViewById (R.id.Menu).setVisibility (View.GONE);

				select = rcvint.getBooleanExtra ("Select", false);
				frfold  = rcvint.getBooleanExtra ("FromFold", false);
				frcopy  = rcvint.getBooleanExtra ("FromCopy", false);
				frdel   = rcvint.getBooleanExtra ("FromDel", false);
				frren   = rcvint.getBooleanExtra ("FromRen", false);

				DebugLog.log ("frfold："+frfold);
				fldSel = frfold;
			}
		}

		CUPX=TypedValue.COMPLEX_UNIT_PX; //ピクセル単位

		// A row layout is inflated once only to read its default text sizes; Ladpt.getView
		// multiplies these by G.mag[G.mnMg].
		LinearLayout tmp1 = (LinearLayout) getLayoutInflater ().inflate (R.layout.fitem2p, null);
		nameTextSize = ((TextView) tmp1.findViewById (R.id.Fname)).getTextSize ();
		fisz = ((TextView) tmp1.findViewById (R.id.Finf)).getTextSize ();

		// Every thread-policy check is lifted because listing, existence checks, pings and SMB
		// calls in this class run on the UI thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder ().permitAll ().build ();
			StrictMode.setThreadPolicy (policy);
		}

		// In single-pane mode with pane 1 saved as active, the saved paths are swapped so the last
		// active path comes up in pane 0.
		if (!G.mng2p && G.mngAc == 1) {
			G.mngAc = 0;
			String wk0 = G.mngPt[0];
			G.mngPt[0] = G.mngPt[1];
			G.mngPt[1] = wk0;
		}

		path[0] = G.mngPt[0];
		path[1] = G.mngPt[1];
		DebugLog.log ("\n" + path[0].length () + " " + path[0] + "\n" + path[1].length () + " " + path[1]);

		// Pane 0 is listed first with activePane 0 and pane 1 second, because homeList and listDsp
		// act only on activePane.
		activePane  = 0;
		fldSel  = false;
		allCkOn[activePane] = false;
		if (path[activePane].length () < 1)  {
			homeList ();
		} else  {
			pathChk (activePane);
			listDsp ();
		}

		dual.setChecked (G.mng2p);
		if (G.mng2p)  {
			activePane  = 1;
			if (path[activePane].length () < 1) {
				homeList ();
			} else  {
				pathChk (activePane);
				listDsp ();
			}
		}
		// A null view applies the dual checkbox state without restarting the activity.
		Dual (null);

		btnOp ();

		// Restores the saved first visible row of each shown pane after the list has taken its
		// adapter.
		waitPoint (0);
		if (G.mng2p)       waitPoint (1);

		ringVol = -1;
		listOverlays[1] = listOverlays[0] = null;

		// On each layout, lvMax becomes last minus first visible position and the fast-scroll
		// thumb is shown only when the list holds more than five such spans; rows 0 to 9 visible
		// give lvMax 9, so more than 45 rows turn it on.
		listViews[activePane].getViewTreeObserver ().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener () {
			@Override public void onGlobalLayout () {
				lvMax = listViews[activePane].getLastVisiblePosition () - listViews[activePane].getFirstVisiblePosition ();
				if (lvMax > 0) {
					boolean afs = (listViews[activePane].getCount () > lvMax * 5);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)        listViews[activePane].setFastScrollAlwaysVisible (afs);
					else                                    listViews[activePane].setFastScrollEnabled (afs);
				}
			}
		});
	}

	/**
	 * Picks flags by SDK level when hiding: immersive, fullscreen and hidden navigation on 19 and
	 * up, fullscreen and hidden navigation on 16 and up, hidden navigation on 14 and up;
	 * otherwise, or when hide is false, the bars are made visible.
	 */
	public static void setNavigationbarHide(Activity active,boolean hide){
		View fullscreen = active.getWindow().getDecorView();
			if( hide && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				fullscreen.setSystemUiVisibility(	View.SYSTEM_UI_FLAG_IMMERSIVE
											| View.SYSTEM_UI_FLAG_FULLSCREEN
											| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		    }else if( hide && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		    	fullscreen.setSystemUiVisibility( 	View.SYSTEM_UI_FLAG_FULLSCREEN
											| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION	);
		   }else if( hide && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		    	fullscreen.setSystemUiVisibility( 	View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		    }else{
		    	fullscreen.setSystemUiVisibility( 	View.SYSTEM_UI_FLAG_VISIBLE);
		    }
	}    

	/**
	 * Checks the saved path G.mngPt[p]; when it cannot be reached the pane goes home and its saved
	 * scroll position is reset to 0.
	 */
	private void pathChk (int p)  {
		if (!_pathChk (p, G.mngPt[p])) {
			M.mesgDB (activity, G.mngPt[p] + "\nに接続出来ません。\nホームに切替えます。");
			path[p] = "";
			G.mngVp[p] = 0;
			homeList ();
		}
	}

	/**
	 * Local paths only need to exist. For an SMB path Wi-Fi must be on; if it is off, the pane is
	 * sent home and true is returned, so pathChk shows no second message. The host is the text
	 * after the first '@' (or the whole path), cut at the next '/': "x@h/d/e" gives "h".
	 */
	private boolean _pathChk (int p, String ps)  {
		if (ps.startsWith (G.smbStr)) {
			WifiManager wm = null;
			try{ wm = (WifiManager) getApplicationContext ().getSystemService (Context.WIFI_SERVICE); }catch(Exception ex){}
			if(wm == null || !wm.isWifiEnabled ())	{
				M.mesgDB(activity,"Wi-Fiが無効です。\nシステム設定で有効にしてください。\nホームに切替えます。");
				G.mngPt[p] = path[p] = "";
				G.mngVp[p] = 0;
				homeList ();
				return true;
			}
			int ndst = ps.indexOf ('@');
			String ip=(ndst>-1) ? ps.substring(ndst+1):ps;
			int i = ip.indexOf ('/');
			if (i > -1) ip = ip.substring (0, i);
			boolean isOnline = false;
			// Up to five attempts, each a ping and then an existence check, with 400 ms waits, so
			// an unreachable host blocks for at least two seconds.
			for (i = 0; i < 5; ++i) {
				DebugLog.log(ps+" "+i);
				try { if(Share.ping(0,ip)){isOnline = new SmbFile (ps).exists ();if(isOnline)return isOnline;} } catch (Exception e) {}
				sleep(400);
			}
			return isOnline;
		} else return (new File (ps)).exists ();
	}
	/**
	 * Waits on this activity's own monitor, which is why the method is synchronized; an interrupt
	 * ends the wait early without notice.
	 */
	public synchronized void sleep(long msec){
		try{ wait(msec); } catch(InterruptedException e){}
	}

	/**
	 * Posting delays the selection until the list view has processed its new adapter.
	 */
	private void waitPoint (final int pn)  {
		if (listViews[pn] != null) {
			listViews[pn].post (new Runnable () {
				@Override public void run () {
					listViews[pn].setSelection (G.mngVp[pn]);
				}
			});
		}
	}
	/**
	 * The last argument is true only for rows whose checkbox getView made visible, which holds for
	 * file rows; folder rows and home rows take the navigation branch below.
	 */
	private void lviwClick (boolean isClick, int idx, final int fidx, final String fname, final String finf, boolean notHome)  {
		if(isClick) {
			allCkOn[activePane] = false;

			if(!notHome) {
				int root = -1;
				// A home row counts as a usable root only when its info equals G.rT[r]; any other
				// home row matching G.rN[r] shows a toast and returns without changes.
				for(int r=0;r<=2;++r) {
					if (fname.startsWith(G.rN[r]))   {
						DebugLog.log(fname+" "+G.rN[r] );
						if(G.rT[r] != null && finf.equals(G.rT[r]))	{
							root = r;
						}else{
							if (r == 1)		M.Ctoast (G.rN[r] + "\nは利用出来ません。");
							else					M.Ctoast (G.rN[r] + "は未接続です。\n「共有設定」で\nフォルダ設定してください。");
							return;
						}
					}
				}


				// Roots 0 and 1 jump to the G.rT path, root 2 goes through share(), and a folder
				// row appends "/" plus its name.
				if(root > -1)   {
					if(root<2)path[activePane]=G.rT[root];
					else share ();
				} else path[activePane] += "/" + fname;
				listDsp ();
				listViews[activePane].setSelection (0);
				return;
			}

			// In picker mode tapping a file shows the OK button and remembers the name for the
			// result.
			if(!mngf) 	{
				btok.setVisibility (View.VISIBLE);
				btok.setText ("開く");
				selFn=fname;
			}

			// While choosing a destination a file tap only redraws; otherwise the tapped row's
			// check flips and every row's state is copied into chked by fidx.
			if(fldSel)  {
				listDsp ();
			} else  {
				for(int i = 0; i < adapter[activePane].getCount(); i++) {
					AppData app = adapter[activePane].getItem(i);
					if(i == idx)	app.setChecked (!app.isChecked());
					chked[app.getFidx ()] = app.isChecked ();
				}
				adapter[activePane].notifyDataSetChanged ();
			}
		} else {
			// A long press records the name and opens the long menu; notHome tells longInit
			// whether the row is a file, so folder rows lose the file-only buttons.
			selFn = fname;
			longInit (notHome);
		}
	}

	/**
	 * On a finger-down outside any open menu: an open menu is closed and the touch consumed; a
	 * touch in the other pane makes it active and is consumed; a touch on the header jumps rows
	 * and then passes on.
	 */
	@Override public boolean dispatchTouchEvent (MotionEvent ev) {
		if ((ev.getAction () & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			Rect rc = new Rect ();
			boolean con = false;
			if (longFl != null) {
				longFl.getGlobalVisibleRect (rc);
				con = rc.contains ((int) ev.getX (), (int) ev.getY ());
			}
			if (sortFl != null) {
				sortFl.getGlobalVisibleRect (rc);
				con = rc.contains ((int) ev.getX (), (int) ev.getY ());
			}

			if (!con) {
				if (FlyClose ()) return true;

				int t = 1 - activePane;
				if(G.mng2p && pane[t] != null) {
					pane[t].getGlobalVisibleRect (rc);
					if (rc.contains ((int) ev.getX (), (int) ev.getY ())) {
						activePane = t;
						colOp ();
						btnOp ();
						return true;
					}
				}

				// Folders sort ahead of files, so index folderCounts is the first file; a tap at
				// the top jumps there and any other tap returns to the top.
				infoViews[activePane].getGlobalVisibleRect (rc);
				if (rc.contains ((int) ev.getX (), (int) ev.getY ()))  {
					if (listViews[activePane].getFirstVisiblePosition () == 0)  {
						listViews[activePane].setSelection (folderCounts[activePane]);
					} else                                      listViews[activePane].setSelection (0);
				}
			}
		}
		return super.dispatchTouchEvent (ev);
	}

	@Override public boolean dispatchKeyEvent (KeyEvent ev) {
		if (ev.getAction () == KeyEvent.ACTION_DOWN)  {
			switch (ev.getKeyCode ()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// ringVol -1 means nothing is saved. The ring level is saved once and muted while
				// volume keys page the list, and Close, or leaving the screen (onPause), restores it.
				if(ringVol < 0) {
					AudioManager audioManager = (AudioManager) getSystemService (Context.AUDIO_SERVICE);
					ringVol = audioManager.getStreamVolume (AudioManager.STREAM_RING);
					audioManager.setStreamVolume (AudioManager.STREAM_RING, 0, 0);
				}

				// Pages by the visible span: with rows 20 to 31 shown, range is 11, so Up goes to
				// 9 and Down to 31; returning true keeps the volume keys from changing the volume.
				int s = listViews[activePane].getFirstVisiblePosition ();
				int range = listViews[activePane].getLastVisiblePosition () - s;

				if(ev.getKeyCode ()==KeyEvent.KEYCODE_VOLUME_UP) {
					s -= range;
					if(s < 0) s = 0;
				} else {
					s += range;
				}

				listViews[activePane].setSelection (s);
				return true;
			}
		}
		return super.dispatchKeyEvent (ev);
	}

	void btnOp ()  {
		// The row is i = (at home ? 2 : 0) | (choosing a destination ? 1 : 0). The columns are Up,
		// Home and Sort, share setting, OK, copy message and Dual. For example, choosing a copy
		// target inside a folder uses row 1, which shows Up, Home, OK and the message.
		final int[][]   opt = {{View.VISIBLE,View.VISIBLE,View.GONE,View.GONE,View.GONE,View.VISIBLE},
		                       {View.VISIBLE,View.VISIBLE,View.GONE,View.VISIBLE,View.VISIBLE,View.GONE},
		                       {View.GONE,View.GONE,View.VISIBLE,View.GONE,View.GONE,View.GONE},
		                       {View.GONE,View.GONE,View.GONE,View.VISIBLE,View.VISIBLE,View.GONE}
		                      };
		int i = (path[activePane].length () < 1) ? 2 : 0;
		if (fldSel || frfold)    i |= 1;
		btup.setVisibility (opt[i][0]);
		homeButton.setVisibility (opt[i][1]);
		sort.setVisibility (opt[i][1]);
		shareSetButton.setVisibility (opt[i][2]);
		btok.setVisibility (opt[i][3]);
		cpmsg.setVisibility (opt[i][4]);
		dual.setVisibility (opt[i][5]);
		// The select-all box is left alone while choosing a destination, and is shown only in
		// manager mode when the pane holds at least one file.
		if (!fldSel)     allck.setVisibility (!mngf || fileCounts[activePane] <= 0 ? View.GONE : View.VISIBLE);

	}

	/**
	 * Marks the active pane by hiding its overlay and showing the other pane's, then syncs the
	 * select-all box with the active pane's stored state.
	 */
	void colOp ()  {
		if (listOverlays[activePane] != null)   listOverlays[activePane].setVisibility (View.GONE);
		int t = 1 - activePane;
		if (listOverlays[t] != null)            listOverlays[t].setVisibility (View.VISIBLE);

		allck.setChecked (allCkOn[activePane]);
	}

	/**
	 * Runs on both gaining and losing focus. While AssTxt is pending, each call enters destination
	 * selection again until OK clears it. Button text shrinks for narrow panes: at 480 px wide, Up
	 * is 16 sp, Home 15 sp and Log 12 sp.
	 */
	@Override public void onWindowFocusChanged (boolean f)  {
		super.onWindowFocusChanged (f);
		if (G.mng2p)  {
			filSet ();
			colOp ();
		}
		if (AssTxt != null)   {
			moveFlg = false;
			CopyMove (1);
		}

		int wdpix = pane[0].getWidth ();
		DebugLog.log (wdpix + "x" + pane[0].getHeight ());

		if (wdpix < 800)  {
			btup.setTextSize (TypedValue.COMPLEX_UNIT_SP, 19);
			logButton.setTextSize (TypedValue.COMPLEX_UNIT_SP, 15);
			if (wdpix < 500)  {
				btup.setTextSize (TypedValue.COMPLEX_UNIT_SP, 16);
				homeButton.setTextSize (TypedValue.COMPLEX_UNIT_SP, 15);
				logButton.setTextSize (TypedValue.COMPLEX_UNIT_SP, 12);
			}
		}

		G.Yoko = (getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * Adds one overlay per pane, sized and placed at the pane's on-screen rectangle. Existing
	 * overlays are kept, and a rectangle narrower than 10 px (not laid out yet) stops the loop so
	 * a later focus change retries. With G.stbd set the rectangle is moved into content
	 * coordinates by subtracting the visible frame's top.
	 */
	void filSet ()  {
		Rect rc0 = new Rect ();
		for (int i = 0; i < 2; ++i)  {
			if (listOverlays[i] != null)    break;

			DebugLog.log(""+i+"\n"+pane[i]);
			if(pane[i] != null)   {
				pane[i].getGlobalVisibleRect (rc0);
				if (G.stbd) {
					Rect r_app = new Rect ();
					getWindow ().getDecorView().getWindowVisibleDisplayFrame (r_app);
					rc0.top -= r_app.top;
					rc0.bottom -= r_app.top;
				}
			}

			if (rc0.right - rc0.left < 10)               break;

			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams (rc0.right - rc0.left, rc0.bottom - rc0.top);
			p.gravity = Gravity.NO_GRAVITY;
			p.setMargins (rc0.left, rc0.top, 0, 0);
			listOverlays[i] = new FrameLayout (this);
			listOverlays[i].setBackgroundColor (0x60408080);
			addContentView (listOverlays[i], p);
		}
	}

	/**
	 * G.mng2p follows the checkbox. Turning it on lists pane 1, makes G.mngAc the active pane and,
	 * when the box was tapped (v non-null), restarts this activity with CLEAR_TOP so onCreate
	 * rebuilds both panes. Turning it off removes the overlays and, if pane 1 was active, swaps
	 * the paths so that folder now shows in pane 0.
	 */
	public void Dual (View v)  {
		G.mng2p = dual.isChecked ();

		int m = (G.mng2p) ? View.VISIBLE : View.GONE;
		pane[1].setVisibility (m);

		if (G.mng2p)  {
			activePane = 1;
			listDsp ();
			if (activePane != G.mngAc)     activePane = G.mngAc;

			if(v != null)       {
				final Intent intnt=new Intent();
				intnt.setClassName (G.pack,G.pack+".Fsel2Pane");
				intnt.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity (intnt);
			}
		} else  {
			for(int i = 0; i < 2; ++i)    {
				if(listOverlays[i] != null) {
					listOverlays[i].setVisibility (View.GONE);
					listOverlays[i].removeAllViews ();
					listOverlays[i] = null;
				}
			}
			if (activePane == 1)    {
				activePane = 0;
				G.mngAc = activePane;

				String wk = path[activePane];
				path[activePane] = path[1];
				path[1] = wk;
				listDsp ();
			}
		}
		colOp ();
	}

	/**
	 * Trial check: used is now minus G.wake in seconds plus G.dSec; over 1200 s, 20 minutes, the
	 * menu is refused, so 900 plus 400 gives 1300 and blocks.
	 */
	public void Menu (View v)  {
		if(!G.free)	{
			// 試用時の1日の使用時間チェック
			long now = System.currentTimeMillis () / 1000L;
			DebugLog.log(now + "-" + G.dDayS + "=" + (now - G.dDayS));
			long used = now - G.wake / 1000L + G.dSec;
			lminf.setText(Html.fromHtml("<small>本" + G.dDay + "日 使用/制限 [分] </small>" + used / 60L + "/20"));
			if (used > 1200L) {
				M.mesgDB(activity, "試用中の1日操作制限時間20分を超えました。\n午前0時を過ぎた翌日から再度ご使用頂けます。\n\n起動画面の『制限解除Key購入』ﾎﾞﾀﾝからのご購入で、本機能制限は解除されます。\nまた、最下段の制限表示欄も消去されます。");
				return;
			}
		}
		// Pressed while choosing a destination, Menu cancels the copy or move instead of opening
		// the menu.
		if(fldSel)   {
			fldSel = false;
			lvRefresh (false);
			btnOp ();
			if(blinkTimer!=null)    blinkTimer.cancel ();
			M.Ctoast(((!moveFlg)?"ｺﾋﾟｰ":"移動")+"操作を中止しました。");
			return;
		}
		// With no entry name the long menu relies on the checked rows, and menu actions that need
		// one target refuse when nothing is checked.
		selFn = "";
		longInit (true); // とりあえずディレクトリを選択しだけどファイル操作ともみなす。どちらにせよメニューは出る
	}

	/**
	 * In manager mode this finishes destination selection: a pending copy or move runs into the
	 * current folder, or the shared text is written there. In picker mode the chosen file goes
	 * back to the caller.
	 */
	public void OK (View v)  {
		if (mngf)  {
			if (fldSel)  {
				fldSel = false;
				lvRefresh (false);
			}

			if (blinkTimer != null) blinkTimer.cancel ();

			if(AssTxt==null){
				CopyMove (2);
			}else{
				DebugLog.log(AssTtl +"\n"+ AssTxt);

				// ファイル名に使えない文字を置換
				AssTtl=AssTtl.replaceAll ("[\\/:?*\"<>|\r\n\t]", "_");
				// One leading underscore is dropped after replacement, so "/Title" becomes
				// "Title"; a .url shortcut is written only for text starting with "http" and a
				// title longer than 2 characters, while the .txt is always tried.
				if(AssTtl.length () > 0 && AssTtl.charAt(0)=='_')AssTtl=AssTtl.substring(1);
				String p=path[activePane]+"/"+AssTtl+".url";
				if(AssTxt.startsWith("http")&&AssTtl.length ()>2)	{
					DebugLog.log(p);
					_FileWrite(p, new StringBuffer ("[InternetShortcut]\r\nURL="+AssTxt));
				}
				p=path[activePane]+"/"+AssTtl+".txt";
				DebugLog.log(p);			
				if(_FileWrite(p,new StringBuffer (AssTxt) )) {
					listDsp();
					M.Ctoast(AssTtl+"\nを\n"+path[activePane]+"\nに保存しました。");}
				else		M.Ctoast(AssTtl+"\nの保存に失敗しました。");

				AssTxt=null;
			}

		} else  {
			// The result carries the folder, one name under "FileName0" and a count of 1.
			DebugLog.log (path[activePane]+"/"+selFn);
			Intent i = new Intent ();
			i.putExtra ("FilePath", path[activePane]);
			i.putExtra ("FileName" + 0, selFn);
			i.putExtra ("FileCnt", 1);
			this.setResult (RESULT_OK, i);
			this.finish ();
		}
	}

	/**
	 * false redraws the rows of both panes, as when they gray out for destination selection; true
	 * re-sorts the active pane and, in dual mode, the other pane only when it shows a folder,
	 * leaving a home list in its fixed order.
	 */
	private void lvRefresh (boolean fSort)  {
		if (!fSort)  {
			adapter[activePane].notifyDataSetChanged ();
			if(G.mng2p && adapter[1 - activePane] != null)    adapter[1 - activePane].notifyDataSetChanged ();
		} else  {
			adapter[activePane].sort (itemComparator);
			if (G.mng2p && adapter[1 - activePane] != null && 0 < path[1 - activePane].length ())   adapter[1 - activePane].sort (itemComparator);
		}
	}

	/**
	 * Clears select-all, then goes home when the path is exactly its root, otherwise cuts the last
	 * segment after dropping any trailing slash: "/a/b/" becomes "/a". Local paths may be cut at
	 * any slash, SMB paths only past index smbLen.
	 */
	public void UP (View v)  {
		allCkOn[activePane] = false;
		allCkExe = false;
		allck.setChecked (false);

		DebugLog.log (path[activePane]);
		int root = getRoot(path[activePane]);

		if (path[activePane].length () == G.rT[root].length ())    {
			path[activePane] = "";
			homeList ();
		} else {
			int i = path[activePane].lastIndexOf ('/');
			if (i == path[activePane].length () - 1)   {
				path[activePane] = path[activePane].substring (0, i);
				i = path[activePane].lastIndexOf ('/');
			}
			if (noSmb && i >= 0 || !noSmb && i > smbLen)     {
				path[activePane] = path[activePane].substring (0, i);
				listDsp ();
				listViews[activePane].setSelection (0);
			}
		}
	}

	/**
	 * Replaces the active pane's rows with three fixed entries in G.rN order: the info is G.rT[i]
	 * when longer than 3 characters, otherwise a status text that differs for entry 1. fidx is the
	 * slot number and the rows are not sorted.
	 */
	void homeList ()  {
		adapter[activePane] = new Ladpt (activity, 0, new ArrayList<AppData> ());
		listViews[activePane].setAdapter (adapter[activePane]);

		for(int i = 0; i <= 2; ++i) {
			AppData app = new AppData ();

			app.setFname (G.rN[i]);

			if(G.rT[i].length () > 3)    app.setFinf (G.rT[i]);
			else                                if(i == 1)    app.setFinf ("利用出来ません");
			else		app.setFinf ("未接続です");

			app.setFidx (i);

			adapter[activePane].add (app);
		}

		infoViews[activePane].setText (" ホーム");
		cnt[activePane].setText ("");
		btnOp ();
	}

	public void Home (View v)  {
		path[activePane]="";
		homeList();
	}

	/**
	 * With G.share set (longer than 3 characters) the share is listed only when it holds at least
	 * one entry; an empty or unreachable share shows a message. Without it the share-setting
	 * screen opens.
	 */
	public void share ()  {
		if(G.share.length () > 3) {
			boolean isOnline = false;
			try { if(new SmbFile (G.share).listFiles ().length > 0)   {
					path[activePane] = G.share;
					fListSmb (true);
					isOnline = true;
					btnOp ();
				}
			} catch (Exception e) {}
			if (!isOnline)   M.mesgDB (activity, G.share + "\nこの設定値は使えません。\n共有ﾌｫﾙﾀﾞを再設定してください。");
		} else {
			ShSet (null);
		}
	}

	public void ShSet (View v)  {
		Intent intnt=new Intent();
		intnt.setClassName (G.pack,G.pack+".Share");
		startActivityForResult (intnt, R.integer.SHARE_REQUEST);
	}

	/**
	 * Saves the scroll position and relists, so each file row takes the box's state; folder rows
	 * are not affected.
	 */
	public void AllCk (View v)  {
		allCkOn[activePane] = allck.isChecked ();
		allCkExe = true;
		G.mngVp[activePane] = listViews[activePane].getFirstVisiblePosition ();
		listDsp ();
	}

	/**
	 * The chosen history entry comes back as LOG_REQUEST in onActivityResult.
	 */
	public void LOG (View v)  {
		if(0 < G.Fdcnt) {
			Intent intnt=new Intent();
			intnt.setClassName (G.pack,G.pack+".CmLog");
			intnt.putExtra ("Mode", 3);
			startActivityForResult (intnt, R.integer.LOG_REQUEST);
		} else  {
			M.Ctoast ("ﾌｫﾙﾀﾞ履歴は在りません。");
		}
	}

	/**
	 * The help screen gets this class's name in manager mode and the ".Fsel" name in picker mode.
	 */
	public void Help (View v)  {

		Intent i=new Intent();
		i.setClassName (G.pack, G.pack+".Help");
		if(mngf)	i.putExtra ("ClassName", this.getClass ().getName ());
		else	i.putExtra ("ClassName", G.pack + ".Fsel");
		startActivity (i);
	}

	/**
	 * Restores the ring volume first; if a menu is open only that menu closes. Otherwise the
	 * result is OK in manager mode and CANCELED in picker mode.
	 */
	public void Close (View v)  {
		if(ringVol > -1)    ((AudioManager) getSystemService (Context.AUDIO_SERVICE)).setStreamVolume (AudioManager.STREAM_RING, ringVol, 0);
		if (FlyClose ()) return;

		if (blinkTimer != null)         blinkTimer.cancel ();
		if (mngf)       setResult (RESULT_OK);
		else            setResult (RESULT_CANCELED);
		finish ();
	}

	/**
	 * op 0 asks for confirmation through the Db screen with Num 1, which returns through
	 * onActivityResult to op 1. op 1 saves the current folder as the source and starts destination
	 * selection. op 2 runs on OK with the destination chosen.
	 */
	void CopyMove (int op)  {

		String mvs=(!moveFlg)?"ｺﾋﾟｰ":"移動";

		switch (op)    {
		case 0:
			String chk = "次の"+selectedCount+"個のﾌｧｲﾙを"+mvs+"しますか？\n";
			for(int i = 0; i < selectedCount; ++i)    {
				chk += "◆" + fileNames[i];
				if(i < selectedCount - 1)   chk += "\n";
			}

			final Intent intnt=new Intent();
			intnt.setClassName (G.pack,G.pack+".Db");
			intnt.putExtra ("YN", true);
			intnt.putExtra ("Mf", true);
			intnt.putExtra ("Num", 1);
			intnt.putExtra ("Mesg", chk);
			activity.startActivityForResult(intnt, R.integer.YESNO_REQUEST);
			break;
		case 1:
			nmSv = path[activePane];
			fldSel  = true;
			lvRefresh (false);
			cpmsg.setText (mvs+"先ﾌｫﾙﾀﾞを選択し、決定してください。");
			if (blinkTimer != null) blinkTimer.cancel ();
			// Runs for Integer.MAX_VALUE ms with a 500 ms tick, so the prompt keeps blinking until
			// Menu, OK, Close or onDestroy cancels it.
			blinkTimer = new BlinkTimer (Integer.MAX_VALUE, 500);
			blinkTimer.start ();

			cpmsg.setVisibility (View.VISIBLE);
			allck.setVisibility (View.GONE);
			dual.setVisibility (View.GONE);
			break;
		case 2:
			DebugLog.log(nmSv+"/"+fileNames[0]+"\n→"+path[activePane]);

			// The operation stops here when the destination is under G.rT[1] on KitKat or later
			// and Sd.reqSdUri(activity) returns true.
			if (path[activePane].startsWith (G.rT[1]) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Sd.reqSdUri (activity))	return;

			// The first name already present in the destination asks to overwrite with code 6,
			// which leads to CopyMove_Exc. When the destination is the source folder every name is
			// found, so the prompt appears and the copy is then written with the "_コピー_" prefix.
			for(int i = 0; i < selectedCount; ++i)    {
				String pd = path[activePane] + "/" + fileNames[i];
				if(existChk (pd))   {
					M.yesNoDB (activity, 6, pd + "\nは既に存在します。\n上書きしますか？");
					return;
				}
			}
			CopyMove_Exc ();
			break;
		}
	}

	void CopyMove_Exc ()  {

		if (path[activePane].startsWith (G.rT[1]) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Sd.reqSdUri (activity))
			return;

		String[] sPath = new String[selectedCount];
		String dPath = null;

		for(int i = 0; i < selectedCount; ++i)    {
			// dPath ends with '/'. When the target equals the source folder it also gets "_コピー_",
			// so an in-place copy lands beside the original under that prefix.
			dPath = path[activePane] + "/";
			// *その場にコピー時対応
			if(path[activePane].equals (nmSv))   dPath += "_コピー_";

			sPath[i] = nmSv + "/" + fileNames[i];
		}

		// mode 1 makes FileCopyLv keep the sources for later deletion.
		FileCopyLv(activity,(moveFlg)?1:0,sPath,dPath);
	}

	/**
	 * false asks for confirmation with code 2; true deletes each selected name in the active
	 * folder, relists and reports. FileDel returns false if any single deletion fails.
	 */
	void Delete (boolean op)  {
		if (!op)  {
			String chk = "次の"+selectedCount+"個のﾌｧｲﾙを削除しますか？\n";
			for(int i = 0; i < selectedCount; ++i)    {
				chk += "◆" + fileNames[i];
				if(i < selectedCount - 1)   chk += "\n";
			}
			M.yesNoDB (activity, 2, chk);
		} else  {
			M.Ctoast (selectedCount + " ヶを削除しています。");
			String[] dPath = new String[selectedCount];
			for(int i = 0; i < selectedCount; ++i)       dPath[i] = path[activePane] + "/" + fileNames[i];
			boolean chk = FileDel (dPath);
			listDsp ();
			if(chk)     M.Ctoast (selectedCount + " ヶを削除しました。");
			else        M.Ctoast (selectedCount + " ヶを削除出来ませんでした。");
		}
	}

	/**
	 * The first call saves the old name and opens EditDb with Num 3. The confirmed call renames
	 * inside the active folder by prcNum: File.renameTo, DocumentFile.renameTo, or
	 * SmbFile.renameTo, where success is assumed unless it throws.
	 */
	void Name (boolean yn, String nname)  {
		String mesg = "";

		if (!yn)  {
			nmSv=nname;
			mesg = nmSv+"\nこの名前を変更する場合は、下欄に新名を入力し[実行]を押してください。";
			final Intent intnt=new Intent();
			intnt.setClassName (G.pack,G.pack+".EditDb");
			intnt.putExtra ("Num", 3);
			intnt.putExtra ("Mesg", mesg);

			activity.startActivityForResult(intnt, R.integer.YESNO_REQUEST);
		} else  {
			boolean chk = false;
			switch (prcNum (path[activePane])){
			case 0: {
				File fm = new File (path[activePane] + "/" + nmSv);
				File fn = new File (path[activePane] + "/" + nname);
				chk = fm.renameTo (fn);
				break;
			}
			case 1: {
				DocumentFile	Df = Sd.getDocFile(activity,path[activePane] + "/" + nmSv,false);
				if(Df != null) {
					chk = Df.renameTo (nname);
					DebugLog.log("\n"+nname);
				}
				break;
            }
			case 2:
				try {
					SmbFile fm = new SmbFile (path[activePane] + "/" + nmSv);
					SmbFile fn = new SmbFile (path[activePane] + "/" + nname);
					fm.renameTo (fn);
					chk = true;
				} catch (Exception e) {
					chk = false;
				}
				break;
			}

			listDsp ();
			if(chk)     M.Ctoast ("名変しました。");
			else        M.Ctoast ("名変出来ませんでした。");
		}
	}

	/**
	 * nm is first the folder to create into, saved in nmSv; on confirm the pane moves to that
	 * folder and nm is the new folder's name, created by prcNum. An empty name only shows a toast.
	 */
	void Make (boolean yn, String nm)  {
		if (!yn)  {
			String mesg = nm+"\nここにﾌｫﾙﾀﾞを作成する場合は、下欄にﾌｫﾙﾀﾞ名を入力し[実行]を押してください。";
			final Intent intnt=new Intent();
			intnt.setClassName (G.pack,G.pack+".EditDb");
			intnt.putExtra ("Num", 4);
			intnt.putExtra ("Mesg", mesg);

			activity.startActivityForResult(intnt, R.integer.YESNO_REQUEST);
			nmSv=nm;
		} else  {
			path[activePane] = nmSv;

			if(0 < nm.length ()) {
				boolean chk=false;
				switch (prcNum (path[activePane])){
				case 0: {
					chk = new File(path[activePane] + "/" + nm).mkdir();
					break;
				}
				case 1: {
					DocumentFile df = Sd.getDocFile(activity,path[activePane],true);
					if(df != null) {
						try {
							chk = df.createDirectory(nm) != null;
                        } catch (Exception e) {
						}
					}
					break;
				}
				case 2:
					try {
						new SmbFile (path[activePane] + "/" + nm).mkdir ();
						chk = true;
					} catch (Exception e) {
					}
					break;
				}

				listDsp ();
				if(chk)     M.Ctoast ("フォルダを作成しました。");
				else        M.Ctoast ("フォルダを作成出来ませんでした。");
			} else  {
				M.Ctoast ("フォルダ名を入力してください。");
			}
		}
	}

	/**
	 * Handles a long-menu button: the op is the button id minus menu_long_0. Checked rows are
	 * gathered up to SFMAX. Rename (3) and shortcut (6) refuse more than one. With nothing checked
	 * the remembered selFn is used, except that folder creation (4) skips this and swap (7) runs
	 * with no target.
	 */
	public void LongMenu (View v)  {
		G.mngVp[activePane] = listViews[activePane].getFirstVisiblePosition ();

		selectedCount = 0;
		for(int i = 0; i < adapter[activePane].getCount(); i++)   {
			AppData app = adapter[activePane].getItem(i);
			if(app.isChecked())   {
				if (selectedCount < SFMAX)	fileNames[selectedCount++] = app.getFname ();
				else  {
					M.Ctoast ("最大選択数は"+SFMAX+"です。\n操作を分割して、\n実行してください。");
					break;
				}
			}
		}

		int op = v.getId()-R.id.menu_long_0;
		if((op == 3 || op == 6) && 1<selectedCount) {
			M.Ctoast ("複数選択は出来ません。");
			FlyClose ();
			return;
		}
		if ((selectedCount == 0) && (op != 4) ){
			if (selFn.length () > 0)	{
				fileNames[selectedCount++] = selFn;
			}
			else	{
				if (op != 7) {
					M.Ctoast ("操作対象を\n選択してください。");
					FlyClose ();
					return;
				}
			}
		}

		switch (op)    {
		case 0:
			moveFlg=false;
			CopyMove (0);
			break;
		case 1:
			moveFlg=true;
			CopyMove (0);
			break;
		case 2:
			DebugLog.log(op+" "+selIsF+" "+path[activePane]);
			// Folder deletion is refused on SMB paths when the menu came from a long press on a
			// non-file row.
			if (!selIsF && path[activePane].startsWith (G.smbStr))	{
				M.Ctoast ("共有ﾌｫﾙﾀﾞの\nﾌｫﾙﾀﾞ削除は出来ません。");
				FlyClose ();
				return;
			}
			Delete(false);
			break;
		case 3:
			Name (false, fileNames[0]);
			break;
		case 4:
			// A long-pressed file refuses folder creation; a long-pressed folder receives the new
			// folder, and otherwise it goes in the current folder.
			if(1 <= selFn.length () && selIsF)	{
				M.Ctoast ("フォルダを選択してください。");
				break;
			}
			Make (false, (0 < selFn.length ()) ? path[activePane] + "/" + selFn : path[activePane]);
			break;
		case 5:
			M.Ctoast("ﾌｧｲﾙ共有！");
			ShareCompat.IntentBuilder sb = ShareCompat.IntentBuilder.from (activity);
			sb.setSubject (fileNames[0]);

			sb.setChooserTitle("ﾌｧｲﾙの送り先ｱﾌﾟﾘ選択");
			Uri uri = Sub.uriSet(activity,path[activePane] + "/" + fileNames[0]);
			sb.setStream(uri);

			String msgt = Sub.getMimeType(fileNames[0]);
			DebugLog.log (msgt);
			sb.setType (msgt);
			sb.startChooser();
			break;
		case 6:
			DebugLog.log ("ﾎｰﾑにｱｲｺﾝ");
			String fpath=path[activePane] + "/" + fileNames[0];

			int imgRscId=Sub.getIconId(activity,fileNames[0]);

			Context context =this.getApplicationContext();

			Uri uri2 ;
			String typ;
			// ショートカットから起動するIntent
			Intent shortcutStartIntent = new Intent(Intent.ACTION_VIEW);

			// For a .url or .website file holding "InternetShortcut", the target becomes the text
			// from the first "http" up to "IDList=", or to the end when that is absent; other
			// contents are refused.
			if(    fpath.endsWith( ".url")
			    || fpath.endsWith( ".website")){

				String sb1 =Sub.readFile(fpath);
				if(sb1.indexOf ("InternetShortcut") > -1)	{
				int ts=sb1.indexOf("http");
				int te=sb1.indexOf("IDList=");
				if(te<0)	fpath=sb1.substring(ts);
				else		fpath=sb1.substring(ts,te);

				DebugLog.log("URL変換：\n"+fpath.length()+" "+fpath);

				typ= "text/*";
				uri2 =  Uri.parse(fpath);
			}else{
				M.Ctoast (fileNames[0] + "\n\nファイルが読めません。\n\nファイル名を簡潔にする等、\n変更してみてください。");
				return;
			}
			}else{
				typ= Sub.getMimeType (fileNames[0]);
				// On 7.1 and later the path is parsed as a URI directly; earlier versions take it
				// from Sub.uriSet.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N_MR1)	uri2 =  Uri.parse(fpath);
				else	uri2 =  Sub.uriSet(activity,fpath);
			}
			DebugLog.log("fpath,data,typ\n"+fpath+"\n"+uri2+"\n"+typ);

			shortcutStartIntent.setDataAndType (uri2,  typ);

			// On 7.1 and later a pinned shortcut is requested with the file name as its id;
			// earlier versions send the launcher's INSTALL_SHORTCUT broadcast. The success toast
			// follows either way.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N_MR1/*And7.1*/){
				DebugLog.log("VERSION_CODES.N_MR1 And7.1 以後");
				ShortcutInfo sinfo = new ShortcutInfo.Builder(context, fileNames[0])
					.setShortLabel(fileNames[0])
					.setLongLabel(fileNames[0])
					.setIcon(Icon.createWithResource(context, imgRscId))
					.setIntent(shortcutStartIntent)
					.build();
			  
				ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
				shortcutManager.requestPinShortcut(sinfo, null);
			}else{//And7.1 以前
   				DebugLog.log("VERSION_CODES.N_MR1 And7.1 以前");
    			Intent shcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
				shcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutStartIntent);
				shcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context,imgRscId));
				shcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, fileNames[0]);
				context.sendBroadcast(shcut);
			}
			M.Ctoast (fileNames[0] + "\nﾎｰﾑにｱｲｺﾝを\n作成しました。");
			break;

		case 7:
			// Swaps the two paths and relists the other pane and then this one, showing home for
			// an empty path; activePane ends where it started.
			if(G.mng2p)    {
				String str = path[0];
				path[0] = path[1];
				path[1] = str;

				activePane = 1 - activePane;
				if(path[activePane].length () > 0)  listDsp ();
				else                    homeList ();

				activePane = 1 - activePane;
				if(path[activePane].length () > 0)   listDsp ();
				else                    homeList ();
				M.Ctoast (((!G.Yoko)?"上下":"左右")+"画面交換しました。");
			}
			break;
		case 8:
			// Only an entry that is a regular file is passed to Sub.intntCall; SMB lookup errors
			// count as not a file.
			boolean isFile=false;
			String fn= path[activePane] + "/" + fileNames[0];
			if (!path[activePane].startsWith (G.smbStr))	{
				isFile = new File (fn).isFile ();
			}else{
				try { isFile = new SmbFile (fn).isFile ();} catch(Exception e){}
			}

			if(isFile) Sub.intntCall(activity,fn);
			else{
				M.Ctoast ("ﾌｧｲﾙを選択してください。");
			}
			break;
		}
		// Every action that reaches the end closes the open menus.
		FlyClose ();
	}

	/**
	 * Empties and drops any open long or sort menu; the result tells callers that a tap or back
	 * press was used only to close a menu.
	 */
	boolean FlyClose ()  {
		boolean close = false;
		if (longFl != null)   {
			longFl.removeAllViews ();
			longFl = null;
			close = true;
		}
		if (sortFl != null)   {
			sortFl.removeAllViews ();
			sortFl = null;
			close = true;
		}
		return close;
	}

	/**
	 * Adds the long menu over the content with gravity chosen from G.Div, G.Yoko and G.v. Buttons
	 * are 35 dp tall and three times as wide, both scaled by G.mag[G.mnMg]: at density 2 and scale
	 * 1.5 that gives 315 by 105 px. The text size is divided back by density because
	 * setTextSize(float) takes scaled pixels.
	 */
	void longInit (boolean isFile)  {
		// When isFile is false, buttons 0 to 2 and 6 are hidden. Button 7 becomes the swap button
		// in dual mode and is hidden otherwise.
		longFl = (FrameLayout) getLayoutInflater ().inflate (R.layout.menu_long, null);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		int g = Gravity.BOTTOM | Gravity.LEFT;
		if (G.Div) {
			if (!G.Yoko) {
				if (G.v == 0)	g = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			} else if (G.v == 1)	g = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		}
		p.gravity = g;
		addContentView (longFl, p);

		float adj = activity.getResources ().getDisplayMetrics ().density;
		int hg = (int) (35 * adj + 0.5f);
		int wd = hg * 3;

		wd *= G.mag[G.mnMg];
		hg *= G.mag[G.mnMg];

		float ts = (((TextView) longFl.findViewById (R.id.menu_long_1)).getTextSize () * G.mag[G.mnMg]) / adj;

		int[]   rng = {R.id.menu_long_0, R.id.menu_long_8};
		Button btn;
		// The loop walks ids numerically, so the nine buttons must have consecutive ids in this
		// order, which LongMenu's op numbers also depend on.
		for(int id = rng[0]; id <= rng[1]; ++id) {
			btn = (Button) findViewById (id);

			if(!isFile && (id <= R.id.menu_long_2 || id == R.id.menu_long_6))   {
				btn.setVisibility(View.GONE);
			}else	{
				btn.setWidth(wd);
				btn.setHeight(hg);
				btn.setTextSize(ts);
			}

			if(id == R.id.menu_long_7)       { //2画面時は交換ボタン
				if(G.mng2p)	btn.setText((G.Yoko)?"左右交換":"上下交換");
				else							btn.setVisibility(View.GONE);
			}
		}
		selIsF = isFile;
	}

	/**
	 * Tapping Sort while a menu is open only closes that menu.
	 */
	public void Sort (View v)  {
		if (!FlyClose ()) sortFl = Sub.sortInit (activity);
	}
	/**
	 * The sort index is the tapped id minus sort_0, and both panes are re-sorted with it.
	 */
	public void SortMenu (View v)  {
		G.sort = v.getId ()-R.id.sort_0;
		lvRefresh (true);
		sort.setText (" " + G.sname[G.sort]);
		FlyClose ();
	}

  /**
   * Saves the active pane, both paths and both scroll positions into G for the next onCreate, and
   * calls new M().exit_proc(activity) when AssTtl is set.
   */
  @Override	protected void onDestroy () {
	super.onDestroy ();
	G.mngAc = activePane;
	G.mngPt[0] = path[0];
	G.mngPt[1] = path[1];
	G.mngVp[0] = listViews[0].getFirstVisiblePosition ();
	G.mngVp[1] = listViews[1].getFirstVisiblePosition ();
	if (blinkTimer != null) blinkTimer.cancel ();

	if (AssTtl != null) {
		DebugLog.log ("Ass exit_proc() Call");
		new M ().exit_proc (activity);
	}
  }

	@Override public void onBackPressed () {
		Close (null);
	}

	/**
	 * Restores a saved ring volume and marks nothing as saved, so the next volume key saves it
	 * again.
	 */
	@Override protected void onPause () {
		super.onPause ();
		if(ringVol > -1)    ((AudioManager) getSystemService (Context.AUDIO_SERVICE)).setStreamVolume (AudioManager.STREAM_RING, ringVol, 0);
		ringVol = -1;
	}

	/**
	 * Does nothing for an empty path, which is the home list. An SMB listing that throws sends the
	 * pane home. The counter reads folders, a dash and files, such as "3-12", and the folder is
	 * recorded in the history.
	 */
	void listDsp () {
		if (path[activePane].length () < 1) return;
		if (!path[activePane].startsWith (G.smbStr)) {
			file_list (true);
		} else  {
			try {fListSmb (true);} catch(Exception e) {
				M.mesgDB (activity, path[activePane] + "\nに接続出来ません。\nホームに切替えます。");
				path[activePane] = "";
				homeList ();
				return;
			}
		}
		if (adapter[activePane] != null)    adapter[activePane].sort (itemComparator);
		else		M.Ctoast ("adapter["+activePane+"]=null Error!\n"+path[activePane]);

		sort.setVisibility (View.VISIBLE);
		sort.setText (" "+G.sname[G.sort]+"  ");

		infoViews[activePane].setText (smPath(" " + G.rNss[getRoot(path[activePane])] + path[activePane]));
		if (cnt[activePane] == null)        cnt[activePane] = (TextView) findViewById (R.id.Cnt0);
		if (cnt[activePane] != null)        cnt[activePane].setText (folderCounts[activePane] + "-" + fileCounts[activePane]);

		selFn = "";
		colOp ();
		btnOp ();

		fdLogSet(path[activePane]);
	}

	// パスがどのRootに含まれるかを返す（smbは2）
	static public int getRoot(String ps){
		int rt = 0;
		if (ps.startsWith (G.smbStr))rt = 2;
		else {
			int p = 0;
			for(int r = 0; r <= 1; ++r) {
				if(G.rT[r] != null && ps.startsWith(G.rT[r])) {
					int l = G.rT[r].length ();
					if(p < l) {
						p = l;
						rt = r; //該当root結果
					}
				}
			}
		}
		DebugLog.log ("\n"+ps+" → "+rt);
		return rt;
	}

	// パスから処理方法（0:File 1:SAF 2:smb）を返す
	static public int prcNum(String ps){
		int rt=0;
		if(ps.startsWith (G.smbStr))rt = 2;
		else{
			rt=getRoot(ps);
			if(rt==1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)rt=0;
		}
		DebugLog.log("\n"+ps+" → "+rt);
		return		rt;
	}

	/**
	 * Replaces the root's path text with its G.rN name and draws that name at 70% size.
	 */
	static public SpannableStringBuilder rnPath(String ps){
		int rt = getRoot(ps);
		ps= ps.replace (G.rT[rt], G.rN[rt]);
		SpannableStringBuilder word =new SpannableStringBuilder ();
		word.append (ps);

		word.setSpan (new RelativeSizeSpan (0.7f), 0, G.rN[rt].length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return		word;
	}

	/**
	 * Takes the longest of G.rT[0], G.rT[1] and G.smbStr found anywhere in ps and shrinks that
	 * span to 70%; with no match the span is 0 to 1.
	 */
	static public SpannableStringBuilder smPath(String ps){	//smb://や、Rootのパス部分を小文字
		int p0=0,p1=1,plen=0,pa,l;

		for(int r = 0; r <= 2; ++r) {
			if(G.rT[r] != null){
				if(r<2)	{
					pa=ps.indexOf(G.rT[r]);
					l=G.rT[r].length ();
				}else{
					pa = ps.indexOf(G.smbStr);
					l=G.smbStr.length ();
				}
				if(pa>-1 && plen < l)	{
					p1=pa+l;
					p0=pa;
					plen=l;
				}
			}
		}

		SpannableStringBuilder word =new SpannableStringBuilder ();
		word.append (ps);

		word.setSpan (new RelativeSizeSpan (0.7f), p0, p1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return		word;
	}

	/**
	 * Rebuilds the active pane's rows from the local folder, at most FMAX. A file's info is the
	 * size text from M.comma, "B", three spaces, "yy-mm-dd", two spaces and "HH:mm"; a folder's is
	 * only the date and time (15 characters). getView and itemComparator depend on this layout.
	 */
	boolean file_list (final boolean foFlg) {
		noSmb = true;
		File wk;
		try {
			wk = new File (path[activePane]);
		} catch (Exception e) {
			path[activePane] = G.rT[0];
			wk = new File (path[activePane]);
		}
		flist[activePane] = wk.listFiles ();
		// An unreadable path or a non-folder lists as null; a toast appears and the old rows stay.
		if(flist[activePane] == null)   {
			M.Ctoast ("flist["+activePane+"]=null Error!\n"+path[activePane]);
			return false;
		}

		int flen = (flist[activePane].length < FMAX) ? flist[activePane].length : FMAX;
		folderCounts[activePane] = fileCounts[activePane] = 0;
		adapter[activePane] = new Ladpt (activity, 0, new ArrayList<AppData> ());
		listViews[activePane].setAdapter (adapter[activePane]);

		for(int i = 0; i < flen; ++i)   {
			AppData app = new AppData ();
			app.setFname (flist[activePane][i].getName ());

			long sz = flist[activePane][i].length ();
			String inf,
					    dt = (new Date (flist[activePane][i].lastModified ())).toString (),
					    tm = (new Time (flist[activePane][i].lastModified ())).toString ();
			if(flist[activePane][i].isFile ()) {
				inf = M.comma (sz) + "B   " + dt.substring (2)+"  "+tm.substring (0,5);
				if(allCkExe)        app.setChecked (allCkOn[activePane]);
				++fileCounts[activePane];
			} else  {
				inf = dt.substring (2)+"  "+tm.substring (0,5);
				++folderCounts[activePane];
			}
			app.setFinf (inf);
			app.setFidx (i);
			adapter[activePane].add (app);
		}


		return false;
	}

	/**
	 * Same as file_list for an SMB folder. The URL gets a trailing '/' because jcifs expects one
	 * for directories, and jcifs names of folders end in '/', which is cut. A folder's info is
	 * only the 8-character date.
	 */
	boolean fListSmb (final boolean foFlg) throws SmbException, MalformedURLException {
		noSmb=false;
		int i;
		String path_ = path[activePane];
		if (path_.lastIndexOf ('/') < path_.length () - 1) path_+="/";

		SmbFile smbFile = new SmbFile (path_);
		smbFileLists[activePane] = smbFile.listFiles ();
		if (smbFileLists[activePane] == null)
			return false;

		int flen=(smbFileLists[activePane].length < FMAX ) ? smbFileLists[activePane].length : FMAX;
		folderCounts[activePane] = fileCounts[activePane] = 0;

		adapter[activePane] = new Ladpt (this, 0, new ArrayList<AppData> ());
		listViews[activePane].setAdapter (adapter[activePane]);

		for(i = 0; i < flen; ++i)   {
			AppData app = new AppData ();

			String fname = smbFileLists[activePane][i].getName ();
			int ep = fname.lastIndexOf ('/');
			if (ep < 0)			 ep = fname.length ();
			app.setFname (fname.substring (0, ep));

			String dt;
			long sz = smbFileLists[activePane][i].length ();
			dt = (new Date (smbFileLists[activePane][i].lastModified ())).toString ();
			String tm = (new Time (smbFileLists[activePane][i].lastModified ())).toString ();

			String inf;
			if(smbFileLists[activePane][i].isFile ()) {
				inf = M.comma (sz) + "B   " + dt.substring (2)+"  "+tm.substring (0,5);
				if(allCkExe) app.setChecked (allCkOn[activePane]);
				++fileCounts[activePane];
			} else  {
				inf = dt.substring (2);
				++folderCounts[activePane];
			}
			app.setFinf (inf);
			app.setFidx (i);
			adapter[activePane].add (app);
		}

		return false;
	}

	/**
	 * Keeps the folder history most recent last: an equal entry is removed and later ones move up,
	 * and a full list drops index 0. With Fdmax 3 and [a,b,c], adding b gives [a,c,b] and adding d
	 * gives [b,c,d].
	 */
	public static void fdLogSet (String str) {
		if(G.Fdcnt > 0) {                                //同じパスがあれば一旦削除
			int i;
			for(i = 0; i < G.Fdcnt; ++i) if(str.equals (G.Fdlg[i]))    break;
			if(i < G.Fdcnt) {
				--G.Fdcnt;
				for(; i < G.Fdcnt; ++i)    {
					G.Fddt[i] = G.Fddt[i+1];
					G.Fdlg[i] = G.Fdlg[i+1];
				}
			}
		}
 		if(G.Fdmax <= G.Fdcnt) {                                //一旦上の方は消す
 			for(int j=1; j<G.Fdmax; ++j)    {
				G.Fddt[j-1] = G.Fddt[j];
				G.Fdlg[j-1] = G.Fdlg[j];
			}
			G.Fdcnt=G.Fdmax-1;
		}
		android.text.format.Time t = new android.text.format.Time ();
		t.setToNow ();

		int   idx;
		Calendar calendar = Calendar.getInstance ();
		idx = calendar.get (Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, hence idx - 1; a stamp reads like "3/7(火) 9:05".
		String[] week = new String[]{"日", "月", "火", "水", "木", "金", "土"};
		String date   = String.format ("%d/%d(%s) %d:%02d", t.month + 1, t.monthDay, week[idx - 1], t.hour, t.minute);
		G.Fddt[G.Fdcnt]=date;
		G.Fdlg[G.Fdcnt]=str;
		++G.Fdcnt;
	}

	/**
	 * Resumes flows started with startActivityForResult, keyed by the request code and, for
	 * dialogs, by the returned "Num".
	 */
	@Override protected void onActivityResult (int rqstType, int rslt, Intent i1)   {
		super.onActivityResult (rqstType, rslt, i1);

		switch (rqstType)   {
		case R.integer.SHARE_REQUEST:
			if(rslt==RESULT_OK)   {
				// A trailing '/' is dropped, and the URL becomes the pane's path, G.share and
				// G.rT[2].
				String str = i1.getStringExtra ("URL");
				int chk=str.length ()-1;

				if(str.lastIndexOf ('/') == chk) str = str.substring (0, chk);

				path[activePane] = str;
				G.share=str;
				G.rT[2]=str;
				DebugLog.log("G.rT[2]："+G.rT[2]);
				listDsp ();
			}
			break;
		case R.integer.LOG_REQUEST:
			if(rslt == RESULT_OK)   {
				// Pos counts from the newest entry: with Fdcnt 5, Pos 0 gives index 4.
				int dn = i1.getIntExtra ("Pos", 0);
				dn = G.Fdcnt-dn-1;
				String str = G.Fdlg[dn];
				if (_pathChk(activePane, str)) {
					path[activePane] = str;
					listDsp ();
					listViews[activePane].setSelection (0);
				}
				else {
					M.mesgDB (activity, str + "\nこのﾌｫﾙﾀﾞは使用出来ません。");
				}
			} else  {
				M.Ctoast (G.Fdcnt+"履歴　未選択 ");
			}
			break;
		case R.integer.YESNO_REQUEST:
			// Dialog codes: 1 confirmed copy or move, 2 delete, 3 rename, 4 new folder, 5 delete
			// the moved sources and relist the other pane, 6 overwrite, 9 Sub.intntRcv(null,0).
			if(null != i1) {
				if(rslt == RESULT_OK)   {
					int to = i1.getIntExtra ("Num", -1);
					switch (to) {
					case 1:
						CopyMove (1);
						break;
					case 2:
						Delete (true);
						break;
					case 3:
						Name (true, i1.getStringExtra ("Name"));
						break;
					case 4:
						Make (true, i1.getStringExtra ("Name"));
						break;
					case 5:
						FileDel (delPath);
						try{Thread.sleep (500);}catch(InterruptedException ex){}
						activePane = 1 - activePane;
						listDsp ();
						activePane = 1 - activePane;
						break;
					case 6:
						CopyMove_Exc ();
						break;
					case 9:
						Sub.intntRcv(null,0);
						break;
					}
				}
			}
			break;

		case R.integer.INTNT_REQUEST:
			Sub.intntRcv(activity,rslt);
			break;
		case R.integer.FAV_REQUEST:
			Intent i = new Intent ();
			if(rslt == RESULT_OK) {
				Dsp.tagClear ();
				G.path[M.ti ()] = path[activePane];
				G.fn[M.ti ()] = fileNames[0];
				G.cl[G.v] = 0;
				M.callDsp (0);
				M.Ctoast ("指定の文書\n『" + G.fn[M.ti ()] + "』\nを表示します。");
				finish ();
			} else  {
				switch (rslt)  {
				case 1:
					i.setClassName (G.pack, G.pack + ".Pview");
					i.putExtra ("Path", path[activePane] + "/" + fileNames[0]);
					startActivityForResult (i, R.integer.INTNT_REQUEST);
					break;
				case 2:
					i.setAction (Intent.ACTION_VIEW);
					String fp= path[activePane] + "/" + fileNames[0];
					i.setDataAndType (Uri.parse("file://" + fp),  "text/plain");
					try {
						activity.startActivityForResult (i, R.integer.INTNT_REQUEST);
					} catch(Exception e) {
						M.Ctoast ("ﾃｷｽﾄｱﾌﾟﾘが在りません。\nﾃｷｽﾄｱﾌﾟﾘをｲﾝｽﾄしてください。");
					}
					break;
				}
			}
			break;
		}
	}

	Handler handler = new Handler ()  {
		@Override public void handleMessage (Message message) {
			// A what of 0 or more is the count of buffers written for the current file, shown
			// against its size in whole MiB. A what of -1 means the worker thread has ended, with
			// arg1 files copied in full; a failed or cancelled file and those after it are not.
			if (message.what > -1)  {
				prgDlg.setMessage ("ｺﾋﾟｰ完了： "+fCnt+" / "+fMax+" の "+ message.what +" / "+copyMaxMb+" MB");
				prgDlg.setProgress (message.what);
			} else  {
				cpyExec = false;
				prgDlg.dismiss ();
				prgDlg = null;
				listDsp ();

				int td = 1 - activePane;

				// After a move in dual mode the other pane is relisted too, and activePane is
				// restored.
				if(mode == 1 && G.mng2p && pane[td] != null)  {
					activePane = td;
					listDsp();
					activePane = 1 - td;
					colOp();
					btnOp();
				}

				// The warning appears when G.mngMf is set, the last timestamp update failed and
				// the SDK is N or lower.
				if(G.mngMf && !tsChg && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) M.mesgDB(activity,"Android5,6,7はタイムスタンプが変更出来ませんので「更新日時保持」機能は使えません。\nまた、SDカードのタイムスタンプも同様です。\n次回コピー・移動時は「更新日時保持」をオフにしてください。");

				// With fMax 4 and arg1 3, the toast reports one file not copied.
				if(message.arg1 < fMax)	M.Ctoast ((fMax - message.arg1)+" ヶをコピー出来ませんでした。");
				if(mode == 1) {
					try {
						Thread.sleep(500);
					} catch(InterruptedException e) {
					}
					// Sources are deleted only after the user confirms (code 5), which uses the
					// delPath saved in FileCopyLv, cut to the files copied.
					if(moveFlg && 0 < message.arg1) M.yesNoDB(activity, 5, message.arg1+" ヶをコピーしました。\n元のファイルを削除しますか？");
				} else if(message.arg1 == fMax)	M.Ctoast (path[activePane]+"に\nコピーしました。");
			}
		}
	};

	/**
	 * Shows a progress dialog whose cancel button sets cpyCanc, then copies each source to dPath
	 * plus its name on a worker thread. After each file there is a 200 ms pause. A cancel leaves
	 * the loop before i counts the current file, and an IOException leaves it with i at the
	 * failing file. The final message carries i as arg1.
	 */
	void FileCopyLv (final Activity ac, int mod, final String[] sPath, final String dPath)  {
		copyActivity    = ac;
		mode            = mod;
		if (mode == 1)      delPath = sPath;

		prgDlg=new ProgressDialog(copyActivity);
		prgDlg.setMessage ("");
		prgDlg.setIndeterminate (false);
		prgDlg.setProgressStyle (ProgressDialog.STYLE_HORIZONTAL);
		prgDlg.incrementProgressBy (0);
		prgDlg.setCancelable (false);

		prgDlg.setButton (ProgressDialog.BUTTON_NEGATIVE, "コピー中止！", new DialogInterface.OnClickListener () {
			public void onClick (DialogInterface dialog, int which) {
				cpyCanc = true;
			}
		});

		cpyExec = true;
		cpyCanc = false;

		fMax = sPath.length;
		if(fMax == 1)   prgDlg.setTitle (getFn (sPath[0])+" コピー中…");
		else            prgDlg.setTitle (sPath.length+" ファイルコピー中…");

		prgDlg.show ();

		new Thread (new Runnable () {
			@Override public void run () {
				long fsz;
				int i = 0;

				try {
					while (i < fMax) {
						fCnt = i+1; //進捗のファイルナンバー表示のみに使用
						fsz = 0;
						if(!sPath[i].startsWith (G.smbStr)) fsz=(new File (sPath[i])).length ();
						else                {
							try { fsz=(new SmbFile (sPath[i])).length ();	} catch(Exception e) {}

						}

						// Integer division, so a file under 1 MiB gets a maximum of 0.
						copyMaxMb = (int) (fsz/bufsize);
						prgDlg.setMax (copyMaxMb);
						_FileCopy (sPath[i], dPath + getFn (sPath[i]));
						DebugLog.log (i+"/"+fMax+" "+getFn (sPath[i]));
						try{Thread.sleep (200);}catch(InterruptedException ex){}
						if (cpyCanc)    break;
						++i;
					}
				} catch (IOException er) { }

				// Only the first i sources, the ones copied in full, stay eligible for deletion.
				if (mode == 1)      delPath = java.util.Arrays.copyOf (sPath, i);
				handler.obtainMessage (-1, i, 0).sendToTarget ();
			}
		}).start ();
	}

	/**
	 * Opens the source (local or SMB) and records its modification time. Destinations under
	 * G.rT[1] on KitKat or later are created through DocumentFile with a MIME type from the
	 * extension and the name without it. Others use FileOutputStream or SmbFileOutputStream. Data
	 * moves in bufsize chunks, each posting the running read count to handler.
	 */
	public void _FileCopy (String spath, String dpath) throws IOException  {
		InputStream in;
		long lastModified;

		DebugLog.log("\n"+spath+"\n→"+dpath);
		if(!spath.startsWith(G.smbStr))	 {
			File srcfl = new File (spath);
			lastModified=srcfl.lastModified();
				in = new FileInputStream (srcfl);
		} else  {
			SmbFile smbFile = new SmbFile(spath);
			lastModified=smbFile.lastModified();
			in = new SmbFileInputStream (spath);
		}

		OutputStream out = null;
		try {
		if (!dpath.startsWith (G.smbStr))  {
			// A destination containing G.tmpFld gets its parent folder created first, one level
			// only.
			if(dpath.indexOf(G.tmpFld)>-1) { //一時フォルダが無ければ作成
				String parent=dpath.substring(0, dpath.lastIndexOf('/'));
				File pt=new File(parent);
				if(!pt.exists())pt.mkdir();
			}
			if(dpath.startsWith (G.rT[1]) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				String typ=MimeTypeMap.getSingleton ().getMimeTypeFromExtension (MimeTypeMap.getFileExtensionFromUrl (getExp (spath)));
				DocumentFile Df=Sd.getDocFile (copyActivity, getPt (dpath), false);
				Uri uri = Df.createFile (typ, withOutExp (getFn (spath))).getUri ();
				out = getContentResolver ().openOutputStream (uri);

				// With no MIME type for the extension, the created document is looked up by its
				// bare name after 100 ms and renamed to the full name.
				if (typ == null)    {
					try{Thread.sleep (100);}catch(InterruptedException ex){}
					Df=Sd.getDocFile (copyActivity, withOutExp(dpath), false);
					if(Df!=null)Df.renameTo(getFn (dpath));
				}
			} else {
				out = new FileOutputStream (dpath);
			}

		} else  {
			out = new SmbFileOutputStream (dpath);
		}
DebugLog.log("\n"+in+"\n→"+out);
		byte buff[]     = new byte[bufsize];
		int size        = 0;
		int i;
		boolean loop    = true;

		while (loop)  {
			if((i=in.read (buff)) != -1)      {
				out.write (buff, 0, i);
				++size;
				handler.sendEmptyMessage (size);

				// Cancelling stops mid-file; the streams are still closed by the finally block.
				if(cpyCanc)     break;
			} else  {
				loop=false;
			}
		}
		} finally {
			in.close ();
			if (out != null)    out.close ();
		}

		// With G.mngMf set the copy takes the source time: for a local file tsChg is
		// setLastModified's result, for a found DocumentFile it is false, and for SMB it is true
		// unless setting throws.
		if (G.mngMf) {
			switch (prcNum (dpath)){
			case 0: {
				tsChg = (new File(dpath)).setLastModified(lastModified);
				break;
			}
			case 1: {
				DocumentFile Df=Sd.getDocFile (copyActivity, dpath,false);
				if(Df!=null)	tsChg = false;
				break;
			}
			case 2: {
				SmbFile smbFile = new SmbFile(dpath);
				try {
					smbFile.setLastModified(lastModified);
					tsChg = true;
				} catch (Exception e) {
				}
				break;
			}
			}

DebugLog.log(tsChg+"");
		}
	}

	/**
	 * Each path is deleted by its prcNum kind; an SMB deletion counts as done unless it throws.
	 */
	private static boolean FileDel (String[] sa) {
		boolean chk = false, all = 0 < sa.length;
		// The returned flag is true only when every path was deleted, and an empty array gives false.
		for(int i = 0; i < sa.length; ++i)  {
			chk = false;
			switch (prcNum (sa[i])){
			case 0: {
				File f = new File (sa[i]);
				chk = f.delete ();
				break;
			}
			case 1: {
				DocumentFile	Df=Sd.getDocFile(activity,sa[i],false);
				if(Df != null)	chk = Df.delete();
				break;
			}
			case 2: {
				SmbFile fn = null;
				try {
					fn = new SmbFile(sa[i]);
					fn.delete();
					chk = true;
				} catch (Exception e) {
				}
				break;
			}
			}

			DebugLog.log ("ファイル群削除結果："+i+" " + chk + "\n"+sa[i]);
			all &= chk;
		}

		return all;
	}

	/**
	 * "/a/b.txt" gives "b.txt"; a string without '/' comes back whole.
	 */
	static String    getFn (String p) {
		int i = p.lastIndexOf ('/');
		if (i < 0)    i = 0;
		else           ++i;
		return p.substring (i);
	}
	/**
	 * "/a/b.txt" gives "/a"; without '/' the result is "".
	 */
	static String getPt (String p) {
		int i = p.lastIndexOf ('/');
		if (i < 0)    i = 0;
		return p.substring (0, i);
	}
	/**
	 * Keeps the dot: "b.tar.gz" gives ".gz"; no dot gives null.
	 */
	static String getExp (String f) {
		String rs = null;
		int e = f.lastIndexOf ('.');
		if(e >= 0)    rs = f.substring (e);
		return  rs;
	}
	/**
	 * "b.tar.gz" gives "b.tar"; no dot gives the string whole.
	 */
	static String withOutExp (String f) {
		int e = f.lastIndexOf ('.');
		if (e < 0)	e = f.length ();
		return f.substring (0, e);
	}

	/**
	 * SMB lookup errors count as not existing.
	 */
	public boolean existChk (String pd) {
		boolean chk = false;
		DebugLog.log (pd);
		if(!pd.startsWith (G.smbStr)) {
			chk=new File (pd).exists ();
		} else  {
			try{ SmbFile pf = new SmbFile (pd); chk = pf.exists ();}catch(Exception e){}
		}
		return chk;
	}

/**
 * Refuses an existing name with a message and false. Under G.rT[1] on KitKat or later it writes
 * through the document that Sd.getDocFile returns, and false comes back when there is none. The
 * text is written as UTF-8, and true comes back only when no IOException occurred.
 */
public boolean _FileWrite(String fn,StringBuffer sb) {
		DebugLog.log (fn);
		boolean cmch=false;
		if(existChk(fn) ) {
        	DebugLog.showMessage (activity, fn + "\nは既に存在します。");
        	return	cmch;
		}
		try {
		if(!fn.startsWith(G.smbStr)) {
			FileOutputStream fout;
		if(fn.startsWith (G.rT[1]) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				DocumentFile Df = Sd.getDocFile(activity,fn,false);
				if(Df == null) return	false;
				Uri uri=Df.getUri();
				ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri,"w");
				fout=new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
			} else	fout = new FileOutputStream(fn);

			try {
				fout.write(sb.toString().getBytes("UTF-8"));
			} finally {
				fout.close();
			}
		} else  {
			SmbFileOutputStream out = new SmbFileOutputStream(fn);
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();
		}
		cmch=true;

		} catch(IOException e){}
		return		cmch;
	}

static Comparator<AppData> itemComparator = new Comparator<AppData>()   {
	public int compare (AppData item1, AppData item2) {
		int result = 0;
		String b1, b2;

		// Every order keeps folders ahead of files. Folder info never contains 'B', while file
		// info holds the size followed by "B". The leading spaces, -1 and Long.MAX_VALUE below
		// put folders first in both directions.
		switch (G.sort) {
		case 0:                     // ファイル名昇順
			// A folder name gets five leading spaces, which sort before most name characters.
			if(item1.getFinf ().indexOf ('B') < 0)      b1 = "     ";
			else                                        b1 = "";
			if(item2.getFinf ().indexOf ('B') < 0)      b2 = "     ";
			else                                        b2 = "";
			result = (b1 + item1.getFname ()).compareTo (b2 + item2.getFname ());
			break;

		case 1:                     // ファイル名降順
			if(item1.getFinf ().indexOf ('B') > -1)     b1 = "     ";
			else                                        b1 = "";
			if(item2.getFinf ().indexOf ('B') > -1)     b2 = "     ";
			else                                        b2 = "";
			result = (b2 + item2.getFname ()).compareTo (b1 + item1.getFname ());
			break;

		case 2:                     // サイズ昇順
		case 3:                     // サイズ降順
			// The size is the text before "B" without commas, so "1,234B   23-04-05  14:07" gives
			// 1234; folders take -1 ascending and Long.MAX_VALUE descending.
			if(item1.getFinf ().indexOf ('B') > -1)     b1 = item1.getFinf ().split ("B")[0].replace (",", "");
			else if(G.sort == 2)            b1 = "-1";
			else                            b1 = Long.MAX_VALUE+"";
			if(item2.getFinf ().indexOf ('B') > -1)     b2 = item2.getFinf ().split ("B")[0].replace (",", "");
			else if(G.sort == 2)            b2 = "-1";
			else                            b2 = Long.MAX_VALUE+"";

			if(G.sort==2)   result = Long.signum(Long.parseLong (b1) - Long.parseLong (b2));
			else                         result = Long.signum(Long.parseLong (b2) - Long.parseLong (b1));
			break;

		case 4:                     // 日付昇順
		case 5:                     // 日付降順
			// Splitting on "B  " leaves " 23-04-05  14:07" with one leading space. Ascending
			// folders get four spaces, so they sort before that; descending folders start with a
			// digit, which ranks above a space in reverse order.
			if(item1.getFinf ().indexOf ('B') > -1)     b1 = item1.getFinf ().split ("B  ")[1];
			else if(G.sort==4)              b1 = "    "+item1.getFinf ();
			else                                b1 = item1.getFinf ();
			if(item2.getFinf ().indexOf ('B') > -1)     b2 = item2.getFinf ().split ("B  ")[1];
			else if(G.sort==4)              b2 = "    "+item2.getFinf ();
			else                                b2 = item2.getFinf ();
			if(G.sort == 4) result = b1.compareTo (b2);
			else                         result = b2.compareTo (b1);
			break;
		}
		return result;
	}
};

	/**
	 * Each 500 ms tick advances blink 1, 2, 0: the prompt appears at 1 and hides at 0, so it shows
	 * for 1000 ms and hides for 500 ms.
	 */
	public class BlinkTimer extends CountDownTimer {
		public BlinkTimer (long millisInFuture, long countDownInterval) {
			super (millisInFuture, countDownInterval);
		}
		@Override public void onFinish () {}

		@Override public void onTick (long millisUntilFinished) {
			++blink;
			if(blink > 2) blink = 0;
			if(blink == 1)  cpmsg.setVisibility (View.VISIBLE);
			if(blink == 0)  cpmsg.setVisibility (View.INVISIBLE);
		}
	}
	/**
	 * appList is the same list given to ArrayAdapter, so rows added or sorted through the adapter
	 * show up in getCount and getItem.
	 */
	public class Ladpt extends ArrayAdapter<AppData> {
		private class ViewHolder {
			TextView fname;
			TextView finf;
			TextView fidx;
			CheckBox ckBt;
			LinearLayout ltp;
		}

		private List<AppData> appList = null;

		public Ladpt (Context context, int textViewResourceId, List<AppData> objects) {
			super (context, textViewResourceId, objects);
			this.appList = objects;
		}

		@Override public int getCount () {
			return appList.size();
		}

		@Override public AppData getItem (int pos) {
			return appList.get(pos);
		}

		/**
		 * Views are reused through ViewHolder. The checkbox shows only for info longer than 16
		 * characters that does not start with "/" or G.smbStr: file rows (about 24 characters)
		 * pass, while folder rows (15 or 8) and home rows fail. Listeners are set again on each
		 * call because a reused view must report its current position and row.
		 */
		@Override public View getView (final int pos, View cView, ViewGroup parent)  {
			View view = cView;
			final ViewHolder vH;

			if(null == cView)   {
				final LayoutInflater vi =	(LayoutInflater)getContext ().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate (R.layout.fitem2p, null);

				vH = new ViewHolder ();

				vH.ckBt     = (CheckBox)view.findViewById    (R.id.Sel);
				vH.fname    = (TextView)view.findViewById   (R.id.Fname);
				vH.finf     = (TextView)view.findViewById   (R.id.Finf);
				vH.fidx     = (TextView)view.findViewById   (R.id.Fidx);

				vH.ltp      = (LinearLayout)view.findViewById   (R.id.LTP);

				view.setTag (vH);
			} else  {
				vH = (ViewHolder)view.getTag ();
			}

			final AppData appData=getItem (pos);

			if(!(16 < appData.getFinf ().length () && appData.getFinf ().startsWith ("/") == false && appData.getFinf ().startsWith (G.smbStr)==false))	{
				vH.ckBt.setVisibility (View.GONE);
				vH.fname.setTextColor (Color.WHITE);
				vH.finf.setTextColor (Color.WHITE);
			} else  {
vH.ckBt.setVisibility (View.VISIBLE);
				// Outside destination selection the checkbox follows the row's state; during it
				// file rows are grayed.
				if(!fldSel) {
					vH.ckBt.setChecked (appData.isChecked ());

					vH.fname.setTextColor (Color.WHITE);
					vH.finf.setTextColor (Color.WHITE);
				} else  {
					vH.fname.setTextColor (grayout);
					vH.finf.setTextColor (grayout);
				}

			}
			vH.fname.setTextSize (CUPX, nameTextSize*G.mag[G.mnMg]);
			vH.finf.setTextSize (CUPX, fisz*G.mag[G.mnMg]);

			vH.fname.setText (appData.getFname());
			vH.finf.setText (appData.getFinf());
			vH.fidx.setText (""+appData.getFidx());
			view.setBackgroundDrawable (bkcolor);

			vH.ltp.setOnClickListener (new TextView.OnClickListener () {
				public void onClick (View changedView) {
					lviwClick (true, pos, appData.getFidx (), appData.getFname (), appData.getFinf (), (vH.ckBt.getVisibility () == View.VISIBLE));
				}
			});

			vH.ltp.setOnLongClickListener (new View.OnLongClickListener ()    {
				public boolean onLongClick (View changedView) {
					lviwClick (false, pos, appData.getFidx (), appData.getFname (), appData.getFinf (), (vH.ckBt.getVisibility () == View.VISIBLE));
					return true;
				}
			});
			return view;
		}
	}

	/**
	 * One list row: check state, name, info text and fidx, the index into the pane's listing or
	 * the home slot.
	 */
	public class AppData{
		private boolean isChecked = false;
		private String fname = null;
		private String finf = null;
		private int fidx = -1;

		public boolean isChecked(){
			return isChecked;
		}

		public String getFname(){
			return fname;
		}

		public String getFinf(){
			return finf;
		}

		public int getFidx(){
			return fidx;
		}

		public void setChecked(boolean isChecked){
			this.isChecked = isChecked;
		}

		public void setFname(String fname){
			this.fname = fname;
		}

		public void setFinf(String finf){
			this.finf = finf;
		}

		public void setFidx(int fidx){
			this.fidx = fidx;
		}
	}
}
