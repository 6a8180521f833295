/*
 * Queries the state of a pre-authorization by order id and returns an integer pre-auth status and
 * an expiry-date string to a listener. Unlike its sibling request classes, its setters and
 * sendRequest are public. sendRequest first refuses with STATUS_INTERNAL_SDK_NOT_INITIALIZED until
 * MyPos reports it is initialized, then checks the order id. After that it builds the basic
 * params, the method name and OrderID, and sends through IPCHttpCommunication.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IPCPreAuthStatus extends Method {

    private static final String TAG_ORDER_ID = "OrderID";
    private static final String TAG_PREAUTH_STATUS = "IPCPreAuthStatus";
    private static final String TAG_PREAUTH_EXP_DATE = "PreAuthExpDate";

    private OnCommandCompleteListener mListener;

    private String mOrderId = "";

    public IPCPreAuthStatus() {
    }

    public void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }


    public void sendRequest() {
        // The initialization check comes first, so an uninitialized SDK reports that code even
        // when the order id is also empty.
        if(!MyPos.getInstance().isInitialized()) {
            onError(MyPos.STATUS_INTERNAL_SDK_NOT_INITIALIZED);
            return;
        }

        if (!validate()) {
            onError(MyPos.STATUS_INTERNAL_INVALID_PARAMS);
            return;
        }

        mPostParams = new ArrayList<>();

        addBasicParams();
        mPostParams.add(new Pair<>(IPCProtocol.TAG_METHOD, IPCProtocol.METHOD_PRE_AUTHORIZATION_STATUS));
        mPostParams.add(new Pair<>(TAG_ORDER_ID, mOrderId));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }


    @Override
    protected void processResponse(JSONObject jsonObject) {
        try {
            int status = jsonObject.getInt(IPCProtocol.TAG_STATUS);
            // The value is discarded, but a missing StatusMsg causes STATUS_INTERNAL_API_ERROR.
            jsonObject.getString(IPCProtocol.TAG_STATUS_MSG);

            if (status == MyPos.STATUS_SUCCESS) {  // success
                // Both fields must be present on success. The listener gets this pre-auth status,
                // not the response's Status, which is already known to be success here.
                int preauthStatus = jsonObject.getInt(TAG_PREAUTH_STATUS);
                String endDate = jsonObject.getString(TAG_PREAUTH_EXP_DATE);

                if (mListener != null)
                    mListener.onCommandCompleted(preauthStatus, endDate);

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
     * Null or empty order ids are rejected.
     */
    private boolean validate() {
        return mOrderId != null && !mOrderId.equalsIgnoreCase("");
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }


    public interface OnCommandCompleteListener {
        void onCommandCompleted(int status, String endDate);


        void onError(int errorCode);
    }
}
