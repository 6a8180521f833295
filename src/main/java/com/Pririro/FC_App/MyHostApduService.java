/*
 * Emulates an NFC tag over host card emulation. onStartCommand builds a length-prefixed NDEF file
 * holding a text record of the stored tag id and amount plus a checksum record, and
 * processCommandApdu serves that file to the reader. Commands must come in order: the application
 * select first, then a select of the capability container or of the NDEF file, then reads from the
 * selected one. Selection flags and readyToProcess are reset on every start and on deactivation.
 * The read that reaches the end of the NDEF file sends a local NDEF_MESSAGE_READ broadcast one
 * second later.
 */
package com.Pririro.FC_App;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;

public class MyHostApduService extends HostApduService {

    private static final String TAG = "MyHostApduService";

    // AID for our service
    private static final byte[] SELECT_APPLICATION = {
            (byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, (byte) 0x07, (byte) 0xD2, (byte) 0x76,
            (byte) 0x00, (byte) 0x00, (byte) 0x85, (byte) 0x01, (byte) 0x01, (byte) 0x00
    };

    // Select Capability Container
    private static final byte[] SELECT_CAPABILITY_CONTAINER = {
            (byte) 0x00, (byte) 0xa4, (byte) 0x00, (byte) 0x0c, (byte) 0x02, (byte) 0xe1, (byte) 0x03
    };

    // Select Ndef File
    private static final byte[] SELECT_NDEF_FILE = {
            (byte) 0x00, (byte) 0xa4, (byte) 0x00, (byte) 0x0c, (byte) 0x02, (byte) 0xe1, (byte) 0x04
    };

    // EF Capability Container
    private static final byte[] CAPABILITY_CONTAINER_FILE = {
            (byte) 0x00, (byte) 0x0f, (byte) 0x20, (byte) 0x00, (byte) 0x3B, (byte) 0x00, (byte) 0x34, (byte) 0x04, (byte) 0x06, (byte) 0xe1, (byte) 0x04, (byte) 0x00, (byte) 0xff, (byte) 0x00, (byte) 0xff
    };

    // Success message
    private static final byte[] SUCCESS_SW = {(byte) 0x90, (byte) 0x00};

    // Failure message
    private static final byte[] FAILURE_SW = {(byte) 0x6a, (byte) 0x82};

    // Ndef record file
    private byte[] mNdefRecordFile;

    // App and NDEF file selected
    private boolean mAppSelected;
    /**
     * At most one of mCcSelected and mNdefSelected is set: each file select clears the other, and
     * the application select clears both.
     */
    private boolean mCcSelected;
    private boolean mNdefSelected;

    // Card data loaded from secure storage
    private String serialNumber = "";
    private String enc_key = "";
    private String tag_id = "";

    /**
     * While false, processCommandApdu answers nothing; onStartCommand and onDeactivated set it
     * back to true.
     */
    private boolean readyToProcess = true;

    public void setReady(boolean status) {
        readyToProcess = status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAppSelected = false;
        mCcSelected = false;
        mNdefSelected = false;

        // Loaded for the card selected in MainActivity; enc_key is fetched first because the other
        // two reads take it.
        enc_key = SecureStorageManager.getEncKey(this, MainActivity.currentCard);
        serialNumber = SecureStorageManager.getSerialNumber(this, enc_key, MainActivity.currentCard);
        tag_id = SecureStorageManager.getTagID(this, enc_key, MainActivity.currentCard);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mAppSelected = false;
        mCcSelected = false;
        mNdefSelected = false;
        readyToProcess = true;

        // A restart of the service after it was killed brings no intent.
        String updatedAmount = intent != null ? intent.getStringExtra("amount") : null;
        // This amount is used whenever the intent carries none.
        if (updatedAmount == null) updatedAmount = "1.00";

        // Loaded again on every start: the user may have switched cards since the last one.
        enc_key = SecureStorageManager.getEncKey(this, MainActivity.currentCard);
        serialNumber = SecureStorageManager.getSerialNumber(this, enc_key, MainActivity.currentCard);
        tag_id = SecureStorageManager.getTagID(this, enc_key, MainActivity.currentCard);

        // With no stored tag id the file is not rebuilt and keeps its earlier content; before the
        // first build it stays null, so every command goes unanswered.
        if(tag_id != null && !tag_id.isEmpty()) {
            String checksum_str = serialNumber + enc_key;
            // The checksum record is the result of generateSHA256Checksum on serialNumber followed
            // by enc_key.
            String hashedChecksum = SecureStorageManager.generateSHA256Checksum(checksum_str);

            // Dynamically update the NDEF message with the new amount
            NdefMessage updatedMessage = getNdefMessage(tag_id, hashedChecksum, updatedAmount);

            // Recalculate the length and update the NDEF record file
            int ndefLength = updatedMessage.getByteArrayLength();
            mNdefRecordFile = new byte[2 + ndefLength];
            // The file starts with a two-byte big-endian length: for a 300-byte message, (300 &
            // 0xFF00) / 256 = 1 and 300 & 0xFF = 0x2C, so it begins 0x01 0x2C.
            mNdefRecordFile[0] = (byte) ((ndefLength & 0xFF00) / 256);
            mNdefRecordFile[1] = (byte) (ndefLength & 0x00FF);
            System.arraycopy(updatedMessage.toByteArray(), 0, mNdefRecordFile, 2, updatedMessage.getByteArrayLength());
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds the same length-prefixed file layout as onStartCommand from a ready message.
     */
    private void handleNdefMessage(NdefMessage ndefMessage) {
        // Initialize NDEF record file for reading
        int ndefLength = ndefMessage.getByteArrayLength();
        mNdefRecordFile = new byte[2 + ndefLength];
        mNdefRecordFile[0] = (byte) ((ndefLength & 0xFF00) / 256);
        mNdefRecordFile[1] = (byte) (ndefLength & 0x00FF);
        System.arraycopy(ndefMessage.toByteArray(), 0, mNdefRecordFile, 2, ndefMessage.getByteArrayLength());
    }

    private NdefMessage getNdefMessage(String tag_id, String checksum, String price) {
        // Create nfc tag records to store
        if(tag_id.length() == 0 || checksum.length() == 0)
            return null;

        // The first record joins tag id and amount with a bar, e.g. "A1" and "2.50" give
        // "A1|2.50"; both records use the language "en".
        NdefRecord tagRecord = NdefRecord.createTextRecord("en", tag_id + "|" + price);
        NdefRecord checksumRecord = NdefRecord.createTextRecord("en", checksum);
        return new NdefMessage(tagRecord, checksumRecord);
    }

    private NdefMessage getNdefUrlMessage(String path, String passwd) {
        // Create nfc tag records to store
        if(path.length() == 0 || passwd.length() == 0)
            return null;

        // Builds two URI records and returns null if either input is empty.
        NdefRecord path_ndef = NdefRecord.createUri(path);
        NdefRecord passwd_ndef = NdefRecord.createUri(passwd);
        return new NdefMessage(path_ndef, passwd_ndef);
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        if(!readyToProcess) {
            return null;
        }

        // Until onStartCommand has built the file, every command gets no answer from here.
        if (mNdefRecordFile == null)
            return null;

        // SELECT Command
        if (Arrays.equals(SELECT_APPLICATION, commandApdu)) {
            mAppSelected = true;
            mCcSelected = false;
            mNdefSelected = false;
            return SUCCESS_SW;
        } else if (mAppSelected && Arrays.equals(SELECT_CAPABILITY_CONTAINER, commandApdu)) {
            mCcSelected = true;
            mNdefSelected = false;
            return SUCCESS_SW;
        } else if (mAppSelected && Arrays.equals(SELECT_NDEF_FILE, commandApdu)) {
            mCcSelected = false;
            mNdefSelected = true;
            return SUCCESS_SW;
        } else if (commandApdu[0] == (byte) 0x00 && commandApdu[1] == (byte) 0xb0) {
            // READ command
            int offset = (commandApdu[2] & 0xff) * 256 + (commandApdu[3] & 0xff);
            int length = (commandApdu[4] & 0xff);

            // The response is the requested bytes followed by SUCCESS_SW.
            byte[] readResponse = new byte[length + SUCCESS_SW.length];

            // The capability container is served only whole, at offset 0 and with exactly its
            // 15-byte length; partial reads get FAILURE_SW.
            if (mCcSelected && offset == 0 && length == CAPABILITY_CONTAINER_FILE.length) {
                System.arraycopy(CAPABILITY_CONTAINER_FILE, offset, readResponse, 0, length);
                System.arraycopy(SUCCESS_SW, 0, readResponse, length, SUCCESS_SW.length);
                return readResponse;
            } else if (mNdefSelected && (offset + length <= mNdefRecordFile.length)) {
                System.arraycopy(mNdefRecordFile, offset, readResponse, 0, length);
                System.arraycopy(SUCCESS_SW, 0, readResponse, length, SUCCESS_SW.length);

                // After the read that reaches the end of the file, notify the app.
                if (offset + length == mNdefRecordFile.length) new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Notify the app that the message was read
                        Intent intent = new Intent("NDEF_MESSAGE_READ");
                        // LocalBroadcastManager delivers only to receivers registered in this app,
                        // and the Handler posts on the looper of the thread that handled the
                        // command.
                        LocalBroadcastManager.getInstance(MyHostApduService.this).sendBroadcast(intent);
                    }
                }, 1000);

                return readResponse;
            }
        }

        // Default Response
        return FAILURE_SW;
    }

    @Override
    public void onDeactivated(int reason) {
        // After a lost field or a new reader, the exchange must start again from the application
        // select.
        mAppSelected = false;
        mCcSelected = false;
        mNdefSelected = false;
        readyToProcess = true;
    }

    private String bytesToHexString(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // Formats each byte as two upper-case hex digits, e.g. {0x0A, (byte) 0xFF} gives
            // "0AFF".
            result.append(String.format("%02X", b));
        }
        return result.toString();
    }
}
