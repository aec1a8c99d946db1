/*
 * Supplies one image cell per entry of AudioConstants.effectIcons for a grid, showing the matching
 * selectedEffectIcons drawable for the cell at selectedPosition and the plain icon for every other
 * cell. Changing the selection calls notifyDataSetChanged, so the grid rebinds its visible cells
 * through getView and the highlight moves.
 */
package zalravik.voicechanger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import zalravik.voicechanger.R;
import zalravik.voicechanger.constants.AudioConstants;

public class EffectGridAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Index into the icon arrays of the highlighted cell; it starts at 0, so the first effect is
	 * shown as selected until a caller changes it.
	 */
	private int selectedPosition = 0;

	public EffectGridAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return AudioConstants.effectIcons.length;
	}

	@Override
	public Object getItem(int position) {
		return AudioConstants.effectIcons[position];
	}

	@Override
	public long getItemId(int position) {
		// The drawable resource id doubles as the item id, so ids stay unique as long as the icon
		// array holds distinct resources.
		return AudioConstants.effectIcons[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridViewHolder holder;
		if (convertView == null) {
			// The inflated root is used directly as the ImageView, and the holder is stored as its
			// tag so recycled cells skip the cast and lookup.
			convertView = inflater.inflate(R.layout.item_gridview, null);
			holder = new GridViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (GridViewHolder) convertView.getTag();
		}

		holder.updateImage(position, selectedPosition);
		return convertView;
	}

	static class GridViewHolder {
		ImageView image;

		public GridViewHolder(View v) {
			image = (ImageView) v;
		}

		public void updateImage(int position, int selectedPosition) {
			// Indexing selectedEffectIcons by the same position requires that array to be at least
			// as long as effectIcons, which getCount uses.
			if (position == selectedPosition) {
				image.setImageResource(AudioConstants.selectedEffectIcons[position]);
			} else {
				image.setImageResource(AudioConstants.effectIcons[position]);
			}
		}

	}

}
