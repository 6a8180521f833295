package com.fenlalio.mobilepaymentssdk;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK Initialisation and configuration
 */
public class MyPos {
    private String mSID;
    /**
     * Sent as IPCLanguage with every request.
     */
    private String mLanguage = "EN";
    private String mWalletNumber;
    private String mCurrency;
    private String mClientPrivateKey;
    private String mMyPOSPublicKey;
    /**
     * Sent as KeyIndex with every request until the key pair init or setKeyIndex replaces it.
     */
    private String mKeyIndex = "1";

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_ERROR_MISSING_REQ_PARAMS = 1;
    public static final int STATUS_ERROR_SIGNATURE_FAILED = 2;
    public static final int STATUS_ERROR_IPAY = 3;
    public static final int STATUS_ERROR_INVALID_SID = 4;
    public static final int STATUS_ERROR_INVALID_PARAMS = 5;
    public static final int STATUS_ERROR_INVALID_REFERER = 6;
    public static final int STATUS_ERROR_TRANSACTION_AUTH_FAIL = 8;
    public static final int STATUS_ERROR_WRONG_AMOUNT = 9;
    public static final int STATUS_ERROR_UNSUPPORTED_CALL = 10;
    public static final int STATUS_ERROR_INACTIVE_MANDATE_REFERENCE = 11;
    public static final int STATUS_ERROR_INVALID_MANDATE_REFERENCE = 12;
    public static final int STATUS_ERROR_NOT_SUFFICIENT_FUNDS = 13;
    public static final int STATUS_ERROR_TRANSACTION_NOT_PERMITTED = 14;
    public static final int STATUS_ERROR_EXCEEDED_LIMIT = 15;
    public static final int STATUS_ERROR_MANDATE_ALREADY_REGISTERED = 16;
    public static final int STATUS_ERROR_INACTIVE_ACCOUNT_IDENTIFIER = 17;
    public static final int STATUS_ERROR_INVALID_ACCOUNT_IDENTIFIER = 18;
    public static final int STATUS_ERROR_EXEECED_ACCOUNT_LIMITS = 19;
    public static final int STATUS_ERROR_DUPLICATED = 20;
    public static final int STATUS_ERROR_UNDEFINED_ERROR = 99;

    /**
     * Negative codes come from the SDK itself. Non-negative ones mirror the server's Status and
     * arrive through the same onError callbacks.
     */
    public static final int STATUS_INTERNAL_TIMEOUT = -1;
    public static final int STATUS_INTERNAL_API_ERROR = -2;
    public static final int STATUS_INTERNAL_INVALID_PARAMS = -3;
    public static final int STATUS_INTERNAL_COMMUNICATION_ERROR = -4;
    public static final int STATUS_INTERNAL_SIGNATURE_FAILED = -5;
    public static final int STATUS_INTERNAL_SDK_NOT_INITIALIZED = -6;

    public static final int TRANSACTION_SUCCESSFUL = 0;
    /**
     * Same value as STATUS_ERROR_TRANSACTION_NOT_PERMITTED (14).
     */
    public static final int TRANSACTION_NOT_PERMITTED = 14;
    public static final int TRANSACTION_DECLINED = 21;

    private static MyPos instance;


    /**
     * Short keys read from the decoded key-pair JSON in init(String, String, boolean).
     */
    private static final String JSON_TAG_WALLET_NUMBER = "cn";
    private static final String JSON_TAG_STORE_ID = "sid";
    private static final String JSON_TAG_PRIVATE_KEY = "pk";
    private static final String JSON_TAG_PUBLIC_CERT = "pc";
    private static final String JSON_TAG_KEY_INDEX = "idx";

    /**
     * Lazily created singleton; synchronized so concurrent first calls share one instance.
     */
    public static synchronized MyPos getInstance(){
        if(instance == null) {
            instance = new MyPos();
        }
        return instance;
    }

