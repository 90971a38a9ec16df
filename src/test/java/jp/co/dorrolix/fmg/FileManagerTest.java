/*
 * Robolectric tests of Fsel2Pane browsing: the home list of roots, entering and leaving folders,
 * the six sort orders, file checkboxes, dual-pane activation and switching back to one pane,
 * volume-key paging, folder history, the trial time limit, and the path-line jump. start builds
 * folder t with fixed sizes and modification days, so each sort order has exactly one expected
 * result. The tests read Fsel2Pane's static views and pane index directly, so static state must be
 * reset for each test.
 */
package jp.co.dorrolix.fmg;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Rect;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Home list, browse, sort, select, dual pane, folder history, trial limit. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	private Fsel2Pane f;
	private File t;

	/** t holds folders d1 (day 1), d2 (day 3) and files a.txt 30 B day 2, b.txt 10 B day 4, c.txt 20 B day 0. */
	private void start(boolean dual) throws Exception {
		Fsel2Pane.allCkExe = false; // AllCk's flag is static and outlives the activity
		f = Ui.fileManager(dual);
		t = Ui.dir("t");
		// Each entry is "name size day": size -1 makes a folder, any other size a file of that
		// many zero bytes, and day is added to the 10th of Calendar month index 2 (March, since
		// months count from 0), so a.txt becomes 30 bytes dated the 12th.
		for (String s : new String[] {"d1 -1 1", "d2 -1 3", "a.txt 30 2", "b.txt 10 4", "c.txt 20 0"}) {
			String[] p = s.split(" ");
			File x = new File(t, p[0]);
			if (p[1].equals("-1")) x.mkdir();
			else try (FileOutputStream o = new FileOutputStream(x)) { o.write(new byte[Integer.parseInt(p[1])]); }
			Calendar c = Calendar.getInstance();
			c.set(2024, 2, 10 + Integer.parseInt(p[2]), 12, 0);
			x.setLastModified(c.getTimeInMillis());
		}
	}

	private ListView lv() { return Fsel2Pane.listViews[Fsel2Pane.activePane]; }



	private String names() {
		List<String> n = new ArrayList<>();
		for (int i = 0; i < lv().getAdapter().getCount(); i++)
			n.add(((TextView) Ui.row(lv(), i).findViewById(R.id.Fname)).getText().toString());
		return String.join(" ", n);
	}

	private String inf(String name) { return ((TextView) Ui.row(name).findViewById(R.id.Finf)).getText().toString(); }

	private String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	private void touch(View v) {
		Rect r = new Rect();
		assertTrue(v.getGlobalVisibleRect(r));
		// Only ACTION_DOWN at the view's centre is sent; that is enough to switch panes and to
		// trigger the path line here, and the view must be visible on screen.
		f.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		Ui.idle();
	}

	@Test
	public void homeListShowsRootsRefusesUnusableAndOpensMain() throws Exception {
		start(false);
		assertEquals("メインストレージ ＳＤカード 共有フォルダ", names());
		assertEquals(G.rT[0], inf("メインストレージ"));
		// Under Robolectric the SD card root is unusable and the shared folder is not connected;
		// tapping either only gives a message.
		assertEquals("利用出来ません", inf("ＳＤカード"));
		assertEquals("未接続です", inf("共有フォルダ"));
		Ui.tap("ＳＤカード", false);
		assertEquals("ＳＤカード\nは利用出来ません。", Ui.toast());
		Ui.tap("共有フォルダ", false);
		assertTrue(Ui.toast().startsWith("共有フォルダは未接続です。"));
		Ui.tap("メインストレージ", false);
		assertEquals(" メイン" + G.rT[0], text(f, R.id.Inf0));
		// The main storage root holds only folder t.
		assertEquals("t", names());
	}

	@Test
	public void browseListsFoldersFirstEntersGoesUpAndHomeAndLogsFolders() throws Exception {
		start(false);
		Ui.tap("メインストレージ", false);
		Ui.tap("t", false);
		// The default order puts folders first and lists each group newest first: d2 (day 3)
		// before d1 (day 1), then b (4), a (2), c (0). Cnt0 shows folders and files as 2-3.
		assertEquals("d2 d1 b.txt a.txt c.txt", names());
		assertEquals("2-3", text(f, R.id.Cnt0));
		assertEquals(" メイン" + t, text(f, R.id.Inf0));
		assertEquals("30B   24-03-12  12:00", inf("a.txt"));
		// File rows show size and time; folder rows show only the time.
		assertEquals("24-03-11  12:00", inf("d1"));
		Ui.tap("d1", false);
		assertEquals("0-0", text(f, R.id.Cnt0));
		Ui.click(f, "上へ");
		assertEquals(" メイン" + t, text(f, R.id.Inf0));
		// Exactly three entries are logged in this order: the root, d1, and t on the way back up;
		// entering t from the root adds none.
		assertEquals(Arrays.asList(G.rT[0], t + "/d1", t.toString()), Arrays.asList(G.Fdlg).subList(0, G.Fdcnt));
		Ui.click(f, "ﾎｰﾑ");
		assertEquals(" ホーム", text(f, R.id.Inf0));
		assertEquals(3, lv().getAdapter().getCount());
	}

	@Test
	public void upAtRootGoesHome() throws Exception {
		start(false);
		Ui.tap("メインストレージ", false);
		Ui.click(f, "上へ");
		assertEquals(" ホーム", text(f, R.id.Inf0));
		assertEquals("メインストレージ ＳＤカード 共有フォルダ", names());
	}

	@Test
	public void sortMenuPicksEachOrderWithItsLabelFoldersFirst() throws Exception {
		start(false);
		Ui.tap("メインストレージ", false);
		Ui.tap("t", false);
		// With sizes a 30, b 10, c 20 and days c 0, a 2, b 4, the six labels give name ascending
		// and descending, size ascending (b c a) and descending, and date ascending and
		// descending, with folders first each time.
		String[] want = {"d1 d2 a.txt b.txt c.txt", "d2 d1 c.txt b.txt a.txt", "d2 d1 b.txt c.txt a.txt",
				"d2 d1 a.txt c.txt b.txt", "d1 d2 c.txt a.txt b.txt", "d2 d1 b.txt a.txt c.txt"};
		for (int i = 0; i < 6; i++) {
			assertTrue(f.findViewById(R.id.Sort).performClick());
			for (String s : G.sname) assertNotNull(s, Ui.find(f.getWindow().getDecorView(), s));
			Ui.click(f, G.sname[i]);
			// After a pick the menu closes, so the next label is gone, and the Sort button shows
			// the picked label after a space.
			assertNull(Ui.find(f.getWindow().getDecorView(), G.sname[(i + 1) % 6]));
			assertEquals(" " + G.sname[i], text(f, R.id.Sort));
			assertEquals(G.sname[i], want[i], names());
		}
	}

	@Test
	public void tapTogglesFileCheckAndAllCkChecksEveryFile() throws Exception {
		start(false);
		Ui.tap("メインストレージ", false);
		Ui.tap("t", false);
		// Folders have no checkbox; tapping a file toggles only its own box.
		assertEquals(View.GONE, Ui.row("d1").findViewById(R.id.Sel).getVisibility());
		Ui.tap("a.txt", false);
		assertTrue(((CheckBox) Ui.row("a.txt").findViewById(R.id.Sel)).isChecked());
		assertFalse(((CheckBox) Ui.row("b.txt").findViewById(R.id.Sel)).isChecked());
		Ui.tap("a.txt", false);
		assertFalse(((CheckBox) Ui.row("a.txt").findViewById(R.id.Sel)).isChecked());
		Ui.click(f, "全選択");
		for (String n : new String[] {"a.txt", "b.txt", "c.txt"})
			assertTrue(n, ((CheckBox) Ui.row(n).findViewById(R.id.Sel)).isChecked());
	}

	@Test
	public void dualPaneTapActivatesOtherPaneAndLeavingKeepsItsFolder() throws Exception {
		start(true);
		Ui.tap("メインストレージ", false);
		assertEquals(0, Fsel2Pane.activePane);
		touch(Fsel2Pane.pane[1]);
		assertEquals(1, Fsel2Pane.activePane);
		// The overlay covers the inactive pane and is hidden on the active one.
		assertEquals(View.VISIBLE, Fsel2Pane.listOverlays[0].getVisibility());
		assertEquals(View.GONE, Fsel2Pane.listOverlays[1].getVisibility());
		Ui.tap("メインストレージ", false);
		Ui.tap("t", false);
		assertEquals(" メイン" + t, text(f, R.id.Inf1));
		Ui.click(f, "2画面");
		assertFalse(G.mng2p);
		assertEquals(View.GONE, Fsel2Pane.pane[1].getVisibility());
		// Leaving dual mode hides pane 1 and shows its folder in pane 0, which becomes the active
		// pane.
		assertEquals(0, Fsel2Pane.activePane);
		assertEquals(" メイン" + t, text(f, R.id.Inf0));
		assertEquals("d2 d1 b.txt a.txt c.txt", names());
	}

	@Test
	public void volumeKeysPageWithRingerMutedUntilTheScreenIsLeft() throws Exception {
		start(false);
		AudioManager am = f.getSystemService(AudioManager.class);
		am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		Ui.tap("メインストレージ", false);
		assertTrue(f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		// The volume key is consumed while the list is shown, and the ring volume drops from 5 to
		// 0 until the screen pauses.
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_RING));
		Ui.click(f, "2画面"); // restarts the screen, which Android pauses first
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(f);
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void historyPickOpensFolderAndGoneFolderGivesMessage() throws Exception {
		start(false);
		Ui.tap("メインストレージ", false);
		Ui.tap("t", false);
		Ui.tap("d1", false);
		Ui.click(f, "ﾎｰﾑ");
		// History row 1 shows t under the main storage label; picking it reopens t.
		Activity log = pickLog(1, "メインストレージ/t");
		Ui.reply(f, log);
		assertEquals(" メイン" + t, text(f, R.id.Inf0));
		assertEquals("d2 d1 b.txt a.txt c.txt", names());
		assertTrue(new File(t, "d1").delete());
		Ui.reply(f, pickLog(1, "メインストレージ/t/d1"));
		// Once d1 is deleted, picking it opens a message with the path, and the pane stays in t.
		assertEquals(t + "/d1\nこのﾌｫﾙﾀﾞは使用出来ません。", text(Ui.open(f), R.id.Str));
		assertEquals(" メイン" + t, text(f, R.id.Inf0));
	}

	private Activity pickLog(int pos, String shown) {
		Ui.click(f, "履歴");
		Activity log = Ui.open(f);
		// The history button opens CmLog in folder mode, which is 3.
		assertEquals(3, log.getIntent().getIntExtra("Mode", -1));
		View r = Ui.row((ListView) log.findViewById(R.id.listV), pos);
		assertEquals(shown, ((TextView) r.findViewById(R.id.cpstr)).getText().toString());
		assertTrue(r.findViewById(R.id.LTP).performClick());
		return log;
	}

	@Test
	public void trialMenuShowsUsedMinutes() throws Exception {
		start(false);
		Ui.click(f, "ﾒﾆｭｰ");
		// On a fresh trial the menu reports 0 of 20 minutes used and shows its buttons.
		assertTrue(text(f, R.id.LmInf), text(f, R.id.LmInf).endsWith(" 使用/制限 [分] 0/20"));
		assertEquals(View.VISIBLE, f.findViewById(R.id.menu_long_0).getVisibility());
	}

	@Test
	public void trialPastTwentyMinutesRefusesMenuWithNotice() throws Exception {
		start(false);
		G.dSec = 1300;
		Ui.click(f, "ﾒﾆｭｰ");
		// 1300 shows 21 minutes, matching 1300 / 60 = 21 in integer division; past the limit no
		// menu buttons are built and a notice opens.
		assertTrue(text(f, R.id.LmInf).endsWith("21/20"));
		assertNull(f.findViewById(R.id.menu_long_0));
		assertTrue(text(Ui.open(f), R.id.Str).startsWith("試用中の1日操作制限時間20分を超えました。"));
	}

	@Test
	public void pathLineTapJumpsToFirstFileAndBack() throws Exception {
		start(false);
		for (int i = 0; i < 20; i++) {
			new File(t, "e" + i).mkdir();
			new File(t, "f" + i).createNewFile();
		}
		Ui.tap("メインストレージ", false);
		Ui.tap("t", false);
		touch(Fsel2Pane.infoViews[0]);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// With e0 to e19 added there are 22 folders, so the first file sits at position 22; the
		// first touch jumps there and the second returns to 0, each after a second of looper time
		// for the scroll.
		assertEquals(22, lv().getFirstVisiblePosition());
		touch(Fsel2Pane.infoViews[0]);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, lv().getFirstVisiblePosition());
	}
}
