/*
 * Base type for requests: subclasses fill mPostParams and pass themselves to the HTTP sender,
 * overriding the empty processResponse and onError hooks to receive the outcome.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Base class for defining different type of requests
 */
 class Method {
    /**
     * Shared with subclasses, which replace it with a new list before each send.
     */
    ArrayList<Pair<String, String>> mPostParams = new ArrayList<Pair<String, String>>();
    private static final String OUTPUT_FORMAT = "json";

    ArrayList<Pair<String, String>> getPostParams(){
        return mPostParams;
    }

    /**
     * Only appends, so subclasses reset mPostParams first; the MyPos values are read at call time,
     * after init.
     */
    void addBasicParams() {
        mPostParams.add(new Pair<String, String>("IPCVersion", "1.4"));
        mPostParams.add(new Pair<String, String>("Version", "1.4"));
        mPostParams.add(new Pair<String, String>("OutputFormat", OUTPUT_FORMAT));
        mPostParams.add(new Pair<String, String>("IPCLanguage", MyPos.getInstance().getLanguage()));
        mPostParams.add(new Pair<String, String>("KeyIndex", MyPos.getInstance().getKeyIndex()));
        mPostParams.add(new Pair<String, String>("WalletNumber", MyPos.getInstance().getWalletNumber()));
        mPostParams.add(new Pair<String, String>("SID", MyPos.getInstance().getSID()));
    }

    protected void processResponse(JSONObject jsonObject){};
    protected void onError(int error){};
}
