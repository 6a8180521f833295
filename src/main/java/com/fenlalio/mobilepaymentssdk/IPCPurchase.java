/*
 * Builds and sends a purchase request for a list of cart items, paid with either full card data or
 * a stored card token, and turns the server's JSON reply into a listener callback. Callers fill
 * the fields through the setters and may attach a listener, then call sendRequest. That method
 * validates, rebuilds the inherited parameter list and hands the object to the shared HTTP
 * communication singleton. The reply comes back through processResponse; both that path and a
 * failed validation end in onError, which forwards the code together with the last sub-status read
 * from a failed reply.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class IPCPurchase extends Method {
    // Request and response parameter names
    private static final String TAG_ORDER_ID = "OrderID";
    private static final String TAG_CURRENCY = "Currency";
    private static final String TAG_AMOUNT = "Amount";
    private static final String TAG_CARD_TYPE = "CardType";
    private static final String TAG_PAN = "PAN";
    private static final String TAG_CARDHOLDER_NAME = "CardholderName";
    private static final String TAG_EXP_DATE = "ExpDate";
    private static final String TAG_CVC = "CVC";
    private static final String TAG_ECI = "ECI";
    private static final String TAG_AVV = "AVV"; // Authentication Verification Value
    private static final String TAG_XID = "XID";
    private static final String TAG_CARD_TOKEN = "CardToken"; // Card token
    private static final String TAG_ACCOUNT_SETTLEMENT = "AccountSettlement"; // Account Settlement

    private static final String TAG_TRAN_REF = "IPC_Trnref";
    private static final String TAG_CART_ITEMS = "CartItems";
    private static final String TAG_PROGRAM_PROTOCOL = "ProgramProtocol";
    private static final String TAG_DS_TRANSACTION_ID = "DSTransactionID";

    /**
     * Success delivers the transaction reference; failure delivers a status code and the
     * sub-status string, which stays empty unless a failed reply on this instance carried one.
     */
    interface OnCommandCompleteListener {
        void onCommandCompleted(String transactionRef);
        void onError(int errorCode, String subStatus);
    }

    private OnCommandCompleteListener mListener;

    private String mOrderId = "";
    private String mCurrency = "";
    private String mCardType = "";
    private String mPan = "";
    private String mCardHolderName = "";
    private String mExpDate = "";
    private String mCVC = "";
    private String mECI = "";
    private String mAVV = ""; // Authentication Verification Value
    private String mXID = "";
    private String mCardToken = "";
    private String mAccountSettlement = "";
    private String mProgramProtocol = "";
    private String mDsTransactionId = "";
    /**
     * Filled only from a failed server reply and never reset, so a later error on the same
     * instance, a validation error included, reports that earlier sub-status.
     */
    private String mSubStatus = "";

    /**
     * Holds the caller's item objects themselves, so the currency change made in sendRequest stays
     * visible on them afterwards; items accumulate across add calls and are never cleared.
     */
    private ArrayList<CartItem> mCartItems = new ArrayList<>();

    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    void sendRequest() {
        // A failed check reports the invalid-params status through the listener and sends nothing.
        if (!validate()) {
            onError(MyPos.STATUS_INTERNAL_INVALID_PARAMS);
            return;
        }

        // Built fresh on every call, so sending twice does not duplicate parameters; the basic
        // parameters always come first.
        mPostParams = new ArrayList<Pair<String, String>>();
        addBasicParams();
        mPostParams.add(new Pair<String, String>("IPCMethod", "IPCIAPurchase"));
        mPostParams.add(new Pair<String, String>(TAG_ORDER_ID, mOrderId));

        // Optional card fields are sent only when non-empty, so a purchase set up with only a
        // token sends no card fields.
        if (!mCardType.equalsIgnoreCase(""))
            mPostParams.add(new Pair<String, String>(TAG_CARD_TYPE, mCardType));
        // PAN, expiry and CVC pass through the crypto handler before being added; the other card
        // fields go as plain strings.
        if (!mPan.equalsIgnoreCase(""))
            mPostParams.add(new Pair<String, String>(TAG_PAN,
                    CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mPan)));
        if (!mCardHolderName.equalsIgnoreCase(""))
            mPostParams.add(new Pair<String, String>(TAG_CARDHOLDER_NAME, mCardHolderName));
        if (!mExpDate.equalsIgnoreCase(""))
            mPostParams.add(new Pair<String, String>(TAG_EXP_DATE,
                    CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mExpDate)));
        if (!mCVC.equalsIgnoreCase(""))
            mPostParams.add(new Pair<String, String>(TAG_CVC,
                    CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mCVC)));
        if (!mECI.equalsIgnoreCase(""))
            mPostParams.add(new Pair<String, String>(TAG_ECI, mECI));
        if (!mAVV.equalsIgnoreCase(""))
            mPostParams.add(new Pair<String, String>(TAG_AVV, mAVV));
        if (!mXID.equalsIgnoreCase(""))
            mPostParams.add(new Pair<String, String>(TAG_XID, mXID));
        if (!mCardToken.equalsIgnoreCase(""))
            mPostParams.add(new Pair<String, String>(TAG_CARD_TOKEN, mCardToken));

        if (mAccountSettlement!=null && !mAccountSettlement.equalsIgnoreCase(""))
            mPostParams.add(new Pair<String, String>(TAG_ACCOUNT_SETTLEMENT, mAccountSettlement));

        if (!mProgramProtocol.isEmpty())
            mPostParams.add(new Pair<String, String>(TAG_PROGRAM_PROTOCOL, mProgramProtocol));

        // DSTransactionID is sent only when the program protocol equals "2" and an id was set;
        // with any other protocol value it is dropped even if set.
        if (mProgramProtocol.equalsIgnoreCase("2") && !mDsTransactionId.isEmpty())
            mPostParams.add(new Pair<String, String>(TAG_DS_TRANSACTION_ID, mDsTransactionId));

        // CartItems carries the item count; each item then adds its own indexed parameters,
        // starting at index 0.
        mPostParams.add(new Pair<String, String>(TAG_CART_ITEMS, String.valueOf(mCartItems.size())));

        float amount = 0;

        // The total is summed from the items rather than set directly: items of 10.50 and 4.50
        // give a float total of 15.0, which Utils.formatAmount turns into the Amount value, and an
        // empty list gives 0.
        for (int i = 0; i < mCartItems.size(); i++) {
            amount += mCartItems.get(i).getAmount();
            // Done before the item is serialized, so its parameters carry the purchase currency
            // rather than whatever the item held.
            mCartItems.get(i).setCurrency(mCurrency);
            mPostParams.addAll(mCartItems.get(i).getCartItemToHTTPPostFormat(i));
        }

        mPostParams.add(new Pair<String, String>(TAG_AMOUNT, Utils.formatAmount(amount)));
        mPostParams.add(new Pair<String, String>(TAG_CURRENCY, mCurrency));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    @Override
    protected void processResponse(JSONObject data) {
        try {
            int status = data.getInt("Status");
            // The value is discarded, but a missing StatusMsg throws and sends the reply down the
            // API-error path.
            data.getString("StatusMsg");
            if (status == MyPos.STATUS_SUCCESS) {
                // A success reply without IPC_Trnref also throws, so it is reported as an API
                // error instead of a completion.
                String transactionRef = data.getString(TAG_TRAN_REF);
                if (mListener != null)
                    mListener.onCommandCompleted(transactionRef);
            } else {
                try {
                    // SubStatus is optional; when it is absent the field keeps its previous value.
                    if (data.has("SubStatus")) {
                        mSubStatus = data.optString("SubStatus");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                onError(status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON reading failure, a missing Status included, becomes the internal API-error
            // code.
            onError(MyPos.STATUS_INTERNAL_API_ERROR);
        }
    }

    @Override
    protected void onError(int code) {
        if (mListener != null)
            mListener.onError(code, mSubStatus);
    }

    /**
     * Without a card token, full card data is required (type, PAN, holder name, expiry, CVC, ECI).
     * With a token only currency and order id are needed.
     */
    private boolean validate() {
        if (mCurrency == null || mCurrency.equalsIgnoreCase(""))
            return false;
        if (mOrderId == null || mOrderId.equalsIgnoreCase(""))
            return false;
        // Any non-empty token skips the card checks entirely, even if some card fields are also
        // set.
        if (mCardToken == null || mCardToken.equalsIgnoreCase("")) {
            if (mCardType == null || mCardType.equalsIgnoreCase(""))
                return false;
            if (mPan == null || mPan.equalsIgnoreCase(""))
                return false;
            if (mCardHolderName == null || mCardHolderName.equalsIgnoreCase(""))
                return false;
            if (mExpDate == null || mExpDate.equalsIgnoreCase(""))
                return false;
            if (mCVC == null || mCVC.equalsIgnoreCase(""))
                return false;
            if (mECI == null || mECI.equalsIgnoreCase(""))
                return false;
        }
        return true;
    }

    void setCurrency(String currency) {
        mCurrency = currency;
    }

    void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    void addCartItems(ArrayList<CartItem> cartItems) {
        mCartItems.addAll(cartItems);
    }

    void addCartItem(CartItem cartItem) {
        mCartItems.add(cartItem);
    }

    String getCardType() {
        return mCardType;
    }

    void setCardType(String cardType) {
        mCardType = cardType;
    }

    void setPan(String pan) {
        mPan = pan;
    }

    void setCardHolderName(String cardHolderName) {
        mCardHolderName = cardHolderName;
    }

    void setExpDate(String expDate) {
        mExpDate = expDate;
    }

    void setCVC(String cvc) {
        mCVC = cvc;
    }

    void setECI(String eci) {
        mECI = eci;
    }

    void setAVV(String avv) {
        mAVV = avv;
    }

    void setXID(String xid) {
        mXID = xid;
    }

    void setCardToken(String cardToken) {
        mCardToken = cardToken;
    }

    void setAccountSettlement(String accountSettlement) {
        mAccountSettlement = accountSettlement;
    }

    public void setProgramProtocol(String programProtocol) {
        mProgramProtocol = programProtocol;
    }

    public void setDsTransactionId(String dsTransactionId) {
        mDsTransactionId = dsTransactionId;
    }
}
