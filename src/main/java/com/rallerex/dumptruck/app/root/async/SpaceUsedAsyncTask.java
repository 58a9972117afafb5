/*
 * Fetches remote storage usage and total off the UI thread, then writes a percentage-of-total line
 * into the given TextView. doInBackground stores both quotas in fields that onPostExecute reads
 * afterwards, and if either value is still -1 the TextView shows the unavailable string instead.
 */
package com.rallerex.dumptruck.app.root.async;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.model.WebOps;
import com.rallerex.dumptruck.app.util.Util;

public class SpaceUsedAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;

    private TextView spaceUsedTv;

    /**
     * -1 marks a quota that was never filled in, and onPostExecute checks both fields against it.
     */
    long remoteSpaceUsed = -1;
    long remoteTotalSpace = -1;

    public SpaceUsedAsyncTask(Context context, TextView spaceUsetTV) {
        super();
        this.context = context;
        spaceUsedTv = spaceUsetTV;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        long[] spaceInfo = WebOps.getRemoteStorageQuotas();
        remoteSpaceUsed = spaceInfo[0];
        remoteTotalSpace = spaceInfo[1];
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (remoteSpaceUsed != -1 && remoteTotalSpace != -1) {
            // With used 5 and total 1000, integer division gives 500 / 1000 = 0, which the next
            // check raises to 1.
            int remoteSpaceUsedPercentage = (int) ((remoteSpaceUsed * 100) / remoteTotalSpace);
            if (remoteSpaceUsed > 0 && remoteSpaceUsedPercentage == 0) {
                /* Make sure non-zero usage does not display as 0% */
                remoteSpaceUsedPercentage = 1;
            }
            spaceUsedTv.setText(remoteSpaceUsedPercentage + "% " + context.getString(R.string.of)
                    + " " + Util.formatSize(remoteTotalSpace, false));
        } else {
            spaceUsedTv.setText(context.getString(R.string.unavailable));
        }
    }
}
