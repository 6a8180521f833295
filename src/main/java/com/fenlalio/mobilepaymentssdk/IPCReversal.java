/*
 * Sends a reversal request for one transaction reference and reports the result through a
 * listener. Unlike the other request classes here, the class, its listener and its setters are
 * public. sendRequest validates, rebuilds the inherited parameter list and passes the object to
 * the shared HTTP communication singleton; processResponse handles the JSON reply.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IPCReversal extends Method {
    // Request and response parameter names
    private static final String TAG_TRAN_REF = "IPC_Trnref";

    public interface OnCommandCompleteListener {
        /**
         * The void is for successful response
         * @param transactionRef transaction reference returned by the server
         */
        void onCommandComplete(String transactionRef);
        /**
         * The void is when error occurred
         * @param errorCode error code
         */
        void onError(int errorCode);
    }

    private OnCommandCompleteListener mListener;
    private String mTransactionRef = "";

    public void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    public void sendRequest() {
        if (!validate()) {
            onError(MyPos.STATUS_INTERNAL_INVALID_PARAMS);
            return;
        }

        // Rebuilt on each call after the basic parameters, so repeated sends carry one IPCMethod
        // and one reference.
        mPostParams = new ArrayList<Pair<String, String>>();
        addBasicParams();
        mPostParams.add(new Pair<String, String>("IPCMethod", "IPCReversal"));
        mPostParams.add(new Pair<String, String>(TAG_TRAN_REF, mTransactionRef));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    @Override
    protected void processResponse(JSONObject data) {
        try {
            int status = data.getInt("Status");
            // The value is unused; a reply without StatusMsg or, on success, without IPC_Trnref
            // throws and yields the internal API-error code.
            data.getString("StatusMsg");
            if (status == MyPos.STATUS_SUCCESS) {
                String transactionRef = data.getString(TAG_TRAN_REF);
                if (mListener != null)
                    mListener.onCommandComplete(transactionRef);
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

    private boolean validate() {
        // Null and empty references both fail, which reports the invalid-params status without
        // sending any request.
        if (mTransactionRef == null || mTransactionRef.equalsIgnoreCase(""))
            return false;
        return true;
    }

    public void setTransactionRef(String transactionRef) {
        mTransactionRef = transactionRef;
    }
}
