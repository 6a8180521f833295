package com.Pririro.FC_App;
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

public class MainActivity extends AppCompatActivity implements
        ApprovalsAdapter.ApprovalListener,
        QRCodeScannerManager.QRCodeScannerResultHandler {
    private static final int MAX_CARDS = 3;
    private static final String TAG = "NFC supported";
    private static final String check_card_tag_url = "https://app.payment-host.example/check_cardTag_app.php";

    private static final String[] PRIRIRO_APP_PACKAGE_NAMES = {
            "com.example.GoPass",
    };
    static ViewPager2 viewPager;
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
    private final Boolean menu_num = false;
    private final boolean isTimerActive = false;
    private final List<Integer> checkStatus = new ArrayList<>();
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
                    if (status == 0) {
                        // The card token is saved only when the SDK returns a non-null
                        // StoredCardModel. A success status with no card model changes nothing,
                        // not even the UI.
                        StoredCardModel storedCard = (StoredCardModel) data.getParcelableExtra(MyPos.INTENT_EXTRA_STORED_CARD);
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
                    if (status == 0) {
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
}
