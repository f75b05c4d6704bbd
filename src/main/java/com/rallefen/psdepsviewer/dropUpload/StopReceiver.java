/*
 * Receives the broadcast sent by the upload notification's stop action and asks the system to stop
 * UploadServices, which then runs its onDestroy.
 */
package com.rallefen.psdepsviewer.dropUpload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver for the stop button of the upload notification
 */
public class StopReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stop the service when we are notified
        context.stopService(new Intent(context, UploadServices.class));
    }
}
