package com.Pririro.FC_App;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ApprovalsAdapter.ApprovalListener, QRCodeScannerManager.QRCodeScannerResultHandler {

    // Layout:
    private LinearLayout PaySend_tabmenu1, PaySend_tabmenu2, Home, Receive_tabmenu1, Receive_tabmenu2;
    private TabLayout tabLayout, tabLayout_POS;

    // Receive/POS Layout
    private EditText input_amount_r;
    private TextInputLayout input_amount_Layout_R;

    private AutoCompleteTextView receive_spinner;
    private Button btnReceive;
    private Button btnReceive_send;
    private ImageView PaySend_img_icon_r, PaySend_img_qr;
    private List<Map<String, Object>> saved_card_tags;
    private final List<String> suggestionsListForReceive;

    // Home Layout
    private SwipeRefreshLayout Home_swipeRefresh;
    private RecyclerView Transactions;
    private TransactionsAdapter adapterT;
    private RelativeLayout rl_Header;

    // Settings
    private EditText editPhone, editName, editMaxAmount, editPIN;
    private SwitchCompat PINswitch;
    private Button btnSaveSettings;
    private ImageView LS_logo, FC_logo;
    private TextView own_card_tag, HelloTxt, pin_text, Balance_text, unlink_card;

    // Executor Service for background tasks
    private final ExecutorService executor = Executors.newCachedThreadPool();

    // Global vars
    private String serialNumber = "", enc_key = "", tag_id = "", PIN_entered, card_max_price, appLanguage;
    private String card_name, card_phone, card_balance, formattedBalance, systemCurrency;
    private Boolean isNewPIN, isPIN, okPIN;
    private double maxAmount_r, minAmount;

    private int current_Help, initialHeaderHeight, initialHelloHeight;

    private boolean isQRIcon3Clicked;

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
            tabFilterIN.view.setOnClickListener(v -> {
                onShowActivity(1);
            });
        }

        TabLayout.Tab tabFilterOUT = tabLayout.getTabAt(2);
        if (tabFilterOUT != null) {
            tabFilterOUT.select();
            tabFilterOUT.view.setOnClickListener(v -> {
                onShowActivity(0);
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
                newHeaderHeight = Math.max(newHeaderHeight, 220);

                int finalNewHeaderHeight = newHeaderHeight;
                int finalNewHelloHeight = Math.max(newHelloHeight, 0);

                handler.post(() -> {
                    boolean evalTextColor = finalNewHelloHeight <= 50;
                    adjustTextColor(evalTextColor);
                    String txt;
                    if (finalNewHeaderHeight <= 270) {
                        txt = "<big><big><big>" + formattedBalance + "</big> " + systemCurrency + "</big>";
                    } else {
                        txt = "&nbsp;<b>" + getString(R.string.home_Balance)
                                + "</b><br/><big><big><big><big>" + formattedBalance + "</big></big> "
                                + systemCurrency + "</big>";
                    }

                    Balance_text.setText(Html.fromHtml(txt, 63));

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
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.cardbrand.example/edit_account_app.php",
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
                        PIN_entered = SecureStorageManager.encryptString(PIN_entered, enc_key);
                        try {
                            params.put("new_PIN", URLEncoder.encode(PIN_entered, java.nio.charset.StandardCharsets.UTF_8.toString()));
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

                new Handler().postDelayed(() -> {
                    PaySend_img_qr.setVisibility(View.GONE);
                    btnReceive.setVisibility(View.VISIBLE);
                    isQRIcon3Clicked = false;
                }, 60000);

            } else {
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

}
