/*
 * Checks what launch shows in each stored-card situation: no card, a last-used card, a card with a
 * PIN, several cards with no last-used one, a card the server refuses, an unreachable server, and
 * another app of the same family installed. Each test sets up storage, stubs or packages before
 * start(), then waits for the screen the app switches to.
 */
package com.Pririro.FC_App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.LinearLayout;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {
    @Test
    public void freshStartShowsLinkCardScreenWithStatusReport() {
        start();
        // The start screen is gone and the link screen shows, with its prompt and a status report
        // among the visible texts.
        assertEquals(View.GONE, view(R.id.startScreen).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.GetCard).getVisibility());
        String shown = shownTexts();
        assertTrue(shown, shown.contains(context.getString(R.string.link_your_card)));
        assertTrue(shown, shown.contains(context.getString(R.string.status_info)));
    }

    @Test
    public void lastUsedCardIsLookedUpAndOpensHome() {
        storeCard(1, "FC1A2B", "04A1B2C3D4E501", "Kq7Rt2Vx9Lm4Pz8N");
        start();
        waitFor(() -> view(R.id.bottomMenu).getVisibility() == View.VISIBLE);
        assertEquals("Hello, Ivan!", text(R.id.Hello));
        // This card has no PIN, so home opens without the PIN layout.
        assertEquals(View.GONE, view(R.id.PIN_layout).getVisibility());
        assertTrue(shownTexts().contains(context.getString(R.string.status_ready)));
    }

    @Test
    public void cardWithPinAsksForPinBeforeTheMenu() {
        storeCard(1, "FC3C4D", "04A1B2C3D4E502", "Hw3Jd8Sk1Qa6Ye5U");
        start();
        waitFor(() -> view(R.id.PIN_layout).getVisibility() == View.VISIBLE);
        // The PIN layout shows while the bottom menu stays hidden.
        assertEquals(View.GONE, view(R.id.bottomMenu).getVisibility());
    }

    @Test
    public void storedCardsWithoutLastUsedOpenTheChooser() {
        storeCard(1, "FC1A2B", "04A1B2C3D4E501", "Kq7Rt2Vx9Lm4Pz8N");
        storeCard(2, "FC3C4D", "04A1B2C3D4E502", "Hw3Jd8Sk1Qa6Ye5U");
        // -1 marks no last-used card, so the app lists the stored cards instead of opening one.
        SecureStorageManager.storeLastUsedCard(context, -1);
        start();
        LinearLayout list = view(R.id.cards_list_layout);
        // Each card adds a row and a divider, so two cards make four children.
        waitFor(() -> list.getChildCount() == 4); // two card rows, each with its divider
        assertEquals(context.getString(R.string.choose_card), text(R.id.Welcome_scr));
        String shown = shownTexts();
        assertTrue(shown, shown.contains("FC1A2B") && shown.contains("Ivan Petrov") && shown.contains("Maria Georgieva"));
    }

    @Test
    public void cardRefusedByServerIsReportedAndChooserOpens() {
        // This key gives a checksum the server does not accept, so the card lookup fails.
        storeCard(1, "FC1A2B", "04A1B2C3D4E501", "NotTheCardsKey16"); // chk the server does not accept
        start();
        waitFor(() -> view(R.id.choose_card_layout).getVisibility() == View.VISIBLE);
        assertTrue(shownTexts().contains(context.getString(R.string.msg_err10)));
        assertTrue(text(R.id.LinkStatus).contains("Card not recognised")); // the server's text, "ERR - " cut off
    }

    @Test
    public void unreachableServerShowsConnectionErrorAndRetriesAfter30s() {
        storeCard(1, "FC1A2B", "04A1B2C3D4E501", "Kq7Rt2Vx9Lm4Pz8N");
        stubs.BackendStub.unreachable = true; // requests get no HTTP answer
        start();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.comm_error), ShadowToast.getTextOfLatestToast());
        // The connection error shows both as a toast and among the visible status texts.
        assertTrue(shownTexts().contains(context.getString(R.string.msg_err2)));
        stubs.BackendStub.unreachable = false;
        // Once the flag is cleared, idling 30000 ms reaches the retry, which then loads home.
        idle(30000);
        waitFor(() -> view(R.id.bottomMenu).getVisibility() == View.VISIBLE);
        assertEquals("Hello, Ivan!", text(R.id.Hello));
    }

    @Test
    public void otherAppOfTheFamilyInstalledShowsItsDialog() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.GoPass";
        // Installing a package under one of the family's package names makes the app show its
        // family dialog at start.
        shadowOf(context.getPackageManager()).installPackage(other);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.Pririro_apps), shadowOf(dialog).getMessage().toString());
    }
}
