/*
 * Searches the storage tree for files, folders or both whose names contain the typed text, then
 * shows the matches in a sortable list with the match highlighted and keeps a bounded search
 * history. OK resets the counters and calls foldSearch. foldSearch shows a progress dialog and
 * walks directories depth-first on a background thread, filling the static fileList and fileLevel
 * arrays. The thread reports counts to handler, and its final -1 message either starts a second
 * walk from G.rT[1] or calls fList to build the adapter and record the hit count. Row taps, long
 * presses and results returned from other screens then act on the stored File entries.
 */
package jp.co.dorrolix.fmg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class Fsear extends Activity{
	/**
	 * Capacity of fileList and fileLevel; the walk stops once listCount reaches LMAX - 100, that
	 * is 24000 entries.
	 */
	static final int LMAX = 24100;
	/**
	 * Set in onCreate and used by the search thread, toasts and Sub helpers that need an Activity
	 * outside instance methods.
	 */
	static Activity activity;
	FrameLayout settingsFrame;
	FrameLayout sortFrame;
	EditText nameEdit;
	ListView listView;
	TextView titleText;
	TextView sortText;
	/**
	 * Number of filled fileList entries; the search thread writes it and the UI thread reads it.
	 */
	static int listCount;
	static int visibleRowCount;
	/**
	 * Counts only matched files, so the folder count shown in fList is listCount - selectedCount.
	 */
	static int selectedCount;
	static File[] fileList = new File[LMAX];
	/**
	 * Depth below startPath for each fileList entry; getView indents rows by 20 px per level.
	 */
	static int[] fileLevel = new int[LMAX];
	/**
	 * True when G.rT[1] starts with G.rT[0], so a walk from G.rT[0] would also reach G.rT[1]; it
	 * decides both the subtree skip for scope 0 and whether scope 2 needs a second walk.
	 */
	static boolean inPath;
	static String searchName;		//検索文字列
	static String selectedPath;		//選択時のpath
	static String selectedName;		//選択時のName
	Ladpt adapter = null;	
	/**
	 * Pixel unit for setTextSize, matching the pixel sizes read from the fsitem template in
	 * onCreate.
	 */
	int textSizeUnit;
	float nameTextSize;
	float pathTextSize;
	float infoTextSize;
	
	/**
	 * Root of the current walk; handler switches it to G.rT[1] for the second walk of scope 2.
	 */
	static String startPath;
	static ProgressDialog progressDialog;
	
	/**
	 * Row 0 selects G.FsScp and row 1 selects G.FsObj; the column index is the stored value.
	 */
	RadioButton[][] radioButtons = new RadioButton[2][3];
	// ---------------------------
// 表示項目記録 	
	public class AppData {
		/**
		 * Index into fileList and fileLevel, so the row can reach its File after sorting reorders
		 * the adapter.
		 */
		private int rec = 0;
		private Spanned name = null;	// 名称
		private String path = null;		// 表示用path
		/**
		 * For files this starts with the size followed by "B"; folders hold only date and time.
		 * The presence of 'B' is the file test used by the click handlers and the comparator.
		 */
		private String inf = null;		// 情報
		public AppData() {}
		public int      getLrec() {return rec;}
		public Spanned  getLname(){return name;}
		public String   getLpath(){return path;}
		public String   getLinf() {return inf;}
		public void setLrec(int arg)       {rec = arg;}
		public void setLname(Spanned arg)  {name = arg;}
		public void setLpath(String arg)   {path = arg;}
		public void setLinf(String arg)    {inf = arg;}
	}
// ---------------------------
// リスト表示記録 	
	public class Ladpt extends ArrayAdapter<AppData> {
		private List<AppData> appList = null;
		/**
		 * The same list is handed to ArrayAdapter, so add and sort on the adapter change appList,
		 * and getCount and getItem stay consistent with it.
		 */
		public Ladpt(Context context, int textViewResourceId, List<AppData> objects) {
			super(context, textViewResourceId, objects);
			this.appList = objects;
		}
		@Override
		public int getCount() {
			return appList.size();
		}
		@Override
		public AppData getItem(int position) {
			return appList.get(position);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AppData appData;
			ViewHolder viewHolder;
			// Inflates and caches child views only for new rows; recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.fsitem, null);
				viewHolder = new ViewHolder();
				viewHolder.rec = (TextView) convertView.findViewById(R.id.Rec);
				viewHolder.name = (TextView) convertView.findViewById(R.id.Name);
				viewHolder.path = (TextView) convertView.findViewById(R.id.Path);
				viewHolder.inf = (TextView) convertView.findViewById(R.id.Inf);
				viewHolder.ltp = (LinearLayout) convertView.findViewById(R.id.LTP);
				viewHolder.ll = (LinearLayout) convertView.findViewById(R.id.LL);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			appData = getItem(position);
			// Sizes are set again on every bind because a recycled view may have been bound with
			// an older magnification.
			viewHolder.name.setTextSize(textSizeUnit, nameTextSize * G.mag[G.mnMg]);
			viewHolder.path.setTextSize(textSizeUnit, pathTextSize * G.mag[G.mnMg]);
			viewHolder.inf.setTextSize(textSizeUnit, infoTextSize * G.mag[G.mnMg]);
			viewHolder.rec.setText("" + appData.getLrec());
			viewHolder.name.setText(appData.getLname());
			viewHolder.path.setText(appData.getLpath());
			viewHolder.inf.setText(appData.getLinf());
			// レベルに従って名前の開始位置を変える
			int r = appData.getLrec();
			ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) viewHolder.ll.getLayoutParams();
		  	// Margin is in pixels; for example, a match three folders below startPath is indented
		  	// 60 px.
		  	margin.leftMargin = 20 * fileLevel[r];
		  	viewHolder.ll.setLayoutParams(margin); 
		  	// タッチクリック操作
			viewHolder.ltp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int r = appData.getLrec();
					boolean f = appData.getLinf().indexOf("B") > -1;
					listItemClick(true, r, f);
				}
			});
			// ロングクリック操作
			viewHolder.ltp.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int r = appData.getLrec();
					boolean f = appData.getLinf().indexOf("B") > -1;
					listItemClick(false, r, f);
					return true;
				}
			});
			return convertView;
		}
	 	private class ViewHolder {
	 		LinearLayout ltp;
	 		LinearLayout ll;
	 		TextView rec;
	 		TextView name;
	 		TextView path;
			TextView inf;
	 	}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window flag is added before setContentView so the layout is built for full screen.
		if (!G.stbd) {
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fsear);
		listView=(ListView)findViewById(R.id.listV);
		titleText = (TextView)findViewById(R.id.Titl);
	    nameEdit = (EditText)findViewById(R.id.Name);
	    sortText = (TextView)findViewById(R.id.Sort);
	    activity = this;
		textSizeUnit = TypedValue.COMPLEX_UNIT_PX;
	    // The row layout is inflated only to read its default text sizes in pixels, which getView
	    // later scales.
	    LinearLayout li = (LinearLayout)getLayoutInflater().inflate(R.layout.fsitem, null);
		TextView nameText = (TextView)li.findViewById(R.id.Name);
		nameTextSize = nameText.getTextSize();
		TextView pathText = (TextView)li.findViewById(R.id.Path);
		pathTextSize = pathText.getTextSize();
		TextView infoText = (TextView)li.findViewById(R.id.Inf);
		infoTextSize = infoText.getTextSize();
	    // With history present, the newest entry is searched again at once; otherwise the field is
	    // pre-filled with ".txt".
	    if (G.Fscnt > 0) {
	    	String fsdt = G.Fslg[G.Fscnt - 1];
	    	nameEdit.setText(fsdt);
			OK(null);
	    	M.Ctoast("最終検索状況を\n表示します。");
	    }
	    else {
	    	sortText.setText(" " + G.sname[G.sort] + "  ");
	    	searchName = ".txt";
		    nameEdit.setText(searchName);
	    }
	    titleText.setText("ﾌｧｲﾙ検索  ﾌｧｲﾙ名を入力して[検索]");
	    // Your execute method after the view has been measured
	    ViewTreeObserver vto = listView.getViewTreeObserver();
	    // Runs after every layout pass, so fast scroll follows the current row count; for example,
	    // 10 visible rows show it only when there are more than 50 rows.
	    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		        // get the visible number of rows in the listview
		        visibleRowCount = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
		        if (visibleRowCount > 0) {
		            // get the total number of rows in the listview
		            int totalRowCount = listView.getCount();
		            // 表示行数の5倍を超える行数のときだけ高速スクロールを出す
		            boolean scrollbar = totalRowCount > visibleRowCount * 5;
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		            	listView.setFastScrollAlwaysVisible(scrollbar);
		            }
		            else {
		            	listView.setFastScrollEnabled(scrollbar);
		            }
		        }
		    }
		});    	    
	}
