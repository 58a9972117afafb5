package com.rallerex.dumptruck.app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;

/**
 * Metadata pane of the selected file (MainActivity's METADATA tag): shows the file's name and
 * size from the template data filtered for METADATA.
 */
@MessageReceiverFilter(FilterValue.METADATA)
public class MetadataFragment extends BaseFragment {

    private TextView metadataText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        metadataText = new TextView(getActivity());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        metadataText.setPadding(padding, padding, padding, padding);
        return metadataText;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        metadataText = null;
    }

    /**
     * Shows the name, and the size below it when known; nothing is changed until a name arrives.
     */
    @Override
    protected void setUiTemplateValues() {
        String fileName = templateData.getString("param.browse.selected.file");
        String fileSize = templateData.getString("param.browse.selected.file.size");
        if (metadataText != null && fileName != null) {
            metadataText.setText(fileSize != null ? fileName + "\n" + fileSize : fileName);
        }
    }

    /**
     * This pane reacts to no navigation events.
     */
    @Override
    protected void performNavigation(Event<?> e) {
    }
}
