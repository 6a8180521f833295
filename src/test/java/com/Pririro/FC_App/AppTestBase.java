package com.Pririro.FC_App;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared start-up of the tests: the stand-in server (backend and payment gateway) with its seed data
 * reloaded, a phone with NFC, and MainActivity started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Context context;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Started once per test class; the data it holds is reset before each test below.
     */
    @BeforeClass
    public static void startServer() {
        stubs.StubServer.start();
    }

    @Before
    public void setUpDevice() {
        // Reloads the seed data so that no test sees payments or approvals left by an earlier one.
        stubs.BackendStub.reset();
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /** Stores a linked card in slot index (1..3) as the link job does, and makes it the last used card. */
    protected void storeCard(int index, String tag, String serial, String key) {
        // Serial and tag are stored under the card's key, so reading them back needs getEncKey for
        // the same slot first.
        SecureStorageManager.storeSerialNumber(context, serial, key, index);
        SecureStorageManager.storeTagID(context, tag, key, index);
        SecureStorageManager.storeEncKey(context, key, index);
        SecureStorageManager.storeLastUsedCard(context, index);
    }

    /** Starts MainActivity and lets the splash screen pass. */
    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // 3500 ms of looper time is enough for the splash screen to pass.
        idle(3500);
        return activity;
    }

    /** Runs the main looper (where Volley delivers) for ms of clock time. */
    protected void idle(long ms) {
        // Runs in 100 ms steps, so ms is rounded up: idle(3500) runs 35 steps, and idle(50) still
        // runs one full step.
        for (long t = 0; t < ms; t += 100) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until condition holds, for at most 15 s of real time. */
    protected void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, because server answers arrive on other threads whatever
        // the looper clock says.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idle() only runs tasks that are already due and never moves the clock, so a wait on
            // a delayed post needs idle(ms) before it.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the network threads time to deliver.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        // Fails with an exception if the id is not a TextView or is not in the current layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts that are shown on screen now, one a line. */
    protected String shownTexts() {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) return;
        // Unlike AppStart.print, empty texts are kept as blank lines and line breaks are kept.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