/**
 * リストクリックで選択リスト処理へ
 * @param click
 * @param rec
 * @param	flg: true=ファイル選択
 */
	private void listItemClick (boolean click, int rec, boolean flg) {
		// A tap on a file opens it through Sub.intntCall and remembers its folder and name for
		// onActivityResult. A long press puts the containing folder into G.mngPt[G.mngAc], or the
		// folder itself for a folder row, and opens Fsel2Pane.
		if (click) {
			if (flg) {
				Sub.intntCall(activity, fileList[rec].getPath());
				selectedPath = Fsel2Pane.getPt(fileList[rec].getPath());
				selectedName = fileList[rec].getName();
			}
			else {
				M.Ctoast("ﾌｧｲﾙを選択してください。");
			}
		}
		else {
			G.mngPt[G.mngAc] = Fsel2Pane.getPt(fileList[rec].getPath());
			if (!flg) {
				G.mngPt[G.mngAc] += "/" + fileList[rec].getName();
			}
			Intent intent = new Intent();
			intent.setClassName(G.pack, G.pack + ".Fsel2Pane");
			startActivity(intent);
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch-down outside the overlay closes any open panel and consumes the event; when both
		// frames exist, the settingsFrame test decides.
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            boolean touchDown = false;
            Rect r = new Rect();
    		if (sortFrame != null) {
    			sortFrame.getGlobalVisibleRect(r);
    			touchDown = r.contains((int) ev.getX(), (int) ev.getY());
    		}
    		if (settingsFrame != null) {
    			settingsFrame.getGlobalVisibleRect(r);
    			touchDown = r.contains((int) ev.getX(), (int) ev.getY());
    		}
    		if (!touchDown) {
    			if (FlyClose()) return true;
    		}
		}
		return super.dispatchTouchEvent(ev);
	}
