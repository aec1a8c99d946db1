/*
 * Streams a raw 16-bit mono PCM file through a Sonic time-and-pitch stretcher into an AudioTrack
 * on a worker thread. play() opens the track and starts the worker, and playFile then reads
 * 1024-byte chunks, applies the current speed and pitch on every pass and writes what Sonic
 * yields. The volatile playing flag is shared: stop() clears it and joins the worker, while a
 * natural end clears it and posts onPlaybackFinished to the main thread.
 */
package zalravik.voicechanger.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import zalravik.voicechanger.constants.AudioConstants;
import zalravik.voicechanger.model.RecordInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import sonic.Sonic;

/**
 * Plays a record's raw 16-bit mono PCM through Sonic with the record's speed and pitch, which can
 * change while it plays.
 */
public class Player {

	public interface PlayerListener {
		/**
		 * Called on the main thread, and only after a non-looping play reaches the end of its
		 * file.
		 */
		void onPlaybackFinished();
	}

	/**
	 * Bound to the main looper so the finished callback runs on the UI thread, not on the worker.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PlayerListener listener;
	private String filePath;
	/**
	 * Volatile because the setters run on the caller's thread while the worker rereads these
	 * values on every chunk, so a change is heard within about one chunk.
	 */
	private volatile float speed = 1f;
	private volatile float pitch = 1f;
	private volatile boolean looping;
	private volatile boolean playing;
	private Thread thread;

	public Player() {
	}

	public Player(RecordInfo record) {
		setRecord(record);
	}

	public void setRecord(RecordInfo record) {
		filePath = record.getFilePath();
		speed = record.getSpeed();
		pitch = record.getPitch();
	}

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void play() {
		// Copied so that a setRecord call during playback does not change which file the running
		// worker opens.
		final String path = filePath;
		int bufferSize = AudioTrack.getMinBufferSize(AudioConstants.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, AudioConstants.sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		track.play();
		playing = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean finished = playFile(path, track);
				playing = false;
				if (finished) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onPlaybackFinished();
							}
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * Returns true when the file played to its end without looping, false when it was stopped or
	 * could not be read.
	 */
	private boolean playFile(String path, AudioTrack track) {
		Sonic sonic = new Sonic(AudioConstants.sampleRate, AudioConstants.defaultChannel);
		byte[] bytes = new byte[1024];
		byte[] samplesOut = new byte[1024];
		boolean finished = false;
		try {
			InputStream is = new FileInputStream(path);
			while (playing && !finished) {
				// Sonic's speed is the product of the two, so speed 1.1 with pitch 0.9 gives Sonic
				// speed 0.99 and pitch 0.9.
				sonic.setSpeed(speed * pitch);
				sonic.setPitch(pitch);
				int n = is.read(bytes, 0, bytes.length);
				if (n > 0) {
					sonic.writeBytesToStream(bytes, n);
				} else if (looping) {
					is.close();
					is = new FileInputStream(path);
				} else {
					// Flushing pushes out the samples Sonic still holds, so the tail of the file
					// is heard.
					sonic.flushStream();
					finished = true;
				}
				// Two bytes per 16-bit mono sample.
				int available = sonic.samplesAvailable() * 2;
				if (samplesOut.length < available) {
					// Grows to twice the need, so 3000 available bytes give a 6000-byte buffer.
					samplesOut = new byte[2 * available];
				}
				track.write(samplesOut, 0, sonic.readBytesFromStream(samplesOut, available));
			}
			is.close();
		} catch (IOException e) {
			Log.e("Player", "play failed " + e);
		} finally {
			// Runs after a stop, after the end and after a read failure, so the worker that used
			// the track is the one that releases it.
			track.stop();
			track.release();
		}
		return finished;
	}

	/**
	 * Does nothing when not playing.
	 */
	public void stop() {
		if (!playing) {
			return;
		}
		playing = false;
		try {
			// Waits for the worker to leave its loop and release the track, so no more audio is
			// written once stop returns.
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
