/*
 * Backs a swipeable list of recordings: each row shows its effect icon, time, date and a playback
 * length, with play/stop and delete buttons. Callers add, replace or remove RecordInfo items and
 * set the selected row and the playing flag. Each change notifies the list, so rows rebind through
 * getView and RecordViewHolder.bind. Button taps report only the row position to the
 * DeleteListener or PlayListener passed to the constructor. The listeners, context and playing
 * flag are static, so they are shared by every instance and reachable from the static holder
 * class.
 */
package zalravik.voicechanger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zalravik.voicechanger.R;
import zalravik.voicechanger.constants.AudioConstants;
import zalravik.voicechanger.model.RecordInfo;

import java.util.ArrayList;
import java.util.List;

public class RecordListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<RecordInfo> items;
	/**
	 * Static so the static nested holder can reach it; a second adapter instance replaces the
	 * listeners the first one set.
	 */
	private static DeleteListener deleteListener;
	private static PlayListener playListener;
	private static Context context;
	/**
	 * Together with selectedPosition this decides the button icon: only the selected row shows
	 * stop, and only while this is true.
	 */
	private static boolean playing = false;

	private int selectedPosition = 0;

	public RecordListAdapter(Context ctx, DeleteListener deleteListener, PlayListener playListener) {
		context = ctx;
		inflater = LayoutInflater.from(ctx);
		items = new ArrayList<RecordInfo>();
		RecordListAdapter.deleteListener = deleteListener;
		RecordListAdapter.playListener = playListener;
	}

	public List<RecordInfo> getItems() {
		return items;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}

	public void addItem(RecordInfo item) {
		if (item != null) {
			items.add(item);
			notifyDataSetChanged();
		}
	}

	public void setItems(List<RecordInfo> items) {
		if (items != null) {
			this.items = items;
			// Replaces the list object itself rather than copying, so later changes the caller
			// makes to that list show up here; a null argument is ignored.
			notifyDataSetInvalidated();
		}
	}

	public void setPlaying(boolean playing) {
		RecordListAdapter.playing = playing;
		notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Selection follows the removal. With three items, removing index 2 leaves size 2, so the last
	 * branch selects index 1. Removing index 0 selects the new item at 0. Removing the only item
	 * selects -1, which matches no row.
	 */
	public void removeItem(int position) {
		RecordInfo removed = items.remove(position);
		if (removed != null) {
			if (position == items.size()) {
				// 删除的是最后一个
				setSelectedPosition(position - 1);
			} else {
				// 不是最后一个，则会使用原来的位置
				setSelectedPosition(position);
			}
		}

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordInfo item = items.get(position);
		RecordViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_record_list, parent, false);
			holder = new RecordViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (RecordViewHolder) convertView.getTag();
		}
		// The row's own position is passed along so bind can compare it with the selection and
		// capture it for the click callbacks.
		holder.bind(item, selectedPosition, position);
		return convertView;
	}

	public interface DeleteListener {
		public void onDelete(int position);
	}

	public interface PlayListener {
		public void onPlay(int position);
	}

	static class RecordViewHolder {
		RelativeLayout itemLeft;
		ImageView effectImage;
		ImageView playStopButton;
		TextView timeText;
		TextView dateText;
		TextView lengthText;
		ImageView deleteButton;

		public RecordViewHolder(View view) {
			itemLeft = view.findViewById(R.id.relativeLayout_item_left);
			playStopButton = view.findViewById(R.id.imageView_play_stop);
			effectImage = view.findViewById(R.id.imageView_effection);
			timeText = view.findViewById(R.id.textView_time);
			dateText = view.findViewById(R.id.textView_date);
			lengthText = view.findViewById(R.id.textView_timeLength);
			// Forces the left part of the row to fill the row, giving it the full width while the
			// delete button sits outside the visible area until the row is slid aside.
			itemLeft.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			deleteButton = view.findViewById(R.id.imageView_delete);
		}

		public void bind(RecordInfo item, int selectedPosition, final int position) {

			// Every unselected row shows the start icon. The selected row shows stop while playing
			// and start otherwise.
			if (selectedPosition != position) {
				playStopButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_start));
			} else if (playing) {
				playStopButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_stop));
			} else {
				playStopButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_start));
			}
			effectImage.setImageResource(AudioConstants.smallEffectIcons[item.getEffectPosition()]);
			timeText.setText(item.getTimeOfDay());
			dateText.setText(item.getFormattedDate("."));
			// Shows the length as it plays back after the speed change. With timeLength 10 and
			// speed 0.5, 10 / 0.5 = 20 and the text is "20s". The 1f factor makes the division
			// floating point before rounding.
			lengthText.setText(Math.round(item.getTimeLength() * 1f / item.getSpeed()) + "s");

			// New listeners are attached on every bind, because recycled rows change position and
			// the captured position must match the current row.
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (deleteListener != null) {
						deleteListener.onDelete(position);
					}
				}
			});
			playStopButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (playListener != null) {
						playListener.onPlay(position);
					}
				}
			});
		}

	}
}
