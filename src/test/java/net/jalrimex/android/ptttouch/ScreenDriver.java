/*
 * Shared helpers for the Robolectric screen tests. Most helpers drain the main looper after
 * acting, because dialogs, fragments and list updates post their work there. waitUntil and await
 * add a real-time poll for work that finishes on other threads. The dialog and popup helpers pick
 * an item by its exact displayed text and fail the test when it is absent. holdTasks and
 * closeThenRunHeld work as a pair: the first replaces the AsyncTask executor until the second
 * clears it.
 */
package net.jalrimex.android.ptttouch;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.jalrimex.ptt.core.android.contacts.ContactLabelManager;
import net.jalrimex.ptt.core.android.contacts.PttContactRepository;
import net.jalrimex.ptt.core.android.service.SocketService;
import net.jalrimex.ptt.standin.AppStart;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

/** What the screen tests share: waiting on the app's worker threads and working its dialogs. */
final class ScreenDriver {

    private ScreenDriver() {}

    static PttTouchApplication app() {
        // The application Robolectric created for the current test.
        return (PttTouchApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * The label manager and contact repository live for the whole process, holding the context of
     * the first application; each test has a new application and data directory, so they are
     * dropped and made again from it, as a new process would.
     */
    static void forgetProcessSingletons() throws Exception {
        // Both classes must have a static field named sInstance. Setting it to null makes the next
        // access build a new instance from the current application; a renamed field makes this
        // throw NoSuchFieldException.
        for (Class<?> c : new Class<?>[]{ContactLabelManager.class, PttContactRepository.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Opens the radio face as the launcher does. Robolectric runs no service by itself: the
     * activity's bind gets a created SocketService, which is never started, so nothing connects.
     */
    static RadioFaceActivity launchRadioFace() {
        PttTouchApplication app = app();
        // Only created, never given a start command.
        SocketService service = Robolectric.buildService(SocketService.class).create().get();
        // Any bind to this component receives the created service's binder, so the activity
        // connects to it without a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SocketService.class), service.onBind(null));
        RadioFaceActivity face = Robolectric.buildActivity(RadioFaceActivity.class).setup().get();
        // Drains the callbacks that setup posted, including the service connection.
        shadowOf(Looper.getMainLooper()).idle();
        return face;
    }

    /** Runs the main looper until the condition holds; the app loads its lists on other threads. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline. The condition is checked after every drain, so it always gets one
        // look after the last drain before the test fails.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Gives the app's worker threads time to run; the main looper advances only inside
            // this loop.
            Thread.sleep(20);
        }
    }

    private static final int[] DIGIT_KEYS = {R.id.dial_0, R.id.dial_1, R.id.dial_2, R.id.dial_3, R.id.dial_4,
            R.id.dial_5, R.id.dial_6, R.id.dial_7, R.id.dial_8, R.id.dial_9};

    /** Presses these keys of a dialer's pad in turn. */
    static void press(Activity dialer, String keys) {
        for (char c : keys.toCharArray()) {
            // '*' and '#' map to their own keys, and a digit indexes DIGIT_KEYS by c - '0', so '7'
            // gives dial_7. Any other character gives an out-of-range index.
            int id = c == '*' ? R.id.dial_star : c == '#' ? R.id.dial_hash : DIGIT_KEYS[c - '0'];
            dialer.findViewById(id).performClick();
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds every AsyncTask started from now on, until {@link #closeThenRunHeld} runs them. */
    static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        // From here on, every AsyncTask executed is appended to the list instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Destroys the screen, then runs the tasks held since {@link #holdTasks} as a late worker would. */
    static void closeThenRunHeld(ActivityController<?> screen, List<Runnable> held) {
        // The screen is fully destroyed before the held tasks run, so their results arrive after
        // it is gone. The override is cleared first, so tasks started later are no longer
        // captured.
        screen.pause().stop().destroy();
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        idle();
    }

    static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so isShowing is checked too.
        if (!(d instanceof AlertDialog) || !d.isShowing()) {
            fail("no dialog showing");
        }
        return (AlertDialog) d;
    }

    /** Clicks the item of the latest list dialog whose text is {@code text}. */
    static void clickDialogItem(String text) {
        AlertDialog dialog = latestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared through String.valueOf, so an adapter item that is not a String
            // matches on its toString.
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // No view is passed; the click reaches the listener with the position and item id
                // only.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no dialog item " + text);
    }

    static void clickDialogButton(int which) {
        latestDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under {@code root} that is a TextView showing exactly {@code text}, or null. */
    static TextView findText(View root, String text) {
        // Depth-first with the parent checked before its children, so the first match in that
        // order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Runs the app's main looper in real time until the condition holds; fails after 30 s. */
    static void await(AppStart.Launched app, String what, BooleanSupplier condition) throws InterruptedException {
        // Thirty-second deadline. Each pass advances the app by 50 ms through runFor.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            // Fails only once the deadline has passed while the condition is still false.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            app.runFor(50);
        }
    }

    /** Whether the app has logged a line containing text. */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Log entries with no message are skipped.
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Picks the item of that title in the popup menu shown last. */
    static void clickPopupItem(String title) {
        idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                // The item is handed straight to the popup's registered click listener, as a tap
                // on it would be.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                idle();
                return;
            }
        }
        fail("no popup item " + title);
    }
}
