/*
 * Builds and sends a stored-card update request, then reports the result to a listener. The
 * setters fill fields that default to the empty string. sendRequest validates those fields, builds
 * the post parameters with the PAN, expiry date and CVC passed through CryptoHandler, and hands
 * itself to IPCHttpCommunication. The reply comes back through processResponse, which gives either
 * the returned card token or a status code to the listener. If validation fails, onError reports
 * STATUS_INTERNAL_INVALID_PARAMS and nothing is sent. Set the listener before sendRequest, because
 * with a null listener every outcome is silently dropped.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class IPCStoredCardUpdate extends Method {

    private static final String TAG_CARD_TOKEN = "CardToken";
    private static final String TAG_PAN = "PAN";
    private static final String TAG_CARDHOLDER_NAME = "CardholderName";
    private static final String TAG_CARD_TYPE = "CardType";
    private static final String TAG_CUSTOM_NAME = "CustomName";
    private static final String TAG_EXP_DATE = "ExpDate";
    private static final String TAG_CVC = "CVC";
    private static final String TAG_ECI = "ECI";
    private static final String TAG_AVV = "AVV";
    private static final String TAG_XID = "XID";
    private static final String TAG_CARD_VERIFICATION = "CardVerification";
    private static final String TAG_AMOUNT = "Amount";
    private static final String TAG_CURRENCY = "Currency";
    private static final String TAG_NOTE = "Note";
    private static final String TAG_DS_TRANSACTION_ID = "DSTransactionID";
    private static final String TAG_PROGRAM_PROTOCOL = "ProgramProtocol";

    /**
     * May be null, in which case both success and error callbacks are skipped.
     */
    private OnCommandCompleteListener mListener;

    /**
     * An empty string means "not set": optional fields left empty are left out of the request, and
     * required ones fail validate.
     */
    private String mCardToken = "";
    private String mCardPan = "";
    private String mCardHolderName = "";
    private String mCustomName = "";
    private String mExpDate = "";
    private String mCardType = "";
    private String mCVC = "";
    private String mECI = "";
    private String mAVV = "";
    private String mXID = "";
    private String mCardVerification = "";
    private String mAmount = "";
    private String mCurrency = "";
    private String mNote = "";
    private String mProgramProtocol = "";
    private String mDsTransactionId ="";


    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        this.mListener = listener;
    }

    void sendRequest() {
        // Validation runs before any parameter is built, so invalid input reaches the listener
        // through onError and no request is sent.
        if (!validate()) {
            onError(MyPos.STATUS_INTERNAL_INVALID_PARAMS);
            return;
        }

        // A fresh list is made on each send because addBasicParams only appends, so calling
        // sendRequest twice never carries over parameters from the first call.
        mPostParams = new ArrayList<>();
        addBasicParams();
        mPostParams.add(new Pair<>("IPCMethod", "IPCIAStoredCardUpdate"));

        mPostParams.add(new Pair<>(TAG_CARD_TOKEN, mCardToken));
        mPostParams.add(new Pair<>(TAG_CARDHOLDER_NAME, mCardHolderName));
        mPostParams.add(new Pair<>(TAG_CARD_TYPE, mCardType));
        // PAN, expiry date and CVC are the only values passed through
        // encryptPKCS1PaddingEncodeBase64; all other values are sent as given.
        mPostParams.add(new Pair<>(TAG_PAN, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mCardPan)));
        mPostParams.add(new Pair<>(TAG_EXP_DATE, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mExpDate)));
        mPostParams.add(new Pair<>(TAG_CVC, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mCVC)));
        mPostParams.add(new Pair<>(TAG_ECI, mECI));
        mPostParams.add(new Pair<>(TAG_CARD_VERIFICATION, mCardVerification));

        // Optional values are added only when non-empty, so a custom name of "" sends no
        // CustomName key at all rather than an empty one.
        if (!mCustomName.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_CUSTOM_NAME, mCustomName));
        }
        if (!mAmount.equalsIgnoreCase(""))
            mPostParams.add(new Pair<>(TAG_AMOUNT, mAmount));

        if (!mCurrency.equalsIgnoreCase(""))
            mPostParams.add(new Pair<>(TAG_CURRENCY, mCurrency));

        if (!mAVV.equalsIgnoreCase(""))
            mPostParams.add(new Pair<>(TAG_AVV, mAVV));

        if (!mXID.equalsIgnoreCase(""))
            mPostParams.add(new Pair<>(TAG_XID, mXID));

        if (!mNote.equalsIgnoreCase(""))
            mPostParams.add(new Pair<>(TAG_NOTE, mNote));

        // Example: protocol "2" with DS id "abc" adds both ProgramProtocol and DSTransactionID,
        // while protocol "1" adds ProgramProtocol only.
        if (!mProgramProtocol.isEmpty())
            mPostParams.add(new Pair<>(TAG_PROGRAM_PROTOCOL, mProgramProtocol));

        // The DS transaction id is only sent with program protocol 2
        if (mProgramProtocol.equalsIgnoreCase("2") && !mDsTransactionId.isEmpty())
            mPostParams.add(new Pair<>(TAG_DS_TRANSACTION_ID, mDsTransactionId));

            // This object is passed along so the outcome can come back through processResponse or
            // onError.
            IPCHttpCommunication.getInstance().sendPostRequest(this);

    }


    /**
     * A non-zero Status is passed to onError unchanged, for example 5 for invalid params.
     * StatusMsg and, on success, CardToken must both be present, or the resulting JSONException is
     * reported as STATUS_INTERNAL_API_ERROR (-2).
     */
    @Override
    protected void processResponse(JSONObject object) {
        int status;
        String statusMsg;
        String cardToken;
        try {
            status = object.getInt("Status");
            statusMsg = object.getString("StatusMsg");

            if (status != MyPos.STATUS_SUCCESS) {
                onError(status);
                return;
            }

            cardToken = object.getString(TAG_CARD_TOKEN);

            if (mListener != null) {
                mListener.onCommandComplete(cardToken);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onError(MyPos.STATUS_INTERNAL_API_ERROR);
        }

    }

    /**
     * Forwards both server status codes and the negative internal codes to the listener, if one is
     * set.
     */
    @Override
    protected void onError(int error) {
        if (mListener != null) {
            mListener.onError(error);
        }
    }


    /**
     * Requires non-null, non-empty token, PAN, holder name, custom name, expiry date, card type,
     * CVC, ECI and card verification, so a custom name is mandatory here even though sendRequest
     * treats it as optional.
     */
    private boolean validate() {
        boolean isValid = mCardToken != null && !mCardToken.equalsIgnoreCase("")
                && mCardPan != null && !mCardPan.equalsIgnoreCase("")
                && mCardHolderName != null && !mCardHolderName.equalsIgnoreCase("")
                && mCustomName != null && !mCustomName.equalsIgnoreCase("")
                && mExpDate != null && !mExpDate.equalsIgnoreCase("")
                && mCardType != null && !mCardType.equalsIgnoreCase("")
                && mCVC != null && !mCVC.equalsIgnoreCase("")
                && mECI != null && !mECI.equalsIgnoreCase("")
                && mCardVerification != null && !mCardVerification.equalsIgnoreCase("");

        // Card verification type 2 also requires an amount and a currency
        if ("2".equalsIgnoreCase(mCardVerification)) {
            // Example: verification "2" with amount "1.00" but currency "" makes isValid false;
            // verification "1" ignores amount and currency.
            isValid = isValid && mAmount != null && !mAmount.equalsIgnoreCase("")
                    && mCurrency != null && !mCurrency.equalsIgnoreCase("");
        }

        return isValid;
    }

    void setCardToken(String cardToken) {
        this.mCardToken = cardToken;
    }

    void setCardHolderName(String cardHolderName) {
        this.mCardHolderName = cardHolderName;
    }

    void setCardPan(String cardPan) {
        this.mCardPan = cardPan;
    }

    void setExpDate(String expDate) {
        this.mExpDate = expDate;
    }

    /**
     * Stored as given; encryption happens only when sendRequest builds the parameters.
     */
    void setCVC(String mCVC) {
        this.mCVC = mCVC;
    }

    void setECI(String mECI) {
        this.mECI = mECI;
    }

    void setCardType(String cardType) {
        this.mCardType = cardType;
    }

    void setAVV(String AVV) {
        this.mAVV = AVV;
    }

    void setXID(String XID) {
        this.mXID = XID;
    }

    void setCardVerification(String cardVerification) {
        this.mCardVerification = cardVerification;
    }

    void setAmount(String amount) {
        this.mAmount = amount;
    }

    void setCurrency(String currency) {
        this.mCurrency = currency;
    }

    void setCustomName(String customName) {
        this.mCustomName = customName;
    }

    void setNote(String note) {
        this.mNote = note;
    }

    /**
     * Only the value "2", in any case, also makes the DS transaction id eligible to be sent.
     */
    public void setProgramProtocol(String programProtocol) {
        mProgramProtocol = programProtocol;
    }

    public void setDsTransactionId(String dsTransactionId) {
        mDsTransactionId = dsTransactionId;
    }

    /**
     * onCommandComplete receives the CardToken from the reply; onError receives either the server
     * Status or a negative MyPos internal code.
     */
    interface OnCommandCompleteListener {
        void onCommandComplete(String cardToken);

        void onError(int errorCode);
    }
}
