/*
 * Drives the payment SDK's screens and IPC commands the way a calling app would. Each screen is
 * opened with an Intent built from alternating extra-name and value pairs. The card form is filled
 * and submitted, and the test waits for the activity to finish and reads the extras of its result
 * Intent. The IPC commands are sent directly. Their listener callbacks store into an
 * AtomicReference that the test polls until it is set. Every test begins from start() in the
 * @Before method. Reinitialising MyPos or swapping the gateway handler in stubs.StubServer happens
 * inside the test that needs it.
 */
package com.fenlalio.mobilepaymentssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.Pririro.FC_App.AppTestBase;
import com.sun.net.httpserver.HttpHandler;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The SDK's screens and calls, each started as a caller starts it, against the gateway stand-in. */
public class SdkTest extends AppTestBase {
    /**
     * Card numbers whose outcomes the tests assert: PLAIN is stored as a Mastercard ending 4444
     * and pays normally. TDS makes the purchase form start Secure3DActivity. DECLINED comes back
     * declined with sub-status 05, and EXPIRED with sub-status 33.
     */
    private static final String PLAIN = "5555555555554444", TDS = "4111111111111111", DECLINED = "4000000000000002", EXPIRED = "4000000000000069";

    /**
     * Runs before each test, so every test starts with the SDK initialised from the app's
     * configuration; a later MyPos.init inside a test changes it from that point on.
     */
    @Before
    public void initSdkAsTheAppDoes() {
        start();  // MainActivity.onCreate inits MyPos with the app's configuration
    }

