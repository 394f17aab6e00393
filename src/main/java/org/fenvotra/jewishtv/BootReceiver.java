package org.fenvotra.JewishTV;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    
    /**
     * Constructor for broadcast receiver
     *
     */
	public BootReceiver() { }

	/**
	 * Empty handler; receiving the broadcast still starts the process and runs
	 * COApplication.onCreate.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// nothing to do on boot
	}
}
