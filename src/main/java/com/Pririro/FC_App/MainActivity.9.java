package com.Pririro.FC_App;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ApprovalsAdapter.ApprovalListener, QRCodeScannerManager.QRCodeScannerResultHandler {


    public interface CheckPINCallback {
        void onResult(boolean allowed);
    }
    private static final int MAX_CARDS = 3;  //Limit added cards to 3
    private static final String SALE_INFO_URL = "https://app.cardpay.example/transaction_info_app.php";  // POST method for info from sale
    private static final String TICKET_URL = "https://app.cardpay.example/ticket_info_app.php";  // POST method for ticket info

    private ApprovalsAdapter adapterA;
    public static int currentCard = 0;                                                          //0 is most left card. Value will be assigned by UI pager.

    private String tag_id = "";
    private String enc_key = "";

    private String serialNumber = ""; // Unique device serial
    private final List<Approval> fullList = new ArrayList<>();

    private final List<String> suggestionsListForSend;

    private final List<String> suggestionsListForReceive;

    private CustomArrayAdapter adapterTag;
    private CustomArrayAdapter adapterR;

    private SwipeRefreshLayout PaySend_swipeRefresh;

    private int cardCount;

    static ViewPager2 viewPager; //for swipe button of cards

    private BottomNavigationView bottomMenu;

    private LinearLayout PaySend;
    private TextView NoApprovals;

    private RecyclerView ApprovalsView;

    private TextView infoMess;

    private int current_Help;

    private EditText input_amount_pos;

    private LinearLayout btnPOS_saved_layout;

    private Button btnReceive_POS_new;

    private Button btnReceive_POS;


    private String appLanguage;
    private String systemCurrency;

    private Boolean okPOS;
    private String is_error;
    private String POS_sum;

    private Button btnReceive;
    private Button btnReceive_send;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private void getApprovals() {
        RequestQueue queue = MyRequestQueueSingleton.getInstance(this).getRequestQueue();

        String url = "https://app.cardpay.example/manage_approvals_app.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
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
                        Log.d("NFC supported", msg);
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
    public static String getSaleInfoUrl() {return SALE_INFO_URL;}
    public static String getTicketUrl() {return TICKET_URL;}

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

            String url = "https://app.cardpay.example/POS_process_app.php";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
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
