/*
 * Checks the home page of a stored card: greeting, balance, status tooltip, the history list with
 * its In/Out filter tabs and new-item badge, and pull-to-refresh after another client's payment.
 * It also opens receipt dialogs from history rows, including a ticket whose QR image is decoded
 * back to text with ZXing. post sends raw form requests to the backend as a second device would.
 */
package com.Pririro.FC_App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.HttpsURLConnection;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTestBase {
    private RecyclerView history;

    private void startHome() {
        storeCard(1, "FC1A2B", "04A1B2C3D4E501", "Kq7Rt2Vx9Lm4Pz8N");
        start();
        history = view(R.id.Transactions);
        // Five seed transactions mark the history as loaded. Later counts build on this number.
        waitFor(() -> history.getAdapter() != null && history.getAdapter().getItemCount() == 5);
    }

    private int badge() {
        BadgeDrawable badge = ((BottomNavigationView) view(R.id.bottomMenu)).getBadge(R.id.nav_transactions);
        // getBadge gives null when no badge has been created, so this helper relies on the app
        // having made one.
        return badge.isVisible() ? badge.getNumber() : 0;
    }

    private Dialog openReceipt(int position) {
        // A 3000-pixel-tall layout gives all five rows view holders, so position 4, the oldest
        // row, can be clicked.
        history.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        history.layout(0, 0, 1080, 3000);
        history.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The receipt is the latest dialog Robolectric saw shown after the click.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void homeShowsCardHistoryFilterBadgeAndRefresh() throws Exception {
        startHome();
        assertEquals("Hello, Ivan!", text(R.id.Hello));
        assertTrue(text(R.id.Balance), text(R.id.Balance).contains("150.00 BGN"));
        assertEquals(context.getString(R.string.home_Active) + ", " + context.getString(R.string.home_Public),
                view(R.id.card_status).getTooltipText().toString());
        assertEquals(5, badge()); // nothing seen before: all new

        TabLayout filter = view(R.id.tabLayout);
        filter.getTabAt(1).view.performClick(); // In
        // The filter tabs split the five rows into 3 incoming and 2 outgoing. The first tab
        // restores all five.
        assertEquals(3, history.getAdapter().getItemCount());
        filter.getTabAt(2).view.performClick(); // Out
        assertEquals(2, history.getAdapter().getItemCount());
        filter.getTabAt(0).view.performClick();
        assertEquals(5, history.getAdapter().getItemCount());

        // another card sends 12.00, then the user pulls to refresh
        String chk = SecureStorageManager.generateSHA256Checksum("04A1B2C3D4E502Hw3Jd8Sk1Qa6Ye5U");
        // The checksum is SHA-256 of the sending card's serial followed by its key, as the app
        // itself sends. This lets the backend accept a transfer from FC3C4D to FC1A2B.
        post("send_transaction_app.php", "card_id=FC3C4D&chk=" + chk + "&tag_id=FC1A2B&amount=12.00");
        SwipeRefreshLayout swipe = view(R.id.Home_swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitFor(() -> history.getAdapter().getItemCount() == 6);
        // Receiving 12.00 lifts 150.00 to 162.00, and only the one new row counts on the badge.
        assertTrue(text(R.id.Balance), text(R.id.Balance).contains("162.00 BGN"));
        assertEquals(1, badge());
        // Once the reload has finished, the spinner must have stopped.
        assertTrue(!swipe.isRefreshing());
    }

    @Test
    public void receiptsForCashDeskAndTerminalSaleWithTicket() throws Exception {
        startHome();
        Dialog cash = openReceipt(4); // oldest: cash desk top-up of 100.00
        LinearLayout items = cash.findViewById(R.id.itemsLayout);
        // The top-up row's name is the top-up string followed by a space and a fixed symbol.
        assertEquals(context.getString(R.string.msg_topup) + " \uD83D\uDCB5", ((TextView) items.getChildAt(0).findViewById(R.id.itemName)).getText().toString());
        assertEquals("100.00", ((TextView) items.getChildAt(0).findViewById(R.id.itemPrice)).getText().toString());
        cash.findViewById(R.id.okButton).performClick();

        Dialog sale = openReceipt(2); // terminal sale 4
        LinearLayout saleItems = sale.findViewById(R.id.itemsLayout);
        // Merchant details fill in after the dialog opens, so the test waits for them before
        // checking the order line and the items.
        waitFor(() -> ((TextView) sale.findViewById(R.id.merchName)).getText().toString().contains("Aroma Foods Ltd"));
        assertEquals("Order: ORD0999", ((TextView) sale.findViewById(R.id.transactionId)).getText().toString());
        assertEquals(2, saleItems.getChildCount());
        assertEquals("Concert ticket", ((TextView) saleItems.getChildAt(1).findViewById(R.id.itemName)).getText().toString());
        // Clicking the ticket item replaces the item list with the ticket's QR image.
        saleItems.getChildAt(1).performClick();
        ImageView qr = sale.findViewById(R.id.ticket_QR);
        waitFor(() -> qr.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, saleItems.getVisibility());
        assertEquals("tickets/TCK-4F7Q-9K2M", decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // ZXing binarizes the bitmap's ARGB pixels, copied row by row into one array, and decodes
        // them. decode throws when it finds no QR code.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    /** Another phone's request to the backend. */
    static String post(String endpoint, String form) throws Exception {
        // setDoOutput makes the connection send a POST with the form as its body.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://app.payment-host.example/" + endpoint).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request and returns the body as UTF-8 text. An HTTP
        // error status makes it throw instead.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
