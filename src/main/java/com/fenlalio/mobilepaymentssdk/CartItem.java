package com.fenlalio.mobilepaymentssdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;

/**
 * One line of a purchase cart: article name, quantity and unit price. The currency is set by the
 * purchase request before the item is sent.
 */
public class CartItem implements Parcelable {
    // Request parameter names, each followed by the item's index
    private static final String TAG_ARTICLE = "Article_";
    private static final String TAG_QUANTITY = "Quantity_";
    private static final String TAG_PRICE = "Price_";
    private static final String TAG_AMOUNT = "Amount_";
    private static final String TAG_CURRENCY = "Currency_";

    private String mName = "";
    private int mQuantity;
    private float mPrice;
    /**
     * Empty until setCurrency, so an item parcelled before the purchase request carries "".
     */
    private String mCurrency = "";

    public CartItem(String name, int quantity, float price) {
        mName = name;
        mQuantity = quantity;
        mPrice = price;
    }

    /**
     * Reads must follow the write order in writeToParcel.
     */
    protected CartItem(Parcel in) {
        mName = in.readString();
        mQuantity = in.readInt();
        mPrice = in.readFloat();
        mCurrency = in.readString();
    }

    public static final Creator<CartItem> CREATOR = new Creator<CartItem>() {
        @Override
        public CartItem createFromParcel(Parcel in) {
            return new CartItem(in);
        }

        @Override
        public CartItem[] newArray(int size) {
            return new CartItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeInt(mQuantity);
        dest.writeFloat(mPrice);
        dest.writeString(mCurrency);
    }

    /**
     * Quantity times unit price, e.g. 2 x 1.25 gives 2.5.
     */
    public float getAmount() {
        // This is float arithmetic: 3 x 0.1 may not be exactly 0.3, but formatAmount still gives
        // "0.30".
        return mQuantity * mPrice;
    }

    void setCurrency(String currency) {
        mCurrency = currency;
    }

    /**
     * The item's request parameters, named with the given index: index 0 gives Article_0,
     * Quantity_0, Price_0, Amount_0 and Currency_0.
     */
    ArrayList<Pair<String, String>> getCartItemToHTTPPostFormat(int index) {
        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>(TAG_ARTICLE + index, mName));
        params.add(new Pair<String, String>(TAG_QUANTITY + index, String.valueOf(mQuantity)));
        // Price and amount go as two-decimal text with a dot, e.g. 1.5 gives "1.50".
        params.add(new Pair<String, String>(TAG_PRICE + index, Utils.formatAmount(mPrice)));
        params.add(new Pair<String, String>(TAG_AMOUNT + index, Utils.formatAmount(getAmount())));
        params.add(new Pair<String, String>(TAG_CURRENCY + index, mCurrency));
        return params;
    }
}
