package com.Pririro.FC_App;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenlalio.mobilepaymentssdk.CartItem;
import com.fenlalio.mobilepaymentssdk.MyPos;
import com.fenlalio.mobilepaymentssdk.PurchaseActivity;
import com.fenlalio.mobilepaymentssdk.StoreCardActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ApprovalsAdapter.ApprovalListener, QRCodeScannerManager.QRCodeScannerResultHandler {
    private static final String[] PRIRIRO_APP_PACKAGE_NAMES = {"com.example.GoPass"};
    private NfcAdapter nfcAdapter;
    private String POS_sum;
    private LinearLayout Cards_List, Choose_Card, PaySend, Receive, Home, MenuSettings;
    private BottomNavigationView bottomMenu;
    private TextView Welcome_scr, Add_Card_text, LinkStatus, infoMess;
    private ImageView Add_Card_pic, NFCcode, QRcode;
    private EditText input_amount_pos;
    private String card_owner, serialNumber = "", enc_key = "", tag_id = "", is_error, appLanguage, LinkError, systemCurrency;
    private boolean CardAssigned, POS_Pay_after_store, isQRIconClicked = false, isQRIcon2Clicked = false;
    private final Handler retryHandler;
    private QRCodeScannerManager qrCodeScannerManager;
    private ConstraintLayout GetCard;
    private Button btnPaySend, btnPaySend1;
    private final ActivityResultLauncher<Intent> storeCardLauncher;
    private final ActivityResultLauncher<Intent> purchaseLauncher;
    private TabLayout tabLayoutLink;
    static ViewPager2 viewPager;
    public static int currentCard;
    private int cardCount;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private void createNotificationChannel(String channelId, CharSequence name, String description, int importance) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // The channel is created only if it does not exist yet, so calling this again with the
        // same id does not replace the settings of the existing channel.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void SetCard(int cardIndex) {
        // An index of -1 means no card is selected, and in that case the current card state is
        // left untouched.
        if (cardIndex == -1) return;
        // The encryption key is read first, because the serial number and the tag id are both
        // looked up with it for the same card index.
        enc_key = SecureStorageManager.getEncKey(this,cardIndex);
        serialNumber = SecureStorageManager.getSerialNumber(this, enc_key,cardIndex);
        tag_id = SecureStorageManager.getTagID(this, enc_key,cardIndex);
        CardAssigned = true;
        currentCard = cardIndex;
        // This removes any pending retry of getSerialInfo before calling it directly, so a
        // scheduled retry does not run on top of the new card's lookup.
        retryHandler.removeCallbacks(this::getSerialInfo);
        getSerialInfo();
    }

    private void ChooseCard() {
        bottomMenu.setVisibility(View.GONE);
        bottomMenu.setEnabled(false);
        viewPager.setUserInputEnabled(false);
        Cards_List.removeAllViews();
        JSONArray cards_info_saved = SecureStorageManager.getCardsInfo(this);
        // The array is turned into a string here, before the request, so getParams sends the
        // stored list as it stood at this moment. The array itself is then changed by the matching
        // loop.
        final String local_cards_list = cards_info_saved.toString();
        // The request is only queued from the executor. Its success and error callbacks both
        // return to the UI thread through runOnUiThread, because they add views and show toasts.
        executor.execute(() -> {
            StringRequest stringRequest1 = new StringRequest(Request.Method.POST, "https://cards.service.example/cards_info_app.php", response -> runOnUiThread(() -> {
                Log.d("myapp", "Server response: " + response);
                try {
                    int storedId;
                    String Tag, storedTag, cardsStatus;
                    JSONObject cards = new JSONObject(response);
                    JSONArray cards_info = cards.getJSONArray("cards_info");
                    is_error = cards.optString("error", "");
                    if (cards_info != null) {
                        for (int i = 0; i < cards_info.length(); i++) {
                            JSONObject card = cards_info.getJSONObject(i);
                            Tag = card.optString("Tag");
                            final int cardsId = card.optInt("Id", -1);
                            for (int j = 0; j < cards_info_saved.length(); j++) {
                                JSONObject saved = cards_info_saved.getJSONObject(j);
                                storedTag = saved.optString("tag_id");
                                storedId = saved.optInt("id", -1);
                                // A stored card matches only when both the tag and the numeric id
                                // agree. A server card with a known tag but a different id still
                                // gets a row, and its stored entry stays behind to be cleared.
                                if (Tag.equals(storedTag) && cardsId == storedId) {
                                    // Removing the matched entry leaves only the stored cards the
                                    // server did not return, and the loop further down clears
                                    // those from storage. The break stops the scan at the first
                                    // match, so one server card consumes at most one stored entry.
                                    cards_info_saved.remove(j);  // Remove processed cards for removal in case not in server response
                                    break;
                                }
                            }
                            LinearLayout Card_info = new LinearLayout(this);
                            Card_info.setOrientation(LinearLayout.HORIZONTAL);
                            TextView view1 = new TextView(this);
                            // The tag is shown in lime only when it equals the tag of the card now
                            // in use. Other cards show their tag in the default color.
                            cardsStatus = Tag.equals(tag_id) ? getString(R.string.home_Card1) + "<br><b><span style='color:lime'>" + Tag + "</span></b>" : getString(R.string.home_Card1) + "<br><b>" + Tag + "</b>";
                            // The dot is lime only when Active is exactly 1. Any other value,
                            // including a missing field read as -1, shows red.
                            cardsStatus = cardsStatus + " - <big><span style='color: " + (card.optInt("Active", -1) == 1 ? "lime" : "red") + ";'>\u2b24</span></big>";
                            // The open padlock is shown only when Locked is exactly 0. Any other
                            // value, including a missing field, shows the closed padlock.
                            view1.setText(Html.fromHtml(cardsStatus + (card.optInt("Locked", -1) == 0 ? " <big>\ud83d\udd13</big>" : " <big>\ud83d\udd12</big>"), Html.FROM_HTML_MODE_COMPACT));
                            view1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                            view1.setTextSize(16);
                            view1.setPadding(15, 0, 15, 0);
                            view1.setTextColor(getResources().getColor(R.color.white, getTheme()));
                            view1.setTypeface(Typeface.create("comfortaa", Typeface.NORMAL));
                            TextView view2 = new TextView(this);
                            cardsStatus = getString(R.string.home_Owner) + "<br><b>" + card.optString("Owner") + "</b>";
                            view2.setText(Html.fromHtml(cardsStatus, Html.FROM_HTML_MODE_COMPACT));
                            view2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                            view2.setTextSize(16);
                            view2.setPadding(50, 0, 15, 0);
                            view2.setTextColor(getResources().getColor(R.color.white, getTheme()));
                            view2.setTypeface(Typeface.create("comfortaa", Typeface.NORMAL));
                            Card_info.addView(view1);
                            Card_info.addView(view2);
                            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    200
                            );
                            Card_info.setLayoutParams(cardParams);
                            Card_info.setGravity(Gravity.CENTER);
                            Card_info.setPadding(30, 0, 30, 0);
                            Card_info.setBackgroundResource(R.drawable.gradient_background_cards);
                            // The margin is set on cardParams after they were attached to the
                            // view. This still takes effect, because the view holds that same
                            // params object and the layout pass comes later.
                            cardParams.setMargins(0, 50, 0, 0);
                            Card_info.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view3) {
                                    // Clicking a card other than the current one switches to it
                                    // through SetCard; clicking the current card only closes the
                                    // chooser and restores the navigation.
                                    if (currentCard != cardsId) {
                                        SetCard(cardsId);
                                    } else {
                                        Choose_Card.setVisibility(View.GONE);
                                        bottomMenu.setVisibility(View.VISIBLE);
                                        bottomMenu.setEnabled(true);
                                        viewPager.setUserInputEnabled(true);
                                        Welcome_scr.setText(card_owner);
                                        Home.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            Cards_List.addView(Card_info);
                            View mess = new View(this);
                            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3);
                            mess.setLayoutParams(rowParams);
                            mess.setBackgroundColor(getResources().getColor(R.color.black, getTheme()));
                            Cards_List.addView(mess);
                        }

                        boolean delete_card = false;
                        // Remove remaining Tag_ids in storage - not in server response
                        while (cards_info_saved.length() != 0) {
                            JSONObject saved_card = cards_info_saved.getJSONObject(0);
                            int savedId = saved_card.optInt("id", -1);
                            SecureStorageManager.clearStoredData(this, savedId);
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(tag_id)
                                    .addOnCompleteListener(task -> {
                                        String msg = "Unsubscribed : " + tag_id;
                                        if (!task.isSuccessful()) {
                                            msg = "Unsubscription : " + tag_id + " failed";
                                        }
                                    });
                            cards_info_saved.remove(0);
                            delete_card = true;
                        }
                        // The count is reloaded only when at least one card was cleared.
                        // currentCard is set to -1 so that no stale index points at a card whose
                        // stored data is gone.
                        if (delete_card) {
                            cardCount = SecureStorageManager.getCardCount(this);
                            currentCard = -1;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }), error -> runOnUiThread(() -> {
                Log.e("myapp", "Error: " + error.toString());
                String error_message = getString(R.string.comm_error);
                Toast.makeText(MainActivity.this, error_message, Toast.LENGTH_LONG).show();
            }
            )
            )
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-App-Identifier", "YOUR_APP_IDENTIFIER");
                    return headers;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("cards_list", local_cards_list);
                    params.put("app_lang", appLanguage);
                    return params;
                }
            };
            MyRequestQueueSingleton.getInstance(this).getRequestQueue().add(stringRequest1);
        });
        Choose_Card.setVisibility(View.VISIBLE);
        Welcome_scr.setText(getString(R.string.choose_card));
        // Adding a card is offered only while fewer than 3 cards are stored. cardCount is the
        // value held when the chooser opens, and the server response may update it afterwards.
        if (cardCount < 3) {
            Add_Card_text.setVisibility(View.VISIBLE);
            Add_Card_pic.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .asGif()
                    .load(R.drawable.add_card)
                    .into(Add_Card_pic);
            Add_Card_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Choose_Card.setVisibility(View.GONE);
                    CardAddUI();
                }
            });
        } else {// No card add if there are already 3 cards
            Add_Card_text.setVisibility(View.GONE);
            Add_Card_pic.setVisibility(View.GONE);
        }
    }

    private void CardAddUI() {
        bottomMenu.setVisibility(View.GONE);
        bottomMenu.setEnabled(false);
        viewPager.setUserInputEnabled(false);
        Home.setVisibility(View.GONE);
        CardAssigned = false;
        Drawable closeIcon = getResources().getDrawable(R.drawable.ic_close, getTheme());
        // The close action appears only when at least one card exists, so a user with no cards
        // cannot leave the linking screen.
        if (cardCount > 0) {
            infoMess.setCompoundDrawablesWithIntrinsicBounds(null, null, null, closeIcon);
            infoMess.setCompoundDrawablePadding(8); // small margin
            infoMess.setOnClickListener(null);
            infoMess.setOnClickListener(v -> {
                // If a card is still selected, closing returns to the home screen; otherwise the
                // chooser opens. When LinkError is non-empty, the card is reloaded and the error
                // is cleared.
                if (currentCard != -1) {
                    GetCard.setVisibility(View.GONE);
                    bottomMenu.setVisibility(View.VISIBLE);
                    bottomMenu.setEnabled(true);
                    viewPager.setUserInputEnabled(true);
                    Welcome_scr.setText(card_owner);
                    Home.setVisibility(View.VISIBLE);
                    CardAssigned = true;
                    // LinkError must not be null here, because isEmpty is called on it directly.
                    if (!LinkError.isEmpty()) {
                        SetCard(currentCard);
                        LinkError = "";
                    }
                } else {
                    ChooseCard();
                }
            });
        } else {
            infoMess.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            infoMess.setOnClickListener(null);
        }
        GetCard.setVisibility(View.VISIBLE);
        Welcome_scr.setText(getString(R.string.link_your_card));

        // The tabs are rebuilt every time this screen opens. addOnTabSelectedListener adds one
        // more listener on each call and the earlier ones are never removed, so repeated visits
        // stack up handlers.
        tabLayoutLink.removeAllTabs();
        tabLayoutLink.addTab(tabLayoutLink.newTab().setText("NFC"));
        tabLayoutLink.addTab(tabLayoutLink.newTab().setText("QR Code"));
        tabLayoutLink.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Leaving for the NFC tab stops the QR scanner, so the camera does not keep
                // running while it is hidden.
                if (tab.getPosition() == 0) {  // NFC tab
                    qrCodeScannerManager.stopQRCodeScanner();
                    Glide.with(MainActivity.this)
                            .load(R.drawable.fc_check_card)
                            .into(NFCcode);
                    String nfc_message = getString(R.string.nfc_text);
                    LinkStatus.setText(Html.fromHtml(nfc_message, Html.FROM_HTML_MODE_COMPACT));
                    NFCcode.setVisibility(View.VISIBLE);
                    QRcode.setVisibility(View.GONE);
                } else if (tab.getPosition() == 1) {  // QR Code tab
                    Glide.with(MainActivity.this)
                            .load(R.drawable.qr_code)
                            .into(QRcode);
                    String qr_message = getString(R.string.qr_text);
                    LinkStatus.setText(Html.fromHtml(qr_message, Html.FROM_HTML_MODE_COMPACT));
                    QRcode.setVisibility(View.VISIBLE);
                    NFCcode.setVisibility(View.GONE);
                    QRcode.setOnClickListener(onClick -> startQRCodeScanner(1));
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        // When the device has no NFC adapter, the screen starts on the QR tab instead.
        if (nfcAdapter != null) {    // NFC supported
            Glide.with(this)
                    .load(R.drawable.fc_check_card)
                    .into(NFCcode);
            String nfc_message = getString(R.string.nfc_text);
            LinkStatus.setText(Html.fromHtml(nfc_message, Html.FROM_HTML_MODE_COMPACT));
            NFCcode.setVisibility(View.VISIBLE);
            // Auto-select NFC tab
            Objects.requireNonNull(tabLayoutLink.getTabAt(0)).select();
        } else {    // NFC not supported
            Glide.with(this)
                    .load(R.drawable.qr_code)
                    .into(QRcode);
            String qr_message = getString(R.string.qr_text);
            LinkStatus.setText(Html.fromHtml(qr_message, Html.FROM_HTML_MODE_COMPACT));
            QRcode.setVisibility(View.VISIBLE);
            QRcode.setOnClickListener(onClick -> startQRCodeScanner(1));
            // Auto-select QR Code tab
            Objects.requireNonNull(tabLayoutLink.getTabAt(1)).select();
        }
    }

    public void onAddCardBtnClick(boolean pay_after_adding_card) {
        POS_Pay_after_store = pay_after_adding_card;
        Intent intent = new Intent(this, StoreCardActivity.class);
        // The card is checked with a 0.05 verification charge, and the auto-reverse option asks
        // the SDK to reverse that charge.
        intent.putExtra(MyPos.INTENT_EXTRA_VERIFICATION_AMOUNT, 0.05F);
        intent.putExtra(MyPos.INTENT_EXTRA_AUTO_REVERSE, true);
        intent.putExtra(MyPos.INTENT_EXTRA_CUSTOM_LOGO_RESOURCE, R.drawable.merchang_banner);
        storeCardLauncher.launch(intent);
    }

    public void onPayBtnClick(boolean fromCard) {
        ArrayList<CartItem> cartItems = new ArrayList<>();
        float fl;
        // The leading currency symbol and the spaces after it are stripped, and a decimal comma is
        // changed to a dot. For example, with systemCurrency "EUR", "EUR 12,50" becomes "12.50".
        // systemCurrency goes into the pattern as a regular expression, so a symbol like "$" would
        // be read as an anchor rather than as text. If the rest is empty or not a number,
        // parseFloat throws NumberFormatException.
        String sum = input_amount_pos.getText().toString().replaceFirst("^" + systemCurrency + "\\s+", "").replace(",", ".");
        fl = Float.parseFloat(sum);
        POS_sum = Float.toString(fl);
        // The cart holds one item, named with the current tag id, with quantity 1 and the entered
        // amount as its price.
        cartItems.add(new CartItem(tag_id, 1, fl));
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.putExtra(MyPos.INTENT_EXTRA_CUSTOM_LOGO_RESOURCE, R.drawable.merchang_banner);
        intent.putExtra(MyPos.INTENT_EXTRA_WITHOUT_CUSTOM_NAME, true);
        intent.putExtra(MyPos.INTENT_EXTRA_CART_ITEMS, cartItems);
        // The order id is the current time in milliseconds, so two purchases started in the same
        // millisecond would get the same id.
        intent.putExtra(MyPos.INTENT_EXTRA_ORDER_ID, Long.toString(System.currentTimeMillis()));
        // The stored card token is attached only when the caller asks to pay from a card and a
        // token exists; otherwise the SDK collects the card details itself.
        if (fromCard && isCardStored()) {
            intent.putExtra(MyPos.INTENT_EXTRA_CARD_TOKEN, getStoredCardToken());
        }
        purchaseLauncher.launch(intent);
    }

    private boolean isCardStored() {
        // A card counts as stored exactly when the storage returns a non-null token.
        return getStoredCardToken() != null;
    }

    private void saveStoredCardToken(String cardToken, String cardName) {
        SecureStorageManager.storeCardToken(this,cardToken,cardName);
    }

    private String getStoredCardToken() {
        return SecureStorageManager.getCardToken(this);
    }

    private String getStoredCardName() {
        return SecureStorageManager.getCardName(this);
    }

    private void deleteStoredCardToken() {
        SecureStorageManager.clearCardToken(this);
    }

    /**
     * This returns true at the first listed package that is installed. A package that is not found
     * throws NameNotFoundException, which moves the loop on to the next name.
     */
    private boolean PririroAppsInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String pkgName : PRIRIRO_APP_PACKAGE_NAMES) {
            try {
                ApplicationInfo pkgInfo = pm.getApplicationInfo(pkgName, 0);
                if (pkgInfo != null) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                // Try next package name
            }
        }
        return false;
    }

    private void newNotification(Intent intent) {
        // This acts only on intents that carry a "type" extra, so launches without that extra do
        // nothing here.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("type")) {
            String messageType = intent.getStringExtra("type");
            String messageBody = intent.getStringExtra("status");
            // Type "0" opens page 0 and type "1" opens page 1 without animation. Any other type
            // leaves the page as it is but still shows the status toast.
            if ("0".equals(messageType)) {
                viewPager.setCurrentItem(0, false);
            } else if ("1".equals(messageType)) {
                viewPager.setCurrentItem(1, false);
            }
            Toast.makeText(getApplicationContext(), messageBody, Toast.LENGTH_LONG).show();
        }
    }

    private void showMenu(int menuId) {
        GetCard.setVisibility(View.GONE);
        Choose_Card.setVisibility(View.GONE);
        // Any QR scan started from either payment screen is stopped before the screen changes, and
        // its hidden button is shown again. Each flag is cleared so that the stop runs only once.
        if (isQRIconClicked) {
            isQRIconClicked = !isQRIconClicked;
            qrCodeScannerManager.stopQRCodeScanner();
            btnPaySend1.setVisibility(View.VISIBLE);
        }
        if (isQRIcon2Clicked) {
            isQRIcon2Clicked = !isQRIcon2Clicked;
            qrCodeScannerManager.stopQRCodeScanner();
            btnPaySend.setVisibility(View.VISIBLE);
        }
        // Exactly the panel whose id matches menuId is shown. An id that matches none of them
        // hides all four.
        PaySend.setVisibility(menuId == PaySend.getId() ? View.VISIBLE : View.GONE);
        Receive.setVisibility(menuId == Receive.getId() ? View.VISIBLE : View.GONE);
        Home.setVisibility(menuId == Home.getId() ? View.VISIBLE : View.GONE);
        MenuSettings.setVisibility(menuId == MenuSettings.getId() ? View.VISIBLE : View.GONE);
    }

}
