package com.fenrotia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FenroTiaBroadcastReceiver extends BroadcastReceiver {

	/**
	 * The update action refreshes the activity that registered this receiver in onCreate (the
	 * context handed in may be its base context, so the activity is taken from instance). Any
	 * other action is treated as a boot event.
	 */
	@Override
    public void onReceive (Context ctx, Intent i) {
    
    	String action = i.getAction();
    	
    	Log.d("broadcast",action);
    	if (action.equals ("com.fenrotia.android.UPDATE_ACTION")) {
    		FenroTiaActivity.instance.updateUi ();
    	}   
    	else {
    		FenroTiaActivity.appContext = ctx.getApplicationContext();
    		// Initialization is skipped when an activity already exists, since the activity has
    		// already loaded the preferences.
    		if (FenroTiaActivity.instance == null ) {
    			FenroTiaActivity.initialize();
    		}
    		if (FenroTiaActivity.startOnBoot) {
    			ctx.startService (new Intent (ctx, FenroTiaService.class));
    		}
   		   
    	}
    }

   
}
