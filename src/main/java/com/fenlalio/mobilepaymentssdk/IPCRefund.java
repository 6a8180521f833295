/*
 * Sends a refund request for an earlier transaction, identified by its transaction reference, with
 * an amount and currency, and turns the JSON reply into a listener callback. Setters fill the
 * fields, and sendRequest validates and rebuilds the inherited parameter list before handing the
 * object to the shared HTTP communication singleton. Either processResponse or a failed validation
 * then reports to the listener.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class IPCRefund extends Method {
    // Request and response parameter names
    private static final String TAG_ORDER_ID = "OrderID";
    private static final String TAG_TRAN_REF = "IPC_Trnref";
    private static final String TAG_AMOUNT = "Amount";
    private static final String TAG_CURRENCY = "Currency";

    interface OnCommandCompleteListener {
        /**
         * The void is for successful response
         * @param transactionRef transaction reference returned by the server
         * @param amount   refunded amount
         * @param currency refund currency
         */
        void onCommandComplete(String transactionRef, String amount, String currency);
        /**
         * The void is when error occurred
         * @param errorCode error code
         */
        void onError(int errorCode);
    }

    private OnCommandCompleteListener mListener;
    private String mTransactionRef = "";
    private String mAmount = "";
    private String mCurrency = "";
    /**
     * Defaults to empty, so OrderID is sent with an empty value unless the caller sets it; only an
     * explicit null leaves it out.
     */
    private String mOrderId = "";

    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    void sendRequest() {
        if (!validate()) {
            onError(MyPos.STATUS_INTERNAL_INVALID_PARAMS);
            return;
        }

        mPostParams = new ArrayList<Pair<String, String>>();
        addBasicParams();
        mPostParams.add(new Pair<String, String>("IPCMethod", "IPCRefund"));
        mPostParams.add(new Pair<String, String>(TAG_TRAN_REF, mTransactionRef));
        // The amount is passed on as the caller's string with no formatting, unlike the summed
        // purchase total.
        mPostParams.add(new Pair<String, String>(TAG_AMOUNT, mAmount));
        mPostParams.add(new Pair<String, String>(TAG_CURRENCY, mCurrency));
        if (mOrderId != null)
            mPostParams.add(new Pair<String, String>(TAG_ORDER_ID, mOrderId));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    @Override
    protected void processResponse(JSONObject data) {
        try {
            int status = data.getInt("Status");
            // Read only for its side effect: a missing StatusMsg throws and is reported as an API
            // error.
            data.getString("StatusMsg");
            if (status == MyPos.STATUS_SUCCESS) {
                // On success IPC_Trnref, Amount and Currency must all be present; if any one is
                // missing, no completion fires and the internal API-error code is reported
                // instead.
                String transactionRef = data.getString(TAG_TRAN_REF);
                String amount = data.getString(TAG_AMOUNT);
                String currency = data.getString(TAG_CURRENCY);
                if (mListener != null)
                    mListener.onCommandComplete(transactionRef, amount, currency);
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
     * Transaction reference, amount and currency are required, with null and empty both failing;
     * the order id is not checked.
     */
    private boolean validate() {
        if (mTransactionRef == null || mTransactionRef.equalsIgnoreCase(""))
            return false;
        if (mAmount == null || mAmount.equalsIgnoreCase(""))
            return false;
        if (mCurrency == null || mCurrency.equalsIgnoreCase(""))
            return false;
        return true;
    }

    void setTransactionRef(String transactionRef) {
        mTransactionRef = transactionRef;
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
}
