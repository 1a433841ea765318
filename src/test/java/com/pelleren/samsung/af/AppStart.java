package com.pelleren.samsung.af;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Starts the app the way its host does, on the device it is made for: a Samsung Galaxy phone with
 * NFC, its location on (a GPS fix near the Douala branches) and the Barcode Scanner app installed.
 * The replacement backend runs on a free loopback port, then Robolectric creates SamsungAfrica
 * and the launcher activity from the manifest, sets it going and
 * prints what the screen shows, then each dialog showing over it: only views inside the window's
 * visible area, as on a display. Each line read from standard input taps the visible view showing
 * that text (in the front dialog when one shows; a list row as the list's item), or with "type N
 * text" fills the Nth visible field, or with "back" presses the Back key (the front dialog takes
 * it first), or with "scroll" (or "scroll up") scrolls the first scrollable view by half its
 * height, or with "swipe" (or "swipe back") drags the topmost visible pager one page, or with
 * "scan TEXT" hands the waiting scanner a code, or with "tag TYPE TEXT" has the phone read a tag,
 * and prints the top screen again: the screens started so far are kept in order, so a finished
 * one gives way to the one below. End of input, or no screen left, stops.
 *
 * mvn -q test-compile exec:java@start
 */
@RunWith(AppStart.Device.class)
public class AppStart {

    /** While the Barcode Scanner app waits for a code: its request and the screen that asked. */
    private static Intent scanning;
    private static ActivityController<? extends Activity> scanningFor;

