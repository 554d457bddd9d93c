package com.fenrotia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenrotia.webserver.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: runs the app in its host, Robolectric. It opens the control screen, types the port
 * (-Dport, 8080 by default), clicks Start, runs the service the click asked for, and keeps the
 * main looper going in real time until the process is stopped. The device's external storage is
 * one folder that stays from run to run (-Dstorage, ~/fenrotia-storage by default), and the mail
 * stand-in stubs/smtp is put where a device has its mail program, <root>/exe/smtp. With
 * -Dsecure=true it ticks the Secure box before Start, and the pages answer over TLS.
 * Run with: mvn -q test -Dtest=Launcher [-Dport=8080] [-Dstorage=<folder>] [-Dsecure=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        // Storage is set before the activity is built, so the app sees this folder from its first
        // read.
        useStorage(System.getProperty("storage", System.getProperty("user.home") + "/fenrotia-storage"));
        FenroTiaActivity activity = Robolectric.buildActivity(FenroTiaActivity.class).setup().get();
        start(activity, System.getProperty("port", "8080"), Boolean.getBoolean("secure"));
        // The storage root is read from ServerConfig.pathSeparator after the start.
        System.out.println("FenroTia storage root: " + ServerConfig.pathSeparator);
        // This comes after the start, because the mail program's path is built from that storage
        // root.
        installMailProgram();
        // The process is stopped from outside. Each pass sleeps a real second and then advances
        // the paused main looper by the same second, so posted tasks and timers run.
        while (true) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * Types the port, ticks the Secure box when asked, clicks Start and runs the service the click
     * asked for.
     */
    public static ServiceController<FenroTiaService> start(FenroTiaActivity activity, String port, boolean secure) {
        ((EditText) activity.findViewById(R.id.ID_PORT)).setText(port);
        CheckBox secureBox = activity.findViewById(R.id.checkSSL);
        // A click toggles the box, so it is clicked only when its state differs from the one asked
        // for.
        if (secureBox.isChecked() != secure) {
            secureBox.performClick();
        }
        activity.findViewById(R.id.SETBUTTON).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        // The service is built from the intent the click started, then created and given its first
        // start command (flags 0, start id 1).
        return Robolectric.buildService(FenroTiaService.class, started).create().startCommand(0, 1);
    }

    /**
     * Makes the folder the device's external storage, as a device keeps its own from start to start.
     */
    public static void useStorage(String folder) {
        // mkdirs leaves an existing folder as it is, so its content stays from run to run.
        new File(folder).mkdirs();
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(folder).toAbsolutePath());
    }

    /**
     * Puts the mail stand-in where Mailer runs the device's mail program.
     */
    public static void installMailProgram() throws IOException {
        Path smtp = Paths.get(ServerConfig.pathSeparator, "exe", "smtp");
        Files.createDirectories(smtp.getParent());
        // REPLACE_EXISTING lets a rerun overwrite the copy left by the last run.
        Files.copy(Paths.get("stubs", "smtp"), smtp, StandardCopyOption.REPLACE_EXISTING);
        // Marked executable so it can be run as a program, whatever mode the copy got.
        smtp.toFile().setExecutable(true);
    }
}
