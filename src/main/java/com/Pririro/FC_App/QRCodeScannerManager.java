/*
 * Shows a barcode scanner view on demand, reports the first decoded code to the result handler
 * together with the caller's mode value, and then hides the scanner. isScannerActive links the
 * parts: startScanner is ignored while a scan runs, and the forwarded onResume, onPause and
 * onDestroy reach the CaptureManager only while the flag is set. The owning Activity therefore has
 * to call these from its own lifecycle.
 */
package com.Pririro.FC_App;

import android.app.Activity;
import android.view.View;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class QRCodeScannerManager {
    private final Activity activity;
    private final DecoratedBarcodeView barcodeScannerView;
    private final CaptureManager captureManager;
    private boolean isScannerActive;
    private final QRCodeScannerResultHandler resultHandler;

    public QRCodeScannerManager(Activity activity, DecoratedBarcodeView barcodeScannerView, QRCodeScannerResultHandler resultHandler) {
        this.activity = activity;
        this.barcodeScannerView = barcodeScannerView;
        this.captureManager = new CaptureManager(activity, barcodeScannerView);
        // Capture settings are read from the activity's launching intent; no saved state is
        // passed.
        this.captureManager.initializeFromIntent(activity.getIntent(), null);
        this.isScannerActive = false;
        this.resultHandler = resultHandler;
    }

    public void startScanner(int mode) {
        // A second call during a scan is ignored, so its mode is dropped and the first mode stays
        // in effect.
        if (!isScannerActive) {
            barcodeScannerView.setVisibility(View.VISIBLE);
            captureManager.onResume();
            isScannerActive = true;

            // decodeSingle delivers one result; the handler runs before the scanner stops, with
            // the mode passed through unchanged.
            barcodeScannerView.decodeSingle(new BarcodeCallback() {
                @Override
                public void barcodeResult(BarcodeResult result) {
                    handleResult(result.getText(), mode);
                    stopQRCodeScanner();
                }
            });
        }
    }

    /**
     * Runs even when no scan is active: it hides the view, pauses capture and clears the flag.
     */
    public void stopQRCodeScanner() {
        barcodeScannerView.setVisibility(View.GONE);
        captureManager.onPause();
        isScannerActive = false;
    }

    private void handleResult(String text, int mode) {
        // With a null handler the scanned text goes nowhere.
        if (resultHandler != null) {
            resultHandler.onQRCodeScanned(text, mode);
        }
    }

    // Forward lifecycle methods
    public void onResume() {
        if (isScannerActive) {
            captureManager.onResume();
        }
    }

    public void onPause() {
        if (isScannerActive) {
            captureManager.onPause();
        }
    }

    public void onDestroy() {
        if (isScannerActive) {
            captureManager.onDestroy();
        }
    }

    public interface QRCodeScannerResultHandler {
        void onQRCodeScanned(String result, int mode);
    }
}
