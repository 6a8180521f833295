/*
 * Drives the Send page's approvals list, a QR payment to a virtual terminal and a money request
 * from the Receive page. Each test first stores a linked card in slot 1 and starts the app.
 * Helpers read the approvals RecyclerView by forcing a full-size layout, and read the pending
 * count from the Send badge. After each click the tests wait for server replies on the main
 * looper, then compare rows, badge, balance and the latest toast.
 */
package com.Pririro.FC_App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 7 (pay a virtual POS by its QR code), 9 (request money) and 10 (approvals), from a stored
 * card. Seed: FC1A2B (150.00) waits on 5 approvals: Maria 5.00, Cafe Aroma 7.50 (terminal),
 * Maria 2.50, Elena 3.00, Maria 12.00.
 */
public class ApprovalsTest extends AppTestBase {
    private void openHome(String tag, String serial, String key) {
        storeCard(1, tag, serial, key);
        start();
    }

    private void openIvan() {
        openHome("FC1A2B", "04A1B2C3D4E501", "Kq6Ef3Ti2Mo6Sm1N");
        // The seed balance together with a visible bottom menu marks the home page as loaded, so
        // later clicks act on live data.
        waitFor(() -> text(R.id.Balance).contains("150.00") && view(R.id.bottomMenu).getVisibility() == View.VISIBLE);
    }

    private boolean balanceIs(String value) {
        // The value must match as a whole word, with its dot escaped, so "37.50" does not match
        // inside "137.50". (?s) lets the balance text span lines.
        return text(R.id.Balance).matches("(?s).*\\b" + value.replace(".", "\\.") + "\\b.*");
    }

    private RecyclerView list() { return view(R.id.Send_Approvals); }

    /**
     * A list with no adapter yet counts as empty, so waitFor can poll it before the first reply
     * arrives.
     */
    private int rows() { return list().getAdapter() == null ? 0 : list().getAdapter().getItemCount(); }

