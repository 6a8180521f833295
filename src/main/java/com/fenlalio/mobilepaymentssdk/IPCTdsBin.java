/*
 * Sends the currency and the encrypted PAN under IPCMethod IPCIATdsBin and unpacks the reply into
 * one listener call. The call carries MID, BIN, BillingDescriptor, WalletID, CardType and an
 * Enabled3DS flag. Errors from validation, the server status or a malformed reply all go through
 * onError.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class IPCTdsBin extends Method {

    private static final String TAG_CURRENCY = "Currency";
    private static final String TAG_PAN = "Pan";

    private static final String TAG_MID = "MID";
    private static final String TAG_BIN = "BIN";
    private static final String TAG_BILLING_DESCRIPTOR = "BillingDescriptor";
    private static final String TAG_WALLET_ID = "WalletID";
    private static final String TAG_CARD_TYPE = "CardType";
    private static final String TAG_3DS_ENABLED_FOR_MID = "Enabled3DS";

    private OnCommandCompleteListener mListener;
    /**
     * Both fields start as null. setmCurrency must be called before sendRequest, since validate
     * calls a method on mCurrency.
     */
    private String         mCurrency;
    private String         mCardPan;

    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        this.mListener = listener;
    }

    void sendRequest() {
        if (!validate()) {
            onError(MyPos.STATUS_INTERNAL_INVALID_PARAMS);
            return;
        }

        // A new list each time stops parameters from an earlier send from piling up.
        mPostParams = new ArrayList<>();

        addBasicParams();

        mPostParams.add(new Pair<>("IPCMethod", "IPCIATdsBin"));
        mPostParams.add(new Pair<>(TAG_CURRENCY, mCurrency));
        mPostParams.add(new Pair<>(TAG_PAN, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mCardPan)));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    @Override
    protected void processResponse(JSONObject object) {
        int     status;
        String  statusMsg;

        String mMid;
        String mBIN;
        String mBillingDescriptor;
        String mWalletId;
        String mCardType;
        boolean mIs3dsEnabled;

        try {
            status = object.getInt("Status");
            statusMsg = object.getString("StatusMsg");

            if (status != MyPos.STATUS_SUCCESS) {
                onError(status);
                return;
            }

            // All six keys are required; if any is missing, onCommandComplete is never called and
            // onError gets STATUS_INTERNAL_API_ERROR.
            mMid = object.getString(TAG_MID);
            mBIN = object.getString(TAG_BIN);
            mBillingDescriptor = object.getString(TAG_BILLING_DESCRIPTOR);
            mWalletId = object.getString(TAG_WALLET_ID);
            mCardType = object.getString(TAG_CARD_TYPE);
            // Enabled3DS is read as an int, and only 1 gives true: 0 or 2 give false, and a
            // non-numeric value throws JSONException.
            mIs3dsEnabled = object.getInt(TAG_3DS_ENABLED_FOR_MID) == 1;

            if (mListener != null)
                mListener.onCommandComplete(mMid,mBIN,mBillingDescriptor,mWalletId,mCardType,mIs3dsEnabled);

        } catch (JSONException e) {
            e.printStackTrace();
            onError(MyPos.STATUS_INTERNAL_API_ERROR);
        }
    }

    @Override
    protected void onError(int error) {
        if (mListener != null) {
            mListener.onError(error);
        }
    }

    /**
     * Example: "EUR" passes, while "" fails and yields STATUS_INTERNAL_INVALID_PARAMS.
     */
    private boolean validate() {
        return !mCurrency.equalsIgnoreCase("");
    }

    interface OnCommandCompleteListener {
        void onCommandComplete(final String mMid, final String mBIN, final String mBillingDescriptor, final String mWalletId, final String mCardType, final boolean mIs3dsEnabled);

        void onError(int errorCode);
    }

    public void setCardPan(String cardPan) {
        this.mCardPan = cardPan;
    }

    public void setmCurrency(String mCurrency) {
        this.mCurrency = mCurrency;
    }
}
