/*
 * Robolectric tests that drive MainActivity end to end: listing saved records, recording from a
 * fed microphone, per-row looping playback, swipe-to-delete, the detail round trip, double-back
 * exit and the market link. Records are written and saved through TestAudio before launch, so each
 * test starts from a known list. Tests that listen to playback create a TestAudio.Speaker before
 * launch and measure the pitch of the last bytes heard. Main-looper time is advanced explicitly
 * with idle or idleFor, because timers, retries and animations only run when the test lets them.
 */
package zalravik.voicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import zalravik.voicechanger.model.RecordInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so that tests can pause, stop or destroy the launched activity.
	 */
	private ActivityController<MainActivity> controller;

	/**
	 * Drives the activity through its full startup and keeps the controller for later lifecycle
	 * calls.
	 */
	private MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private static ListView list(Activity activity) {
		return activity.findViewById(R.id.listview_recodes);
	}

	/** Runs the main looper past MainActivity's 100 ms retry and the next layout. */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/**
	 * Sends one single-pointer event at list-relative coordinates, then recycles it.
	 */
	private static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * A horizontal drag in two moves, followed by one second of main-looper time so that any
	 * settle animation finishes.
	 */
	private static void drag(ListView list, float fromX, float toX, float y) {
		touch(list, MotionEvent.ACTION_DOWN, fromX, y);
		touch(list, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
		touch(list, MotionEvent.ACTION_MOVE, toX, y);
		touch(list, MotionEvent.ACTION_UP, toX, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void launchListsSavedRecordsAndDropsOnesWhoseFileIsGone() throws Exception {
		RecordInfo kept = TestAudio.record("kept.raw", TestAudio.sine(2, 441));
		RecordInfo gone = TestAudio.record("gone.raw", TestAudio.sine(1, 441));
		// The gone record's file is deleted before both records are saved, so launch must drop
		// that record; kept is 2 s of sine, 176400 bytes, hence its 2s label.
		new File(gone.getFilePath()).delete();
		TestAudio.save(gone, kept);

		MainActivity main = launch();

		assertEquals(1, list(main).getCount());
		assertEquals(kept.getFilePath(), ((RecordInfo) list(main).getItemAtPosition(0)).getFilePath());
		assertEquals("2s", ((TextView) list(main).getChildAt(0).findViewById(R.id.textView_timeLength)).getText().toString());
		assertNotNull(main.findViewById(R.id.adView));
	}

	@Test
	public void recordButtonRecordsTheMicrophoneIntoANewRow() throws Exception {
		final byte[] pcm = TestAudio.sine(3, 441);
		final int[] offset = {0};
		// Feeds the sine to the recorder in whatever chunk sizes it asks for; once the sine is
		// used up, each call returns 0 after 5 ms, so the read loop idles instead of spinning.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				int n = Math.min(sizeInBytes, pcm.length - offset[0]);
				if (n == 0) {
					TestAudio.pause(5);
				}
				System.arraycopy(pcm, offset[0], audioData, offsetInBytes, n);
				offset[0] += n;
				return n;
			}
		});
		MainActivity main = launch();
		ImageView button = main.findViewById(R.id.imageView_record);
		TextView timer = main.findViewById(R.id.textView_recordTimes);

		button.performClick();
		assertEquals(R.drawable.btn_record_stop, TestAudio.imageOf(button));
		assertEquals("00 : 00", timer.getText().toString());
		// Three seconds of main-looper time fire the timer at 1, 2 and 3 s after the 0 shown on
		// the click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("00 : 03", timer.getText().toString());
		// 125 seconds are shown as 2 minutes and 5 seconds.
		main.showTime(125);
		assertEquals("02 : 05", timer.getText().toString());
		// Waits until the whole sine has been read, so the saved file must match it byte for byte
		// and measure 3 s.
		TestAudio.waitUntil(() -> offset[0] == pcm.length);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(R.drawable.btn_record_start, TestAudio.imageOf(button));
		assertEquals(1, list(main).getCount());
		assertEquals("3s", ((TextView) list(main).getChildAt(0).findViewById(R.id.textView_timeLength)).getText().toString());
		RecordInfo recorded = (RecordInfo) list(main).getItemAtPosition(0);
		File file = new File(recorded.getFilePath());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "ExampleVC"), file.getParentFile());
		assertTrue(file.getName().matches("\\d+\\.raw"));
		assertArrayEquals(pcm, Files.readAllBytes(file.toPath()));
		// Stopping the recording also started the detail screen for the new record.
		Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(recorded.getFilePath(), ((RecordInfo) detail.getSerializableExtra("data")).getFilePath());
	}

	@Test
	public void recordingThatCannotStartToastsAndKeepsTheButton() throws Exception {
		// A plain file is placed where the ExampleVC folder belongs, so recording into that folder
		// cannot begin.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "ExampleVC");
		folder.getParentFile().mkdirs();
		folder.createNewFile();
		MainActivity main = launch();
		ImageView button = main.findViewById(R.id.imageView_record);

		button.performClick();

		assertEquals(main.getString(R.string.msg_error_start_record), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_record_start, TestAudio.imageOf(button));
		assertEquals(0, list(main).getCount());
	}

	@Test
	public void rowPlayButtonLoopsThatRecordStopsAndSwitches() throws Exception {
		byte[] first = TestAudio.sine(1, 441);
		// Two one-second records, at 441 Hz and at 1764 Hz, so the speaker can tell which one is
		// playing.
		TestAudio.save(TestAudio.record("a.raw", first), TestAudio.record("b.raw", TestAudio.sine(1, 1764)));
		// Created before launch so that it hears every track the activity opens.
		TestAudio.Speaker speaker = new TestAudio.Speaker();
		MainActivity main = launch();
		ListView list = list(main);

		list.getChildAt(0).findViewById(R.id.imageView_play_stop).performClick();
		settle();
		assertEquals(R.drawable.btn_stop, TestAudio.imageOf(list.getChildAt(0).findViewById(R.id.imageView_play_stop)));
		// Lets three file lengths through, which only a looping player can fill; the last 8820
		// bytes are 0.1 s, about 44 cycles at 441 Hz.
		speaker.run(3 * first.length);
		assertEquals(441, TestAudio.frequency(speaker.last(8820)), 20);

		list.getChildAt(0).findViewById(R.id.imageView_play_stop).performClick();
		settle();
		assertEquals(R.drawable.btn_start, TestAudio.imageOf(list.getChildAt(0).findViewById(R.id.imageView_play_stop)));
		// With playback stopped, no more bytes may reach the speaker within 100 ms.
		int heard = speaker.size();
		Thread.sleep(100);
		assertEquals(heard, speaker.size());

		// Starting the second row must stop the first and show the stop icon only on the second.
		list.getChildAt(1).findViewById(R.id.imageView_play_stop).performClick();
		settle();
		assertEquals(R.drawable.btn_start, TestAudio.imageOf(list.getChildAt(0).findViewById(R.id.imageView_play_stop)));
		assertEquals(R.drawable.btn_stop, TestAudio.imageOf(list.getChildAt(1).findViewById(R.id.imageView_play_stop)));
		speaker.run(8820);
		assertEquals(1764, TestAudio.frequency(speaker.last(8820)), 40);
		controller.pause();
	}

	@Test
	public void swipingARowLeftRevealsItsDeleteButton() throws Exception {
		RecordInfo first = TestAudio.record("a.raw", TestAudio.sine(1, 441));
		RecordInfo second = TestAudio.record("b.raw", TestAudio.sine(1, 441));
		TestAudio.save(first, second);
		MainActivity main = launch();
		ListView list = list(main);
		// Width of the revealed delete area, which is the scroll a full left drag should open.
		int right = main.getResources().getDimensionPixelSize(R.dimen.swiplist_right_width);
		float width = list.getWidth();
		float y = list.getChildAt(0).getHeight() / 2f;

		// A vertical drag that drifts a little left leaves the row closed.
		touch(list, MotionEvent.ACTION_DOWN, width - 20, y);
		touch(list, MotionEvent.ACTION_MOVE, width - 25, y + 50);
		touch(list, MotionEvent.ACTION_MOVE, width - 30, y + 100);
		assertEquals(0, list.getChildAt(0).getScrollX());
		touch(list, MotionEvent.ACTION_UP, width - 30, y + 100);

		// A left drag of exactly that width opens the row to it.
		drag(list, width - 20, width - 20 - right, y);
		assertEquals(right, list.getChildAt(0).getScrollX());
		// Tapping the middle of the revealed area deletes only the first record, both its file and
		// its row.
		touch(list, MotionEvent.ACTION_DOWN, width - right / 2f, y);
		touch(list, MotionEvent.ACTION_UP, width - right / 2f, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertFalse(new File(first.getFilePath()).exists());
		assertTrue(new File(second.getFilePath()).exists());
		assertEquals(1, list.getCount());
		assertEquals(second.getFilePath(), ((RecordInfo) list.getItemAtPosition(0)).getFilePath());

		// A drag five pixels short of half the width snaps back closed and starts nothing; a tap
		// on the closed row then opens the detail screen.
		drag(list, width - 20, width - 20 - right / 2f + 5, y);
		assertEquals(0, list.getChildAt(0).getScrollX());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		touch(list, MotionEvent.ACTION_DOWN, width / 2, y);
		touch(list, MotionEvent.ACTION_UP, width / 2, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void tappingARowOpensTheDetailScreenWithThatRecord() throws Exception {
		RecordInfo second = TestAudio.record("b.raw", TestAudio.sine(1, 441));
		TestAudio.save(TestAudio.record("a.raw", TestAudio.sine(1, 441)), second);
		MainActivity main = launch();

		list(main).performItemClick(list(main).getChildAt(1), 1, 1);

		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(VoiceRecordDetailActivity.class.getName(), intent.getComponent().getClassName());
		// Builds the detail screen from the very intent MainActivity sent, to check that it
		// carries the second record.
		VoiceRecordDetailActivity detail = Robolectric.buildActivity(VoiceRecordDetailActivity.class, intent).setup().get();
		assertEquals(second.getTimeOfDay(), ((TextView) detail.findViewById(R.id.textView_time)).getText().toString());
		detail.onBackPressed();
	}

	@Test
	public void backFromDetailPutsTheEditedRecordInItsRowAndKeepsIt() throws Exception {
		TestAudio.save(TestAudio.record("a.raw", TestAudio.sine(2, 441)), TestAudio.record("b.raw", TestAudio.sine(2, 441)));
		MainActivity main = launch();
		list(main).performItemClick(list(main).getChildAt(1), 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		VoiceRecordDetailActivity detail = Robolectric.buildActivity(VoiceRecordDetailActivity.class, intent).setup().get();
		android.widget.GridView grid = detail.findViewById(R.id.gridView_effection);
		// Cell 5 is tapped; the checks below show that it sets speed 2.0 and pitch 1.0.
		grid.performItemClick(grid.getChildAt(5), 5, 5);
		detail.onBackPressed();
		assertTrue(detail.isFinishing());

		// Hands the detail screen's result back to MainActivity by hand, the way the activity
		// system would.
		shadowOf(main).receiveResult(intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		View row = list(main).getChildAt(1);
		assertEquals(R.drawable.effection_small_6, TestAudio.imageOf(row.findViewById(R.id.imageView_effection)));
		// Two seconds at speed 2.0 now show as 1s.
		assertEquals("1s", ((TextView) row.findViewById(R.id.textView_timeLength)).getText().toString());

		// Destroying and relaunching proves that the edit was saved and not only held in memory.
		controller.pause().stop().destroy();
		RecordInfo kept = (RecordInfo) list(launch()).getItemAtPosition(1);
		assertEquals(5, kept.getEffectPosition());
		assertEquals(2.0f, kept.getSpeed(), 0);
		assertEquals(1.0f, kept.getPitch(), 0);
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		MainActivity main = launch();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		main.dispatchKeyEvent(back);
		assertEquals(main.getString(R.string.toast_press_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// Waiting past the two-second window makes the next press count as a first press again, so
		// only the third press finishes.
		Thread.sleep(2100);
		main.dispatchKeyEvent(back);
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void moreAppsOpensTheMarketSearch() {
		MainActivity main = launch();

		main.findViewById(R.id.btn_more_apps).performClick();

		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The more-apps button opens a view intent whose URI uses the market scheme.
		assertEquals("market", intent.getData().getScheme());
	}
}
