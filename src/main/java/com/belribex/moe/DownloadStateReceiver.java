/*
 * Shows the "download_state" string extra of each received broadcast in a short toast.
 */
package com.belribex.moe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public final class DownloadStateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String downloadState = intent.getStringExtra("download_state");
        Toast.makeText(context, downloadState, Toast.LENGTH_SHORT).show();
    }
}
