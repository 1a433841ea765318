package com.pelleren.samsung.af;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelleren.samsung.af.activity.CampaignListActivity;
import com.pelleren.samsung.af.activity.RegisterActivity;
import com.pelleren.samsung.af.util.PostAsyncUtil;
import com.pelleren.stubs.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: a fresh replacement backend on a free loopback port for each test, the app
 * pointed at it the way AdminServerConfigActivity does, and the runtime permissions granted as the
 * user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static final String BACKEND_DIR = "stubs/com/pelleren/stubs/backend";
    static final String SCAN = "com.google.zxing.client.android.SCAN";

    protected BackendServer server;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start(0);
        AppSetting.API_URL_BUZZEBEES = server.baseUrl();
        AppSetting.QUEUE_MESSAGEPOPUPS.clear();
        app = RuntimeEnvironment.getApplication();
        // no location: the home screen's nearby page would put up its location alert at any moment
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void stopBackend() throws Exception {
        stopPostQueue();
        server.stop();
    }

    /**
     * The post queue's scanner is one per process and scans until told to stop: end the one this
     * test's app started, and any post it still waits for, so the next test's app starts its own.
     */
    private static void stopPostQueue() throws Exception {
        Field task = PostAsyncUtil.class.getDeclaredField("gCheckFileTask");
        Field working = PostAsyncUtil.class.getDeclaredField("TASK_CHECKFILE_WORKING");
        task.setAccessible(true);
        working.setAccessible(true);
        final AsyncTask<?, ?, ?> scanner = (AsyncTask<?, ?, ?>) task.get(null);
        if (scanner != null) {
            working.set(null, false);
            scanner.cancel(true);
            // a post still in flight holds the scanner until its queued file is gone
            File[] queued = new File(PostAsyncUtil.PATH_QUEUE(RuntimeEnvironment.getApplication())).listFiles();
            for (File file : queued == null ? new File[0] : queued) {
                file.delete();
            }
            waitUntil(() -> scanner.getStatus() == AsyncTask.Status.FINISHED);
            task.set(null, null);
        }
    }

    /** Runs the main looper, letting network replies arrive, until the condition holds (30 s at most). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("condition not reached in time");
            }
            Thread.sleep(10);
        }
    }

    /** Runs the main looper, delayed tasks included, for a while on both the real and the looper's clock. */
    protected static void settle(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        long looperDeadline = SystemClock.uptimeMillis() + millis;
        while (System.currentTimeMillis() < deadline || SystemClock.uptimeMillis() < looperDeadline) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * Like waitUntil, but the main looper's clock moves on (100 ms a turn), so animations and
     * delayed tasks run too.
     */
    protected static void animateUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not reached in time");
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** The threads now running a runnable of the class (the run of one of its inner classes). */
    protected static Set<Thread> runningIn(Class<?> outer) {
        Set<Thread> found = new HashSet<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(outer.getName() + "$") && frame.getMethodName().equals("run")) {
                    found.add(thread.getKey());
                }
            }
        }
        return found;
    }

    /** Waits for a thread running a runnable of the class that is not among the earlier ones, and returns it. */
    protected static Thread newThreadIn(Class<?> outer, Set<Thread> earlier) throws Exception {
        waitUntil(() -> !earlier.containsAll(runningIn(outer)));
        Set<Thread> started = runningIn(outer);
        started.removeAll(earlier);
        return started.iterator().next();
    }

    /** The next activity the app started, or fails. */
    protected Intent nextStarted() throws Exception {
        final Intent[] found = new Intent[1];
        waitUntil(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
        return found[0];
    }

    /** Creates, starts and resumes the activity the intent names, as the platform would. */
    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Installs the Barcode Scanner app on the device: it answers the scan intent. */
    protected static void installBarcodeScanner(Application app) {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(SCAN).addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

    /** The platform's intent for a tag holding a MIME record of the type with the payload. */
    protected static Intent tag(String type, String payload) {
        NdefRecord record = NdefRecord.createMime(type, payload.getBytes(StandardCharsets.UTF_8));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(type)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)});
    }

    /** The visible view showing the text (its clickable parent if it is a label). */
    protected static View viewWithText(View root, String text) {
        View found = find(root, text);
        assertNotNull("no visible view shows " + text, found);
        return found;
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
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

    /**
     * Chooses the country on the splash and logs in with the device, as a first-run user does;
     * returns the screen the login led to (RegisterActivity or CampaignListActivity), not yet started.
     */
    protected Intent chooseCountryAndLogin(int country) throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        View splash = main.getSupportFragmentManager().findFragmentById(R.id.splashFragment).getView();
        int[] buttons = {R.id.btnCountry1, R.id.btnCountry2, R.id.btnCountry3};
        splash.findViewById(buttons[country - 1]).performClick();
        viewWithText(splash, "Login").performClick();
        return nextStarted();
    }

    /**
     * A first-run user of the country logs in and fills the registration form; returns the home
     * screen's intent that registration led to, not yet started.
     */
    protected Intent registerNewUser(int country) throws Exception {
        Intent next = chooseCountryAndLogin(country);
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        RegisterActivity register = launch(RegisterActivity.class, next);
        ((EditText) register.findViewById(R.id.edtFName)).setText("Ada");
        ((EditText) register.findViewById(R.id.edtLName)).setText("Obi");
        register.findViewById(R.id.btnMen).performClick();
        register.findViewById(R.id.btnRegister).performClick();
        Intent home = nextStarted();
        assertEquals(CampaignListActivity.class.getName(), home.getComponent().getClassName());
        return home;
    }

    /** The replacement backend's data file, as it ships. */
    protected static String backendData() throws Exception {
        return new String(Files.readAllBytes(new File(BACKEND_DIR, "backend-data.json").toPath()), StandardCharsets.UTF_8);
    }

    /** Restarts the backend on the given data, with the pictures it ships, and points the app at it. */
    protected void restartBackendOn(String data) throws Exception {
        File copy = File.createTempFile("backend-data", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), data.getBytes(StandardCharsets.UTF_8));
        server.stop();
        System.setProperty("backend.data", copy.getPath());
        System.setProperty("backend.images", new File(BACKEND_DIR, "img").getPath());
        try {
            server = BackendServer.start(0);
        } finally {
            System.clearProperty("backend.data");
            System.clearProperty("backend.images");
        }
        AppSetting.API_URL_BUZZEBEES = server.baseUrl();
    }
}
