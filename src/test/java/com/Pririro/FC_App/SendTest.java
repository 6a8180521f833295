/*
 * Covers sending money to another card's tag and the card's own QR codes, starting from home at
 * balance 150.00. Send tests open the tag tab and type a tag one key at a time. They wait for the
 * lookup to change the title, set an amount and press send, then read the status text, balance and
 * tag suggestions. Scan tests call onQRCodeScanned directly with a "time|tag|amount" string. The
 * own codes are decoded from the shown bitmaps with ZXing and matched against the expected layout.
 */
package com.Pririro.FC_App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import org.junit.Test;

/** Jobs 6 (send to a tag, QR mode 2) and 8 (own QR codes), from a stored card FC1A2B (balance 150.00). */
public class SendTest extends AppTestBase {
    private AutoCompleteTextView tag() { return view(R.id.input_card_tag); }
    private EditText amount() { return view(R.id.input_amount); }

    private void openHome() {
        openHome("150.00");
    }

    /**
     * The wait needs both the given balance and a visible menu, so a test starts only once home
     * has loaded that balance.
     */
    private void openHome(String balance) {
        storeCard(1, "FC1A2B", "04A1B2C3D4E501", "Kq7Rt2Vx9Lm4Pz8N");
        start();
        waitFor(() -> balanceIs(balance) && view(R.id.bottomMenu).getVisibility() == View.VISIBLE);
    }

    private boolean balanceIs(String value) {
        // Dots are escaped and the value is wrapped in word boundaries; (?s) lets it match across
        // line breaks. For example "50.00" does not match inside "150.00", because there is no
        // boundary between 1 and 5.
        return text(R.id.Balance).matches("(?s).*\\b" + value.replace(".", "\\.") + "\\b.*");
    }

    /** Bottom menu Send, then the "send to a tag" tab. */
    private void openSendToTag() {
        view(R.id.nav_send).performClick();
        ((TabLayout) view(R.id.tabLayout1)).getTabAt(1).view.performClick();
        assertEquals(View.VISIBLE, view(R.id.PaySend_tab2).getVisibility());
    }

    /** Types the text one key at a time, as the keyboard does. */
    private void type(EditText field, String text) {
        // Appending one character at a time fires the text watcher once per key, not once for the
        // whole tag.
        for (char ch : text.toCharArray()) field.append(String.valueOf(ch));
    }

    private void checkTag(String t) {
        type(tag(), t);
        // The title starts as the pay_send_tag_info1 prompt. Any other text means the lookup
        // answered, whether or not the tag was found.
        waitFor(() -> !text(R.id.PaySend_Card_title).equals(context.getString(R.string.pay_send_tag_info1)));
    }

