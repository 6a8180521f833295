/*
 * Sends the completion of a pre-authorization for an order, with an amount and currency, and
 * passes the Amount returned by the server to a listener. sendRequest validates all three values,
 * builds the basic params, the method name, OrderID, the formatted Amount and Currency, then hands
 * itself to IPCHttpCommunication. The response is parsed in processResponse, and every failure
 * ends in onError.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IPCPreAuthCompletion extends Method {

    private static final String TAG_ORDER_ID = "OrderID";
    private static final String TAG_AMOUNT = "Amount";
    private static final String TAG_CURRENCY = "Currency";

    private OnCommandCompleteListener mListener;

    private String mOrderId = "";
    private String mCurrency = "";
    private String mAmount = "";

    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }


    void sendRequest() {
        if (!validate()) {
            onError(MyPos.STATUS_INTERNAL_INVALID_PARAMS);
            return;
        }

        mPostParams = new ArrayList<>();

        addBasicParams();
        mPostParams.add(new Pair<>(IPCProtocol.TAG_METHOD, IPCProtocol.METHOD_PRE_AUTHORIZATION_COMPLETION));
        mPostParams.add(new Pair<>(TAG_ORDER_ID, mOrderId));
        // The amount is sent through Utils.formatAmount, while the amount given to the listener is
        // the server's string, unchanged.
        mPostParams.add(new Pair<>(TAG_AMOUNT, Utils.formatAmount(mAmount)));
        mPostParams.add(new Pair<>(TAG_CURRENCY, mCurrency));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }


    @Override
    protected void processResponse(JSONObject jsonObject) {
        try {
            int status = jsonObject.getInt(IPCProtocol.TAG_STATUS);
            // The value is discarded, but a missing StatusMsg throws JSONException and becomes
            // STATUS_INTERNAL_API_ERROR.
            jsonObject.getString(IPCProtocol.TAG_STATUS_MSG);

            if (status == MyPos.STATUS_SUCCESS) {  // success
                // A success response without Amount is reported as STATUS_INTERNAL_API_ERROR, not
                // as success.
                String amount = jsonObject.getString(TAG_AMOUNT);

                if (mListener != null)
                    mListener.onCommandCompleted(amount);

            } else {  // error
                onError(status);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onError(MyPos.STATUS_INTERNAL_API_ERROR);
        }
    }


    @Override
    protected void onError(int errCode) {
        if (mListener != null)
            mListener.onError(errCode);
    }


    /**
     * Each of the three values must be non-null and non-empty. Their format is not checked here.
     */
    private boolean validate() {
        return mOrderId != null
                && !mOrderId.equalsIgnoreCase("")
                && mAmount != null
                && !mAmount.equalsIgnoreCase("")
                && mCurrency != null
                && !mCurrency.equalsIgnoreCase("");
    }

    void setOrderId(String orderId) {
        mOrderId = orderId;
    }


    void setAmount(String amount) {
        mAmount = amount;
    }


    void setCurrency(String currency) {
        mCurrency = currency;
    }


    interface OnCommandCompleteListener {
        void onCommandCompleted(String amount);


        void onError(int errorCode);
    }
}
