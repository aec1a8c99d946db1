/*
 * Captures 16-bit mono microphone PCM into a file on a worker thread while a main-thread timer
 * reports elapsed seconds to the activity. start opens the file and the AudioRecord, and it
 * releases both and throws if recording does not begin. Otherwise it launches the worker and the
 * timer. stop clears the volatile recording flag, joins the worker, releases the AudioRecord and
 * posts a RecordInfo whose length is derived from the bytes written.
 */
package zalravik.voicechanger.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import zalravik.voicechanger.MainActivity;
import zalravik.voicechanger.constants.AudioConstants;
import zalravik.voicechanger.model.RecordInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records 16-bit mono PCM from the microphone into a raw file, shows the elapsed seconds on the
 * activity and hands the finished record to the listener.
 */
public class Recorder {

	public interface RecorderListener {
		void onRecordAdded(RecordInfo recordInfo);
	}

	private final MainActivity activity;
	private final RecorderListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AudioRecord audioRecord;
	private Thread thread;
	private File file;
	private volatile boolean recording;
	private long bytesWritten;
	private int seconds;

	/**
	 * Shows the current count and then reschedules itself one second later, so the activity sees
	 * 0, then 1, and so on until stop removes it.
	 */
	private final Runnable timer = new Runnable() {
		@Override
		public void run() {
			activity.showTime(seconds++);
			handler.postDelayed(this, 1000);
		}
	};

	public Recorder(MainActivity activity, RecorderListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * Throws when the file cannot be written or the microphone cannot start.
	 */
	public void start(File file) throws IOException {
		final FileOutputStream output = new FileOutputStream(file);
		int bufferSize = AudioRecord.getMinBufferSize(AudioConstants.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioConstants.sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		// startRecording is skipped for an AudioRecord that failed to initialise; the
		// recording-state check below catches both that case and a start that did not take.
		if (record.getState() == AudioRecord.STATE_INITIALIZED) {
			record.startRecording();
		}
		if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			record.release();
			output.close();
			throw new IOException("The microphone could not start");
		}
		final byte[] buffer = new byte[bufferSize];
		this.file = file;
		audioRecord = record;
		bytesWritten = 0;
		seconds = 0;
		recording = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (recording) {
						int n = record.read(buffer, 0, buffer.length);
						if (n > 0) {
							output.write(buffer, 0, n);
							// Written only by the worker; stop reads it after join, which makes
							// the final count visible.
							bytesWritten += n;
						}
					}
				} catch (IOException e) {
					Log.e("Recorder", "write failed " + e);
				} finally {
					try {
						output.close();
					} catch (IOException e) {
						Log.e("Recorder", "close failed " + e);
					}
				}
			}
		});
		thread.start();
		// The first tick runs directly and shows 0 at once; later ticks come from the main-looper
		// handler.
		timer.run();
	}

	/**
	 * Does nothing when not recording.
	 */
	public void stop() {
		if (!recording) {
			return;
		}
		recording = false;
		handler.removeCallbacks(timer);
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// The AudioRecord is stopped and released only after the worker has exited, so no read
		// runs against a released recorder.
		audioRecord.stop();
		audioRecord.release();
		final RecordInfo recordInfo = new RecordInfo();
		recordInfo.setDateNow();
		recordInfo.setFilePath(file.getAbsolutePath());
		// Seconds from bytes, truncated: at 44100 Hz and 16 bits that is 88200 bytes per second,
		// so 264600 bytes give 3 and 264599 give 2.
		recordInfo.setTimeLength((int) (bytesWritten / (AudioConstants.sampleRate * AudioConstants.bitDepth / 8)));
		// Posted so the listener runs on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRecordAdded(recordInfo);
			}
		});
	}
}
