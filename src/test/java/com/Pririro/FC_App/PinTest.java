/*
 * Drives the PIN screen of a card stored with a PIN. Wrong entries get a retry message until the
 * fifth one locks input, hides the menu and leaves only close. A right entry opens the menu, and
 * coming back after more than 30 seconds in the background asks for the PIN again. Each test runs
 * startAtPin before entering anything.
 */
package com.Pririro.FC_App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;

public class PinTest extends AppTestBase {
    /**
     * The card is stored in slot 1 before start, so the app finds it at launch.
     */
    private void startAtPin() { // FC3C4D has PIN 1234
        storeCard(1, "FC3C4D", "04A1B2C3D4E502", "Hw3Jd8Sk1Qa6Ye5U");
        start();
        waitFor(() -> view(R.id.PIN_layout).getVisibility() == View.VISIBLE);
    }

    /** Types a PIN, waits for the answer. */
    private String enter(String pin) {
        ((TextView) view(R.id.pin_text)).setText("");
        ((EditText) view(R.id.otp_view)).setText(pin);
        // The answer field was cleared just above, so any non-empty text here is the reply to this
        // PIN and not to the one before.
        waitFor(() -> !text(R.id.pin_text).isEmpty());
        return text(R.id.pin_text);
    }

    @Test
    public void fiveWrongPinsLockTheAppWithOnlyAClose() {
        startAtPin();
        // Attempts 1 to 4 (PINs 0001 to 0004) each get the plain retry text. The fifth gets the
        // lock message with the count 5 between its two parts.
        for (int i = 1; i < 5; i++)
            assertEquals("Wrong PIN! " + context.getString(R.string.pin_enterP), enter("000" + i));
        assertEquals(context.getString(R.string.pin_incP_msg1) + 5 + context.getString(R.string.pin_incP_msg2), enter("0005"));
        assertFalse(view(R.id.otp_view).isEnabled());
        assertEquals(View.GONE, view(R.id.bottomMenu).getVisibility());
        view(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rightPinOpensMenuAndIsAskedAgainAfter30sAway() throws Exception {
        startAtPin();
        assertEquals("Wrong PIN! " + context.getString(R.string.pin_enterP), enter("4321"));
        assertEquals(context.getString(R.string.pin_correctP), enter("1234"));
        waitFor(() -> view(R.id.bottomMenu).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.PIN_layout).getVisibility());

        // Stopping and restarting with no delay must leave the PIN layout hidden.
        controller.pause().stop();
        controller.restart().resume(); // back at once: no PIN
        assertEquals(View.GONE, view(R.id.PIN_layout).getVisibility());

        controller.pause().stop();
        Thread.sleep(30100); // the app measures the time away with the wall clock
        controller.restart().resume();
        assertEquals(View.VISIBLE, view(R.id.PIN_layout).getVisibility());
        assertEquals(context.getString(R.string.pin_correctP), enter("1234"));
    }
}
