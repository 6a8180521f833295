package com.Pririro.FC_App;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.mukeshsolanki.OtpView;
import com.fenlalio.mobilepaymentssdk.MyPos;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Main screen of the app. It receives approval actions from the approvals list and results from
 * the QR scanner. It builds its UI state in onCreate from the stored card data and the saved
 * receiver tags.
 */
public class MainActivity extends AppCompatActivity implements
        ApprovalsAdapter.ApprovalListener, QRCodeScannerManager.QRCodeScannerResultHandler
{
    private String serialNumber = "";
    private boolean isNetworkOK, isNFCEnabled;
    private int cardCount;
    /**
     * Static so that other classes can read the selected card index without holding this activity.
     * A value of -1 means no card is selected. It is set in onCreate from the last used card.
     */
    public static int currentCard;
    private String enc_key = "";    private String tag_id = "";
    private String card_owner;  
    private NfcAdapter nfcAdapter; // nfc functionality

    private RelativeLayout startScreen, PIN_input, rl_Header;
    private ConstraintLayout GetCard;
    private LinearLayout Home;
    private LinearLayout Cards_List, Choose_Card;
    private RecyclerView Transactions, ApprovalsView;
    private LinearLayout PaySend, Receive, MenuSettings;
    private LinearLayout Receive_tabmenu1, Receive_tabmenu2;
    private BottomNavigationView bottomMenu;
    private ImageView QRcode, NFCcode, LS_logo, FC_logo;
    private TabLayout tabLayoutLink, tabLayout, tabLayout1, tabLayout_POS;
    private TextView infoMess;
    private EditText editName, editPhone, editMaxAmount, editPIN;
    private OtpView otpView;
    private TextView HelloTxt, card_number, card_status;
    private TextView Balance_text, Welcome_scr, unlink_card;
    private TextView PaySend_status, PaySend_Status1, Receive_info_POS, pin_text;
    private AutoCompleteTextView receive_spinner;
    private LinearLayout PaySend_tabmenu1, PaySend_tabmenu2, btnPOS_saved_layout;
    private ImageView PaySend_img, PaySend_img_icon_r, PaySend_img_qr, btnVPOS_QR, btnQR_Pay, QRPay_img_qr;
    private TextView PaySend_Approvals_title, Receive_info;
    private ImageView Add_Card_pic; private TextView Add_Card_text;
    private TextView NoApprovals;
    private TextView own_card_tag, LinkStatus;
    private TextView PaySend_Card_title;
    private TextView Receive_info2;
    private SwipeRefreshLayout Home_swipeRefresh, PaySend_swipeRefresh;
    private SwitchCompat PINswitch;
    private ImageButton card_cancel_button, card_change_button;
    private Button closeButton, btnSaveSettings, btnPaySend, btnPaySend1,
            btnReceive, btnReceive_send, btnReceive_POS, btnReceive_POS_saved, btnReceive_POS_new;
    private TextInputLayout textInputLayout, input_amount_Layout, input_amount_Layout_POS, input_amount_Layout_R;
    private EditText input_amount_r, input_amount, input_amount_pos;
    private AutoCompleteTextView input_card_tag;
    private List<Map<String, Object>> saved_card_tags;
    private CustomArrayAdapter adapterTag, adapterR;

    private ImageView langEN, langBG;   private String appLanguage;

    private boolean CardAssigned;
    private DecoratedBarcodeView barcodeScannerView, barcodeScannerView1, barcodeScannerView2;
    private QRCodeScannerManager qrCodeScannerManager;
    /**
     * Static, like currentCard, so it outlives any single activity instance. It keeps a reference
     * to the view from the most recent onCreate.
     */
    static ViewPager2 viewPager;

    /**
     * Kept separate from the send list so that each autocomplete adapter filters its own list.
     * Both hold the same "name (tag)" entries.
     */
    private final List<String> suggestionsListForReceive = new ArrayList<>(); // List of suggestions
    private final List<String> suggestionsListForSend = new ArrayList<>(); // List of suggestions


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
        Log.d("NFC supported", "NFC supported: " + (nfcAdapter != null));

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
        String json = "YOUR_MYPOS_CONFIGURATION";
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
}