/***
 * 	検索開始
 */
public void OK(View view) {
	// Scopes 1 and 2 need a G.rT[1] path of at least five characters; otherwise the scope falls
	// back to 0 before the walk starts.
	if (G.FsScp > 0) {
		String pt = G.rT[1];
		DebugLog.log(pt.length() + "：" + pt);
		if (pt == null || pt.length() < 5) {
			String mesg = "外部ｽﾄﾚｰｼﾞが認識出来ません。\n検索範囲を「本体」に切替えて検索します。";
			M.Ctoast(mesg);
			G.FsScp = 0;
		}
	}
	if (view != null) {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
  		imm.hideSoftInputFromWindow(view.getWindowToken(),  0);
	}
	// Computed on each search, before the thread starts, because both the thread and handler read
	// it.
	inPath = G.rT[1].startsWith(G.rT[0]);		//	外部ストレージが本体のpath配下にあるか
	searchName = nameEdit.getText().toString();
    selectedCount = 0;
    listCount = 0;
	// Scope 1 walks G.rT[1]; scopes 0 and 2 start at G.rT[0].
	startPath = G.FsScp != 1 ? G.rT[0] : G.rT[1];
	// Returns as soon as the thread starts. The history entry below is written at index G.Fscnt
	// before the results exist, and handler later stores the hit count at that index and
	// increments G.Fscnt.
	foldSearch();
    // Fscntに同じ検索名があればその位置、なければ-1
	int pos = -1;
    // Any earlier entry with the same text is removed and later entries shift down, so the repeat
    // is appended as the newest; for example, [a,b,c] searched with b becomes [a,c] and then b
    // goes to index 2.
    if (G.Fscnt > 0) {
   		for (int i = 0; i < G.Fscnt; i++) {
    		if (searchName.equals(G.Fslg[i])) {
    			pos = i;
    			break;
    		}
    	}
		if (pos > -1) {
			// 同じ検索名の履歴を詰めて削除
			G.Fscnt--;
			while (pos < G.Fscnt) {
				G.Fsdt[pos] = G.Fsdt[pos + 1];
				G.Fshit[pos] = G.Fshit[pos + 1];
				G.Fslg[pos] = G.Fslg[pos + 1];
				pos++;
			}
    	}	
    }
// カウント８０
	if (G.Fscnt >= G.Fsmax) {
		pos = 1;
		while (pos < G.Fsmax) {
			G.Fsdt[pos - 1] = G.Fsdt[pos];
			G.Fshit[pos - 1]= G.Fshit[pos];
			G.Fslg[pos - 1] = G.Fslg[pos];
			pos++;
		}
		G.Fscnt = G.Fsmax - 1;
	}
    Time t = new Time();
    t.setToNow();
    // DAY_OF_WEEK runs 1 to 7 starting with Sunday, so subtracting 1 indexes week from 0.
    int wk = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    String[] week = {"日","月","火","水","木","金","土"};
	// Time months are 0-based, hence +1; the stamp looks like month/day(weekday) h:mm.
	G.Fsdt[G.Fscnt] = String.format("%d/%d(%s) %d:%02d", 
			t.month+1, t.monthDay, week[wk], t.hour, t.minute);
// G.Fshitは別口で処理
	G.Fslg[G.Fscnt] = searchName;
}

