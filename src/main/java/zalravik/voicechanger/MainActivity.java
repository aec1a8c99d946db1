/*
 * Runs the main screen: a swipeable list of saved recordings, a record button, inline playback and
 * an ad banner. The list is loaded from RecordStorage on create and saved back on stop. Tapping an
 * item or finishing a recording opens VoiceRecordDetailActivity, and the edited record it returns
 * replaces the entry at the adapter's selected position. The adapter's selected position and
 * playing flag track the single Player, and while recording, inline playback and opening details
 * are ignored.
 */
package zalravik.voicechanger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import zalravik.voicechanger.adapter.RecordListAdapter;
import zalravik.voicechanger.audio.Player;
import zalravik.voicechanger.audio.Recorder;
import zalravik.voicechanger.customview.SwipeListView;
import zalravik.voicechanger.model.RecordInfo;
import zalravik.voicechanger.util.AdHelper;
import zalravik.voicechanger.util.RecordStorage;

import com.google.android.gms.ads.AdView;

import java.util.Random;

public class MainActivity extends Activity implements AdapterView.OnItemClickListener, RecordListAdapter.PlayListener,
		RecordListAdapter.DeleteListener, Recorder.RecorderListener {

	public static String TAG = "MainActivity";

	private SwipeListView recordListView;
	private RecordListAdapter recordAdapter;
	private Player player;
	private Recorder recorder;
	private TextView recordTimes;
	/**
	 * Starts at 0, so the first back press always shows the exit toast.
	 */
	private long lastBackPressTime;

	private AdView adView;

	private void bindViews() {
		recordListView = findViewById(R.id.listview_recodes);
		recordTimes = findViewById(R.id.textView_recordTimes);
		adView = findViewById(R.id.adView);
	}

	private void initComponents() {
		recorder = new Recorder(this, this);
		player = new Player();
		recordAdapter = new RecordListAdapter(this, this, this);
		recordListView.setAdapter(recordAdapter);
		recordListView.setOnItemClickListener(this);
		recordAdapter.setItems(RecordStorage.loadRecordings(this));
		adView = findViewById(R.id.adView);
		AdHelper.init(this);
		AdHelper.loadBanner(adView);
	}

	private void initExtras() {
	}

	/**
	 * Splits whole seconds into zero-padded minutes and seconds, e.g. 125 gives 2 and 5, shown as
	 * "02 : 05".
	 */
	public void showTime(int seconds) {
		int minute = seconds / 60;
		int tempseconds = seconds % 60;
		recordTimes.setText(String.format("%1$02d : %2$02d", minute, tempseconds));
	}

	@Override
	public void onRecordAdded(RecordInfo recordInfo) {
		this.recordAdapter.addItem(recordInfo);
		// The new item is last, so its index is size minus one; openRecordDetail does nothing if
		// recording is still active.
		openRecordDetail(this.recordAdapter.getItems().size() - 1);
	}

	public void openRecordDetail(final int position) {
		if (!recorder.isRecording()) {
			final Intent intent = new Intent(MainActivity.this, VoiceRecordDetailActivity.class);
			togglePlayback(false);
			RecordInfo record = recordAdapter.getItems().get(position);
			// This selected position is where onActivityResult writes the edited record back.
			recordAdapter.setSelectedPosition(position);
			intent.putExtra("data", record);
			// nextInt(3) yields 0, 1 or 2, so two of three opens go straight to the detail screen;
			// the third shows an interstitial and opens the screen when it closes, or opens at
			// once if no ad is ready.
			if (new Random().nextInt(3) < 2) {
				startActivityForResult(intent, 0x1234);
			} else {
				if (AdHelper.isReady()) {
					AdHelper.showInterstitial(new AdHelper.AdCallback() {
						@Override
						public void onAdClosed() {
							startActivityForResult(intent, 0x1234);
						}
					});
				} else {
					startActivityForResult(intent, 0x1234);
				}
			}
		}
	}

	@Override
	public void onPlay(final int position) {
		if (!recorder.isRecording()) {
			player.setRecord(recordAdapter.getItems().get(position));
			// Tapping the selected row toggles play and stop; any other row is selected, playback
			// stops, and onPlay retries after 100 ms, when the row matches and playback starts.
			if (position == recordAdapter.getSelectedPosition()) {
				togglePlayback(true);
			} else {
				recordAdapter.setSelectedPosition(position);
				recordAdapter.setPlaying(false);
				player.stop();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						onPlay(position);
					}
				}, 100);
			}
		}
	}

	/**
	 * With false this only stops playback; with true it stops if playing, otherwise starts looping
	 * playback, keeping the adapter's playing flag in step with the player.
	 */
	private void togglePlayback(boolean doplay) {
		if (player.isPlaying()) {
			recordAdapter.setPlaying(false);
			player.stop();
		} else if (doplay) {
			recordAdapter.setPlaying(true);
			player.play();
			player.setLooping(true);
		}
	}

	@Override
	public void onDelete(int position) {
		// Delete the item
		FileUtils.deleteFile(recordAdapter.getItems().get(position).getFilePath());
		// The file is deleted first, while the position still refers to that record.
		recordListView.closeRightView();
		recordAdapter.removeItem(position);
		togglePlayback(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code isn't checked; any OK result is taken as the edited record for the row
		// selected when the detail screen opened.
		if (Activity.RESULT_OK == resultCode) {
			/*
			 * Get the changed record data
			 */
			RecordInfo recordInfo = (RecordInfo) data.getSerializableExtra("data");
			recordAdapter.getItems().set(recordAdapter.getSelectedPosition(), recordInfo);
			recordAdapter.notifyDataSetChanged();
		}
	}

	public void onClickJumptoWeb(View v) {
		try {
			Intent marketIntent = new Intent(android.content.Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse("market://search?q=pub:Example Studio"));
			startActivity(marketIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onClickRecord(View view) {
		try {
			// Playback stops before either branch; each recording gets a millisecond-timestamp
			// .raw name under the Music subfolder. On any exception the button image is left
			// unchanged and an error toast is shown.
			togglePlayback(false);
			if (recorder.isRecording()) {
				recorder.stop();
				((ImageView) view).setImageResource(R.drawable.btn_record_start);
			} else {
				recorder.start(FileUtils.getMusicFile("ExampleVC", System.currentTimeMillis() + ".raw"));
				((ImageView) view).setImageResource(R.drawable.btn_record_stop);
			}
		} catch (Exception ex) {
			Log.w("VoiceAudioRecord", "startRecording audioRecord err" + ex);
			Toaster.showToast(this, R.string.msg_error_start_record);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		bindViews();
		initComponents();
		initExtras();
	}

	/** Called when leaving the activity */
	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		// Leaving the screen ends playback and any recording and resets the record button to its
		// start image.
		togglePlayback(false);
		recorder.stop();
		((ImageView) findViewById(R.id.imageView_record)).setImageResource(R.drawable.btn_record_start);
		super.onPause();
	}

	/** Called when returning to the activity */
	@Override
	protected void onResume() {
		super.onResume();
		recordTimes.setText("");
		if (adView != null) {
			adView.resume();
		}
	}

	/** Called before the activity is destroyed */
	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Saving on every stop persists recordings added, deleted or edited since the list was
		// loaded.
		RecordStorage.saveRecordings(this, recordAdapter.getItems());
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openRecordDetail(position);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is always consumed; only a second press within 2000 ms of the toast finishes
			// the activity.
			handleBackPress();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	private void handleBackPress() {
		if (System.currentTimeMillis() - lastBackPressTime > 2000) {
			Toaster.showToast(this, R.string.toast_press_again_to_exit);
			lastBackPressTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}
}
