/*
 * Cancels an earlier pre-authorization, identified only by its order id, and reports success or a
 * status code to a listener. sendRequest checks the order id, builds the basic params plus the
 * method name and OrderID, and hands itself to IPCHttpCommunication. That class later calls
 * processResponse or onError.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IPCPreAuthCancellation extends Method {

    private static final String TAG_ORDER_ID = "OrderID";

    /**
     * When null, results and errors are dropped silently.
     */
    private OnCommandCompleteListener mListener;

    private String mOrderId = "";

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
        mPostParams.add(new Pair<>(IPCProtocol.TAG_METHOD, IPCProtocol.METHOD_PRE_AUTHORIZATION_CANCELLATION));
        mPostParams.add(new Pair<>(TAG_ORDER_ID, mOrderId));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }


    @Override
    protected void processResponse(JSONObject jsonObject) {
        try {
            // Only Status is required here. A missing or non-integer Status is reported as
            // STATUS_INTERNAL_API_ERROR.
            int status = jsonObject.getInt(IPCProtocol.TAG_STATUS);

            if (status == MyPos.STATUS_SUCCESS) {  // success
                if (mListener != null)
                    mListener.onCommandCompleted();

            } else {  // error
                // Non-success server statuses go to the listener unchanged.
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
     * Rejects a null or empty order id; sendRequest then reports STATUS_INTERNAL_INVALID_PARAMS.
     */
    private boolean validate() {
        return mOrderId != null && !mOrderId.equalsIgnoreCase("");
    }

    void setOrderId(String orderId) {
        mOrderId = orderId;
    }


    interface OnCommandCompleteListener {
        void onCommandCompleted();


        void onError(int errorCode);
    }
}
