package jp.co.dorrolix.fmg;

import android.app.Activity;

/** 短縮名：デバッグ出力は DebugLog へ渡す */
public class C {
	static void l(String s) {
		DebugLog.log(s);
	}

	static void m(Activity a, String s) {
		DebugLog.showMessage(a, s);
	}
}
