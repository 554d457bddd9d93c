package com.fenrotia.android;

import android.os.Handler;
import android.os.Message;

import com.fenrotia.webserver.EventTask;
import com.fenrotia.webserver.ServerConfig;

/**
 * Runs event type 2 and re-arms itself, so the queued message becomes an endless chain every
 * maxWaitMs.
 */
final class ServerHandler extends Handler {
   @Override
   public final void handleMessage (Message m) {
	   (new EventTask(2,null,null,null,0)).run();
       this.sendMessageDelayed(Message.obtain(),ServerConfig.maxWaitMs);

  }
}
