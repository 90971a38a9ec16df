/*
 * Robolectric tests of the long menu's operations on folder s under main storage: copy, move,
 * delete, rename, new folder, send, pinned shortcut, pane swap and open. A copy or move goes
 * through a confirmation, a target chosen in the list, the decide button, an overwrite question
 * when needed, and then the background copy. The tests check file contents afterwards, the
 * messages, the intents and shortcuts given to other apps, and what is refused with no file or
 * with several files checked.
 */
package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The long menu's operations on files under main storage. */
@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {
	private Fsel2Pane f;
	private File s;

	/** Opens folder s (a.txt "abc", b.txt "b", u.url, folder dst) from the home list. */
	private void start(boolean dual) throws Exception {
		f = Ui.fileManager(dual);
		s = Ui.dir("s");
		Ui.dir("s/dst");
		put("a.txt", "abc");
		put("b.txt", "b");
		put("u.url", "[InternetShortcut]\r\nURL=http://example.com/x");
		Ui.tap("メインストレージ", false);
		Ui.tap("s", false);
	}

	private void put(String name, String text) throws Exception {
		try (FileOutputStream o = new FileOutputStream(new File(s, name))) { o.write(text.getBytes("UTF-8")); }
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(s, name).toPath()), "UTF-8");
	}


	/**
	 * Buttons are addressed as menu_long_0 plus n, so these ids must stay consecutive in the order
	 * used here: 0 copy, 1 move, 2 delete, 3 rename, 4 new folder, 5 send, 6 shortcut, 7 swap, 8
	 * open.
	 */
	private Button op(int n) { return (Button) f.findViewById(R.id.menu_long_0 + n); }

	private void click(int n) {
		assertTrue(op(n).performClick());
		Ui.idle();
	}




	@Test
	public void longPressCopyAsksChoosesTargetAndCopies() throws Exception {
		start(false);
		// A known modification time lets the end of the test check that the copy keeps it.
		assertTrue(new File(s, "a.txt").setLastModified(1600000000000L));
		Ui.tap("a.txt", true);
		click(0);
		Activity d = Ui.open(f);
		assertEquals("次の1個のﾌｧｲﾙをｺﾋﾟｰしますか？\n◆a.txt", ((TextView) d.findViewById(R.id.Str)).getText().toString());
		assertEquals(View.VISIBLE, d.findViewById(R.id.Modif).getVisibility());
		Ui.click(d, "はい");
		Ui.reply(f, d);
		Ui.tap("dst", false);
		Ui.click(f, "決定");
		Ui.waitCopy();
		assertEquals("abc", read("dst/a.txt"));
		assertEquals("abc", read("a.txt"));
		assertEquals(s + "/dstに\nコピーしました。", Ui.toast());
		assertEquals(1600000000000L, new File(s, "dst/a.txt").lastModified());
		// A new target raises no overwrite question, so no further activity opens.
		assertNull(shadowOf(f).getNextStartedActivity());
	}

	@Test
	public void existingTargetAsksToOverwriteAndInPlaceCopyGetsCopyName() throws Exception {
		start(false);
		put("dst/a.txt", "old");
		Ui.tap("a.txt", true);
		click(0);
		Ui.yes(f);
		Ui.tap("dst", false);
		Ui.click(f, "決定");
		// An existing target is overwritten only after this question is answered Yes.
		assertEquals(s + "/dst/a.txt\nは既に存在します。\n上書きしますか？", Ui.yes(f));
		Ui.waitCopy();
		assertEquals("abc", read("dst/a.txt"));

		Ui.click(f, "上へ");
		Ui.tap("b.txt", true);
		click(0);
		Ui.yes(f);
		Ui.click(f, "上へ");
		Ui.tap("s", false);
		Ui.click(f, "決定");
		Ui.yes(f);
		Ui.waitCopy();
		// Copying b.txt into its own folder leaves b.txt alone and writes a copy whose name starts
		// with _コピー_.
		assertEquals("b", read("_コピー_b.txt"));
		assertEquals("b", read("b.txt"));
	}

	@Test
	public void moveAsksCopiesThenDeletesSourcesOnYes() throws Exception {
		start(false);
		Ui.tap("a.txt", true);
		click(1);
		Activity d = Ui.open(f);
		assertSame(d.findViewById(R.id.Modif), Ui.find(d.getWindow().getDecorView(), "更新日時保持"));
		Ui.click(d, "はい");
		Ui.reply(f, d);
		Ui.tap("dst", false);
		Ui.click(f, "決定");
		Ui.waitCopy();
		assertEquals("abc", read("dst/a.txt"));
		assertTrue(new File(s, "a.txt").exists());
		// A move copies first and deletes the sources only after the user answers Yes.
		assertEquals("1 ヶをコピーしました。\n元のファイルを削除しますか？", Ui.yes(f));
		assertFalse(new File(s, "a.txt").exists());
	}

	@Test
	public void moveThatFailsOrIsCancelledKeepsTheSourcesItDidNotCopy() throws Exception {
		start(false);
		// A folder with the same name in dst makes each file copy fail.
		for (String n : new String[] {"a.txt", "b.txt"}) assertTrue(new File(s, "dst/" + n).mkdir()); // in the way: copies fail
		for (boolean cancel : new boolean[] {false, true}) {
			M.CtText.setText("");
			Ui.tap("a.txt", false);
			Ui.tap("b.txt", false);
			Ui.click(f, "ﾒﾆｭｰ");
			click(1);
			Ui.yes(f);
			Ui.tap("dst", false);
			Ui.click(f, "決定");
			// One round answers the overwrite question, the other cancels through the progress
			// dialog's negative button; both must report 2 failures and offer no deletion.
			if (cancel) Fsel2Pane.prgDlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			else Ui.yes(f); // overwrite?
			Ui.waitCopy();
			assertEquals("2 ヶをコピー出来ませんでした。", Ui.toast());
			assertNull(shadowOf(f).getNextStartedActivity()); // no offer to delete the sources
			assertEquals("abc", read("a.txt"));
			assertEquals("b", read("b.txt"));
			Ui.click(f, "上へ");
			// The blocking folders are removed after the first round, so in the cancel round only
			// the cancellation keeps the files from being copied.
			for (String n : new String[] {"a.txt", "b.txt"}) new File(s, "dst/" + n).delete();
		}
	}

	@Test
	public void deleteAsksThenDeletes() throws Exception {
		start(false);
		Ui.tap("b.txt", true);
		click(2);
		assertEquals("次の1個のﾌｧｲﾙを削除しますか？\n◆b.txt", Ui.yes(f));
		// Delete lists the file in its confirmation and removes it after Yes.
		assertFalse(new File(s, "b.txt").exists());
		assertEquals("1 ヶを削除しました。", Ui.toast());
	}

	@Test
	public void renameAndNewFolderTakeEditDbNamesAndEmptyFolderNameToasts() throws Exception {
		start(false);
		Ui.tap("a.txt", true);
		click(3);
		Ui.name(f, "r.txt");
		assertEquals("abc", read("r.txt"));
		assertFalse(new File(s, "a.txt").exists());
		assertEquals("名変しました。", Ui.toast());
		Ui.click(f, "ﾒﾆｭｰ");
		click(4);
		Ui.name(f, "nf");
		assertTrue(new File(s, "nf").isDirectory());
		assertEquals("フォルダを作成しました。", Ui.toast());
		Ui.click(f, "ﾒﾆｭｰ");
		click(4);
		// An empty folder name is refused with a message.
		Ui.name(f, "");
		assertEquals("フォルダ名を入力してください。", Ui.toast());
	}

	@Test
	public void nothingSelectedAndSeveralCheckedAreRefused() throws Exception {
		start(false);
		Ui.click(f, "ﾒﾆｭｰ");
		click(0);
		// With nothing selected, copy is refused.
		assertEquals("操作対象を\n選択してください。", Ui.toast());
		Ui.tap("a.txt", false);
		Ui.tap("b.txt", false);
		// With two files checked, rename (3) and shortcut (6) both refuse, so no activity starts
		// and no shortcut is pinned.
		for (int n : new int[] {3, 6}) {
			M.CtText.setText("");
			Ui.click(f, "ﾒﾆｭｰ");
			click(n);
			assertEquals("複数選択は出来ません。", Ui.toast());
		}
		assertNull(shadowOf(f).getNextStartedActivity());
		assertTrue(f.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
	}

	@Test
	public void sendIconAndOpenHandTheFileToOtherApps() throws Exception {
		start(false);
		File a = new File(s, "a.txt");
		Ui.tap("a.txt", true);
		assertEquals(View.VISIBLE, op(5).getVisibility());
		// In single-pane mode send is shown and the swap button is hidden.
		assertEquals(View.GONE, op(7).getVisibility());
		click(5);
		Intent c = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		// Send wraps an ACTION_SEND with the file Uri and its MIME type in a chooser.
		Intent send = c.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(a), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("text/plain", send.getType());

		Ui.tap("a.txt", true);
		click(6);
		Ui.tap("u.url", true);
		click(6);
		Intent i = null, u = null;
		for (ShortcutInfo si : f.getSystemService(ShortcutManager.class).getPinnedShortcuts())
			if (si.getId().equals("a.txt")) i = si.getIntent(); else if (si.getId().equals("u.url")) u = si.getIntent();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(a.getPath(), i.getData().getPath());
		assertEquals("text/plain", i.getType());
		assertEquals("http://example.com/x", u.getData().toString());

		Ui.tap("a.txt", true);
		click(8);
		Intent v = shadowOf(f).getNextStartedActivity();
		// Open starts ACTION_VIEW with a file Uri and the extension's MIME type, as Sub.intntCall
		// does for a local path.
		assertEquals(Intent.ACTION_VIEW, v.getAction());
		assertEquals(Uri.fromFile(a), v.getData());
		assertEquals("text/plain", v.getType());
	}

	@Test
	public void dualSwapButtonIsLabelledSizedAndSwapsPanes() throws Exception {
		start(true);
		Rect r = new Rect();
		assertTrue(Fsel2Pane.pane[1].getGlobalVisibleRect(r));
		// Pane 1 becomes active, then the long press on s happens in pane 1 while pane 0 is still
		// in s.
		f.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		Ui.tap("メインストレージ", false);
		Ui.tap("s", true);
		assertEquals("上下交換", op(7).getText().toString());
		assertEquals(View.VISIBLE, op(7).getVisibility());
		for (int n : new int[] {7, 8}) {
			assertEquals(op(3).getMaxWidth(), op(n).getMaxWidth());
			assertEquals(op(3).getMaxHeight(), op(n).getMaxHeight());
			// The swap and open buttons must match the rename button's maximum size and text size.
			assertEquals(op(3).getTextSize(), op(n).getTextSize(), 0.01);
		}
		click(7);
		assertEquals(" メイン" + G.rT[0], ((TextView) f.findViewById(R.id.Inf0)).getText().toString());
		// After the swap, pane 0 shows the root that pane 1 had, and pane 1 shows s.
		assertEquals(" メイン" + s, ((TextView) f.findViewById(R.id.Inf1)).getText().toString());
	}
}
