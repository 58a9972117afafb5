/*
 * Hosts an EmptyDetailsFragment as the whole content view. It is added only on first creation;
 * after a restart the fragment manager restores the existing one, and adding it again would stack
 * a duplicate.
 */
package com.rallerex.dumptruck.app.ui.activity;

import android.os.Bundle;

import com.rallerex.dumptruck.app.ui.BaseActivity;
import com.rallerex.dumptruck.app.ui.fragments.EmptyDetailsFragment;

/**
 * Shows an empty details pane.
 */
public class FileDetailsViewerActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            EmptyDetailsFragment emptyDetailsFragment=new EmptyDetailsFragment();
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content,  emptyDetailsFragment).commit();
        }


    }

}
