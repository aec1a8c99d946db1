package zalravik.voicechanger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import zalravik.voicechanger.model.RecordInfo;
import zalravik.voicechanger.util.RecordStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Test helpers: PCM files, saved records, a speaker that hears what is played, and waiting. */
class TestAudio {

	static final int RATE = 44100;

	/** 16-bit mono little-endian sine. */
	static byte[] sine(double seconds, int hz) {
		// One sample is two bytes, so 3 s gives 132300 samples and 264600 bytes.
		byte[] pcm = new byte[(int) (seconds * RATE) * 2];
		for (int i = 0; i < pcm.length / 2; i++) {
			// An amplitude of 10000 stays well inside the short range, so no sample clips.
			short s = (short) (10000 * Math.sin(2 * Math.PI * hz * i / RATE));
			// The low byte goes first; the casts keep only 8 bits of each half.
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	/** Frequency from the zero crossings of 16-bit mono little-endian PCM. */
	static double frequency(byte[] pcm) {
		int crossings = 0;
		for (int i = 2; i + 1 < pcm.length; i += 2) {
			// The mask stops the sign of the low byte from spreading into the high bits.
			short a = (short) ((pcm[i - 2] & 0xff) | (pcm[i - 1] << 8));
			short b = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			if ((a < 0) != (b < 0)) {
				crossings++;
			}
		}
		// A sine crosses zero twice a cycle. Dividing by the seconds in the buffer gives hertz:
		// 8820 bytes at 441 Hz is 0.1 s, about 88 crossings, so about 440.
		return crossings / 2.0 / (pcm.length / 2.0 / RATE);
	}

	/** The drawable resource an ImageView shows. */
	static int imageOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static RecordInfo record(String name, byte[] pcm) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(pcm);
		}
		RecordInfo info = new RecordInfo();
		info.setDateNow();
		info.setFilePath(file.getAbsolutePath());
		// Integer division leaves whole seconds, so 1.5 s of PCM records as 1.
		info.setTimeLength(pcm.length / 2 / RATE);
		return info;
	}

	static void save(RecordInfo... records) {
		RecordStorage.saveRecordings(RuntimeEnvironment.getApplication(), Arrays.asList(records));
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// The wait is at most 1000 tries of 10 ms, about 10 s, before the assert fails.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			// Runs work posted to the main thread, such as icon changes, between checks.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set for the caller.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Hears every AudioTrack write. Like a device, it takes time: past the bytes the test lets
	 * through, a write waits 20 ms, so playback goes on until the test lets it run.
	 */
	static class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		volatile int allowance;
		volatile AudioTrack track;

		Speaker() {
			ShadowAudioTrack.addAudioDataListener(this);
		}

		@Override
		public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
			// Holding up the write stalls the playing thread, so playback runs only as far as the
			// test allows.
			if (size() >= allowance) {
				pause(20);
			}
			// The last track written to is kept so tests can check its state.
			track = audioTrack;
			synchronized (played) {
				played.write(audioData, 0, audioData.length);
			}
		}

		int size() {
			synchronized (played) {
				return played.size();
			}
		}

		/** The last bytes heard. */
		byte[] last(int length) {
			synchronized (played) {
				byte[] all = played.toByteArray();
				// The length must not exceed what has been heard, or the copy throws.
				return Arrays.copyOfRange(all, all.length - length, all.length);
			}
		}

		/** Plays about the next bytes at full speed and waits until they are heard. */
		void run(int bytes) throws InterruptedException {
			// The allowance counts from what is already heard.
			allowance = size() + bytes;
			waitUntil(() -> size() >= allowance);
		}
	}
}
