package org.fenvotra.JewishTV;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * BroadcastReceiver that receives GCM messages and delivers them to ServiceGcm.
 */
public class ReceiverGcmBroadcast extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Note that we use the explicit class name because we want the
        // receiver in our library package to launch a service in the same
        // package.
        ComponentName comp = new ComponentName(context.getPackageName(), ServiceGcm.class.getName());
        // Start the service.
        context.startService(intent.setComponent(comp));
        // RESULT_OK reports the ordered GCM broadcast as handled, after the explicit component has
        // been set on the intent.
        setResultCode(Activity.RESULT_OK);
    }
}
