/*
 * Constants shared by the request classes: server URLs, the query separator, request and response
 * key names, method names, version strings, card type codes and default ECI values. isSandbox is
 * the only mutable field. IPCHttpCommunication reads it on each request to choose the debug or
 * prod checkout URL.
 */
package com.fenlalio.mobilepaymentssdk;

class IPCProtocol {

    // PHASE
    public static boolean isSandbox = true;

    // API URLS
    public static final String SERVER_URL_PROD = "https://www.payments.example/vmp/checkout/"; // Prod environment
    public static final String SERVER_URL_DEBUG = "https://www.payments.example/vmp/checkout-test";  // Debug environment
    public static final String SECURE_3D_URL_PROD = "https://www.payments.example/tds/";  // Prod environment for 3D transactions
    public static final String SECURE_3D_URL_DEBUG = "https://devs.payments.example/tdsgateway/";  // Debug environment for 3D transactions

    // SEPARATOR
    public static final String SEPARATOR = "&";

    // HEADER TAGS
    public static final String TAG_IPC_VERSION = "IPCVersion";
    public static final String TAG_SDK_VERSION = "Version";
    public static final String TAG_OUTPUT_FORMAT = "OutputFormat";
    public static final String TAG_WALLET_NUMBER = "WalletNumber";
    public static final String TAG_SID = "SID";
    public static final String TAG_LANGUAGE = "IPCLanguage";
    /**
     * Status, StatusMsg and SubStatus are keys read from JSON responses in processResponse, not
     * sent as request parameters.
     */
    public static final String TAG_STATUS = "Status";
    public static final String TAG_STATUS_MSG = "StatusMsg";
    public static final String TAG_SUB_STATUS = "SubStatus";

    public static final String TAG_KEY_INDEX = "KeyIndex";
    /**
     * IPCHttpCommunication appends the Signature pair after signing the other parameters.
     */
    public static final String TAG_SIGNATURE = "Signature";
    /**
     * Carries one of the METHOD_ names below and identifies the API operation.
     */
    public static final String TAG_METHOD = "IPCMethod";

    // IPC METHODS NAMES
    public static final String METHOD_PURCHASE = "IPCIAPurchase";
    public static final String METHOD_STORE_CARD = "IPCIAStoreCard";
    public static final String METHOD_STORE_CARD_UPDATE = "IPCIAStoredCardUpdate";
    public static final String METHOD_TDS_BIN = "IPCIATdsBin";
    public static final String METHOD_REFUND = "IPCRefund";
    public static final String METHOD_REVERSAL = "IPCReversal";
    public static final String METHOD_GET_TRANSACTION_STATUS = "IPCIAGetTxnStatus";
    public static final String METHOD_PRE_AUTHORIZATION = "IPCIAPreAuthorization";
    public static final String METHOD_PRE_AUTHORIZATION_COMPLETION = "IPCPreAuthCompletion";
    public static final String METHOD_PRE_AUTHORIZATION_CANCELLATION = "IPCPreAuthCancellation";
    public static final String METHOD_PRE_AUTHORIZATION_STATUS = "IPCPreAuthStatus";

    // IPC METHODS VERSION
    public static final String IPC_VERSION = "1.4";

    // SDK VERSION
    public static final String SDK_VERSION = "1.4";

    // CARD TYPES
    public static final String CARD_TYPE_MASTERCARD = "1";
    /**
     * Card types are numeric codes kept as strings. IPCIAPreAuthorization sends CardType exactly
     * as it was set.
     */
    public static final String CARD_TYPE_MAESTRO = "2";
    public static final String CARD_TYPE_VISA = "3";
    public static final String CARD_TYPE_VISA_ELECTRON = "4";
    public static final String CARD_TYPE_VPAY = "5";
    public static final String CARD_TYPE_JCB = "6";

    // OS TYPE
    public static final String OS_ANDROID = "1";

    // SECURE 3D DEFAULTS
    public static final String DEFAULT_ECI_VISA_JCB = "07";
    /**
     * Two-digit ECI strings; leading zeros matter, which is why they are strings.
     */
    public static final String DEFAULT_ECI_MASTERCARD = "00";

}
