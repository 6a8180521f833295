/*
 * Plays an NFC reader against MyHostApduService. A test opens the Send or Receive page, presses
 * the pay or receive button and builds the service from the intent the app started. It then
 * replays the command sequence in read to extract the NDEF message. The record texts are checked
 * against the stored card's tag, the amount and a SHA-256 checksum. Other checks cover the status
 * after the read, the service stop, out-of-order commands, the no-card case and the manifest's AID
 * registration.
 */
package com.Pririro.FC_App;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.cardemulation.HostApduService;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Pay and receive by phone NFC: the test plays the card reader against the started service. */
public class NfcTest extends AppTestBase {
    /**
     * This AID must equal the aid-filter in the manifest's HCE resource, which the last test
     * checks.
     */
    static final String AID = "D2760000850101";
    static final byte[] SELECT_APP = hex("00A4040007" + AID + "00");
    static final byte[] SELECT_CC = hex("00A4000C02E103");
    static final byte[] SELECT_NDEF = hex("00A4000C02E104");
    /**
     * The service is expected to answer each command with one of these two status words.
     */
    static final byte[] OK = hex("9000"), NOT_FOUND = hex("6A82");

    @Test
    public void payReaderSessionReadsTagAndChecksumThenShowsSuccess() throws Exception {
        MyHostApduService service = startSession(R.id.nav_send, R.id.btnPaySend);
        NdefRecord[] records = read(service).getRecords();
        // The first record is tag|amount, and a payment starts at 0.00.
        assertEquals("FC1A2B|0.00", text(records[0]));
        // The second record is the lowercase hex SHA-256 of the serial followed by the key.
        // Padding to 64 digits keeps any leading zeros.
        byte[] sha = MessageDigest.getInstance("SHA-256")
                .digest("04A1B2C3D4E501Kq7Rt2Vx9Lm4Pz8N".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%064x", new java.math.BigInteger(1, sha)), text(records[1]));

        Application app = (Application) context;
        idle(1100); // the service tells the app one second after the read
        waitFor(() -> context.getString(R.string.pay_card_status1).equals(text(R.id.PaySend_Status)));
        // After the read, the next stopped service recorded on the application must be
        // MyHostApduService.
        assertEquals(MyHostApduService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void receiveCarriesEnteredAmountIntoRecord() {
        storeAndStart();
        view(R.id.nav_receive).performClick();
        TextView amount = view(R.id.input_amount_r);
        // The prefix is taken from the field's current text, so the test does not depend on which
        // currency label it shows.
        String prefix = amount.getText().toString().split(" ")[0];
        // A comma decimal is entered, and the record must carry it as 12.50.
        amount.setText(prefix + " 12,50");
        MyHostApduService service = startSession(0, R.id.btnReceive);
        assertEquals("FC1A2B|" + prefix + " 12.50", text(read(service).getRecords()[0]));
        idle(1100);
        waitFor(() -> context.getString(R.string.pay_card_status1).equals(text(R.id.Receive_info)));
    }

    @Test
    public void switchedCardIsServedWhenTheServiceStartsAgain() {
        // The second card goes into slot 2, while startSession stores the first card in slot 1 and
        // opens it.
        storeCard(2, "FC5E6F", "04A1B2C3D4E503", "Bn6Fg2Wr7Tc9Xe4M");
        MyHostApduService service = startSession(R.id.nav_send, R.id.btnPaySend);
        assertEquals("FC1A2B|0.00", text(read(service).getRecords()[0]));

        // the service stays alive while the user switches to the second card and pays again
        view(R.id.nav_transactions).performClick();
        view(R.id.card_number).performClick();
        LinearLayout list = view(R.id.cards_list_layout);
        // Two cards give four children in the chooser, and child 2 is the second card's row.
        waitFor(() -> list.getChildCount() == 4);
        list.getChildAt(2).performClick();
        waitFor(() -> text(R.id.Hello).equals("Hello, Georgi!"));
        view(R.id.nav_send).performClick();
        idle(3100);
        view(R.id.btnPaySend).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf((Application) context).getNextStartedService()) != null);
        // The running service receives the new start intent directly, and now serves the second
        // card.
        service.onStartCommand(started[0], 0, 2);
        assertEquals("FC5E6F|0.00", text(read(service).getRecords()[0]));
        // killed and started again by the system, with no intent
        service.onStartCommand(null, 0, 3);
        // A start with no intent still serves the second card, but the amount then reads 1.00.
        assertEquals("FC5E6F|1.00", text(read(service).getRecords()[0]));
    }

    @Test
    public void unknownOrOutOfOrderCommandsAreRefusedAndNothingServedWithoutCard() throws Exception {
        MyHostApduService service = startSession(R.id.nav_send, R.id.btnPaySend);
        assertArrayEquals(NOT_FOUND, service.processCommandApdu(hex("00B0000002"), null)); // read before SELECT
        // Selecting the NDEF file before the application is refused too.
        assertArrayEquals(NOT_FOUND, service.processCommandApdu(SELECT_NDEF, null));
        assertArrayEquals(OK, service.processCommandApdu(SELECT_APP, null));
        // Even after a good SELECT, an instruction the service does not handle gets NOT_FOUND.
        assertArrayEquals(NOT_FOUND, service.processCommandApdu(hex("00CA000000"), null));

        // no card stored: the system binds the service and a reader selects it
        SecureStorageManager.clearStoredData(context, 1);
        MyHostApduService bare = Robolectric.buildService(MyHostApduService.class).create().get();
        assertNull(bare.processCommandApdu(SELECT_APP, null));

        // the manifest's HCE entry names the AID group that holds the service's AID
        Intent hce = new Intent(HostApduService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        // Finds the manifest's HCE service by its intent action, then follows its meta-data to the
        // XML resource that lists the AIDs.
        ResolveInfo info = context.getPackageManager().queryIntentServices(hce, PackageManager.GET_META_DATA).get(0);
        assertEquals(MyHostApduService.class.getName(), info.serviceInfo.name);
        XmlResourceParser xml = context.getResources().getXml(
                info.serviceInfo.metaData.getInt(HostApduService.SERVICE_META_DATA));
        String aid = null;
        // Only the first aid-filter element's android:name is kept.
        while (xml.next() != XmlResourceParser.END_DOCUMENT)
            if ("aid-filter".equals(xml.getName()) && aid == null)
                aid = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
        assertEquals(AID, aid);
    }

    private void storeAndStart() {
        storeCard(1, "FC1A2B", "04A1B2C3D4E501", "Kq7Rt2Vx9Lm4Pz8N");
        start();
        waitFor(() -> view(R.id.bottomMenu).isShown());
    }

    /** Opens the page (0: stay), clicks the button and builds the service the app started. */
    private MyHostApduService startSession(int page, int button) {
        // Page 0 skips storing a card and starting the app, for a test that has already opened its
        // page.
        if (page != 0) {
            storeAndStart();
            view(page).performClick();
        }
        view(button).performClick();
        Intent[] started = new Intent[1];
        // Robolectric only records the start. The service is then built from that intent, with
        // onCreate and onStartCommand run using start id 1.
        waitFor(() -> (started[0] = shadowOf((Application) context).getNextStartedService()) != null);
        return Robolectric.buildService(MyHostApduService.class, started[0]).create().startCommand(0, 1).get();
    }

    /** The reader's session: select, capability container, NDEF length, NDEF message. */
    private static NdefMessage read(MyHostApduService s) {
        assertArrayEquals(OK, s.processCommandApdu(SELECT_APP, null));
        assertArrayEquals(OK, s.processCommandApdu(SELECT_CC, null));
        // The capability container is read as 15 bytes, so 17 comes back with the two-byte status
        // word.
        byte[] cc = s.processCommandApdu(hex("00B000000F"), null);
        assertEquals(17, cc.length);
        assertArrayEquals(OK, s.processCommandApdu(SELECT_NDEF, null));
        byte[] len = s.processCommandApdu(hex("00B0000002"), null);
        // The NDEF file's first two bytes hold the message length, big-endian: 0x00 0x2A gives 42.
        int n = ((len[0] & 0xff) << 8) | (len[1] & 0xff);
        // Reads n bytes from offset 2, past the length field. The reply is the message followed by
        // a status word that must be OK.
        byte[] msg = s.processCommandApdu(new byte[] {0, (byte) 0xB0, 0, 2, (byte) n}, null);
        assertArrayEquals(OK, Arrays.copyOfRange(msg, n, n + 2));
        try {
            // A parse failure becomes an assertion error, so the test fails with its cause.
            return new NdefMessage(Arrays.copyOf(msg, n));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(NdefRecord r) {
        byte[] p = r.getPayload();
        // A text record starts with a status byte whose low six bits give the language code's
        // length. For example, 2 means the text starts at byte 3.
        int lang = p[0] & 0x3f;
        return new String(p, 1 + lang, p.length - 1 - lang, StandardCharsets.UTF_8);
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        // Each pair of hex digits becomes one byte, and an odd last digit is ignored.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
