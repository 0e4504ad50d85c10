/*
 * Supplies the dashboard's list rows from two parallel arrays: class names from the holder and
 * titles from resources. resume reloads both and release empties them. getCount follows the class
 * names, while getItem and getView read titles at the same position, so the titles array needs at
 * least as many entries.
 */
package com.mivorio.dev137436.app223365;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The dashboard's rows: one for each class name of its holder, labelled with the title at the same
 * index of activity_000_titles. The rows are read again on each resume.
 */
public class ActivityListAdapter extends BaseAdapter {

    private final ActivityContentHolder holder;
    private final LayoutInflater inflater;
    private String[] titles = new String[0];
    private String[] classNames = new String[0];

    /**
     * The owner is both the inflater's context and the source of class names.
     */
    public <T extends Context & ActivityContentHolder> ActivityListAdapter(T owner) {
        holder = owner;
        inflater = LayoutInflater.from(owner);
    }

    public void resume(Activity activity) {
        titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        classNames = holder.getClassNamesArray(activity);
        notifyDataSetChanged();
    }

    public void release() {
        // Both fields share one empty array, so the count drops to zero and the list shows no
        // rows.
        titles = classNames = new String[0];
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return classNames.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; the cast holds because simple_list_item_1's root is a
        // TextView.
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        row.setText(titles[position]);
        return row;
    }
}
