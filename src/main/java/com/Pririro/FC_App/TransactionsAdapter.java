/*
 * Shows transactions as RecyclerView rows, narrows the list by direction, and opens a receipt
 * dialog when a row is tapped. The adapter keeps the caller's full list plus a filtered copy, and
 * positions and counts use only the copy. For rows tagged Terminal, the dialog asks the sale info
 * URL for merchant, order and items, sending the card's tag ID and a SHA-256 checksum of serial
 * number plus card key. Tapping an item with a ticket asks the ticket URL, decrypts the reply with
 * the card key and shows a QR code in place of the item list. Requests are queued on a shared
 * Volley queue from a per-row background executor, and view changes run on the main thread.
 */
package com.Pririro.FC_App;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.TransactionViewHolder> {

    /**
     * Kept by reference, so filterTransactions sees whatever the caller's list holds at the time
     * it is called.
     */
    private final List<Transaction> transactions;
    private final List<Transaction> filteredTransactions;
    private final String systemCurrency;
    private final String serialNumber;
    private final String enc_key;
    private final String tag_id;

    /**
     * Card details are given once and passed to every row so its requests can identify the card.
     * The filtered list starts as a full copy, so all rows show before any filter is applied.
     */
    public TransactionsAdapter(List<Transaction> transactions, String systemCurrency, String serialNumber, String enc_key, String tag_id) {
        this.transactions = transactions;
        this.systemCurrency = systemCurrency;
        this.filteredTransactions = new ArrayList<>(transactions);
        this.serialNumber = serialNumber;
        this.enc_key = enc_key;
        this.tag_id = tag_id;
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.transaction_item, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        Transaction transaction = filteredTransactions.get(position);
        // The tooltip carries the full tag, which the row text itself does not show.
        holder.deviceTextView.setTooltipText(transaction.getTag());
        holder.bind(transaction, systemCurrency, serialNumber, enc_key, tag_id);
    }

    /**
     * Only 0 and 1 narrow the list; any other value, such as -1, restores all transactions.
     * notifyDataSetChanged is used because rows may be removed or added at any position.
     */
    public void filterTransactions(int direction) {
        filteredTransactions.clear();
        if(direction == 0 || direction == 1){
            for (Transaction transaction : transactions) {
                if (transaction.getDirection() == direction) {
                    filteredTransactions.add(transaction);
                }
            }
        }else{
            filteredTransactions.addAll(transactions);
        }
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return filteredTransactions.size();
    }

    /**
     * One row's views, plus its own single-thread executor and the two endpoint URLs read from
     * MainActivity when the holder is created.
     */
    public static class TransactionViewHolder extends RecyclerView.ViewHolder {
        private final TextView deviceTextView;
        private final TextView dateTextView;
        private final TextView amountTextView;
        private final ImageView TransStatus;
        /**
         * Tasks here only build a request and add it to the queue, so one thread per row is
         * enough; the network work itself runs on Volley's threads.
         */
        private Executor executor = Executors.newSingleThreadExecutor();
        String sale_info_url = MainActivity.getSaleInfoUrl();
        String ticket_url = MainActivity.getTicketUrl();


        public TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            deviceTextView = itemView.findViewById(R.id.deviceTextView);
            dateTextView = itemView.findViewById(R.id.dateTextView);
            amountTextView = itemView.findViewById(R.id.amountTextView);
            TransStatus = itemView.findViewById(R.id.TransStatus);
        }

        @SuppressLint("SetTextI18n")
        public void bind(Transaction transaction, String systemCurrency, String serialNumber, String enc_key, String tag_id) {

            // Device names over 15 characters are cut to the first 15 plus '...', so a
            // 20-character name shows as 18 characters.
            String maxString = (transaction.getDevice().length() > 15 ) ? transaction.getDevice().substring(0, 15) + "..." : transaction.getDevice();
            deviceTextView.setText(maxString);

            // Each space becomes a line break, so a date value with a space is shown on two lines.
            String cleanedDate = transaction.getDate().replace(" ", "\n");
            dateTextView.setText(cleanedDate);

            // Rows are recycled, so both branches set background, icon and colour. Direction 1 is
            // shown as sent in red; every other value is shown as received in green.
            if (transaction.getDirection() == 1) {
                itemView.setBackgroundResource(R.drawable.item_text_bg1);
                TransStatus.setImageResource(R.drawable.send_icon_24);
                amountTextView.setTextColor(Color.RED);
            }else{
                TransStatus.setImageResource(R.drawable.receive_icon_24);
                itemView.setBackgroundResource(R.drawable.item_text_bg);
                amountTextView.setTextColor(Color.parseColor("#00BE48"));
            }

            // Two decimals in the default locale, so 12.5 shows as '12.50' followed by the
            // currency.
            amountTextView.setText(String.format("%.2f %s", transaction.getAmount(), systemCurrency));

            // Set again on every bind so that a recycled row opens the dialog for the transaction
            // it now shows.
            itemView.setOnClickListener(view -> {
                openStatusDialog(view, transaction, serialNumber, enc_key, tag_id, systemCurrency);
            });
        }

        /**
         * Fills the receipt from local data and shows the dialog, then adds content by tag. The
         * two CashDesk tags get one line added locally, Terminal triggers a network fetch, and any
         * other tag shows only the header fields.
         */
        private void openStatusDialog(View view, Transaction transaction, String serialNumber, String enc_key, String tag_id, String systemCurrency) {
            LayoutInflater inflater = LayoutInflater.from(view.getContext());
            View dialogView = inflater.inflate(R.layout.sale_receipt, null);

            TextView termName = dialogView.findViewById(R.id.termName);
            TextView merchName = dialogView.findViewById(R.id.merchName);
            TextView orderId = dialogView.findViewById(R.id.transactionId);
            TextView transactionDate = dialogView.findViewById(R.id.transactionDate);
            TextView transactionAmount = dialogView.findViewById(R.id.transactionAmount);
            LinearLayout itemsContainer = dialogView.findViewById(R.id.itemsLayout);
            LinearLayout ItemsListHeader = dialogView.findViewById(R.id.items_list);
            LinearLayout ItemsHeader = dialogView.findViewById(R.id.items_header);
            ImageView QRcode = dialogView.findViewById(R.id.ticket_QR);

            // Set the receipt details
            termName.setText(transaction.getTag() + " - " + transaction.getDevice());
            // This local id, with 'FC_' in front, stays unless Sale_Info gets a non-empty order_id
            // from the server.
            orderId.setText(view.getContext().getString(R.string.msg_order_ID, "FC_" + transaction.getId()));
            transactionDate.setText(view.getContext().getString(R.string.msg_order_date, transaction.getDate()));
            transactionAmount.setText(String.format("%.2f", transaction.getAmount()) + " " + systemCurrency);

            AlertDialog alertDialog = new AlertDialog.Builder(view.getContext())
                    .setView(dialogView)
                    .setCancelable(true)
                    .create();

            Button okButton = dialogView.findViewById(R.id.okButton);
            okButton.setOnClickListener(v -> alertDialog.dismiss());

            // The dialog is shown before item rows exist; rows added to its layout later still
            // appear.
            alertDialog.show();
            if (Objects.equals(transaction.getTag(), "CashDesk") || Objects.equals(transaction.getTag(), "CashDesk_POS")) {

                // Cash desk entries hide the item header and get one line: withdraw for direction
                // 1, otherwise top-up with one of two symbols chosen by whether the tag is
                // CashDesk_POS.
                ItemsHeader.setVisibility(View.GONE);
                // Add item to the layout
                View itemView = LayoutInflater.from(view.getContext()).inflate(R.layout.item_layout, itemsContainer, false);

                @SuppressLint({"MissingInflatedId", "LocalSuppress"})
                TextView itemNameView = itemView.findViewById(R.id.itemName);
                @SuppressLint({"MissingInflatedId", "LocalSuppress"})
                TextView itemPriceView = itemView.findViewById(R.id.itemPrice);

                if(transaction.getDirection() == 1){
                    itemNameView.setText(view.getContext().getString(R.string.msg_withdraw));
                }else{
                    itemNameView.setText(view.getContext().getString(R.string.msg_topup) + (Objects.equals(transaction.getTag(), "CashDesk_POS")?" \uD83D\uDCB3": " \uD83D\uDCB5"));
                }
                itemPriceView.setText(String.format("%.2f", transaction.getAmount()));

                itemsContainer.addView(itemView);

            }else if (Objects.equals(transaction.getTag(), "Terminal")) {

                Sale_Info(transaction.getId(), merchName, orderId, QRcode, itemsContainer, ItemsListHeader, view.getContext(), serialNumber, enc_key, tag_id);

            }
        }


        /**
         * Runs on the row's executor only to build and queue the POST. A reply counts as success
         * when its error field is missing or empty. Merchant, order and item rows are then set on
         * the main thread; otherwise a toast is shown.
         */
        private void Sale_Info(String sale_id, TextView merchName, TextView orderId, ImageView QRcode, LinearLayout itemsContainer, LinearLayout ItemsListHeader, Context context, String serialNumber, String enc_key, String tag_id) {
            executor.execute(() -> {
                RequestQueue queue = MyRequestQueueSingleton.getInstance(context).getRequestQueue();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, sale_info_url,
                        response -> {
                            Log.d("myapp", "Server response: " + response);
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                String merch = jsonResponse.optString("merchName", "");
                                String order = jsonResponse.optString("order_id", "");
                                if (jsonResponse.optString("error", "").isEmpty()) {

                                    JSONArray jsonArray = jsonResponse.optJSONArray("items");

                                    // JSON parsing stays on the response thread; only the view
                                    // changes go through the main-thread Handler.
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        merchName.setText(context.getString(R.string.msg_order_merch, merch));
                                        if(!order.isEmpty()){
                                            orderId.setText(context.getString(R.string.msg_order_ID, order));
                                        }

                                        // Clear existing views
                                        itemsContainer.removeAllViews();

                                        // An empty or missing items array falls through to a
                                        // single message row.
                                        if (jsonArray != null && jsonArray.length() > 0) {
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                try {
                                                    JSONObject item = jsonArray.getJSONObject(i);

                                                    // A missing TicketID gives 0, which makes the row's
                                                    // tap do nothing. Missing Qty and Price show as 0
                                                    // and 0.00, and a missing Name shows a fallback
                                                    // string.
                                                    int ticketId = item.optInt("TicketID", 0);
                                                    String name = item.optString("Name", context.getString(R.string.msg_order_err1));
                                                    // Same 15-character cut as device names in bind.
                                                    if (name.length() > 15) {
                                                        name = name.substring(0, 15) + "...";
                                                    }
                                                    int qty = item.optInt("Qty", 0);
                                                    double price = item.optDouble("Price", 0.0);

                                                    // Add data to the layout
                                                    View itemView = LayoutInflater.from(context).inflate(R.layout.item_layout, itemsContainer, false);

                                                    @SuppressLint({"MissingInflatedId", "LocalSuppress"})
                                                    TextView itemNameView = itemView.findViewById(R.id.itemName);

                                                    @SuppressLint({"MissingInflatedId", "LocalSuppress"})
                                                    TextView itemQtyView = itemView.findViewById(R.id.itemQty);

                                                    @SuppressLint({"MissingInflatedId", "LocalSuppress"})
                                                    TextView itemPriceView = itemView.findViewById(R.id.itemPrice);

                                                    itemNameView.setText(name);
                                                    itemQtyView.setText(String.valueOf(qty));
                                                    itemPriceView.setText(String.format("%.2f", price));
                                                    // Items with a ticket show its QR code when clicked
                                                    itemView.setOnClickListener(v -> {
                                                        if (ticketId > 0) {
                                                            DisplayTicket(context, QRcode, itemsContainer, tag_id, serialNumber, enc_key, ticketId);
                                                        }
                                                    });

                                                    itemsContainer.addView(itemView);

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }else {
                                            // Display a message if no items are available
                                            TextView noItemsView = new TextView(itemsContainer.getContext());
                                            noItemsView.setText(R.string.msg_order_err2);
                                            noItemsView.setPadding(10, 10, 10, 10);
                                            itemsContainer.addView(noItemsView);
                                        }
                                    });
                                } else {
                                    // Volley delivers responses on the main thread by default, so
                                    // this toast runs there without a Handler.
                                    Toast.makeText(context, R.string.msg_err4, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(context, R.string.comm_error, Toast.LENGTH_LONG).show();
                            }
                        }, error -> new Handler(Looper.getMainLooper()).post(() -> {
                    Log.e("myapp", "Error: " + error.toString());
                    Toast.makeText(context, R.string.comm_error, Toast.LENGTH_LONG).show();
                })) {

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("X-App-Identifier", "YOUR_APP_IDENTIFIER"); // Custom header with key-value pair
                        return headers;
                    }
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();

                        // Same value as chk in getCardsInfo: SHA-256 hex of the serial number
                        // followed by the card key. The key itself is not among the sent fields.
                        String concatenatedString = serialNumber + enc_key;
                        // Generate checksum
                        String chk = SecureStorageManager.generateSHA256Checksum(concatenatedString);

                        params.put("sale_id", sale_id);
                        params.put("card_id", tag_id);
                        params.put("chk", chk);
                        return params;
                    }
                };
                queue.add(stringRequest);
            });
        }


        /**
         * Same request pattern as Sale_Info, but for one ticket. The whole response handler is
         * posted to the main thread because it changes views.
         */
        private void DisplayTicket(Context context, ImageView QRcode, LinearLayout itemsContainer, String tag_id, String serialNumber, String enc_key, int ticketId) {
            executor.execute(() -> {
                RequestQueue queue = MyRequestQueueSingleton.getInstance(context).getRequestQueue();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, ticket_url,
                        response -> new Handler(Looper.getMainLooper()).post(() -> {
                            Log.d("myapp", "Server response: " + response);
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                String ticketString = jsonResponse.optString("ticket_string", "");

                                // Decrypt access code
                                String decryptedString = SecureStorageManager.decryptString(ticketString, enc_key);

                                // Display the QR code
                                itemsContainer.setVisibility(View.GONE); // Hide items

                                // Generate QR code image
                                Bitmap qrCodeBitmap = generateQRCode(decryptedString, 230, 230);
                                if (qrCodeBitmap != null) {
                                    QRcode.setImageBitmap(qrCodeBitmap);
                                    QRcode.setVisibility(View.VISIBLE); // Show QR code
                                } else {
                                    QRcode.setImageResource(R.drawable.decline); // Failed to generate QR
                                }

                                // Set listener to show items again
                                QRcode.setOnClickListener(v -> {
                                    QRcode.setVisibility(View.GONE); // Hide QR code
                                    itemsContainer.setVisibility(View.VISIBLE); // Show items again
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(context, R.string.comm_error, Toast.LENGTH_LONG).show();
                            }
                        }), error -> new Handler(Looper.getMainLooper()).post(() -> {
                    Log.e("myapp", "Error: " + error.toString());
                    Toast.makeText(context, R.string.comm_error, Toast.LENGTH_LONG).show();
                })) {

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("X-App-Identifier", "YOUR_APP_IDENTIFIER"); // Custom header with key-value pair
                        return headers;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();

                        String concatenatedString = serialNumber + enc_key;

                        String chk = SecureStorageManager.generateSHA256Checksum(concatenatedString);
                        // card_id and chk identify the card as in Sale_Info, and ticket_id is sent
                        // as decimal text.
                        params.put("card_id", tag_id);
                        params.put("chk", chk);
                        params.put("ticket_id", String.valueOf(ticketId));
                        return params;
                    }
                };
                // Add the request to the RequestQueue
                queue.add(stringRequest);
            });
        }

        /**
         * Encodes 'tickets/' plus the ticket text at the highest error correction level with a
         * one-module margin. QRCodeWriter scales the code up to the requested size, so the matrix
         * is usually 230 by 230. The loop then sets 52,900 pixels, black for set modules and white
         * otherwise. Any encoding error is logged and null is returned, which the caller shows as
         * a decline image.
         */
        private Bitmap generateQRCode(String ticketString, int width, int height) {
            try {
                // Prefix the ticket string with "tickets/"
                String prefixedTicketString = "tickets/" + ticketString;

                Map<EncodeHintType, Object> hints = new HashMap<>();
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // Highest error correction
                hints.put(EncodeHintType.MARGIN, 1); // Set smaller margin to 1

                QRCodeWriter qrCodeWriter = new QRCodeWriter();
                BitMatrix bitMatrix = qrCodeWriter.encode(prefixedTicketString, BarcodeFormat.QR_CODE, width, height, hints);

                int matrixWidth = bitMatrix.getWidth();
                int matrixHeight = bitMatrix.getHeight();

                Bitmap qrCodeBitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);

                // Populate the bitmap with the matrix data
                for (int x = 0; x < matrixWidth; x++) {
                    for (int y = 0; y < matrixHeight; y++) {
                        qrCodeBitmap.setPixel(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                    }
                }

                return qrCodeBitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
