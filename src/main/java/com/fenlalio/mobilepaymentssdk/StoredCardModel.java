/*
 * Holds the five string fields of a saved payment card and converts them between three forms: an
 * Android Parcel, a JSON object and JSON text. The Parcel constructor and writeToParcel must keep
 * the same field order. The JSON constructor and toJSON share the five key constants, so the
 * string form of a toJSON result can be read back by the String constructor. Each field starts as
 * an empty string until a constructor or setter replaces it.
 */
package com.fenlalio.mobilepaymentssdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class StoredCardModel implements Parcelable {
    /**
     * These keys are shared by the JSON constructor and toJSON, so changing one renames the key
     * for both reading and writing.
     */
    private final String TAG_CARD_TOKEN = "cardToken";
    private final String TAG_CARD_CUSTOM_NAME = "cardCustomName";
    private final String TAG_CARD_TYPE = "cardType";
    private final String TAG_CARD_PAN_LAST_4 = "cardPanLastDigits";
    private final String TAG_CARD_EXP_DATE = "cardExpDate";
    private String mCardToken = "";
    private String mCardCustomName = "";
    private String mCardType = "";
    private String mCardPanLastDigits = "";
    private String mCardExpDate = "";

    public StoredCardModel() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * moves values into the wrong fields.
     */
    public StoredCardModel(Parcel in) {
        mCardToken = in.readString();
        mCardCustomName = in.readString();
        mCardType = in.readString();
        mCardPanLastDigits = in.readString();
        mCardExpDate = in.readString();
    }

    /**
     * Fields are read in declaration order, and a missing key raises JSONException, which is only
     * printed. Fields read before the failure keep their parsed values and the rest stay empty, so
     * malformed text leaves all five empty.
     */
    public StoredCardModel(String data) {
        try {
            final JSONObject jsonData = new JSONObject(data);
            mCardToken = jsonData.getString(TAG_CARD_TOKEN);
            mCardCustomName = jsonData.getString(TAG_CARD_CUSTOM_NAME);
            mCardType = jsonData.getString(TAG_CARD_TYPE);
            mCardPanLastDigits = jsonData.getString(TAG_CARD_PAN_LAST_4);
            mCardExpDate = jsonData.getString(TAG_CARD_EXP_DATE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parcelable requires this static field so Android can rebuild instances, and arrays of them,
     * from a Parcel.
     */
    public static final Creator<StoredCardModel> CREATOR = new Creator<StoredCardModel>() {
        @Override
        public StoredCardModel createFromParcel(Parcel in) {
            return new StoredCardModel(in);
        }

        @Override
        public StoredCardModel[] newArray(int size) {
            return new StoredCardModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCardToken);
        dest.writeString(mCardCustomName);
        dest.writeString(mCardType);
        dest.writeString(mCardPanLastDigits);
        dest.writeString(mCardExpDate);
    }

    public String getCardToken() {
        return mCardToken;
    }

    public void setCardToken(String cardToken) {
        mCardToken = cardToken;
    }

    public String getCardCustomName() {
        return mCardCustomName;
    }

    public void setCardCustomName(String cardCustomName) {
        mCardCustomName = cardCustomName;
    }

    public String getCardType() {
        return mCardType;
    }

    public void setCardType(String cardType) {
        mCardType = cardType;
    }

    public String getCardPanLastDigits() {
        return mCardPanLastDigits;
    }

    public void setCardPanLastDigits(String cardPanLastDigits) {
        mCardPanLastDigits = cardPanLastDigits;
    }

    public String getCardExpDate() {
        return mCardExpDate;
    }

    public void setCardExpDate(String cardExpDate) {
        mCardExpDate = cardExpDate;
    }

    /**
     * Writes the same keys the String constructor reads. A field set to null is left out, because
     * put with a null value removes the key, and reading that text back would then stop at the
     * missing key.
     */
    public JSONObject toJSON() {
        JSONObject storedCardObject = new JSONObject();
        try {
            storedCardObject.put(TAG_CARD_TOKEN, mCardToken);
            storedCardObject.put(TAG_CARD_CUSTOM_NAME, mCardCustomName);
            storedCardObject.put(TAG_CARD_TYPE, mCardType);
            storedCardObject.put(TAG_CARD_PAN_LAST_4, mCardPanLastDigits);
            storedCardObject.put(TAG_CARD_EXP_DATE, mCardExpDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return storedCardObject;
    }

}
