package com.fenlalio.mobilepaymentssdk;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

/**
 * Card form shared by the store card, purchase and pre-authorization screens. The subclass sets
 * the layout and the field members, then calls validCardData and getBins(amount); the BIN lookup
 * either starts the 3-D Secure step, whose result comes back through process3dsResponse and
 * on3dsProcessed, or calls onNo3dsCard. Request listeners run on a worker thread, so the finish
 * and progress methods post to the UI thread.
 */
public class BaseCardDataActivity extends AppCompatActivity {
    protected static final int REQUEST_CODE_SECURE_3D = 3001;

    protected EditText mCardPanEdt;
    protected EditText mCardExpDateEdt;
    protected EditText mCardCvcEdt;
    protected EditText mEmbossNameEdt;
    protected EditText mCustomNameEdt;
    protected EditText mEmailEdt;

    protected boolean mWithoutCustomName = false;

    // Set by validCardData: the PAN digits and the expiry date as MMYY
    protected String mPAN = "";
    protected String mExpDate = "";
    // Card type code from the BIN lookup (IPCProtocol.CARD_TYPE_*)
    protected String mCardType = "";

    /**
     * Shared by both watchers. It is set while a watcher replaces the text, whose own change
     * events would otherwise run the watcher again.
     */
    private boolean mFormatting = false;


    protected void setOnFocusChangeListeners() {
        Utils.addFocusChangeListener(this, (TextView) findViewById(R.id.pan_title), mCardPanEdt, findViewById(R.id.pan_underline));
        Utils.addFocusChangeListener(this, (TextView) findViewById(R.id.exp_date_title), mCardExpDateEdt, findViewById(R.id.exp_date_underline));
        Utils.addFocusChangeListener(this, (TextView) findViewById(R.id.cvc_title), mCardCvcEdt, findViewById(R.id.cvc_underline));
        Utils.addFocusChangeListener(this, (TextView) findViewById(R.id.emboss_name_title), mEmbossNameEdt, findViewById(R.id.emboss_name_underline));
        Utils.addFocusChangeListener(this, (TextView) findViewById(R.id.email_title), mEmailEdt, findViewById(R.id.email_underline));
    }


