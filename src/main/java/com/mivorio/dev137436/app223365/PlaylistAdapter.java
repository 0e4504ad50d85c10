/*
 * Adapts a Playlist to a ListView. The count and the items are read from the playlist, and each
 * row is either reused or inflated from the layout id given to the constructor. setPlaylist swaps
 * the data and makes the list redraw.
 */
package com.mivorio.dev137436.app223365;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the station's row layout: the title in android.R.id.text1 (bold
 * for the current track), the description in android.R.id.text2.
 */
public class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayout;
	/**
	 * Not final, so that setPlaylist can replace it. A null playlist makes the list empty.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Without this call the list would keep drawing rows from the old playlist.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist == null ? 0 : playlist.getCount();
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an id names a row slot rather than a track and changes when
		// the playlist changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView already has this row layout. attachToRoot is false because the
		// ListView adds the row itself.
		View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		AudioItem item = getItem(position);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		title.setText(item.getTitle());
		title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		TextView description = (TextView) row.findViewById(android.R.id.text2);
		// A row layout without text2 shows only the title.
		if (description != null) {
			description.setText(item.getDescription());
		}
		return row;
	}
}