    /**
     * Initialize the SDK and sets the necessary connection and authentication parameters
     * @param SID Your Store ID
     * @param walletNumber Your Wallet Account Number
     * @param currency Base currency used when making operation if not explicitly set in calls
     * @param clientPrivateKey String representation of the client private key, without header and footer.
     * @param myPOSPublicKey String representation of the myPOS public key, without header and footer.
     * @param isSandBox use myPOS Test environment, this should be set to true when working with test env
     */
    public void init(String SID, String walletNumber, String currency, String clientPrivateKey, String myPOSPublicKey, boolean isSandBox) {
        // This form leaves the key index unchanged, so it stays "1" unless setKeyIndex was called.
        // The sandbox flag is static on IPCProtocol and applies to every request.
        mSID = SID;
        mWalletNumber = walletNumber;
        mCurrency = currency;
        mClientPrivateKey = clientPrivateKey;
        mMyPOSPublicKey = myPOSPublicKey;
        IPCProtocol.isSandbox = isSandBox;
    }


    /**
     * Initialize the SDK and sets default values
     * @param encodedKeyPair Base 64 encoded JSON representation of the key pair. The JSON looks like {"pk":"private key", "pc":"public key","cn":"wallet number","sid":"store id", "idx":4}
     * @param currency Base currency which to be used
     * @param isSandBox If the Test environment is going to be used
     */
    public void init(String encodedKeyPair, String currency, boolean isSandBox) {

        try {
            // Uses the platform default charset. Invalid Base64 throws IllegalArgumentException,
            // which is not caught here.
            encodedKeyPair = new String(Base64.decode(encodedKeyPair, Base64.NO_WRAP));

            JSONObject pairObject = new JSONObject(encodedKeyPair);

            // optString gives "" for a missing key, so a missing sid, cn, pk or pc makes
            // isInitialized return false.
            mSID = pairObject.optString(JSON_TAG_STORE_ID);
            mWalletNumber = pairObject.optString(JSON_TAG_WALLET_NUMBER);
            mClientPrivateKey = Utils.removeCertificateKeyHeaderFooter(pairObject.optString(JSON_TAG_PRIVATE_KEY));
            mMyPOSPublicKey = Utils.removeCertificateKeyHeaderFooter(pairObject.optString(JSON_TAG_PUBLIC_CERT));
            // A numeric idx becomes text, e.g. 4 becomes "4". A missing idx leaves "" in place of
            // the default "1".
            mKeyIndex = pairObject.optString(JSON_TAG_KEY_INDEX);
            mCurrency = currency;
            IPCProtocol.isSandbox = isSandBox;
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the language sent with each request, default is English (EN)
     * @param language the language code
     */
    public void setLanguage(String language) {
        mLanguage = language;
    }

    /**
     * Set key index which is used for decryption of sensitive parameters
     * @param keyIndex the key index
     */
    public void setKeyIndex(int keyIndex) {
        // Stored as text because it is sent as a request parameter, e.g. 4 becomes "4".
        mKeyIndex = String.valueOf(keyIndex);
    }


    /**
     * Language and key index are not checked here because both have defaults.
     */
    boolean isInitialized() {
        return mWalletNumber != null && !mWalletNumber.equalsIgnoreCase("")
                && mSID != null && !mSID.equalsIgnoreCase("")
                && mCurrency != null && !mCurrency.equalsIgnoreCase("")
                && mClientPrivateKey != null && !mClientPrivateKey.equalsIgnoreCase("")
                && mMyPOSPublicKey != null && !mMyPOSPublicKey.equalsIgnoreCase("");
    }


    String getWalletNumber() {
        return mWalletNumber;
    }

    String getSID() {
        return mSID;
    }

    String getClientPrivateKey() {
        return mClientPrivateKey;
    }

    String getMyPOSPublicKey() {
        return mMyPOSPublicKey;
    }

    String getCurrency() {
        return mCurrency;
    }

    public String getLanguage() {
        return mLanguage;
    }


    public String getKeyIndex() {
        return mKeyIndex;
    }

    /**
     * These are not final, so they are not compile-time constants and cannot be used as switch
     * case labels.
     */
    public static int REQUEST_CODE_PURCHASE = 1;
    public static int REQUEST_CODE_STORE_CARD = 2;
    public static int REQUEST_CODE_UPDATE_CARD = 3;
    public static int REQUEST_CODE_REFUND = 4;
    public static int REQUEST_CODE_PRE_AUTHORIZATION = 5;
    public static int REQUEST_CODE_PRE_AUTHORIZATION_COMPLETE = 6;
    public static int REQUEST_CODE_PRE_AUTHORIZATION_CANCEL = 7;

    /* IN - STRING, PASS ONLY in StoreCard Action */
    public static String INTENT_EXTRA_CUSTOM_LOGO_RESOURCE = "custom_logo_resource";

    /* IN - INTEGER, PASS ONLY in StoreCard Action */
    public static String INTENT_EXTRA_VERIFICATION_AMOUNT = "verification_amount";

    /* IN - STRING, PASS ONLY in Purchase and PreAuthorization Actions */
    public static String INTENT_EXTRA_CART_ITEMS = "cart_items";

    /* IN/OUT - BOOLEAN*/
    public static String INTENT_EXTRA_ACCOUNT_SETTLEMENT = "account_settlement";

    /* OUT - INTEGER*/
    public static String INTENT_EXTRA_STATUS = "status";

    /* OUT - INTEGER*/
    public static String INTENT_EXTRA_SUB_STATUS = "sub_status";

   /* OUT - STRING*/
    public static String INTENT_EXTRA_SUB_STATUS_LOCALIZED_MESSAGE = "sub_status_localized_message";

    /* OUT - STRING, available in all actions*/
    public static String INTENT_EXTRA_TRANSACTION_REFERENCE = "tran_ref";

    /* IN/OUT STRING , PASS ONLY in Purchase, Refund and PreAuthorization Actions */
    public static String INTENT_EXTRA_ORDER_ID = "order_id";

    /* IN/OUT STRING , PASS ONLY in Purchase, Refund and PreAuthorization Actions */
    public static String INTENT_EXTRA_CARD_TOKEN = "card_token";

    /* IN/OUT BOOLEAN , PASS ONLY in PreAuthorization Capture Action, set as true if the Capture action is for Pre-Authorization Cancellation */
    public static String INTENT_EXTRA_IS_PRE_AUTH_CANCELLATION = "is_preauthorization_cancellation";

    /* IN/OUT STRING , PASS ONLY in StoreCard Action */
    public static String INTENT_EXTRA_OLD_CARD_TOKEN = "old_card_token";

    /* OUT STRING , PASS ONLY in StoreCard Action */
    public static String INTENT_EXTRA_STORED_CARD = "stored_card";

    /* IN/OUT STRING , PASS ONLY in Purchase, PreAuthorization Actions */
    public static String INTENT_EXTRA_CURRENCY = "currency";

    /* IN/OUT STRING , PASS ONLY in Purchase, PreAuthorization Actions */
    public static String INTENT_EXTRA_AMOUNT = "amount";

    /* IN/OUT STRING , PASS ONLY in StoreCard Action */
    public static String INTENT_EXTRA_AUTO_REVERSE = "auto_reverse";

    /* IN/OUT STRING , PASS ONLY in StoreCard Actions */
    public static String INTENT_EXTRA_WITHOUT_CUSTOM_NAME = "without_custom_name";


    /**
     * No value 2 is defined among these states.
     */
    public static final int PREAUTHORIZATION_PENDING = 1;
    public static final int PREAUTHORIZATION_CAPTURED = 3;
    public static final int PREAUTHORIZATION_DECLINED = 4;
    public static final int PREAUTHORIZATION_REVERSED = 5;
    public static final int PREAUTHORIZATION_CANCELLED = 6;
}
