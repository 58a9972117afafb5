package com.rallerex.dumptruck.app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;

/**
 * fragment to show empty screen for details view
 * This view will be shown based on whether a file is selected on screen or not
 */
@MessageReceiverFilter(FilterValue.EMPTY_VIEW)
public class EmptyDetailsFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (inflater.inflate(R.layout.empty_details_layout, container, false));
    }

    @Override
    protected void setUiTemplateValues() {
        // The label is looked up through the activity, not this fragment's own view, and may be
        // absent. With no file selected it shows its nothing-selected text.
        String selectedFile = templateData.getString("param.browse.selected.file");
        TextView textView = (TextView)getActivity().findViewById(R.id.selection_text);
        if(textView != null) {
            textView.setText(selectedFile != null ? selectedFile : getString(R.string.nothing_selected));
        }
    }

    /**
     * This empty screen reacts to no navigation events.
     */
    @Override
    protected void performNavigation(Event event) {

    }
}
