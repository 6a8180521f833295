package com.fenlalio.mobilepaymentssdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * Small helpers shared by the SDK screens and requests.
 */
class Utils {
    /**
     * Build number of the SDK, sent to the 3-D Secure page as lib_version.
     */
    static int mLibraryVersion = 14;

    /**
     * Two decimals with a dot whatever the device locale, e.g. 0.05f gives "0.05" and 12.5f
     * gives "12.50".
     */
    static String formatAmount(float amount) {
        // Locale.US keeps the dot where the device locale would use a comma. The value is rounded
        // to two places.
        return String.format(Locale.US, "%.2f", amount);
    }

    /**
     * Same as formatAmount(float) for an amount given as text, e.g. "3.5" gives "3.50".
     */
    static String formatAmount(String amount) {
        // Text that is not a number throws NumberFormatException.
        return formatAmount(Float.parseFloat(amount));
    }

    /**
     * Name of a card type code from IPCProtocol, e.g. "3" gives "Visa"; an unknown code gives "".
     */
    static String getCardTypeName(String cardType) {
        // The constant is on the left of equals, so a null code gives "".
        if (IPCProtocol.CARD_TYPE_MASTERCARD.equals(cardType))
            return "Mastercard";
        if (IPCProtocol.CARD_TYPE_MAESTRO.equals(cardType))
            return "Maestro";
        if (IPCProtocol.CARD_TYPE_VISA.equals(cardType))
            return "Visa";
        if (IPCProtocol.CARD_TYPE_VISA_ELECTRON.equals(cardType))
            return "Visa Electron";
        if (IPCProtocol.CARD_TYPE_VPAY.equals(cardType))
            return "V Pay";
        if (IPCProtocol.CARD_TYPE_JCB.equals(cardType))
            return "JCB";
        return "";
    }

    /**
     * Strips the PEM "-----BEGIN ...-----" and "-----END ...-----" lines and all white space, leaving
     * only the Base64 body of a key or certificate.
     */
    static String removeCertificateKeyHeaderFooter(String key) {
        // [A-Z ]* covers labels such as PUBLIC KEY and RSA PRIVATE KEY. Removing white space joins
        // the Base64 lines.
        return key.replaceAll("-----(BEGIN|END)[A-Z ]*-----", "").replaceAll("\\s", "");
    }

    /**
     * May be called from any thread; the toast is shown on the activity's UI thread.
     */
    static void showErrorToast(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Colours a field's title and underline with the focused colour while the field has focus.
     */
    static void addFocusChangeListener(final Context context, final TextView title, EditText editText, final View underline) {
        // This replaces any focus listener the field had before.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                title.setTextColor(ContextCompat.getColor(context, hasFocus ? R.color.myposFocusedColor : R.color.myposEdtTitleTextColor));
                underline.setBackgroundColor(ContextCompat.getColor(context, hasFocus ? R.color.myposFocusedColor : R.color.myposUnderlineColor));
            }
        });
    }
}
