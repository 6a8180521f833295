package com.Pririro.FC_App;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ApprovalsAdapter.ApprovalListener, QRCodeScannerManager.QRCodeScannerResultHandler {

    private final Handler retryHandler;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    static ViewPager2 viewPager;
    public static int currentCard;
    private int cardCount;
    private int card_lock;
    private int current_Help;
    private NfcAdapter nfcAdapter;
    private LinearLayout MenuSettings,Home,Receive,PaySend,Receive_tabmenu1,PaySend_tabmenu1,Choose_Card;
    private ConstraintLayout GetCard;
    private BottomNavigationView bottomMenu;
    private TextView Welcome_scr, LinkStatus, PaySend_status,infoMess;
    private ImageView QRcode;
    private Button btnPaySend,btnPaySend1;
    private EditText input_amount;
    private AutoCompleteTextView input_card_tag;
    private QRCodeScannerManager qrCodeScannerManager;
    private boolean isQRIconClicked,isQRIcon2Clicked,isBottomMenu,CardAssigned;
    private DecoratedBarcodeView barcodeScannerView,barcodeScannerView1,barcodeScannerView2;
    private String serialNumber = "";
    private String enc_key = "";
    private String scannedTagId,tag_id = "";
    private Boolean isPIN, is_activeT;
    private String user_scannedQRtag,card_balance,card_name,card_owner,card_phone,is_error,LinkError,appLanguage,card_max_price,systemCurrency,fc_pos_fee;
    private final List<Integer> checkStatus;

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
                R.layout.pay_send_layout,
                R.layout.receive_layout,
                R.layout.home_layout,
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
     * A scanned code is accepted when its time of day is at most one minute before now. Times
     * later than now give a negative difference and also pass; since only the time of day is
     * compared, a code from 23:59:30 scanned at 00:00:10 parses as almost a day later and is
     * accepted too. Unparseable input returns false.
     */
    private boolean isValidTime(String time) {
        try {
            LocalTime parsedTime = LocalTime.parse(time, DateTimeFormatter.ofPattern("HH:mm:ss"));
            LocalTime currentTime = LocalTime.now();
            // toMinutes truncates, so a gap of 1 min 59 s counts as 1 and still passes.
            long timeDifference = Duration.between(parsedTime, currentTime).toMinutes();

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
    private void generateQRCodeInBackground(String serialNumber, String tag_id, int width, int height, ImageView target, int mode) {
        // Run QR code generation on a background thread
        executor.execute(() -> {
            Bitmap qrCodeBitmap = generateQRCode(serialNumber, tag_id, width, height, mode);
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
     * The second argument is used as the amount even though callers name it tag_id. An empty
     * amount encodes the plain text; otherwise the content is "HH:mm:ss|text|amount", e.g.
     * "12:30:05|AB12CD|10.50". Mode 2 always replaces the amount with a checksum of the serial
     * number and key.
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
        RequestQueue queue = Volley.newRequestQueue(this);
        String urlSerial = "https://app.cardservice.example/check_serial_app.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlSerial,
                this::onSerialResponse,
                this::_lambda$getSerialInfo$32) {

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
                                Log.d("NFC supported", subscriptionMessage);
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
                retryHandler.removeCallbacks(this::getSerialInfo);

            } else {
                // On a server error the card is marked inactive, the message is kept for display,
                // status 10 is recorded, and the user is sent back to card selection.
                is_activeT = false;
                LinkError = is_error;
                checkStatus.add(10);
                ChooseCard();
            }

            // The status display is refreshed on both the success and the error path, but not when
            // the JSON fails to parse.
            updateTermStatus();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