public void Log(View view) {
	if (G.Fscnt > 0) {
		Intent intent = new Intent();
		intent.setClassName(G.pack,  G.pack + ".CmLog");
		intent.putExtra("Mode",  1);
		// The chosen entry returns as "Pos" in the LOG_REQUEST branch of onActivityResult.
		startActivityForResult(intent,  R.integer.LOG_REQUEST);
	}
	else {
		M.Ctoast("履歴は在りません。");
	}
}
public void Help(View view) {
	Intent intent = new Intent();
	intent.setClassName(G.pack,  G.pack + ".Help");
	intent.putExtra("ClassName",  getClass().getName());
	startActivity(intent);
}
public void Close(View view) {
	// The first Close press only dismisses open panels; the activity finishes only when none were
	// open.
	if (FlyClose()) return;
	finish();
}
/***
 * バックキー
 * 	dispatchKeyEvent
 * @param	event
 * @return	true 
 */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Routing the back key through Close gives it the same panel-first behaviour as the close
    	// button.
    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
    		switch (event.getKeyCode()) {
    		case KeyEvent.KEYCODE_BACK:
    			Close(null);
    			return true;
    		}
    	}
    	return super.dispatchKeyEvent(event);
    }


	/**
	 * Returns true when at least one panel was open and has now been closed.
	 */
	boolean FlyClose() {
		boolean ef = false;
		if (sortFrame != null) {
			sortClose();
			ef = true;
		}
		if (settingsFrame != null) {
			setClose();
			ef = true;
		}
		return ef;
	}
public void Sort(View view) {
	if (listCount > 0) {
		sortFrame = Sub.sortInit(activity);
	}
}
/**
 * sortMenuクリック
 * @param	v	View
 */
public void SortMenu(View v) {
	// Sort menu ids are expected to be consecutive from R.id.sort_0; the offset becomes the sort
	// index.
	G.sort = v.getId() - R.id.sort_0;
	// Sorts the adapter's list in place and refreshes the list view.
	adapter.sort(itemComparator);
	sortText.setText(" " + G.sname[G.sort]);
	sortClose();
}
void sortClose() {
	if (sortFrame != null) {
		// Nulling the reference is what marks the panel closed for FlyClose and
		// dispatchTouchEvent.
		sortFrame.removeAllViews();
		sortFrame = null;
	}
}
public void Set(View view) {
	setInit();
}
void setClose() {
	if (settingsFrame != null) {
    	// Stores the checked column of each row. FsObj 0 means files only, 1 folders only and 2
    	// both; FsScp picks the walk roots as in OK.
    	for (int i = 0; i < radioButtons.length; i++) {
    		for (int j = 0; j < radioButtons[i].length; j++) {
    			if (radioButtons[i][j].isChecked()) {
    				if (i == 0) {
    					G.FsScp =j;
    				}
    				else {
    					G.FsObj = j;
    				}
    				break;
    			}
    		}
    	}
		settingsFrame.removeAllViews();
		settingsFrame = null;
	}
}

