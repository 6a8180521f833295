/*
 * Builds and sends a pre-authorization request that carries either full card details or a stored
 * card token, then reports the outcome to a listener. Callers set fields with the setters,
 * register a listener and call sendRequest. sendRequest validates, then fills mPostParams with the
 * basic params, the method name, the order id, the non-empty optional card fields, the amount and
 * the currency. It then hands itself to IPCHttpCommunication. That class later calls
 * processResponse or onError on its worker thread, and both end in the listener; on errors, any
 * SubStatus from the server is passed along.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class IPCIAPreAuthorization extends Method {

    private static final String TAG_ORDER_ID = "OrderID";
    private static final String TAG_AMOUNT = "Amount";
    private static final String TAG_CURRENCY = "Currency";
    private static final String TAG_CARD_TYPE = "CardType";
    private static final String TAG_PAN = "PAN";
    private static final String TAG_CARDHOLDER_NAME = "CardholderName";
    private static final String TAG_EXP_DATE = "ExpDate";
    private static final String TAG_CVC = "CVC";
    private static final String TAG_ECI = "ECI";
    private static final String TAG_AVV = "AVV";
    private static final String TAG_XID = "XID";
    private static final String TAG_CARD_TOKEN = "CardToken";
    private static final String TAG_TRAN_REF = "IPC_Trnref";
    private static final String TAG_ACCOUNT_SETTLEMENT = "AccountSettlement";
    private static final String TAG_PROGRAM_PROTOCOL = "ProgramProtocol";
    private static final String TAG_DS_TRANSACTION_ID = "DSTransactionID";

    /**
     * When no listener is set, results and errors are dropped silently.
     */
    private OnCommandCompleteListener mListener;

    /**
     * Empty string means "not set". sendRequest leaves out optional fields that are still empty.
     */
    private String mOrderId = "";
    private String mAmount = "";
    private String mCurrency = "";
    private String mCardType = "";
    private String mPan = "";
    private String mCardHolderName = "";
    private String mExpDate = "";
    private String mCVC = "";
    private String mECI = "";
    private String mAVV = "";
    private String mXID = "";
    private String mCardToken = "";
    private String mAccountSettlement = "";
    private String mProgramProtocol = "";
    private String mDsTransactionId = "";

    /**
     * Holds the SubStatus from the latest error response that had one, and is passed with every
     * onError call. It stays "" until such a response arrives.
     */
    private String mSubStatus = "";


    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }


    /**
     * Validation failures are reported synchronously on the caller's thread. Otherwise the request
     * is sent asynchronously and this returns immediately.
     */
    void sendRequest() {
        if (!validate()) {
            onError(MyPos.STATUS_INTERNAL_INVALID_PARAMS);
            return;
        }

        // A fresh list on each call, so a repeated sendRequest does not carry over params from an
        // earlier call.
        mPostParams = new ArrayList<>();

        addBasicParams();
        mPostParams.add(new Pair<>(IPCProtocol.TAG_METHOD, IPCProtocol.METHOD_PRE_AUTHORIZATION));
        mPostParams.add(new Pair<>(TAG_ORDER_ID, mOrderId));

        if (!mCardType.equalsIgnoreCase(""))
            mPostParams.add(new Pair<>(TAG_CARD_TYPE, mCardType));
        // PAN, expiry date and CVC are passed through CryptoHandler's
        // encryptPKCS1PaddingEncodeBase64 before sending. The other card fields go as set.
        if (!mPan.equalsIgnoreCase(""))
            mPostParams.add(new Pair<>(TAG_PAN, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mPan)));
        if (!mCardHolderName.equalsIgnoreCase(""))
            mPostParams.add(new Pair<>(TAG_CARDHOLDER_NAME, mCardHolderName));
        if (!mExpDate.equalsIgnoreCase(""))
            mPostParams.add(new Pair<>(TAG_EXP_DATE, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mExpDate)));
        if (!mCVC.equalsIgnoreCase(""))
            mPostParams.add(new Pair<>(TAG_CVC, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mCVC)));
        if (!mECI.equalsIgnoreCase(""))
            mPostParams.add(new Pair<>(TAG_ECI, mECI));
        if (!mAVV.equalsIgnoreCase(""))
            mPostParams.add(new Pair<>(TAG_AVV, mAVV));
        if (!mXID.equalsIgnoreCase(""))
            mPostParams.add(new Pair<>(TAG_XID, mXID));
        if (!mCardToken.equalsIgnoreCase(""))
            mPostParams.add(new Pair<>(TAG_CARD_TOKEN, mCardToken));
        // Only AccountSettlement is null-checked here; the other fields are assumed non-null at
        // this point.
        if (mAccountSettlement != null && !mAccountSettlement.equalsIgnoreCase(""))
            mPostParams.add(new Pair<>(TAG_ACCOUNT_SETTLEMENT, mAccountSettlement));
        if (!mProgramProtocol.isEmpty())
            mPostParams.add(new Pair<>(TAG_PROGRAM_PROTOCOL, mProgramProtocol));
        // DSTransactionID is sent only when ProgramProtocol is "2" and an id is set. For example,
        // protocol "1" with an id set leaves the id out.
        if (mProgramProtocol.equalsIgnoreCase("2") && !mDsTransactionId.isEmpty())
            mPostParams.add(new Pair<>(TAG_DS_TRANSACTION_ID, mDsTransactionId));

        // The amount is passed through Utils.formatAmount before sending. Amount and currency
        // always come after the optional fields.
        mPostParams.add(new Pair<>(TAG_AMOUNT, Utils.formatAmount(mAmount)));
        mPostParams.add(new Pair<>(TAG_CURRENCY, mCurrency));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }


    @Override
    protected void processResponse(JSONObject jsonObject) {
        try {
            // Status must be an integer. The StatusMsg value is discarded, but its lookup makes a
            // response without it throw JSONException, which is reported as
            // STATUS_INTERNAL_API_ERROR.
            int status = jsonObject.getInt(IPCProtocol.TAG_STATUS);
            jsonObject.getString(IPCProtocol.TAG_STATUS_MSG);

            // On success the listener always gets "", because nothing is read from the response
            // for that argument.
            if (status == MyPos.STATUS_SUCCESS) {  // success
                if (mListener != null)
                    mListener.onCommandCompleted("");
            } else {  // error
                try {
                    // SubStatus is optional in an error response; when it is absent, mSubStatus
                    // keeps its earlier value.
                    if(jsonObject.has(IPCProtocol.TAG_SUB_STATUS))
                        mSubStatus = jsonObject.optString(IPCProtocol.TAG_SUB_STATUS);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The server's own status code is forwarded as the error code.
                onError(status);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onError(MyPos.STATUS_INTERNAL_API_ERROR);
        }
    }


    /**
     * Serves both internal codes (invalid params, API, signature, timeout, communication) and
     * server status codes.
     */
    @Override
    protected void onError(int errCode) {
        if (mListener != null)
            mListener.onError(errCode, mSubStatus);
    }


    /**
     * Order id, amount and currency are always required. A non-empty card token skips all card
     * checks.
     */
    private boolean validate() {
        //  common checks
        if (mCurrency == null || mCurrency.equalsIgnoreCase(""))
            return false;
        if (mOrderId == null || mOrderId.equalsIgnoreCase(""))
            return false;
        if (mAmount == null || mAmount.equalsIgnoreCase(""))
            return false;

        // check with card token
        if (mCardToken != null && !mCardToken.equalsIgnoreCase(""))
            return true;

        // without a card token the card details are required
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
        // On the card path ECI is required, while AVV and XID stay optional.
        if (mECI == null || mECI.equalsIgnoreCase(""))
            return false;

        return true;
    }


    void setAmount(String amount) {
        mAmount = amount;
    }


    void setCurrency(String currency) {
        mCurrency = currency;
    }


    void setOrderId(String orderId) {
        mOrderId = orderId;
    }


    String getCardType() {
        return mCardType;
    }


    void setCardType(String cardType) {
        mCardType = cardType;
    }


    /**
     * Stored as given; encryption happens only when sendRequest builds the parameters.
     */
    void setPan(String pan) {
        mPan = pan;
    }


    void setCardHolderName(String cardHolderName) {
        mCardHolderName = cardHolderName;
    }


    void setExpDate(String expDate) {
        mExpDate = expDate;
    }


    void setCVC(String CVC) {
        mCVC = CVC;
    }


    void setECI(String ECI) {
        mECI = ECI;
    }


    void setAVV(String AVV) {
        mAVV = AVV;
    }


    void setXID(String XID) {
        mXID = XID;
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


    /**
     * onCommandCompleted receives "" from this class. onError receives the code plus the current
     * sub-status.
     */
    interface OnCommandCompleteListener {
        void onCommandCompleted(String stan);


        void onError(int errorCode, String subStatus);
    }
}
