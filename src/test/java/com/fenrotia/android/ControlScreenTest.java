/*
 * Drives the control screen with Robolectric and checks what a user sees: title, address and
 * button text while the server runs and after Stop, the saved port, a bad port that starts
 * nothing, the update receiver released on destroy, and boot starting the service only when asked.
 */
package com.fenrotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.fenrotia.webserver.ServerConfig;
import com.fenrotia.webserver.WebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {
    /**
     * Reads a view's shown text by resource id; the id must name a TextView.
     */
    private static String text(AppHost host, int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startServesAndStopShowsTheStatus() throws Exception {
        AppHost host = AppHost.start(false);
        assertNotNull(WebServer.serverSocket);
        assertEquals("Web Server is running", text(host, R.id.ID_TITLE));
        // The help line is the browser address: the device IP from ServerConfig and the free port
        // AppHost picked.
        assertEquals("http://" + ServerConfig.selfIpAddress + ":" + host.port, text(host, R.id.ID_HELPTEXT));
        assertEquals("Stop Web Server", text(host, R.id.SETBUTTON));
        host.stop();
        assertNull(WebServer.serverSocket);
        assertEquals("Web Server is NOT running", text(host, R.id.ID_TITLE));
        assertEquals("Web Server stopped", text(host, R.id.ID_CONNECT));
        // The port typed at Start stays in the default shared preferences under port after the
        // server stops.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.activity).getInt("port", 0) == host.port);
    }

    @Test
    public void aBadPortStartsNothingAndTheScreenLetsGoOfItsReceiver() {
        org.robolectric.android.controller.ActivityController<FenroTiaActivity> screen = org.robolectric.Robolectric.buildActivity(FenroTiaActivity.class).setup();
        // An empty port is refused: the click writes the current serverPort back into the field
        // and starts no service.
        FenroTiaActivity.portField.setText("");
        screen.get().findViewById(R.id.SETBUTTON).performClick();
        assertEquals("" + FenroTiaActivity.serverPort, FenroTiaActivity.portField.getText().toString());
        assertNull(shadowOf(screen.get()).getNextStartedService());
        Intent update = new Intent("com.fenrotia.android.UPDATE_ACTION");
        // The live screen holds exactly one update receiver; destroying it must unregister it.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update).size());
        screen.destroy();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update).size());
    }

    /**
     * Sets the onb preference, sends the boot broadcast to this package and returns the service
     * start it caused, or null; each start is handed out once, so one call never sees another's.
     */
    private static Intent boot(boolean startOnBoot) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onb", startOnBoot).commit();
        FenroTiaActivity.instance = null;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        AppHost.idle(10);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceOnlyWhenAsked() {
        Intent started = boot(true);
        assertNotNull(started);
        assertEquals(FenroTiaService.class.getName(), started.getComponent().getClassName());
        assertNull(boot(false));
        assertFalse(FenroTiaActivity.startOnBoot);
    }
}
