package com.fenrotia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fenrotia.webserver.ServerConfig;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host, Robolectric. It opens the control screen, types the port
 * (-Dport, 8080 by default), clicks Start, runs the service the click asked for, and keeps the
 * main looper going in real time until the process is stopped.
 * Run with: mvn -q test -Dtest=Launcher [-Dport=8080]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws InterruptedException {
        FenroTiaActivity activity = Robolectric.buildActivity(FenroTiaActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ID_PORT)).setText(System.getProperty("port", "8080"));
        activity.findViewById(R.id.SETBUTTON).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(FenroTiaService.class, started).create().startCommand(0, 1);
        System.out.println("FenroTia storage root: " + ServerConfig.pathSeparator);
        while (true) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
