package com.Pririro.FC_App;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ApprovalsAdapter.ApprovalListener,QRCodeScannerManager.QRCodeScannerResultHandler {
    private String card_name,card_phone,card_balance,card_max_price,systemCurrency,serialNumber="",enc_key="",tag_id="",is_error,appLanguage;
    private BottomNavigationView bottomMenu;
    private LinearLayout Home;
    private Boolean is_activeT,is_tag_valid,isPIN;
    private Double maxAmount;
    private TextView HelloTxt,infoMess,Receive_info2,PaySend_Card_title ,PaySend_status,PaySend_Status1;
    private int newTransactionsCount,initialHeaderHeight,initialHelloHeight;
    private EditText input_amount,input_amount_r;
    private AutoCompleteTextView input_card_tag,receive_spinner;
    private Button btnPaySend1,btnReceive_send;
    private RelativeLayout rl_Header;
    private final List<Approval> fullList = new ArrayList<>();
    private RecyclerView Transactions;
    private TransactionsAdapter adapterT;
    private ApprovalsAdapter adapterA;
    private SwipeRefreshLayout Home_swipeRefresh;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    //Retrieve Latest Card Activity///////////////////////////////////////////////////////////////////////////////////////////
    private void getCardActivity(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        Transactions.setLayoutManager(layoutManager);
        executor.execute(() -> {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.cardservice.example/get_transactions_app.php",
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
                    headers.put("X-App-Identifier", "APP_IDENTIFIER_PLACEHOLDER");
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
        String Check_URL_Tag = "https://api.cardservice.example/check_cardTag_app.php";
        executor.execute(() -> {
            StringRequest stringRequest1 = new StringRequest(Request.Method.POST, Check_URL_Tag,
                    response1-> {
                        try {
                            JSONObject jsonObject = new JSONObject(response1);
                            String tag_cart_name = jsonObject.optString("name", "");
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
                                        updatedTitle = currentTitle.replaceFirst(baseText + ".*", baseText + " " + tag_cart_name);
                                    } else {
                                        updatedTitle = baseText + " " + tag_cart_name;
                                    }
                                    PaySend_Card_title.setText(updatedTitle);
                                    input_amount.setEnabled(true);
                                    btnPaySend1.setEnabled(true);
                                    // Here the tag is saved with the last flag set to false. After
                                    // a completed send it is saved with true.
                                    addToSavedCardTags(tag_cart_name, tag_id, input_amount.getText().toString(),tag_card_phone,false);
                                } else {
                                    input_card_tag.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.teal_700));
                                    PaySend_Card_title.setText(R.string.pay_send_tag_info3);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error1-> runOnUiThread(() -> {
                        // Handle the error
                        Log.e("myapp", "Error: " + error1.toString());
                        Toast.makeText(MainActivity.this, R.string.comm_error, Toast.LENGTH_LONG).show();
                    })) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-App-Identifier", "APP_IDENTIFIER_PLACEHOLDER");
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
            MyRequestQueueSingleton.getInstance(MainActivity.this).getRequestQueue().add(stringRequest1);
        });
    }

    /**
     * Sends a terminal payment for the given terminal, amount and order id. On success it shows a
     * status for 3000 ms and reloads the approvals.
     */
    private void send_VPOS_req(String Term_id,String Amount,String OrderID){
        executor.execute(() -> {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.cardservice.example/send_transaction_app.php",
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
                    headers.put("X-App-Identifier", "APP_IDENTIFIER_PLACEHOLDER");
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
        String send_URL = "https://api.cardservice.example/send_transaction_app.php";
        executor.execute(() -> {
            RequestQueue requestQueue = MyRequestQueueSingleton.getInstance(MainActivity.this).getRequestQueue();
            // Strip the currency prefix from the entered amount, defaulting to 1
            String entered_Amount = input_amount.getText().toString().replaceFirst("^" + systemCurrency + "\\s+", "");
            String clear_Amount = entered_Amount.isEmpty() ? "1" : entered_Amount;
            StringRequest stringRequest2 = new StringRequest(Request.Method.POST, send_URL,
                    response2 -> runOnUiThread(() -> {
                        // Log the response
                        Log.d("myapp", "Server response: " + response2);
                        // Ensure this runs on the main thread
                        btnPaySend1.setEnabled(false);
                        try {
                            JSONObject jsonObject = new JSONObject(response2);
                            String tag_card_name = jsonObject.optString("name", "");
                            String tag_card_phone = jsonObject.optString("phone", "");
                            String error2 = jsonObject.optString("error", "");
                            boolean isSendOk1 = jsonObject.optInt("send_ok", 0) == 1;
                            if (isSendOk1) {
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
                                    PaySend_Status1.setText(error2);
                                    btnPaySend1.setBackgroundResource(R.drawable.pay_blue);
                                    input_card_tag.setText("");
                                    input_amount.setText("1");
                                }, 3000);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }),
                    error2 -> runOnUiThread(() -> {
                        // Handle the error
                        Log.e("myapp", "Error: " + error2.toString());
                        Toast.makeText(this, R.string.comm_error, Toast.LENGTH_LONG).show();
                    })) {
                final String combinedData = serialNumber + enc_key;
                final String checksum = SecureStorageManager.generateSHA256Checksum(combinedData);
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-App-Identifier", "APP_IDENTIFIER_PLACEHOLDER");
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
            requestQueue.add(stringRequest2);
        });
    }

    /**
     * Asks the owner of the tag chosen in receive_spinner to pay this card the entered amount. The
     * card balance is not changed here.
     */
    private void send_Money_Request(){
        String send_req = "https://api.cardservice.example/send_transaction_app.php";
        executor.execute(() -> {
            RequestQueue requestQueue = MyRequestQueueSingleton.getInstance(MainActivity.this).getRequestQueue();
            // Strip the currency prefix from the entered amount, defaulting to 1
            String entered_Amount = input_amount_r.getText().toString().replaceFirst("^" + systemCurrency + "\\s+", "");
            String clear_Amount = entered_Amount.isEmpty() ? "1" : entered_Amount;
            StringRequest stringRequest3 = new StringRequest(Request.Method.POST, send_req,
                    response3 -> runOnUiThread(() -> {
                        // Log the response
                        Log.d("myapp", "Server response: " + response3);
                        // Ensure this runs on the main thread
                        btnReceive_send.setEnabled(false);
                        try {
                            JSONObject jsonObject = new JSONObject(response3);
                            String error3 = jsonObject.optString("error", "");
                            boolean isSendOk2 = jsonObject.optInt("send_ok", 0) == 1;
                            if (isSendOk2) {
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
                                    // The server's error is shown only after the button returns to
                                    // its normal look.
                                    Receive_info2.setText(error3);
                                    input_amount_r.setText("1");
                                }, 3000);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }),
                    error3 -> runOnUiThread(() -> {
                        // Handle the error
                        Log.e("myapp", "Error: " + error3.toString());
                        Toast.makeText(this, R.string.comm_error, Toast.LENGTH_LONG).show();
                    })) {
                final String combinedData = serialNumber + enc_key;
                final String checksum = SecureStorageManager.generateSHA256Checksum(combinedData);
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-App-Identifier", "APP_IDENTIFIER_PLACEHOLDER");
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
            requestQueue.add(stringRequest3);
        });
    }

    /**
     * Accepts or declines one pending approval. This method is not wrapped in the executor; the
     * request goes straight into the shared Volley queue, and the response is handled on the UI
     * thread.
     */
    private void manageApprovals(final String itemID, final boolean buttonPressed, final Approval approval1) {
        final String URL3 = "https://api.cardservice.example/manage_approvals_app.php";
        // Create a StringRequest for POST request
        StringRequest stringRequest3 = new StringRequest(Request.Method.POST, URL3,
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
                headers.put("X-App-Identifier", "APP_IDENTIFIER_PLACEHOLDER");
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
        MyRequestQueueSingleton.getInstance(MainActivity.this).getRequestQueue().add(stringRequest3);
    }
}
