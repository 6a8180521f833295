/*
 * Sends card data with an optional amount and, on success, hands the listener the card token and
 * transaction reference the server returns. Callers set every required card field plus a custom
 * name and currency, then call sendRequest. That method validates, derives the CardVerification
 * value from the amount, rebuilds the inherited parameter list and passes the object to the shared
 * HTTP communication singleton. The JSON reply comes back through processResponse; failures from
 * either step reach the listener only as a status code.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class IPCStoreCard extends Method {
    // Request and response parameter names
    private static final String TAG_CARD_TYPE = "CardType";
    private static final String TAG_PAN = "PAN";
    private static final String TAG_CARDHOLDER_NAME = "CardholderName";
    private static final String TAG_CUSTOM_NAME = "CustomName";
    private static final String TAG_EXP_DATE = "ExpDate";
    private static final String TAG_CVC = "CVC";
    private static final String TAG_ECI = "ECI";
    private static final String TAG_AVV = "AVV"; // Authentication Verification Value
    private static final String TAG_XID = "XID";
    private static final String TAG_CARD_VERIFICATION = "CardVerification";
    private static final String TAG_AMOUNT = "Amount";
    private static final String TAG_CURRENCY = "Currency";
    private static final String TAG_CARD_TOKEN = "CardToken";
    private static final String TAG_TRN_REF = "IPC_Trnref";
    private static final String TAG_AUTO_REVERSE = "auto_reverse";
    private static final String TAG_DS_TRANSACTION_ID = "DSTransactionID";
    private static final String TAG_PROGRAM_PROTOCOL = "ProgramProtocol";

    /**
     * Success yields the card token and transaction reference from the reply; errors carry only a
     * status code, with no sub-status.
     */
    interface OnCommandCompleteListener {
        void onCommandComplete(String cardToken, String trnRef);
        void onError(int errorCode);
    }

    private OnCommandCompleteListener mListener;

    private String mCardType = "";
    private String mPan = "";
    private String mCardHolderName = "";
    private String mCustomName = "";
    private String mExpDate = "";
    private String mCVC = "";
    private String mECI = "";
    private String mAVV = ""; // Authentication Verification Value
    private String mXID = "";
    /**
     * Never set by a caller; sendRequest overwrites it from the amount on every call.
     */
    private String mCardVerification = "";
    private String mAmount = "";
    private String mCurrency = "";
    private String mTrnRef = "";
    private String mProgramProtocol = "";
    private String mDsTransactionId = "";

    /**
     * Always sent, as "1" when set and "0" otherwise.
     */
    private boolean mIsAutoReverse = false;


    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    void sendRequest() {
        // On failed validation the listener gets the invalid-params status, and the verification
        // value is left unchanged.
        if (!validate()) {
            onError(MyPos.STATUS_INTERNAL_INVALID_PARAMS);
            return;
        }

        // A non-empty amount other than the exact string "0.00" selects "2", otherwise "1": "5.00"
        // gives "2", while "" or "0.00" gives "1". The comparison is on the string, so "0" or
        // "0.0" still selects "2".
        if (mAmount != null && !mAmount.equalsIgnoreCase("") && !mAmount.equalsIgnoreCase("0.00"))
            mCardVerification = "2";
        else
            mCardVerification = "1";

        mPostParams = new ArrayList<Pair<String, String>>();
        addBasicParams();
        mPostParams.add(new Pair<String, String>("IPCMethod", "IPCIAStoreCard"));
        // Every card field here is required by validate, so these are added unconditionally; PAN,
        // expiry and CVC pass through the crypto handler first.
        mPostParams.add(new Pair<String, String>(TAG_CARD_TYPE, mCardType));
        mPostParams.add(new Pair<String, String>(TAG_PAN,
                CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mPan)));
        mPostParams.add(new Pair<String, String>(TAG_CARDHOLDER_NAME, mCardHolderName));
        mPostParams.add(new Pair<String, String>(TAG_EXP_DATE,
                CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mExpDate)));
        mPostParams.add(new Pair<String, String>(TAG_CVC,
                CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mCVC)));
        mPostParams.add(new Pair<String, String>(TAG_ECI, mECI));
        mPostParams.add(new Pair<String, String>(TAG_CARD_VERIFICATION, mCardVerification));
        if (!mCustomName.equalsIgnoreCase(""))
            mPostParams.add(new Pair<String, String>(TAG_CUSTOM_NAME, mCustomName));
        // Amount goes out only when verification is "2", so a "0.00" amount is never sent.
        if (mAmount != null && !mAmount.equalsIgnoreCase("") && mCardVerification.equalsIgnoreCase("2"))
            mPostParams.add(new Pair<String, String>(TAG_AMOUNT, mAmount));
        if (!mCurrency.equalsIgnoreCase(""))
            mPostParams.add(new Pair<String, String>(TAG_CURRENCY, mCurrency));
        // AVV, XID and the program protocol are added only when non-empty.
        if (!mAVV.equalsIgnoreCase(""))
            mPostParams.add(new Pair<String, String>(TAG_AVV, mAVV));
        if (!mXID.equalsIgnoreCase(""))
            mPostParams.add(new Pair<String, String>(TAG_XID, mXID));
        if (!mProgramProtocol.isEmpty())
            mPostParams.add(new Pair<String, String>(TAG_PROGRAM_PROTOCOL, mProgramProtocol));

        // As in a purchase, DSTransactionID is sent only with program protocol "2" and a non-empty
        // id.
        if (mProgramProtocol.equalsIgnoreCase("2") && !mDsTransactionId.isEmpty())
            mPostParams.add(new Pair<String, String>(TAG_DS_TRANSACTION_ID, mDsTransactionId));

        mPostParams.add(new Pair<String, String>(TAG_AUTO_REVERSE, mIsAutoReverse ? "1" : "0"));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    @Override
    protected void processResponse(JSONObject data) {
        try {
            int status = data.getInt("Status");
            // The value is discarded; a missing StatusMsg throws into the API-error path.
            data.getString("StatusMsg");
            if (status == MyPos.STATUS_SUCCESS) {
                // A success reply must contain both CardToken and IPC_Trnref; if either is
                // missing, no completion fires and the internal API-error code is reported
                // instead.
                String cardToken = data.getString(TAG_CARD_TOKEN);
                String trnRef = data.getString(TAG_TRN_REF);
                if (mListener != null)
                    mListener.onCommandComplete(cardToken, trnRef);
            } else {
                onError(status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onError(MyPos.STATUS_INTERNAL_API_ERROR);
        }
    }

    @Override
    protected void onError(int code) {
        if (mListener != null)
            mListener.onError(code);
    }

    /**
     * Unlike a purchase there is no token mode: card type, PAN, holder name, custom name, expiry,
     * CVC, ECI and currency are all required, with null and empty failing alike; amount, AVV and
     * XID are optional.
     */
    private boolean validate() {
        if (mCardType == null || mCardType.equalsIgnoreCase(""))
            return false;
        if (mPan == null || mPan.equalsIgnoreCase(""))
            return false;
        if (mCardHolderName == null || mCardHolderName.equalsIgnoreCase(""))
            return false;
        if (mCustomName == null || mCustomName.equalsIgnoreCase(""))
            return false;
        if (mExpDate == null || mExpDate.equalsIgnoreCase(""))
            return false;
        if (mCVC == null || mCVC.equalsIgnoreCase(""))
            return false;
        if (mECI == null || mECI.equalsIgnoreCase(""))
            return false;
        if (mCurrency == null || mCurrency.equalsIgnoreCase(""))
            return false;
        return true;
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

    void setAmount(String amount) {
        mAmount = amount;
    }

    void setCurrency(String currency) {
        mCurrency = currency;
    }

    void setCustomName(String customName) {
        mCustomName = customName;
    }

    void setAutoReverse(boolean autoReverse) {
        mIsAutoReverse = autoReverse;
    }

    public void setProgramProtocol(String programProtocol) {
        mProgramProtocol = programProtocol;
    }

    public void setDsTransactionId(String dsTransactionId) {
        mDsTransactionId = dsTransactionId;
    }
}
