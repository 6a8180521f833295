package com.Pririro.FC_App;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity implements ApprovalsAdapter.ApprovalListener,QRCodeScannerManager.QRCodeScannerResultHandler{

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private SwipeRefreshLayout PaySend_swipeRefresh;
    private CountDownTimer countDownTimer;

    private LinearLayout Receive,PaySend;
    private Button btnReceive,btnPaySend,btnReceive_POS,btnPaySend1;
    private TextView PaySend_Card_title,PaySend_Approvals_title,PaySend_status,Receive_info,Receive_info_POS;
    private ImageView PaySend_img,QRPay_img_qr,btnQR_Pay,btnVPOS_QR;
    private RecyclerView ApprovalsView;
    private List<Map<String, Object>> saved_card_tags;
    private boolean isQRIcon1Clicked,isQRIcon2Clicked,isQRIconClicked;

    private QRCodeScannerManager qrCodeScannerManager;
    private String user_scannedQRtag;
    private boolean readCard;
    private EditText input_amount,input_amount_r,input_amount_pos;
    private TextInputLayout textInputLayout,input_amount_Layout_POS;
    private AutoCompleteTextView input_card_tag;
    private LinearLayout btnPOS_saved_layout;
    private ImageButton card_change_button,card_cancel_button;
    private Button btnReceive_POS_new,btnReceive_POS_saved;

    private String systemCurrency,fc_pos_fee,appLanguage;
    private String tag_id = "";
    private Double maxAmount;

    private NfcAdapter nfcAdapter;

    private ApprovalsAdapter adapterA;

    private TabLayout tabLayout1;
    private double minAmount;
    private double maxAmount_r;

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
                        input_amount.setText(sum);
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
                // The QR code hides itself after 60000 ms, that is one minute. The delayed hide
                // does not check whether the user already closed it, and it leaves btnVPOS_QR
                // disabled.
                new Handler().postDelayed(() -> {
                    QRPay_img_qr.setVisibility(View.GONE);
                    btnPaySend.setVisibility(View.VISIBLE);
                    isQRIcon1Clicked=false;
                }, 60000);
            } else {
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
        // A position at or past the item count is ignored, so a stale click on an item that was
        // already removed does nothing. The item is removed from the list before the server call.
        if (position < adapterA.getItemCount()) {
            Approval item = adapterA.removeItem(position);
            manageApprovals(item.getItemID(),true,item);

        }
    }
    @Override
    public void onApprovalCancelled(int position) {
        if (position < adapterA.getItemCount()) {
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

                 // Emulation runs for 10000 ms. onTick shows the remaining whole seconds after
                 // "0.0", for example 7000 ms left shows "0.07". onFinish stops the service and
                 // restores the screen.
                 countDownTimer = new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // CountDownTimer calls back on the thread that created it, here the UI
                        // thread, so runOnUiThread runs the update straight away.
                        runOnUiThread(() -> btnPaySend.setText("0.0" + (millisUntilFinished / 1000)));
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
                        runOnUiThread(() -> btnReceive.setText("0.0" + (millisUntilFinished / 1000)));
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
}
