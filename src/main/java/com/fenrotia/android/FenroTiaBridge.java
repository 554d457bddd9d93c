/*
 * A static facade that passes task posting, asset access and connectivity checks through to
 * FenroTiaActivity and sends status text to its screen.
 */
package com.fenrotia.android;

import com.fenrotia.webserver.EventTask;

import java.io.IOException;
import java.io.InputStream;

final public class FenroTiaBridge {
	public static FenroTiaActivity activity = null;
	// -------------- Generic Services ---------

	
	public static void postTask(EventTask task) {
		FenroTiaActivity.postTask(task);	
	}
	 public static InputStream openAsset(String pathName) throws IOException {
		 return FenroTiaActivity.openAsset(pathName);
	 }
	public static boolean isConnected() {
		return FenroTiaActivity.isNetworkConnected();

	}
	//----------------------------------------------------------
	public static void updateStatus (String str, boolean timestamp) {
  		// Before onCreate sets activity nothing is stored. A null str keeps the old message, and a
  		// false timestamp stores without broadcasting, so it appears at the next refresh.
  		if (activity != null) {
  			if (str != null) 
        		FenroTiaActivity.statusMessage = str;
        	if (timestamp)
        		activity.sendBroadcast(FenroTiaActivity.updateIntent);
  		}
      
     }    
	
	//===================================================================
	   
/**
 * Called after a 3D script line went to the linked clients; the screen has nothing to redraw.
 */
public static void refresh() {
}
public static void noOpB() {
}
public static void noOpC() {
}
public static void noOpD() {
}
public static void noOpE() {
}
public static void noOpF() {
}
/**
 * Returns true whatever the state.
 */
public static boolean alwaysTrue() {
	return true;
	
}




}
