/*
 * Asks the user for write access to a removable SD card and turns file paths on that card into
 * DocumentFile objects. reqSdUri starts this activity while G.sdUri is null. onCreate records the
 * instance in acg and shows the request text. Yes opens the system tree picker, and rcvSdUri
 * checks the returned tree, saves it in G.sdUri, takes a persistable grant and finishes.
 * getDocFile walks that tree, and getSdCardPath finds the card's root through volume APIs, then
 * vold.fstab and /proc/mounts as fallbacks.
 */
package jp.co.dorrolix.fmg;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

public class Sd extends Activity{
	/**
	 * Set in onCreate and used by the static rcvSdUri, so rcvSdUri needs a live Sd instance to
	 * grant, persist, finish or relaunch the picker.
	 */
	public static Activity acg;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		// The fullscreen flag is added before super.onCreate and setContentView so it applies to
		// the window from the start.
		if(!G.stbd)getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        acg = this;
        DebugLog.log(""+acg);
		setContentView(R.layout.db);
		messageText = (TextView)findViewById(R.id.Str);
        // The line-spacing multiplier rises from 1.2 to 1.3 only when a custom typeface G.typf is
        // set.
        float f = 1.2f;
        if(G.typf != null){
        	messageText.setTypeface(G.typf);
        	f = 1.3f;
        }
        messageText.setLineSpacing(1.0f, f);
        Button yes = (Button)findViewById(R.id.Yes);
        Button no = (Button)findViewById(R.id.No);
        modifyCheckBox = (CheckBox)findViewById(R.id.Modif);
        yes.setText("確 認");
        // The shared dialog layout is reused: only the confirm button stays visible, and the No
        // button and checkbox are hidden.
        no.setVisibility(View.GONE);
        modifyCheckBox.setVisibility(View.GONE);
        messageText.setText(Html.fromHtml("お願い。<br>" +
        		"ＳＤカードへの変更は、Android4.4(Kitkat)以降、実行時のユーザ許諾が必要です。<br>次に開くシステム画面で、ＳＤカードの<font color=\"#FF0000\">ルート(一番上)</font>を選び、" +
        		"「選択」を" +
        		"タップしてください。<br>完了後に再度の操作をお願いします。<br>"));
    }
    public void Yes(View v) {	//確認
    	Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The same request code is checked in onActivityResult, and rcvSdUri reuses it when it
        // relaunches the picker.
        startActivityForResult(intent, R.integer.SDWR_REQUEST);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent e){
        return super.dispatchKeyEvent(e);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // 選択ボタンが押された時に呼ばれる。
        if (requestCode == R.integer.SDWR_REQUEST && resultCode==RESULT_OK) {
            rcvSdUri(result);
        }
    }
    /**
     * Returns true when it had to launch Sd because no tree URI is stored yet; the caller is then
     * expected to stop and let the user retry later.
     */
    static public boolean reqSdUri(Activity a){
        DebugLog.log("G.sdUri："+G.sdUri);
    	boolean ret = false;
    	if(G.sdUri == null){
    	    Intent intent = new Intent();
    	    intent.setClassName(G.pack, G.pack + ".Sd");
		    // NEW_TASK lets this start from the given activity's context, and CLEAR_TOP reuses an
		    // existing Sd already in the stack.
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    a.startActivity(intent);
	    	DebugLog.log(""+a);
    		ret = true;
    	}
		return ret;
    }
    static public void rcvSdUri(Intent result){
	    Uri uri = result.getData();
		// Builds the volume id the chosen tree must end with. For example, if G.rT[1] is
		// "/storage/ABCD-1234", cmp becomes "/ABCD-1234:", which matches a tree path such as
		// "/tree/ABCD-1234:". A subfolder like "/tree/ABCD-1234:DCIM" does not match.
		String sddir = G.rT[1];
		sddir += ":";
		String cmp = sddir;
		int sl = sddir.lastIndexOf('/');
		if(sl > -1){
			cmp = sddir.substring(sl);
		}
		sl = uri.getPath().endsWith(cmp) ? 0 :-1;
		if(sl > -1){
			G.sdUri = uri.toString();
			Activity a = acg;
			// The persistable grant is taken so that access to G.sdUri outlasts this process and
			// getDocFile can keep using the stored string.
			a.grantUriPermission(a.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
		        acg.getContentResolver().takePersistableUriPermission(uri, takeFlags);
		    }
			acg.finish();
			M.Ctoast("ＳＤカードが使用出来ます。\n再操作してください。");
		}else{
			// A tree that is not the card root is rejected, and the picker is reopened until the
			// root is chosen or the user cancels.
			M.Ctoast("ＳＤカードの\nルートを選択してください。");
	    	Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
	        acg.startActivityForResult(intent, R.integer.SDWR_REQUEST);
		}
		return;
    }
    static public DocumentFile getDocFile(Activity a, String path, boolean folder)
    {
        DocumentFile documentFile = null;
        // Returns null after starting the permission request, so the first call with no stored
        // tree never yields a file.
        if(G.sdUri == null){reqSdUri(a);return null;}//最初の１回だけ必要

        String sddir = G.rT[1];
        try {
            File file = new File(path);
            String canonicalPath = file.getCanonicalPath();
            // The canonical path must start with sddir. For example,
            // "/storage/ABCD-1234/DCIM/a.jpg" becomes "DCIM/a.jpg", which is relative to the tree
            // root, and sddir itself becomes "", the tree root.
            path = canonicalPath.substring(Math.min(sddir.length()+1, canonicalPath.length()));
        } catch (IOException e) {
            return null;
        }
        Uri uri = Uri.parse(G.sdUri);
        if (uri == null) {
        	return null;
        }
    	documentFile = DocumentFile.fromTreeUri(a, uri);
        // An empty relative path gives no segments, and the tree root itself is returned.
        String [] dirs = path.length() > 0 ? path.split("\\/") : new String[0];
        for (int i = 0; i < dirs.length; i++) {
        	DocumentFile tempFile = documentFile.findFile(dirs[i]);
            if (tempFile == null) {
                // Missing intermediate segments are created as directories. The last segment
                // becomes a directory only when folder is true; otherwise it becomes a new file
                // with MIME type "image".
                if (i < dirs.length - 1 || folder) {
                	tempFile = documentFile.createDirectory(dirs[i]);
                } else {
                	tempFile = documentFile.createFile("image", dirs[i]);
                }
            }
            documentFile = tempFile;
        }
        return documentFile;
    }
    /**
     * Returns the card root, ending at the part before "Android/". For example,
     * "[/storage/ABCD-1234/Android/data/x/files]" becomes "/storage/ABCD-1234/". Any result
     * shorter than 7 characters, including the initial "NG", falls back to getMount_sd, which may
     * return "NG2".
     */
    public static String getSdCardPath(Context c){
		String sdRoot="NG";
		List<String> rsd=null;
		try{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)rsd = getSdCardFilesDirPathListForLollipop(c);
			else rsd = getSdCardFilesDirPathList(c);
		}
		catch(Exception e){};
		if(rsd != null){
			int sz = rsd.size();
			if(sz > 0){
				String[]rc = rsd.toArray(new String[sz]);
				// Arrays.toString joins all entries as "[a, b]", so only the first entry's prefix
				// before its first "Android/" survives the substring.
				String rs = Arrays.toString(rc);
				int ix = rs.indexOf("[");
				int aa = rs.indexOf("Android/");
				if(ix > -1 && aa > -1){
					rs = rs.substring(ix+1,aa);
				}
				sdRoot = rs;
			}
		}
		if(sdRoot.length() < 7){
			sdRoot = getMount_sd();
		}
		return(sdRoot);
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static List<String> getSdCardFilesDirPathListForLollipop(Context c) {
		List<String> ret = new ArrayList<String>();
		File[] files = c.getExternalFilesDirs(null);
		for(File file: files){
			// getExternalFilesDirs can return null entries for volumes that are not currently
			// available, so these are skipped.
			if(file == null)continue;
			String sdCardPath = file.getAbsolutePath();
			if(Environment.isExternalStorageRemovable(file) && ret.contains(sdCardPath) == false){ret.add(sdCardPath);}
		}
		return ret;
	}
	public static List<String> getSdCardFilesDirPathList(Context c) {
		List<String> ret = new ArrayList<String>();
		StorageManager sm = (StorageManager) c.getSystemService(Context.STORAGE_SERVICE);
		Method gvl=null;
		try{
			// Uses reflection on StorageManager's getVolumeList because these volume methods are
			// not called directly here. Any missing method or failed call is printed and ends the
			// scan, and the paths collected so far are returned.
			gvl = sm.getClass().getDeclaredMethod("getVolumeList");
			Object[] vol = (Object[]) gvl.invoke(sm);
			for(Object vi: vol){
				Method gpf = vi.getClass().getDeclaredMethod("getPathFile");
				File pf = (File)gpf.invoke(vi);
				String sdCardPath = pf.getAbsolutePath();
				Method iRv = vi.getClass().getDeclaredMethod("isRemovable");
				Boolean bv = ((Boolean)iRv.invoke(vi));
				if(bv && isMountedBasePath(sdCardPath) && ret.contains(sdCardPath) == false){ret.add(sdCardPath+"/Android/data/com.test.sampleapp/files");}
			}
		}
		catch (NoSuchMethodException e){e.printStackTrace();}
		catch (InvocationTargetException e){e.printStackTrace();}
		catch (IllegalAccessException e){e.printStackTrace();}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            c.getExternalFilesDirs(null);
		}
		return ret;
	}
	/**
	 * 指定されたパスがマウントされているかどうかを調べる
	 * @param mountPath パス
	 * @return マウントされているかの判別値
	 */
	private static boolean isMountedBasePath(String mountPath){
		// A line counts as mounted when it contains mountPath anywhere, which is a substring
		// match. A missing file or a read error gives false.
		File file = new File("/proc/mounts");

		// パスが存在しなければfalseを返す
		if(!file.exists()){
			return false;
		}

		boolean result = false;
		BufferedReader br = null;

		try{
			br = new BufferedReader(new FileReader(file));
			String str;

			while((str = br.readLine()) != null){
				if(str.contains(mountPath)){
					result = true;
					break;
				}
			}
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			try{
				if(br != null){
					br.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}

		return result;
	}
	/**
	 * 接続されたＳＤカードのパスを取得する
	 * @return ＳＤカードのパス（見つからなければ"NG2"）
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static String getMount_sd(){
		ArrayList<String> sdStore = new ArrayList<String>();
		String filepath = "system/etc/vold.fstab";
		String root = "NG2";
		Scanner sc = null;
		try {
			File fstab = new File("/" + filepath);
			// vold.fstabが開けなければ"NG2"を返す
			try {
				sc = new Scanner(new FileInputStream(fstab));
			} catch (Exception e) {
				return root;
			}
			while (sc.hasNextLine()) {
				String curLine = sc.nextLine();
				// Only dev_mount and fuse_mount lines are used. Tabs become spaces before
				// splitting, and the third field is taken as the mount point, e.g. "dev_mount
				// sdcard /mnt/sdcard auto" gives "/mnt/sdcard". A line with fewer fields throws,
				// and that exception is rethrown as a RuntimeException.
				if (curLine.startsWith("dev_mount") || curLine.startsWith("fuse_mount")) {
					String[] lineElements = curLine.replaceAll("\t", " ").split(" ");
					String element = lineElements[2];
					if (!sdStore.contains(element)) {
						sdStore.add(element);
					}
				}
			}
		}
		catch(Exception e){
			throw new RuntimeException(e);
		}
		finally {
			if(sc != null){
				sc.close();
			}
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			// Non-removable primary external storage is dropped so that built-in storage is not
			// reported as the card.
			if(Environment.isExternalStorageRemovable()==false){
				sdStore.remove(Environment.getExternalStorageDirectory().getPath());
			}
		}
		for(int i = 0 ; i < sdStore.size() ; i++){
			if(isMounted(sdStore.get(i)) == false){
				sdStore.remove(i);
				// Steps back after a removal so the element shifted into index i is also checked.
				i--;
			}
		}
		if(sdStore.size() > 0) root = sdStore.get(0);
		return root;
	}
	/**
	 * 指定されたパスがマウントされているかどうかを調べる
	 * @param mountPath パス
	 * @return マウントされているかの判別値
	 */
	public static boolean isMounted(String mountPath){
		Scanner sc = null;
		try{
			File file = new File("/proc/mounts");
			sc = new Scanner(new FileInputStream(file));
			while(sc.hasNextLine()){
				if(sc.nextLine().contains(mountPath)){
					return true;
				}
			}
		}catch(FileNotFoundException e){
			throw new RuntimeException(e);
		}finally{
			if(sc != null){
				sc.close();
			}
		}
		return false;
	}
    /**
     * Both fields are assigned in onCreate; the checkbox is kept only so it can be hidden.
     */
    CheckBox modifyCheckBox;
    TextView messageText;
}
