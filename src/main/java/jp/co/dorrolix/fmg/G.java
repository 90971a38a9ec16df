/*
 * Holds program-wide state as static fields of a class with no methods, so code elsewhere in the
 * package reads and writes these values directly, without creating an instance. The arrays are
 * allocated when the class is first initialized, and most of their lengths come from the constants
 * declared alongside, such as Lmax sizing the L-prefixed arrays. Fields without an initializer
 * start at zero, false or null. Any bounds checking or synchronization on this shared state has to
 * happen in the callers.
 */
package jp.co.dorrolix.fmg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.inputmethod.InputMethodManager;

/**
 * Package-private, so only code in jp.co.dorrolix.fmg can reach these fields, always through the
 * class name.
 */
class G {
	public static int Cpcnt;
	public static int Cpcnts;
	public static final int Cpmax = 80;
	public static final int Cpmaxs = 5;
	public static boolean Div;
	public static boolean Dtx;
	public static int DvPe;
	public static int Ev;
	public static final int EvMax = 6;
	public static String EvNm;
	public static int Fdcnt;
	public static final int Fdmax = 80;
	public static int FsObj;
	public static int FsScp;
	public static int Fscnt;
	public static final int Fsmax = 80;
	public static final int Fvmax = 100;
	public static final int Lmax = 100;
	public static boolean SbBk;
	public static boolean SbTg;
	public static int ShCgCnt;
	public static final int ShCgMax = 3;
	public static int Shcnt;
	public static final int Shmax = 20;
	public static final int Smax = 3;
	public static boolean Sync;
	public static int VbPg;
	public static boolean Yoko;
	public static int allh;
	public static int aschg;
	public static int aschg_e;
	public static int aschr;
	public static boolean aschr_ck;
	public static int asmin;
	public static boolean asmin_ck;
	public static boolean asmuch;
	public static int asrec;
	public static long astime;
	public static boolean astst;
	// characters not allowed at the end of a line
	public static final String btm_inhb = "‘“（〔［｛〈《「『【";
	public static int call;
	public static int cl_e;
	public static int clbk;
	public static int clcu;
	public static boolean clfix;
	public static int clgd;
	public static int clm;
	public static int clme;
	public static int clsv;
	public static int cltx;
	public static int clval;
	public static int cpp;
	public static int dDay;
	public static long dDayC;
	public static long dDayS;
	public static int dSec;
	public static int dlock;
	public static int dpi;
	public static Activity dspac;
	public static boolean dszf;
	public static boolean dthk;
	public static boolean dtkn;
	public static int dtvl;
	public static boolean dtwk;
	public static int dtyf;
	public static boolean eacsf;
	public static boolean eactv;
	public static boolean eadj;
	public static String ebuf;
	public static int ecsp;
	public static int ecurs;
	public static int edSec;
	public static Activity edac;
	public static int edcnt;
	public static Intent edint;
	public static int efsz;
	public static int egdw;
	public static int egrd;
	public static final int elimit = 7;
	public static int elsp;
	public static int encr;
	public static int encw;
	public static boolean epcp;
	public static boolean erev;
	public static int esz;
	public static final int evLmt = 3;
	public static int fenc;
	public static String fnSv;
	public static String fnsv;
	public static String font;
	public static int ftCnt;
	public static final int ftLmt = 3;
	public static String gact;
	public static int grdw;
	public static int grid;
	public static boolean help;
	public static int hfsz;
	public static int hmg;
	public static int hpSec;
	public static int hpg;
	public static int hsz_e;
	public static InputMethodManager ime;
	public static int imec;
	public static boolean imecvf;
	public static int imes;
	public static boolean kb;
	public static boolean kbf;
	public static boolean kbhind;
	public static boolean kbrt;
	public static String key;
	public static String keypath;
	public static int lcnt_e;
	public static int lefte;
	public static boolean lfm;
	public static final int limit = 1200;
	public static int ln;
	public static int lne;
	public static int lnval;
	public static int logcnt;
	public static final int logmax = 50;
	public static String mail;
	public static int mnBh;
	public static int mnMg;
	public static boolean mng2p;
	public static int mngAc;
	public static boolean mngMf;
	public static int mrg;
	public static int opCnt;
	public static int opSec;
	public static String pack;
	public static final String playStore =
		"https://play.google.com/store/apps/details?id=com.example.editor&hl=ja";
	public static boolean prBold;
	public static int prClval;
	public static int prCsp;
	public static boolean prDan;
	public static String prFold;
	public static boolean prGoth;
	public static int prGrdw;
	public static int prGrid;
	public static int prHmg;
	public static int prHps;
	public static int prLnval;
	public static int prTyp;
	public static int prVmg;
	public static int prVps;
	public static boolean prev;
	public static String ptsv;
	public static boolean rbErs;
	public static boolean rdIn;
	/**
	 * Full-width and ASCII parentheses are listed as separate characters, so a lookup matches both
	 * （ and (.
	 */
	public static final String rot_char = "、。「」-《》ー―‐～∥｜…‥（）〔〕［］｛｝〈〉『』【】ｰ()．";
	public static boolean rotate;
	public static boolean rsvf;
	public static boolean ruby;
	public static boolean s_r;
	public static String sdUri;
	public static String share;
	public static boolean slep;
	/**
	 * Six characters long, so a path starting with it can have the scheme stripped with
	 * substring(6).
	 */
	public static final String smbStr = "smb://";
	/**
	 * Holds the small kana in both hiragana and katakana, one character each.
	 */
	public static final String sml_char = "ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮヵヶ";
	public static int sort;
	public static boolean spkChk;
	public static final int spkLmt = 8000;
	public static float spkSpd;
	public static boolean stbd;
	public static int svCnt;
	public static int svSize;
	public static int synbcnt;
	public static final int synbs = 900000;
	public static int syncnt;
	public static boolean synhit;
	public static int synjst;
	public static final int synmax = 5;
	public static String syntx;
	public static int synwake;
	public static final int szCall = 1500;
	public static boolean tagon;
	public static boolean tagv;
	public static long time;
	public static int tlbh;
	public static final int tlimit = 20;
	/**
	 * Begins with a slash, so appending it to a directory path with no trailing slash gives a
	 * child path, for example "/sdcard" becomes "/sdcard/GsTemp".
	 */
	public static final String tmpFld = "/GsTemp";
	// characters not allowed at the start of a line
	public static final String top_inhb = "、。，．？！゛゜ヽヾゝゞ〃々―～…‥’”）〕］｝〉》」』】";
	public static boolean tpf;
	public static int tsz_e;
	public static Typeface typf;
	public static int v;
	public static boolean ved;
	public static String vern;
	public static int vmg;
	public static int vwSec;
	public static long wake;
	public static boolean welDsp;
	public static boolean welflg;
	public static int wkScr;
	public static int wsz_e;
	public static int xp;
	public static int xwe;
	public static int yp;
	public static int ywe;
	// ruby brackets
	public static final char[] rb = { '《', '》' };
	/**
	 * Four charset names, so a valid index runs from 0 to 3.
	 */
	public static final String[] enc = { "Shift-jis", "UTF-8", "UNICODE", "UnicodeBig" };
	/**
	 * Six labels in ascending and descending pairs for name, size and date, so an even index is
	 * ascending and the odd index after it is the descending form.
	 */
	public static final String[] sname = { "名前昇順", "名前降順", "ｻｲｽﾞ昇順", "ｻｲｽﾞ降順", "日付昇順", "日付降順" };
	/**
	 * Four scale factors; for example, index 3 turns a size of 20 into 28.
	 */
	public static final float[] mag = { 1.0F, 1.1F, 1.2F, 1.4F };
	/**
	 * This array and the next two list the same three locations in the same order, in full-width,
	 * half-width-katakana and short forms, so one index selects the matching label in each.
	 */
	public static final String[] rN = { "メインストレージ", "ＳＤカード", "共有フォルダ" };
	public static final String[] rNs = { "ﾒｲﾝｽﾄﾚｰｼﾞ", "SDｶｰﾄﾞ", "共有ﾌｫﾙﾀﾞ" };
	public static final String[] rNss = { "メイン", "ＳＤ", "共有" };
	/**
	 * Six slots that start as null until assigned.
	 */
	public static String[] fonts = new String[6];
	public static String[] mngPt = new String[2];
	public static int[] mngVp = new int[2];
	/**
	 * Lcnt counts the used entries in the parallel L arrays below, which share an index and hold
	 * at most Lmax (100) entries.
	 */
	public static int Lcnt = 0;
	public static String[] Ldate = new String[Lmax];
	public static String[] Lfn = new String[Lmax];
	public static String[] Lpath = new String[Lmax];
	public static String[] Linf = new String[Lmax];
	public static int[] Lcl = new int[Lmax];
	public static boolean[] Lsave = new boolean[Lmax];
	public static boolean[] Ltpsv = new boolean[Lmax];
	/**
	 * Fvcnt counts the used entries in the parallel Fv arrays, capped at Fvmax (100); unlike the L
	 * arrays, they have no save flags.
	 */
	public static int Fvcnt = 0;
	public static String[] Fvdate = new String[Fvmax];
	public static String[] Fvfn = new String[Fvmax];
	public static String[] Fvpath = new String[Fvmax];
	public static String[] Fvinf = new String[Fvmax];
	public static int[] Fvcl = new int[Fvmax];
	public static int Scnt = 0;
	/**
	 * Cpdt and Cplg are a parallel pair sized by Cpmax (80).
	 */
	public static String[] Cpdt = new String[Cpmax];
	public static String[] Cplg = new String[Cpmax];
	/**
	 * Fsdt, Fshit and Fslg share an index and are sized by Fsmax (80).
	 */
	public static String[] Fsdt = new String[Fsmax];
	public static int[] Fshit = new int[Fsmax];
	public static String[] Fslg = new String[Fsmax];
	/**
	 * Shdt and Shlg are a parallel pair with only Shmax (20) slots.
	 */
	public static String[] Shdt = new String[Shmax];
	public static String[] Shlg = new String[Shmax];
	/**
	 * Fddt and Fdlg are a parallel pair sized by Fdmax (80).
	 */
	public static String[] Fddt = new String[Fdmax];
	public static String[] Fdlg = new String[Fdmax];
	/**
	 * Allocates 900000 bytes as soon as the class is initialized.
	 */
	public static byte[] synbuf = new byte[synbs];
	public static int wordcnt = 0;
	/**
	 * Fixed at logmax (50) entries, which start as null.
	 */
	public static String[] log = new String[logmax];
	public static String[] rT = new String[3];
	public static boolean free = false;
	/**
	 * Two rows of 2,048,000 ints each, taking 2 × 2,048,000 × 4 = 16,384,000 bytes at class
	 * initialization; each row is four times the length of lp_e.
	 */
	public static int[][] lp = new int[2][2048000];
	/**
	 * 512,000 ints, or 2,048,000 bytes, allocated at class initialization.
	 */
	public static int[] lp_e = new int[512000];
	/**
	 * Created here, so it can be appended to straight away.
	 */
	public static StringBuffer pb = new StringBuffer();
	/**
	 * Both slots start as null, unlike pb, so each must be assigned before any call on it.
	 */
	public static StringBuffer[] tbf = new StringBuffer[2];
	/**
	 * From here to the end, each array has two elements; they run in parallel, so index 0 or 1
	 * selects the matching entry in every one of them.
	 */
	public static String[] path = new String[2];
	public static String[] fn = new String[2];
	public static String[] ttl = new String[2];
	public static int[] tsz = new int[2];
	public static int[] rCnt = new int[2];
	public static boolean[] ud = new boolean[2];
	public static boolean[] udEx = new boolean[2];
	/**
	 * Starts as an empty string rather than null, so it can be concatenated or measured before
	 * anything assigns it.
	 */
	public static String zipMsg = "";
	public static int[] fsz = new int[2];
	public static int[] hsz = new int[2];
	public static int[] wsz = new int[2];
	public static int[] lcnt = new int[2];
	public static int[] cl = new int[2];
	public static int[] lnv = new int[2];
	public static int[] clmv = new int[2];
	public static int[] xw = new int[2];
	public static int[] yw = new int[2];
	public static int[] left = new int[2];
	public static int[] tpt = new int[2];
}
