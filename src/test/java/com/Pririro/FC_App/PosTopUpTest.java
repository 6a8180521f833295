/*
 * Tops the card up from the POS tab through the payment SDK, run inside Robolectric. Each step
 * clicks a button, takes the intent MainActivity started for a result, builds the SDK screen with
 * it, fills the card form if needed, and feeds the SDK's result back to MainActivity. The
 * saved-card flow checks the stored token as it is added, paid with, changed and deleted. The
 * new-card flow checks that nothing is stored, that a declined status is shown for about three
 * seconds, and that a non-JSON backend reply is reported as failed.
 */
package com.Pririro.FC_App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import com.fenlalio.mobilepaymentssdk.MyPos;
import com.fenlalio.mobilepaymentssdk.PurchaseActivity;
import com.fenlalio.mobilepaymentssdk.StoreCardActivity;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpHandler;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: top the card up with a bank card through the payment SDK (Receive > POS tab). */
public class PosTopUpTest extends AppTestBase {
    /**
     * Two card numbers: PLAIN goes through, and DECLINED comes back with status 21, as the second
     * test asserts.
     */
    private static final String PLAIN = "5555555555554444", DECLINED = "4000000000000002";

    /**
     * Stores a card without a PIN so home opens directly, then goes to Receive and picks the tab
     * at index 1, which must show the POS panel.
     */
    private void openPosTab() {
        storeCard(1, "FC1A2B", "04A1B2C3D4E501", "Kq7Rt2Vx9Lm4Pz8N");
        start();
        waitFor(() -> view(R.id.bottomMenu).isShown());
        view(R.id.nav_receive).performClick();
        ((TabLayout) view(R.id.tabLayout_POS)).getTabAt(1).view.performClick();
        assertTrue(view(R.id.Receive_POS_tab2).isShown());
    }

