package com.Pririro.FC_App;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.mukeshsolanki.OtpView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ApprovalsAdapter.ApprovalListener, QRCodeScannerManager.QRCodeScannerResultHandler
{
 // Declare variables at class level
 private final ExecutorService executor = Executors.newCachedThreadPool();

 private String serialNumber = "";
 private String enc_key = "";
 private String tag_id = "";
 private String appLanguage;
 private String LinkError;
 private boolean isNetworkOK;

 // NFC emulation section START
 private long pauseTime;
 private NfcAdapter nfcAdapter;
 private final Handler retryHandler;
 // Kept as one instance so that the pending retry can be found and removed
 private final Runnable serialInfoRetry = this::getSerialInfo;
 private boolean readCard;
 private boolean CardAssigned;
 // NFC emulation section END

 //card section START
 private String card_balance;
 private String card_name;
 private Double maxAmount;
 //card section END

 //status section
 private int incorrectAttempts;
 private String PIN_entered;
 private String is_error;
 private double minAmount;
 private String systemCurrency;
 private Boolean is_activeT;
 private Boolean isPIN;
 private Boolean okPIN;
 private boolean isQRIconClicked;
 private boolean isQRIcon2Clicked;

 private final List<Integer> checkStatus;
 private String formattedBalance;
 private SwitchCompat PINswitch;
 private TabLayout tabLayoutLink;
 private Button btnPaySend1;
 private Button btnPaySend;
 private Button closeButton;

 private int card_lock;
 private EditText input_amount;
 private TextInputLayout input_amount_Layout;
 private AutoCompleteTextView input_card_tag;
 private BroadcastReceiver mReceiver;
 private boolean isNFCEnabled;

 // views
 private TextView Balance_text;
 private ConstraintLayout GetCard;
 private TextView HelloTxt;
 private TextView LinkStatus;
 private LinearLayout MenuSettings;
 private ImageView NFCcode;
 private RelativeLayout PIN_input;
 private ImageView QRcode;
 private TextView card_number;
 private TextView card_status;
 private TextView infoMess;
 private OtpView otpView;
 private TextView pin_text;

 // QRcode camera variables
 private QRCodeScannerManager qrCodeScannerManager;

 // Callback with the result of the PIN check
 public interface CheckPINCallback { void onResult(boolean success); }
 //end of declare variables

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
                // close() only runs when no exception was thrown earlier. A failed read still
                // returns whatever readResult held at that point, possibly null.
                ndef.close();
            } catch (Exception e) {
                     Log.e("NFC Read Error", Log.getStackTraceString(e));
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
      .setPositiveButton("OK", (dialog1, id) -> dialog1.dismiss());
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
      MyRequestQueueSingleton.getInstance(this).getRequestQueue().add(new StringRequest(Request.Method.POST, "https://app.cardservice.example/check_PIN_app.php", response -> {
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
            final InputMethodManager imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm1.hideSoftInputFromWindow(otpView.getWindowToken(), 0); // hide keyboard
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
        } catch (JSONException e) { e.printStackTrace(); }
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
         final String cc = SecureStorageManager.generateSHA256Checksum(final_check);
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
          params.put("chk", cc);
          params.put("app_lang", appLanguage);
          // The plain PIN is replaced in the field by its encrypted form, which is then
          // URL-encoded before being sent. An empty PIN sends no PIN parameter.
          if ( !PIN_entered.isEmpty() ) {
           PIN_entered = SecureStorageManager.encryptString(PIN_entered,enc_key);  //encrypt PIN
           try {
            params.put("PIN", URLEncoder.encode(PIN_entered, "UTF-8"));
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
}
