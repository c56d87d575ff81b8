/*
 * Stand-in for starting the app on a phone against its PTT server: it starts the stand-in PTT
 * server (StandInServerProcess), then the app in its host, Robolectric:
 * PttTouchApplication from the manifest, the manifest's launcher activity (RadioFaceActivity),
 * and SocketService when that activity starts it. Once the radio face reads "Authenticated" it
 * prints the system name and connection state shown there. Run by the README's start command:
 * mvn -q test -Dtest=AppStart
 */
package net.jalrimex.ptt.standin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import net.jalrimex.android.ptttouch.PttTouchApplication;
import net.jalrimex.android.ptttouch.R;
import net.jalrimex.android.ptttouch.RadioFaceActivity;
import net.jalrimex.ptt.core.android.service.SocketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); Launched app = launch()) {
            String state = app.awaitConnectionState(R.string.status_authenticated, 60_000);
            System.out.println("Radio face: system \"" + app.text(R.id.text_system_name)
                    + "\", connection \"" + state + "\"");
            assertEquals(app.face.getString(R.string.status_authenticated), state);
        }
    }

    /** Launches the manifest's launcher activity; SocketService runs when the activity starts it. */
    public static Launched launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // the host lacks the platform keystore that the group key inventory uses
        AndroidKeyStoreStandIn.install();
        // Robolectric runs no service by itself: the service object serves the activity's bind,
        // and is created and started with the intent the activity starts it with.
        ServiceController<SocketService> service = Robolectric.buildService(SocketService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketService.class),
                service.get().onBind(new Intent(app, SocketService.class)));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(RadioFaceActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<RadioFaceActivity> face = Robolectric.buildActivity(RadioFaceActivity.class, launcher).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SocketService.class.getName(), started.getComponent().getClassName());
        service.withIntent(started).create().startCommand(0, 1);
        return new Launched(face, service);
    }

    /** The launched activity and service. */
    public static final class Launched implements AutoCloseable {
        public final RadioFaceActivity face;
        private final ActivityController<RadioFaceActivity> faceController;
        private final ServiceController<SocketService> service;

        Launched(ActivityController<RadioFaceActivity> face, ServiceController<SocketService> service) {
            this.faceController = face;
            this.face = face.get();
            this.service = service;
        }

        public String text(int viewId) {
            return String.valueOf(((TextView) face.findViewById(viewId)).getText());
        }

        /**
         * Runs the main looper, its clock kept in step with real time, until the radio face's
         * connection state reads the given string or the time is up; returns the state last shown.
         */
        public String awaitConnectionState(int stringId, long timeoutMs) throws InterruptedException {
            String expected = face.getString(stringId);
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (!expected.equals(text(R.id.chip_connection_status)) && System.currentTimeMillis() < deadline) {
                runFor(50);
            }
            return text(R.id.chip_connection_status);
        }

        /** Runs the main looper for about ms of real time. */
        public void runFor(long ms) throws InterruptedException {
            Thread.sleep(ms);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }

        @Override
        public void close() {
            faceController.pause().stop().destroy();
            service.destroy();
            ((PttTouchApplication) RuntimeEnvironment.getApplication()).clearSocket();
        }
    }
}
