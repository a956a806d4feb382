/*
 * Shows one image per entry of a resource-ID array in an adapter view, inflating theme_item cells
 * and reusing recycled cells through a holder stored in the view's tag, so each cell looks up
 * img_theme once.
 */
package com.sylelia.camweather;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ImageAdapter extends BaseAdapter {
	private Context context;
     public Integer[] mThumbIds;

	public ImageAdapter(Context context, Integer[] mThumbIds) {
		this.context = context;
		this.mThumbIds=mThumbIds;
	}

	public int getCount() {
		// The count is the array length, so a null array fails here.
		return mThumbIds.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View grid;
		ViewHolderItem viewHolder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Only new cells are inflated and tagged; a recycled cell already carries the holder set
		// in this branch.
		if (convertView == null) { // if it's not recycled, initialize some
		grid = inflater.inflate(R.layout.theme_item, null);
		viewHolder = new ViewHolderItem();
		viewHolder.imgicon = (ImageView) grid.findViewById(R.id.img_theme);
		grid.setTag(viewHolder);
		
		} else {
			grid = convertView; 
			viewHolder = (ViewHolderItem) grid.getTag();
		}
		// position indexes mThumbIds directly and sets that resource on the reused ImageView.
		viewHolder.imgicon.setImageResource(mThumbIds[position]);
		return grid;
	}

	static class ViewHolderItem {
		TextView textViewItem;
		ImageView imgicon;
		TextView click;
		LinearLayout lyout_click;
		TextView txt_package;
    }
}
