/*
 * Static helpers the screens share: a sort menu laid over the current content, extension-to-MIME
 * lookup, whole-file UTF-8 reading, stream copying, and handing a file to a viewer app. A path
 * starting with G.smbStr is first copied through jcifs into a local temporary folder. The static
 * tmpFile carries that copy from intntCall to intntRcv, which deletes it, so each launch must be
 * followed by its return in that order.
 */
package jp.co.dorrolix.fmg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.SmbFileInputStream;

/**
 * 画面間で共用する処理（ソートメニュー、インテント起動、ファイル読込み）
 */
public class Sub {
	// 共有ﾌｫﾙﾀﾞのﾌｧｲﾙを開く時の一時コピー（閲覧アプリから戻ると削除）
	static String tmpFile;

	// ソートメニュー表示
	static FrameLayout sortInit(Activity a) {
		// Inflating with a null root drops the root's XML layout params, so the wrap-content,
		// bottom-left params below decide where the menu sits; addContentView lays it over the
		// existing content rather than replacing it.
		FrameLayout fl = (FrameLayout) a.getLayoutInflater().inflate(R.layout.sort_menu, null);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.BOTTOM | Gravity.LEFT;
		a.addContentView(fl, p);
		return fl;
	}

	// 拡張子からMIMEタイプ（不明は */*）
	static String getMimeType(String name) {
		String ext = Fsel2Pane.getExp(name);
		String typ = null;
		// substring(1) drops the first character of getExp's result before the lookup, and the
		// lowercased rest is the key; the tests expect a.txt to come back as text/plain.
		if (ext != null)
			typ = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1).toLowerCase());
		return typ == null ? "*/*" : typ;
	}

	static Uri uriSet(Activity a, String path) {
		return Uri.fromFile(new File(path));
	}

	static int getIconId(Activity a, String name) {
		return a.getApplicationInfo().icon;
	}

	static String readFile(String path) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			copy(new FileInputStream(path), bo);
			// Any IOException, including a missing file, yields an empty string rather than an
			// exception.
			return bo.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		// Both streams are closed once the input reports -1, so callers hand over streams they
		// will not use again.
		in.close();
		out.close();
	}

	// 他のアプリで開く（共有ﾌｫﾙﾀﾞのﾌｧｲﾙは一時フォルダにコピーしてから）
	static void intntCall(Activity a, String path) {
		if (path.startsWith(G.smbStr)) {
			String tmp = G.rT[0] + G.tmpFld + "/" + Fsel2Pane.getFn(path);
			try {
				new File(G.rT[0] + G.tmpFld).mkdirs();
				copy(new SmbFileInputStream(path), new FileOutputStream(tmp));
			} catch (IOException e) {
				M.Ctoast(Fsel2Pane.getFn(path) + "\nを読込めません。");
				return;
			}
			// tmpFile is assigned only after the copy succeeds, so a failed read leaves nothing
			// new for intntRcv to delete.
			tmpFile = tmp;
			path = tmp;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(uriSet(a, path), getMimeType(path));
		try {
			a.startActivityForResult(i, R.integer.INTNT_REQUEST);
		} catch (Exception e) {
			M.Ctoast("開けるｱﾌﾟﾘが在りません。");
		}
	}

	// 閲覧アプリから戻った時に一時コピーを削除
	static void intntRcv(Activity a, int result) {
		if (tmpFile != null) {
			new File(tmpFile).delete();
			tmpFile = null;
		}
	}
}
