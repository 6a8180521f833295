/*
 * Places a pre-authorization for a fixed amount and order. It uses either a stored card token or
 * card details typed into the card form inherited from BaseCardDataActivity. With a token,
 * onCreate hides the form and sends the request at once. Without one, the pay button validates the
 * form and hands the amount to getBins. The request is then built in onNo3dsCard or
 * on3dsProcessed, which supply the 3ds fields. Both request paths report success with the order id
 * and the requested amount, and send errors through finishWithStatusAndSubStatus.
 */
package com.fenlalio.mobilepaymentssdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class PreAuthorizationActivity extends BaseCardDataActivity implements View.OnClickListener {

    private float mAmount;
    private String mCardToken, mOrderId, mAccountSettlement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because init looks up every view through
        // findViewById.
        setContentView(R.layout.activity_card_data);
        getDataFromIntent();
        // A zero or missing amount, a missing order id or an uninitialized SDK ends the activity
        // with the not-initialized status before any view is wired.
        if (mAmount == 0 || mOrderId == null || !MyPos.getInstance().isInitialized()) {
            finishWithStatus(MyPos.STATUS_INTERNAL_SDK_NOT_INITIALIZED);
        } else {
            init();
            // In token mode the user enters nothing: the pay button and the form body are hidden,
            // the progress bar is shown and the request goes out immediately.
            if (mCardToken != null) {
                findViewById(R.id.pay_button).setVisibility(View.GONE);
                findViewById(R.id.activity_body).setVisibility(View.GONE);
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                preAuthorizationWithCardToken();
            }
        }
    }

    private void getDataFromIntent() {
        mAmount = getIntent().getFloatExtra(MyPos.INTENT_EXTRA_AMOUNT, 0);
        mOrderId = getIntent().getStringExtra(MyPos.INTENT_EXTRA_ORDER_ID);
        mCardToken = getIntent().getStringExtra(MyPos.INTENT_EXTRA_CARD_TOKEN);
        mAccountSettlement = getIntent().getStringExtra(MyPos.INTENT_EXTRA_ACCOUNT_SETTLEMENT);
    }

    private void init() {
        mCardPanEdt = (EditText) findViewById(R.id.pan_edt);
        mCardExpDateEdt = (EditText) findViewById(R.id.exp_date_edt);
        mCardCvcEdt = (EditText) findViewById(R.id.cvc_edt);
        mEmbossNameEdt = (EditText) findViewById(R.id.emboss_name_edt);
        mEmailEdt = (EditText) findViewById(R.id.email_edt);
        // Focus listeners, the Done key on the name field and the hidden custom-name layout apply
        // only to manual card entry.
        if (mCardToken == null) {
            setOnFocusChangeListeners();
            mEmbossNameEdt.setImeOptions(EditorInfo.IME_ACTION_DONE);
            findViewById(R.id.custom_name_layout).setVisibility(View.GONE);
        }
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.pay_button).setOnClickListener(this);
        // A resource id of 0 means no custom logo. In that case the toolbar title and the button
        // label both show the pre-authorization text.
        int customLogo = getIntent().getIntExtra(MyPos.INTENT_EXTRA_CUSTOM_LOGO_RESOURCE, 0);
        if (customLogo != 0) {
            findViewById(R.id.toolbar_title_text_view).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.custom_logo)).setImageResource(customLogo);
        } else {
            ((TextView) findViewById(R.id.toolbar_title_text_view)).setText(getString(R.string.preauthorization));
            ((TextView) findViewById(R.id.button_title)).setText(getString(R.string.preauthorization));
        }
        setPanExpDateInputListeners();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            super.onBackPressed();
        } else if (v.getId() == R.id.pay_button) {
            // The amount is passed along only after the base class accepts the typed card data.
            if (validCardData()) {
                getBins(mAmount);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is handed to the base class's 3ds processing after the framework's
        // own handling.
        process3dsResponse(requestCode, resultCode, data);
    }

    @Override
    public void onNo3dsCard() {
        super.onNo3dsCard();
        // With no 3ds data, AVV, XID, protocol and directory server id are sent empty. The ECI
        // comes from the card type, compared without regard to case: "mastercard" or "maestro"
        // gets the Mastercard default, and any other type, such as "VISA", gets the Visa/JCB
        // default.
        preAuthorizationWithCard("", mCardType.equalsIgnoreCase(IPCProtocol.CARD_TYPE_MAESTRO) || mCardType.equalsIgnoreCase(IPCProtocol.CARD_TYPE_MASTERCARD) ? IPCProtocol.DEFAULT_ECI_MASTERCARD : IPCProtocol.DEFAULT_ECI_VISA_JCB, "", "", "");
    }

    @Override
    protected void on3dsProcessed(String avv, String eci, String xid, String programProtocol, String directoryServerTransactionId) {
        super.on3dsProcessed(avv, eci, xid, programProtocol, directoryServerTransactionId);
        preAuthorizationWithCard(avv, eci, xid, programProtocol, directoryServerTransactionId);
    }

    /**
     * The token request carries no card fields. On success it returns the requested amount rather
     * than anything from the response, and the transaction reference it receives is not passed on.
     */
    private void preAuthorizationWithCardToken() {
        IPCIAPreAuthorization preAuthorization = new IPCIAPreAuthorization();
        preAuthorization.setAmount(Utils.formatAmount(mAmount));
        preAuthorization.setCurrency(MyPos.getInstance().getCurrency());
        preAuthorization.setOrderId(mOrderId);
        preAuthorization.setCardToken(mCardToken);
        preAuthorization.setAccountSettlement(mAccountSettlement);
        preAuthorization.setOnCommandCompleteListener(new IPCIAPreAuthorization.OnCommandCompleteListener() {
            @Override
            public void onCommandCompleted(String transactionReference) {
                hideProgressBar();
                Intent result = new Intent();
                result.putExtra(MyPos.INTENT_EXTRA_ORDER_ID, mOrderId);
                result.putExtra(MyPos.INTENT_EXTRA_STATUS, MyPos.STATUS_SUCCESS);
                result.putExtra(MyPos.INTENT_EXTRA_AMOUNT, mAmount);
                setResult(Activity.RESULT_OK, result);
                finish();
            }

            @Override
            public void onError(int status, String subStatusCode) {
                hideProgressBar();
                finishWithStatusAndSubStatus(status, subStatusCode);
            }
        });
        preAuthorization.sendRequest();
    }

    private void preAuthorizationWithCard(String avv, String eci, String xid, String programProtocol, String directoryServerTransactionId) {
        IPCIAPreAuthorization preAuthorization = new IPCIAPreAuthorization();
        preAuthorization.setCurrency(MyPos.getInstance().getCurrency());
        preAuthorization.setAmount(Utils.formatAmount(mAmount));
        preAuthorization.setOrderId(mOrderId);
        preAuthorization.setAccountSettlement(mAccountSettlement);
        preAuthorization.setCardType(mCardType);
        preAuthorization.setPan(mPAN);
        // The cardholder name and the CVC are read from the form fields at the moment the request
        // is built.
        preAuthorization.setCardHolderName(mEmbossNameEdt.getText().toString());
        // Swaps the first two characters of the stored expiry with the next two: "1226" is sent as
        // "2612". mExpDate must hold at least four characters, or substring throws.
        preAuthorization.setExpDate(mExpDate.substring(2, 4) + mExpDate.substring(0, 2));
        preAuthorization.setCVC(mCardCvcEdt.getText().toString());
        preAuthorization.setECI(eci);
        preAuthorization.setAVV(avv);
        preAuthorization.setXID(xid);
        preAuthorization.setProgramProtocol(programProtocol);
        preAuthorization.setDsTransactionId(directoryServerTransactionId);
        preAuthorization.setOnCommandCompleteListener(new IPCIAPreAuthorization.OnCommandCompleteListener() {
            @Override
            public void onCommandCompleted(String transactionReference) {
                hideProgressBar();
                Intent result = new Intent();
                result.putExtra(MyPos.INTENT_EXTRA_ORDER_ID, mOrderId);
                result.putExtra(MyPos.INTENT_EXTRA_STATUS, MyPos.STATUS_SUCCESS);
                result.putExtra(MyPos.INTENT_EXTRA_AMOUNT, mAmount);
                setResult(Activity.RESULT_OK, result);
                finish();
            }

            @Override
            public void onError(int status, String subStatusCode) {
                hideProgressBar();
                finishWithStatusAndSubStatus(status, subStatusCode);
            }
        });
        preAuthorization.sendRequest();
    }
}