    /** The SDK screen MainActivity started, checked by class. */
    private Intent started(Class<?> screen) {
        // Consumes the next launch the shadow recorded, so successive calls see successive
        // launches in order.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the SDK screen with the started intent (filling its card form when given) and hands its result back. */
    private Intent runSdk(Class<? extends Activity> screen, Intent request, String pan, String customName) {
        // setup() takes the SDK activity through create, start and resume with the app's request
        // intent, as the system would.
        Activity sdk = Robolectric.buildActivity(screen, request).setup().get();
        // A null pan leaves the form untouched. This is used for token payments, where the SDK
        // finishes without input.
        if (pan != null) {
            ((EditText) sdk.findViewById(com.fenlalio.mobilepaymentssdk.R.id.pan_edt)).setText(pan);
            ((EditText) sdk.findViewById(com.fenlalio.mobilepaymentssdk.R.id.exp_date_edt)).setText("10/31");
            ((EditText) sdk.findViewById(com.fenlalio.mobilepaymentssdk.R.id.cvc_edt)).setText("123");
            ((EditText) sdk.findViewById(com.fenlalio.mobilepaymentssdk.R.id.emboss_name_edt)).setText("IVAN PETROV");
            ((EditText) sdk.findViewById(com.fenlalio.mobilepaymentssdk.R.id.custom_name_edt)).setText(customName);
            // Expiry, CVC and embossed name are fixed, and only the number and custom name vary
            // between calls.
            sdk.findViewById(com.fenlalio.mobilepaymentssdk.R.id.pay_button).performClick();
        }
        // The SDK finishes on its own time, so the result is read only once the screen is
        // finishing.
        waitFor(sdk::isFinishing);
        Intent result = shadowOf(sdk).getResultIntent();
        // Passes the SDK's result code and data back to MainActivity under the original request,
        // which runs the app's result handling.
        shadowOf(activity).receiveResult(request, shadowOf(sdk).getResultCode(), result);
        return result;
    }

    private void toppedUp() {
        // Success shows only as a toast. The reset makes the next toppedUp wait for a fresh toast
        // instead of matching this one.
        waitFor(() -> context.getString(R.string.pay_POS_success).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the dialog click run before the test goes on.
        idle(100);
    }

    @Test
    public void addCardPaysAtOnceThenSavedCardPaysChangesAndIsDeleted() {
        openPosTab();
        view(R.id.btnReceive_POS_new).performClick();
        Intent store = started(StoreCardActivity.class);
        // The store screen gets a 0.05 verification amount, compared within 0.001 because it is a
        // float.
        assertEquals(0.05f, store.getFloatExtra(MyPos.INTENT_EXTRA_VERIFICATION_AMOUNT, 0), 0.001);
        runSdk(StoreCardActivity.class, store, PLAIN, "Salary card");
        // The assertion message prints the token if it lacks the CT prefix.
        String token = SecureStorageManager.getCardToken(context);
        assertTrue(token, token.startsWith("CT"));
        assertEquals(View.GONE, view(R.id.btnReceive_POS_new).getVisibility());
        assertTrue(view(R.id.btnPOS_saved_layout).isShown());
        assertEquals(context.getString(R.string.POS_option11) + " Salary card", text(R.id.btnReceive_POS_saved));

        // added from "new card": the payment follows with the stored token
        Intent pay = started(PurchaseActivity.class);
        // The payment after adding a card uses the token just stored, not card details.
        assertEquals(token, pay.getStringExtra(MyPos.INTENT_EXTRA_CARD_TOKEN));
        runSdk(PurchaseActivity.class, pay, null, null);
        toppedUp();

        // A saved-card payment asks for confirmation, so the purchase launch appears only after
        // confirm().
        view(R.id.btnReceive_POS_saved).performClick();
        confirm();
        Intent again = started(PurchaseActivity.class);
        assertEquals(token, again.getStringExtra(MyPos.INTENT_EXTRA_CARD_TOKEN));
        runSdk(PurchaseActivity.class, again, null, null);
        toppedUp();

        // Changing the card opens the store screen at once, with no dialog.
        view(R.id.card_change_button).performClick();
        runSdk(StoreCardActivity.class, started(StoreCardActivity.class), PLAIN, "Travel card");
        // The new card gets a different token, which replaces the old one.
        assertFalse(token.equals(SecureStorageManager.getCardToken(context)));
        assertEquals(context.getString(R.string.POS_option11) + " Travel card", text(R.id.btnReceive_POS_saved));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());  // a change pays nothing

        // Deleting asks for confirmation. Afterwards the token is null and the new-card button is
        // back.
        view(R.id.card_cancel_button).performClick();
        confirm();
        assertNull(SecureStorageManager.getCardToken(context));
        assertEquals(View.GONE, view(R.id.btnPOS_saved_layout).getVisibility());
        assertTrue(view(R.id.btnReceive_POS_new).isShown());
    }

    @Test
    public void payWithNewCardTopsUpAndFailedPaymentShowsItsStatus() {
        openPosTab();
        EditText amount = view(R.id.input_amount_pos);
        // The field keeps a currency prefix before the first space. Replacing the rest with " ."
        // keeps that prefix but leaves a value that is not a number.
        amount.setText(amount.getText().toString().split(" ")[0] + " .");
        view(R.id.btnReceive_POS).performClick();                 // not a number: nothing is paid
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // The same prefix followed by 25.00 gives a valid amount.
        amount.setText(amount.getText().toString().split(" ")[0] + " 25.00");
        view(R.id.btnReceive_POS).performClick();
        Intent pay = started(PurchaseActivity.class);
        // A new-card payment carries no token extra, so the SDK asks for card details.
        assertFalse(pay.hasExtra(MyPos.INTENT_EXTRA_CARD_TOKEN));
        runSdk(PurchaseActivity.class, pay, PLAIN, "");
        toppedUp();
        assertNull(SecureStorageManager.getCardToken(context));  // paying with a new card stores nothing
        view(R.id.nav_transactions).performClick();
        // The card starts at 150.00; adding the 25.00 paid gives 175.00.
        waitFor(() -> text(R.id.Balance).contains("175.00"));

        view(R.id.nav_receive).performClick();
        view(R.id.btnReceive_POS).performClick();
        // With DECLINED typed in, the SDK result carries status 21, and the app puts it in its
        // failure toast.
        Intent declined = runSdk(PurchaseActivity.class, started(PurchaseActivity.class), DECLINED, "");
        assertEquals(21, declined.getIntExtra(MyPos.INTENT_EXTRA_STATUS, 0));
        assertEquals("Payment Failed: 21", ShadowToast.getTextOfLatestToast());
        // While the failure shows, the button text is empty. After idle(3100) the request label is
        // back.
        assertEquals("", text(R.id.btnReceive_POS));
        idle(3100);
        assertEquals(context.getString(R.string.POS_request_button), text(R.id.btnReceive_POS));

        // the backend's answer to the paid top-up is not JSON: the payment is shown as failed
        HttpHandler backend = stubs.StubServer.backend;
        // Swaps the test server's handler for one that answers 200 with six bytes, exactly the
        // length of "<html>".
        stubs.StubServer.backend = exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        };
        // The SDK payment itself succeeds here, so the failed toast comes only from the backend
        // reply.
        try {
            view(R.id.btnReceive_POS).performClick();
            runSdk(PurchaseActivity.class, started(PurchaseActivity.class), PLAIN, "");
            waitFor(() -> context.getString(R.string.pay_POS_failed).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restores the original handler even if the steps above fail, so later tests get the
            // normal backend.
            stubs.StubServer.backend = backend;
        }
    }
}