    private View row(int i) {
        // lays the list out as a full screen would (the small test window leaves it no room)
        list().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 1080, 1920);
        // findViewHolderForAdapterPosition gives null for a position with no laid-out view, so i
        // must be a row that fits in the forced 1920-pixel height.
        return list().findViewHolderForAdapterPosition(i).itemView;
    }

    private String rowText(int i) { return ((TextView) row(i).findViewById(R.id.item_text)).getText().toString(); }

    private int badge() {
        BadgeDrawable b = ((BottomNavigationView) view(R.id.bottomMenu)).getBadge(R.id.nav_send);
        // A missing or hidden badge reads as zero, so the count can reach 0 without a null
        // failure.
        return b == null || !b.isVisible() ? 0 : b.getNumber();
    }

    private static String time(int minutesAgo) {
        // Codes start with a wall-clock stamp in HH:mm:ss. For example, time(5) builds the old
        // stamp that badTerminalQrCodesAreRefused expects to be refused.
        return LocalTime.now().minusMinutes(minutesAgo).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    @Test
    public void approvalsShowFourAtATimeAndConfirmOrDecline() {
        openIvan();
        view(R.id.nav_send).performClick();
        // Only four rows show at once, while the badge counts all five waiting approvals.
        waitFor(() -> rows() == 4 && badge() == 5);
        assertEquals("Maria - BGN 5.00", rowText(0));

        row(0).findViewById(R.id.confirm_button).performClick();
        // the row that moved up is confirmed before the server answers for the first
        assertEquals("Cafe Aroma - BGN 7.50", rowText(0));        // terminal approval
        row(0).findViewById(R.id.confirm_button).performClick();
        // Two confirmations drop the badge from 5 to 3, and the balance falls by 5.00 + 7.50 =
        // 12.50, from 150.00 to 137.50.
        waitFor(() -> badge() == 3);
        assertTrue(text(R.id.Balance), balanceIs("137.50"));
        assertEquals(3, rows());                                  // the fifth moved up
        assertEquals("Maria - BGN 12.00", rowText(2));
        assertEquals("Payment confirmed", ShadowToast.getTextOfLatestToast());

        row(0).findViewById(R.id.cancel_button).performClick();   // Maria 2.50 declined
        waitFor(() -> badge() == 2);
        // A decline moves no money, so the balance stays at 137.50 while the badge falls to 2.
        assertTrue(balanceIs("137.50"));
        assertEquals(2, rows());
        assertEquals("Request declined", ShadowToast.getTextOfLatestToast());

        // the two payments are in the history: 5 seed rows + 2
        view(R.id.nav_transactions).performClick();
        RecyclerView history = view(R.id.Transactions);
        waitFor(() -> history.getAdapter() != null && history.getAdapter().getItemCount() == 7);
    }

    @Test
    public void confirmWithoutEnoughMoneyIsRefusedAndTheListReloaded() {
        openIvan();
        view(R.id.nav_send).performClick();
        ((TabLayout) view(R.id.tabLayout1)).getTabAt(1).view.performClick();
        ((EditText) view(R.id.input_card_tag)).setText("FC3C4D");
        // Waiting for the card title confirms the tag was looked up before an amount is entered.
        waitFor(() -> text(R.id.PaySend_Card_title).endsWith("Maria"));
        ((EditText) view(R.id.input_amount)).setText("BGN 145");
        view(R.id.btnPaySend1).performClick();
        // Sending 145 of 150.00 leaves 5.00, which is less than the 7.50 terminal approval
        // confirmed next.
        waitFor(() -> balanceIs("5.00"));

        ((TabLayout) view(R.id.tabLayout1)).getTabAt(0).view.performClick();
        waitFor(() -> rows() == 4);
        row(1).findViewById(R.id.confirm_button).performClick();  // Cafe Aroma 7.50
        // The refusal comes as a toast and the list is reloaded, so the row, the badge of 5 and
        // the balance are checked as unchanged.
        waitFor(() -> "ERR - Insufficient balance".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> rows() == 4);
        assertEquals("Cafe Aroma - BGN 7.50", rowText(1));
        assertEquals(5, badge());
        assertTrue(balanceIs("5.00"));
    }

    @Test
    public void scannedTerminalQrSendsAPaymentRequest() {
        openIvan();
        view(R.id.nav_send).performClick();
        waitFor(() -> badge() == 5);
        view(R.id.btnVPOS_QR).performClick();
        // The scanned text is time|terminal id|amount|order, stamped now so the time check passes.
        activity.onQRCodeScanned(time(0) + "|VPOS000000000001|BGN 10.50|ORD1001", 3);
        waitFor(() -> text(R.id.PaySend_Status).equals(context.getString(R.string.vpos_status1)));
        waitFor(() -> badge() == 6);                              // the terminal's approval is waiting
        assertEquals(View.VISIBLE, view(R.id.btnPaySend).getVisibility());
    }

    @Test
    public void badTerminalQrCodesAreRefused() {
        openIvan();
        view(R.id.nav_send).performClick();
        // A stamp five minutes old is refused at once with link_err2, with no wait for a reply.
        activity.onQRCodeScanned(time(5) + "|VPOS000000000001|BGN 10.50|ORD1001", 3);
        assertEquals(context.getString(R.string.link_err2), text(R.id.PaySend_Status).trim());
        activity.onQRCodeScanned(time(0) + "|FC3C4D|BGN 10.50", 3);   // a person's code
        assertEquals(context.getString(R.string.link_err3), text(R.id.PaySend_Status).trim());
        // A well-formed code for a terminal the server does not know passes the local checks, and
        // the server refuses it in a toast.
        activity.onQRCodeScanned(time(0) + "|VPOS000000000099|BGN 10.50|ORD1", 3);
        waitFor(() -> "ERR - Unknown terminal".equals(ShadowToast.getTextOfLatestToast()));
        // After 3.5 s of clock time the status returns to the default card text, and no approval
        // has been added.
        idle(3500);
        assertEquals(context.getString(R.string.pay_card_text), text(R.id.PaySend_Status));
        assertEquals(5, badge());
    }

    @Test
    public void requestFromASavedTagReachesThePayer() {
        // Two saved contacts are written as JSON into the preferences the Receive page reads,
        // before the activity starts.
        context.getSharedPreferences("app", 0).edit().putString("saved_card_tags",
                "[{\"name\":\"Maria\",\"tag\":\"FC3C4D\",\"sum\":\"5\",\"phone\":\"+359888333444\"},"
                + "{\"name\":\"Georgi\",\"tag\":\"FC5E6F\",\"sum\":\"5\",\"phone\":\"+359888555666\"}]").commit();
        openIvan();
        view(R.id.nav_receive).performClick();
        EditText from = view(R.id.receive_spinner);
        from.setText("ZZ9999");
        assertFalse(view(R.id.btnReceive_send).isEnabled());       // only saved tags can be asked
        from.setText("FC5E6F");                                   // refused: the card is inactive
        view(R.id.btnReceive_send).performClick();
        // The error first replaces the button label. After 3.1 s of clock time the server's
        // message sits in Receive_info2 and the button works again.
        waitFor(() -> text(R.id.btnReceive_send).equals(context.getString(R.string.msg_request_err)));
        idle(3100);
        assertEquals("ERR - Unknown or inactive card tag", text(R.id.Receive_info2));
        assertTrue(view(R.id.btnReceive_send).isEnabled());
        ((EditText) view(R.id.input_amount_r)).setText("BGN 6");
        from.setText("FC3C4D");
        assertTrue(view(R.id.btnReceive_send).isEnabled());
        view(R.id.btnReceive_send).performClick();
        waitFor(() -> text(R.id.btnReceive_send).equals(context.getString(R.string.msg_request)));

        // Maria's phone: PIN, then her approvals hold Ivan's request
        controller.pause().stop().destroy();
        // The payer's card is stored again in slot 1, so the restarted app opens as that card and
        // asks for its PIN.
        openHome("FC3C4D", "04A1B2C3D4E502", "Hw6Iv2Pe8Fy9Yj4Y");
        waitFor(() -> view(R.id.PIN_layout).getVisibility() == View.VISIBLE);
        ((EditText) view(R.id.otp_view)).setText("1234");
        waitFor(() -> view(R.id.bottomMenu).getVisibility() == View.VISIBLE);
        view(R.id.nav_send).performClick();
        // The payer's list has two rows, with the new request second, shown with two decimals from
        // the entered 6.
        waitFor(() -> rows() == 2);
        assertEquals("Ivan - BGN 6.00", rowText(1));
        assertEquals(2, badge());
    }
}