void setInit () {
	// The panel is laid over the activity with addContentView; its gravity depends on G.Div,
	// G.Yoko and G.v.
	settingsFrame = (FrameLayout)getLayoutInflater().inflate(R.layout.fser_set, null);
	FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams
			(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	layoutParam.gravity = Gravity.BOTTOM | Gravity.LEFT;
	if (G.Div) {
		if (!G.Yoko) {
			if (G.v == 0) {
				layoutParam.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			}
		}
		else if (G.v == 1) {
			layoutParam.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		}
	}
	addContentView(settingsFrame, layoutParam);
	TextView text0 = (TextView)settingsFrame.findViewById(R.id.Text0);
	float ratio = 0.9F;
	// getTextSize is in pixels and setTextSize(float) takes sp, so dividing by density converts
	// back; for example, 30 px at density 2 becomes 15 × 0.9 = 13.5 before magnification.
	float tsize = text0.getTextSize() / activity.getResources().getDisplayMetrics().density * ratio * G.mag[G.mnMg];
	text0.setTextSize(tsize);
	TextView text1 = (TextView)settingsFrame.findViewById(R.id.Text1);
	text1.setTextSize(tsize);
	int rb = 0;
	for (int i = 0; i < radioButtons.length; i++) {
		for (int j = 0; j < radioButtons[i].length; j++) {
			// Ids Rb0 to Rb5 are looked up by name in row-major order: Rb0 to Rb2 fill row 0 and
			// Rb3 to Rb5 fill row 1.
			int res = getResources().getIdentifier("Rb" + rb, "id", G.pack);
			radioButtons[i][j] = (RadioButton)findViewById(res);
			radioButtons[i][j].setTextSize(tsize);
			rb++;
		}
	}
	// Requires FsScp and FsObj to be in 0..2, the column range of each row.
	radioButtons[0][G.FsScp].setChecked(true);
	radioButtons[1][G.FsObj].setChecked(true);
}

void fList() {
	int lcnt = listCount;
	// A new adapter replaces the previous results; each row's rec is its fileList index.
	adapter = new Ladpt(this, 0, new ArrayList<AppData>());
	listView.setAdapter(adapter);
	// リスト生成
	String name, path, inf;
 	for (int i = 0; i < lcnt; i++) {
 		final AppData appData = new AppData();
 		appData.setLrec(i);
		name = fileList[i].getName();
		// Only the first occurrence is highlighted, and each part is HTML-encoded so markup
		// characters in names stay literal; for example, "memo.txt" with ".txt" gives p = 4, so
		// "memo" plus a highlighted ".txt".
		int p = name.indexOf(searchName);
		if (p > -1) {
	        appData.setLname(Html.fromHtml(TextUtils.htmlEncode(name.substring(0, p)) + 
	        		"<strong><font color=\"#FF88FF\">" + TextUtils.htmlEncode(searchName) + "</font></strong>" + 
	        		TextUtils.htmlEncode(name.substring(p + searchName.length()))));
		}
		path =  Fsel2Pane.getPt(fileList[i].getPath());
		// Replaces the root prefix with its display name from G.rNs.
		int r = Fsel2Pane.getRoot(path);
		path = path.replace(G.rT[r], G.rNs[r]);
 	    appData.setLpath(path);
 	    long dlen = fileList[i].length();
		Date mdate = new Date(fileList[i].lastModified());
		java.sql.Time mtime = new java.sql.Time(fileList[i].lastModified());
		// path is reused here as the size prefix, empty for folders, so only file rows carry the
		// 'B' marker.
		path = fileList[i].isFile() ?  M.comma(dlen) + "B   " : "";
    	// java.sql.Date prints yyyy-mm-dd and substring(2) keeps yy-mm-dd; Time prints hh:mm:ss
    	// and the first five characters keep hh:mm.
    	inf = path + mdate.toString().substring(2)+
    			"  " + mtime.toString().substring(0,5);
		appData.setLinf(inf);
		adapter.add(appData);
 	}
	adapter.sort(itemComparator);
 	String text = "\"" + searchName + "\" 部分一致：";
	// Counts shown follow FsObj: folders for 1 and 2, files for 0 and 2.
	if (G.FsObj > 0) {
		text += (listCount - selectedCount) + " ﾌｫﾙﾀﾞ ";
	}
	if (G.FsObj != 1) {
		text += selectedCount + " ﾌｧｲﾙ";
	}
	titleText.setText(text);
	sortText.setText(" " + G.sname[G.sort] + "  ");
}

void foldSearch() {
// プログレスダイアログの設定
	progressDialog = new ProgressDialog(activity);
	progressDialog.setTitle("検索中");
	progressDialog.setIndeterminate(false);
	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	progressDialog.show();
// フォルダ以下を検索スレッド	
	Thread th = new Thread(new Runnable() {
		// _FMAX caps the entries examined in one directory and _LMAX the depth of the explicit
		// stack.
		int _FMAX = 5000;
		int _LMAX = 100;
		int _level;
		File[] _fl = new File[_FMAX];
		// For each depth, _lvpt keeps the directory path and _lvst the listing index to resume at
		// after returning from a subfolder.
		String[] _lvpt = new String[_LMAX];
		int[] _lvst = new int[_LMAX];

		@Override
		public void run() {
			for (int i = 0; i < _LMAX; i++) {
				_lvst[i] = 0;
				_lvpt[i] = "";
			}
			_level = 0;
			_lvpt[_level] =	startPath;
			boolean f;
			// Each pass handles one directory until it enters a subfolder or finishes; the loop
			// ends only when the level-0 directory is done or the result limit is hit.
			do {
				// 本体指定時は外部ストレージ配下を除外
				if (inPath && G.FsScp == 0 &&  _lvpt[_level].startsWith(G.rT[1])) {
					f = false;
					if (_level > 0) {
						_level--;
					}
					else {
						f = true;
					}
				}
				else {
					f = _foldSearch(_lvpt[_level]);
					// The message's what field carries the current match count for the dialog
					// title.
					handler.sendEmptyMessage(listCount);
				}
			} while (!f);
			handler.sendEmptyMessage(-1);
		}
	  
		boolean _foldSearch(String parentPath) {
			// The directory is listed again on every resume, and the loop starts at the saved
			// index.
			_fl = new File(parentPath).listFiles();
			int len = _fl != null ? _fl.length : 0;
			boolean rc = false;
			if (len > 0) {
				if (len >= _FMAX) len = _FMAX;
				for (int i = _lvst[_level]; i < len; i++) {
					// Anything that is not a file is treated as a folder and entered at once,
					// depth-first; resuming at i + 1 continues after it, so a folder at index 3
					// resumes the parent at 4.
					if (!_fl[i].isFile()) {
		    			if (G.FsObj > 0) {
		    				if (_fl[i].getName().indexOf(searchName) != -1) {
								fileList[listCount] = _fl[i];
								fileLevel[listCount] = _level;
								listCount++;
		    				}
		    			}
						_lvpt[_level] = parentPath;
						_lvst[_level] = i + 1;
						_level++;
						_lvpt[_level] = parentPath + "/" + _fl[i].getName();
						_lvst[_level] = 0;
						return false;	// 下位フォルダへ
					}
					if (G.FsObj != 1) {
						if (_fl[i].getName().indexOf(searchName) != -1) {
							fileList[listCount] = _fl[i];
							fileLevel[listCount] = _level;
							listCount++;
							selectedCount++;
						}
					}
					// Checked after each non-folder entry; when it hits, the message dialog is
					// shown and rc true ends the whole walk.
					if (listCount >= LMAX - 100) {
						String mesg = "検索結果が" + LMAX + "件を超えました。\n検索条件を変更してください。";
						M.mesgDB(activity, mesg);
						rc = true;
						break;
					}
				}
			}
			// A finished directory pops one level; finishing level 0 ends the walk.
			if (_level > 0) {
				_level--;
			}
			else {
				rc = true;
			}
			return rc;
		}
	});
	th.start();
}

private Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		progressDialog.setMessage("検索中：01234567");
		int rc = msg.what;
		if (rc == -1) {
			progressDialog.dismiss();
			// For scope 2 with G.rT[1] outside G.rT[0], a second walk over G.rT[1] follows;
			// listCount is not reset, so its matches add to the first walk's.
			if (!inPath && G.FsScp == 2 && startPath.startsWith(G.rT[0])) {
				// 外部ストレージの検索へ
				startPath = G.rT[1];
				foldSearch();
		    }
			else {
				fList();
				// Stores the hit count next to the history text written in OK, then commits the
				// entry.
				G.Fshit[G.Fscnt] = listCount;
				G.Fscnt++;
			}
		}
		else {
			progressDialog.setTitle("検索中：" + rc);
		}
	}
};
@Override
protected void onActivityResult(int req, int res, Intent data) {
	super.onActivityResult(req, res, data);
	String mesg;
	switch (req) {
	case R.integer.FAV_REQUEST: 		
		Intent intent = new Intent();
		// RESULT_OK shows the remembered file in the main display and finishes; 1 opens it in
		// Pview; 2 sends an ACTION_VIEW intent with a file URI as text/plain and toasts if the
		// start throws.
		switch (res) {
		default:
//リクエストエラー		
			break;	/* case */
		case RESULT_OK:	
//選択されたファイルを開く
			Dsp.tagClear();
			G.path[M.ti()] = selectedPath;
			G.fn[M.ti()] = selectedName;
			G.cl[G.v] = 0;
			M.callDsp(0);
			mesg = "指定の文書\n『" + G.fn[M.ti()] + "』\nを表示します。";
			M.Ctoast(mesg);
			finish();
			break;	/* case RESULT_OK */
		case 1:
//Pviewで開く
			intent.setClassName(G.pack, G.pack + ".Pview");
			intent.putExtra("Path", selectedPath + "/" + selectedName);
			startActivityForResult(intent, R.integer.INTNT_REQUEST);
			break;
		case 2:
//他のアプリをインテントで開く
			intent.setAction(android.content.Intent.ACTION_VIEW);
			String ur = selectedPath + "/" + selectedName;
			intent.setDataAndType(Uri.parse("file://" + ur), "text/plain");
			try {
				activity.startActivityForResult(intent, R.integer.INTNT_REQUEST);
			}
			catch (Exception e) {
				mesg = "ﾃｷｽﾄｱﾌﾟﾘが在りません。\nﾃｷｽﾄｱﾌﾟﾘをｲﾝｽﾄしてください。";
				M.Ctoast(mesg);
			}
			break;	/* case 2 */
		}	/* switch */
		break;
	case 	R.integer.LOG_REQUEST: // LOGから戻り
		if (res == RESULT_OK) {
			// Pos counts back from the newest entry: Pos 0 selects G.Fslg[G.Fscnt - 1].
			int pos = data.getIntExtra("Pos",  0);
			nameEdit.setText(G.Fslg[G.Fscnt - pos - 1]);
			OK(null);
		}
		else
			titleText.setText("履歴未選択 " + G.Fscnt);
		break;      	
	}	/* switch */
}	/* onActivityResult */

