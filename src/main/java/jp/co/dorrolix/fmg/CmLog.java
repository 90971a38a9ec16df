/*
 * Shows one of four history lists kept in G's static arrays (the Cp, Fs, Sh or Fd set), chosen by
 * the "Mode" extra, with the newest entry as row 0. logDsp rebuilds the adapter from those arrays.
 * Each row's taps go through lviwClick, which returns the row as "Pos", toggles its check, or asks
 * to delete that one entry. Confirmed deletions arrive in onActivityResult, which compacts the G
 * arrays in place, lowers the count, and then redisplays the list or finishes when it is empty.
 * chked mirrors each row's check by display position and has to stay in step with the adapter.
 */
package jp.co.dorrolix.fmg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CmLog extends Activity {

    static final String smbStr = "smb://";
    /**
     * Indexed by mode 0 to 3; Clear uses the entry as the first line of its confirmation message.
     */
    static final String[] mname = {"ｺﾋﾟｰ", "検索履歴", "共有接続履歴", "ﾌｫﾙﾀﾞ履歴"};
    /**
     * Static, so Ladpt's rows and every handler read the value taken from the launching intent.
     */
    static int mode;

    Activity activity;

    ListView lv;
    Ladpt adapter;
    TextView titl;
    CheckBox allck;

    boolean allCkOn;
    /**
     * Check flags by display row, where row 0 is the newest entry; the fixed size of 300 bounds
     * how many rows can be tracked.
     */
    boolean[] chked = new boolean[300];
    /**
     * Display row of the last long-pressed entry, held until the single-delete confirmation comes
     * back in onActivityResult.
     */
    int longpos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hides the status bar unless G.stbd is set.
        if (!G.stbd) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cplog);

        lv = (ListView) findViewById(R.id.listV);
        titl = (TextView)findViewById(R.id.Titl);
        allck = (CheckBox)findViewById(R.id.AllCk);

        // Starts empty; logDsp attaches it to lv and fills it.
        adapter = new Ladpt(this, 0, new ArrayList<AppData>());

        activity = this;

        Intent intent = getIntent();
        // A missing extra gives -1, which takes the error-toast branch below, so the list is never
        // filled.
        mode = intent.getIntExtra("Mode", -1);

        if (mode < 0 || mode > 3) {
            M.Ctoast("履歴の不正呼出し");
        }
        else {
            logDsp();
        }
    }

    /**
     * Copies the select-all box onto every row and its chked slot, then redraws. Slots beyond the
     * current row count are left untouched.
     */
    public void AllCk(View v) {
        allCkOn = allck.isChecked();
        for (int i = 0; i < adapter.getCount(); i++) {
            AppData fs = adapter.getItem(i);
            fs.setChecked(allCkOn);
            chked[i] = allCkOn;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Counts checked rows from chked. With none checked, it shows a toast and asks nothing.
     * Otherwise it asks with tag 0, which the Num 0 branch of onActivityResult handles by deleting
     * every checked row.
     */
    public void Clear(View v) {
        int cnt = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (chked[i]) {
                cnt++;
            }
        }

        if (cnt < 1) {
            M.Ctoast("削除項目を選択してください。");
            return;
        }

        String msg = mname[mode];

        msg += "\n" + cnt + "ヶの履歴を削除しますか？";
        M.yesNoDB(activity, 0, msg);
    }

    public void Close(View v) {
        finish();
    }

    /**
     * lClk is true for a tap and false for a long press; ckBox tells whether the tap hit the check
     * area. A plain tap returns the display position, so Pos 0 is the newest entry, at array index
     * count - 1. A long press looks up the text by count - fpos - 1; for example, with Cpcnt 5 and
     * fpos 0 it reads Cplg[4].
     */
    private void lviwClick(boolean lClk, int fpos, boolean ckBox) {
        DebugLog.log(String.valueOf(lClk) + " " + fpos + " " + ckBox);
        if (lClk) {
            if (!ckBox) {
                Intent data = new Intent();
                data.putExtra("Pos", fpos);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
            else {
                AppData ad = adapter.getItem(fpos);
                // Flips the row and copies the new state into chked, so Clear and the bulk delete
                // see it.
                ad.setChecked(!ad.isChecked());
                chked[fpos] = ad.isChecked();
                adapter.notifyDataSetChanged();
            }
        }
        else {
            // Saved because the confirmation result arrives later, in onActivityResult, which
            // needs to know which row was pressed.
            longpos = fpos;
            String msg = null;

            switch (mode) {
                case 0:
                    msg = G.Cplg[G.Cpcnt - fpos - 1];
                    break;
                case 1:
                    msg = G.Fslg[G.Fscnt - fpos - 1];
                    break;
                case 2:
                    msg = G.Shlg[G.Shcnt - fpos - 1];
                    break;
                case 3:
                    msg = G.Fdlg[G.Fdcnt - fpos - 1];
                    break;
            }
            // Tag 1 routes the answer to the single-entry delete branch of onActivityResult.
            M.yesNoDB(activity, 1, "「" + msg + "」\nを削除しますか？");
        }
    }

    /**
     * Acts only on a RESULT_OK answer to YESNO_REQUEST. Num 0 removes every checked row of the
     * current mode, and Num 1 removes the long-pressed row. Any other request, a cancel, or
     * another Num value leaves the arrays unchanged.
     */
    @Override
    protected void onActivityResult(int reqCode, int rslt, Intent data) {
        super.onActivityResult(reqCode, rslt, data);

        String msg = null;

        if (reqCode == R.integer.YESNO_REQUEST && rslt == RESULT_OK) {
            int kds = data.getIntExtra("Num", -1);
            switch (kds) {
                case 0:
                    // List rows are shown newest first, so row j maps to entry count - j - 1
                    switch (mode) {
                        case 0:
                            // Snapshots the live entries so the loop can rewrite G.Cpdt and G.Cplg
                            // from index 0 while still reading the originals.
                            String[] tsdt = new String[G.Cpmax];
                            String[] tslg = new String[G.Cpmax];
                            System.arraycopy(G.Cpdt, 0, tsdt, 0, G.Cpcnt);
                            System.arraycopy(G.Cplg, 0, tslg, 0, G.Cpcnt);

                            int delCnt = 0;
                            // Keeps unchecked entries in their original oldest-first order. For
                            // example, with Cpcnt 4 and rows 0 and 2 checked, i=1 and i=3 are
                            // dropped, old indexes 0 and 2 move to 0 and 1, and the count becomes
                            // 2.
                            for (int i = 0; i < G.Cpcnt; i++) {
                                int j = G.Cpcnt - i - 1;
                                if (!chked[j]) {
                                    G.Cpdt[delCnt] = tsdt[i];
                                    G.Cplg[delCnt] = tslg[i];
                                    delCnt++;
                                }
                                else {
                                    // Kept rows were already unchecked, so after the loop chked is
                                    // false across the whole old range, matching the rebuilt list.
                                    chked[j] = false;
                                }
                            }
                            // Reports how many were removed, which is the old count minus the
                            // entries kept.
                            M.Ctoast((G.Cpcnt - delCnt) + "ヶを削除しました。");
                            G.Cpcnt = delCnt;
                            // An emptied history closes the screen instead of showing a blank
                            // list.
                            if (G.Cpcnt > 0) {
                                logDsp();
                            }
                            else {
                                finish();
                            }
                            break;
                        case 1:
                            // Same compaction as mode 0, with Fshit carried alongside so each hit
                            // count stays paired with its entry.
                            String[] fsdt = new String[G.Fsmax];
                            int[] fhit = new int[G.Fsmax];
                            String[] fslg = new String[G.Fsmax];

                            System.arraycopy(G.Fsdt, 0, fsdt, 0, G.Fscnt);
                            System.arraycopy(G.Fshit, 0, fhit, 0, G.Fscnt);
                            System.arraycopy(G.Fslg, 0, fslg, 0, G.Fscnt);

                            delCnt = 0;
                            for (int i = 0; i < G.Fscnt; i++) {
                                int j = G.Fscnt - i - 1;
                                if (!chked[j]) {
                                    G.Fsdt[delCnt] = fsdt[i];
                                    G.Fshit[delCnt] = fhit[i];
                                    G.Fslg[delCnt] = fslg[i];
                                    delCnt++;
                                }
                                else {
                                    chked[j] = false;
                                }
                            }
                            M.Ctoast((G.Fscnt - delCnt) + "ヶを削除しました。");
                            G.Fscnt = delCnt;
                            if (G.Fscnt > 0) {
                                logDsp();
                            }
                            else {
                                finish();
                            }
                            break;
                        case 2:
                            // Same compaction over the Sh arrays.
                            String[] shdt = new String[G.Shmax];
                            String[] shlg = new String[G.Shmax];
                            System.arraycopy(G.Shdt, 0, shdt, 0, G.Shcnt);
                            System.arraycopy(G.Shlg, 0, shlg, 0, G.Shcnt);

                            delCnt = 0;
                            for (int i = 0; i < G.Shcnt; i++) {
                                int j = G.Shcnt - i - 1;
                                if (!chked[j]) {
                                    G.Shdt[delCnt] = shdt[i];
                                    G.Shlg[delCnt] = shlg[i];
                                    delCnt++;
                                }
                                else {
                                    chked[j] = false;
                                }
                            }
                            M.Ctoast((G.Shcnt - delCnt) + "ヶを削除しました。");
                            G.Shcnt = delCnt;
                            if (G.Shcnt > 0) {
                                logDsp();
                            }
                            else {
                                finish();
                            }
                            break;
                        case 3:
                            // Same compaction over the Fd arrays.
                            String[] fddt = new String[G.Fdmax];
                            String[] fdlg = new String[G.Fdmax];
                            System.arraycopy(G.Fddt, 0, fddt, 0, G.Fdcnt);
                            System.arraycopy(G.Fdlg, 0, fdlg, 0, G.Fdcnt);

                            delCnt = 0;
                            for (int i = 0; i < G.Fdcnt; i++) {
                                int j = G.Fdcnt - i - 1;
                                if (!chked[j]) {
                                    G.Fddt[delCnt] = fddt[i];
                                    G.Fdlg[delCnt] = fdlg[i];
                                    delCnt++;
                                }
                                else {
                                    chked[j] = false;
                                }
                            }
                            M.Ctoast((G.Fdcnt - delCnt) + "ヶを削除しました。");
                            G.Fdcnt = delCnt;
                            if (G.Fdcnt > 0) {
                                logDsp();
                            }
                            else {
                                finish();
                            }
                            break;
                    }
                    // Unchecks select-all because no row remains checked after the delete.
                    allck.setChecked(false);
                    break;
                case 1:
                    switch (mode) {
                        case 0:
                            // The text is read before the shift overwrites that slot.
                            msg = G.Cplg[G.Cpcnt - longpos - 1];
                            // Row longpos sits at index k = count - longpos - 1, and the loop
                            // moves indexes k+1 to count-1 down by one. For example, Cpcnt 5 and
                            // longpos 2 give k=2, so [2]=[3] and [3]=[4], and the count becomes 4.
                            // Row 0 is the last index, so only the count drop is needed.
                            if (longpos > 0) {
                                for (int i = G.Cpcnt - longpos; i < G.Cpcnt; i++) {
                                    G.Cpdt[i - 1] = G.Cpdt[i];
                                    G.Cplg[i - 1] = G.Cplg[i];
                                }
                            }
                            G.Cpcnt--;
                            M.Ctoast("「" + msg + "」\nを削除しました。");
                            if (G.Cpcnt > 0) {
                                logDsp();
                            }
                            else {
                                finish();
                            }
                            break;
                        case 1:
                            // Same single-entry removal, shifting Fshit together with the dates
                            // and texts.
                            msg = G.Fslg[G.Fscnt - longpos - 1];
                            if (longpos > 0) {
                                for (int i = G.Fscnt - longpos; i < G.Fscnt; i++) {
                                    G.Fsdt[i - 1] = G.Fsdt[i];
                                    G.Fshit[i - 1] = G.Fshit[i];
                                    G.Fslg[i - 1] = G.Fslg[i];
                                }
                            }
                            G.Fscnt--;
                            M.Ctoast("「" + msg + "」\nを削除しました。");
                            if (G.Fscnt > 0) {
                                logDsp();
                            }
                            else {
                                finish();
                            }
                            break;
                        case 2:
                            // Same single-entry removal over the Sh arrays.
                            msg = G.Shlg[G.Shcnt - longpos - 1];
                            if (longpos > 0) {
                                for (int i = G.Shcnt - longpos; i < G.Shcnt; i++) {
                                    G.Shdt[i - 1] = G.Shdt[i];
                                    G.Shlg[i - 1] = G.Shlg[i];
                                }
                            }
                            G.Shcnt--;
                            M.Ctoast("「" + msg + "」\nを削除しました。");
                            if (G.Shcnt > 0) {
                                logDsp();
                            }
                            else {
                                finish();
                            }
                            break;
                        case 3:
                            // Same single-entry removal over the Fd arrays.
                            msg = G.Fdlg[G.Fdcnt - longpos - 1];
                            if (longpos > 0) {
                                for (int i = G.Fdcnt - longpos; i < G.Fdcnt; i++) {
                                    G.Fddt[i - 1] = G.Fddt[i];
                                    G.Fdlg[i - 1] = G.Fdlg[i];
                                }
                            }
                            G.Fdcnt--;
                            M.Ctoast("「" + msg + "」\nを削除しました。");
                            if (G.Fdcnt > 0) {
                                logDsp();
                            }
                            else {
                                finish();
                            }
                            break;
                    }
                    // logDsp rebuilt the rows unchecked and shifted them, so no check is kept.
                    chked = new boolean[300];
                    allck.setChecked(false);
                    break;
            }
        }
    }

    /**
     * Reattaches and empties the adapter, then walks the current mode's arrays from count - 1 down
     * to 0 so the newest entry becomes row 0. Each new AppData starts unchecked. The date gets a
     * two-digit, 1-based index and an ideographic space; for example, index 4 is shown as "05"
     * followed by that space before the date.
     */
    void logDsp() {
        lv.setAdapter(adapter);
        adapter.clear();
        AppData ad;
        switch (mode) {
            case 0:
                for (int i = G.Cpcnt - 1; i >= 0; i--) {
                    ad = new AppData();
                    ad.setDate(String.format("%02d\u3000", i + 1) + G.Cpdt[i]);
                    ad.setStr(G.Cplg[i]);
                    adapter.add(ad);
                }
                titl.setText("ｺﾋﾟｰ履歴 " + G.Cpcnt + " / 80");
                break;
            case 1:
                for (int i = G.Fscnt - 1; i >= 0; i--) {
                    ad = new AppData();
                    ad.setDate(String.format("%02d\u3000", i + 1) + G.Fsdt[i]);
                    // Only mode 1 stores a hit count; other modes leave it at 0.
                    ad.setHit(G.Fshit[i]);
                    ad.setStr(G.Fslg[i]);
                    adapter.add(ad);
                }
                titl.setText("検索履歴 " + G.Fscnt + " / 80");
                break;
            case 2:
                for (int i = G.Shcnt - 1; i >= 0; i--) {
                    ad = new AppData();
                    ad.setDate(String.format("%02d\u3000", i + 1) + G.Shdt[i]);
                    String sv = G.Shlg[i];
                    // Drops one trailing slash for display only; G.Shlg keeps it.
                    if (sv.endsWith("/")) {
                        sv = sv.substring(0, sv.length() - 1);
                    }
                    ad.setStr(sv);
                    adapter.add(ad);
                }
                titl.setText("接続履歴 " + G.Shcnt + " / 20");
                break;
            case 3:
                for (int i = G.Fdcnt - 1; i >= 0; i--) {
                    ad = new AppData();
                    ad.setDate(String.format("%02d\u3000", i + 1) + G.Fddt[i]);
                    ad.setStr(G.Fdlg[i]);
                    adapter.add(ad);
                }
                titl.setText("ﾌｫﾙﾀﾞ履歴 " + G.Fdcnt + " / 80");
                break;
        }
    }

    /**
     * getCount and getItem read the same list passed to ArrayAdapter, so the adapter's clear and
     * add calls in logDsp show through them.
     */
    public class Ladpt extends ArrayAdapter<AppData> {

        private List<AppData> appList = null;

        /**
         * The id goes only to ArrayAdapter; getView below inflates R.layout.cpitem itself.
         */
        public Ladpt(Context ctx, int id, List<AppData> objects) {
            super(ctx, id, objects);
            this.appList = objects;
        }

        @Override
        public int getCount() { return (appList.size());
        }

        @Override
        public AppData getItem(int pos) {
            return (appList.get(pos));
        }

        /**
         * Reuses recycled rows through a ViewHolder kept as the view's tag. The hit and file views
         * are hidden only when a row is first inflated outside mode 1. Listeners are set again on
         * every bind so they capture the row's current pos.
         */
        @Override
        public View getView(final int pos, View view, ViewGroup parent) {
            ViewHolder h;
            if (view == null) {
                LayoutInflater lf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = lf.inflate(R.layout.cpitem, null);

                h = new ViewHolder();
                h.date = (TextView) view.findViewById(R.id.cpdate);
                h.str = (TextView) view.findViewById(R.id.cpstr);
                h.hit = (TextView) view.findViewById(R.id.hit);
                h.file = (TextView) view.findViewById(R.id.file);
                h.ckBt = (CheckBox)view.findViewById(R.id.Dsl);
                h.ltp = (LinearLayout) view.findViewById(R.id.LTP);
                h.lck = (LinearLayout) view.findViewById(R.id.LCK);

                if (mode != 1) {
                    h.hit.setVisibility(View.GONE);
                    h.file.setVisibility(View.GONE);
                }

                view.setTag(h);
            }
            else {
                h = (ViewHolder) view.getTag();
            }

            AppData ad = getItem(pos);

            h.date.setText(ad.getDate());
            h.hit.setText("" + ad.getHit());
            // Mode 3 shows the text as styled output from Fsel2Pane.rnPath instead of the plain
            // string.
            if (mode != 3) {
                h.str.setText(ad.getStr());
            }
            else {
                h.str.setText(ad.getStrSSB());
            }
            h.ckBt.setChecked(ad.isChecked());

            // Tapping ltp picks the entry, tapping lck toggles its check, and a long press on ltp
            // asks to delete it.
            h.ltp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lviwClick(true, pos, false);
                }
            });
            h.lck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lviwClick(true, pos, true);
                }
            });
            h.ltp.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    lviwClick(false, pos, false);
                    // Returning true consumes the long press, so no click is delivered after it.
                    return true;
                }
            });

            return view;
        }

        private class ViewHolder {
            TextView date;
            TextView str;
            TextView hit;
            TextView file;
            CheckBox ckBt;
            LinearLayout ltp;
            LinearLayout lck;
        }
    }

    /**
     * Display values for one row; date already carries the index prefix built in logDsp.
     */
    public class AppData {

        private String date = null;
        private String str = null;
        private int hit = 0;
        private boolean isChecked = false;

        public String getDate() {
            return date;
        }

        public int getHit() {
            return hit;
        }

        public String getStr() {
            return str;
        }

        /**
         * Builds the styled text from str again on every call.
         */
        public SpannableStringBuilder getStrSSB() {
            return Fsel2Pane.rnPath(str);
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setHit(int hit) {
            this.hit = hit;
        }

        public void setStr(String str) {
            this.str = str;
        }

        public void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }
    }
}