    private static String now() {
        // The current local time in HH:mm:ss is the first field of a scanned code, so a code built
        // with it counts as fresh.
        return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    private String decodeQr(int imageId) throws Exception {
        ImageView image = view(imageId);
        // The QR image is set after a delay, so the bitmap is read only once a BitmapDrawable is
        // in place.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        // Copies every pixel row by row (stride equal to width) into one ARGB array, the form
        // RGBLuminanceSource takes.
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
    }

    private static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex of the SHA-256 of the UTF-8 bytes, two digits per byte, the same form the
        // app's pay code carries.
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void sendToTagMovesMoneyAndSavesTheTag() {
        openHome();
        openSendToTag();
        checkTag("FC3C4D");
        assertTrue(text(R.id.PaySend_Card_title).endsWith("Maria"));
        assertTrue(view(R.id.btnPaySend1).isEnabled());
        // Sending 25 takes 150.00 to 125.00. The tag is then saved as the first suggestion, in
        // "name (tag)" form.
        amount().setText("BGN 25");
        view(R.id.btnPaySend1).performClick();
        waitFor(() -> text(R.id.PaySend_Status1).equals(context.getString(R.string.pay_send_success)));
        assertTrue(balanceIs("125.00"));
        assertEquals("Maria (FC3C4D)", tag().getAdapter().getItem(0));

        // Next start: the saved tag is offered, and choosing it fills the tag and the last amount.
        idle(3500);
        // The activity is destroyed and home reopened at the new balance, so the suggestion has to
        // come from stored data.
        controller.pause().stop().destroy();
        openHome("125.00");
        openSendToTag();
        ListView dropDown = new ListView(context);   // the suggestion list, as its popup shows it
        dropDown.setAdapter(tag().getAdapter());
        // The item click listener is called directly with a ListView holding the field's own
        // adapter, and position 0 is the saved tag.
        tag().getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        assertEquals("FC3C4D", text(R.id.input_card_tag));
        assertEquals("BGN 25", text(R.id.input_amount));
    }

    @Test
    public void amountIsClampedToItsLimitsAndEmptyDisablesSend() {
        openHome();
        openSendToTag();
        checkTag("FC3C4D");
        // Each setText runs the field's watcher, which rewrites the value. 12,345 becomes 12.34,
        // cut rather than rounded to 12.35.
        amount().setText("BGN 500");
        assertEquals("BGN 150.00", text(R.id.input_amount));   // max = balance
        amount().setText("BGN 0.5");
        assertEquals("BGN 1.00", text(R.id.input_amount));     // min 1.00
        amount().setText("BGN 12,345");
        assertEquals("BGN 12.34", text(R.id.input_amount));    // comma as dot, two decimals
        // Clearing the field leaves only the currency prefix and disables send.
        amount().setText("");
        assertFalse(view(R.id.btnPaySend1).isEnabled());
        assertEquals("BGN ", text(R.id.input_amount));
    }

    @Test
    public void unknownTagAndServerRefusalAreShown() {
        openHome();
        openSendToTag();
        checkTag("ZZ9999");
        assertEquals(context.getString(R.string.pay_send_tag_info3), text(R.id.PaySend_Card_title));
        assertFalse(view(R.id.btnPaySend1).isEnabled());

        // The tag is cleared first because type appends to whatever text is already there.
        tag().setText("");
        checkTag("FC3C4D");
        amount().setText("BGN 100");
        view(R.id.btnPaySend1).performClick();
        waitFor(() -> text(R.id.PaySend_Status1).equals(context.getString(R.string.pay_send_success)));
        // 150.00 minus 100 leaves 50.00.
        assertTrue(balanceIs("50.00"));
        idle(3500);
        // the watcher still allows up to the starting balance: the server refuses the second 100
        checkTag("FC3C4D");
        amount().setText("BGN 100");
        view(R.id.btnPaySend1).performClick();
        waitFor(() -> text(R.id.PaySend_Status1).equals(context.getString(R.string.pay_send_failed)));
        // The status first shows the generic failure. After the wait it shows the server's own
        // reason, and the balance is unchanged.
        idle(3500);
        assertEquals("ERR - Insufficient balance", text(R.id.PaySend_Status1));
        assertTrue(balanceIs("50.00"));
    }

    @Test
    public void scannedTagQrFillsTheSendForm() {
        openHome();
        openSendToTag();
        // Taps the end icon of the tag field's layout, the scan button, before the scan result
        // arrives as mode 2.
        view(R.id.input_card_tag_layout).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // Mode 2 is the send-to-tag scan. The text is the current time, the tag and the amount,
        // separated by bars.
        activity.onQRCodeScanned(now() + "|FC3C4D|BGN 7.50", 2);
        waitFor(() -> text(R.id.PaySend_Card_title).endsWith("Maria"));
        assertEquals("FC3C4D", text(R.id.input_card_tag));
        assertEquals("BGN 7.50", text(R.id.input_amount));
        assertEquals(View.VISIBLE, view(R.id.btnPaySend1).getVisibility());

        // A code whose time is five minutes old is refused, and the refusal text ends up in the
        // tag field.
        activity.onQRCodeScanned("10:00:00|FC3C4D|BGN 7.50".replace("10:00:00", LocalTime.now().minusMinutes(5).format(DateTimeFormatter.ofPattern("HH:mm:ss"))), 2);
        // the tag field upper-cases and strips spaces from the message it is given
        assertEquals(context.getString(R.string.link_err2).replace(" ", "").toUpperCase(), text(R.id.input_card_tag));
    }

    @Test
    public void ownQrCodesCarryTheChecksumAndTheAmount() throws Exception {
        openHome();
        view(R.id.nav_send).performClick();
        view(R.id.btnQR_Pay).performClick();
        String pay = decodeQr(R.id.QRPay_img_qr);
        // The pay code is the time, the own tag, and the SHA-256 of the card's two stored strings
        // joined in the order storeCard took them.
        assertTrue(pay, pay.matches("\\d\\d:\\d\\d:\\d\\d\\|FC1A2B\\|"
                + sha256("04A1B2C3D4E501Kq7Rt2Vx9Lm4Pz8N")));
        assertFalse(view(R.id.btnVPOS_QR).isEnabled());

        view(R.id.nav_receive).performClick();
        ((EditText) view(R.id.input_amount_r)).setText("BGN 12.50");
        // The receive code carries the amount typed on the receive tab exactly as entered, prefix
        // included.
        view(R.id.PaySend_rec_icon).performClick();
        String receive = decodeQr(R.id.PaySend_img_qr);
        assertTrue(receive, receive.matches("\\d\\d:\\d\\d:\\d\\d\\|FC1A2B\\|BGN 12.50"));
    }
}
