/*
 * The screen and the shared static state for an embedded web server, plus the startup code that
 * the service and the boot receiver reuse. initialize reads the saved settings, picks a storage
 * root, writes the port and secure flag into ServerConfig and starts one periodic handler tick.
 * The button saves the settings and starts FenroTiaService, or stops it when a server socket
 * exists. Status changes come back as the update broadcast, which the registered receiver turns
 * into an updateUi call that redraws from WebServer.serverSocket and the static fields.
 */
package com.fenrotia.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrotia.webserver.AlarmLog;
import com.fenrotia.webserver.EventTask;
import com.fenrotia.webserver.WebServer;
import com.fenrotia.webserver.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FenroTiaActivity extends Activity implements View.OnClickListener {
	// ------------- UI
	public static ServerHandler handler ;
	/**
	 * Set once by initialize so that repeated calls start only a single delayed-message chain.
	 */
	static boolean tickArmed = false;
	static EditText portField;
	static Button toggleButton;
	static TextView titleView;
	static TextView connectView;
	static TextView helpView;
	static CheckBox sslCheckBox;
	static CheckBox startCheckBox;
	/**
	 * These three mirror the preference keys "sec", "onb" and "port"; initialize loads them and
	 * onClick saves them just before starting the service.
	 */
	static boolean secureEnabled;
	static int serverPort; 			
	static boolean startOnBoot;	
	/**
	 * Written by FenroTiaBridge.updateStatus and shown by updateUi only while no server socket
	 * exists.
	 */
	public static String statusMessage = "";
	public static Intent updateIntent = null;
	BroadcastReceiver receiver;
	/**
	 * Filled by onCreate or the boot receiver, or taken from service on first need; openAsset,
	 * initialize and isNetworkConnected dereference it, so one of these must have run first.
	 */
	public static Context appContext = null;
	
	/**
	 * The wifi and mobile flags are written by FenroTiaService.onCreate from the connectivity
	 * manager.
	 */
	public static boolean wifiConnected = false;
	public static boolean ethernetConnected = false;
	public static boolean mobileConnected = false;
	
     
	
	/**
	 * Assigned in FenroTiaService.onStartCommand; several methods use it as a fallback source for
	 * appContext.
	 */
	public static FenroTiaService service = null;
	/**
	 * Set at the end of onCreate; the receiver uses it to call updateUi and, on boot, to decide
	 * whether initialize must run.
	 */
	public static FenroTiaActivity instance = null;
	/**
	 * The task runs later on the handler's thread, not on the caller's.
	 */
	public static void postTask(EventTask task) {
		if (handler == null) 
			 handler = new ServerHandler();
		
		handler.post(task);
		
	}
     /**
      * Does nothing when there is neither a context nor a service, or when the text is null; any
      * exception from Toast is printed, not thrown.
      */
     public static void showToast(String toast) {
       if ((appContext == null) && (service != null))
    	   appContext = service.getApplicationContext();
       if (appContext != null && toast != null) {  	   
    	   try {
	    	   Toast t = Toast.makeText(appContext,toast, Toast.LENGTH_SHORT);
	    	   if (t != null) t.show();
    	   } catch (Exception ex) {
    		   System.out.println("exception maling toast="+toast+" "+ ex.getMessage());   
    	   }
       }    	   
    }
	 /**
	  * Needs appContext set; the caller owns the returned stream and must close it, and a missing
	  * asset surfaces as the IOException from AssetManager.open.
	  */
	 public static InputStream openAsset(String pathName) throws IOException {
		 Log.d("FenroTiaActivity","Asking InputStream asset file=[" + pathName + "]");
		 AssetManager assetManager = appContext.getAssets();
		 InputStream in = assetManager.open(pathName);
		 return in;
	 }
	 /**
	  * Shared startup path for the activity, the boot receiver and the service. It loads
	  * preferences, picks the storage root, seeds the server config and starts the periodic
	  * handler tick. It can run more than once; only the first run arms the tick.
	  */
	 public static void initialize() {
	        File rootDirFile;
	        AlarmLog.maxAlarms = 50;

			if ((appContext == null) && (service != null))
				appContext = service.getApplicationContext();

	        
	        ServerConfig.initialized = true;

            // First run falls back to secure off, start-on-boot off and port 8080.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
            secureEnabled = prefs.getBoolean("sec", false);
            startOnBoot = prefs.getBoolean("onb", false);
            serverPort = prefs.getInt("port", 8080);
            
            File sdcardFile = new File("/sdcard");
            // The root becomes /sdcard/ plus appName only when /sdcard is a readable directory and
            // setWritable reports success; for appName "X" that is "/sdcard/X". Otherwise it is
            // the appName folder under the app's external files directory.
            if (sdcardFile.isDirectory() && sdcardFile.canRead() && sdcardFile.setWritable(true)) {
      		      ServerConfig.pathSeparator = "/sdcard/"+ServerConfig.appName;
      		}
      		else {
      			File externalPath = null;
      			externalPath = appContext.getExternalFilesDir(null); // null means the root files directory
      			ServerConfig.pathSeparator = externalPath.getAbsolutePath() + "/"+ServerConfig.appName;
      		}
                        
            rootDirFile = new File(ServerConfig.pathSeparator); 
            if (!rootDirFile.exists()) {
            	Log.d("FenroTiaActivity","android_start_all: creating rootdir=[" + ServerConfig.pathSeparator + "]");
            	try {
            		// mkdir creates only the last path element, so the parent chosen above must
            		// already exist.
            		rootDirFile.mkdir();
            	}
            	catch (Exception ex) {
            		Log.d("FenroTiaActivity", "Exception creating dir="+ex.getMessage());
            	}
            }
            rootDirFile.setWritable(true);
            boolean b = rootDirFile.setWritable(true);
            Log.d("FenroTiaActivity","android_start_all: rootdir=[" + ServerConfig.pathSeparator + "], writable=" + b+",version of 12/02/23"); 

             // Runs after pathSeparator is set; the setVarString calls that follow come after it
             // so they replace whatever init stored for those keys.
             ServerConfig.init();

             ServerConfig.setVarString(ServerConfig.configVars,"!!!sysOEMstring","GNMS");

            // The port is stored as decimal text, e.g. 8080 becomes "8080"; the secure flag below
            // becomes "0" or "1".
            ServerConfig.setVarString(ServerConfig.configVars,"!!!sysHttpPort",""+serverPort);
             if (!secureEnabled) {
               	ServerConfig.setVarString(ServerConfig.configVars,"!!!sysHttpSecure","0");			  
              } else {
               	ServerConfig.setVarString(ServerConfig.configVars,"!!!sysHttpSecure","1");			  
              }
                     
             
             
             // Replaced on every initialize call with a fixed page titled "Do Not Close!" whose
             // body is empty and grey.
             WebServer.appletPage =
            "<!doctype html><html><head>" +
            "<title>Do Not Close!</title>" +
            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" +
           "</head>\n" +
           "<body><body BGCOLOR=\"#E8E8E8\">\n" +
           "</body></html>\n";
       		
	             
             Log.d("FenroTiaActivity","pref: secure="+secureEnabled+" port="+serverPort+" onboot="+startOnBoot);
	         // The delayed message makes ServerHandler run an event task and reschedule itself,
	         // which keeps a recurring tick every maxWaitMs.
	         if (handler == null) {
	        	    handler = new ServerHandler();
	         }
	         // One tick chain only: the activity, the service and the boot receiver all call this.
	         if (!tickArmed) {
	        	    tickArmed = true;
	        	    handler.sendMessageDelayed(Message.obtain(),ServerConfig.maxWaitMs);
	         }
	 }
	 /**
	  * True only when an active network exists and reports connected; a null active network gives
	  * false.
	  */
	 public static boolean isNetworkConnected () {
		 if ((appContext == null) && (service != null))
				appContext = service.getApplicationContext();
			ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService (Activity.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo ();
		    return activeNetInfo != null && activeNetInfo.isConnected ();		  
	 }
  
//============================================================================== ui =======
	 public final void updateUi () {
		        setTitle (ServerConfig.appName+" on "+ServerConfig.selfIpAddress);
		        portField.setText(""+serverPort);
		        sslCheckBox.setChecked(secureEnabled);
		        startCheckBox.setChecked(startOnBoot);
		        if (WebServer.serverSocket != null) {
		          toggleButton.setText("Stop Web Server");
		          titleView.setText ("Web Server is running");
		          connectView.setText ("Connect your Web Browser to:");
		          String whichS = "";
		          if (secureEnabled) whichS = "s";  else whichS = "";
		          if (ServerConfig.selfIpAddress.indexOf(':') != -1)  // ipv6
		        	  helpView.setText("http"+whichS+"://["+ServerConfig.selfIpAddress+"]:"+serverPort);
		          else
		        	  helpView.setText("http"+whichS+"://"+ServerConfig.selfIpAddress+":"+serverPort);            
		          sslCheckBox.setEnabled(false);
		          startCheckBox.setEnabled(false);
		          portField.setEnabled(false);
		        }
		        else {
		          toggleButton.setText("Start Web Server");
		          titleView.setText ("Web Server is NOT running");
		          connectView.setText (statusMessage);
		          helpView.setText("");    
		          sslCheckBox.setEnabled(true);
		          startCheckBox.setEnabled(true);
		          portField.setEnabled(true);
		        }
		        // Re-enabled in both branches because onClick disables it before starting or
		        // stopping.
		        toggleButton.setEnabled (true);

		    }
	  @Override
	  public void onClick (View v) {
	        switch (v.getId ()) {
	            case R.id.SETBUTTON:
	              
	              // ---------- Toggle start/stop here ----------------
	              try {
	                // A non-numeric entry restores the last good port and returns with nothing
	                // changed; "80a" resets the field to the current serverPort.
	                serverPort = Integer.parseInt (portField.getText ().toString ());
	              } catch (NumberFormatException e) {
	                portField.setText (""+serverPort);
	                return;
	              }
	              secureEnabled = sslCheckBox.isChecked();
	              startOnBoot = startCheckBox.isChecked();
	              // The controls stay disabled until updateUi runs again, for example on an update
	              // broadcast.
	              toggleButton.setEnabled (false);
	              portField.setEnabled(false);
	              sslCheckBox.setEnabled(false);
	              startCheckBox.setEnabled(false);
	              // The stop path does not save preferences; checkbox changes persist only when
	              // starting.
	              if (WebServer.serverSocket != null) {
	                Log.d("FenroTiaActivity","onClick: stopping service");
	                stopService (new Intent (this, FenroTiaService.class));
	              }
	              else {
	                SharedPreferences.Editor edit =
	                    PreferenceManager.getDefaultSharedPreferences 
	                            (getApplicationContext ()).edit ();
	                edit.putBoolean ("sec", secureEnabled);
	                edit.putInt ("port", serverPort);
	                edit.putBoolean ("onb", startOnBoot);
	                // commit writes synchronously, so the service's initialize reads the new
	                // values from preferences.
	                edit.commit ();
	                Log.d("FenroTiaActivity","onClick: starting service");
	                startService (new Intent (this, FenroTiaService.class));
	              }
	              break;
	        }
	      }
	  
    @Override
    public void onCreate (Bundle savedInstanceState) {
    	super.onCreate (savedInstanceState);
    	int sdk = Build.VERSION.SDK_INT;
    	Log.d("FenroTiaActivity","Setting service Thread POlicy");
        // StrictMode exists from API level 9; permitAll lets disk and network calls run on the
        // main thread without policy penalties.
        if (sdk > 8) {
        	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        	StrictMode.setThreadPolicy(policy);
        	Log.d("FenroTiaActivity","Set service Thread POlicy SDK_INT="+sdk);
        }
        Log.d("FenroTiaActivity","After Setting service Thread POlicy");

          // Views are bound before initialize and updateUi because updateUi dereferences them.
          setContentView (R.layout.main);
          toggleButton = (Button) findViewById (R.id.SETBUTTON);
          toggleButton.setOnClickListener (this);
          portField = (EditText) findViewById (R.id.ID_PORT);
          titleView = (TextView) findViewById (R.id.ID_TITLE);
          sslCheckBox = (CheckBox) findViewById (R.id.checkSSL);
          startCheckBox = (CheckBox) findViewById (R.id.checkStart);
          connectView = (TextView) findViewById (R.id.ID_CONNECT);
          helpView = (TextView) findViewById (R.id.ID_HELPTEXT);
          
          // Lets FenroTiaBridge.updateStatus broadcast through this activity.
          FenroTiaBridge.activity = this;
          

          // Must precede initialize, which reads preferences through appContext.
          appContext = getApplicationContext();
                      
          initialize();
          updateUi ();
          
          // The same intent is reused by FenroTiaBridge.updateStatus to ask this activity to
          // refresh.
          updateIntent = new Intent ("com.fenrotia.android.UPDATE_ACTION");
          IntentFilter intentFilter = new IntentFilter ("com.fenrotia.android.UPDATE_ACTION");
          receiver = new FenroTiaBroadcastReceiver ();
          
          // Registered here and unregistered in onDestroy; the update action reaches this receiver
          // only while the activity exists.
          registerReceiver (receiver, intentFilter);
          instance = this;
 
          
	}
      @Override
      protected void onDestroy() {
          // instance and the static views are not cleared here.
          unregisterReceiver (receiver);
          super.onDestroy();
      }
      @Override
      protected void onResume() {
          super.onResume();  // Always call the superclass method first.
          return;
      }

 }
