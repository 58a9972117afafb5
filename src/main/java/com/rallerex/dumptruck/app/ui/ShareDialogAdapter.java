/*
 * Adapts a list of ResolveInfo entries to list rows. getView inflates a sharelist_row only when no
 * row is recycled, keeps its icon and label views in a ViewHolder tag, and fills them for each
 * position through the PackageManager.
 */
package com.rallerex.dumptruck.app.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallerex.dumptruck.app.R;

import java.util.List;

/**
 * Rows of the share dialog: one per app that can receive the shared file, with the app's icon and
 * label. The items are the ResolveInfo entries in the order given.
 */
public class ShareDialogAdapter extends BaseAdapter {

    private final PackageManager packageManager;
    private final List<ResolveInfo> items;
    private final LayoutInflater inflater;

    public ShareDialogAdapter(PackageManager packageManager, List<ResolveInfo> items, Activity activity) {
        this.packageManager = packageManager;
        // The caller's list is held, not copied; getCount and getView read it directly.
        this.items = items;
        this.inflater = activity.getLayoutInflater();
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
        // The position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to reuse; the row is inflated with attachToRoot
        // false because the list view adds it itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sharelist_row, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.sharelist_folder_icon);
            holder.name = (TextView) convertView.findViewById(R.id.sharelist_folder_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ResolveInfo info = items.get(position);
        // Icon and label are loaded from the PackageManager on every bind, not cached here.
        holder.icon.setImageDrawable(info.loadIcon(packageManager));
        holder.name.setText(info.loadLabel(packageManager));
        return convertView;
    }

    /**
     * Static, so it holds no reference to the adapter.
     */
    private static class ViewHolder {
        private ImageView icon;
        private TextView name;
    }
}
