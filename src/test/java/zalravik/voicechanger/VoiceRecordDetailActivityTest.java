/*
 * Robolectric tests of the record detail screen: effect presets, the custom speed and pitch panel,
 * play and pause, saving to a WAV and sharing. Each test opens the screen through open, which goes
 * by way of MainActivity as a tapped row would. Most tests create a TestAudio.Speaker first, so
 * they can measure the frequency or the length of what plays. LegacyMediaStore is registered as
 * the MediaStore provider in the save test so that the insert of the saved file succeeds.
 */
package zalravik.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import zalravik.voicechanger.model.RecordInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecordDetailActivityTest {

	/** Opens the detail screen the way MainActivity does, from a tapped row. */
	private VoiceRecordDetailActivity open(RecordInfo record) {
		// Saved as the only record, so row 0 of the activity is this one.
		TestAudio.save(record);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.openRecordDetail(0);
		// The intent MainActivity started, which carries the record for the detail screen.
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(VoiceRecordDetailActivity.class, intent).setup().get();
	}

	/**
	 * A MediaStore that takes the _data column. Robolectric's own refuses it, as Android 10 and
	 * later do, and the save thread then dies after writing the WAV, before its toast.
	 */
	public static class LegacyMediaStore extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Accepts any values, _data included, and answers with id 1 appended to the given URI.
			return ContentUris.withAppendedId(uri, 1);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Taps a grid cell by position, which is also passed as the id.
	 */
	private static void tapEffect(VoiceRecordDetailActivity detail, int position) {
		GridView grid = detail.findViewById(R.id.gridView_effection);
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	/**
	 * Back leaves the screen and sets the result; the edited record travels in its data extra.
	 */
	private static RecordInfo result(VoiceRecordDetailActivity detail) {
		detail.onBackPressed();
		return (RecordInfo) shadowOf(detail).getResultIntent().getSerializableExtra("data");
	}

	@Test
	public void effectCellAppliesItsPresetToTheRecordAndToWhatPlays() throws Exception {
		TestAudio.Speaker speaker = new TestAudio.Speaker();
		VoiceRecordDetailActivity detail = open(TestAudio.record("a.raw", TestAudio.sine(3, 441)));
		// 44100 bytes are half a second of 16-bit mono audio at 44100 Hz.
		speaker.run(44100);
		assertEquals(441, TestAudio.frequency(speaker.last(8820)), 20);

		tapEffect(detail, 1);
		speaker.run(44100);

		// Cell 1's pitch of 1.8 raises 441 Hz to about 794 Hz.
		assertEquals(441 * 1.8, TestAudio.frequency(speaker.last(8820)), 40);
		assertEquals(R.drawable.effection_small_2, TestAudio.imageOf(detail.findViewById(R.id.imageView_effection)));
		GridView grid = detail.findViewById(R.id.gridView_effection);
		assertEquals(R.drawable.effection_choosed_2, TestAudio.imageOf((ImageView) grid.getChildAt(1)));
		RecordInfo edited = result(detail);
		assertEquals(1, edited.getEffectPosition());
		assertEquals(1.8f, edited.getPitch(), 0);
	}

	@Test
	public void customCellOpensSpeedAndPitchPanelAndHideStopsPlayback() throws Exception {
		TestAudio.Speaker speaker = new TestAudio.Speaker();
		RecordInfo record = TestAudio.record("a.raw", TestAudio.sine(1, 441));
		// A pitch that is not a preset's, which the custom panel must keep.
		record.setPitch(1.25f);
		VoiceRecordDetailActivity detail = open(record);
		View panel = detail.findViewById(R.id.linearlayout_dialog);
		SeekBar speed = detail.findViewById(R.id.seekbar_speed);
		SeekBar pitch = detail.findViewById(R.id.seekbar_pitch);
		assertEquals(View.INVISIBLE, panel.getVisibility());

		tapEffect(detail, 7);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_hide).getVisibility());
		assertEquals(50, pitch.getProgress());
		assertEquals(33, speed.getProgress());
		long now = SystemClock.uptimeMillis();
		float y = speed.getHeight() / 2f;
		// Down at the middle of the bar, then move and up 10 px past its right end, which pins
		// speed at its maximum, read back below as 2.0.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			speed.dispatchTouchEvent(MotionEvent.obtain(now, now, action, action == MotionEvent.ACTION_DOWN ? speed.getWidth() / 2f : speed.getWidth() + 10f, y, 0));
		}
		assertEquals(100, speed.getProgress());
		speaker.run(8820);
		AudioTrack track = speaker.track;

		detail.findViewById(R.id.btn_hide).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		// Hiding the panel stopped playback: the track the speaker last heard has been released.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());

		tapEffect(detail, 7);
		// With the panel open, back only hides it and the screen stays.
		detail.onBackPressed();
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(detail.isFinishing());
		RecordInfo edited = result(detail);
		assertEquals(7, edited.getEffectPosition());
		assertEquals(2.0f, edited.getSpeed(), 0);
		assertEquals(1.25f, edited.getPitch(), 0);
	}

	@Test
	public void playsOnOpenTogglesAndShowsPlayWhenPlaybackEnds() throws Exception {
		TestAudio.Speaker speaker = new TestAudio.Speaker();
		VoiceRecordDetailActivity detail = open(TestAudio.record("a.raw", TestAudio.sine(1, 441)));
		ImageView play = detail.findViewById(R.id.imageview_play);
		assertEquals(R.drawable.btn_record_pause, TestAudio.imageOf(play));

		// Lets playback run unthrottled to the end of the one-second file, then throttles the
		// speaker again.
		speaker.allowance = Integer.MAX_VALUE;
		TestAudio.waitUntil(() -> TestAudio.imageOf(play) == R.drawable.btn_record_play);
		speaker.allowance = 0;
		int heard = speaker.size();
		// A one-second file is 88200 bytes; up to 4096 fewer may have reached the speaker.
		assertTrue(heard >= 88200 - 4096);

		play.performClick();
		assertEquals(R.drawable.btn_record_pause, TestAudio.imageOf(play));
		// Tapping play after the end starts playback again, as new bytes show.
		TestAudio.waitUntil(() -> speaker.size() > heard);
		play.performClick();
		assertEquals(R.drawable.btn_record_play, TestAudio.imageOf(play));
		assertEquals(AudioTrack.STATE_UNINITIALIZED, speaker.track.getState());
	}

	@Test
	public void saveWritesAWavThatFollowsSpeedAndPitchAndAddsItToTheMediaStore() throws Exception {
		byte[] pcm = TestAudio.sine(2, 441);
		RecordInfo record = TestAudio.record("a.raw", pcm);
		record.setSpeed(1.1f);
		record.setPitch(0.9f);
		VoiceRecordDetailActivity detail = open(record);
		// Registered after open and just before save, so only the save path uses it.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());

		detail.findViewById(R.id.btn_save).performClick();
		// Save runs off the main thread; its toast marks the end.
		TestAudio.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Audio").listFiles();
		assertEquals(1, saved.length);
		assertEquals(detail.getString(R.string.msg_save) + "(" + saved[0].getAbsolutePath() + ")", ShadowToast.getTextOfLatestToast());
		byte[] wav = Files.readAllBytes(saved[0].toPath());
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		// The size field at offset 4 is expected to equal the whole file length.
		assertEquals(wav.length, header.getInt(4));
		// Offset 24 holds the sample rate and offset 40 the data size, after a 44-byte header.
		assertEquals(44100, header.getInt(24));
		assertEquals(wav.length - 44, header.getInt(40));
		// Speed 1.1 with pitch 0.9 changes the length by a factor of 1/0.99: 176400 bytes become
		// about 178182, within 0.2%.
		assertEquals(pcm.length / (1.1 * 0.9), wav.length - 44, pcm.length * 0.002);
		ShadowContentResolver resolver = shadowOf(detail.getContentResolver());
		// The MediaStore row's _data column holds the saved path.
		assertEquals(saved[0].getAbsolutePath(), resolver.getInsertStatements().get(0).getContentValues().get(MediaStore.MediaColumns.DATA));
	}

	@Test
	public void saveOfARecordWhoseFileIsGoneToastsTheError() throws Exception {
		RecordInfo record = TestAudio.record("a.raw", TestAudio.sine(1, 441));
		VoiceRecordDetailActivity detail = open(record);
		// Deleted after opening, so the screen holds the record but save cannot read its file.
		new File(record.getFilePath()).delete();

		detail.findViewById(R.id.btn_save).performClick();

		TestAudio.waitUntil(() -> detail.getString(R.string.msg_save_audio_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shareWritesTheSharedWavAndOpensTheChooser() throws Exception {
		VoiceRecordDetailActivity detail = open(TestAudio.record("a.raw", TestAudio.sine(1, 441)));

		detail.findViewById(R.id.btn_share).performClick();
		// Share prepares its file off the main thread; the chooser launch marks that it is done.
		TestAudio.waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);

		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("audio/*", share.getType());
		File shared = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(FileUtils.getMusicFile("ExampleVC", "ExampleVC.wav"), shared);
		// More than 80000 PCM bytes follow the 44-byte header; the full second of audio is 88200
		// bytes.
		assertTrue(shared.length() > 44 + 80000);
	}
}