    /**
     * Builds an explicit Intent from extras given as alternating name and value pairs, then runs
     * the activity from create through resume with Robolectric. The value's type picks the
     * putExtra overload, and anything that is not a String, Float or Boolean is cast to an
     * ArrayList of CartItem. An odd number of arguments therefore fails with an index error, and a
     * value of another type fails the cast.
     */
    private <A extends Activity> A open(Class<A> screen, Object... extras) {
        Intent intent = new Intent(context, screen);
        for (int i = 0; i < extras.length; i += 2) {
            // Amounts must be passed as float literals such as 20f; a double like 20.0 falls
            // through to the list branch and fails the cast.
            Object v = extras[i + 1];
            if (v instanceof String) intent.putExtra((String) extras[i], (String) v);
            else if (v instanceof Float) intent.putExtra((String) extras[i], (float) (Float) v);
            else if (v instanceof Boolean) intent.putExtra((String) extras[i], (boolean) (Boolean) v);
            else intent.putParcelableArrayListExtra((String) extras[i], (ArrayList<CartItem>) v);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Types the four card fields plus a fixed custom name and clicks pay without waiting, so the
     * caller decides whether to wait for a result or inspect toasts and started activities.
     * setText replaces the earlier text, so the same form can be filled again.
     */
    private void fill(Activity form, String pan, String exp, String cvc, String name) {
        ((EditText) form.findViewById(R.id.pan_edt)).setText(pan);
        ((EditText) form.findViewById(R.id.exp_date_edt)).setText(exp);
        ((EditText) form.findViewById(R.id.cvc_edt)).setText(cvc);
        ((EditText) form.findViewById(R.id.emboss_name_edt)).setText(name);
        ((EditText) form.findViewById(R.id.custom_name_edt)).setText("Main card");
        form.findViewById(R.id.pay_button).performClick();
    }

    /**
     * Waits until the screen calls finish, then requires RESULT_OK. Declines and errors are read
     * from the status extra of this OK result, not from the result code.
     */
    private Intent result(Activity screen) {
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    /**
     * A single line with quantity 1, so the price is the whole purchase amount; cart(12f)
     * reappears as amount 12 in the Secure3DActivity Intent.
     */
    private static ArrayList<CartItem> cart(float price) {
        ArrayList<CartItem> items = new ArrayList<>();
        items.add(new CartItem("FC1A2B", 1, price));
        return items;
    }

    private static String order() {
        return "O" + System.nanoTime();
    }

    /**
     * A fresh order ID and a fixed expiry, CVC and name, so only the card number decides the
     * outcome.
     */
    private Intent purchaseByCard(String pan, float price) {
        PurchaseActivity form = open(PurchaseActivity.class, MyPos.INTENT_EXTRA_CART_ITEMS, cart(price), MyPos.INTENT_EXTRA_ORDER_ID, order());
        fill(form, pan, "12/30", "123", "IVAN PETROV");
        return result(form);
    }

    /**
     * Sends an empty order ID, so only the reference and the amount decide the result.
     */
    private Intent refund(String ref, float amount) {
        return result(open(RefundActivity.class, MyPos.INTENT_EXTRA_TRANSACTION_REFERENCE, ref, MyPos.INTENT_EXTRA_AMOUNT, amount, MyPos.INTENT_EXTRA_ORDER_ID, ""));
    }

    /**
     * Packs either callback into one int array. Success gives {state, 1 if an end date came back
     * else 0}. An error code e gives the single element -100 + e, so error 5 gives -95 and error
     * -6 gives -106. Callers compare index 0.
     */
    private int[] preAuthStatus(String orderId) {
        AtomicReference<int[]> out = new AtomicReference<>();
        IPCPreAuthStatus status = new IPCPreAuthStatus();
        status.setOrderId(orderId);
        status.setOnCommandCompleteListener(new IPCPreAuthStatus.OnCommandCompleteListener() {
            public void onCommandCompleted(int state, String endDate) { out.set(new int[] {state, endDate.isEmpty() ? 0 : 1}); }
            public void onError(int errorCode) { out.set(new int[] {-100 + errorCode}); }
        });
        // The listener may run after sendRequest returns, so the reference is polled until either
        // callback has stored something.
        status.sendRequest();
        waitFor(() -> out.get() != null);
        return out.get();
    }

    /**
     * Returns the reference the callback reports, or "error " plus the code, so one string
     * comparison covers both outcomes.
     */
    private String reversal(String ref) {
        AtomicReference<String> out = new AtomicReference<>();
        IPCReversal reversal = new IPCReversal();
        reversal.setTransactionRef(ref);
        reversal.setOnCommandCompleteListener(new IPCReversal.OnCommandCompleteListener() {
            public void onCommandComplete(String transactionRef) { out.set(transactionRef); }
            public void onError(int errorCode) { out.set("error " + errorCode); }
        });
        reversal.sendRequest();
        waitFor(() -> out.get() != null);
        return out.get();
    }

    @Test
    public void storeCardThenPurchaseWithTokenAndRefundUpToTheAmount() {
        StoreCardActivity store = open(StoreCardActivity.class, MyPos.INTENT_EXTRA_VERIFICATION_AMOUNT, 0.05f, MyPos.INTENT_EXTRA_AUTO_REVERSE, true);
        fill(store, PLAIN, "12/30", "123", "IVAN PETROV");
        Intent stored = result(store);
        // -99 is only the default for a missing status extra, so a result without a status fails
        // rather than passing as 0.
        assertEquals(0, stored.getIntExtra(MyPos.INTENT_EXTRA_STATUS, -99));
        StoredCardModel card = stored.getParcelableExtra(MyPos.INTENT_EXTRA_STORED_CARD);
        assertEquals("4444", card.getCardPanLastDigits());
        assertEquals("Mastercard", card.getCardType());
        assertEquals("Main card", card.getCardCustomName());
        assertTrue(card.getCardToken().startsWith("CT"));

        Intent paid = result(open(PurchaseActivity.class, MyPos.INTENT_EXTRA_CART_ITEMS, cart(10f), MyPos.INTENT_EXTRA_ORDER_ID, order(),
                MyPos.INTENT_EXTRA_CARD_TOKEN, card.getCardToken()));
        assertEquals(0, paid.getIntExtra(MyPos.INTENT_EXTRA_STATUS, -99));
        String ref = paid.getStringExtra(MyPos.INTENT_EXTRA_TRANSACTION_REFERENCE);

        Intent refunded = refund(ref, 4f);
        assertEquals(0, refunded.getIntExtra(MyPos.INTENT_EXTRA_STATUS, -99));
        assertEquals(4f, refunded.getFloatExtra(MyPos.INTENT_EXTRA_AMOUNT, 0), 0.001);
        assertEquals("BGN", refunded.getStringExtra(MyPos.INTENT_EXTRA_CURRENCY));
        // 10 paid minus 4 refunded leaves 6, so 6.5 is refused with STATUS_ERROR_WRONG_AMOUNT, and
        // exactly 6 succeeds next.
        assertEquals(MyPos.STATUS_ERROR_WRONG_AMOUNT, refund(ref, 6.5f).getIntExtra(MyPos.INTENT_EXTRA_STATUS, -99));
        assertEquals(0, refund(ref, 6f).getIntExtra(MyPos.INTENT_EXTRA_STATUS, -99));
    }

    @Test
    public void purchaseByCardThenReversal() {
        Intent paid = purchaseByCard(PLAIN, 7.5f);
        assertEquals(0, paid.getIntExtra(MyPos.INTENT_EXTRA_STATUS, -99));
        String ref = paid.getStringExtra(MyPos.INTENT_EXTRA_TRANSACTION_REFERENCE);
        assertEquals(ref, reversal(ref));
        assertEquals("error 5", reversal(ref));  // already reversed: unknown reference
        // The refund screen reports through its status extra the same code 5 that the second
        // reversal gave through onError.
        assertEquals(5, refund(ref, 1f).getIntExtra(MyPos.INTENT_EXTRA_STATUS, -99));
    }

    @Test
    public void preAuthorizationCompletionCancellationAndStatus() {
        String first = order(), second = order();
        for (String id : new String[] {first, second}) {
            PreAuthorizationActivity form = open(PreAuthorizationActivity.class, MyPos.INTENT_EXTRA_AMOUNT, 20f, MyPos.INTENT_EXTRA_ORDER_ID, id);
            fill(form, PLAIN, "12/30", "123", "IVAN PETROV");
            Intent held = result(form);
            assertEquals(0, held.getIntExtra(MyPos.INTENT_EXTRA_STATUS, -99));
            assertEquals(id, held.getStringExtra(MyPos.INTENT_EXTRA_ORDER_ID));
        }
        int[] pending = preAuthStatus(first);
        assertEquals(MyPos.PREAUTHORIZATION_PENDING, pending[0]);
        assertEquals(1, pending[1]);  // with its expiry date

        Intent completed = result(open(PreAuthCompleteOrCancelActivity.class, MyPos.INTENT_EXTRA_ORDER_ID, first, MyPos.INTENT_EXTRA_AMOUNT, 15f));
        assertEquals(0, completed.getIntExtra(MyPos.INTENT_EXTRA_STATUS, -99));
        assertEquals(15f, completed.getFloatExtra(MyPos.INTENT_EXTRA_AMOUNT, 0), 0.001);
        assertEquals(MyPos.PREAUTHORIZATION_CAPTURED, preAuthStatus(first)[0]);

        // The same activity cancels instead of completing when the cancellation flag is true, and
        // no amount is passed.
        Intent cancelled = result(open(PreAuthCompleteOrCancelActivity.class, MyPos.INTENT_EXTRA_ORDER_ID, second, MyPos.INTENT_EXTRA_IS_PRE_AUTH_CANCELLATION, true));
        assertEquals(0, cancelled.getIntExtra(MyPos.INTENT_EXTRA_STATUS, -99));
        assertEquals(MyPos.PREAUTHORIZATION_CANCELLED, preAuthStatus(second)[0]);
        // a cancelled pre-authorization can't be completed; an unknown order is refused
        assertEquals(MyPos.STATUS_ERROR_TRANSACTION_NOT_PERMITTED, result(open(PreAuthCompleteOrCancelActivity.class,
                MyPos.INTENT_EXTRA_ORDER_ID, second, MyPos.INTENT_EXTRA_AMOUNT, 5f)).getIntExtra(MyPos.INTENT_EXTRA_STATUS, -99));
        // -100 + 5 is how preAuthStatus encodes onError(5) for an order the gateway does not know.
        assertEquals(-100 + 5, preAuthStatus("NO-SUCH-ORDER")[0]);
    }

    @Test
    public void threeDSecureCardGoesThroughSecure3DActivity() {
        PurchaseActivity form = open(PurchaseActivity.class, MyPos.INTENT_EXTRA_CART_ITEMS, cart(12f), MyPos.INTENT_EXTRA_ORDER_ID, order());
        fill(form, TDS, "11/29", "321", "IVAN PETROV");
        waitFor(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Secure3DActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(TDS, started.getStringExtra(Secure3DActivity.INTENT_TRANSFER_CARD_PAN));
        // The expiry "11/29" is passed on without its slash, and the BIN is the PAN's first six
        // digits.
        assertEquals("1129", started.getStringExtra(Secure3DActivity.INTENT_TRANSFER_EXP_DATE));
        assertEquals("411111", started.getStringExtra(Secure3DActivity.INTENT_TRANSFER_BIN));
        assertEquals(12f, started.getFloatExtra(Secure3DActivity.INTENT_TRANSFER_AMOUNT, 0), 0.001);

        // a cancelled check leaves the form open and sends nothing
        shadowOf(form).receiveResult(started, Activity.RESULT_CANCELED, null);
        // Lets queued main-thread work run, so a finish or a button change caused by the cancelled
        // result would show before the checks.
        idle(500);
        assertFalse(form.isFinishing());
        assertTrue(form.findViewById(R.id.pay_button).isEnabled());

        // A second press must start a fresh check, which shows the cancel left the form usable.
        form.findViewById(R.id.pay_button).performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        Intent again = shadowOf(form).getNextStartedActivityForResult().intent;
        // A successful check result: status 0 plus the values Secure3DActivity returns. The test
        // only checks the purchase that follows, not how these values are used.
        Intent tds = new Intent().putExtra(Secure3DActivity.INTENT_TRANSFER_STATUS, 0).putExtra(Secure3DActivity.INTENT_TRANSFER_AVV, "AAABBZlXiQAAAAAAAAAAAAAAAAA=")
                .putExtra(Secure3DActivity.INTENT_TRANSFER_ECI, "05").putExtra(Secure3DActivity.INTENT_TRANSFER_XID, "MDAwMDAwMDAwMDAwMDAwMDAwMDE=")
                .putExtra(Secure3DActivity.INTENT_TRANSFER_PROGRAM_PROTOCOL, "2").putExtra(Secure3DActivity.INTENT_TRANSFER_DS_TRANSACTION_ID, "f25084f0-5b16-4c0a-ae5d-b24808a95e4b");
        shadowOf(form).receiveResult(again, Activity.RESULT_OK, tds);
        Intent paid = result(form);
        assertEquals(0, paid.getIntExtra(MyPos.INTENT_EXTRA_STATUS, -99));
        assertTrue(paid.getStringExtra(MyPos.INTENT_EXTRA_TRANSACTION_REFERENCE).startsWith("TRN"));
    }

    /**
     * Expects each decline to return its sub-status and localized message, with the same message
     * also shown as a toast.
     */
    @Test
    public void declinesComeBackWithTheirSubStatusMessage() {
        Intent declined = purchaseByCard(DECLINED, 5f);
        assertEquals(MyPos.TRANSACTION_DECLINED, declined.getIntExtra(MyPos.INTENT_EXTRA_STATUS, -99));
        assertEquals("05", declined.getStringExtra(MyPos.INTENT_EXTRA_SUB_STATUS));
        String message = context.getString(R.string.your_payment_was_declined_please_ensure_your_card_information_is_correct_or_contact_your_card_issuer_for_assistance);
        assertEquals(message, declined.getStringExtra(MyPos.INTENT_EXTRA_SUB_STATUS_LOCALIZED_MESSAGE));
        // Idles before reading the toast so that any posted toast work has run.
        idle(100);
        assertEquals(message, ShadowToast.getTextOfLatestToast());

        Intent expired = purchaseByCard(EXPIRED, 5f);
        assertEquals("33", expired.getStringExtra(MyPos.INTENT_EXTRA_SUB_STATUS));
        assertEquals(context.getString(R.string.the_card_provided_has_expired_please_use_a_valid_card_or_try_to_pay_with_another_card),
                expired.getStringExtra(MyPos.INTENT_EXTRA_SUB_STATUS_LOCALIZED_MESSAGE));

        // Without auto-reverse, storing the EXPIRED card is declined with the same status as a
        // purchase.
        StoreCardActivity store = open(StoreCardActivity.class, MyPos.INTENT_EXTRA_VERIFICATION_AMOUNT, 0.05f);
        fill(store, EXPIRED, "12/30", "123", "IVAN PETROV");
        assertEquals(MyPos.TRANSACTION_DECLINED, result(store).getIntExtra(MyPos.INTENT_EXTRA_STATUS, -99));
    }

    @Test
    public void storeCardWithoutAmountIsSentAndCardUpdateWithoutVerificationIsRefused() {
        AtomicReference<String> out = new AtomicReference<>();
        IPCStoreCard store = new IPCStoreCard();
        store.setCardType(IPCProtocol.CARD_TYPE_MASTERCARD);
        store.setPan(PLAIN);
        store.setCardHolderName("IVAN PETROV");
        store.setCustomName("Main card");
        store.setExpDate("3012");
        store.setCVC("123");
        store.setECI(IPCProtocol.DEFAULT_ECI_MASTERCARD);
        store.setCurrency("BGN");
        store.setAmount(null);  // optional: verification without an amount
        store.setOnCommandCompleteListener(new IPCStoreCard.OnCommandCompleteListener() {
            public void onCommandComplete(String cardToken, String trnRef) { out.set(cardToken); }
            public void onError(int errorCode) { out.set("error " + errorCode); }
        });
        store.sendRequest();
        waitFor(() -> out.get() != null);
        // The actual value is the assertion message, so a failure shows the "error N" text.
        assertTrue(out.get(), out.get().startsWith("CT"));

        IPCStoredCardUpdate update = new IPCStoredCardUpdate();
        update.setCardVerification(null);
        update.setOnCommandCompleteListener(new IPCStoredCardUpdate.OnCommandCompleteListener() {
            public void onCommandComplete(String cardToken) { out.set(cardToken); }
            public void onError(int errorCode) { out.set("error " + errorCode); }
        });
        update.sendRequest();
        // No wait here: out still holds the token from the store step, so the invalid-parameters
        // error must already be reported when sendRequest returns, or the comparison fails.
        assertEquals("error " + MyPos.STATUS_INTERNAL_INVALID_PARAMS, out.get());
    }

    @Test
    public void invalidCardDataIsNotSent() {
        PurchaseActivity form = open(PurchaseActivity.class, MyPos.INTENT_EXTRA_CART_ITEMS, cart(5f), MyPos.INTENT_EXTRA_ORDER_ID, order());
        // The first PAN is PLAIN with its last digit changed. The two expiries are a past one and
        // one with month 13. The CVC has two digits and the name is blank.
        String[][] cases = {
                {"5555555555554445", "12/30", "123", "IVAN", "invalid_card_number"},
                {PLAIN, "01/20", "123", "IVAN", "invalid_exp_date"},
                {PLAIN, "13/30", "123", "IVAN", "invalid_exp_date"},
                {PLAIN, "12/30", "12", "IVAN", "invalid_cvc"},
                {PLAIN, "12/30", "123", " ", "invalid_cardholder_name"}};
        for (String[] c : cases) {
            fill(form, c[0], c[1], c[2], c[3]);
            idle(300);
            // Looks the resource up by name; a misspelt name gives id 0, and getString then
            // throws.
            int id = context.getResources().getIdentifier(c[4], "string", context.getPackageName());
            // The resource name is the assertion message, so a failure says which case broke.
            assertEquals(c[4], context.getString(id), ShadowToast.getTextOfLatestToast());
            assertFalse(form.isFinishing());
            assertTrue(form.findViewById(R.id.pay_button).isEnabled());
        }
    }

    @Test
    public void missingExtrasAndUninitializedSdkGiveMinusSix() {
        assertEquals(-6, result(open(PurchaseActivity.class, MyPos.INTENT_EXTRA_ORDER_ID, order())).getIntExtra(MyPos.INTENT_EXTRA_STATUS, 0));
        assertEquals(-6, result(open(PreAuthorizationActivity.class, MyPos.INTENT_EXTRA_ORDER_ID, order())).getIntExtra(MyPos.INTENT_EXTRA_STATUS, 0));
        assertEquals(-6, result(open(PreAuthCompleteOrCancelActivity.class, MyPos.INTENT_EXTRA_ORDER_ID, order())).getIntExtra(MyPos.INTENT_EXTRA_STATUS, 0));
        assertEquals(-6, result(open(RefundActivity.class, MyPos.INTENT_EXTRA_AMOUNT, 1f)).getIntExtra(MyPos.INTENT_EXTRA_STATUS, 0));

        MyPos.getInstance().init("e30=", "BGN", false);  // a configuration without keys
        // Opened after the keyless init, with no extras at all.
        assertEquals(-6, result(open(StoreCardActivity.class)).getIntExtra(MyPos.INTENT_EXTRA_STATUS, 0));
        assertEquals(-6, result(open(PurchaseActivity.class, MyPos.INTENT_EXTRA_CART_ITEMS, cart(1f), MyPos.INTENT_EXTRA_ORDER_ID, order()))
                .getIntExtra(MyPos.INTENT_EXTRA_STATUS, 0));
        // -100 - 6 is preAuthStatus's encoding of onError(-6).
        assertEquals(-100 - 6, preAuthStatus("O1")[0]);
    }

    @Test
    public void answersWithoutAValidSignatureAreRejected() throws Exception {
        // Saves the current handler so the finally block restores it even when an assertion fails.
        HttpHandler gateway = stubs.StubServer.gateway;
        try {
            stubs.StubServer.gateway = exchange -> {
                // The reply reports success and a reference; the SDK is expected to reject it
                // because of its Signature field.
                byte[] body = "{\"Status\":\"0\",\"StatusMsg\":\"Success\",\"IPC_Trnref\":\"TRN1\",\"Signature\":\"AAAA\"}".getBytes(StandardCharsets.UTF_8);
                // The length given is the UTF-8 byte count of the body, which sendResponseHeaders
                // needs as the exact count.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            };
            assertEquals("error -5", reversal("TRN1"));
            assertEquals(-5, refund("TRN1", 1f).getIntExtra(MyPos.INTENT_EXTRA_STATUS, 0));
        } finally {
            stubs.StubServer.gateway = gateway;
        }
        // a request signed with another client key is declined by the gateway with Status 2
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        // getEncoded on an RSA private key gives its PKCS#8 form, which is Base64-encoded here and
        // passed to init as the client key.
        String otherKey = Base64.getEncoder().encodeToString(rsa.generateKeyPair().getPrivate().getEncoded());
        // Passes the current myPOS public key again, so only the client's signing key changes.
        MyPos.getInstance().init("100001", "40000000001", "BGN", otherKey, MyPos.getInstance().getMyPOSPublicKey(), false);
        assertEquals("error " + MyPos.STATUS_ERROR_SIGNATURE_FAILED, reversal("TRN1"));
    }
}