    /**
     * The PAN is shown in groups of four digits ("4111 1111 1111 1111") and the expiry date as
     * MM/YY; a full expiry date moves the focus to the CVC.
     */
    protected void setPanExpDateInputListeners() {
        mCardPanEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The replace below fires this method again, and the flag stops that round.
                if (mFormatting)
                    return;

                // Any non-digit, such as a pasted space or dash, is dropped and the groups are
                // rebuilt, e.g. "41111111" becomes "4111 1111".
                String digits = s.toString().replaceAll("[^0-9]", "");
                StringBuilder formatted = new StringBuilder();
                for (int i = 0; i < digits.length(); i++) {
                    if (i > 0 && i % 4 == 0)
                        formatted.append(' ');
                    formatted.append(digits.charAt(i));
                }

                // Text already in shape is left alone, which ends the chain of change events.
                if (!formatted.toString().equals(s.toString())) {
                    mFormatting = true;
                    s.replace(0, s.length(), formatted);
                    mFormatting = false;
                }
            }
        });

        mCardExpDateEdt.addTextChangedListener(new TextWatcher() {
            private boolean mDeleting = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // True when the edit removes more characters than it adds.
                mDeleting = after < count;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mFormatting)
                    return;

                String digits = s.toString().replaceAll("[^0-9]", "");
                // Digits past four are dropped, e.g. "12345" gives "12/34".
                if (digits.length() > 4)
                    digits = digits.substring(0, 4);

                // The slash is added once the month is typed, and is not put back while deleting.
                String formatted = digits;
                // For example, typing "12" gives "12/", while deleting the slash from "12/" leaves
                // "12".
                if (digits.length() > 2 || (digits.length() == 2 && !mDeleting))
                    formatted = digits.substring(0, 2) + "/" + digits.substring(2);

                if (!formatted.equals(s.toString())) {
                    mFormatting = true;
                    s.replace(0, s.length(), formatted);
                    mFormatting = false;
                }

                // The focus moves only while this field has focus, so text set from code does not
                // move it.
                if (digits.length() == 4 && !mDeleting && mCardExpDateEdt.hasFocus())
                    mCardCvcEdt.requestFocus();
            }
        });
    }


    /**
     * Checks the form and sets mPAN and mExpDate. The first invalid field gets the focus and a
     * toast says what is wrong. The custom name is checked only when its field is used, the e-mail
     * only when one is given.
     */
    protected boolean validCardData() {
        // Non-digits are dropped, so the spaces and slash added while typing do not count.
        mPAN = mCardPanEdt.getText().toString().replaceAll("[^0-9]", "");
        mExpDate = mCardExpDateEdt.getText().toString().replaceAll("[^0-9]", "");

        // Checks run in form order, and the first failure stops the rest.
        if (!isValidPan(mPAN))
            return invalidField(mCardPanEdt, R.string.invalid_card_number);
        if (!isValidExpDate(mExpDate))
            return invalidField(mCardExpDateEdt, R.string.invalid_exp_date);
        // The CVC is taken as typed, without trimming: exactly three or four digits.
        if (!mCardCvcEdt.getText().toString().matches("[0-9]{3,4}"))
            return invalidField(mCardCvcEdt, R.string.invalid_cvc);
        if (mEmbossNameEdt.getText().toString().trim().isEmpty())
            return invalidField(mEmbossNameEdt, R.string.invalid_cardholder_name);
        // Screens without a custom name field leave it null.
        if (!mWithoutCustomName && mCustomNameEdt != null && mCustomNameEdt.getText().toString().trim().isEmpty())
            return invalidField(mCustomNameEdt, R.string.invalid_custom_name);
        String email = mEmailEdt.getText().toString().trim();
        if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches())
            return invalidField(mEmailEdt, R.string.invalid_email);

        return true;
    }


    private boolean invalidField(EditText field, int messageId) {
        field.requestFocus();
        Utils.showErrorToast(this, getString(messageId));
        return false;
    }


    /**
     * 13 to 19 digits passing the Luhn check, e.g. "4111111111111111".
     */
    private boolean isValidPan(String pan) {
        if (pan.length() < 13 || pan.length() > 19)
            return false;

        int sum = 0;
        boolean doubleDigit = false;
        for (int i = pan.length() - 1; i >= 0; i--) {
            // The caller passes digits only, so each char minus '0' is 0-9.
            int digit = pan.charAt(i) - '0';
            if (doubleDigit) {
                digit *= 2;
                // For example, 7 doubles to 14, which counts as 1 + 4 = 5.
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
            doubleDigit = !doubleDigit;
        }
        return sum % 10 == 0;
    }


    /**
     * MMYY with a month of 01-12, not before the current month.
     */
    private boolean isValidExpDate(String expDate) {
        if (expDate.length() != 4)
            return false;

        // Both parts are digits, so parseInt cannot fail here. The year is read as 20YY.
        int month = Integer.parseInt(expDate.substring(0, 2));
        int year = 2000 + Integer.parseInt(expDate.substring(2, 4));
        if (month < 1 || month > 12)
            return false;

        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        // A card is valid through its expiry month, so the current month passes.
        return year > currentYear || (year == currentYear && month >= currentMonth);
    }


    /**
     * Looks up the card's BIN for the amount. A card with 3-D Secure goes to Secure3DActivity
     * with the card and BIN data, any other card to onNo3dsCard; a failed lookup finishes with
     * its status.
     */
    protected void getBins(final float amount) {
        // The progress bar stays up through the 3-D Secure screen. process3dsResponse or the
        // subclass hides it.
        showProgressBar();

        IPCTdsBin tdsBin = new IPCTdsBin();
        tdsBin.setmCurrency(MyPos.getInstance().getCurrency());
        tdsBin.setCardPan(mPAN);
        tdsBin.setOnCommandCompleteListener(new IPCTdsBin.OnCommandCompleteListener() {
            @Override
            public void onCommandComplete(final String mMid, final String mBIN, final String mBillingDescriptor, final String mWalletId, final String cardType, final boolean mIs3dsEnabled) {
                // The listener may run off the UI thread, so mCardType and the intent are handled
                // on it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCardType = cardType;

                        if (mIs3dsEnabled) {
                            Intent intent = new Intent(BaseCardDataActivity.this, Secure3DActivity.class);
                            intent.putExtra(Secure3DActivity.INTENT_TRANSFER_CARD_PAN, mPAN);
                            intent.putExtra(Secure3DActivity.INTENT_TRANSFER_EXP_DATE, mExpDate);
                            intent.putExtra(Secure3DActivity.INTENT_TRANSFER_AMOUNT, amount);
                            intent.putExtra(Secure3DActivity.INTENT_TRANSFER_CURRENCY, MyPos.getInstance().getCurrency());
                            intent.putExtra(Secure3DActivity.INTENT_TRANSFER_BIN, mBIN);
                            intent.putExtra(Secure3DActivity.INTENT_TRANSFER_MID, mMid);
                            intent.putExtra(Secure3DActivity.INTENT_TRANSFER_BILLING_DESCRIPTOR, mBillingDescriptor);
                            intent.putExtra(Secure3DActivity.INTENT_TRANSFER_WALLET_ID, mWalletId);
                            intent.putExtra(Secure3DActivity.INTENT_TRANSFER_EMAIL, mEmailEdt.getText().toString().trim());
                            startActivityForResult(intent, REQUEST_CODE_SECURE_3D);
                        } else {
                            onNo3dsCard();
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                // Both calls post to the UI thread, in this order, and the screen closes with the
                // lookup's status.
                hideProgressBar();
                finishWithStatus(errorCode);
            }
        });
        tdsBin.sendRequest();
    }


    /**
     * Called on the UI thread when the card has no 3-D Secure; the subclass sends its request.
     */
    public void onNo3dsCard() {
        // The base version only shows progress, so an override that calls super keeps that.
        showProgressBar();
    }


    /**
     * Hands a successful 3-D Secure result to on3dsProcessed. A failed or cancelled check leaves
     * the form open (Secure3DActivity has already shown why).
     */
    protected void process3dsResponse(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored here.
        if (requestCode != REQUEST_CODE_SECURE_3D)
            return;

        // Only RESULT_OK with status 0 counts as success. A missing status reads as -1 and fails.
        if (resultCode == RESULT_OK && data != null && data.getIntExtra(Secure3DActivity.INTENT_TRANSFER_STATUS, -1) == 0) {
            on3dsProcessed(getStringExtra(data, Secure3DActivity.INTENT_TRANSFER_AVV),
                    getStringExtra(data, Secure3DActivity.INTENT_TRANSFER_ECI),
                    getStringExtra(data, Secure3DActivity.INTENT_TRANSFER_XID),
                    getStringExtra(data, Secure3DActivity.INTENT_TRANSFER_PROGRAM_PROTOCOL),
                    getStringExtra(data, Secure3DActivity.INTENT_TRANSFER_DS_TRANSACTION_ID));
        } else {
            // The pay button is enabled again, so the user can retry from the same form.
            hideProgressBar();
        }
    }


    // A missing extra gives "", as the requests expect
    private String getStringExtra(Intent data, String name) {
        String value = data.getStringExtra(name);
        return value == null ? "" : value;
    }


    /**
     * Called after a successful 3-D Secure check; the subclass sends its request with the values.
     */
    protected void on3dsProcessed(String avv, String eci, String xid, String programProtocol, String dsTransactionId) {
        showProgressBar();
    }


    /**
     * Returns the status to the caller (RESULT_OK, status in MyPos.INTENT_EXTRA_STATUS) and closes.
     */
    protected void finishWithStatus(final int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The result code is always RESULT_OK, and the outcome is carried in the status
                // extra.
                Intent result = new Intent();
                result.putExtra(MyPos.INTENT_EXTRA_STATUS, status);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }


    /**
     * As finishWithStatus, adding the server's sub-status code and its localized message, which
     * is also shown in a toast when there is one.
     */
    protected void finishWithStatusAndSubStatus(final int status, final String subStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = SubStatus.getLocalizedMessageForSubStatus(BaseCardDataActivity.this, subStatus);
                // An empty message is still returned but not shown.
                if (!message.isEmpty())
                    Utils.showErrorToast(BaseCardDataActivity.this, message);

                Intent result = new Intent();
                result.putExtra(MyPos.INTENT_EXTRA_STATUS, status);
                result.putExtra(MyPos.INTENT_EXTRA_SUB_STATUS, subStatus);
                result.putExtra(MyPos.INTENT_EXTRA_SUB_STATUS_LOCALIZED_MESSAGE, message);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }


    private void showProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                // The pay button is disabled while a request runs, so it cannot be sent twice.
                findViewById(R.id.pay_button).setEnabled(false);
            }
        });
    }


    protected void hideProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                findViewById(R.id.pay_button).setEnabled(true);
            }
        });
    }
}
