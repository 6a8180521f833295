package com.Pririro.FC_App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Push messages: delivered to FC_FCMService, or tapped as a notification that opens MainActivity. */
public class PushTest extends AppTestBase {
    private static Intent message(String type, String status) {
        return new Intent().putExtra("type", type).putExtra("status", status);
    }

    @Test
    public void pushOfTypeOneShowsStatusOnSendPage() {
        storeCard(1, "FC1A2B", "04A1B2C3D4E501", "Kq7Rt2Vx9Lm4Pz8N");
        start();
        waitFor(() -> view(R.id.bottomMenu).isShown());
        // the messaging library delivers the message by starting the service
        Robolectric.buildService(FC_FCMService.class, message("1", "New approval request"))
                .create().startCommand(0, 1);
        waitFor(() -> "New approval request".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, view(R.id.PaySend).getVisibility());
        assertEquals(View.GONE, view(R.id.Home).getVisibility());

        // the same extras on an intent to the running activity: type 0 goes back home
        controller.newIntent(message("0", "Top-up done"));
        // Gives the new intent 200 ms to show its toast and switch the page.
        idle(200);
        assertEquals("Top-up done", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.Home).getVisibility());

        // the closed screen is let go, and a push with none open still shows its text
        controller.pause().stop().destroy();
        // Destroying the activity clears the static viewPager, so a later push does not reach a
        // closed screen.
        assertNull(MainActivity.viewPager);
        Robolectric.buildService(FC_FCMService.class, message("1", "Payment received")).create().startCommand(0, 2);
        // Even with no screen, the service still shows the message as a toast.
        waitFor(() -> "Payment received".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tappedNotificationOpensAppOnSendPage() {
        storeCard(1, "FC1A2B", "04A1B2C3D4E501", "Kq7Rt2Vx9Lm4Pz8N");
        // The push extras ride on the launch intent itself, as a tapped notification delivers
        // them.
        Intent launch = message("1", "Payment received").setClass(context, MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // The extras are acted on during start-up; the menu has to be up before the send page is
        // checked.
        idle(3500);
        waitFor(() -> view(R.id.bottomMenu).isShown());
        assertEquals("Payment received", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.PaySend).getVisibility());
    }
}
