package com.Pririro.FC_App;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.mukeshsolanki.OtpView;
import com.fenlalio.mobilepaymentssdk.MyPos;
import com.fenlalio.mobilepaymentssdk.StoredCardModel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.fenlalio.mobilepaymentssdk.CartItem;
import com.fenlalio.mobilepaymentssdk.PurchaseActivity;
import com.fenlalio.mobilepaymentssdk.StoreCardActivity;
import com.google.android.material.badge.BadgeDrawable;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen of the app. It receives approval actions from the approvals list and results from
 * the QR scanner. It builds its UI state in onCreate from the stored card data and the saved
 * receiver tags.
 */
public class MainActivity extends AppCompatActivity implements
        ApprovalsAdapter.ApprovalListener,
        QRCodeScannerManager.QRCodeScannerResultHandler {
    private static final int MAX_CARDS = 3;
    private static final String TAG = "NFC supported";
    private static final String check_card_tag_url = "https://app.payment-host.example/check_cardTag_app.php";

    private static final String[] PRIRIRO_APP_PACKAGE_NAMES = {
            "com.example.GoPass",
    };
    /**
     * Static, like currentCard, so that a push message can switch the page. It holds the view from
     * the most recent onCreate until that activity is destroyed, and is null while none is open.
     */
    static ViewPager2 viewPager;
    /**
     * Static so that other classes can read the selected card index without holding this activity.
     * A value of -1 means no card is selected. It is set in onCreate from the last used card.
     */
    public static int currentCard;
    /**
     * The cached pool grows on demand, one thread per concurrent task that has no idle thread to
     * reuse. Network calls are expected to run here and not on the main thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Approval> fullList = new ArrayList<>();
    private final String tag_uid = "";
    private final String dev_defPrice = "0.00";
    /**
     * new Handler() with no Looper binds to the calling thread's Looper. Field initialisers run on
     * the thread that constructs the activity, which is normally the main thread.
     */
    private final Handler retryHandler = new Handler();
    // Kept as one instance so that the pending retry can be found and removed
    private final Runnable serialInfoRetry = this::getSerialInfo;
    // Runs only the QR code's auto-hide, so that closing the code can remove a pending hide
    private final Handler qrPayHideHandler = new Handler();
    // The same for the receive QR code
    private final Handler qrReceiveHideHandler = new Handler();
    private final Boolean menu_num = false;
    private final boolean isTimerActive = false;
    private final List<Integer> checkStatus = new ArrayList<>();
    /**
     * Kept separate from the send list so that each autocomplete adapter filters its own list.
     * Both hold the same "name (tag)" entries.
     */
    private final List<String> suggestionsListForSend = new ArrayList<>();
    private final List<String> suggestionsListForReceive = new ArrayList<>();
    /**
     * These thresholds, in pixels, decide when the header, the greeting and the balance shrink or
     * hide as the content scrolls.
     */
    final int minHeaderHeight = 220;
    final int minHelloHeight = 0;
    final int minHelloHide = 50;
    final int minBalanceHide = 270;
    private final ActivityResultLauncher<Intent> storeCardLauncher;
    private final ActivityResultLauncher<Intent> purchaseLauncher;
    private String is_error = "";
    private String card_max_price = "0.00";
    private String POS_sum = "0.00";
    private String appLanguage = "en";
    private String PIN_entered = "";
    private String LinkError = "";
    private String systemCurrency = "";
    private long pauseTime = 0;
    private boolean CardAssigned = false;
    private boolean readCard = false;
    private TextView HelloTxt, Welcome_scr;
    private TextView unlink_card;
    private ImageView QRcode, NFCcode, LS_logo, FC_logo, langBG, langEN;
    private EditText editName, editPhone, input_amount, editMaxAmount, input_amount_r, input_amount_pos;
    private AutoCompleteTextView input_card_tag, receive_spinner;
    private TextView own_card_tag;
    private TextView LinkStatus;
    private TextView Balance_text;
    private ImageView PaySend_img;
    private ImageView PaySend_img_icon_r;
    private ImageView PaySend_img_qr;
    private ImageView QRPay_img_qr;
    private Button btnSaveSettings, btnPaySend, btnReceive, btnPaySend1, btnReceive_send, btnReceive_POS;
    private Button btnReceive_POS_new, btnReceive_POS_saved;
    private LinearLayout btnPOS_saved_layout;
    private ImageButton card_change_button, card_cancel_button;
    private ImageView btnQR_Pay, btnVPOS_QR;
    private TextView card_number;
    private String fc_pos_fee;
    private boolean isBottomMenu = false;
    private String formattedBalance;
    private TextView card_status, PaySend_status, PaySend_Status1, Receive_info, Receive_info2, Receive_info_POS;
    private CustomArrayAdapter adapterR, adapterTag;
    // QR Var
    private boolean isQRIconClicked = false, isQRIcon1Clicked = false, isQRIcon2Clicked = false, isQRIcon3Clicked = false;
    private QRCodeScannerManager qrCodeScannerManager;
    private BottomNavigationView bottomMenu;
    private TabLayout tabLayout1, tabLayoutLink, tabLayout, tabLayout_POS;
    private LinearLayout Cards_List, Home, PaySend, MenuSettings, Receive, PaySend_tabmenu1, PaySend_tabmenu2, Receive_tabmenu1, Receive_tabmenu2, Choose_Card;
    private int current_Help = 0;
    private TextView PaySend_Card_title, PaySend_Approvals_title;
    private ConstraintLayout GetCard;
    private ImageView Add_Card_pic;
    private TextView Add_Card_text;
    private RelativeLayout rl_Header;
    private EditText editPIN;
    private TextView pin_text;
    private SwitchCompat PINswitch;
    // start barcode scanners views
    private Button closeButton;
    private DecoratedBarcodeView barcodeScannerView;
    private DecoratedBarcodeView barcodeScannerView1;
    private DecoratedBarcodeView barcodeScannerView2;
    private String scannedTagId;
    private String user_scannedQRtag;
    // end barcode scanner views
    private TextInputLayout textInputLayout, input_amount_Layout, input_amount_Layout_R, input_amount_Layout_POS;
    private TextView infoMess;
    private Boolean is_activeT = false, is_tag_valid = false, okPIN = false, okPOS = false;
    // Approval UI
    private RecyclerView ApprovalsView;
    private ApprovalsAdapter adapterA;
    private RecyclerView Transactions;
    private TransactionsAdapter adapterT;
    private TextView NoApprovals;
    private boolean POS_Pay_after_store = false;
    private RelativeLayout startScreen, PIN_input;
    private OtpView otpView;
    private NfcAdapter nfcAdapter;
    private boolean isNFCEnabled;
    private String serialNumber = "";
    private Boolean isPIN, isNewPIN = false;
    private String enc_key = "";
    private BroadcastReceiver mReceiver;
    private CountDownTimer countDownTimer;

    private boolean isNetworkOK;
    private String tag_id = "";
    private Double maxAmount;
    /**
     * These are the accepted bounds for receive amounts. For example, with the defaults, 0.50
     * falls below minAmount and 1500 exceeds maxAmount_r.
     */
    private double minAmount = 1.0;
    private double maxAmount_r = 1000.0;
    private String card_owner, card_name, card_phone, card_balance;

    private int cardCount;

    private SwipeRefreshLayout Home_swipeRefresh;
    private SwipeRefreshLayout PaySend_swipeRefresh;
    private int initialHeaderHeight;

    private int initialHelloHeight;

    private List<Map<String, Object>> saved_card_tags;
    private int card_lock;

    private int incorrectAttempts = 0;
    private int newTransactionsCount = 0;

    private static final String ticket_url = "https://app.payment-host.example/ticket_info_app.php";
    private static final String cards_info_url = "https://app.payment-host.example/cards_info_app.php";
    private static final String getSalesUrl = "https://app.payment-host.example/get_transactions_app.php";
    private static final String checkPINUrl = "https://app.payment-host.example/check_PIN_app.php";
    private static final String manage_approvals_url = "https://app.payment-host.example/manage_approvals_app.php";
    private static final String assignUrl = "https://app.payment-host.example/check_serial_app.php";
    private static final String POS_process_url = "https://app.payment-host.example/POS_process_app.php";
    private static final String edit_account_url = "https://app.payment-host.example/edit_account_app.php";
    private static final String sale_info_url = "https://app.payment-host.example/transaction_info_app.php";
    private static final String send_money_url = "https://app.payment-host.example/send_transaction_app.php";

    // Callback with the result of the PIN check
    public interface CheckPINCallback { void onResult(boolean success); }

    /**
     * Both launchers are registered in the constructor, before the activity is created.
     * registerForActivityResult must run before the lifecycle reaches STARTED, so moving these
     * calls into a later callback such as a click handler would throw.
     */
    public MainActivity() {
        // Result of storing a card through the myPOS SDK
        storeCardLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    // -2 is the fallback when the SDK puts no status extra in the result. Only 0
                    // counts as success, so a missing status ends up in the failure branch and its
                    // toast shows -2.
                    int status = data.getIntExtra(MyPos.INTENT_EXTRA_STATUS, -2);
                    if (status == MyPos.STATUS_SUCCESS) {
                        // The card token is saved only when the SDK returns a non-null
                        // StoredCardModel. A success status with no card model changes nothing,
                        // not even the UI.
                        StoredCardModel storedCard = data.getParcelableExtra(MyPos.INTENT_EXTRA_STORED_CARD);
                        if (storedCard != null) {
                            // The token is saved before any payment starts. This lets
                            // onPayBtnClick(true) and getStoredCardName() below see the newly
                            // stored card.
                            saveStoredCardToken(storedCard.getCardToken(), storedCard.getCardCustomName());
                            // POS_Pay_after_store lets adding a card continue straight into a
                            // payment. The flag is only read here, and this branch never resets
                            // it.
                            if (POS_Pay_after_store) {
                                onPayBtnClick(true);
                            }
                            // After a card is stored, the "new card" button is swapped for the
                            // saved-card row. The row's listeners are rebound here so they act on
                            // the card just stored.
                            btnReceive_POS_new.setVisibility(View.GONE);
                            btnPOS_saved_layout.setVisibility(View.VISIBLE);
                            btnReceive_POS_saved.setText(getString(R.string.POS_option11) + " "
                                    + getStoredCardName());
                            btnReceive_POS_saved.setOnClickListener(view -> ConfirmPaymentSavedCard());
                            // onAddCardBtnClick(false) replaces the stored card without a
                            // follow-up payment. The passed value presumably maps to
                            // POS_Pay_after_store, unlike the true passed from the pay flow.
                            card_change_button.setOnClickListener(view -> onAddCardBtnClick(false));
                            card_cancel_button.setOnClickListener(view -> ConfirmCardDelete());
                        }
                    } else {
                        // Any non-zero status, including the -2 fallback, is shown to the user and
                        // logged under the CardStorageResult tag.
                        String message = "Card Storage Failed: " + status;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        Log.d("CardStorageResult", message);
                    }
                } else {
                    Log.d("CardStorageResult", "Data Intent is null");
                }
            } else {
                // A cancelled or non-OK result is only logged, and nothing changes in the UI.
                Log.d("CardStorageResult", "Result Code is not OK");
            }
        });
        // Result of a myPOS SDK payment
        purchaseLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    int status = data.getIntExtra(MyPos.INTENT_EXTRA_STATUS, -2);
                    if (status == MyPos.STATUS_SUCCESS) {
                        String transactionReference = data.getStringExtra(MyPos.INTENT_EXTRA_TRANSACTION_REFERENCE);
                        // POS_sum is read when the result arrives, not when the payment starts.
                        // Changing it while the SDK screen is open would record a different amount
                        // from the one charged.
                        savePOS(POS_sum, transactionReference);
                        btnReceive_POS.setText("");
                        btnReceive_POS.setBackgroundResource(R.drawable.success_pay);
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        // The vibrator is checked for null and for hardware support, because some
                        // devices report no vibrator. VibrationEffect needs API 26 or later.
                        if (vibrator != null && vibrator.hasVibrator()) {
                            vibrator.vibrate(VibrationEffect.createOneShot(50L, VibrationEffect.DEFAULT_AMPLITUDE));
                        }
                        // The success icon stays for 3 seconds, then the button goes back to its
                        // normal pay state. This Handler is created on the main thread, so the
                        // reset runs on the UI thread. The failure branch below uses the same
                        // 3-second reset.
                        new Handler().postDelayed(() -> {
                            btnReceive_POS.setBackgroundResource(R.drawable.pay_blue);
                            btnReceive_POS.setText(getString(R.string.POS_request_button));
                        }, 3000L);
                    } else {
                        // A status of -2 means the result had no status extra at all.
                        String message = "Payment Failed: " + status;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        Log.d("PaymentResult", message);
                        btnReceive_POS.setText("");
                        btnReceive_POS.setBackgroundResource(R.drawable.redcross);
                        new Handler().postDelayed(() -> {
                            btnReceive_POS.setBackgroundResource(R.drawable.pay_blue);
                            btnReceive_POS.setText(getString(R.string.POS_request_button));
                        }, 3000L);
                    }
                } else {
                    Log.d("PaymentResult", "Data Intent is null");
                }
            } else {
                // A non-OK result can still carry a status extra, so it is read here to show a
                // specific failure code. The button graphic is not changed on this path.
                Intent data = result.getData();
                if (data != null) {
                    Toast.makeText(this, "Payment Failed: " + data.getIntExtra(MyPos.INTENT_EXTRA_STATUS, -2), Toast.LENGTH_LONG).show();
                } else {
                    Log.d("PaymentResult", "Data Intent is null");
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // layouts
        startScreen = findViewById(R.id.startScreen);
        bottomMenu = findViewById(R.id.bottomMenu);
        GetCard = findViewById(R.id.GetCard);
        Choose_Card = findViewById(R.id.choose_card_layout); Cards_List = findViewById(R.id.cards_list_layout);
        QRcode = findViewById(R.id.QRcode); NFCcode = findViewById(R.id.NFCcode);

        tabLayoutLink = findViewById(R.id.tabLayoutLink); infoMess = findViewById(R.id.infoMessage);
        editName = findViewById(R.id.editName); editPhone = findViewById(R.id.editPhone);
        editMaxAmount = findViewById(R.id.editMaxAmount); editPIN = findViewById(R.id.editPIN);
        otpView = findViewById(R.id.otp_view); rl_Header = findViewById(R.id.rl_header);
        HelloTxt = findViewById(R.id.Hello); card_number = findViewById(R.id.card_number);
        card_status = findViewById(R.id.card_status); Balance_text = findViewById(R.id.Balance); PaySend = findViewById(R.id.PaySend);
        PaySend_status = findViewById(R.id.PaySend_Status); PaySend_tabmenu1 = findViewById(R.id.PaySend_tab1); PaySend_tabmenu2 = findViewById(R.id.PaySend_tab2);
        closeButton = findViewById(R.id.close_button);
        PaySend_img = findViewById(R.id.PaySend_img);
        Add_Card_pic = findViewById(R.id.add_card_pic); Add_Card_text = findViewById(R.id.add_card_text);
        LinkStatus = findViewById(R.id.LinkStatus);
        input_amount_Layout_R = findViewById(R.id.input_amount_layout_r);
        input_amount_Layout = findViewById(R.id.input_amount_layout);
        input_amount_Layout_POS = findViewById(R.id.input_amount_layout_pos);
        Welcome_scr = findViewById(R.id.Welcome_scr);
        MenuSettings = findViewById(R.id.MenuSettings); Transactions = findViewById(R.id.Transactions);
        ApprovalsView = findViewById(R.id.Send_Approvals); Home = findViewById(R.id.Home); Receive = findViewById(R.id.Receive);
        Receive_tabmenu1 = findViewById(R.id.Receive_POS_tab1); Receive_tabmenu2 = findViewById(R.id.Receive_POS_tab2);
        tabLayout = findViewById(R.id.tabLayout); tabLayout1 = findViewById(R.id.tabLayout1);
        tabLayout_POS = findViewById(R.id.tabLayout_POS);
        PaySend_Card_title = findViewById(R.id.PaySend_Card_title); PIN_input = findViewById(R.id.PIN_layout);
        NoApprovals = findViewById(R.id.no_approvals);
        LS_logo = findViewById(R.id.LS_logo); FC_logo = findViewById(R.id.FC_logo);
        own_card_tag = findViewById(R.id.own_card_tag); unlink_card = findViewById(R.id.unlink_Card);
        PINswitch = findViewById(R.id.PINswitch); Home_swipeRefresh = findViewById(R.id.Home_swipe_refresh);
        PaySend_swipeRefresh = findViewById(R.id.PaySend_swipe_refresh);
        btnSaveSettings = findViewById(R.id.btnSaveSettings);
        btnPaySend = findViewById(R.id.btnPaySend); btnPaySend1 = findViewById(R.id.btnPaySend1);
        btnReceive = findViewById(R.id.btnReceive);
        input_amount_r = findViewById(R.id.input_amount_r); input_amount = findViewById(R.id.input_amount);
        input_amount_pos = findViewById(R.id.input_amount_pos);
        btnReceive_send = findViewById(R.id.btnReceive_send);
        btnReceive_POS = findViewById(R.id.btnReceive_POS); btnReceive_POS_saved= findViewById(R.id.btnReceive_POS_saved); btnReceive_POS_new = findViewById(R.id.btnReceive_POS_new);
        card_change_button = findViewById(R.id.card_change_button); card_cancel_button = findViewById(R.id.card_cancel_button);
        btnPOS_saved_layout = findViewById(R.id.btnPOS_saved_layout); Receive_info_POS = findViewById(R.id.Receive_info_POS);
        pin_text = findViewById(R.id.pin_text);
        PaySend_img_icon_r = findViewById(R.id.PaySend_rec_icon);
        PaySend_img_qr = findViewById(R.id.PaySend_img_qr);
        btnVPOS_QR = findViewById(R.id.btnVPOS_QR);
        btnQR_Pay = findViewById(R.id.btnQR_Pay);
        QRPay_img_qr = findViewById(R.id.QRPay_img_qr);
        textInputLayout = findViewById(R.id.input_card_tag_layout);
        PaySend_Approvals_title = findViewById(R.id.PaySend_Approvals_title);
        PaySend_Status1 = findViewById(R.id.PaySend_Status1);
        Receive_info2 = findViewById(R.id.Receive_info2);

        langEN = findViewById(R.id.icon_lang_en); langBG = findViewById(R.id.icon_lang_bg);
        // Read before the MyPos setup at the end of onCreate, which upper-cases this value. A null
        // here would throw there.
        appLanguage = loadLanguagePreference(this);

        langEN.setOnClickListener(v -> onUserLanguageSelected("en"));
        langBG.setOnClickListener(v -> onUserLanguageSelected("bg"));

        // carousel
        viewPager = findViewById(R.id.viewPager);

        // Returns null on devices without NFC hardware. Every later NFC check must test for null
        // before calling isEnabled.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        Log.d(TAG, "NFC supported: " + (nfcAdapter != null));

        // receiver search tags cards
        input_card_tag = findViewById(R.id.input_card_tag);
        receive_spinner = findViewById(R.id.receive_spinner);
        Receive_info = findViewById(R.id.Receive_info);
        barcodeScannerView = findViewById(R.id.barcode_scanner); barcodeScannerView1 = findViewById(R.id.barcode_scanner1);
        barcodeScannerView2 = findViewById(R.id.barcode_scanner2);
        // Only the first scanner view is handed to the manager. The other two are looked up but
        // not passed in here.
        qrCodeScannerManager = new QRCodeScannerManager(this, barcodeScannerView, this);

        if (PririroAppsInstalled(this))
        {
            PririroAppsInstalledDialog();
        }

        // channel for notifications
        createNotificationChannel("Pririro_default_channel", "General Notifications", "Channel for general notifications", NotificationManager.IMPORTANCE_HIGH);

        // False both when the hardware is missing and when NFC is switched off.
        isNFCEnabled = (nfcAdapter != null && nfcAdapter.isEnabled());
        isNetworkOK = isNetworkAvailable();

        btnPaySend.setOnClickListener(view ->
        {
            // The dialog appears only when NFC exists but is switched off. With no adapter at all,
            // the emulation path still runs.
            if (nfcAdapter != null && !nfcAdapter.isEnabled())
            {
                showNFCEnableDialog();
            }
            else
            {
                emulateNFC_P();
            }
        });

        btnReceive.setOnClickListener(view ->
        {
            if (nfcAdapter != null && !nfcAdapter.isEnabled())
            {
                showNFCEnableDialog();
            }
            else
            {
                emulateNFC_R();
            }
        });

        /* Section Start screen */
        new Handler().postDelayed(() ->
        {
            // Hide the start screen after 2 seconds
            if (startScreen != null)
            {
                // Start a fade-out effect
                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(1000); // 1-second fade-out
                fadeOut.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // After fading out, remove the start screen
                        startScreen.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });

                startScreen.startAnimation(fadeOut); // Start the fade-out animation
            }
        }, 2000);
        /* End Section Start screen */

        cardCount = SecureStorageManager.getCardCount(this);
        MainActivity.currentCard = SecureStorageManager.getLastUsedCard(this);

        Log.d("myapp", "Card count : " + cardCount);

        if (currentCard != -1)
        {
            // The key is fetched first because the serial number and tag ID are read with it.
            // Changing this order would pass an empty key.
            enc_key = SecureStorageManager.getEncKey(this, currentCard);
            serialNumber = SecureStorageManager.getSerialNumber(this, enc_key, currentCard);
            tag_id = SecureStorageManager.getTagID(this, enc_key, currentCard);
        }

        // There are three states. With no cards the add-card UI is shown. With cards but no
        // last-used index the chooser is shown. Otherwise the stored card is used directly.
        if (cardCount == 0)
        {
            CardAddUI();
        }
        else
        {
            if (currentCard == -1)
            {
                ChooseCard(); //select card UI
            }
            else
            {
                // Set only on the direct path. After ChooseCard or CardAddUI it keeps its default
                // of false.
                CardAssigned = true;

                getSerialInfo();
            }
        }

        card_number.setOnClickListener(view -> ChooseCard()); // change card UI
        SharedPreferences sharedPreferences = getSharedPreferences("app", MODE_PRIVATE);
        // The stored value is a JSON array of objects, each with "name" and "tag". When the key is
        // absent the default is null, so Gson yields null and no suggestions are added.
        String savedCardTags = sharedPreferences.getString("saved_card_tags", null); // Retrieve saved card tags
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type. Without it Gson could
        // not produce a List of Maps. Values come back as Object because numbers inside the JSON
        // may parse as Double.
        saved_card_tags = gson.fromJson(savedCardTags, new TypeToken<List<Map<String, Object>>>() {}.getType());   // Convert JSON back to a List<Map<String, Object>>
        if (saved_card_tags != null)
        {
            for (Map<String, Object> card : saved_card_tags)
            {
                // A missing key gives null. String concatenation then prints "null" in the
                // suggestion instead of throwing an error.
                Object name = card.get("name");
                Object tag = card.get("tag");
                // Create a formatted string for the suggestion (e.g., "Name (Tag)")
                String suggestion = name + " (" + tag + ")";
                suggestionsListForSend.add(suggestion);
                suggestionsListForReceive.add(suggestion);
            }
        }
        // Create the adapter for the autocomplete list
        adapterTag = new CustomArrayAdapter(
                this,
                android.R.layout.simple_list_item_activated_1,
                suggestionsListForSend  // List of suggestions as strings
        );
        // Set the adapter to your AutoCompleteTextView
        input_card_tag.setAdapter(adapterTag);
        // The width and height are in pixels rather than dp, so the dropdown's apparent size
        // varies with screen density.
        input_card_tag.setDropDownWidth(700);
        input_card_tag.setDropDownHeight(500);

        adapterR = new CustomArrayAdapter(
                this,
                android.R.layout.simple_list_item_activated_1,
                suggestionsListForReceive  // List of suggestions as strings
        );
        // Set the adapter to your AutoCompleteTextView
        receive_spinner.setAdapter(adapterR);
        receive_spinner.setDropDownWidth(700);
        receive_spinner.setDropDownHeight(500);

        // This serves as the default owner name until real card data replaces it.
        card_owner = getString(R.string.header_name);   Welcome_scr.setOnClickListener(view -> showHelpDialog());

        MyPos myPos = MyPos.getInstance();
        String json = "eyJzaWQiOiIxMDAwMDEiLCJjbiI6IjQwMDAwMDAwMDAxIiwicGsiOiItLS0tLUJFR0lOIFBSSVZBVEUgS0VZLS0tLS1cbk1JSUV2QUlCQURBTkJna3Foa2lHOXcwQkFRRUZBQVNDQktZd2dnU2lBZ0VBQW9JQkFRRHVtcGtBem5EdkQ1c09cbmxFRG9YVW9LNExWV1p2QXg4Z1ovRHBHK0t3a00zNmg4cUF1elQwaXVURlFVRG9xWlJkTFFNREpiV1dlbGM3SGhcbndnOVp2TzM0MTcvTitPL1ZTQkRsTFVGUTZlZ3lVZ3NLS05Oay8zWCthY3pSQTUveWZRb0VxV3VjdWpFWC9TK0VcblM0cUhUWUxiMzJHcVppdG01MjNYa3EzQmtEVTd3bnVMM254c1piUENlS0tZUit5S3VodC81aWhWNTh5elV4OWRcbnBZRXp5YTVSNDF6SkF0Vm1teDZLWm00VTdLelg0c1JaazM2Y2F0aWJqZmsxdld0YVA5MXczTTd1Q1poQjZVaDRcbjhLRm5WMldUazJXbG41Tm9zbjlod21NVy8vMlJQZERxZGhSenNLSStTQldxOU0vL25vcm93NWpJa0UvSjdBOERcbk1xaDMzUGpwQWdNQkFBRUNnZ0VBQlIxdGVoU0lNV2tZcGtRY0xSbXlNenFweXl6MTZXTGFhL2NIRXZna3RQRGNcbkp0OUtXdXZGbWk1RmlpV0gvVUpVMklUWlVOY3I1STB1OWNZOWQ5WVg2dUw0ZUErbUFvdU5pSUF0eGpDRzBLeXNcbnZiNXVJN0dNbVJReHRyOERaWVVlaGNiay9wZmVPQTVaS2xhZE9sL093T3hsdkFEOTNWenppdkRERy9ob1dtYlFcblpRYXJmUmFmQ0xmc3FraUtEVWMyczh2aFJrZ1JHbW1URUcwUVVub0gyZ0ZpM2w1SkVCWFZtVFoxbnQvMWU4SmRcbmRTQVgwSGZtd3JzZmEvTkFCMjgvVjRPVGcxNlhINW9ibVM3Ym1aWXkwRVpRektNZ2I0eUx6aU9HOUxLb2JoMkdcbmFneTgxQnN2aWJHazhQeGRtVXVWYURPSzBNVSt6MFBnZW5BY3N2RWd0UUtCZ1FEOHA5eW5TSmhNNys5U3Zac3hcbkdmbWlvOStXeW5TdVU5ZmU2ekJpenFIYkhDZXF4VExMWVE5NHlYVVdhSTBQWm1WRE5BSUJuTEp2aHpncHhMeTdcbnFpTE5iYTdTOFlMenROTGp1LzhnT25HQTcyTUdPMVpmVDRsODY1YTNUYUJaSlQwYk1mWjRYczQ1VG0ydUlYNElcbi94M3NyQ3k5OVB5Uis5L3VkV1Z6Z2xsRDVRS0JnUUR4d3g3UlQ5Rnk2SWdPditXbzE0ekZncVgzSGRnMW4raU9cblZHWVNLZjM5N3VubEsrcjlUaUhhSWU2M0s0L1NkWXEwd3ZNQUt6OERGdkFYRWVKbGZleE1xSWE3L2hZWU5YV29cbkZ4cHpyNnowQjBiQnV0NnJTQ2tOSmZyaFhPOENPcWtTdXB5aWdMbGF1eEZzc1BiZ05iRVl1Yy9tb1BocXdlay9cbnUwczdEYkNZdFFLQmdHYUFRNGlxYnY5bnFCUk5VQlRQa1BObXdHTVFwOTNCcmlhR0RBOUovV2hETitTVU5GTkdcbmdWeGpmdGtrZVhYeCtNc1c0bWw5QlBjeVNKckpjamhBZ2ZZTnRZdG01OVd2V28rQnliTnRnbmJvcDZmemtzc0FcbkhhdE1lTXpNOVd5MUt1RkpsOUNseGN5Q0FRVlFHUzNWTW5LK056aXBsMzR5VFZzVXpaL2JGaFB4QW9HQVJmQkxcblp3UHZOSTIrWm4zdkkxUVAva2RZV2MvQmIybnVMZGFPbkt5WE5MRzc2amMxU01na2xPVUNHTzA2TXdrYjhrVC9cblpVb2RkWGhhUm1JL0cxczlVOFBoRGx0bjZ1TDBRWWRGZUxnV2taWFZTMUFUQUh2a25GQWpiclNpMUFOQ1RBKytcbkptaVV0b0d0ZmNNSCtENndGOVlSSmNmbGRZVFpSRDJiZXQ3ditvMENnWUFRT0pSRXVOcmYzeGpxTHVPZE51bXFcbkNIbEFJdGZiV3c3QjBuTEZ6aWJtNGsyRnNIWFFUWUxmK1RieXk2ZnVpbjhpMFUveHovcWRyOXhTYVRRYXF5VldcbmF6Y3I5cTB0bzlSWlVlQ2QrY0RQVFBrem5BN1c0SDhBeC9RdUgyNU9MVDFqb3o4dmt0Q2poSGJyK1FVZDBnQTFcbkZGY3pDbFREQjBSd3dXTndGQWRTUUE9PVxuLS0tLS1FTkQgUFJJVkFURSBLRVktLS0tLVxuIiwicGMiOiItLS0tLUJFR0lOIFBVQkxJQyBLRVktLS0tLVxuTUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUF3OGdKUitLY0FOOWJjeUwxMGtqUFxuSjhYdFVkYlk4UGoxMDNaTWVyd0ZpYkNkVmQ5YUNBZTlRNmFhbml3am1PMlJ3VHdsaXR5K1pzcDZHL1NmbmtUTFxuT0Y3UjFjMkNuTVNuV2ZIYUFFVUFydHMxVWg5eTl2WUZYa293c1pNQzN0ZURQVWxSWFFaZVJSb0ZKdVB0UjFOZlxuMjlkSEI4UDVUN0EwT2NCS215YUpVelp3TzR6eWlDdFM2VlVRNlIwYWc1ajBUUERoSm1TMmN3amszeDd1WEhWbFxudmxkeFVtWExjMTdLb2RIOWgrdERDTzE0Tmw3U0E5THdEQURPTFhZSHBIUXQ3V25VaEN2R2xtMUcxemFsTTZyRlxud3RBczBGcDBMSEtneDdVdGR6b0QyZEN5cmZ1K2dISmdXZ2g0NlU2YmV5QkdMYlFxZWVaeFg1SzJLeHRIQVBCOVxueXdJREFRQUJcbi0tLS0tRU5EIFBVQkxJQyBLRVktLS0tLVxuIiwiaWR4IjoxfQ==";
        // The key index and the configuration string must match each other in the MyPos setup.
        int keyIndex = 1;
        boolean bTestMode = false; // we work with production system
        String currency = "BGN";

        // init must run before the key index and language are set on the same singleton.
        myPos.init(json, currency, bTestMode);
        myPos.setKeyIndex(keyIndex);
        // MyPos takes the language code upper-cased, so a stored "en" is passed as "EN".
        myPos.setLanguage(appLanguage.toUpperCase());
    }

    private void createNotificationChannel(String channelId, CharSequence name, String description, int importance) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // The channel is created only if it does not exist yet, so calling this again with the
        // same id does not replace the settings of the existing channel.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void SetCard(int cardIndex) {
        // An index of -1 means no card is selected, and in that case the current card state is
        // left untouched.
        if (cardIndex == -1) return;
        // The encryption key is read first, because the serial number and the tag id are both
        // looked up with it for the same card index.
        enc_key = SecureStorageManager.getEncKey(this,cardIndex);
        serialNumber = SecureStorageManager.getSerialNumber(this, enc_key,cardIndex);
        tag_id = SecureStorageManager.getTagID(this, enc_key,cardIndex);
        CardAssigned = true;
        currentCard = cardIndex;
        // This removes any pending retry of getSerialInfo before calling it directly, so a
        // scheduled retry does not run on top of the new card's lookup.
        retryHandler.removeCallbacks(serialInfoRetry);
        getSerialInfo();
    }

    private void ChooseCard() {
        bottomMenu.setVisibility(View.GONE);
        bottomMenu.setEnabled(false);
        viewPager.setUserInputEnabled(false);
        Cards_List.removeAllViews();
        JSONArray cards_info_saved = SecureStorageManager.getCardsInfo(this);
        // The array is turned into a string here, before the request, so getParams sends the
        // stored list as it stood at this moment. The array itself is then changed by the matching
        // loop.
        final String local_cards_list = cards_info_saved.toString();
        // The request is only queued from the executor. Its success and error callbacks both
        // return to the UI thread through runOnUiThread, because they add views and show toasts.
        executor.execute(() -> {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, cards_info_url, response -> runOnUiThread(() -> {
                Log.d("myapp", "Server response: " + response);
                try {
                    int storedId;
                    String Tag, storedTag, cardsStatus;
                    JSONObject cards = new JSONObject(response);
                    JSONArray cards_info = cards.getJSONArray("cards_info");
                    is_error = cards.optString("error", "");
                    if (cards_info != null) {
                        for (int i = 0; i < cards_info.length(); i++) {
                            JSONObject card = cards_info.getJSONObject(i);
                            Tag = card.optString("Tag");
                            final int cardsId = card.optInt("Id", -1);
                            for (int j = 0; j < cards_info_saved.length(); j++) {
                                JSONObject saved = cards_info_saved.getJSONObject(j);
                                storedTag = saved.optString("tag_id");
                                storedId = saved.optInt("id", -1);
                                // A stored card matches only when both the tag and the numeric id
                                // agree. A server card with a known tag but a different id still
                                // gets a row, and its stored entry stays behind to be cleared.
                                if (Tag.equals(storedTag) && cardsId == storedId) {
                                    // Removing the matched entry leaves only the stored cards the
                                    // server did not return, and the loop further down clears
                                    // those from storage. The break stops the scan at the first
                                    // match, so one server card consumes at most one stored entry.
                                    cards_info_saved.remove(j);  // Remove processed cards for removal in case not in server response
                                    break;
                                }
                            }
                            LinearLayout Card_info = new LinearLayout(this);
                            Card_info.setOrientation(LinearLayout.HORIZONTAL);
                            TextView tagView = new TextView(this);
                            // The tag is shown in lime only when it equals the tag of the card now
                            // in use. Other cards show their tag in the default color.
                            cardsStatus = Tag.equals(tag_id) ? getString(R.string.home_Card1) + "<br><b><span style='color:lime'>" + Tag + "</span></b>" : getString(R.string.home_Card1) + "<br><b>" + Tag + "</b>";
                            // The dot is lime only when Active is exactly 1. Any other value,
                            // including a missing field read as -1, shows red.
                            cardsStatus = cardsStatus + " - <big><span style='color: " + (card.optInt("Active", -1) == 1 ? "lime" : "red") + ";'>\u2b24</span></big>";
                            // The open padlock is shown only when Locked is exactly 0. Any other
                            // value, including a missing field, shows the closed padlock.
                            tagView.setText(Html.fromHtml(cardsStatus + (card.optInt("Locked", -1) == 0 ? " <big>\ud83d\udd13</big>" : " <big>\ud83d\udd12</big>"), Html.FROM_HTML_MODE_COMPACT));
                            tagView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                            tagView.setTextSize(16);
                            tagView.setPadding(15, 0, 15, 0);
                            tagView.setTextColor(getResources().getColor(R.color.white, getTheme()));
                            tagView.setTypeface(Typeface.create("comfortaa", Typeface.NORMAL));
                            TextView ownerView = new TextView(this);
                            cardsStatus = getString(R.string.home_Owner) + "<br><b>" + card.optString("Owner") + "</b>";
                            ownerView.setText(Html.fromHtml(cardsStatus, Html.FROM_HTML_MODE_COMPACT));
                            ownerView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                            ownerView.setTextSize(16);
                            ownerView.setPadding(50, 0, 15, 0);
                            ownerView.setTextColor(getResources().getColor(R.color.white, getTheme()));
                            ownerView.setTypeface(Typeface.create("comfortaa", Typeface.NORMAL));
                            Card_info.addView(tagView);
                            Card_info.addView(ownerView);
                            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    200
                            );
                            Card_info.setLayoutParams(cardParams);
                            Card_info.setGravity(Gravity.CENTER);
                            Card_info.setPadding(30, 0, 30, 0);
                            Card_info.setBackgroundResource(R.drawable.gradient_background_cards);
                            // The margin is set on cardParams after they were attached to the
                            // view. This still takes effect, because the view holds that same
                            // params object and the layout pass comes later.
                            cardParams.setMargins(0, 50, 0, 0);
                            Card_info.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Clicking a card other than the current one switches to it
                                    // through SetCard; clicking the current card only closes the
                                    // chooser and restores the navigation.
                                    if (currentCard != cardsId) {
                                        SetCard(cardsId);
                                    } else {
                                        Choose_Card.setVisibility(View.GONE);
                                        bottomMenu.setVisibility(View.VISIBLE);
                                        bottomMenu.setEnabled(true);
                                        viewPager.setUserInputEnabled(true);
                                        Welcome_scr.setText(card_owner);
                                        Home.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            Cards_List.addView(Card_info);
                            View divider = new View(this);
                            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3);
                            divider.setLayoutParams(rowParams);
                            divider.setBackgroundColor(getResources().getColor(R.color.black, getTheme()));
                            Cards_List.addView(divider);
                        }

                        boolean delete_card = false;
                        // Remove remaining Tag_ids in storage - not in server response. The last slot
                        // goes first, because clearing a slot moves the later cards down one slot.
                        while (cards_info_saved.length() != 0) {
                            JSONObject saved_card = cards_info_saved.getJSONObject(cards_info_saved.length() - 1);
                            int savedId = saved_card.optInt("id", -1);
                            String savedTag = saved_card.optString("tag_id");
                            SecureStorageManager.clearStoredData(this, savedId);
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(savedTag)
                                    .addOnCompleteListener(task -> {
                                        String msg = "Unsubscribed : " + savedTag;
                                        if (!task.isSuccessful()) {
                                            msg = "Unsubscription : " + savedTag + " failed";
                                        }
                                    });
                            cards_info_saved.remove(cards_info_saved.length() - 1);
                            delete_card = true;
                        }
                        // The count is reloaded only when at least one card was cleared.
                        // currentCard is set to -1 so that no stale index points at a card whose
                        // stored data is gone. The chooser is opened again, because the rows above
                        // carry the slots as they were before the clearing moved cards down.
                        if (delete_card) {
                            cardCount = SecureStorageManager.getCardCount(this);
                            currentCard = -1;
                            ChooseCard();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, R.string.comm_error, Toast.LENGTH_LONG).show();
                }
            }), error -> runOnUiThread(() -> {
                Log.e("myapp", "Error: " + error.toString());
                String error_message = getString(R.string.comm_error);
                Toast.makeText(MainActivity.this, error_message, Toast.LENGTH_LONG).show();
            }
            )
            )
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-App-Identifier", "YOUR_APP_IDENTIFIER");
                    return headers;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("cards_list", local_cards_list);
                    params.put("app_lang", appLanguage);
                    return params;
                }
            };
            MyRequestQueueSingleton.getInstance(this).getRequestQueue().add(stringRequest);
        });
        Choose_Card.setVisibility(View.VISIBLE);
        Welcome_scr.setText(getString(R.string.choose_card));
        // Adding a card is offered only while fewer than 3 cards are stored. cardCount is the
        // value held when the chooser opens, and the server response may update it afterwards.
        if (cardCount < MAX_CARDS) {
            Add_Card_text.setVisibility(View.VISIBLE);
            Add_Card_pic.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .asGif()
                    .load(R.drawable.add_card)
                    .into(Add_Card_pic);
            Add_Card_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Choose_Card.setVisibility(View.GONE);
                    CardAddUI();
                }
            });
        } else {// No card add if there are already 3 cards
            Add_Card_text.setVisibility(View.GONE);
            Add_Card_pic.setVisibility(View.GONE);
        }
    }

    private void CardAddUI() {
        bottomMenu.setVisibility(View.GONE);
        bottomMenu.setEnabled(false);
        viewPager.setUserInputEnabled(false);
        Home.setVisibility(View.GONE);
        CardAssigned = false;
        Drawable closeIcon = getResources().getDrawable(R.drawable.ic_close, getTheme());
        // The close action appears only when at least one card exists, so a user with no cards
        // cannot leave the linking screen.
        if (cardCount > 0) {
            infoMess.setCompoundDrawablesWithIntrinsicBounds(null, null, null, closeIcon);
            infoMess.setCompoundDrawablePadding(8); // small margin
            infoMess.setOnClickListener(null);
            infoMess.setOnClickListener(v -> {
                // If a card is still selected, closing returns to the home screen; otherwise the
                // chooser opens. When LinkError is non-empty, the card is reloaded and the error
                // is cleared.
                if (currentCard != -1) {
                    GetCard.setVisibility(View.GONE);
                    bottomMenu.setVisibility(View.VISIBLE);
                    bottomMenu.setEnabled(true);
                    viewPager.setUserInputEnabled(true);
                    Welcome_scr.setText(card_owner);
                    Home.setVisibility(View.VISIBLE);
                    CardAssigned = true;
                    // LinkError must not be null here, because isEmpty is called on it directly.
                    if (!LinkError.isEmpty()) {
                        SetCard(currentCard);
                        LinkError = "";
                    }
                } else {
                    ChooseCard();
                }
            });
        } else {
            infoMess.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            infoMess.setOnClickListener(null);
        }
        GetCard.setVisibility(View.VISIBLE);
        Welcome_scr.setText(getString(R.string.link_your_card));

        // The tabs and their one listener are rebuilt every time this screen opens; the listener of
        // an earlier visit is removed first, so handlers do not stack up.
        tabLayoutLink.clearOnTabSelectedListeners();
        tabLayoutLink.removeAllTabs();
        tabLayoutLink.addTab(tabLayoutLink.newTab().setText("NFC"));
        tabLayoutLink.addTab(tabLayoutLink.newTab().setText("QR Code"));
        tabLayoutLink.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Leaving for the NFC tab stops the QR scanner, so the camera does not keep
                // running while it is hidden.
                if (tab.getPosition() == 0) {  // NFC tab
                    qrCodeScannerManager.stopQRCodeScanner();
                    Glide.with(MainActivity.this)
                            .load(R.drawable.fc_check_card)
                            .into(NFCcode);
                    String nfc_message = getString(R.string.nfc_text);
                    LinkStatus.setText(Html.fromHtml(nfc_message, Html.FROM_HTML_MODE_COMPACT));
                    NFCcode.setVisibility(View.VISIBLE);
                    QRcode.setVisibility(View.GONE);
                } else if (tab.getPosition() == 1) {  // QR Code tab
                    Glide.with(MainActivity.this)
                            .load(R.drawable.qr_code)
                            .into(QRcode);
                    String qr_message = getString(R.string.qr_text);
                    LinkStatus.setText(Html.fromHtml(qr_message, Html.FROM_HTML_MODE_COMPACT));
                    QRcode.setVisibility(View.VISIBLE);
                    NFCcode.setVisibility(View.GONE);
                    QRcode.setOnClickListener(onClick -> startQRCodeScanner(1));
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        // When the device has no NFC adapter, the screen starts on the QR tab instead.
        if (nfcAdapter != null) {    // NFC supported
            Glide.with(this)
                    .load(R.drawable.fc_check_card)
                    .into(NFCcode);
            String nfc_message = getString(R.string.nfc_text);
            LinkStatus.setText(Html.fromHtml(nfc_message, Html.FROM_HTML_MODE_COMPACT));
            NFCcode.setVisibility(View.VISIBLE);
            // Auto-select NFC tab
            Objects.requireNonNull(tabLayoutLink.getTabAt(0)).select();
        } else {    // NFC not supported
            Glide.with(this)
                    .load(R.drawable.qr_code)
                    .into(QRcode);
            String qr_message = getString(R.string.qr_text);
            LinkStatus.setText(Html.fromHtml(qr_message, Html.FROM_HTML_MODE_COMPACT));
            QRcode.setVisibility(View.VISIBLE);
            QRcode.setOnClickListener(onClick -> startQRCodeScanner(1));
            // Auto-select QR Code tab
            Objects.requireNonNull(tabLayoutLink.getTabAt(1)).select();
        }
    }

    public void onAddCardBtnClick(boolean pay_after_adding_card) {
        POS_Pay_after_store = pay_after_adding_card;
        Intent intent = new Intent(this, StoreCardActivity.class);
        // The card is checked with a 0.05 verification charge, and the auto-reverse option asks
        // the SDK to reverse that charge.
        intent.putExtra(MyPos.INTENT_EXTRA_VERIFICATION_AMOUNT, 0.05F);
        intent.putExtra(MyPos.INTENT_EXTRA_AUTO_REVERSE, true);
        intent.putExtra(MyPos.INTENT_EXTRA_CUSTOM_LOGO_RESOURCE, R.drawable.merchang_banner);
        storeCardLauncher.launch(intent);
    }

    public void onPayBtnClick(boolean fromCard) {
        ArrayList<CartItem> cartItems = new ArrayList<>();
        float fl;
        // The leading currency symbol and the spaces after it are stripped, and a decimal comma is
        // changed to a dot. For example, with systemCurrency "EUR", "EUR 12,50" becomes "12.50".
        // systemCurrency is quoted, so a symbol like "$" is matched as text. If the rest is empty
        // or not a number, such as ".", nothing is paid.
        String sum = input_amount_pos.getText().toString().replaceFirst("^" + Pattern.quote(systemCurrency) + "\\s+", "").replace(",", ".");
        try {
            fl = Float.parseFloat(sum);
        } catch (NumberFormatException e) {
            return;
        }
        POS_sum = Float.toString(fl);
        // The cart holds one item, named with the current tag id, with quantity 1 and the entered
        // amount as its price.
        cartItems.add(new CartItem(tag_id, 1, fl));
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.putExtra(MyPos.INTENT_EXTRA_CUSTOM_LOGO_RESOURCE, R.drawable.merchang_banner);
        intent.putExtra(MyPos.INTENT_EXTRA_WITHOUT_CUSTOM_NAME, true);
        intent.putExtra(MyPos.INTENT_EXTRA_CART_ITEMS, cartItems);
        // The order id is the current time in milliseconds, so two purchases started in the same
        // millisecond would get the same id.
        intent.putExtra(MyPos.INTENT_EXTRA_ORDER_ID, Long.toString(System.currentTimeMillis()));
        // The stored card token is attached only when the caller asks to pay from a card and a
        // token exists; otherwise the SDK collects the card details itself.
        if (fromCard && isCardStored()) {
            intent.putExtra(MyPos.INTENT_EXTRA_CARD_TOKEN, getStoredCardToken());
        }
        purchaseLauncher.launch(intent);
    }

    private boolean isCardStored() {
        // A card counts as stored exactly when the storage returns a non-null token.
        return getStoredCardToken() != null;
    }

    private void saveStoredCardToken(String cardToken, String cardName) {
        SecureStorageManager.storeCardToken(this,cardToken,cardName);
    }

    private String getStoredCardToken() {
        return SecureStorageManager.getCardToken(this);
    }

    private String getStoredCardName() {
        return SecureStorageManager.getCardName(this);
    }

    private void deleteStoredCardToken() {
        SecureStorageManager.clearCardToken(this);
    }

    /**
     * This returns true at the first listed package that is installed. A package that is not found
     * throws NameNotFoundException, which moves the loop on to the next name.
     */
    private boolean PririroAppsInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String pkgName : PRIRIRO_APP_PACKAGE_NAMES) {
            try {
                ApplicationInfo pkgInfo = pm.getApplicationInfo(pkgName, 0);
                if (pkgInfo != null) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                // Try next package name
            }
        }
        return false;
    }

    private void newNotification(Intent intent) {
        // This acts only on intents that carry a "type" extra, so launches without that extra do
        // nothing here.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("type")) {
            String messageType = intent.getStringExtra("type");
            String messageBody = intent.getStringExtra("status");
            // Type "0" opens page 0 and type "1" opens page 1 without animation. Any other type
            // leaves the page as it is but still shows the status toast.
            if ("0".equals(messageType)) {
                viewPager.setCurrentItem(0, false);
            } else if ("1".equals(messageType)) {
                viewPager.setCurrentItem(1, false);
            }
            Toast.makeText(getApplicationContext(), messageBody, Toast.LENGTH_LONG).show();
        }
    }

    private void showMenu(int menuId) {
        GetCard.setVisibility(View.GONE);
        Choose_Card.setVisibility(View.GONE);
        // Any QR scan started from either payment screen is stopped before the screen changes, and
        // its hidden button is shown again. Each flag is cleared so that the stop runs only once.
        if (isQRIconClicked) {
            isQRIconClicked = !isQRIconClicked;
            qrCodeScannerManager.stopQRCodeScanner();
            btnPaySend1.setVisibility(View.VISIBLE);
        }
        if (isQRIcon2Clicked) {
            isQRIcon2Clicked = !isQRIcon2Clicked;
            qrCodeScannerManager.stopQRCodeScanner();
            btnPaySend.setVisibility(View.VISIBLE);
        }
        // Exactly the panel whose id matches menuId is shown. An id that matches none of them
        // hides all four.
        PaySend.setVisibility(menuId == PaySend.getId() ? View.VISIBLE : View.GONE);
        Receive.setVisibility(menuId == Receive.getId() ? View.VISIBLE : View.GONE);
        Home.setVisibility(menuId == Home.getId() ? View.VISIBLE : View.GONE);
        MenuSettings.setVisibility(menuId == MenuSettings.getId() ? View.VISIBLE : View.GONE);
    }

    public void setupBottomMenu() {
        if (isBottomMenu) {
            Choose_Card.setVisibility(View.GONE);
            bottomMenu.setVisibility(View.VISIBLE);
            bottomMenu.setEnabled(true);
            viewPager.setUserInputEnabled(true);
            Home.setVisibility(View.VISIBLE);

            return;
        } else {
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                nfcAdapter.disableForegroundDispatch(this);
            }
        }

        int[] pageLayouts = {
                R.layout.home_layout,
                R.layout.pay_send_layout,
                R.layout.receive_layout,
                R.layout.settings_layout
        };

        // Initialize ViewPager2 with a custom adapter
        PagerAdapter adapter = new PagerAdapter(MainActivity.this, pageLayouts);
        viewPager.setAdapter(adapter);
        viewPager.setUserInputEnabled(true); // Enable swiping
        viewPager.setVisibility(View.VISIBLE);
        // Track the currently selected BottomNavigationView item to ignore reselecting it
        AtomicInteger currentSelectedItem = new AtomicInteger(-1);
        // Populate the approvals list
        getApprovals();
        updateRecyclerView();

        // Set BottomNavigationView listener
        bottomMenu.setOnItemSelectedListener(item -> {
            // Check if the item is already selected
            if (currentSelectedItem.get() == item.getItemId()) {
                return true; // Ignore if already on the selected tab
            }
            currentSelectedItem.set(item.getItemId());
            if (item.getItemId() == R.id.nav_send) {
                    if (PaySend_tabmenu1.getVisibility()==View.VISIBLE) {
                        current_Help = 1;
                    } else {
                        current_Help = 11;
                    }
                    showMenu(PaySend.getId());
                    viewPager.setCurrentItem(1, false); // Sync ViewPager2
                    Welcome_scr.setText(getString(R.string.title2));

                return true;
            } else if (item.getItemId() == R.id.nav_receive) {
                    if (Receive_tabmenu1.getVisibility()==View.VISIBLE) {
                        current_Help = 2;
                    } else {
                        current_Help = 12;
                    }
                    showMenu(Receive.getId());
                    viewPager.setCurrentItem(2, false); // Sync ViewPager2
                    Welcome_scr.setText(getString(R.string.title3));

                return true;
            } else if (item.getItemId() == R.id.nav_transactions) {
                current_Help = 0;
                showMenu(Home.getId());
                viewPager.setCurrentItem(0, false); // Sync ViewPager2
                Welcome_scr.setText(card_owner);
                return true;
            } else if (item.getItemId() == R.id.nav_settings) {
                current_Help = 3;
                viewPager.setCurrentItem(3, false); // Sync ViewPager2
                showMenu(MenuSettings.getId());
                Welcome_scr.setText(getString(R.string.title4));
                return true;
            }
            return false;
        });

        // Sync BottomNavigationView when swiping ViewPager2
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                int menuItemId;
                switch (position) {
                    case 0:
                        menuItemId = R.id.nav_transactions;
                        current_Help = 0;
                        showMenu(Home.getId());
                        Welcome_scr.setText(card_owner);
                        getCardActivity();
                        break;
                    case 1:
                        menuItemId = R.id.nav_send;
                        if (PaySend_tabmenu1.getVisibility()==View.VISIBLE) {
                            current_Help = 1;
                        } else {
                            current_Help = 11;
                        }
                        showMenu(PaySend.getId());
                        Welcome_scr.setText(getString(R.string.title2));
                        getApprovals();
                        updateRecyclerView();
                        break;
                    case 2:
                        menuItemId = R.id.nav_receive;
                        if (Receive_tabmenu1.getVisibility()==View.VISIBLE) {
                            current_Help = 2;
                        } else {
                            current_Help = 12;
                        }
                        showMenu(Receive.getId());
                        Welcome_scr.setText(getString(R.string.title3));
                        break;
                    case 3:
                        menuItemId = R.id.nav_settings;
                        current_Help = 3;
                        showMenu(MenuSettings.getId());
                        Welcome_scr.setText(getString(R.string.title4));
                        break;
                    default:
                        return;
                }
                // Keep the bottom menu in step with the page
                currentSelectedItem.set(menuItemId);
                bottomMenu.setSelectedItemId(menuItemId);
            }
        });

        bottomMenu.setSelectedItemId(R.id.nav_transactions);
        bottomMenu.setVisibility(View.VISIBLE);
        isBottomMenu = true;
        newNotification(getIntent());
    }

    private void startQRCodeScanner(int mode) {
        View targetButton = null;
        DecoratedBarcodeView targetScannerView = null;

        // Determine UI elements based on mode
        if (mode == 1) {
            targetButton = QRcode;
            targetScannerView = barcodeScannerView;
        } else if (mode == 2) {
            targetButton = btnPaySend1;
            targetScannerView = barcodeScannerView1;
        } else if (mode == 3) {
            targetButton = btnPaySend;
            targetScannerView = barcodeScannerView2;
        }

        // Update UI visibility
        if (targetButton != null) targetButton.setVisibility(View.GONE);

        // Initialize and start the barcode scanner
        if (targetScannerView != null) {
            targetScannerView.setVisibility(View.VISIBLE);

            qrCodeScannerManager = new QRCodeScannerManager(this, targetScannerView, this::setScannedTagId);
            qrCodeScannerManager.startScanner(mode);
        }
    }

    @Override
    public void onQRCodeScanned(String codeContent, int mode) {
        if ( mode == 2 )  {
            isQRIconClicked = false;
        }
        if ( mode == 3 ) {
            isQRIcon2Clicked = false;
        }
        setScannedTagId(codeContent, mode);
    }

    public void setScannedTagId(String codeContent, int mode) {
        String scannedCode = codeContent;
        String time;
        String cardTag;
        String amount;
        String orderID;

        // Parse the scanned data
        String[] parts = scannedCode.split("\\|");
        // A three-field code ("time|6-char tag|CUR amount", e.g. "12:30:05|AB12CD|EUR 10.50") is a
        // person-to-person request; the amount must be a three-letter currency, a space, and
        // digits with at most two decimals.
        if (parts.length == 3 && parts[1].matches("[a-zA-Z0-9]{6}") && parts[2].matches("^([A-Z]{3}) (\\d+(\\.\\d{1,2})?)$")) {
            cardTag = parts[1];
        } else  if (parts.length == 4 && parts[1].matches("[a-zA-Z0-9]{16}") && parts[2].matches("^([A-Z]{3}) (\\d+(\\.\\d{1,2})?)$")) {
            cardTag = parts[1];
        } else {
            // Any other content falls back to its last six characters, so a plain tag or a longer
            // string ending in a tag still links; shorter input is kept whole and then fails the
            // six-character check below.
            int codeLength = scannedCode.length();
            if (codeLength >= 6) {
                scannedCode = scannedCode.substring(codeLength - 6);
                cardTag = scannedCode;
            }
            else {
                cardTag = scannedCode;
            }
        }

        // Mode 1 links a card: only a six-character alphanumeric tag is accepted, and serialNumber
        // is cleared so the server response supplies a fresh one.
        if ( mode == 1 ){
            if (cardTag.matches("[a-zA-Z0-9]{6}")) {
                this.scannedTagId = cardTag;
                LinkStatus.setText(getString(R.string.link_status1) + this.scannedTagId);
                serialNumber = "";

                if (this.scannedTagId != null) {
                    tag_id = this.scannedTagId;
                    getSerialInfo();
                }
            } else {
                LinkStatus.setText(getString(R.string.link_err1));
            }
            QRcode.setVisibility(View.VISIBLE);
            Vibrator v = (Vibrator)  this.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 50 milliseconds
            // Check if the device has a vibrator
            if (v != null && v.hasVibrator()) {
                v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } else if ( mode == 2 ) {
            // Mode 2 re-parses the raw parts rather than trusting cardTag, because the fallback
            // branch above may have produced a six-character tag from arbitrary text.
            if (parts.length == 3 && parts[1].matches("[a-zA-Z0-9]{6}") && parts[2].matches("^([A-Z]{3}) (\\d+(\\.\\d{1,2})?)$")) {
                cardTag = parts[1];
                amount = parts[2];
                 time = parts[0];

                if (isValidTime(time)) {
                    if (cardTag.matches("[a-zA-Z0-9]{6}")) {
                        user_scannedQRtag = cardTag;
                        input_card_tag.setText(cardTag);
                        input_amount.setText(amount);
                    } else {
                        input_card_tag.setText(getString(R.string.link_err1));
                    }
                } else {
                    input_card_tag.setText(getString(R.string.link_err2));
                }

            } else {
                // Without a timed request only the tag is filled in; the amount field is left for
                // the user.
                if (cardTag.matches("[a-zA-Z0-9]{6}")) {
                    user_scannedQRtag = cardTag;
                    input_card_tag.setText(cardTag);
                }
            }
            btnPaySend1.setVisibility(View.VISIBLE);
            Vibrator v = (Vibrator)  this.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 50 milliseconds
            // Check if the device has a vibrator
            if (v != null && v.hasVibrator()) {
                v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            }

            isQRIconClicked = false;
        } else if ( mode == 3 ) { // POS payment request
            // Mode 3 accepts only the four-field terminal format; a six-character personal tag
            // here is reported as an error, never paid.
            if (parts.length == 4 && parts[1].matches("[a-zA-Z0-9]{16}") && parts[2].matches("^([A-Z]{3}) (\\d+(\\.\\d{1,2})?)$")) {
                cardTag = parts[1];
                amount = parts[2];
                time = parts[0];
                orderID =  parts[3];

                if (isValidTime(time)) {
                    // The tag already matched sixteen characters in the condition above, so the
                    // else branch here cannot be reached.
                    if (cardTag.matches("[a-zA-Z0-9]{16}")) {
                        send_VPOS_req(cardTag, amount, orderID);
                    } else {
                        PaySend_status.setText(getString(R.string.link_err3) + "\n");
                        // The error text is restored to the default prompt after three seconds.
                        new Handler().postDelayed(() -> PaySend_status.setText(getString(R.string.pay_card_text)), 3000);
                        Toast.makeText(this,getString(R.string.link_err3) ,Toast.LENGTH_LONG).show();
                    }
                } else {
                    PaySend_status.setText(getString(R.string.link_err2) + "\n");
                    new Handler().postDelayed(() -> PaySend_status.setText(getString(R.string.pay_card_text)), 3000);
                    Toast.makeText(this,getString(R.string.link_err2) ,Toast.LENGTH_LONG).show();
                }

            } else {
                PaySend_status.setText(getString(R.string.link_err3) + "\n");
                new Handler().postDelayed(() -> PaySend_status.setText(getString(R.string.pay_card_text)), 3000);
                Toast.makeText(this,getString(R.string.link_err3) ,Toast.LENGTH_LONG).show();
            }
            btnPaySend.setVisibility(View.VISIBLE);
            Vibrator v = (Vibrator)  this.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 50 milliseconds
            // Check if the device has a vibrator
            if (v != null && v.hasVibrator()) {
                v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            }
            isQRIcon2Clicked = false;
        }
    }

    /**
     * A scanned code is accepted when its time of day is at most one minute before now. Only the
     * time of day is compared, so a time more than a minute later than now is taken as
     * yesterday's and refused, while a code from 23:59:30 scanned at 00:00:10 passes. Unparseable
     * input returns false.
     */
    private boolean isValidTime(String time) {
        try {
            LocalTime parsedTime = LocalTime.parse(time, DateTimeFormatter.ofPattern("HH:mm:ss"));
            LocalTime currentTime = LocalTime.now();
            // toMinutes truncates, so a gap of 1 min 59 s counts as 1 and still passes.
            long timeDifference = Duration.between(parsedTime, currentTime).toMinutes();
            if (timeDifference < 0) timeDifference += 24 * 60;

            return timeDifference <= 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Encoding and pixel filling run on the executor; only the ImageView update is posted back to
     * the UI thread. A null bitmap leaves the target unchanged.
     */
    private void generateQRCodeInBackground(String text, String amount, int width, int height, ImageView target, int mode) {
        // Run QR code generation on a background thread
        executor.execute(() -> {
            Bitmap qrCodeBitmap = generateQRCode(text, amount, width, height, mode);
            // Update the UI on the main thread
            runOnUiThread(() -> {
                if (qrCodeBitmap != null) {
                    target.setImageBitmap(qrCodeBitmap);
                    target.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    /**
     * The second argument is used as the amount. An empty amount encodes the plain text; otherwise
     * the content is "HH:mm:ss|text|amount", e.g. "12:30:05|AB12CD|10.50". Mode 2 always replaces
     * the amount with a checksum of the serial number and key.
     */
    private Bitmap generateQRCode(String text, String amount, int width, int height, int mode) {
        try {
            // Replace the comma with a dot in the amount string
            String amount_conv = amount.replace(",", ".");

            // Determine content based on the presence of amount and the mode
            String content;

            if (amount_conv.isEmpty()) {
                content = text;
            } else {
                content = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "|" + text + "|" + amount_conv;
            }
            if (mode == 2){
                // This uses the serialNumber field, not the text parameter, together with enc_key,
                // so it depends on both being loaded from the server first.
                content = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "|" + text + "|" + SecureStorageManager.generateSHA256Checksum(serialNumber+enc_key);
            }
            // Set QR code hints for error correction and margin
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // Level M error correction lets the code stay readable even though the logo drawn over
            // its centre hides some modules.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 1); // Set the desired margin here

            // Generate the QR code bit matrix
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            // Create the QR code bitmap
            int qrWidth = bitMatrix.getWidth();
            int qrHeight = bitMatrix.getHeight();
            Bitmap qrCodeBitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);

            // Fill pixels based on the bit matrix
            for (int x = 0; x < qrWidth; x++) {
                for (int y = 0; y < qrHeight; y++) {
                    // Setting pixels one by one is slow, which is one reason this work is done off
                    // the UI thread.
                    qrCodeBitmap.setPixel(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }

            // Add the FC logo at the center
            Bitmap fcLogo = BitmapFactory.decodeResource(getResources(), R.drawable.fc_logo_qr);
            int logoWidth = fcLogo.getWidth();
            int logoHeight = fcLogo.getHeight();
            // The logo is centred using the requested width and height, not the matrix size; the
            // two are equal only when the encoder returned exactly the requested dimensions.
            int logoX = (width - logoWidth) / 2;
            int logoY = (height - logoHeight) / 2;

            Canvas canvas = new Canvas(qrCodeBitmap);
            canvas.drawBitmap(fcLogo, logoX, logoY, null);

            // Return the final QR code bitmap
            return qrCodeBitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void getSerialInfo() {
        // No request is queued once the activity is finishing or destroyed, so a late retry cannot
        // touch released views.
        if (!isFinishing() && !isDestroyed()) {
            executor.execute(this::fetchSerialInfo);
        }
    }

    private void fetchSerialInfo() {
        // checkStatus is cleared before each request, so a 10 added after a previous failure does
        // not linger.
        checkStatus.clear();
        RequestQueue queue = MyRequestQueueSingleton.getInstance(this).getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, assignUrl,
                this::onSerialResponse,
                this::postSerialInfoError) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-App-Identifier", "YOUR_APP_IDENTIFIER");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("isCard", String.valueOf(CardAssigned ? 1 : 0));
                params.put("card_id", (tag_id != null ? tag_id : "0"));
                params.put("app_lang", appLanguage);
                // A card that is already assigned is identified by tag and checksum only; a card
                // being linked sends its serial number instead and no checksum.
                params.put("serial_id", (CardAssigned ? "" : serialNumber));
                String data = serialNumber + enc_key;
                params.put("chk", (CardAssigned ? SecureStorageManager.generateSHA256Checksum(data) : ""));
                return params;
            }
        };

        int timeoutMs = 10000; // 10 seconds timeout
        // With a 10 s timeout, 12 retries and multiplier 1.0, one request can wait up to 13 × 10 s
        // = 130 s before the error listener runs.
        int maxRetries = 12; // Maximum retries
        float backoffMultiplier = 1.0f; // No exponential backoff
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(timeoutMs, maxRetries, backoffMultiplier);

        stringRequest.setRetryPolicy(retryPolicy);
        queue.add(stringRequest);
    }

    private void onSerialResponse(String response) {
        // Volley response callbacks arrive on the main thread; posting the parse through
        // runOnUiThread keeps every field and view update on that thread.
        runOnUiThread(() -> parseSerialResponse(response));
    }

    private void parseSerialResponse(String response) {
        // The response carries the encryption key, so its content is not logged
        Log.d("myapp", "Server response received");

        try {
            // Parse the JSON response from the server
            JSONObject jsonObject = new JSONObject(response);

            // A serial number already known is kept; only an empty one is filled from the
            // response.
            serialNumber = serialNumber.isEmpty() ? jsonObject.optString("serial_id", "") : serialNumber;
            enc_key = jsonObject.optString("enc_key", "");
            is_activeT = jsonObject.optInt("active", 0) == 1;
            card_name = jsonObject.optString("name", "");
            card_owner = jsonObject.optString("owner", "");
            card_phone = jsonObject.optString("phone", "");
            // An empty or absent balance is stored as "0" so later displays and arithmetic never
            // receive an empty string.
            card_balance = jsonObject.optString("balance", "0").isEmpty() ? "0" : jsonObject.optString("balance", "0");
            is_error = jsonObject.optString("error", "");
            isPIN = jsonObject.optInt("isPIN", 0) == 1;
            card_max_price = jsonObject.optString("max_price", "");
            // A missing lock_user defaults to 1.
            card_lock = jsonObject.optInt("lock_user", 1);
            systemCurrency = jsonObject.optString("sys_cur", "");
            fc_pos_fee = jsonObject.optString("fee_pos", "");

            // No error reported: set up the card
            if (is_error.isEmpty()) {

                // The value "renew" means the card is already stored, so its key is read back by
                // currentCard index instead of a new slot being written.
                if (enc_key.equals("renew")) {
                    // Load encryption key for current card
                    enc_key = SecureStorageManager.getEncKey(this, currentCard);
                } else {
                    // New card setup initialization
                    SecureStorageManager.storeSerialNumber(this, serialNumber, enc_key, cardCount + 1);
                    SecureStorageManager.storeTagID(this, tag_id, enc_key, cardCount + 1);
                    SecureStorageManager.storeEncKey(this, enc_key, cardCount + 1);
                    CardAssigned = true;
                    currentCard = ++cardCount;
                    // The device subscribes to a messaging topic named after the tag so that
                    // messages for this card reach it; the result is only logged.
                    FirebaseMessaging.getInstance().subscribeToTopic(tag_id)
                            .addOnCompleteListener(task -> {
                                String subscriptionMessage = task.isSuccessful()
                                        ? ("Subscribed : " + tag_id)
                                        : ("Subscription : " + tag_id + " failed");
                                Log.d(TAG, subscriptionMessage);
                            });
                }

                // The page setup routines run only once; on later card switches the menu already
                // exists and only its data is refreshed.
                if (!isBottomMenu) {
                    init_Home();
                    init_Pay_Send();
                    init_SendtoTag();
                    init_Receive();
                    init_Receive_POS();
                    init_Settings();
                }

                infoMess.setVisibility(View.GONE);
                GetCard.setVisibility(View.GONE);
                Choose_Card.setVisibility(View.GONE);
                Welcome_scr.setText(card_owner);
                Home.setVisibility(View.VISIBLE);

                // A card with a PIN goes to PIN entry first, and the menu is shown only after
                // that.
                if (isPIN) {
                    enterPIN(5);
                } else if (!isBottomMenu) {
                    setupBottomMenu();
                } else {
                    bottomMenu.setVisibility(View.VISIBLE);
                    bottomMenu.setEnabled(true);
                    viewPager.setUserInputEnabled(true);
                    getCardActivity();
                    getApprovals();
                    updateRecyclerView();
                    Update_Settings();
                }

                // The last used card is remembered only after a successful response.
                SecureStorageManager.storeLastUsedCard(this, currentCard);
                retryHandler.removeCallbacks(serialInfoRetry);

            } else {
                // On a server error the card is marked inactive, the message is kept for display,
                // status 10 is recorded, and the user is sent back to card selection.
                is_activeT = false;
                LinkError = is_error;
                checkStatus.add(10);
                ChooseCard();
            }

            // The status display is refreshed on both the success and the error path. A reply that
            // is not JSON is handled as a failed request.
            updateTermStatus();

        } catch (JSONException e) {
            e.printStackTrace();
            showSerialInfoError(new VolleyError(e));
        }
    }

    // serial number info error handling START
    private void postSerialInfoError(VolleyError error ) {
        // Volley error callbacks are passed to the UI thread because the handler changes views and
        // shows a Toast.
        runOnUiThread(() -> showSerialInfoError(error));
    }

    private void showSerialInfoError(VolleyError error) {
        Log.e("myapp", "Error: " + error.toString());
        is_activeT = false;
        // Code 2 is queued before updateTermStatus, which reports it and then clears the list.
        checkStatus.add(2);
        updateTermStatus();
        infoMess.setVisibility(VISIBLE);
        GetCard.setVisibility(VISIBLE);
        Toast.makeText(this, getString(R.string.comm_error), Toast.LENGTH_LONG).show();
        // The check keeps at most one retry pending. Repeated errors within the 30-second window
        // do not stack extra lookups.
        if (!retryHandler.hasCallbacks(serialInfoRetry)) {
            retryHandler.postDelayed(serialInfoRetry, 30000); // retry after 30 seconds
        }
    }
   // serial number info error handling END


   // NFC emulation section START
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);

        // Tag intents are only handled while no card is assigned or while the card-tag field is
        // being filled. Otherwise a tap on an assigned device is ignored.
        if (intent != null && (!CardAssigned || readCard)) {
         try {
             processIntent(intent);
         } catch (InterruptedException e) {
                throw new RuntimeException(e);
         }
        }

     // Check if the intent has the type and status extras
     if (intent != null && intent.getExtras() != null) {
         // Intents that carry both "type" and "status" extras are routed to the notification
         // handler. This check is separate from the NFC handling above.
         if (intent.getExtras().containsKey("type") && intent.getExtras().containsKey("status")) {
             newNotification(intent);
         }
     }
    }

    @SuppressLint("SetTextI18n")
    private void processIntent(Intent intent) throws InterruptedException {
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
         Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
         if (tag != null) {
          String serialNumber_temp = bytesToHexString(tag.getId());
          String readTagID = readNfcTag(tag);
          // A scanned tag replaces the stored serial and tag ID and triggers a server lookup. This
          // only happens while the NFC prompt is showing and no card is assigned yet.
          if (NFCcode.getVisibility() == VISIBLE && !CardAssigned )
          {
           infoMess.setVisibility(GONE);
           tag_id = readTagID;
           serialNumber = serialNumber_temp;
           getSerialInfo();
          }
          // In card-tag input mode, only the NDEF ID is copied into the field. If the tag had no
          // readable NDEF record, the field is left as it was.
          if ( readCard && readTagID != null )
           input_card_tag.setText(readTagID);

          Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
          if (v != null && v.hasVibrator()) { v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)); }
         }
         else Log.d("NFC tag is null", "");
        }
    }

    private String readNfcTag(Tag tag) {
        String readResult = null;
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            try {
                ndef.connect();
                NdefMessage ndefMessage = ndef.getNdefMessage();
                NdefRecord[] ndefRecords = ndefMessage.getRecords();
                if (ndefRecords.length > 0) {
                    NdefRecord record = ndefRecords[0];
                    String payload = new String(record.getPayload(), StandardCharsets.UTF_8);
                    // The payload is "id|amount". The part before the first '|' is the tag ID, and
                    // the part after it, when present, prefills the amount. Without a '|' the
                    // amount defaults to "1". For example, "ABC1234567|25" gives ID "ABC1234567"
                    // and amount "25", and "ABC1234567" alone gives amount "1".
                    readResult = payload.split("\\|")[0];
                    // The payload is split again here, so the ID and the amount both come from the
                    // same '|' separation.
                    String amount = payload.split("\\|").length > 1 ? payload.split("\\|")[1] : "1";
                    // An empty amount after the '|' (as in "ABC123|") leaves the amount field
                    // unchanged.
                    if (!amount.isEmpty()) {
                        input_amount.setText(amount);
                    }
                    // Only the last six characters of the ID are kept, so "ABC1234567" becomes
                    // "234567". IDs of six characters or fewer are left unchanged.
                    if (readResult.length() > 6)
                        readResult = readResult.substring(Math.max(0, readResult.length() - 6));
                   }
                // A failed read still returns whatever readResult held at that point, possibly
                // null. The connection is closed either way.
            } catch (Exception e) {
                     Log.e("NFC Read Error", Log.getStackTraceString(e));
            } finally {
                try { ndef.close(); } catch (Exception e) { Log.e("NFC Read Error", Log.getStackTraceString(e)); }
            }
        }
        else {
            Log.d("NFC", "Ndef is null. The tag might not be NDEF-formatted.");
        }
        return readResult;
    }

    /**
     * Each byte becomes two uppercase hex digits, negative bytes included. For example, {0x04,
     * (byte) 0xA1} gives "04A1". An empty ID gives "".
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            hexString.append(String.format("%02X", b));
        }
        return hexString.toString();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isQRIcon2Clicked) {
         isQRIcon2Clicked = false;
         qrCodeScannerManager.stopQRCodeScanner();
         btnPaySend.setVisibility(VISIBLE);
        }
        if (isQRIconClicked) {
         isQRIconClicked = false;
         qrCodeScannerManager.stopQRCodeScanner();
         btnPaySend1.setVisibility(VISIBLE);
        }
        // The pause moment is recorded so onResume can measure how long the app was in the
        // background.
        pauseTime = System.currentTimeMillis();
        if (nfcAdapter != null && nfcAdapter.isEnabled())
         nfcAdapter.disableForegroundDispatch(this);

        // The receiver registered in every onResume is unregistered here. This keeps registrations
        // paired and avoids leaking old receivers.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enable NFC read
        if (this.nfcAdapter != null  && (NFCcode.getVisibility() == VISIBLE || input_card_tag.hasFocus()))
        {
            if (!nfcAdapter.isEnabled())
             showNFCEnableDialog();

            updateTermStatus();

            startNFCread();
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { stopNfcEmulation(); }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("NDEF_MESSAGE_READ"));
        // A PIN is required again if the app was paused for more than 30 seconds and a PIN is set.
        // The user then gets 5 attempts. A pauseTime of 0 means no pause was recorded, for example
        // on the first resume.
        if (pauseTime != 0 && System.currentTimeMillis() - pauseTime > 30000 && isPIN)
         enterPIN(5);
        // The timestamp is reset so the same pause cannot trigger the PIN prompt twice.
        pauseTime = 0;
    }
    public void startNFCread()
    {
     if (this.nfcAdapter != null )
     {
      PendingIntent pendingIntent;
      // FLAG_MUTABLE is needed because the NFC system fills the tag extras into this intent.
      // SINGLE_TOP delivers the tap to onNewIntent of this running activity instead of starting a
      // new one.
      pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      IntentFilter ndefDetected = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
      try {
       ndefDetected.addDataType("*/*");
      } catch (IntentFilter.MalformedMimeTypeException e) {
       throw new RuntimeException("fail", e);
      }
      IntentFilter[] intentFiltersArray = new IntentFilter[]{ndefDetected};
      // Foreground dispatch is switched on here and switched off in onPause, so tags reach this
      // activity only while it is in front.
      nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, null);
     }
    }
   // NFC emulation section END

    @Override
    protected void onDestroy() {
        super.onDestroy();
        qrCodeScannerManager.onDestroy();
        // The pending retry is removed so it cannot fire after the activity is gone.
        retryHandler.removeCallbacks(serialInfoRetry);
        // The static pager is let go, so it does not keep this destroyed activity alive.
        if (viewPager == findViewById(R.id.viewPager)) viewPager = null;
    }

   //check network possibility START
   public boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (connectivityManager != null) {
     // Get the active network
     Network network = connectivityManager.getActiveNetwork();
     if (network != null) {
      // Get network capabilities for the active network
      NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
      // Only Wi-Fi, cellular or Ethernet counts as connected. Other transports, or no capabilities
      // at all, return false.
      return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
     }
    }
    return false;
   }
   //check network possibility STOP

   protected void updateTermStatus() {
    // Update NFC status
    isNFCEnabled = nfcAdapter != null && nfcAdapter.isEnabled();
    // This is empty when NFC is on, so only a disabled state adds text.
    final String nfcStatus = isNFCEnabled ? "" : "<span style='color:red'>" + getString(R.string.status_disabled) + " </span>";

    // Update Active status
    final String isActiveStatus = is_activeT ? "<span style='color:lime'>" + getString(R.string.status_enabled) + "</span>" : "<span style='color:red'>" + getString(R.string.status_disabled) + "</span>";

    // Update connection status
    if (!isNetworkOK)
     checkStatus.add(8);

    // Update NFC enabled status
    if (!isNFCEnabled)
     checkStatus.add(9);

    // Process error messages
    if (LinkError.startsWith("ERR - "))
     LinkError = LinkError.substring(6);

    if (!LinkError.isEmpty())
     LinkStatus.setText(Html.fromHtml("<br/><br/><span style='color:red'>" + LinkError + "</span><br/>", Html.FROM_HTML_MODE_COMPACT));

    // Update status report
    StringBuilder statusReport ;
     statusReport = new StringBuilder()
      .append("<div style='text-align:center'><b><u>")
      .append(getString(R.string.status_info))
      .append("</u></b></div>");

    // checkStatus may hold the same code several times, added by different callers. Each code is
    // listed once, in the order it was first added.
    Set<Integer> uniqueNumbers = new HashSet<>();
    for(Integer i : checkStatus)
    {
     // Only the first occurrence of each number is reported
     if (uniqueNumbers.add(i)) {
      String convertedText = convertNumberToText(i);
      statusReport.append("<br/><span style='color:red'>\u2717 </span>").append(convertedText);
     }
    }
    // The "ready" line appears only when no code was queued since the last update.
    if (checkStatus.isEmpty()) {
     statusReport.append("<br/><span style='color:lime'>\u2713 </span>").append(getString(R.string.status_ready));
    }
    statusReport.append("<br>");
    infoMess.setText(Html.fromHtml(statusReport.toString(), Html.FROM_HTML_MODE_COMPACT));
    infoMess.setVisibility(VISIBLE);
    // The codes are cleared after every report. Each caller must queue its codes again before the
    // next update.
    checkStatus.clear();
   }

   /**
    * Codes 1 to 10 map to their own messages, and any other number falls back to msg_err11.
    */
   private String convertNumberToText(int number) {
    // Logic to convert number to error message text
    switch(number) {
     case 1:
      return getString(R.string.msg_err1);
     case 2:
      return getString(R.string.msg_err2);
     case 3:
      return getString(R.string.msg_err3);
     case 4:
      return getString(R.string.msg_err4);
     case 5:
      return getString(R.string.msg_err5);
     case 6:
      return getString(R.string.msg_err6);
     case 7:
      return getString(R.string.msg_err7);
     case 8:
      return getString(R.string.msg_err8);
     case 9:
      return getString(R.string.msg_err9);
     case 10:
      return getString(R.string.msg_err10);
     default:
      return getString( R.string.msg_err11);
    }
   }

   private void showNFCEnableDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.alert_NFC))
      .setPositiveButton(getString( R.string.alert_yes), (dialog, id) -> {
       // User clicked Yes, go to NFC settings
       Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
       startActivity(intent);
      })
      .setNegativeButton(getString(R.string.alert_no), (dialog, id) -> {
       // When NFC is declined, the screen switches to QR linking. It swaps the icon and text and
       // selects the second tab.
       NFCcode.setVisibility(GONE);
       Glide.with(this).load(R.drawable.qr_code).into(QRcode);
       String qr_text = getString(R.string.qr_text);
       LinkStatus.setText(Html.fromHtml(qr_text, Html.FROM_HTML_MODE_COMPACT));
       QRcode.setVisibility(VISIBLE);
       QRcode.setOnClickListener(view -> {
        startQRCodeScanner(1);
       });
       Objects.requireNonNull(tabLayoutLink.getTabAt(1)).select();
      });
    // Create the AlertDialog object and show it
    builder.setCancelable(false);
    builder.create().show();
   }

   private void PririroAppsInstalledDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.Pririro_apps))
      .setPositiveButton("OK", (dialog, id) -> dialog.dismiss());
    // Create the AlertDialog object and show it
    builder.setCancelable(false);
    builder.create().show();
   }

    //enter the new PIN
    @SuppressLint("SetTextI18n")
    private void enterPIN(int attempts) {
        // enterPIN(0) is used to confirm a settings change. A positive count is the unlock flow
        // with that many tries.
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        PIN_input.setVisibility(VISIBLE); // Make the PIN_input view visible
        otpView.requestFocus();
        imm.showSoftInput(otpView, InputMethodManager.SHOW_IMPLICIT);

        otpView.setOtpCompletionListener(otp -> {
            PIN_entered = otp;
            // The field is cleared before the server check, so the next attempt starts from empty.
            otpView.setText(""); // Properly clear the OTP input field
            imm.hideSoftInputFromWindow(otpView.getWindowToken(), 0);
            checkPIN(attempts, success -> {
                if (success) {
                        // On success, the unlock flow opens the menu and the settings flow saves
                        // settings with false.
                        if  (attempts>0) setupBottomMenu(); else saveSettings(false);
                } else {
                        // Only the settings flow (attempts 0) reaches this branch. The counter is
                        // reset, and the switch returns to the stored PIN state.
                        incorrectAttempts = 0;
                        PIN_input.setVisibility(GONE); // Hide the PIN_input view after a failed check
                        PINswitch.setChecked(isPIN);
                        if (MenuSettings.getVisibility() == VISIBLE)
                            Toast.makeText(this, R.string.bad_pin, Toast.LENGTH_LONG).show();
                    }
            });
        });
    }

    private void checkPIN(int attempts, CheckPINCallback callback) {
     //check the PIN
     executor.submit(() -> {
      MyRequestQueueSingleton.getInstance(this).getRequestQueue().add(new StringRequest(Request.Method.POST, checkPINUrl, response -> {
        try {
         JSONObject json = new JSONObject(response);
         is_error = json.optString("error", "");
         okPIN = json.optInt("okPIN", 0) == 1;
         runOnUiThread(() -> {
          if (!okPIN) {
           incorrectAttempts++;
           // Once the count reaches the limit in the unlock flow, input is disabled and the only
           // way out is closing the app. With 5 attempts, the fifth wrong PIN locks it.
           if (incorrectAttempts >= attempts && attempts>0) {
            otpView.setEnabled(false); // Disable input
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(otpView.getWindowToken(), 0); // hide keyboard
            pin_text.setText(getString(R.string.pin_incP_msg1) + attempts + getString(R.string.pin_incP_msg2));
            closeButton.setVisibility(VISIBLE);
            closeButton.setOnClickListener(view -> {
             // Close the application properly
             finishAffinity();
            });
           } 
           else {
            pin_text.setText(is_error + getString(R.string.pin_enterP));
            // The unlock flow reopens the PIN entry for another try. The settings flow reports
            // failure right away instead.
            if (attempts>0) 
             enterPIN(attempts); // Allow another attempt if the incorrect attempts are under the limit
            else
            { callback.onResult(false);}         }
           }
          else {
           // The wrong-attempt counter resets on a correct PIN, so the limit counts consecutive
           // failures.
           incorrectAttempts = 0;
           pin_text.setText(getString(R.string.pin_correctP));
           PIN_input.setVisibility(GONE); // Hide the PIN_input view after successful check
           callback.onResult(true); // Call the callback with success
          }
         });
        } catch (JSONException e) {
         // A reply that is not JSON is shown as a communication error, as the error listener does
         e.printStackTrace();
         pin_text.setText(getString(R.string.comm_error));
         closeButton.setVisibility(VISIBLE);
         closeButton.setOnClickListener(view -> finish());
        }
       }, error -> {
        Log.e("myapp", "Error: " + error.toString());
        pin_text.setText(getString(R.string.comm_error));
        closeButton.setVisibility(VISIBLE);
        closeButton.setOnClickListener(view -> {
         // Close the application properly
         finish();
        });
       }) {
         // The checksum is computed when the request object is built, from serialNumber followed
         // by enc_key at that moment.
         final String final_check = serialNumber + enc_key;
         final String checksum = SecureStorageManager.generateSHA256Checksum(final_check);
       @Override
        public Map<String, String> getHeaders() {
         Map<String, String> headers = new HashMap<>();
         headers.put("X-App-Identifier", "YOUR_APP_IDENTIFIER");
         return headers;
        }
         @Override
         protected Map<String, String> getParams() {
          final Map<String, String> params = new HashMap<>();
          params.put("card_id", tag_id);
          params.put("chk", checksum);
          params.put("app_lang", appLanguage);
          // The PIN is sent encrypted, then URL-encoded; the field keeps the plain PIN, so a body
          // built again (a retry) encrypts it once. An empty PIN sends no PIN parameter.
          if ( !PIN_entered.isEmpty() ) {
           String encryptedPIN = SecureStorageManager.encryptString(PIN_entered,enc_key);  //encrypt PIN
           try {
            params.put("PIN", URLEncoder.encode(encryptedPIN, "UTF-8"));
           } catch (UnsupportedEncodingException e) {
                 throw new RuntimeException(e);
           }
          }
          return params;
         }
        });
     });
    }

    @SuppressLint("SetTextI18n")
    private void updateTexts()
     {
      HelloTxt.setText(getString(R.string.home_Welcome) + " " + card_name + "!");
      String status_card = getString(R.string.home_Active);
      String htmlCardNumber = getString(R.string.home_Card) + " <b>" + tag_id + "&nbsp;&nbsp;</b>";
      card_number.setText(Html.fromHtml(htmlCardNumber, Html.FROM_HTML_MODE_COMPACT));
      final String status_code;
      if (is_activeT) {
       status_code = getString(R.string.home_Status) + " <big><span style='color: lime;'>\u2B24</span></big>";
      } else {
       status_code = getString(R.string.home_Status) + " <big><span style='color: red;'>\u2B24</span></big>";
       status_card = getString(R.string.home_Disabled);
      }
      // card_lock 0 shows an open lock and the Public label. Any other value shows a closed lock
      // and Private.
      final String status_r = status_code + " <big>" + (card_lock==0 ? "\uD83D\uDD13" : "\uD83D\uDD12") + "</big>";
      final String status_status_toolTip = status_card + ", " + (card_lock == 0 ? getString(R.string.home_Public) : getString(R.string.home_Private));
      card_status.setText(Html.fromHtml(status_r, Html.FROM_HTML_MODE_COMPACT));
      card_status.setTooltipText(status_status_toolTip);

      // Commas are turned into dots so that parseDouble accepts balances written like "12,5".
      card_balance = card_balance.replace(",",".");
      double amount = Double.parseDouble(card_balance);
      // "%.2f" uses the default locale and can give "12,50". The replace below turns it back into
      // "12.50".
      formattedBalance = String.format("%.2f", amount); // we make 2 digits after decimal point
      formattedBalance = formattedBalance.replace(",",".");

      final String card_balance_str = "&nbsp;<b>" + getString(R.string.home_Balance) + "</b><br/><big><big><big><big>" +formattedBalance + "</big></big></big> " + systemCurrency + "</big>";
      Balance_text.setText(Html.fromHtml(card_balance_str, Html.FROM_HTML_MODE_COMPACT));

      card_balance = card_balance.replace(",",".");
      // The maximum amount is the card balance itself, so "12,5" sets the maximum to 12.5.
      maxAmount = Double.parseDouble(card_balance);

      input_amount_Layout.setHint(String.format("Min: %.2f, Max: %.2f",minAmount,maxAmount));
     }

    private void init_Home() {
        updateTexts();

        TabLayout.Tab tabFilterAll = tabLayout.getTabAt(0);
        if (tabFilterAll != null) {
            tabFilterAll.select();
            tabFilterAll.view.setOnClickListener(v -> {
                onShowActivity(-1);
            });
        }

        TabLayout.Tab tabFilterIN = tabLayout.getTabAt(1);
        if (tabFilterIN != null) {
            tabFilterIN.select();
            // Direction 0 is money received and 1 money sent (see TransactionsAdapter), so "In"
            // shows 0 and "Out" shows 1.
            tabFilterIN.view.setOnClickListener(v -> {
                onShowActivity(0);
            });
        }

        TabLayout.Tab tabFilterOUT = tabLayout.getTabAt(2);
        if (tabFilterOUT != null) {
            tabFilterOUT.select();
            tabFilterOUT.view.setOnClickListener(v -> {
                onShowActivity(1);
            });
        }

        tabLayout.selectTab(tabFilterAll);
        Home.setVisibility(View.VISIBLE);

        Home_swipeRefresh.setOnRefreshListener(() -> {
            getCardActivity();
            tabLayout.selectTab(tabFilterAll);
        });

        // Add a scroll listener to the RecyclerView
        Transactions.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int maxScroll = recyclerView.computeVerticalScrollRange();
                int currentScroll = recyclerView.computeVerticalScrollOffset();

                // Calcualte the scroll progress
                float scrollProgressH = (float) currentScroll / maxScroll * 2;

                // Update the RelativeLayout height
                int newHeaderHeight = (int) (initialHeaderHeight * (1 - scrollProgressH));
                int newHelloHeight = (int) (initialHelloHeight * (1 - scrollProgressH));

                // Calcualte the minimum Header height : 220
                newHeaderHeight = Math.max(newHeaderHeight, minHeaderHeight);

                int finalNewHeaderHeight = newHeaderHeight;
                int finalNewHelloHeight = Math.max(newHelloHeight, minHelloHeight);

                handler.post(() -> {
                    boolean evalTextColor = finalNewHelloHeight <= minHelloHide;
                    adjustTextColor(evalTextColor);
                    String txt;
                    if (finalNewHeaderHeight <= minBalanceHide) {
                        txt = "<big><big><big>" + formattedBalance + "</big> " + systemCurrency + "</big>";
                    } else {
                        txt = "&nbsp;<b>" + getString(R.string.home_Balance)
                                + "</b><br/><big><big><big><big>" + formattedBalance + "</big></big> "
                                + systemCurrency + "</big>";
                    }

                    Balance_text.setText(Html.fromHtml(txt, Html.FROM_HTML_MODE_COMPACT));

                    // Adjust header height
                    ViewGroup.LayoutParams layoutParams = rl_Header.getLayoutParams();
                    layoutParams.height = finalNewHeaderHeight;
                    rl_Header.setLayoutParams(layoutParams);

                    // Adjust texthello height
                    ViewGroup.LayoutParams params = HelloTxt.getLayoutParams();
                    params.height = finalNewHelloHeight;
                    HelloTxt.setLayoutParams(params);
                });
            }
        });
    }

    private void adjustTextColor(boolean evalTextColor) {

        int currentTextColor = HelloTxt.getCurrentTextColor();
        int red = Color.red(currentTextColor);
        int green = Color.green(currentTextColor);
        int blue = Color.blue(currentTextColor);
        int newRed, newGreen, newBlue;
        if (evalTextColor) {
            newRed = red + (255 - red) / 5;
            newGreen = green + (255 - green) / 5;
            newBlue = blue + (255 - blue) / 5;
        } else {
            newRed = red - red / 5;
            newGreen = green - green / 5;
            newBlue = blue - blue / 5;
        }
        int newColor = Color.rgb(newRed, newGreen, newBlue);
        HelloTxt.setTextColor(newColor);
    }

    private void onShowActivity(int tab) {
        if (adapterT != null) adapterT.filterTransactions(tab);
    }

    private void onShowPaySend(int tab) {
        if (tab == 1) {
            PaySend_tabmenu2.setVisibility(View.GONE);
            PaySend_tabmenu1.setVisibility(View.VISIBLE);
            current_Help = 1;
        }
        if (tab == 2) {
            PaySend_tabmenu1.setVisibility(View.GONE);
            PaySend_tabmenu2.setVisibility(View.VISIBLE);
            current_Help = 11;
        }

    }

    private void onShowPOS(int tab) {
        if (tab == 1) {
            Receive_tabmenu2.setVisibility(View.GONE);
            Receive_tabmenu1.setVisibility(View.VISIBLE);
            current_Help = 2;
        }
        if (tab == 2) {
            Receive_tabmenu1.setVisibility(View.GONE);
            Receive_tabmenu2.setVisibility(View.VISIBLE);
            current_Help = 12;
        }

    }

    private void Update_Settings() {

        editName.setText(card_name.isEmpty() ? "" : card_name);
        editPhone.setText(card_phone.isEmpty() ? "" : card_phone);
        editMaxAmount.setText(card_max_price.isEmpty() ? "" : card_max_price + " " + systemCurrency);

        isNewPIN = isPIN;

        PINswitch.setChecked(isNewPIN);
        editPIN.setEnabled(isNewPIN);

        PINswitch.setOnCheckedChangeListener(null);
        PINswitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isNewPIN = isChecked;
            btnSaveSettings.setEnabled(true);
            if (!isNewPIN) {
                editPIN.setText("");
            }
            editPIN.setEnabled(isNewPIN);
        });

        own_card_tag.setText(tag_id);

        btnSaveSettings.setOnClickListener(null);
        btnSaveSettings.setOnClickListener(v -> {
            if (checkSettings()) {
                if (isPIN) {
                    okPIN = false;
                    pin_text.setText(R.string.enter_PIN);
                    enterPIN(0);
                } else {
                    saveSettings(false);
                }
            }
        });
    }

    private void init_Settings() {
        Update_Settings();

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // This method is called to notify you that, within s,
                // the count characters beginning at start are about to be replaced by new text with length after.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This method is called to notify you that, within s,
                // the count characters beginning at start have just replaced old text that had length before.
                btnSaveSettings.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This method is called to notify you that, somewhere within s,
                // the text has been changed.
            }
        };

        // Restore empty fields on focus loss and add a TextWatcher to each EditText
        editName.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && editName.getText().toString().isEmpty()) {
                editName.setText(card_name);
            }
        });
        editPhone.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && editPhone.getText().toString().isEmpty()) {
                editPhone.setText(card_phone);
            }
        });
        editMaxAmount.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && editMaxAmount.getText().toString().isEmpty()) {
                editMaxAmount.setText(card_max_price + " " + systemCurrency);
            }
        });
        editName.addTextChangedListener(textWatcher);
        editPhone.addTextChangedListener(textWatcher);
        editMaxAmount.addTextChangedListener(textWatcher);
        editPIN.addTextChangedListener(textWatcher);

        editName.setSingleLine();
        editPhone.setSingleLine();
        editMaxAmount.setSingleLine();
        editPIN.setSingleLine();

        LS_logo.setOnClickListener(v -> {
            Intent Pririro_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-site.example"));
            startActivity(Pririro_intent);
        });

        FC_logo.setOnClickListener(v -> {
            Intent FC_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.cardbrand.example"));
            startActivity(FC_intent);
        });

        unlink_card.setOnClickListener(v -> ConfirmUnlink());

        Drawable eye_closed = ContextCompat.getDrawable(this, R.drawable.ic_eye_closed);
        Drawable eye_opened = ContextCompat.getDrawable(this, R.drawable.ic_eye);
        editPIN.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, eye_closed, null);

        editPIN.setOnClickListener(v -> {
            Drawable currentDrawable;
            // Right drawable of the PIN field
            if (editPIN.getCompoundDrawables()[2] != null) {
                Drawable rightDrawable = editPIN.getCompoundDrawables()[2];
            }

            // Toggle through drawables
            if (editPIN.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
                editPIN.setInputType(InputType.TYPE_CLASS_NUMBER);
                currentDrawable = eye_opened;
            } else {
                editPIN.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                currentDrawable = eye_closed;
            }

            // Set the new drawable
            editPIN.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, currentDrawable, null);
            // Move the cursor to the end
            editPIN.setSelection(editPIN.getText().length());
        });
    }


    private boolean checkSettings() {
        String sName = editName.getText().toString().trim();
        String sPhone = editPhone.getText().toString().trim();
        String sMaxAmount = editMaxAmount.getText().toString().trim();
        String sPIN = editPIN.getText().toString().trim();
        boolean bPINs = PINswitch.isChecked();
        String sMaxAmountClean = sMaxAmount.replace(",", ".").replace(systemCurrency, "");
        if (sName.isEmpty()) {
            editName.setError(getString(R.string.check_name_err));
            return false;
        }
        if (sPhone.isEmpty() || !sPhone.matches("\\+\\d{1,3}\\d{6,12}")) {
            editPhone.setError(getString(R.string.check_phone_err));
            return false;
        }
        boolean maxInvalid;
        try {
            maxInvalid = sMaxAmountClean.isEmpty() || Double.parseDouble(sMaxAmountClean) < 0 || Double.parseDouble(sMaxAmountClean) > Double.parseDouble(card_balance);
        } catch (NumberFormatException e) {
            maxInvalid = true;
        }
        if (maxInvalid) {
            editMaxAmount.setError(getString(R.string.check_max_err) + card_balance);
            return false;
        }
        if (!sPIN.isEmpty() && sPIN.length() != 4) {
            editPIN.setError(getString(R.string.check_pin_err));
            return false;
        }
        if (sPIN.isEmpty() && bPINs && !isNewPIN.equals(isPIN)) {
            editPIN.setError(getString(R.string.check_pin_err));
            return false;
        }
        return true;
    }

    private void saveSettings(boolean is_unLink) {
        final String sName = editName.getText().toString().trim();
        final String sPhone = editPhone.getText().toString().trim();
        final String sMaxAmount = editMaxAmount.getText().toString().trim();
        PIN_entered = editPIN.getText().toString().trim();
        final boolean bPINs = PINswitch.isChecked();

        if (!PIN_entered.isEmpty()) {
            PINswitch.setChecked(true);
            isNewPIN = true;
        } else {
            PINswitch.setChecked(isNewPIN);
            isPIN = isNewPIN;
        }

        editPIN.setText("");

        executor.execute(() -> {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, edit_account_url,
                    response -> runOnUiThread(() -> {
                        Log.d("myapp", "Server response: " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String serverMsg = jsonObject.optString("error", "");
                            boolean saveSuccess = jsonObject.optInt("edit_ok", 0) == 1;

                            if (saveSuccess) {
                                btnSaveSettings.setText(getString(R.string.msg_saved));
                                btnSaveSettings.setEnabled(false);
                                btnSaveSettings.setBackgroundResource(R.drawable.edit_text_border_success);
                                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                                if (vibrator != null && vibrator.hasVibrator()) {
                                    vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                                }
                                new Handler().postDelayed(() -> {
                                    btnSaveSettings.setText(R.string.save_button_text);
                                    btnSaveSettings.setBackgroundResource(R.drawable.edit_text_border);
                                }, 3000);

                                Toast.makeText(MainActivity.this, serverMsg, Toast.LENGTH_LONG).show();
                                isPIN = bPINs;
                            } else {
                                btnSaveSettings.setText(getString(R.string.msg_saved_err));
                                btnSaveSettings.setBackgroundResource(R.drawable.edit_text_border_failed);
                                new Handler().postDelayed(() -> {
                                    btnSaveSettings.setText(R.string.save_button_text);
                                    btnSaveSettings.setBackgroundResource(R.drawable.edit_text_border);
                                }, 3000);

                                Toast.makeText(MainActivity.this, serverMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this, R.string.comm_error, Toast.LENGTH_LONG).show();
                        }
                    }), error -> runOnUiThread(() -> {
                Log.e("myapp", "Error: " + error.toString());
                Toast.makeText(MainActivity.this, R.string.comm_error, Toast.LENGTH_LONG).show();
            })) {

                private final String combinedData = serialNumber + enc_key;
                private final String chksum = SecureStorageManager.generateSHA256Checksum(combinedData);

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("X-App-Identifier", "YOUR_APP_IDENTIFIER");
                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("card_id", tag_id);
                    params.put("chk", chksum);
                    params.put("name", sName);
                    params.put("phone", sPhone);
                    params.put("max_sum", sMaxAmount);
                    params.put("app_lang", appLanguage);

                    if (!PIN_entered.isEmpty()) {
                        String encryptedPIN = SecureStorageManager.encryptString(PIN_entered, enc_key);
                        try {
                            params.put("new_PIN", URLEncoder.encode(encryptedPIN, java.nio.charset.StandardCharsets.UTF_8.toString()));
                            params.put("pin_state", "1");
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        params.put("pin_state", isNewPIN ? "1" : "0");
                    }
                    params.put("unLink", is_unLink ? "1" : "0");

                    return params;
                }
            };
            MyRequestQueueSingleton.getInstance(MainActivity.this).getRequestQueue().add(stringRequest);
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init_Receive() {

        TabLayout.Tab tabPOS_Static = tabLayout_POS.getTabAt(0);
        TabLayout.Tab tabPOS_Amount = tabLayout_POS.getTabAt(1);

        onShowPOS(1);

        if (tabPOS_Static != null && tabPOS_Amount != null) {
            // Set click listener for the static tab
            tabPOS_Static.view.setOnClickListener(v -> {
                tabPOS_Static.select();
                onShowPOS(1);
            });

            // Set click listener for the amount tab
            tabPOS_Amount.view.setOnClickListener(v -> {
                tabPOS_Amount.select();
                onShowPOS(2);

            });
            if (tabPOS_Amount.isSelected()) {
                onShowPOS(2);
            }
        }

        input_amount_Layout_R.setHint(String.format("Min: %.2f, Max: %.2f", minAmount, maxAmount_r));
        input_amount_r.setText((systemCurrency + " " + String.format("%.2f", minAmount)));
        input_amount_r.setSelection(input_amount_r.getText().length());
        myPriceInputWatcher(input_amount_r, btnReceive, systemCurrency, minAmount, maxAmount_r);

        btnReceive_send.setOnClickListener(v -> send_Money_Request());

        PaySend_img_icon_r.setOnClickListener(view -> {
            if (!isQRIcon3Clicked) {
                String txt = input_amount_r.getText().toString();
                generateQRCodeInBackground(tag_id, txt, 170, 170, PaySend_img_qr, 1);
                PaySend_img_qr.setVisibility(View.VISIBLE);
                btnReceive.setVisibility(View.GONE);
                isQRIcon3Clicked = true;

                qrReceiveHideHandler.postDelayed(() -> {
                    PaySend_img_qr.setVisibility(View.GONE);
                    btnReceive.setVisibility(View.VISIBLE);
                    isQRIcon3Clicked = false;
                }, 60000);

            } else {
                qrReceiveHideHandler.removeCallbacksAndMessages(null);
                PaySend_img_qr.setVisibility(View.GONE);
                btnReceive.setVisibility(View.VISIBLE);
                isQRIcon3Clicked = false;
            }
        });

        receive_spinner.setOnItemClickListener((parent, view, position, id) -> {
            String selection = (String) parent.getItemAtPosition(position);
            String TAG_clean = selection.substring(selection.indexOf("(") + 1, selection.indexOf(")"));
            receive_spinner.setText(TAG_clean);

            if (saved_card_tags != null) {
                for (Map<String, Object> tag : saved_card_tags) {
                    if (TAG_clean.equals(tag.get("tag"))) {
                        break;
                    }
                }
            }
        });

        receive_spinner.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                receive_spinner.showDropDown();
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        receive_spinner.setOnClickListener(v -> receive_spinner.showDropDown());

        receive_spinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This method is called to notify you that, within s,
                // the count characters beginning at start have just replaced old text that had length before.
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString().toUpperCase();

                boolean isTagInSuggestions = false;
                for (String suggestion : suggestionsListForReceive) {
                    String tagNumber = suggestion.substring(suggestion.lastIndexOf("(") + 1, suggestion.lastIndexOf(")"));
                    if (input.equals(tagNumber)) {
                        isTagInSuggestions = true;
                        break;
                    }
                }

                int textColor = isTagInSuggestions ? R.color.key_color : R.color.teal_700;
                receive_spinner.setTextColor(ContextCompat.getColor(MainActivity.this, textColor));

                btnReceive_send.setEnabled(isTagInSuggestions);
                btnReceive.setEnabled(!isTagInSuggestions && input_amount_r.getText().toString().matches(".*\\d+.*"));

            }
        });
    }

    private void init_Receive_POS(){
        // Hint and start value both use the POS limits minAmount and maxAmount_r. The field starts
        // at the minimum with the cursor at the end, after the currency prefix.
        input_amount_Layout_POS.setHint(String.format("Min: %.2f, Max: %.2f", minAmount, maxAmount_r));

        input_amount_pos.setText(systemCurrency+" "+String.format("%.2f", minAmount));
        input_amount_pos.setSelection(input_amount_pos.getText().length());

        myPriceInputWatcher(input_amount_pos,btnReceive_POS,systemCurrency,minAmount,maxAmount_r);
        btnReceive_POS.setOnClickListener(v->onPayBtnClick(false));;

        // A stored card shows the saved card row with pay, change and delete buttons. Without one,
        // only the add card button is shown.
        if (isCardStored()){
            btnReceive_POS_new.setVisibility(View.GONE);
            btnPOS_saved_layout.setVisibility(View.VISIBLE);
            String saved_info = getString(R.string.POS_option11)+" "+getStoredCardName();
            btnReceive_POS_saved.setText(saved_info);
            btnReceive_POS_saved.setOnClickListener(v -> ConfirmPaymentSavedCard());
            card_change_button.setOnClickListener(v->onAddCardBtnClick(false));
            card_cancel_button.setOnClickListener(v->ConfirmCardDelete());
        }else {
            btnPOS_saved_layout.setVisibility(View.GONE);
            btnReceive_POS_new.setVisibility(View.VISIBLE);
            btnReceive_POS_new.setOnClickListener(v->onAddCardBtnClick(true));
        }

        // The fee is added to the text already in the view. Calling this method again adds the fee
        // a second time.
        String info_text = Receive_info_POS.getText().toString()+" "+fc_pos_fee +" "+systemCurrency;
        Receive_info_POS.setText(info_text);
    }


    private void init_SendtoTag(){

        input_amount.setText(systemCurrency+" "+String.format("%.2f", minAmount));
        input_amount.setSelection(input_amount.getText().length());

        myPriceInputWatcher(input_amount,btnPaySend1,systemCurrency,minAmount,maxAmount);
        btnPaySend1.setOnClickListener(v->send_Money());
        // The same end icon starts and stops scanner mode 2. If the scanner for mode 3 is running,
        // it is stopped first, so only one scan is active at a time.
        textInputLayout.setEndIconOnClickListener(v -> {
            if (!isQRIconClicked){
                user_scannedQRtag="";
                isQRIconClicked=true;
                PaySend_Card_title.setText(R.string.pay_send_tag_info);
                if (isQRIcon2Clicked){
                    isQRIcon2Clicked=false;
                    qrCodeScannerManager.stopQRCodeScanner();
                    btnPaySend.setVisibility(View.VISIBLE);
                    btnQR_Pay.setEnabled(true);
                }
                startQRCodeScanner(2);
            }else {
                qrCodeScannerManager.stopQRCodeScanner();
                btnPaySend1.setVisibility(View.VISIBLE);
                isQRIconClicked=false;
            }
        });

        input_card_tag.setOnItemClickListener((parent, view, pos, id) -> {
            String selectedItem = (String) parent.getItemAtPosition(pos);
            // Takes the text between the first "(" and the first ")" of the chosen suggestion. An
            // item without both brackets, or with ")" before "(", throws from substring.
            String tag = selectedItem.substring(selectedItem.indexOf("(") + 1, selectedItem.indexOf(")"));

            // Set the tag name to the EditText
            input_card_tag.setText(tag);
            // The list may still be null if the saved tags have not been loaded; then only the tag
            // is filled in. Only the first entry whose "tag" matches sets the amount.
            if (saved_card_tags!=null){
                for (Map<String, Object> tagObj : saved_card_tags) {
                    if (tag.equals(tagObj.get("tag"))) {
                        String sum = (String) tagObj.get("sum");
                        // A send saves the sum without the currency prefix; the amount watcher
                        // would replace unprefixed text with the bare prefix, so it is put back.
                        input_amount.setText(systemCurrency + " " + sum.replaceFirst("^" + Pattern.quote(systemCurrency) + "\\s+", ""));
                        break;
                    }
                }
            }
        });
        input_card_tag.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                // EditText is focused
                readCard=true;
                startNFCread();
                input_card_tag.showDropDown();
            } else {
                // EditText lost focus
                readCard=false;
                // Foreground dispatch is turned off only when an adapter exists and is enabled. On
                // devices without NFC, nfcAdapter stays null.
                if ((nfcAdapter!=null) && (nfcAdapter.isEnabled())){
                    nfcAdapter.disableForegroundDispatch(this);
                }

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
        input_card_tag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keep the text uppercase and without spaces in real-time
                String upperCaseText = s.toString().replace(" ","").toUpperCase();
                // Changing the text here fires the watcher again, so it is detached while the
                // cleaned text is set and reattached after. The equality check stops the loop once
                // the text is already uppercase with no spaces.
                if (!s.toString().equals(upperCaseText)) {
                    input_card_tag.removeTextChangedListener(this); // Remove the listener before updating the text
                    input_card_tag.setText(upperCaseText);
                    input_card_tag.setSelection(upperCaseText.length()); // Set cursor at the end of text
                    input_card_tag.addTextChangedListener(this); // Add the listener back
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is detached for the whole check so that any text change made during
                // it does not call back into this method.
                input_card_tag.removeTextChangedListener(this);  // Remove to avoid recursive changes

                // A tag is checked only at exactly six characters. Any other length disables the
                // amount and pay button until a full tag is typed.
                if (s.length() == 6) {
                    String text = s.toString().toUpperCase();
                    // If the typed tag equals this user's own tag_id, no lookup is made; only the
                    // title changes.
                    if (text.equals(tag_id)){
                        PaySend_Card_title.setText(R.string.pay_send_tag_info2);
                    }else {
                        check_Card_Tag(text);
                    }
                } else {
                    btnPaySend1.setEnabled(false);
                    input_amount.setEnabled(false);
                    input_card_tag.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.teal_700));
                    PaySend_Card_title.setText(R.string.pay_send_tag_info);
                }

                // Add the text watcher again for real-time processing
                input_card_tag.addTextChangedListener(this);
            }
        });
        input_card_tag.setOnClickListener(v -> input_card_tag.showDropDown());
    }

    private void init_Pay_Send(){
        TabLayout.Tab tab1 = tabLayout1.getTabAt(0);
        TabLayout.Tab tab2 = tabLayout1.getTabAt(1);

        // Tab clicks are handled on the tab views, so selecting a tab always calls onShowPaySend,
        // even if it is already selected. If tab 2 is selected at start, its view is shown now.
        if (tab1 != null && tab2 != null) {
            tab1.view.setOnClickListener(v -> {
                tab1.select();
                onShowPaySend(1);
            });
            tab2.view.setOnClickListener(v -> {
                tab2.select();
                onShowPaySend(2);
            });
            if (tab2.isSelected()){
                onShowPaySend(2);
            }
        }

        int img1 = R.drawable.vpos_en;
        // Only "bg" gets the Bulgarian images; every other language uses the English ones.
        if (appLanguage.equals("bg")){
            img1 = R.drawable.vpos_bg;
        }
        btnVPOS_QR.setImageResource(img1);
        btnVPOS_QR.setOnClickListener(v->{
            // Starting mode 3 stops the tag scanner and hides the shown QR code. The QR pay button
            // stays disabled until this scan is switched off again.
            if (!isQRIcon2Clicked){
                user_scannedQRtag="";
                isQRIcon2Clicked=true;
                btnQR_Pay.setEnabled(false);
                if (isQRIconClicked){
                    isQRIconClicked=false;
                    qrCodeScannerManager.stopQRCodeScanner();
                    btnPaySend1.setVisibility(View.VISIBLE);
                }
                if (isQRIcon1Clicked){
                    isQRIcon1Clicked=false;
                    QRPay_img_qr.setVisibility(View.GONE);
                }
                startQRCodeScanner(3);
            }else {
                qrCodeScannerManager.stopQRCodeScanner();
                btnPaySend.setVisibility(View.VISIBLE);
                isQRIcon2Clicked=false;
                btnQR_Pay.setEnabled(true);
            }
        });

        int img2 = R.drawable.qr_pay_en;
        if (appLanguage.equals("bg")){
            img2 = R.drawable.qr_pay_bg;
        }
        btnQR_Pay.setImageResource(img2);
        btnQR_Pay.setOnClickListener(v-> {
            if (!isQRIcon1Clicked) {
                // Opening the QR code stops a running mode 3 scan. The VPOS button stays disabled
                // while the code is shown.
                if (isQRIcon2Clicked){
                    isQRIcon2Clicked=false;
                    qrCodeScannerManager.stopQRCodeScanner();
                }
                isQRIcon1Clicked=true;
                btnVPOS_QR.setEnabled(false);
                generateQRCodeInBackground(tag_id,"",170,170,QRPay_img_qr,2);
                QRPay_img_qr.setVisibility(View.VISIBLE);
                btnPaySend.setVisibility(View.GONE);

                isQRIcon1Clicked=true;
                // The QR code hides itself after 60000 ms, that is one minute, and enables
                // btnVPOS_QR again as closing it by hand does. Closing it removes the pending hide.
                qrPayHideHandler.postDelayed(() -> {
                    QRPay_img_qr.setVisibility(View.GONE);
                    btnPaySend.setVisibility(View.VISIBLE);
                    isQRIcon1Clicked=false;
                    btnVPOS_QR.setEnabled(true);
                }, 60000);
            } else {
                qrPayHideHandler.removeCallbacksAndMessages(null);
                QRPay_img_qr.setVisibility(View.GONE);
                btnPaySend.setVisibility(View.VISIBLE);
                isQRIcon1Clicked=false;
                btnVPOS_QR.setEnabled(true);
            }
        });

        PaySend_swipeRefresh.setOnRefreshListener(this::getApprovals);

    }
    @Override
    public void onApprovalConfirmed(int position) {
        // A position at or past the item count, or none (-1, a row already removed), is ignored,
        // so a stale click does nothing. The item is removed from the list before the server call.
        if (position >= 0 && position < adapterA.getItemCount()) {
            Approval item = adapterA.removeItem(position);
            manageApprovals(item.getItemID(),true,item);

        }
    }
    @Override
    public void onApprovalCancelled(int position) {
        if (position >= 0 && position < adapterA.getItemCount()) {
            Approval item = adapterA.removeItem(position);
            manageApprovals(item.getItemID(),false,item);
        }
    }
    private void emulateNFC_P(){
        executor.execute(() -> {
            Intent hostApduService = new Intent(this, MyHostApduService.class);
            // A pay session offers amount "0.00"; the receive session sends the entered amount
            // instead.
            hostApduService.putExtra("amount", "0.00");
            startService(hostApduService);
            runOnUiThread(()->{
                PaySend_Approvals_title.setVisibility(View.GONE);
                ApprovalsView.setVisibility(View.GONE);
                Glide.with(this)
                        .load(R.drawable.phone_pay_blue)
                        .into(PaySend_img);
                PaySend_img.setVisibility(View.VISIBLE);
                btnPaySend.setEnabled(false);

                 // Emulation runs for 10000 ms. onTick shows the remaining whole seconds as two
                 // digits after "0.", for example 7000 ms left shows "0.07". onFinish stops the
                 // service and restores the screen.
                 countDownTimer = new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // CountDownTimer calls back on the thread that created it, here the UI
                        // thread, so runOnUiThread runs the update straight away.
                        runOnUiThread(() -> btnPaySend.setText(String.format("0.%02d", millisUntilFinished / 1000)));
                    }
                    public void onFinish() {
                        stopService(hostApduService);
                        runOnUiThread(()->{
                            btnPaySend.setText(getString(R.string.pay_card_button));
                            btnPaySend.setEnabled(true);
                            PaySend_img.setVisibility(View.GONE);
                            PaySend_Approvals_title.setVisibility(View.VISIBLE);
                            ApprovalsView.setVisibility(View.VISIBLE);
                        });
                    }
                }.start();

                });
        });
    }

    private void emulateNFC_R(){
        executor.execute(() -> {
            Intent hostApduService = new Intent(this, MyHostApduService.class);
            // A comma decimal separator is turned into a dot, so "12,50" is passed to the service
            // as "12.50". The text still starts with the currency prefix set by the price watcher.
            String amount_r = input_amount_r.getText().toString().replace(",",".");
            hostApduService.putExtra("amount", amount_r);
            startService(hostApduService);
            runOnUiThread(()->{
                btnReceive.setEnabled(false);
                countDownTimer = new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        runOnUiThread(() -> btnReceive.setText(String.format("0.%02d", millisUntilFinished / 1000)));
                    }
                    public void onFinish() {
                        stopService(hostApduService);
                        runOnUiThread(()->{
                            btnReceive.setText(getString(R.string.beep_card_button));
                            btnReceive.setEnabled(true);
                        });
                    }
                }.start();
            });
        });
    }

    private void stopNfcEmulation(){
        executor.execute(() -> {
            // Cancelling the timer stops its onFinish from later resetting the buttons over the
            // success view. countDownTimer is null until the first emulation has started.
            if (countDownTimer!=null){
                countDownTimer.cancel();
            }
            Intent hostApduService = new Intent(this, MyHostApduService.class);
            stopService(hostApduService);
            runOnUiThread(()->{
                // Only the section that is visible shows the success state. After 3000 ms it goes
                // back to its idle text and the button is enabled again.
                if (PaySend.getVisibility()==View.VISIBLE){
                    btnPaySend.setText("");
                    PaySend_status.setText(getString(R.string.pay_card_status1));
                    btnPaySend.setBackgroundResource(R.drawable.success_pay);
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibration is used only when the device has a vibrator. VibrationEffect
                    // requires API 26 or higher.
                    if (vibrator != null && vibrator.hasVibrator()) {
                        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                    }

                    new Handler().postDelayed(() -> {
                        btnPaySend.setBackgroundResource(R.drawable.pay_blue);
                        btnPaySend.setText(getString(R.string.pay_card_button));
                        PaySend_status.setText(getString(R.string.pay_card_text));
                        btnPaySend.setEnabled(true);
                        PaySend_img.setVisibility(View.GONE);
                        PaySend_Approvals_title.setVisibility(View.VISIBLE);
                        ApprovalsView.setVisibility(View.VISIBLE);
                    }, 3000);
                }

                if (Receive.getVisibility()==View.VISIBLE){
                    btnReceive.setText("");
                    Receive_info.setText(getString(R.string.pay_card_status1));
                    btnReceive.setBackgroundResource(R.drawable.success_pay);
                    new Handler().postDelayed(() -> {
                        btnReceive.setBackgroundResource(R.drawable.pay_blue);
                        btnReceive.setText(getString(R.string.beep_card_button));
                        Receive_info.setText(getString(R.string.pay_card_text1));
                        btnReceive.setEnabled(true);
                    }, 3000);
                }
            });
        });
    }

    //Retrieve Latest Card Activity///////////////////////////////////////////////////////////////////////////////////////////
    private void getCardActivity(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        Transactions.setLayoutManager(layoutManager);
        executor.execute(() -> {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, getSalesUrl,
                    response-> runOnUiThread(() -> { // Ensure this runs on the main thread
                        // Log the response
                        Log.d("myapp", "Server response: " + response);

                        // This check runs on the raw text before any JSON parsing. Any response
                        // containing "ERR" anywhere is treated as a card error, and the home view
                        // is hidden.
                        if (response.contains("ERR")) {
                            Home.setVisibility(View.GONE);
                            infoMess.setVisibility(View.VISIBLE);
                            infoMess.setText(getString(R.string.card_err));
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray transactionsArray = jsonObject.getJSONArray("transactions");
                                // Only an "active" value of exactly 1 marks the card active, and a
                                // missing value counts as inactive. The same rule applies to
                                // isPIN.
                                is_activeT = jsonObject.optInt("active", 0) == 1;
                                card_name = jsonObject.optString("name", "");
                                card_phone = jsonObject.optString("phone", "");
                                card_balance = jsonObject.optString("balance", "0");
                                // The server may send "balance" as an empty string. Falling back
                                // to "0" keeps the later Double.parseDouble calls on card_balance
                                // from throwing.
                                if(card_balance.isEmpty()){card_balance = "0";}
                                is_error = jsonObject.optString("error", "");
                                isPIN = jsonObject.optInt("isPIN",0)==1;
                                card_max_price = jsonObject.optString("max_price", "");
                                SharedPreferences preferences = getSharedPreferences("app", MODE_PRIVATE);
                                String lastTransactionDateStr = preferences.getString("lastTransactionDate", "");
                                Date lastTransactionDate = null;
                                newTransactionsCount = 0;
                                if (!lastTransactionDateStr.isEmpty()) {lastTransactionDate = parseDateString(lastTransactionDateStr);}
                                if(transactionsArray!=null){
                                    List<Transaction> transactionList = new ArrayList<>();
                                    for (int i = 0; i < transactionsArray.length(); i++) {
                                        JSONObject transactionObject = transactionsArray.getJSONObject(i);
                                        Transaction transaction = new Transaction(
                                                transactionObject.optString("Id"),
                                                transactionObject.optString("Device"),
                                                transactionObject.optString("Tag"),
                                                transactionObject.optString("Date"),
                                                transactionObject.optDouble("Amount"),
                                                transactionObject.optInt("Direction")
                                        );
                                        transactionList.add(transaction);
                                        Date transactionDate = parseDateString(transactionObject.optString("Date"));
                                        // With no saved date, every transaction counts as new.
                                        // Otherwise a transaction counts only if its date parses
                                        // and is strictly later than the saved one.
                                        if (lastTransactionDate == null || (transactionDate != null && transactionDate.after(lastTransactionDate))) {
                                            newTransactionsCount++;
                                        }
                                    }
                                    if (!transactionList.isEmpty()) {
                                        // Retrieve the date of the most recent transaction
                                        String lastestTransactionDateStr = transactionList.get(0).getDate();
                                        //Save it as last Transactions date to show future notifications
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString("lastTransactionDate", lastestTransactionDateStr);
                                        editor.apply();
                                    }
                                    // A new adapter is built on every refresh. It receives the
                                    // current currency, serial, key and tag values, so later
                                    // changes to those fields do not reach it.
                                    adapterT = new TransactionsAdapter(transactionList,systemCurrency,serialNumber,enc_key,tag_id);
                                    Transactions.setAdapter(adapterT);
                                    BadgeDrawable badgeDrawable = bottomMenu.getOrCreateBadge(R.id.nav_transactions);
                                    badgeDrawable.setNumber(newTransactionsCount);
                                    badgeDrawable.setVisible(newTransactionsCount > 0);
                                }
                                Home_swipeRefresh.setRefreshing(false);
                                updateTexts();
                                // These heights are read after updateTexts() so they reflect the
                                // refreshed header and greeting text.
                                initialHelloHeight = HelloTxt.getHeight();
                                initialHeaderHeight = rl_Header.getHeight();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Home_swipeRefresh.setRefreshing(false);
                                Toast.makeText(this, R.string.comm_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    }),
                    error -> runOnUiThread(() -> {
                        Log.e("myapp", "Error: " + error.toString()); //see error request if crashes
                        Home_swipeRefresh.setRefreshing(false);
                        Toast.makeText(this, R.string.comm_error, Toast.LENGTH_LONG).show();
                    })) {
                // The checksum is computed once, when the request object is built on the executor
                // thread. It uses whatever serialNumber and enc_key hold at that moment, and the
                // same value is reused if Volley retries.
                final String combinedData = serialNumber + enc_key;
                final String checksum = SecureStorageManager.generateSHA256Checksum(combinedData);

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-App-Identifier", "YOUR_APP_IDENTIFIER");
                    return headers;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("card_id", tag_id);
                    params.put("chk", checksum);
                    params.put("app_lang",appLanguage);
                    return params;
                }
            };
            // Add the request to the RequestQueue
            MyRequestQueueSingleton.getInstance(MainActivity.this).getRequestQueue().add(stringRequest);
        });
    }

    /**
     * Looks up a tag on the server and updates the pay/send title with the owner's name. Amount
     * entry and the pay button are enabled only when the server reports the tag as valid.
     */
    private void check_Card_Tag(String tag_id) {
        PaySend_Card_title.setText(R.string.pay_send_tag_info1);
        executor.execute(() -> {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, check_card_tag_url,
                    response-> {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String tag_card_name = jsonObject.optString("name", "");
                            String tag_card_phone = jsonObject.optString("phone", "");
                            // This is assigned on the network callback and read inside the posted
                            // UI runnable, so the UI sees the value parsed from this response.
                            is_tag_valid = jsonObject.optInt("is_tag_ok", 0) == 1;
                            runOnUiThread(() -> {
                                if (is_tag_valid) {
                                    input_card_tag.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.key_color));
                                    String currentTitle = PaySend_Card_title.getText().toString();
                                    String baseText = getString(R.string.pay_send_tag_info);
                                    String updatedTitle;
                                    if (currentTitle.contains(baseText)) {
                                        // When the title already contains the base text,
                                        // everything after it is replaced. A second lookup then
                                        // swaps the previous name instead of appending another
                                        // one.
                                        updatedTitle = currentTitle.replaceFirst(baseText + ".*", baseText + " " + tag_card_name);
                                    } else {
                                        updatedTitle = baseText + " " + tag_card_name;
                                    }
                                    PaySend_Card_title.setText(updatedTitle);
                                    input_amount.setEnabled(true);
                                    btnPaySend1.setEnabled(true);
                                    // Here the tag is saved with the last flag set to false. After
                                    // a completed send it is saved with true.
                                    addToSavedCardTags(tag_card_name, tag_id, input_amount.getText().toString(),tag_card_phone,false);
                                } else {
                                    input_card_tag.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.teal_700));
                                    PaySend_Card_title.setText(R.string.pay_send_tag_info3);
                                    input_amount.setEnabled(false);
                                    btnPaySend1.setEnabled(false);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error-> runOnUiThread(() -> {
                        // Handle the error
                        Log.e("myapp", "Error: " + error.toString());
                        Toast.makeText(MainActivity.this, R.string.comm_error, Toast.LENGTH_LONG).show();
                    })) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-App-Identifier", "YOUR_APP_IDENTIFIER");
                    return headers;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("tag_id",tag_id);
                    return params;
                }
            };
            // Add the request to the RequestQueue
            MyRequestQueueSingleton.getInstance(MainActivity.this).getRequestQueue().add(stringRequest);
        });
    }

    /**
     * Sends a terminal payment for the given terminal, amount and order id. On success it shows a
     * status for 3000 ms and reloads the approvals.
     */
    private void send_VPOS_req(String Term_id,String Amount,String OrderID){
        executor.execute(() -> {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, send_money_url,
                    response -> {
                        // Log the response
                        Log.d("myapp", "Server response: " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String error = jsonObject.optString("error", "");
                            boolean isSendOk = jsonObject.optInt("send_ok", 0) == 1;
                            // Run UI updates on the main thread
                            runOnUiThread(() -> {
                                if (isSendOk) {
                                    // Update the UI for successful sending
                                    PaySend_status.setText(R.string.vpos_status1);
                                    // The success status is put back to the default pay text after
                                    // 3000 ms.
                                    new Handler().postDelayed(() -> {
                                        PaySend_status.setText(R.string.pay_card_text);
                                    }, 3000);
                                    PaySend_status.setText(R.string.vpos_status1);
                                    //transaction successfully done get approvals
                                    getApprovals();
                                } else {
                                    // Display a toast message with the error
                                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> runOnUiThread(() -> {
                        // Ensure this runs on the main thread
                        Log.e("myapp", "Error: " + error.toString());
                        Toast.makeText(this, R.string.comm_error, Toast.LENGTH_LONG).show();
                    })) {
                final String combinedData = serialNumber + enc_key;
                final String checksum = SecureStorageManager.generateSHA256Checksum(combinedData);
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-App-Identifier", "YOUR_APP_IDENTIFIER");
                    return headers;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // "term_req" marks this as a terminal request. The same endpoint also serves
                    // plain sends and "card_req" money requests.
                    params.put("term_req", "1");
                    params.put("card_id", tag_id);
                    params.put("term_id", Term_id);
                    params.put("amount", Amount);
                    params.put("order_id", OrderID);
                    params.put("chk", checksum);
                    params.put("app_lang",appLanguage);
                    return params;
                }
            };
            // Add the request to the RequestQueue
            MyRequestQueueSingleton.getInstance(MainActivity.this).getRequestQueue().add(stringRequest);
        });
    }

    /**
     * Sends money from this card to the tag typed in input_card_tag. The balance is adjusted
     * locally from the entered amount instead of being fetched again.
     */
    private void send_Money(){
        executor.execute(() -> {
            RequestQueue requestQueue = MyRequestQueueSingleton.getInstance(MainActivity.this).getRequestQueue();
            // Strip the currency prefix from the entered amount, defaulting to 1
            String entered_Amount = input_amount.getText().toString().replaceFirst("^" + Pattern.quote(systemCurrency) + "\\s+", "");
            String clear_Amount = entered_Amount.isEmpty() ? "1" : entered_Amount;
            StringRequest stringRequest = new StringRequest(Request.Method.POST, send_money_url,
                    response -> runOnUiThread(() -> {
                        // Log the response
                        Log.d("myapp", "Server response: " + response);
                        // Ensure this runs on the main thread
                        btnPaySend1.setEnabled(false);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String tag_card_name = jsonObject.optString("name", "");
                            String tag_card_phone = jsonObject.optString("phone", "");
                            String error = jsonObject.optString("error", "");
                            boolean isSendOk = jsonObject.optInt("send_ok", 0) == 1;
                            if (isSendOk) {
                                // The new balance is computed on the device, for example "25,00"
                                // minus "5" gives 20.00. The comma is swapped for a dot before
                                // parsing, because String.format uses the default locale and may
                                // write a comma decimal separator.
                                card_balance = String.format("%.2f", (Double.parseDouble(card_balance.replace(",",".")) - Double.parseDouble(clear_Amount)));
                                // maxAmount follows the recomputed balance, so the largest allowed
                                // amount shrinks after each send.
                                maxAmount = Double.parseDouble(card_balance.replace(",","."));
                                updateTexts();
                                btnPaySend1.setText("");
                                PaySend_Status1.setText(R.string.pay_send_success);
                                btnPaySend1.setBackgroundResource(R.drawable.success_pay);
                                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                if (vibrator != null && vibrator.hasVibrator()) {
                                    int duration = 50; // Duration in milliseconds
                                    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                                }
                                // After 3000 ms the button, status, tag field and amount go back
                                // to their defaults, with the amount reset to "1".
                                new Handler().postDelayed(() -> {
                                    btnPaySend1.setText(R.string.pay_card_button1);
                                    PaySend_Status1.setText(R.string.pay_card_text1);
                                    btnPaySend1.setBackgroundResource(R.drawable.pay_blue);
                                    btnPaySend1.setEnabled(true);
                                    input_card_tag.setText("");
                                    input_amount.setText("1");
                                }, 3000);
                                //save tag and add to autocompletetext
                                addToSavedCardTags(tag_card_name, input_card_tag.getText().toString(), clear_Amount, tag_card_phone,true);
                            } else {
                                btnPaySend1.setText("");
                                PaySend_Status1.setText(R.string.pay_send_failed);
                                btnPaySend1.setBackgroundResource(R.drawable.redcross);
                                new Handler().postDelayed(() -> {
                                    btnPaySend1.setText(R.string.pay_card_button1);
                                    // The server's error text replaces the failure status only
                                    // after the 3000 ms delay.
                                    PaySend_Status1.setText(error);
                                    btnPaySend1.setBackgroundResource(R.drawable.pay_blue);
                                    input_card_tag.setText("");
                                    input_amount.setText("1");
                                }, 3000);
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON sent nothing: the button disabled above is on
                            // again, and the error is shown as the error listener shows it
                            e.printStackTrace();
                            btnPaySend1.setEnabled(true);
                            Toast.makeText(this, R.string.comm_error, Toast.LENGTH_LONG).show();
                        }
                    }),
                    error -> runOnUiThread(() -> {
                        // Handle the error
                        Log.e("myapp", "Error: " + error.toString());
                        Toast.makeText(this, R.string.comm_error, Toast.LENGTH_LONG).show();
                    })) {
                final String combinedData = serialNumber + enc_key;
                final String checksum = SecureStorageManager.generateSHA256Checksum(combinedData);
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-App-Identifier", "YOUR_APP_IDENTIFIER");
                    return headers;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("card_id", tag_id);
                    // The tag and amount are read when Volley builds the request body, not when
                    // send_Money was called.
                    params.put("tag_id", input_card_tag.getText().toString());
                    params.put("amount", clear_Amount);
                    params.put("chk", checksum);
                    params.put("app_lang",appLanguage);
                    return params;
                }
            };
            // Add the request to the RequestQueue
            requestQueue.add(stringRequest);
        });
    }

    /**
     * Asks the owner of the tag chosen in receive_spinner to pay this card the entered amount. The
     * card balance is not changed here.
     */
    private void send_Money_Request(){
        executor.execute(() -> {
            RequestQueue requestQueue = MyRequestQueueSingleton.getInstance(MainActivity.this).getRequestQueue();
            // Strip the currency prefix from the entered amount, defaulting to 1
            String entered_Amount = input_amount_r.getText().toString().replaceFirst("^" + Pattern.quote(systemCurrency) + "\\s+", "");
            String clear_Amount = entered_Amount.isEmpty() ? "1" : entered_Amount;
            StringRequest stringRequest = new StringRequest(Request.Method.POST, send_money_url,
                    response -> runOnUiThread(() -> {
                        // Log the response
                        Log.d("myapp", "Server response: " + response);
                        // Ensure this runs on the main thread
                        btnReceive_send.setEnabled(false);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String error = jsonObject.optString("error", "");
                            boolean isSendOk = jsonObject.optInt("send_ok", 0) == 1;
                            if (isSendOk) {
                                btnReceive_send.setText(R.string.msg_request);
                                btnReceive_send.setBackgroundResource(R.drawable.edit_text_border_success);
                                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                if (vibrator != null && vibrator.hasVibrator()) {
                                    int duration = 50; // Duration in milliseconds
                                    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                                }
                                new Handler().postDelayed(() -> {
                                    btnReceive_send.setText(R.string.send_request_button);
                                    btnReceive_send.setBackgroundResource(R.drawable.edit_text_border);
                                    btnReceive_send.setEnabled(true);
                                    input_amount_r.setText("1");
                                    receive_spinner.setText("");
                                }, 3000);
                            } else {
                                btnReceive_send.setText(R.string.msg_request_err);
                                btnReceive_send.setBackgroundResource(R.drawable.edit_text_border_failed);
                                new Handler().postDelayed(() -> {
                                    btnReceive_send.setText(R.string.send_request_button);
                                    btnReceive_send.setBackgroundResource(R.drawable.edit_text_border);
                                    btnReceive_send.setEnabled(true);
                                    // The server's error is shown only after the button returns to
                                    // its normal look.
                                    Receive_info2.setText(error);
                                    input_amount_r.setText("1");
                                }, 3000);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }),
                    error -> runOnUiThread(() -> {
                        // Handle the error
                        Log.e("myapp", "Error: " + error.toString());
                        Toast.makeText(this, R.string.comm_error, Toast.LENGTH_LONG).show();
                    })) {
                final String combinedData = serialNumber + enc_key;
                final String checksum = SecureStorageManager.generateSHA256Checksum(combinedData);
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-App-Identifier", "YOUR_APP_IDENTIFIER");
                    return headers;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // "card_req" separates a money request from a plain send on the same endpoint.
                    params.put("card_req", "1");
                    params.put("card_id", tag_id);
                    params.put("tag_id", receive_spinner.getText().toString());
                    params.put("amount", clear_Amount);
                    params.put("chk", checksum);
                    params.put("app_lang",appLanguage);
                    return params;
                }
            };
            // Add the request to the RequestQueue
            requestQueue.add(stringRequest);
        });
    }

    /**
     * Accepts or declines one pending approval. This method is not wrapped in the executor; the
     * request goes straight into the shared Volley queue, and the response is handled on the UI
     * thread.
     */
    private void manageApprovals(final String itemID, final boolean buttonPressed, final Approval approval) {
        // Create a StringRequest for POST request
        StringRequest stringRequest = new StringRequest(Request.Method.POST, manage_approvals_url,
                response -> {
                    // Log the response from the server
                    Log.d("myapp", "Server response: " + response);
                    // Run on the main thread to update the UI
                    runOnUiThread(() -> {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int dataOk = jsonObject.optInt("data_ok");
                            String sum = jsonObject.optString("sum");
                            String error = jsonObject.optString("error");
                            if (dataOk == 1) {
                                // Adjust badge number
                                BadgeDrawable badgeDrawable = bottomMenu.getOrCreateBadge(R.id.nav_send);
                                // Each handled approval lowers the send badge by one, and the
                                // badge is hidden once the count reaches zero.
                                int number = badgeDrawable.getNumber()-1;
                                badgeDrawable.setNumber(number);
                                badgeDrawable.setVisible(number > 0);
                                // An empty "sum" leaves the balance alone. Otherwise the sum is
                                // subtracted locally, using the same comma-to-dot handling as in
                                // send_Money.
                                if(!sum.isEmpty()){
                                    card_balance = String.format("%.2f", (Double.parseDouble(card_balance.replace(",",".")) - Double.parseDouble(sum)));
                                    maxAmount = Double.parseDouble(card_balance.replace(",","."));
                                    updateTexts();
                                }
                                // Move the next pending approval into the adapter
                                if (!fullList.isEmpty()) {
                                    // fullList holds approvals that are not shown yet. Each
                                    // handled approval moves the next one from the front of that
                                    // list into the adapter.
                                    Approval newApproval = fullList.get(0);
                                    fullList.remove(0);
                                    adapterA.addItem(newApproval);
                                }
                                // The whole visible range is rebound so that positions stay
                                // consistent after the item was handled and another was added.
                                adapterA.notifyItemRangeChanged(0, adapterA.getItemCount());
                                // The server's "error" text is shown on success as well, so it
                                // also carries the confirmation message.
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            }
                            else{
                                // On failure the local list is not adjusted. All approvals are
                                // fetched again from the server instead.
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                                // reload all approvals from the server
                                getApprovals();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                },
                error -> {
                    runOnUiThread(() -> {
                        //log the error
                        Log.e("myapp", "Volley Error: " + error.toString()); //see error request if crashes
                        // Ensure this runs on the main thread
                        Toast.makeText(this, R.string.comm_error, Toast.LENGTH_LONG).show();
                    });
                }) {
            final String combinedData = serialNumber + enc_key;
            final String checksum = SecureStorageManager.generateSHA256Checksum(combinedData);

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-App-Identifier", "YOUR_APP_IDENTIFIER");
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("card_id", tag_id);
                params.put("chk", checksum);
                params.put("app_lang", appLanguage);
                params.put("item_id", itemID);
                params.put("confirm", buttonPressed ? "1" : "0"); // "1" for accept, "0" for decline
                return params;
            }
        };
        // Add the request to the RequestQueue
        MyRequestQueueSingleton.getInstance(MainActivity.this).getRequestQueue().add(stringRequest);
    }

    private void getApprovals() {
        RequestQueue queue = MyRequestQueueSingleton.getInstance(this).getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, manage_approvals_url,
                response -> {
                    Log.d("myapp", "Server response: " + response);

                    // Volley already delivers responses on the main thread; the runOnUiThread wrap
                    // keeps every view update below on the UI thread either way.
                    runOnUiThread(() -> {
                        try {
                            JSONObject json = new JSONObject(response);
                            int dataOk = json.optInt("data_ok");
                            String errorMessage = json.optString("error");

                            if (dataOk == 1) {
                                JSONArray approvalsArray = json.getJSONArray("approvals");

                                fullList.clear();
                                for (int i = 0; i < approvalsArray.length(); i++) {
                                    JSONObject approvalObject = approvalsArray.getJSONObject(i);
                                    String id = approvalObject.optString("id");
                                    String nameP = approvalObject.optString("name");
                                    String amount = approvalObject.optString("amount");
                                    String type = approvalObject.optString("type");
                                    String tdate = approvalObject.optString("tdate");
                                    fullList.add(new Approval(id, nameP, tdate, systemCurrency + " " + amount, type));
                                }

                                BadgeDrawable badge = bottomMenu.getOrCreateBadge(R.id.nav_send);
                                // An empty approvals array hides the list and the badge. Otherwise
                                // the badge shows the total loaded, which can be more than the
                                // four rows shown.
                                if (fullList.size() == 0) {
                                    ApprovalsView.setVisibility(View.GONE);
                                    NoApprovals.setVisibility(View.VISIBLE);
                                    badge.setVisible(false);
                                } else {
                                    NoApprovals.setVisibility(View.GONE);
                                    ApprovalsView.setVisibility(View.VISIBLE);
                                    badge.setVisible(true);
                                    badge.setNumber(fullList.size());
                                    updateRecyclerView();
                                }
                                PaySend_swipeRefresh.setRefreshing(false);
                            } else {
                                Log.e("myapp", "Error: " + errorMessage);
                                PaySend.setVisibility(View.GONE);
                                PaySend_swipeRefresh.setRefreshing(false);
                                infoMess.setVisibility(View.VISIBLE);
                                infoMess.setText(errorMessage);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            PaySend_swipeRefresh.setRefreshing(false);
                            Toast.makeText(this, R.string.comm_error, Toast.LENGTH_LONG).show();
                        }
                    });
                },
                error -> runOnUiThread(() -> {
                    Log.e("myapp", "Volley Error: " + error.toString());
                    Toast.makeText(this, R.string.comm_error, Toast.LENGTH_LONG).show();
                })) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-App-Identifier", "YOUR_APP_IDENTIFIER");
                return headers;
            }
            // These initializers run when the request object is built, so the checksum uses
            // serialNumber and enc_key as they are at that moment, not when Volley later calls
            // getParams.
            final String combinedData = serialNumber + enc_key;
            final String checksum = SecureStorageManager.generateSHA256Checksum(combinedData);

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("card_id", tag_id);
                params.put("chk", checksum);
                params.put("app_lang", appLanguage);
                return params;
            }
        };
        queue.add(stringRequest);
    }

    private void updateRecyclerView() {
        // Shows at most the first four approvals, e.g. 6 loaded gives rows 0..3. The copy is
        // needed because subList is only a view of fullList, and the following removeAll would
        // change it under the adapter.
        List<Approval> partialList = new ArrayList<>(fullList.subList(0, Math.min(4, fullList.size())));

        // Drops the shown rows from fullList, so fullList afterwards holds only the approvals not
        // yet displayed. The badge count was set from the full size before this call, so it counts
        // all loaded approvals.
        fullList.removeAll(partialList);
        adapterA = new ApprovalsAdapter(this, partialList, this);
        ApprovalsView.setLayoutManager(new LinearLayoutManager(this));
        ApprovalsView.setAdapter(adapterA);
    }

    private void addToSavedCardTags(String name, String tag, String sum, String phone, boolean need_upd_sum) {
        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
        String savedTagsJson = prefs.getString("saved_card_tags", null);
        Gson gson = new Gson();
        // Stored values are read as a list of maps. A missing key (null JSON) gives null, which is
        // handled below by starting a new list.
        List<Map<String, String>> savedTags = gson.fromJson(savedTagsJson, new TypeToken<List<Map<String, Object>>>() {}.getType());

        boolean found = false;
        if (savedTags != null) {
            for (Map<String, String> item : savedTags) {
                String name_tmp = item.get("name");
                // Cards are keyed by tag, so saving an existing tag updates that entry in place
                // instead of adding a duplicate.
                if (Objects.equals(item.get("tag"), tag)) {
                    // Match found, update fields
                    item.put("name", name);
                    item.put("phone", phone != null ? phone : "");
                    // The sum is only overwritten when asked. An empty or null sum becomes "1",
                    // both here and for new cards.
                    if (need_upd_sum)
                        item.put("sum", (sum != null && !sum.isEmpty()) ? sum : "1");
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            if (savedTags == null) {
                savedTags = new ArrayList<>();
            }

            Map<String, String> newCard = new HashMap<>();
            newCard.put("name", name);
            newCard.put("tag", tag);
            newCard.put("sum", (sum != null && !sum.isEmpty()) ? sum : "1");
            newCard.put("phone", phone != null ? phone : "");
            savedTags.add(newCard);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("saved_card_tags", gson.toJson(savedTags));
        editor.apply();

        // The suggestion lists are rebuilt from the stored cards after every save. Both lists get
        // the same "name (tag)" entries, e.g. "Shop (A12)".
        suggestionsListForSend.clear();
        suggestionsListForReceive.clear();

        if (savedTags != null) {
            for (Map<String, String> cardData : savedTags) {
                String displayName = cardData.get("name") + " (" + cardData.get("tag") + ")";
                suggestionsListForSend.add(displayName); // Show full display for free text
                suggestionsListForReceive.add(displayName);
            }
        }
        adapterTag.updateItems(suggestionsListForSend);
        adapterR.updateItems(suggestionsListForReceive);
    }

    /**
     * Keeps the field in the form "<currency> <amount>" with at most two decimals and clamps the
     * value to minActual..maxActual. The send button is also enabled or disabled from the text.
     */
    public void myPriceInputWatcher(EditText editTextPrice, Button btnEnable, String currency, double minActual, double maxActual) {
        editTextPrice.addTextChangedListener(new TextWatcher() {
            private String previousText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String currentText = s.toString();
                int currentLen = currentText.length();
                int previousLen = previousText.length();

                // Stops reprocessing when the text did not change, which happens after this
                // watcher sets the same value itself.
                if (currentText.equals(previousText)) return;

                // The watcher is detached while it calls setText, so its own edits do not trigger
                // it again. Every exit path below must re-add it, or formatting stops for good.
                editTextPrice.removeTextChangedListener(this);

                // A comma is treated as the decimal separator too, e.g. "12,5" becomes "12.5".
                String cleaned = currentText.replace(",", ".");

                // Enable or disable button
                if (cleaned.isEmpty() || cleaned.equals(currency + " ") || cleaned.equals(currency)) {
                    btnEnable.setEnabled(false);
                } else {
                    // For the main receive button, the other tab buttons are re-enabled as well.
                    // This only happens when btnReceive_send is currently disabled.
                    if (btnEnable.getId() == R.id.btnReceive){ //it is the main Send/Receive button.
                        if (!btnReceive_send.isEnabled()) {
                            btnEnable.setEnabled(true);  //enable first tabs button on return to previous screen
                        }
                        if (!btnReceive_POS.isEnabled()) {
                            btnReceive_POS.setEnabled(true); //enable second tabs button on return to previous screen
                        }
                    }
                    else{
                        btnEnable.setEnabled(true);
                    }
                }

                // Force prefix
                if (!cleaned.startsWith(currency + " ")) {
                    editTextPrice.setText(currency + " ");
                    editTextPrice.addTextChangedListener(this);
                    return;
                }

                // Remove prefix and trim spaces
                String price = cleaned.replace(currency + " ", "").trim();

                // Limit decimal to 2 digits
                int dotIndex = price.indexOf(".");
                if (dotIndex != -1) {
                    // Cuts to two decimals, e.g. "3.456" becomes "3.45". Any later dots are then
                    // removed, e.g. "1.2.3" becomes "1.23", which is three digits and gets cut
                    // only on the next edit.
                    if (price.length() > dotIndex + 3) {
                        price = price.substring(0, dotIndex + 3);
                    }

                    int secondDotIndex = price.indexOf(".", dotIndex + 1);
                    if (secondDotIndex != -1) {
                        price = price.substring(0, dotIndex + 1) + price.substring(dotIndex + 1).replace(".", "");
                    }
                }

                // Re-apply formatted value
                editTextPrice.setText(currency + " " + price);
                editTextPrice.setSelection(editTextPrice.getText().length());

                // Enforce min/max limits
                if (price.matches("^[0-9]+(\\.[0-9]{0,2})?$")) {
                    try {
                        double numericValue = Double.parseDouble(price);
                        if (numericValue < minActual) {
                            editTextPrice.setText(currency + " " + String.format("%.2f", minActual));
                            editTextPrice.setSelection(editTextPrice.getText().length());
                        } else if (numericValue > maxActual) {
                            editTextPrice.setText(currency + " " + String.format("%.2f", maxActual));
                            editTextPrice.setSelection(editTextPrice.getText().length());
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }

                editTextPrice.addTextChangedListener(this);
            }
        });
    }

    private Date parseDateString(String dateStr) {
        // Parsing uses the device locale and "yyyy-MM-dd HH:mm:ss". If the text does not match,
        // null is returned, so callers must handle null.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            return inputFormat.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }


    private void ConfirmUnlink() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_confirm_unlink, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);

        builder.setPositiveButton(R.string.alert_yes, (dialog, which) -> {
            // Unlinking saves the settings, clears the stored data for currentCard, and
            // unsubscribes from the card's push topic. It then re-reads the card count to choose
            // the next screen.
            saveSettings(true);
            SecureStorageManager.clearStoredData(this, currentCard);

            // The topic unsubscribe finishes asynchronously. Its result is only logged and does
            // not delay the screen change below.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(tag_id)
                    .addOnCompleteListener(task -> {
                        String msg = "Unsubscribed : " + tag_id;
                        if (!task.isSuccessful()) {
                            msg = "Unsubscription : " + tag_id + " failed";
                        }
                        Log.d(TAG, msg);
                    });

            cardCount = SecureStorageManager.getCardCount(this);
            // -1 marks that no card is selected until ChooseCard or CardAddUI sets one.
            currentCard = -1;
            viewPager.setCurrentItem(0,false);
            if (cardCount == 0) {
                CardAddUI();
            } else {
                ChooseCard();
            }
        });

        builder.setNegativeButton(R.string.alert_no, (dialog, which) -> dialog.dismiss());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    private void ConfirmCardDelete() { //Saved POS card in receive POS screen
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_confirm_unlink, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);


        builder.setPositiveButton(R.string.alert_yes, (dialog, which) -> {
            deleteStoredCardToken();

            btnPOS_saved_layout.setVisibility(View.GONE);
            btnReceive_POS_new.setVisibility(View.VISIBLE);

            btnReceive_POS_new.setOnClickListener(v -> {
                onAddCardBtnClick(true);
            });
        });

        builder.setNegativeButton(R.string.alert_no, (dialog, which) -> dialog.dismiss());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }



    private void ConfirmPaymentSavedCard() { //Saved POS card in receive POS screen
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_confirm_pos_payment, null);


        TextView tvMessage = dialogLayout.findViewById(R.id.dialogMessage);
        String currentText = tvMessage.getText().toString();
        // The entered amount, currency prefix included, is appended to the dialog's message text.
        String updatedText = currentText + " " + input_amount_pos.getText();
        tvMessage.setText(updatedText);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);


        builder.setPositiveButton(R.string.alert_yes, (dialog, which) -> {
            onPayBtnClick(true);

        });

        builder.setNegativeButton(R.string.alert_no, (dialog, which) -> dialog.dismiss());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    private void showHelpDialog() {
        View dialogLayout;
        LayoutInflater inflater = getLayoutInflater();
        // Picks the help layout for the current screen. Any value without its own case, including
        // 4 to 10, falls back to the generic layout.
        switch (current_Help) {
            case 0:
                dialogLayout = inflater.inflate(R.layout.help_layout_screen0, null);
                break;
            case 1:
                dialogLayout = inflater.inflate(R.layout.help_layout_screen1, null);
                break;
            case 2:
                dialogLayout = inflater.inflate(R.layout.help_layout_screen2, null);
                break;
            case 3:
                dialogLayout = inflater.inflate(R.layout.help_layout_screen3, null);
                break;
            case 11:
                dialogLayout = inflater.inflate(R.layout.help_layout_screen11, null);
                break;
            default:
                dialogLayout = inflater.inflate(R.layout.help_layout_screen, null);
                break;
        }
        Dialog dialog = new Dialog(this);
        dialog.setContentView(dialogLayout);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();
    }

    // Helper method to update locale
    private Context updateLocale(Context context, String languageCode) {
        // An empty code keeps the device locale. Otherwise the default Locale is changed
        // process-wide, not only for this context.
        if (!TextUtils.isEmpty(languageCode)) {
            Locale locale = new Locale(languageCode);
            Locale.setDefault(locale);
            Configuration config = context.getResources().getConfiguration();
            config.setLocale(locale);
            return context.createConfigurationContext(config);
        }
        return context; // Use default if no language is set
    }


    public static void saveLanguagePreference(Context context, String languageCode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("LANGUAGE_KEY", languageCode).apply();
    }

    public static String loadLanguagePreference(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        return sharedPreferences.getString("LANGUAGE_KEY", ""); // "" means use device default
    }
    public static int getMaxCards() {return MAX_CARDS;}
    public static String getSaleInfoUrl() {return sale_info_url;}
    public static String getTicketUrl() {return ticket_url;}

    public void onUserLanguageSelected(String languageCode) {
        // Save the selection
        MainActivity.saveLanguagePreference(this, languageCode);
        // The field is refreshed before recreate so it holds the new code until the activity is
        // rebuilt.
        appLanguage = languageCode; // must add current language

        // Restart the activity to apply the language
        recreate();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Apply saved language preference (default to system if none)
        String savedLanguage = loadLanguagePreference(newBase);
        // The language must be applied here, before the base context is attached, because
        // resources are resolved from this context.
        super.attachBaseContext(updateLocale(newBase, savedLanguage));
    }

    private void savePOS (String POS_amount, String trans_id) {
        // Building and queuing the request happens on the executor thread, while Volley still runs
        // its callbacks on the main thread.
        executor.submit(() -> {
            RequestQueue queue = MyRequestQueueSingleton.getInstance(this).getRequestQueue();

            StringRequest stringRequest = new StringRequest(Request.Method.POST, POS_process_url,
                    response -> {
                        Log.d("myapp", "Server response: " + response);

                        try {
                            JSONObject json = new JSONObject(response);
                            is_error = json.optString("error", "");
                            // okPOS and is_error are set from the response before the UI task
                            // runs. POS_sum is reset to "0.00" whether the payment succeeded or
                            // failed.
                            okPOS = json.optInt("okPOS", 0) == 1;

                            runOnUiThread(() -> {
                                if (okPOS) {
                                    Toast.makeText(this, R.string.pay_POS_success, Toast.LENGTH_LONG).show();
                                    POS_sum = "0.00";
                                } else {
                                    Toast.makeText(this, R.string.pay_POS_failed, Toast.LENGTH_LONG).show();
                                    POS_sum = "0.00";
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // An answer that is not JSON confirms nothing: shown as a failure.
                            Toast.makeText(this, R.string.pay_POS_failed, Toast.LENGTH_LONG).show();
                            POS_sum = "0.00";
                        }
                    },
                    error -> {
                        Log.e("myapp", "Error: " + error.toString());
                        Toast.makeText(this, R.string.comm_error, Toast.LENGTH_LONG).show();
                    }) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-App-Identifier", "YOUR_APP_IDENTIFIER");
                    return headers;
                }
                // Evaluated when the request is constructed on the executor thread, so the
                // checksum reflects the serial and key values seen by that thread at that time.
                final String combinedData = serialNumber + enc_key;
                final String checksum = SecureStorageManager.generateSHA256Checksum(combinedData);

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("card_id", tag_id);
                    params.put("chk", checksum);
                    params.put("POS_sum", POS_amount);
                    params.put("trans_id", trans_id);
                    return params;
                }
            };
            queue.add(stringRequest);
        });
    }
}
