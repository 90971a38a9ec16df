/*
 * Gives logging and debug helpers empty bodies, so calls produce no output, and getTag and Num
 * return empty strings. Callers still evaluate each argument before the call.
 */
package jp.co.dorrolix.fmg;

import android.app.Activity;

/** デバッグ出力（リリース版では何も出力しない） */
public class DebugLog {
    private static final int CUT = 16;

	public static final void log(String str) {
	}

	public static final void logStack() {
	}

	static public final void beep(){return;}

	public static final void hexBytesPrimitive(byte[] src, int size) {
	}
	public static final void hexBytes(Byte[] src, int size) {
	}

	public static final void showMessage(Activity a, String s){
	}
	public static final void showText(String str,int cr) {
	}
	
	static public final String getTag(){ return "";}
	static public final String Num(){ return "";}

}
