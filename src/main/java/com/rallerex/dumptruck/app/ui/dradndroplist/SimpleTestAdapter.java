/*
 * Supplies a fixed list of seventeen text rows, each built from the drag_n_drop_test_row layout;
 * the drag-and-drop list reads it by position through getCount and getItem and asks getView for
 * each row.
 */
package com.rallerex.dumptruck.app.ui.dradndroplist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallerex.dumptruck.app.R;

import java.util.ArrayList;

public class SimpleTestAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> items;

    /**
     * The items are filled once here and never change, so no data-change notice is ever sent.
     */
    public SimpleTestAdapter(Context context) {
        this.context = context;
        items = new ArrayList<String>();
        items.add("First item");
        items.add("second item");
        items.add("Third item");
        items.add("Fourth item");
        items.add("5'th item");
        items.add("6'th item");
        items.add("7'th item");
        items.add("8'th item");
        items.add("9'th item");
        items.add("10'th item");
        items.add("11'th item");
        items.add("12'th item");
        items.add("13'th item");
        items.add("14'th item");
        items.add("15'th item");
        items.add("16'th item");
        items.add("17'th item");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the passed-in view is never reused.
        View v = View.inflate(context, R.layout.drag_n_drop_test_row, null);
        TextView text = (TextView) v.findViewById(R.id.drag_n_drop_text);
        text.setText(getItem(i));
        return v;
    }
}
