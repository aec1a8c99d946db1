/*
 * Edits one recording passed in the "data" extra: the effect grid and custom speed and pitch
 * sliders update both the Player and the record, playback starts on open, and back returns the
 * edited record as the result. Save and share export the record to a WAV file on a worker thread
 * behind a progress dialog. The thread reports to the main-thread Handler with codes 1 (done), 2
 * (export failed) and 3 (saved, path in obj), and every message dismisses the dialog.
 */
package zalravik.voicechanger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import zalravik.voicechanger.adapter.EffectGridAdapter;
import zalravik.voicechanger.audio.Player;
import zalravik.voicechanger.constants.AudioConstants;
import zalravik.voicechanger.model.RecordInfo;
import zalravik.voicechanger.util.RecordStorage;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class VoiceRecordDetailActivity extends Activity implements AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, Player.PlayerListener {

	private String TAG = "VoiceRecordDetailActivity";

	private AdView adView;

	private GridView effectGrid;

	private EffectGridAdapter effectAdapter;

	private ImageView effectImage, playButton;

	private Player player;

	private RecordInfo record;

	private LinearLayout dialogLayout;

	private TextView timeText, dateText;

	private Handler handler;

	private ProgressDialog progressDialog;

	private SeekBar speedBar, pitchBar;

	private Button hideButton;

	private void bindViews() {
		effectImage = findViewById(R.id.imageView_effection);
		playButton = findViewById(R.id.imageview_play);
		timeText = findViewById(R.id.textView_time);
		dateText = findViewById(R.id.textView_date);
		effectGrid = findViewById(R.id.gridView_effection);
		speedBar = findViewById(R.id.seekbar_speed);
		pitchBar = findViewById(R.id.seekbar_pitch);
		speedBar.setOnSeekBarChangeListener(this);
		pitchBar.setOnSeekBarChangeListener(this);
		dialogLayout = findViewById(R.id.linearlayout_dialog);
		// The custom speed and pitch panel and its hide button start hidden and appear only when
		// the custom effect is chosen.
		dialogLayout.setVisibility(View.INVISIBLE);
		hideButton = findViewById(R.id.btn_hide);
		hideButton.setVisibility(View.GONE);
		adView = findViewById(R.id.adView);
	}

	private void setupPlayer() {
		effectAdapter = new EffectGridAdapter(this);
		effectGrid.setAdapter(effectAdapter);
		effectGrid.setOnItemClickListener(this);
		record = (RecordInfo) getIntent().getSerializableExtra("data");
		timeText.setText(record.getTimeOfDay());
		dateText.setText(record.getFormattedDate("/"));
		// Safe to run before the Player exists, since applyEffect touches only the image, the grid
		// and the record.
		applyEffect(record.getEffectPosition());
		// Initialize the player.
		player = new Player(record);
		player.setListener(this);

		adView.loadAd(new AdRequest.Builder().build());
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}
		});

		// Passing null works because onClickPlay doesn't use its view; this starts playback as the
		// screen opens.
		onClickPlay(null);
	}

	/**
	 * Writing to the record as well as the player lets the values travel with the record into
	 * export and back to the caller.
	 */
	private void applySpeedAndPitch(float speed, float pitch) {
		record.setSpeed(speed);
		record.setPitch(pitch);
		player.setSpeed(speed);
		player.setPitch(pitch);
	}

	private void applyEffect(int position) {
		// position must be a valid index into smallEffectIcons.
		effectImage.setImageResource(AudioConstants.smallEffectIcons[position]);
		effectAdapter.setSelectedPosition(position);
		record.setEffectPosition(position);
	}

	private void applyPreset(int position) {
		// Only positions 0 to 6 have presets; position 7 is the custom effect, set with the
		// sliders.
		if (position < 7) {
			applySpeedAndPitch(AudioConstants.speedPitchPresets[position][0], AudioConstants.speedPitchPresets[position][1]);
		}
	}

	private void initHandler() {
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Share failure sends 2 then 1, so the second message finds the dialog already
				// cleared.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (2 == msg.what) {
					// File save error.
					Toaster.showToast(VoiceRecordDetailActivity.this, R.string.msg_save_audio_error);
				}
				if (3 == msg.what) {
					// File save complete.
					Toaster.showToast(VoiceRecordDetailActivity.this, getString(R.string.msg_save) + "(" + msg.obj + ")");
				}
				return true;
			}
		});
	}

	@Override
	public void onPlaybackFinished() {
		playButton.setImageResource(R.drawable.btn_record_play);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.seekbar_speed:
			// Maps progress linearly to a factor, 0.015 per step from 0.5: 0 gives 0.5, 33 gives
			// 0.995, 100 gives 2.0. Changes apply only when the touch ends.
			float speed = seekBar.getProgress() * 0.015f + 0.5f;
			player.setSpeed(speed);
			record.setSpeed(speed);
			break;
		case R.id.seekbar_pitch:
			float pitch = seekBar.getProgress() * 0.015f + 0.5f;
			player.setPitch(pitch);
			record.setPitch(pitch);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// While the custom panel is open, back closes it by clicking the hide button instead of
		// leaving.
		if (dialogLayout.getVisibility() == View.VISIBLE) {
			findViewById(R.id.btn_hide).performClick();
		} else {
			/*
			 * Stop playback and return the changed record to the caller.
			 */
			player.stop();
			Intent resultIntent = new Intent();
			resultIntent.putExtra("data", record);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}

	public void onClickPlay(View view) {
		if (player.isPlaying()) {
			player.stop();
			playButton.setImageResource(R.drawable.btn_record_play);
		} else {
			// The record is handed to the player again before each start, so it plays with the
			// record's current settings.
			player.setRecord(record);
			player.play();
			playButton.setImageResource(R.drawable.btn_record_pause);
		}
	}

	public void onClickSave(View view) {
		player.stop();
		progressDialog = ProgressDialog.show(this, getString(R.string.saving), getString(R.string.wait_a_moment),true);

		// Start another thread, do the time-consuming operation.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each save writes a new millisecond-timestamp .wav under Music/Audio and, on
				// success, registers it in the MediaStore audio table with title, add time and
				// absolute path.
				File outFile = FileUtils.getMusicFile("Audio", System.currentTimeMillis() + ".wav");
				boolean success = RecordStorage.exportWav(record, outFile);
				if (success) {
					/* 
					 * Add wav file to android.provider.MediaStore.Audio.Media database
					 */
					ContentValues values = new ContentValues();  
					values.put(MediaStore.MediaColumns.TITLE, "Audio");  
					values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis()); 
			        values.put(MediaStore.MediaColumns.DATA, outFile.getAbsolutePath());  
			        getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);   
					
					Message msg = handler.obtainMessage();
					msg.obj = outFile.getAbsolutePath();
					msg.what = 3;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	public void onClickShare(View view) {
		player.stop();
		progressDialog = ProgressDialog.show(this, getString(R.string.processing), getString(R.string.processing),true);
		// Start another thread, do the time-consuming operation.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sharing reuses one fixed file name each time, then opens a chooser for an
				// ACTION_SEND carrying that file's URI and an audio MIME type.
				boolean success = RecordStorage.exportWav(record, FileUtils.getMusicFile("ExampleVC", "ExampleVC.wav"));
				if (success) {
					File sharedFile = FileUtils.getMusicFile("ExampleVC", "ExampleVC.wav");
					Intent share = new Intent(Intent.ACTION_SEND);
					share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sharedFile));
					share.setType("audio/*");
					startActivity(Intent.createChooser(share, getString(R.string.share_via)));
				} else {
					handler.sendEmptyMessage(2);
				}
				// Sent after either branch, so the dialog is dismissed on success too.
				handler.sendEmptyMessage(1);
			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_detail);
		bindViews();
		setupPlayer();
		// The Handler is created after setupPlayer and is used only by the save and share threads,
		// which later clicks start.
		initHandler();
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	public void onHideClick(View view) {
		dialogLayout.setVisibility(View.GONE);
		hideButton.setVisibility(View.GONE);
		// Hiding the panel also stops playback, including the looping turned on when the custom
		// effect opened it.
		player.stop();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions 8 and above are ignored; each accepted one sets the effect and, for 0 to 6,
		// its preset.
		if (position < 8) {
			applyEffect(position);
			applyPreset(position);
			// The custom effect opens the panel, starts playback if stopped, loops it, and sets
			// each slider by inverting the slider mapping, e.g. pitch 1.0 gives 0.5*100/1.5,
			// truncated to 33.
			if (position == 7) {
				dialogLayout.setVisibility(View.VISIBLE);
				if (!player.isPlaying()) {
					onClickPlay(null);
				}
				player.setLooping(true);
				pitchBar.setProgress((int) ((record.getPitch() - 0.5f) * 100 / 1.5f));
				speedBar.setProgress((int) ((record.getSpeed() - 0.5f) * 100 / 1.5f));
				hideButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onPause() {
		// Playback stops whenever the screen is left.
		player.stop();
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