/**
 * Orders rows by G.sort, with folders (no 'B' in inf) placed before files in every mode.
 */
final Comparator<AppData> itemComparator = new Comparator<AppData>() {
	  @Override
	  public int compare(AppData lhs, AppData rhs) {
		  String s1, s2;
		  long l, r;
		  int rt = 0;
		  switch (G.sort) {
			case 0:
//名前ソート（昇順）
				s1 = (lhs.getLinf().indexOf('B') < 0 ? "     " : "") + lhs.getLname();
				s2 = (rhs.getLinf().indexOf('B') < 0 ? "     " : "") + rhs.getLname();
				rt = s1.compareTo(s2);
				break;
			case 1:
//名前ソート（降順）
				s1 = (lhs.getLinf().indexOf('B') > -1 ? "     " : "") + lhs.getLname();
				s2 = (rhs.getLinf().indexOf('B') > -1 ? "     " : "") + rhs.getLname();
				rt = s2.compareTo(s1);
				break;
			case 2:
			case 3:
//容量サイズソート
				l = lhs.getLinf().indexOf('B') > -1 ? Long.parseLong(lhs.getLinf().split("B")[0].replace(",", "")) : G.sort == 2 ? -1 : Long.MAX_VALUE;
				r = rhs.getLinf().indexOf('B') > -1 ? Long.parseLong(rhs.getLinf().split("B")[0].replace(",", "")) : G.sort == 2 ? -1 : Long.MAX_VALUE;
				rt = G.sort == 2 ? Long.signum(l - r) : Long.signum(r - l);
				break;
			case 4:
			case 5:
//	日付ソート
				s1 = lhs.getLinf().indexOf('B') > -1 ? lhs.getLinf().split("B  ")[1] : G.sort==4 ? "    " + lhs.getLinf() : lhs.getLinf();		
				s2 = rhs.getLinf().indexOf('B') > -1 ? rhs.getLinf().split("B  ")[1] : G.sort==4 ? "    " + rhs.getLinf() : rhs.getLinf();
				rt = G.sort == 4 ? s1.compareTo(s2) : s2.compareTo(s1);
				break;
			default:
				break;
		  }
		  return rt;
	  }
	};
}
