/*
 * Keeps card records in one private SharedPreferences file, in numbered slots from 1 to MAX_CARDS.
 * Each slot has three Base64 entries: the card's own key, encrypted with a fixed app key, and the
 * serial number and tag ID, each encrypted with that card key. Reading a card therefore takes two
 * steps: getEncKey first, then getSerialNumber or getTagID with its result. Separate single
 * entries hold a token with a card name, and the last used slot. Removing a card clears its slot
 * and shifts each higher slot down by one.
 */
package com.Pririro.FC_App;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecureStorageManager {
    private static final String ENC_KEY_ALIAS = "enc_key_alias";
    private static final String PREFS_NAME = "MyPrefs";
    /**
     * Read once when the class loads. Every slot loop runs from 1 to this value inclusive, so slot
     * 0 is never used.
     */
    private static final int MAX_CARDS = MainActivity.getMaxCards();



    public static void storeLastUsedCard(Context context, int index) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("last_used_card_index", index);
        editor.apply();
    }

    public static int getLastUsedCard(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The same -1 is written by clearStoredData, so -1 means no card is selected whether or
        // not anything was ever stored.
        return sharedPreferences.getInt("last_used_card_index", -1); // Default to -1 if not found
    }

    /**
     * Counts only slots whose serial number entry exists; the tag and key entries are not checked.
     * With cards in slots 1 and 3, the result is 2, so the count need not equal the highest slot
     * number.
     */
    public static int getCardCount(Context context) {
        int cardCount = 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (int i = 1; i <= MAX_CARDS; i++) {
            String serialNumberAlias = "serial_number_alias" + i;
            if (sharedPreferences.contains(serialNumberAlias)) {
                cardCount++;
            }
        }
        return cardCount;
    }

    /**
     * Builds one JSON object per stored card: its decrypted tag ID, its slot number as id, and
     * chk. chk is the lowercase hex SHA-256 of the decrypted serial number followed by the card
     * key, the same value TransactionsAdapter sends with its requests. A card whose processing
     * throws is logged and left out of the array.
     */
    public static JSONArray getCardsInfo(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray cardsInfo = new JSONArray();

        for (int i = 1; i <= MAX_CARDS; i++) {
            String serialNumberAlias = "serial_number_alias" + i;
            if (sharedPreferences.contains(serialNumberAlias)) {
                try {
                    JSONObject cardInfo = new JSONObject();

                    // The card key has to be decrypted first because it is the key for the two
                    // values read next.
                    String encKey = getEncKey(context, i);
                    String serialNumber = getSerialNumber(context, encKey, i);
                    String tagId = getTagID(context, encKey, i);

                    String checksum = generateSHA256Checksum(serialNumber + encKey);
                    cardInfo.put("tag_id", tagId);
                    cardInfo.put("chk", checksum);
                    cardInfo.put("id", i);
                    cardsInfo.put(cardInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return cardsInfo;
    }


    /**
     * Encrypts with the card's own key. If encryptString fails it returns null, nothing is
     * written, and any earlier value in the slot stays.
     */
    public static void storeSerialNumber(Context context, String serialNumber, String encKey, int index) {
        try {
            String encryptedSerialNumber = encryptString(serialNumber, encKey);

            if (encryptedSerialNumber != null) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("serial_number_alias" + index, encryptedSerialNumber);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as storeSerialNumber, but written under the slot's tag ID entry.
     */
    public static void storeTagID(Context context, String tagID, String encKey, int index) {
        try {
            String encryptedTagId = encryptString(tagID, encKey);

            if (encryptedTagId != null) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("tag_id_alias" + index, encryptedTagId);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the card key with the fixed key passed to encryptString; getEncKey must unwrap it with
     * the same key. The UTF-8 bytes of that key must be 16, 24 or 32 long for AES.
     */
    public static void storeEncKey(Context context, String encKey, int index) {
        try {
            // Encrypt the encKey with the app's fixed key
            String encryptedEncKey = encryptString(encKey, "YOUR_AES_KEY_16B");

            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(ENC_KEY_ALIAS + index, encryptedEncKey);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier token. The old entry is removed first, then the new value is written as
     * the Base64 ciphertext, '::', and the plain card name. Base64 output never contains ':', so
     * the first '::' marks the end of the ciphertext, which getCardToken and getCardName rely on.
     */
    public static void storeCardToken(Context context, String tokenEncKey, String tokenCardName) {
        try {
            clearCardToken(context);
            // Encrypt the token with the app's fixed key, then append the card name
            String EncKey = encryptString(tokenEncKey, "YOUR_AES_KEY_16B");
            String CardName = EncKey + "::" + tokenCardName;

            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("card_token_alias", CardName);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the slot has no serial number or decryption fails. encKey must be the
     * plain key returned by getEncKey for the same slot, not the stored wrapped value.
     */
    public static String getSerialNumber(Context context, String encKey, int index) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String encryptSerialNumber = sharedPreferences.getString("serial_number_alias" + index, null);

        if (encryptSerialNumber == null) {
            return null;
        }

        try {
            // Decrypt the serial number using the decrypted encKey
            return decryptString(encryptSerialNumber, encKey);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getTagID(Context context, String encKey, int index) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String encryptTagId = sharedPreferences.getString("tag_id_alias" + index, null);

        if (encryptTagId == null) {
            return null;
        }

        try {
            // Decrypt the tag ID using the decrypted encKey
            return decryptString(encryptTagId, encKey);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the plain card key for a slot, or null if the slot has none or it cannot be
     * decrypted.
     */
    public static String getEncKey(Context context, int index) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String encryptedEncKey = sharedPreferences.getString(ENC_KEY_ALIAS + index, null);
            if (encryptedEncKey != null) {
                // Decrypt the encKey with the app's fixed key
                return decryptString(encryptedEncKey, "YOUR_AES_KEY_16B");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getCardToken(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String tokenEncKey = sharedPreferences.getString("card_token_alias", null);
            if (tokenEncKey != null) {
                // Decrypt the token part with the app's fixed key
                String tmpToken = tokenEncKey.split("::")[0];
                return decryptString(tmpToken, "YOUR_AES_KEY_16B");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getCardName(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String tokenCardName = sharedPreferences.getString("card_token_alias", null);
            if (tokenCardName != null) {
                // The card name is stored after the first "::" separator and may hold more of them
                String[] parts = tokenCardName.split("::", 2);
                return parts.length > 1 ? parts[1] : "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }




    // Encrypt the string using the provided key
    public static String encryptString(String text, String key) {
        try {
            // The key string's UTF-8 bytes are used as is, so their length must be 16, 24 or 32;
            // otherwise init throws and null is returned. The output is Base64 of the IV followed
            // by the CBC ciphertext, the layout decryptString reads back.
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            // Generate a new IV for each encryption
            SecureRandom random = new SecureRandom();
            // AES has a 16-byte block, so the IV is 16 bytes. A fresh IV per call makes equal
            // plaintexts encrypt to different strings.
            byte[] iv = new byte[cipher.getBlockSize()];
            random.nextBytes(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

            // PKCS7 always pads: 5 bytes of text become 16, and 16 bytes become 32. With the IV in
            // front, 5 bytes of text give 32 bytes, which encode to 44 Base64 characters.
            byte[] encryptedBytes = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

            // Combine IV and encrypted data
            byte[] combined = new byte[iv.length + encryptedBytes.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encryptedBytes, 0, combined, iv.length, encryptedBytes.length);

            // The DEFAULT flag wraps lines at 76 characters and ends with a newline; decoding with
            // the same flag accepts this whitespace.
            String encryptedText = android.util.Base64.encodeToString(combined, android.util.Base64.DEFAULT);

            return encryptedText;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Decrypt the string using the provided key
    public static String decryptString(String encryptedText, String key) {
        try {
            // Wrong key, bad Base64, too little data or bad padding all end in the catch and give
            // null instead of an exception, so callers only need a null check.
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            byte[] combined = android.util.Base64.decode(encryptedText, android.util.Base64.DEFAULT);

            // Extract IV from the combined data
            byte[] iv = Arrays.copyOfRange(combined, 0, cipher.getBlockSize());
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            byte[] encryptedBytes = Arrays.copyOfRange(combined, cipher.getBlockSize(), combined.length);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            String decryptedText = new String(decryptedBytes, StandardCharsets.UTF_8);

            return decryptedText;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }




    // Method to generate a SHA-256 checksum
    public static String generateSHA256Checksum(String input) {
        try {
            // Create a MessageDigest instance for SHA-256
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // Hash the input string
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));

            // Convert the byte array into a hexadecimal string
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns the signed byte into 0..255, so -1 prints as 'ff'. A
                // byte of 10 prints as 'a' and gets a leading zero to '0a', keeping the result at
                // 64 hex characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0'); // Add leading zero if necessary
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Reads come from the stored values, not from this editor's pending changes, so each slot is
     * moved using its value from before the shift. Removals in one editor are applied before puts,
     * so a slot emptied in its own step and refilled in the next keeps the moved value. With
     * removedIndex 2 and MAX_CARDS 3, slot 3 moves to 2 and slot 3 is removed.
     */
    public static void rearrangeCards(Context context, int removedIndex) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        for (int i = removedIndex + 1; i <= MAX_CARDS; i++) {
            String currentSerialNumberAlias = "serial_number_alias" + i;
            String currentTagIdAlias = "tag_id_alias" + i;
            // Same text as ENC_KEY_ALIAS, so these keys match the ones written by storeEncKey.
            String currentEncKeyAlias = "enc_key_alias" + i;

            String nextSerialNumberAlias = "serial_number_alias" + (i - 1);
            String nextTagIdAlias = "tag_id_alias" + (i - 1);
            String nextEncKeyAlias = "enc_key_alias" + (i - 1);

            // Move the current card's data to the previous index
            String serialNumber = sharedPreferences.getString(currentSerialNumberAlias, null);
            String tagId = sharedPreferences.getString(currentTagIdAlias, null);
            // An empty slot reads as null, and putString with null acts as a remove, so gaps move
            // down as well.
            String encKey = sharedPreferences.getString(currentEncKeyAlias, null);

            // Store it in the previous index
            editor.putString(nextSerialNumberAlias, serialNumber);
            editor.putString(nextTagIdAlias, tagId);
            editor.putString(nextEncKeyAlias, encKey);

            // Remove the current card's data
            editor.remove(currentSerialNumberAlias);
            editor.remove(currentTagIdAlias);
            editor.remove(currentEncKeyAlias);
        }

        editor.apply();
    }

    /**
     * The first apply updates memory at once, so rearrangeCards, with its own editor, already sees
     * this slot as empty before shifting the higher slots. Later cards move down one slot number,
     * which is also why the last used index is reset rather than kept.
     */
    public static void clearStoredData(Context context, int index) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("serial_number_alias" + index);
        editor.remove("tag_id_alias" + index);
        editor.remove("enc_key_alias" + index);
        editor.putInt("last_used_card_index", -1); // Reset the last used card index
        editor.apply();
        rearrangeCards(context, index);
    }

    public static void clearCardToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("card_token_alias");
        editor.apply();
    }
}
