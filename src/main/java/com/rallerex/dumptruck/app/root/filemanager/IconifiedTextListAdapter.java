package com.rallerex.dumptruck.app.root.filemanager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;

import com.rallerex.dumptruck.app.ui.activity.FilesPickerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the file picker: the "up to" row, folders and files, each an IconifiedTextView. Files
 * get a check box that adds or removes the file's full path in the picker's selection. The list
 * can be filtered by typing: rows whose name starts with the typed text stay.
 */
public class IconifiedTextListAdapter extends BaseAdapter implements Filterable {

    private final Context mContext;
    /** All rows */
    private List<IconifiedText> mOriginalItems = new ArrayList<IconifiedText>();
    /** The rows shown: all rows, or those passing the filter */
    private List<IconifiedText> mItems = new ArrayList<IconifiedText>();
    /** The text of the last filtering, or null */
    private CharSequence mFilterPrefix;
    private Filter mFilter;

    public IconifiedTextListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Sets the rows. With filter true (the list has a filter text) the last filter is applied
     * to them again.
     */
    public void setListItems(List<IconifiedText> items, boolean filter) {
        // A copy, since the picker clears its list before it scans another folder.
        mOriginalItems = new ArrayList<IconifiedText>(items);
        if (filter && mFilterPrefix != null) {
            getFilter().filter(mFilterPrefix);
        } else {
            mItems = mOriginalItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final IconifiedText item = mItems.get(position);
        IconifiedTextView view;
        if (convertView instanceof IconifiedTextView) {
            view = (IconifiedTextView) convertView;
        } else {
            view = new IconifiedTextView(mContext, item);
        }

        view.setText(item.getText());
        view.setIcon(item.getIcon());
        view.toggleUpArrow(item.isReturnToParent());

        // The listener is removed first, so setting the state of a reused row changes no
        // selection.
        view.mcheckBox.setOnCheckedChangeListener(null);
        if (item.isFolder() || item.isReturnToParent() || !(mContext instanceof FilesPickerActivity)) {
            view.hideCheckBox();
        } else {
            final FilesPickerActivity picker = (FilesPickerActivity) mContext;
            final String path = new File(picker.currentDirectory, item.getText()).getAbsolutePath();
            view.showCheckBox();
            if (picker.selectedItems.contains(path)) {
                view.selectFile();
            } else {
                view.deSelectFile();
            }
            view.mcheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!picker.selectedItems.contains(path)) {
                            picker.selectedItems.add(path);
                        }
                    } else {
                        picker.selectedItems.remove(path);
                    }
                    picker.refreshSelectedFilesCounter(picker.selectedItems.size());
                }
            });
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence prefix) {
                    List<IconifiedText> source = mOriginalItems;
                    List<IconifiedText> result;
                    if (prefix == null || prefix.length() == 0) {
                        result = source;
                    } else {
                        String lowerPrefix = prefix.toString().toLowerCase();
                        result = new ArrayList<IconifiedText>();
                        for (IconifiedText text : source) {
                            // The "up to" row always stays.
                            if (text.isReturnToParent()
                                    || (text.getText() != null && text.getText().toLowerCase().startsWith(lowerPrefix))) {
                                result.add(text);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = result;
                    results.count = result.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence prefix, FilterResults results) {
                    mFilterPrefix = prefix;
                    mItems = (List<IconifiedText>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }
}
