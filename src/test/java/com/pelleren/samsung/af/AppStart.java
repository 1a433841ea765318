package com.pelleren.samsung.af;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelleren.stubs.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Starts the app the way its host does: the replacement backend on a free loopback port, then
 * Robolectric creates SamsungAfrica and the launcher activity from the manifest, sets it going and
 * prints what the screen shows, then each dialog showing over it: only views inside the window's
 * visible area, as on a display. Each line read from standard input taps the visible view showing
 * that text (in the front dialog when one shows; a list row as the list's item), or with "type N
 * text" fills the Nth visible field, or with "back" presses the Back key (the front dialog takes
 * it first), or with "scroll" (or "scroll up") scrolls the first scrollable view by half its
 * height, and prints the top screen again: the screens started so far are kept in order, so a
 * finished one gives way to the one below. End of input, or no screen left, stops.
 *
 * mvn -q test-compile exec:java@start
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BackendServer server = BackendServer.start(0);
        AppSetting.API_URL_BUZZEBEES = server.baseUrl();
        System.out.println("backend: " + server.baseUrl());
        ShadowApplication app = Shadows.shadowOf(SamsungAfrica.application);
        app.grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        follow(screens, app);
        print(screens);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !screens.isEmpty() && (line = in.readLine()) != null; ) {
            Activity top = screens.get(screens.size() - 1).get();
            List<Dialog> dialogs = dialogsOf(top);
            // A showing dialog takes the keys and taps, as on a device.
            Dialog dialog = dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
            Window.Callback front = dialog != null ? dialog : top;
            View decor = (dialog != null ? dialog.getWindow() : top.getWindow()).getDecorView();
            if (line.trim().equals("back")) {
                front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (line.trim().equals("scroll") || line.trim().equals("scroll up")) {
                int direction = line.trim().equals("scroll") ? 1 : -1;
                View scrolling = firstIn(decor, view -> view instanceof ViewGroup && view.canScrollVertically(direction));
                if (scrolling instanceof AbsListView) {
                    ((AbsListView) scrolling).scrollListBy(direction * scrolling.getHeight() / 2);
                } else if (scrolling != null) {
                    scrolling.scrollBy(0, direction * scrolling.getHeight() / 2);
                }
            } else if (line.startsWith("type ")) {
                String[] parts = line.split(" ", 3);
                List<EditText> fields = new ArrayList<>();
                collectFields(decor, fields);
                fields.get(Integer.parseInt(parts[1]) - 1).setText(parts.length > 2 ? parts[2] : "");
            } else {
                View target = find(decor, line.trim());
                if (target == null) {
                    System.out.println("no visible view shows \"" + line.trim() + "\"");
                    continue;
                }
                if (target.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) target.getParent();
                    int at = list.getPositionForView(target);
                    list.performItemClick(target, at, list.getItemIdAtPosition(at));
                } else {
                    target.performClick();
                }
            }
            settle();
            follow(screens, app);
            print(screens);
        }
        server.stop();
    }

    /**
     * Keeps the screens started so far in order, as the host does: a started activity is created
     * on top (the one below stops), a finished one goes and the one below it resumes, given the
     * result when it asked for one.
     */
    private static void follow(List<ActivityController<? extends Activity>> screens, ShadowApplication app)
            throws Exception {
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            screens.clear(); // the app ended its own process
            return;
        }
        for (boolean changed = true; changed; ) {
            changed = false;
            for (ShadowActivity.IntentForResult started; (started = app.getNextStartedActivityForResult()) != null; ) {
                if (started.intent.getComponent() != null) {
                    Class<? extends Activity> cls = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
                    Activity caller = screens.get(screens.size() - 1).pause().stop().get();
                    ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, started.intent);
                    if (started.requestCode >= 0) {
                        Shadows.shadowOf(next.get()).setCallingActivity(caller.getComponentName());
                    }
                    screens.add(next.setup());
                    changed = true;
                }
            }
            for (int i = screens.size() - 1; i >= 0; i--) {
                if (screens.get(i).get().isFinishing()) {
                    boolean top = i == screens.size() - 1;
                    ActivityController<? extends Activity> gone = screens.remove(i);
                    (top ? gone.pause().stop() : gone).destroy();
                    if (top && i > 0) {
                        // One started for a result hands it back before the one below resumes.
                        screens.get(i - 1).restart();
                        if (gone.get().getCallingActivity() != null) {
                            Shadows.shadowOf(screens.get(i - 1).get()).receiveResult(gone.getIntent(),
                                    Shadows.shadowOf(gone.get()).getResultCode(), Shadows.shadowOf(gone.get()).getResultIntent());
                        }
                        screens.get(i - 1).resume();
                    }
                    changed = true;
                }
            }
            if (changed) {
                settle();
            }
        }
    }

    /**
     * Lets pending main-thread work, delayed tasks and network replies run for a moment, drawing
     * the windows each turn as a display does (a pager scrolls to its page as it is drawn).
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                window.draw(new Canvas());
            }
            Thread.sleep(10);
        }
    }

    /** The dialogs showing over the activity's window, the front one last. */
    private static List<Dialog> dialogsOf(Activity activity) {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown.remove(dialog);
            if (dialog.isShowing() && dialog.getWindow().getAttributes().token == activity.getWindow().getAttributes().token) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    /** Whether the view is visible and inside its window's visible area (not on a pager's neighbour page). */
    private static boolean shows(View v) {
        return v.getVisibility() == View.VISIBLE && v.getGlobalVisibleRect(new Rect());
    }

    /** The first visible view, v or one inside it, that is such a view. */
    private static View firstIn(View v, Predicate<View> such) {
        if (!shows(v) || such.test(v)) {
            return shows(v) ? v : null;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = firstIn(((ViewGroup) v).getChildAt(i), such);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectFields(View v, List<EditText> fields) {
        if (!shows(v)) {
            return;
        }
        if (v instanceof EditText) {
            fields.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectFields(((ViewGroup) v).getChildAt(i), fields);
            }
        }
    }

    private static View find(View v, String text) {
        if (!shows(v)) {
            return null;
        }
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) {
            View clickable = v;
            while (!clickable.isClickable() && !(clickable.getParent() instanceof AdapterView) && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            if (clickable.isClickable() || clickable.getParent() instanceof AdapterView) {
                return clickable;
            }
            // A label laid over or beside a clickable image: tap the nearest one before it, else after.
            ViewGroup parent = (ViewGroup) v.getParent();
            int at = parent.indexOfChild(v);
            for (int i = at - 1; i >= 0; i--) {
                View image = firstIn(parent.getChildAt(i), View::isClickable);
                if (image != null) {
                    return image;
                }
            }
            for (int i = at + 1; i < parent.getChildCount(); i++) {
                View image = firstIn(parent.getChildAt(i), View::isClickable);
                if (image != null) {
                    return image;
                }
            }
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(List<ActivityController<? extends Activity>> screens) {
        if (screens.isEmpty()) {
            System.out.println("== (no screen left: the app has closed)");
            return;
        }
        Activity activity = screens.get(screens.size() - 1).get();
        System.out.println("== " + activity.getClass().getSimpleName());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        print(activity.getWindow().getDecorView(), "");
        for (Dialog dialog : dialogsOf(activity)) {
            System.out.println("-- dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        System.out.println("==");
    }

    private static void print(View v, String indent) {
        if (!shows(v)) {
            return;
        }
        String what = null;
        if (v instanceof EditText) {
            what = "[edit: " + ((EditText) v).getText() + " | " + ((EditText) v).getHint() + "]";
        } else if (v instanceof CompoundButton) {
            what = "[" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] " + ((CompoundButton) v).getText();
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            what = (v.isClickable() ? "(button) " : "") + ((TextView) v).getText();
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            what = (v.isClickable() ? "(image button) " : "(image) ") + idName(v);
        }
        if (what != null) {
            System.out.println(indent + what);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + (what != null ? "  " : ""));
            }
        }
    }

    private static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
