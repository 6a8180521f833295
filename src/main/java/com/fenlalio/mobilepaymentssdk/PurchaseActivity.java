/*
 * Charges a cart of items against an order, using either a stored card token or card details typed
 * into the inherited card form. With a token, onCreate hides the form and sends the purchase
 * immediately. Without one, the pay button validates the card, totals the cart and passes the
 * total to getBins. The purchase is then sent from onNo3dsCard or on3dsProcessed with the matching
 * 3ds values. Success returns the transaction reference from the response; errors go through
 * finishWithStatusAndSubStatus.
 */
package com.fenlalio.mobilepaymentssdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;

public class PurchaseActivity extends BaseCardDataActivity implements View.OnClickListener {

    private String mCardToken, mOrderId, mAccountSettlement;
    private ArrayList<CartItem> mCartItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_data);
        getDataFromIntent();
        // Rejecting a null cart here lets onClick iterate mCartItems without a null check. An
        // empty list still passes, and its total is 0.
        if (mCartItems == null || mOrderId == null || !MyPos.getInstance().isInitialized()) {
            finishWithStatus(MyPos.STATUS_INTERNAL_SDK_NOT_INITIALIZED);
        } else {
            init();
            // Token mode hides the form and the pay button, so the purchase needs no user input.
            if (mCardToken != null) {
                findViewById(R.id.pay_button).setVisibility(View.GONE);
                findViewById(R.id.activity_body).setVisibility(View.GONE);
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                purchaseWithCardToken();
            }
        }
    }

    private void getDataFromIntent() {
        mCartItems = getIntent().getParcelableArrayListExtra(MyPos.INTENT_EXTRA_CART_ITEMS);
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
        // The custom-name layout is hidden in every mode here, and the focus and input listeners
        // are installed even when a token is used.
        findViewById(R.id.custom_name_layout).setVisibility(View.GONE);
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.pay_button).setOnClickListener(this);
        int customLogo = getIntent().getIntExtra(MyPos.INTENT_EXTRA_CUSTOM_LOGO_RESOURCE, 0);
        if (customLogo != 0) {
            findViewById(R.id.toolbar_title_text_view).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.custom_logo)).setImageResource(customLogo);
        }
        setOnFocusChangeListeners();
        setPanExpDateInputListeners();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            super.onBackPressed();
        } else if (v.getId() == R.id.pay_button) {
            if (validCardData()) {
                // The total is a float sum of item amounts: items of 10.50 and 4.25 give 14.75,
                // which is used only for the getBins step.
                float amount = 0;
                for (int i = 0; i < mCartItems.size(); i++) {
                    amount = amount + mCartItems.get(i).getAmount();
                }
                getBins(amount);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        process3dsResponse(requestCode, resultCode, data);
    }

    @Override
    public void onNo3dsCard() {
        super.onNo3dsCard();
        // With no 3ds data, Maestro or Mastercard (compared without regard to case) gets the
        // Mastercard default ECI, and every other type gets the Visa/JCB default. The other 3ds
        // fields are sent empty.
        purchaseWithCard("", mCardType.equalsIgnoreCase(IPCProtocol.CARD_TYPE_MAESTRO) || mCardType.equalsIgnoreCase(IPCProtocol.CARD_TYPE_MASTERCARD) ? IPCProtocol.DEFAULT_ECI_MASTERCARD : IPCProtocol.DEFAULT_ECI_VISA_JCB, "", "", "");
    }

    @Override
    protected void on3dsProcessed(String avv, String eci, String xid, String programProtocol, String directoryServerTransactionId) {
        super.on3dsProcessed(avv, eci, xid, programProtocol, directoryServerTransactionId);
        purchaseWithCard(avv, eci, xid, programProtocol, directoryServerTransactionId);
    }

    /**
     * No amount is set on the purchase itself; the cart items added below are what the request
     * carries.
     */
    private void purchaseWithCardToken() {
        IPCPurchase purchase = new IPCPurchase();
        purchase.setCurrency(MyPos.getInstance().getCurrency());
        purchase.setOrderId(mOrderId);
        purchase.setCardToken(mCardToken);
        purchase.setAccountSettlement(mAccountSettlement);
        purchase.addCartItems(mCartItems);

        purchase.setOnCommandCompleteListener(new IPCPurchase.OnCommandCompleteListener() {
            @Override
            public void onCommandCompleted(String transactionReference) {
                hideProgressBar();
                Intent result = new Intent();
                // Success returns the server's transaction reference, which the caller needs for a
                // later refund.
                result.putExtra(MyPos.INTENT_EXTRA_TRANSACTION_REFERENCE, transactionReference);
                result.putExtra(MyPos.INTENT_EXTRA_STATUS, MyPos.STATUS_SUCCESS);
                setResult(Activity.RESULT_OK, result);
                finish();
            }

            @Override
            public void onError(int status, String subStatusCode) {
                hideProgressBar();
                finishWithStatusAndSubStatus(status, subStatusCode);
            }
        });
        purchase.sendRequest();
    }

    private void purchaseWithCard(String avv, String eci, String xid, String programProtocol, String directoryServerTransactionId) {
        IPCPurchase purchase = new IPCPurchase();
        purchase.setCurrency(MyPos.getInstance().getCurrency());
        purchase.setOrderId(mOrderId);
        purchase.setAccountSettlement(mAccountSettlement);
        purchase.setCardType(mCardType);
        purchase.setPan(mPAN);
        purchase.setCardHolderName(mEmbossNameEdt.getText().toString());
        // Swaps the first two characters of the stored expiry with the next two, so "0327" becomes
        // "2703". At least four characters are required.
        purchase.setExpDate(mExpDate.substring(2, 4) + mExpDate.substring(0, 2));
        purchase.setCVC(mCardCvcEdt.getText().toString());
        purchase.setECI(eci);
        purchase.setAVV(avv);
        purchase.setXID(xid);
        purchase.setProgramProtocol(programProtocol);
        purchase.setDsTransactionId(directoryServerTransactionId);
        purchase.addCartItems(mCartItems);

        purchase.setOnCommandCompleteListener(new IPCPurchase.OnCommandCompleteListener() {
            @Override
            public void onCommandCompleted(String transactionReference) {
                hideProgressBar();
                Intent result = new Intent();
                result.putExtra(MyPos.INTENT_EXTRA_TRANSACTION_REFERENCE, transactionReference);
                result.putExtra(MyPos.INTENT_EXTRA_STATUS, MyPos.STATUS_SUCCESS);
                setResult(Activity.RESULT_OK, result);
                finish();
            }

            @Override
            public void onError(int status, String subStatusCode) {
                hideProgressBar();
                finishWithStatusAndSubStatus(status, subStatusCode);
            }
        });
        purchase.sendRequest();
    }
}
