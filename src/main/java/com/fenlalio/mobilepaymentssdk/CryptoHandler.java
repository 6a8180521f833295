package com.fenlalio.mobilepaymentssdk;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * Request signing, response verification and card data encryption with the keys given to MyPos:
 * the client private key (PKCS#8) signs, the server public key (X.509 SubjectPublicKeyInfo)
 * verifies and encrypts. Keys are read from MyPos on every call, so a new init takes effect at once.
 */
class CryptoHandler {
    private static CryptoHandler instance = null;

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    // Joins the values that are signed
    private static final String VALUES_SEPARATOR = "-";


    /**
     * The handler holds no state, and every call reads the keys anew.
     */
    static synchronized CryptoHandler getInstance() {
        if (instance == null)
            instance = new CryptoHandler();

        return instance;
    }


    /**
     * Signs the values of the params in list order, joined with "-" and taken as UTF-8, with
     * SHA256withRSA and the client private key. Returns the signature in Base64 without line
     * breaks, or "" when the key cannot be used (the server then rejects the request).
     */
    String generateSignature(ArrayList<Pair<String, String>> params) {
        ArrayList<String> values = new ArrayList<String>();
        // Only the values are signed, not the names, so the order of params changes the signature.
        for (int i = 0; i < params.size(); i++)
            values.add(params.get(i).second);

        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(getClientPrivateKey());
            // For example, the values "a" and "b" sign the bytes of "a-b".
            signature.update(TextUtils.join(VALUES_SEPARATOR, values).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * The response is a flat JSON object whose Signature member signs the values of all other
     * members in the order they appear, joined and signed as in generateSignature but with the
     * server key. False for anything that is not such a response.
     */
    boolean verifySignature(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // A missing or non-Base64 Signature throws and gives false.
            byte[] signatureBytes = Base64.decode(object.getString(IPCProtocol.TAG_SIGNATURE), Base64.DEFAULT);

            ArrayList<String> values = new ArrayList<String>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals(IPCProtocol.TAG_SIGNATURE))
                    values.add(object.getString(key));
            }

            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(getServerPublicKey());
            signature.update(TextUtils.join(VALUES_SEPARATOR, values).getBytes(StandardCharsets.UTF_8));
            return signature.verify(signatureBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * RSA PKCS#1 v1.5 encryption of the UTF-8 text with the server public key, in Base64 without
     * line breaks; "" when the key cannot be used.
     */
    String encryptPKCS1PaddingEncodeBase64(String data) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getServerPublicKey());
            // PKCS#1 v1.5 limits the input to the key size less 11 bytes, e.g. 245 bytes for a
            // 2048-bit key. Longer text fails and gives "".
            return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }


    private PrivateKey getClientPrivateKey() throws GeneralSecurityException {
        // Base64.DEFAULT accepts line breaks, so a key body still split into PEM lines decodes. A
        // bad key throws, and the callers turn that into "" or false.
        byte[] keyBytes = Base64.decode(MyPos.getInstance().getClientPrivateKey(), Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
    }


    private PublicKey getServerPublicKey() throws GeneralSecurityException {
        byte[] keyBytes = Base64.decode(MyPos.getInstance().getMyPOSPublicKey(), Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
    }
}
