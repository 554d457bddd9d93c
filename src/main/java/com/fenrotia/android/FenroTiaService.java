/*
 * A background service that hosts the web server and keeps the device awake for it. onCreate
 * acquires a partial wake lock and a full wifi lock and records whether wifi and mobile networks
 * are connected. Each start command registers the service, reruns the shared initialize and starts
 * WebServer with the activity's port and secure flag. onDestroy stops the server, then releases
 * both locks.
 */
package com.fenrotia.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;

import com.fenrotia.webserver.WebServer;
import com.fenrotia.webserver.ServerConfig;

public class FenroTiaService extends Service {
    /**
     * Acquired in onCreate and released in onDestroy, which run once each per service instance.
     */
    private static PowerManager powerManager;
    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;

		   @Override
           public IBinder onBind (Intent i) {
               return null;
           }

           @Override
           public void onCreate () {
               super.onCreate ();
       		   Log.d("FenroTiaService","onCreate ");

        	   Log.d("FenroTiaService","Setting service Thread POlicy");
               int sdk = Build.VERSION.SDK_INT;
               if (sdk > 8) { 
            	   StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            	   StrictMode.setThreadPolicy(policy);
               }

             powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
             wakeLock= powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SleepMode by pressing Power Button");
             wakeLock.acquire();
              
             WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
             wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "LockTag");
             wifiLock.acquire();
             // Any failure here leaves the connectivity flags at their earlier values.
             try {
            	 ConnectivityManager cm = ( ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            	 NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            	 NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                 if (wifiNetInfo != null) {
                	 FenroTiaActivity.wifiConnected = wifiNetInfo.isConnected();
                 }
                 if (mobNetInfo != null) {
                	 FenroTiaActivity.mobileConnected = mobNetInfo.isConnected();
                 }
             }
             catch (Exception ex) {
            	 System.out.println("crashed while asking m3g connectivity info");
             }
             System.out.println("wifi="+FenroTiaActivity.wifiConnected+" Ether="+FenroTiaActivity.ethernetConnected+" 3G="+FenroTiaActivity.mobileConnected);
           
  	     }

           @Override
           public int onStartCommand (Intent i,int a,int b) {
               // Runs on every startService call, not once per instance; the tickArmed guard in
               // initialize keeps repeat calls from adding tick chains.
               super.onStartCommand (i,a,b);
       		   Log.d("FenroTiaService","onStart/onStartCommand");

       		   
       		   // Set before initialize so it can take appContext from the service when the
       		   // activity never ran, as after boot.
       		   FenroTiaActivity.service = this;
       		   
               FenroTiaActivity.initialize();
       		  
       	       FenroTiaActivity.showToast("Starting " + ServerConfig.appName + " Server");
               WebServer.start (FenroTiaActivity.serverPort, FenroTiaActivity.secureEnabled);
               
                  
               // START_STICKY asks the system to recreate the service after killing it.
               return Service.START_STICKY;
           }

           @Override
           public void onDestroy () {
               super.onDestroy ();
               FenroTiaActivity.showToast("Stopping " + ServerConfig.appName + " Server");

               Log.d("FenroTiaService","onDestroy");
               // The server is stopped before the locks that keep it reachable are released.
               WebServer.stop ();
               wifiLock.release();
               wakeLock.release();
           }    
          
}
