/*
 * Collects card details for storing a card and returns a stored-card token to the caller. init
 * reads the intent options and wires up the form. The pay button validates the input and starts
 * the base class's BIN lookup with the verification amount. The overridden hooks onNo3dsCard and
 * on3dsProcessed both lead to storeCard, which sends an IPCStoreCard request. Its listener ends
 * the activity with a StoredCardModel and a transaction reference on success, or hands the error
 * status to finishWithStatus.
 */
package com.fenlalio.mobilepaymentssdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class StoreCardActivity extends BaseCardDataActivity implements View.OnClickListener {
    /**
     * Amount used for the BIN lookup and the store request; defaults to 1 when the intent lacks
     * it.
     */
    private float mVerificationAmount;
    /**
     * Passed unchanged into the store request.
     */
    private boolean mAutoReverse = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_card_data);

        init();

        // init has already run by this point; the not-initialized status is handed to
        // finishWithStatus.
        if (!MyPos.getInstance().isInitialized()) {
            finishWithStatus(MyPos.STATUS_INTERNAL_SDK_NOT_INITIALIZED);
        }
    }

    private void init() {
        mWithoutCustomName = getIntent().getBooleanExtra(MyPos.INTENT_EXTRA_WITHOUT_CUSTOM_NAME, false);
        mVerificationAmount = getIntent().getFloatExtra(MyPos.INTENT_EXTRA_VERIFICATION_AMOUNT, 1f);
        mAutoReverse = getIntent().getBooleanExtra(MyPos.INTENT_EXTRA_AUTO_REVERSE, false);

        mCardPanEdt = (EditText) findViewById(R.id.pan_edt);
        mCardExpDateEdt = (EditText) findViewById(R.id.exp_date_edt);
        mCardCvcEdt = (EditText) findViewById(R.id.cvc_edt);
        mEmbossNameEdt = (EditText) findViewById(R.id.emboss_name_edt);
        mCustomNameEdt = (EditText) findViewById(R.id.custom_name_edt);
        mEmailEdt = (EditText) findViewById(R.id.email_edt);

        setOnFocusChangeListeners();

        // With a custom name, the field gets focus styling; without one, the whole field is hidden
        // and storeCard builds the name itself.
        if (!mWithoutCustomName) {
            Utils.addFocusChangeListener(this, (TextView) findViewById(R.id.custom_name_title), mCustomNameEdt, findViewById(R.id.custom_name_underline));
        }else {
            findViewById(R.id.custom_name_layout).setVisibility(View.GONE);
        }

        findViewById(R.id.back_button).setOnClickListener(this);

        findViewById(R.id.pay_button).setOnClickListener(this);

        ((TextView)findViewById(R.id.toolbar_title_text_view)).setText(getString(R.string.store_new_card));
        ((TextView)findViewById(R.id.button_title)).setText(getString(R.string.store_card));

        // 0 means no custom logo; otherwise the logo replaces the toolbar title text.
        int logo = getIntent().getIntExtra(MyPos.INTENT_EXTRA_CUSTOM_LOGO_RESOURCE, 0);
        if(logo != 0){
            findViewById(R.id.toolbar_title_text_view).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.custom_logo)).setImageResource(logo);
        }

        setPanExpDateInputListeners();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_button) {
            super.onBackPressed();
        } else if (view.getId() == R.id.pay_button) {
            // Invalid input does not start the lookup.
            if (validCardData()) {
                    getBins(mVerificationAmount);
                }
            }
    }

    @Override
    public void onNo3dsCard() {
        super.onNo3dsCard();

        // With no 3-D Secure data, avv, xid, protocol and transaction ID are empty, and the ECI is
        // the default for the card brand. Maestro and Mastercard share one default, and every
        // other type gets the Visa/JCB value.
        storeCard("", (mCardType.equalsIgnoreCase(IPCProtocol.CARD_TYPE_MAESTRO) || mCardType.equalsIgnoreCase(IPCProtocol.CARD_TYPE_MASTERCARD)) ? IPCProtocol.DEFAULT_ECI_MASTERCARD : IPCProtocol.DEFAULT_ECI_VISA_JCB, "", "", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands every activity result to the base class for 3-D Secure processing.
        process3dsResponse(requestCode, resultCode, data);
    }

    @Override
    protected void on3dsProcessed(String avv, String eci, String xid, String program_protocol, String ds_transaction_id) {
        super.on3dsProcessed(avv, eci, xid, program_protocol, ds_transaction_id);

        storeCard(avv, eci, xid, program_protocol, ds_transaction_id);
    }

    /**
     * Builds and sends one store request from the form fields and the 3-D Secure values. The
     * response arrives through the listener, and both of its branches end the activity.
     */
    private void storeCard(String avv, String eci, String xid, String programProtocol, String dsTransactionId) {
        final String cardExpDate = mExpDate;
        String customName = mCustomNameEdt.getText().toString();
        // Without a custom name field, the name is the card type name plus the last four digits,
        // so a PAN ending 1234 gives "<type> *1234". A PAN shorter than four characters makes the
        // substring throw, and the field's text is kept.
        if (mWithoutCustomName) {
            try{
                String cardPan = mPAN;
                String lastDigits = cardPan.substring(cardPan.length() - 4);
                customName = Utils.getCardTypeName(mCardType) + " *" + lastDigits;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Final copy for use inside the listener.
        final String finalCustomName = customName;

        IPCStoreCard ipcStoreCard = new IPCStoreCard();
        ipcStoreCard.setCardType(mCardType);
        ipcStoreCard.setPan(mPAN);
        ipcStoreCard.setCardHolderName(mEmbossNameEdt.getText().toString());
        ipcStoreCard.setCustomName(customName);
        // mExpDate is MMYY; swapping the halves sends YYMM, so 0527 becomes 2705. The returned
        // model keeps the MMYY form.
        ipcStoreCard.setExpDate(cardExpDate.substring(2, 4) + cardExpDate.substring(0, 2));
        ipcStoreCard.setCVC(mCardCvcEdt.getText().toString());
        ipcStoreCard.setECI(eci);
        ipcStoreCard.setAVV(avv);
        ipcStoreCard.setXID(xid);
        ipcStoreCard.setProgramProtocol(programProtocol);
        ipcStoreCard.setDsTransactionId(dsTransactionId);
        ipcStoreCard.setAmount(Utils.formatAmount(mVerificationAmount));
        ipcStoreCard.setCurrency(MyPos.getInstance().getCurrency());
        ipcStoreCard.setAutoReverse(mAutoReverse);

        ipcStoreCard.setOnCommandCompleteListener(new IPCStoreCard.OnCommandCompleteListener() {
            @Override
            public void onCommandComplete(String cardToken, String transactionReference) {
                hideProgressBar();

                String cardPan = mPAN;
                String lastDigits = "";
                // A PAN of four characters or fewer yields empty last digits here instead of
                // throwing.
                if (cardPan.length() > 4) {
                    lastDigits = cardPan.substring(cardPan.length() - 4);
                }

                StoredCardModel storedCardModel = new StoredCardModel();
                storedCardModel.setCardToken(cardToken);
                storedCardModel.setCardPanLastDigits(lastDigits);
                storedCardModel.setCardCustomName(finalCustomName);
                storedCardModel.setCardExpDate(cardExpDate);
                storedCardModel.setCardType(Utils.getCardTypeName(mCardType));

                Intent returnIntent = new Intent();
                returnIntent.putExtra(MyPos.INTENT_EXTRA_STORED_CARD, storedCardModel);
                returnIntent.putExtra(MyPos.INTENT_EXTRA_STATUS, MyPos.STATUS_SUCCESS);
                returnIntent.putExtra(MyPos.INTENT_EXTRA_TRANSACTION_REFERENCE, transactionReference);
                setResult(RESULT_OK, returnIntent);
                finish();
            }

            @Override
            public void onError(int status) {
                hideProgressBar();

                finishWithStatus(status);
            }
        });

        ipcStoreCard.sendRequest();
    }
}
