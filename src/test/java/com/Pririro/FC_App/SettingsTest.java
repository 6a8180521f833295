/*
 * Tests the settings page of a stored card: loading and validating fields, setting a PIN and
 * confirming it on later saves, unlinking, switching language, and the help dialog for each
 * screen. Most tests change fields, press save, then check either a field error or the "Settings
 * saved" toast and button label. The PIN test also listens on the app's Volley queue, reads the
 * edit_account request body and decrypts the PIN in it.
 */
package com.Pririro.FC_App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {
    private void openSettings() {
        storeCard(1, "FC1A2B", "04A1B2C3D4E501", "Kq7Rt2Vx9Lm4Pz8N");
        start();
        waitFor(() -> view(R.id.bottomMenu).getVisibility() == View.VISIBLE);
        view(R.id.nav_settings).performClick();
        assertEquals(View.VISIBLE, view(R.id.MenuSettings).getVisibility());
    }

    private void save() {
        // Toasts are reset before each save so awaitSaved cannot match a toast from an earlier
        // save.
        ShadowToast.reset();
        view(R.id.btnSaveSettings).performClick();
    }

    private void awaitSaved() {
        waitFor(() -> "Settings saved".equals(ShadowToast.getTextOfLatestToast()));
        // A finished save also switches the button label to msg_saved.
        assertEquals(context.getString(R.string.msg_saved), text(R.id.btnSaveSettings));
    }

    @Test
    public void loadValidateAndSave() {
        openSettings();
        EditText name = view(R.id.editName), phone = view(R.id.editPhone), max = view(R.id.editMaxAmount), pin = view(R.id.editPIN);
        assertEquals("Ivan", name.getText().toString());
        assertEquals("+359888111222", phone.getText().toString());
        // The maximum is shown with the number before the currency, "50.00 BGN".
        assertEquals("50.00 BGN", max.getText().toString());
        assertEquals("FC1A2B", text(R.id.own_card_tag));

        // Each step fixes the field that just failed and checks the next one: name, phone,
        // maximum, then PIN.
        name.setText(" ");
        save();
        assertEquals(context.getString(R.string.check_name_err), name.getError());
        name.setText("Ivo");
        // A number without the international prefix is refused.
        phone.setText("0888111222");
        save();
        assertEquals(context.getString(R.string.check_phone_err), phone.getError());
        phone.setText("+359888999000");
        // 150.01 is one cent over the 150.00 limit, which the error message names.
        max.setText("150.01 BGN");
        save();
        assertEquals(context.getString(R.string.check_max_err) + "150.00", max.getError());
        // A comma as the decimal mark is accepted for the maximum.
        max.setText("25,5 BGN");
        pin.setText("12");
        save();
        assertEquals(context.getString(R.string.check_pin_err), pin.getError());
        // With the PIN switch off, an empty PIN passes and the save goes through.
        pin.setText("");
        save();
        awaitSaved();

        view(R.id.nav_transactions).performClick(); // home reloads the card
        // The new name shows in the greeting once home reloads.
        waitFor(() -> text(R.id.Hello).equals("Hello, Ivo!"));
    }

    @Test
    public void newPinIsSavedThenConfirmedBeforeTheNextSave() throws Exception {
        openSettings();
        SwitchCompat pinSwitch = view(R.id.PINswitch);
        EditText pin = view(R.id.editPIN);
        // The switch enables the PIN field, and saving with the field empty gives the PIN error.
        pinSwitch.performClick();
        assertTrue(pin.isEnabled());
        save();
        assertEquals(context.getString(R.string.check_pin_err), pin.getError()); // switched on without a PIN
        // The hidden input type is kept so the second tap can be checked to restore it.
        int hidden = pin.getInputType();
        pin.performClick(); // the eye shows the PIN
        assertEquals(InputType.TYPE_CLASS_NUMBER, pin.getInputType());
        pin.performClick();
        assertEquals(hidden, pin.getInputType());
        // A copy-on-write list, because the listener can be called from Volley's threads while the
        // test reads it.
        List<Request<?>> sent = new CopyOnWriteArrayList<>();
        RequestQueue.RequestEventListener queued = (request, event) -> { if (request.getUrl().contains("edit_account")) sent.add(request); };
        RequestQueue queue = MyRequestQueueSingleton.getInstance(context).getRequestQueue();
        queue.addRequestEventListener(queued);
        pin.setText("4321");
        save();
        awaitSaved();
        // The listener is removed after the save so later requests are not recorded.
        queue.removeRequestEventListener(queued);
        // a retry builds the request body again: the PIN in it is still encrypted once
        String body = new String(sent.get(0).getBody(), StandardCharsets.UTF_8);
        // The new_PIN value is pulled out with a regex and URL-decoded twice, once per encoding
        // layer in the body. It must then decrypt to 4321 with the card's key.
        String newPin = URLDecoder.decode(URLDecoder.decode(body.replaceAll(".*new_PIN=([^&]*).*", "$1"), "UTF-8"), "UTF-8");
        assertEquals("4321", SecureStorageManager.decryptString(newPin, "Kq7Rt2Vx9Lm4Pz8N"));

        ((EditText) view(R.id.editName)).setText("Ivo");
        save(); // the card has a PIN now: asked first
        assertEquals(View.VISIBLE, view(R.id.PIN_layout).getVisibility());
        ((EditText) view(R.id.otp_view)).setText("1234");
        waitFor(() -> context.getString(R.string.bad_pin).equals(ShadowToast.getTextOfLatestToast()));
        // 1234 is not the new PIN, so the app shows bad_pin, closes the PIN layout and does not
        // save. The next save with 4321 goes through.
        assertEquals(View.GONE, view(R.id.PIN_layout).getVisibility());
        save();
        ((EditText) view(R.id.otp_view)).setText("4321");
        awaitSaved();
    }

    @Test
    public void unlinkForgetsTheCardHereAndOnTheServer() throws Exception {
        openSettings();
        view(R.id.unlink_Card).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming unlinks: the link screen shows and no cards are left in storage.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(View.VISIBLE, view(R.id.GetCard).getVisibility());
        assertEquals(0, SecureStorageManager.getCardCount(context));
        waitFor(() -> "Card unlinked".equals(ShadowToast.getTextOfLatestToast()));
        String chk = SecureStorageManager.generateSHA256Checksum("04A1B2C3D4E501Kq7Rt2Vx9Lm4Pz8N");
        // The transactions endpoint, called with the card's checksum, now answers ERR, so the
        // server no longer knows the card.
        assertTrue(HomeTest.post("get_transactions_app.php", "card_id=FC1A2B&chk=" + chk).contains("ERR"));
    }

    @Test
    public void bulgarianIsSavedAndTheScreenRebuiltInIt() {
        // No card is stored, so start shows the link screen with its language icons.
        start();
        view(R.id.icon_lang_bg).performClick();
        idle(3500);
        // The language change rebuilds the activity, so the reference is taken again from the
        // controller.
        activity = controller.get();
        assertEquals("bg", MainActivity.loadLanguagePreference(context));
        assertEquals("Свържете картата си", text(R.id.Welcome_scr));
    }

    @Test
    public void helpDialogFollowsTheScreen() {
        openSettings();
        assertEquals(context.getString(R.string.msg_help_txt3), help());
        view(R.id.nav_transactions).performClick();
        assertEquals(context.getString(R.string.msg_help_txt0), help());
        view(R.id.nav_send).performClick();
        assertEquals(context.getString(R.string.msg_help_txt1), help());
        view(R.id.nav_receive).performClick();
        assertEquals(context.getString(R.string.msg_help_txt2), help());
    }

    private String help() {
        // Tapping the title opens the help dialog for the page that is currently shown.
        view(R.id.Welcome_scr).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // The dialog is dismissed first; its view tree can still be read afterwards.
        return last(dialog.getWindow().getDecorView());
    }

    /** The last text in the tree: the help text. */
    private static String last(View v) {
        // Depth-first walk in which each later non-empty text from a child replaces earlier ones.
        // For a title followed by a body, it returns the body. A view without text or children
        // gives null.
        String out = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String s = last(((ViewGroup) v).getChildAt(i));
            if (s != null && !s.isEmpty()) out = s;
        }
        return out;
    }
}