    /** Runs the start on the phone the app is made for: its make is set before the app is created. */
    public static class Device extends RobolectricTestRunner {
        public Device(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            bootstrappedMethod.getDeclaringClass().getMethod("samsungGalaxy").invoke(null);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    /** What a Samsung Galaxy phone reports as its make and model. */
    public static void samsungGalaxy() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setModel("Galaxy S23");
    }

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
        // The phone has NFC on, its location on (settle gives the GPS fix) and Barcode Scanner installed.
        Shadows.shadowOf(SamsungAfrica.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Shadows.shadowOf(NfcAdapter.getDefaultAdapter(SamsungAfrica.application)).setEnabled(true);
        LocationManager location = (LocationManager) SamsungAfrica.application.getSystemService(android.content.Context.LOCATION_SERVICE);
        Shadows.shadowOf(location).setLocationEnabled(true);
        Shadows.shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppTestCase.installBarcodeScanner(SamsungAfrica.application);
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
            if (scanning != null) {
                // The scanner is in front: it takes a code, or Back cancels it.
                if (!line.startsWith("scan ") && !line.trim().equals("back")) {
                    System.out.println("the scanner waits for a code: scan TEXT, or back");
                    continue;
                }
                Intent code = line.startsWith("scan ") ? new Intent().putExtra("SCAN_RESULT", line.substring(5).trim())
                        .putExtra("SCAN_RESULT_FORMAT", "QR_CODE") : null;
                Intent request = scanning;
                scanning = null;
                resumeWithResult(scanningFor, request, code != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, code);
            } else if (line.trim().equals("back")) {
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
            } else if (line.trim().equals("swipe") || line.trim().equals("swipe back")) {
                List<ViewPager> pagers = new ArrayList<>();
                collect(decor, ViewPager.class, pagers);
                if (pagers.isEmpty()) {
                    System.out.println("no visible pager");
                    continue;
                }
                swipe(front, pagers.get(pagers.size() - 1), line.trim().equals("swipe") ? 1 : -1);
            } else if (line.startsWith("tag ")) {
                // The phone reads a tag holding one NDEF record; the host starts the screen that
                // the manifest's filters pick for it.
                String[] parts = line.split(" ", 3);
                Intent read = AppTestCase.tag(parts[1], parts.length > 2 ? parts[2] : "");
                ResolveInfo handler = SamsungAfrica.application.getPackageManager().resolveActivity(read, 0);
                if (handler == null) {
                    System.out.println("no screen takes a tag of " + parts[1]);
                    continue;
                }
                SamsungAfrica.application.startActivity(read.setClassName(SamsungAfrica.application, handler.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (line.startsWith("type ")) {
                String[] parts = line.split(" ", 3);
                List<EditText> fields = new ArrayList<>();
                collect(decor, EditText.class, fields);
                fields.get(Integer.parseInt(parts[1]) - 1).setText(parts.length > 2 ? parts[2] : "");
            } else {
                // A text shown by several views taps the one that a tap reaches.
                View target = find(decor, line.trim(), true);
                if (target == null) {
                    target = find(decor, line.trim(), false);
                }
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
                if (AppTestCase.SCAN.equals(started.intent.getAction())) {
                    // The Barcode Scanner app opens over the screen that asked and waits for a code.
                    scanning = started.intent;
                    scanningFor = screens.get(screens.size() - 1).pause().stop();
                } else if (started.intent.getComponent() == null) {
                    // Another app's screen, such as the browser or the dialler, which the start does not run.
                    System.out.println("(another app opens) " + started.intent.getAction() + " " + started.intent.getDataString());
                } else {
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
                        resumeWithResult(screens.get(i - 1), gone.get().getCallingActivity() != null ? gone.getIntent() : null,
                                Shadows.shadowOf(gone.get()).getResultCode(), Shadows.shadowOf(gone.get()).getResultIntent());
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
     * The screen comes back to the front; one that started another for a result gets it before
     * it resumes, as the host does.
     */
    private static void resumeWithResult(ActivityController<? extends Activity> screen, Intent request, int resultCode, Intent data) {
        screen.restart();
        if (request != null) {
            Shadows.shadowOf(screen.get()).receiveResult(request, resultCode, data);
        }
        screen.resume();
    }

    /**
     * Lets pending main-thread work, delayed tasks and network replies run for a moment, drawing
     * the windows each turn as a display does (a pager scrolls to its page as it is drawn). The
     * phone's GPS gives its fix once a second.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            if (i % 100 == 0) {
                locate();
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                window.draw(new Canvas());
            }
            Thread.sleep(10);
        }
    }

    /** A GPS fix at one place in Douala, near the shipped branches, as the phone's receiver gives it now. */
    private static void locate() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(4.05);
        fix.setLongitude(9.70);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf((LocationManager) SamsungAfrica.application.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    /**
     * Drags a finger across the pager's middle by most of its width, right to left for the next
     * page (1) or left to right for the one before (-1).
     */
    private static void swipe(Window.Callback window, View pager, int direction) {
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        float x = at[0] + pager.getWidth() * (direction > 0 ? 0.9f : 0.1f);
        float y = at[1] + pager.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    x - direction * pager.getWidth() * 0.8f * step / 10, y, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
        }
    }

    /** The dialogs showing over the activity's window, the front one last. */
    private static List<Dialog> dialogsOf(Activity activity) {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown.remove(dialog);
            // A context menu's dialog takes the token of the window its view is in.
            Object token = dialog.getWindow().getAttributes().token;
            if (dialog.isShowing() && (token == activity.getWindow().getAttributes().token
                    || token == activity.getWindow().getDecorView().getWindowToken())) {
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

    /** The visible views of that kind, v and those inside it, in drawing order (the topmost last). */
    private static <T extends View> void collect(View v, Class<T> kind, List<T> found) {
        if (!shows(v)) {
            return;
        }
        if (kind.isInstance(v)) {
            found.add(kind.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), kind, found);
            }
        }
    }

    /** The first visible view showing the text, as the view a tap on it reaches; with tappable, only one that a tap reaches. */
    private static View find(View v, String text, boolean tappable) {
        if (!shows(v)) {
            return null;
        }
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) {
            View tap = tapOf(v);
            return !tappable || tap.isClickable() || tap.getParent() instanceof AdapterView ? tap : null;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, tappable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view that a tap on the label reaches. */
    private static View tapOf(View v) {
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

    private static void print(List<ActivityController<? extends Activity>> screens) {
        if (screens.isEmpty()) {
            System.out.println("== (no screen left: the app has closed)");
            return;
        }
        if (scanning != null) {
            System.out.println("== Barcode Scanner\nwaits for a code (scan TEXT, or back to cancel)\n==");
            return;
        }
        Activity activity = screens.get(screens.size() - 1).get();
        System.out.println("== " + activity.getClass().getSimpleName());
        if (ShadowToast.getLatestToast() != null) {
            String text = ShadowToast.getTextOfLatestToast();
            System.out.println("(toast) " + (text != null ? text : textsOf(ShadowToast.getLatestToast().getView())));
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

    /** The texts (and pictures, by id) of the view and those inside it, such as a toast's own layout. */
    private static String textsOf(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        String texts = v instanceof TextView ? ((TextView) v).getText().toString()
                : v instanceof ImageView && ((ImageView) v).getDrawable() != null ? idName(v) : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts = (texts + " " + textsOf(((ViewGroup) v).getChildAt(i))).trim();
        }
        return texts;
    }

    private static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
