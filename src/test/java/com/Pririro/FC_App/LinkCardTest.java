/*
 * Covers linking a card by QR text or by an NFC NDEF tag, refusing bad or unknown tags, the
 * three-slot card chooser, adding a second card and dropping stored cards the server rejects.
 * Tests start the app with nothing stored or with cards placed by storeCard. They then read
 * SecureStorageManager to check what was saved and which slot is marked last used. ndefIntent
 * builds a framework Tag backed by a dynamic proxy, so the activity reads its message as it would
 * from a real tag.
 */
package com.Pririro.FC_App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.google.android.material.tabs.TabLayout;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class LinkCardTest extends AppTestBase {
    private void scanQr(String text) {
        ((TabLayout) view(R.id.tabLayoutLink)).getTabAt(1).select();
        view(R.id.QRcode).performClick();
        activity.onQRCodeScanned(text, 1);
    }

    private void awaitHome(String greeting) {
        // Both checks are needed: the menu shows that home is open, and the greeting shows which
        // card it opened.
        waitFor(() -> view(R.id.bottomMenu).getVisibility() == View.VISIBLE && text(R.id.Hello).equals(greeting));
    }

    @Test
    public void linkByQrStoresKeysEncryptedAndOpensHome() {
        start();
        scanQr("FC7G8H");
        awaitHome("Hello, Elena!");
        assertEquals(1, SecureStorageManager.getCardCount(context));
        String key = SecureStorageManager.getEncKey(context, 1);
        assertEquals(16, key.length());
        assertEquals("FC7G8H", SecureStorageManager.getTagID(context, key, 1));
        assertEquals("04A1B2C3D4E504", SecureStorageManager.getSerialNumber(context, key, 1));
        String stored = context.getSharedPreferences("MyPrefs", 0).getAll().toString();
        // The raw preferences must contain none of the tag, the serial or the key verbatim.
        assertFalse(stored, stored.contains("FC7G8H") || stored.contains("04A1B2C3D4E504") || stored.contains(key));
    }

    @Test
    public void linkByNfcTagReadsRecordAndChipSerial() {
        start();
        NdefMessage message = new NdefMessage(NdefRecord.createMime("text/plain", "FC7G8H".getBytes(StandardCharsets.UTF_8)));
        // The serial asserted below comes from these id bytes, while the NDEF record carries only
        // the tag text.
        byte[] chipId = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, 0x04};
        // newIntent hands the tag to the running activity as foreground dispatch would.
        controller.newIntent(ndefIntent(chipId, message));
        awaitHome("Hello, Elena!");
        String key = SecureStorageManager.getEncKey(context, 1);
        assertEquals("04A1B2C3D4E504", SecureStorageManager.getSerialNumber(context, key, 1));
    }

    @Test
    public void badQrTextAndUnknownTagAreRefused() {
        start();
        // Text that is too short is refused locally with link_err1. The well-formed unknown tag
        // after it is refused only once the server replies.
        scanQr("FC7G");
        assertEquals(context.getString(R.string.link_err1), text(R.id.LinkStatus));
        scanQr("ZZ9Z9Z");
        waitFor(() -> text(R.id.LinkStatus).contains("Unknown card tag"));
        // Neither refusal stores a card.
        assertEquals(0, SecureStorageManager.getCardCount(context));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi") // a phone's screen, where the rows fit
    public void switchCardsAndNoAddingBeyondThree() {
        storeCard(1, "FC3C4D", "04A1B2C3D4E502", "Hw3Jd8Sk1Qa6Ye5U");
        storeCard(2, "FC5E6F", "04A1B2C3D4E503", "Bn6Fg2Wr7Tc9Xe4M");
        storeCard(3, "FC1A2B", "04A1B2C3D4E501", "Kq7Rt2Vx9Lm4Pz8N");
        start();
        awaitHome("Hello, Ivan!");
        view(R.id.card_number).performClick();
        LinearLayout list = view(R.id.cards_list_layout);
        // The chooser holds two child views per card, so six means all three cards are drawn.
        // Child 2 is the second card's row.
        waitFor(() -> list.getChildCount() == 6);
        // With all three slots taken the add picture is hidden, so a fourth card cannot be
        // started.
        assertEquals(View.GONE, view(R.id.add_card_pic).getVisibility());
        // opened from Home, the chooser is the page drawn last at the row's place, and takes the finger
        View row = list.getChildAt(2); // FC5E6F: inactive and locked
        // The touch point is the row's centre in window coordinates, shifted into the page
        // container's frame. The last shown page whose hit rect contains it is the one drawn on
        // top.
        int[] at = new int[2];
        row.getLocationInWindow(at);
        int x = at[0] + row.getWidth() / 2, y = at[1] + row.getHeight() / 2;
        ViewGroup pages = view(R.id.fragmentContainer);
        pages.getLocationInWindow(at);
        Rect hit = new Rect();
        View top = null;
        for (int i = 0; i < pages.getChildCount(); i++) {
            pages.getChildAt(i).getHitRect(hit);
            if (pages.getChildAt(i).isShown() && hit.contains(x - at[0], y - at[1])) top = pages.getChildAt(i);
        }
        assertEquals(R.id.choose_card_layout, top.getId());
        assertNotNull(top.getBackground());
        long now = SystemClock.uptimeMillis();
        // A real down/up pair sent through the activity, rather than performClick, shows the touch
        // reaches the row and not a page below it.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        awaitHome("Hello, Georgi!");
        // Picking the second row moves the last-used marker to slot 2.
        assertEquals(2, SecureStorageManager.getLastUsedCard(context));
        assertTrue(text(R.id.card_number).contains("FC5E6F"));
        assertEquals(context.getString(R.string.home_Disabled) + ", " + context.getString(R.string.home_Private),
                view(R.id.card_status).getTooltipText().toString());
    }

    @Test
    public void addSecondCardFromTheChooser() {
        storeCard(1, "FC1A2B", "04A1B2C3D4E501", "Kq7Rt2Vx9Lm4Pz8N");
        start();
        awaitHome("Hello, Ivan!");
        view(R.id.card_number).performClick();
        view(R.id.add_card_pic).performClick();
        assertEquals(View.VISIBLE, view(R.id.GetCard).getVisibility());
        scanQr("FC7G8H");
        awaitHome("Hello, Elena!");
        assertEquals(2, SecureStorageManager.getCardCount(context));
        assertEquals(2, SecureStorageManager.getLastUsedCard(context));
    }

    @Test
    public void staleStoredCardsAreClearedAndTheOtherStillOpens() {
        storeCard(1, "FC9Z9Z", "04FFFFFFFFFFFF", "Ab1Cd2Ef3Gh4Ij5K"); // the server no longer lists it
        storeCard(2, "FC1A2B", "04A1B2C3D4E502", "Hw3Jd8Sk1Qa6Ye5U"); // nor this one: its chk fails
        storeCard(3, "FC1A2B", "04A1B2C3D4E501", "Kq7Rt2Vx9Lm4Pz8N");
        // With -1, no card is marked last used, so the app lists the cards instead of opening one.
        SecureStorageManager.storeLastUsedCard(context, -1);
        start();
        LinearLayout list = view(R.id.cards_list_layout);
        // Only one stored card survives the server checks. It is read back from slot 1 below, and
        // the list shows its two views.
        waitFor(() -> list.getChildCount() == 2 && SecureStorageManager.getCardCount(context) == 1);
        // The extra 500 ms lets remaining replies settle before storage is read.
        idle(500);
        assertEquals("FC1A2B", SecureStorageManager.getTagID(context, SecureStorageManager.getEncKey(context, 1), 1));
        list.getChildAt(0).performClick();
        awaitHome("Hello, Ivan!");
    }

    /** What foreground dispatch delivers for an NDEF tag; its tag service serves the message. */
    static Intent ndefIntent(byte[] id, NdefMessage message) {
        // The proxy answers the framework's tag service calls. It serves the message on read and
        // reports the tag as NDEF, present and up to date. Any other call gets false, 0 or null by
        // return type.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "ndefRead": return message;
                        case "isNdef": case "isPresent": case "isTagUpToDate": return true;
                        // Returning null where boolean or int is expected would fail on unboxing,
                        // so those two types get explicit defaults.
                        default: return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
                    }
                });
        // This bundle gives the NDEF technology its extras under the framework's own key names.
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 128);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        // The id array is both the tag's id and the value EXTRA_ID carries.
        Tag tag = new Tag(id, new int[]{6 /* NDEF */}, new Bundle[]{ndef}, 1, 1L, service);
        // Robolectric's connect() does not mark it connected as the platform's does
        ReflectionHelpers.callInstanceMethod(tag, "setConnectedTechnology", ClassParameter.from(int.class, 6));
        // The intent carries the tag, its id and the parsed messages, as an ACTION_NDEF_DISCOVERED
        // delivery does.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, id).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
    }
}
