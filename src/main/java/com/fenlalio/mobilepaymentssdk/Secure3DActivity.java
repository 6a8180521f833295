/*
 * Runs a 3-D Secure check for one card inside a WebView and returns the outcome to the calling
 * activity. onCreate reads the card and payment details from the launching intent, then posts an
 * encrypted, form-encoded request to the sandbox or production 3-D Secure address. Pages on that
 * address are hidden behind a verifying screen, while other pages, such as issuer challenges, are
 * shown with their URL. Each page start arms a 30-second timer, and a page finish cancels it. When
 * a result page finishes, injected JavaScript hands its HTML to processHTML, which parses the
 * embedded JSON and either finishes with an error toast or returns the authentication values as an
 * intent result.
 */
package com.fenlalio.mobilepaymentssdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Secure3DActivity extends AppCompatActivity {
    /**
     * Extra keys serve both to read input from the launching intent and to return results; status,
     * avv, eci, xid, program_protocol and ds_transaction_id go back in the result.
     */
    public static final String INTENT_TRANSFER_STATUS = "status";
    public static final String INTENT_TRANSFER_AVV = "avv";
    public static final String INTENT_TRANSFER_ECI = "eci";
    public static final String INTENT_TRANSFER_XID = "xid";
    public static final String INTENT_TRANSFER_PROGRAM_PROTOCOL = "program_protocol";
    public static final String INTENT_TRANSFER_DS_TRANSACTION_ID = "ds_transaction_id";
    public static final String INTENT_TRANSFER_CARD_PAN = "card_pan";
    public static final String INTENT_TRANSFER_EXP_DATE = "exp_date";
    public static final String INTENT_TRANSFER_AMOUNT = "amount";
    public static final String INTENT_TRANSFER_CURRENCY = "currency";
    public static final String INTENT_TRANSFER_BIN = "bin";
    public static final String INTENT_TRANSFER_MID = "mid";
    public static final String INTENT_TRANSFER_BILLING_DESCRIPTOR = "billing_descriptor";
    public static final String INTENT_TRANSFER_WALLET_ID = "wallet_id";
    public static final String INTENT_TRANSFER_EMAIL = "email";

    /**
     * Sent as the source field of the request.
     */
    private static final String SOURCE_MYPOS_SDK = "2";
    /**
     * Status values as carried in the result page's JSON. Only STATUS_SUCCESS leads to a returned
     * result, and the two parameter codes select the invalid card details message.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_MISSING_PARAMS = 1;
    private static final int STATUS_INVALID_PARAMS = 2;
    private static final int STATUS_INTERNAL_ERROR = 3;
    private static final int STATUS_NO_RESPONSE = 4;
    private static final int STATUS_3DS_ERROR = 5;
    /**
     * Milliseconds that each page may take from start to finish (30 seconds) before the activity
     * gives up.
     */
    private static final int TIMEOUT = 30000;

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private ImageView mLogos;
    private TextView mVerifyingTxt;
    private TextView mURLTxt;
    private LinearLayout mNavigationBar;
    private String mBillingDescriptor;
    private String mMid;
    private String mCardPan;
    private String mExpDate;
    /**
     * Defaults to 1 when the intent carries no amount.
     */
    private float mAmount;
    private String mCurrency;
    private String mBin;
    private String mWalletId;
    private String mEmail = "";
    /**
     * Cleared after the first fade-in, so only the first revealed page is animated.
     */
    private boolean mLoadWithAnimation = true;
    private Timer mTimeoutTimer;
    /**
     * The WebView callbacks write this on the UI thread, and processHTML reads it on the
     * JavaScript bridge thread, hence volatile. It is true only between a result page finishing
     * and its HTML being processed.
     */
    private volatile boolean mResultPageLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser_secure_3d);

        mCardPan = getIntent().getStringExtra(INTENT_TRANSFER_CARD_PAN);
        mExpDate = getIntent().getStringExtra(INTENT_TRANSFER_EXP_DATE);
        mAmount = getIntent().getFloatExtra(INTENT_TRANSFER_AMOUNT, 1);
        mCurrency = getIntent().getStringExtra(INTENT_TRANSFER_CURRENCY);
        mBin = getIntent().getStringExtra(INTENT_TRANSFER_BIN);
        mMid = getIntent().getStringExtra(INTENT_TRANSFER_MID);
        mBillingDescriptor = getIntent().getStringExtra(INTENT_TRANSFER_BILLING_DESCRIPTOR);
        mWalletId = getIntent().getStringExtra(INTENT_TRANSFER_WALLET_ID);
        mEmail = getIntent().getStringExtra(INTENT_TRANSFER_EMAIL);

        // Views must be bound before startLoading and the WebView setup use them.
        init();

        startLoading();

        startUrlFor3DSecure();
    }

    private void init() {
        mWebView = (WebView) findViewById(R.id.web_view);
        mProgressBar = (ProgressBar) findViewById(R.id.web_view_progress_bar);
        mVerifyingTxt = (TextView) findViewById(R.id.verifying_text);
        mURLTxt = (TextView) findViewById(R.id.url_text);
        mLogos = (ImageView) findViewById(R.id.logos);
        mNavigationBar = (LinearLayout) findViewById(R.id.title_bar);
    }

    public void startLoading() {
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the server by the sandbox flag, installs the WebView client that drives the timer
     * and the two screens, then starts the flow with a POST.
     */
    private void startUrlFor3DSecure() {
        final String secure3DURL;
        if (IPCProtocol.isSandbox) {
            secure3DURL = IPCProtocol.SECURE_3D_URL_DEBUG;
        } else {
            secure3DURL = IPCProtocol.SECURE_3D_URL_PROD;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setDomStorageEnabled(true);

                // The name must match window.HTMLOUT in the script injected in onPageFinished.
                mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Result pages load in place, so onPageFinished still sees their URL; any
                        // other navigation is loaded explicitly into the same WebView.
                        if (url.startsWith(secure3DURL + "result")) {
                            return false;
                        }
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // A null timer means this load was already handled or has timed out, so
                        // repeated finish callbacks do nothing.
                        if (mTimeoutTimer != null) {
                            stopTimeoutTimer();

                            if (url.startsWith(secure3DURL + "result")) {
                                mResultPageLoaded = true;
                                // Wraps the document's inner HTML and passes it to processHTML,
                                // which cuts the JSON out of it.
                                view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                            }
                            // Only pages off the server are revealed; server pages stay behind the
                            // verifying screen.
                            if (!url.startsWith(secure3DURL)) {
                                showWebViewContent();
                            }
                            super.onPageFinished(view, url);
                        }
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);

                        // Any new load cancels a pending result, so processHTML ignores a late
                        // call from an earlier page.
                        mResultPageLoaded = false;

                        // Restarts the 30-second timer for every page, redirects included.
                        startAnswerTimeoutTimer();

                        if (!url.startsWith(secure3DURL)) {
                            mURLTxt.setText(url);
                        } else {
                            hideWebViewContent();
                        }
                    }
                });

                // The body is form-encoded text, turned into bytes in the platform default
                // charset.
                mWebView.postUrl(secure3DURL, generatePostRequest().getBytes());
            }
        });
    }

    private void showWebViewContent() {
        // Waits 400 ms before swapping the verifying screen for the page, then fades the WebView
        // in over another 400 ms, on the first reveal only.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mVerifyingTxt.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mLogos.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                mNavigationBar.setVisibility(View.VISIBLE);

                if (mLoadWithAnimation) {
                    final AlphaAnimation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(400);
                    mWebView.startAnimation(animation);
                    mLoadWithAnimation = false;
                }

            }
        }, 400);
    }

    private void hideWebViewContent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVerifyingTxt.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mLogos.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                mNavigationBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a form-urlencoded body of key=value pairs joined by &. The card number and expiry are
     * placed in a JSON object, encrypted, Base64-encoded and sent as data. A JSONException or
     * UnsupportedEncodingException stops the building, and the fields added so far are returned.
     */
    private String generatePostRequest() {
        String request = "";

        try {
            JSONObject cardData = new JSONObject();
            cardData.put("pan", mCardPan);
            // mExpDate is read as MMYY, so 0527 gives exp_m 05 and exp_y 27.
            cardData.put("exp_m", mExpDate.substring(0, 2));
            cardData.put("exp_y", mExpDate.substring(2, 4));

            String encryptedData = CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(cardData.toString());

            request += "data=" + URLEncoder.encode(encryptedData, Charset.defaultCharset().name());

            request += "&mid=" + URLEncoder.encode(mMid, "UTF-8");

            request += "&billing_descriptor=" + URLEncoder.encode(mBillingDescriptor, "UTF-8");

            request += "&bin=" + URLEncoder.encode(mBin, "UTF-8");

            request += "&amount=" + URLEncoder.encode(Utils.formatAmount(String.valueOf(mAmount)), "UTF-8");

            request += "&currency=" + URLEncoder.encode(mCurrency, "UTF-8");

            request += "&wallet_id=" + URLEncoder.encode(mWalletId, "UTF-8");

            request += "&source=" + URLEncoder.encode(SOURCE_MYPOS_SDK, "UTF-8");

            request += "&sid=" + URLEncoder.encode(MyPos.getInstance().getSID(), "UTF-8");

            request += "&version=" + URLEncoder.encode("1.4", "UTF-8");

            // A failure reading the library version only drops this one field.
            try {
                request += "&lib_version=" + URLEncoder.encode(Integer.toString(Utils.mLibraryVersion), "UTF-8");
            } catch (Exception ignored) {

            }

            request += "&channel=" + URLEncoder.encode("1", "UTF-8");

            request += "&email=" + URLEncoder.encode(mEmail, "UTF-8");

            request += "&language=" + URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8");

            request += "&versions=" + URLEncoder.encode("1", "UTF-8");

            String screenResolution = getResolution();
            // Left out when getResolution could not read the display and returned an empty string.
            if (!screenResolution.isEmpty()) {
                request += "&browser_screen_resolution=" + URLEncoder.encode(screenResolution, "UTF-8");
            }

            request += "&browser_timezone=" + URLEncoder.encode(String.valueOf(getCurrentTimezoneOffsetInMinutes()), "UTF-8");

            request += "&browser_language=" + URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8");

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Gives the offset of the default time zone from UTC at the current instant, in minutes, with
     * daylight saving included. UTC+2 gives 7200000 ms / 60000 = 120, and zones west of UTC give
     * negative values.
     */
    public long getCurrentTimezoneOffsetInMinutes() {
        int currentOffsetFromUTC;

        TimeZone timezone = TimeZone.getDefault();
        Calendar mCalendar = Calendar.getInstance(timezone);
        currentOffsetFromUTC = timezone.getOffset(mCalendar.getTimeInMillis()) / (60 * 1000);
        return currentOffsetFromUTC;
    }

    /**
     * Reports the full display size including system bars, height first, for example 2400x1080.
     * Returns an empty string if the metrics cannot be read.
     */
    private String getResolution() {
        String result = "";

        try {
            DisplayMetrics metrics = new android.util.DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

            int height = metrics.heightPixels;
            int width = metrics.widthPixels;

            result = height + "x" + width;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }


    /**
     * Finishes without setResult, so the caller receives RESULT_CANCELED with no data. Only the
     * two parameter statuses get the invalid card details message; every other status gets the
     * generic one.
     */
    private void showErrorAndFinish(int status) {
        Utils.showErrorToast(Secure3DActivity.this, status == STATUS_INVALID_PARAMS || status == STATUS_MISSING_PARAMS ? getString(R.string.invalid_card_details) : getString(R.string.operation_failed));
        finish();
    }

    /**
     * The only path that returns RESULT_OK. Its one caller reaches it only after the JSON status
     * equals STATUS_SUCCESS.
     */
    private void setResultAndReturn(int status, String avv, String eci, String xid, String program_protocol, String ds_transaction_id) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_TRANSFER_STATUS, status);
        intent.putExtra(INTENT_TRANSFER_AVV, avv);
        intent.putExtra(INTENT_TRANSFER_ECI, eci);
        intent.putExtra(INTENT_TRANSFER_XID, xid);
        intent.putExtra(INTENT_TRANSFER_PROGRAM_PROTOCOL, program_protocol);
        intent.putExtra(INTENT_TRANSFER_DS_TRANSACTION_ID, ds_transaction_id);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Bridge object exposed to page JavaScript; its methods run off the UI thread.
     */
    class MyJavaScriptInterface {

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void processHTML(String html) {
            // Accepts one call per result page load. Clearing the flag first turns a second call
            // for the same load into a no-op.
            if (!mResultPageLoaded) {
                return;
            }
            mResultPageLoaded = false;
            try {
                Logger.log("processHTML", html);
                // Takes the text from the first { to the first } inclusive, so
                // <head>{"status":0}</head> yields {"status":0}. A missing brace, unparsable JSON
                // or an absent status key falls to the catch and finishes with the generic error.
                int jsonStart = html.indexOf("{");
                int jsonEnd = html.indexOf("}");

                String json = html.substring(jsonStart, jsonEnd + 1);

                JSONObject obj = new JSONObject(json);

                int status = obj.getInt("status");

                if (status != STATUS_SUCCESS) {
                    showErrorAndFinish(status);
                } else {
                    getEciXidAvv(status, obj);
                }
            } catch (Exception ex) {
                Utils.showErrorToast(Secure3DActivity.this, getString(R.string.operation_failed));
                finish();
            }
        }

        /**
         * Reads each field on its own, so a missing key leaves that value empty instead of failing
         * the whole result.
         */
        private void getEciXidAvv(int status, JSONObject obj) {
            String avv = "";
            try {
                // cavv is preferred; avv is read only when cavv is absent, and both missing leaves
                // an empty string.
                avv = obj.getString("cavv");
            } catch (JSONException e) {
                try {
                    avv = obj.getString("avv");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }

            String eci = "";
            try {
                eci = obj.getString("eci");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String xid = "";
            try {
                xid = obj.getString("xid");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String program_protocol = "";
            try {
                program_protocol = obj.getString("program_protocol");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            String ds_transaction_id = "";
            try {
                // The transaction ID is read only when the protocol is 2 (case-insensitive) and
                // stays empty otherwise.
                if (program_protocol != null && program_protocol.equalsIgnoreCase("2")) {
                    ds_transaction_id = obj.getString("ds_transaction_id");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            setResultAndReturn(status, avv, eci, xid, program_protocol, ds_transaction_id);
        }
    }

    /**
     * Replaces any running timer, so at most one is pending. Its task runs on the Timer's own
     * thread after TIMEOUT ms.
     */
    private void startAnswerTimeoutTimer() {
        stopTimeoutTimer();

        mTimeoutTimer = new Timer();
        mTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Stopped on the UI thread, which alone sets the field, so a newer timer is not lost.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTimeoutTimer();
                    }
                });
                Utils.showErrorToast(Secure3DActivity.this, getString(R.string.operation_failed));
                finish();
            }
        }, TIMEOUT);
    }

    /**
     * Does nothing when no timer is running, so callers may call it repeatedly.
     */
    private void stopTimeoutTimer() {
        if (mTimeoutTimer != null) {
            mTimeoutTimer.cancel();
            mTimeoutTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWebView.stopLoading();

        // Cancelling here keeps a pending timeout from toasting and finishing after destruction.
        if (mTimeoutTimer != null) {
            stopTimeoutTimer();
        }
    }

}
