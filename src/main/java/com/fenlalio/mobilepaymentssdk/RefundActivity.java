/*
 * Refunds part or all of an earlier transaction, identified by its transaction reference, and
 * returns the outcome to the launching activity. onCreate reads the reference, order id and
 * amount, and closes at once with the not-initialized status if they are unusable. Otherwise
 * refund shows the progress bar and sends an IPC refund request whose listener builds the result
 * intent and finishes. Both outcomes use RESULT_OK, and the status extra tells them apart.
 */
package com.fenlalio.mobilepaymentssdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class RefundActivity extends AppCompatActivity implements View.OnClickListener {

    private String mTransactionReference;
    private String mOrderId;
    private float mAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank);
        init();
        // A missing amount defaults to 0 and is rejected like an explicit zero. The order id is
        // not checked and is sent as it is, possibly null.
        if (mTransactionReference == null || mAmount == 0f || !MyPos.getInstance().isInitialized()) {
            Intent intent = new Intent();
            intent.putExtra(MyPos.INTENT_EXTRA_STATUS, MyPos.STATUS_INTERNAL_SDK_NOT_INITIALIZED);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            refund();
        }
    }

    private void init() {
        mTransactionReference = getIntent().getStringExtra(MyPos.INTENT_EXTRA_TRANSACTION_REFERENCE);
        mOrderId = getIntent().getStringExtra(MyPos.INTENT_EXTRA_ORDER_ID);
        mAmount = getIntent().getFloatExtra(MyPos.INTENT_EXTRA_AMOUNT, 0);
        findViewById(R.id.back_button).setOnClickListener(this);
        ((TextView) findViewById(R.id.toolbar_title_text_view)).setText(getString(R.string.refund));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            super.onBackPressed();
        }
    }

    private void refund() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        IPCRefund refund = new IPCRefund();
        refund.setTransactionRef(mTransactionReference);
        // The currency is the SDK-wide setting, not a value from the launching intent.
        refund.setCurrency(MyPos.getInstance().getCurrency());
        refund.setAmount(Utils.formatAmount(mAmount));
        refund.setOrderId(mOrderId);
        refund.setOnCommandCompleteListener(new IPCRefund.OnCommandCompleteListener() {
            @Override
            public void onCommandComplete(String transactionReference, String amount, String currency) {
                hideProgress();
                Intent result = new Intent();
                result.putExtra(MyPos.INTENT_EXTRA_AMOUNT, Float.valueOf(amount));
                result.putExtra(MyPos.INTENT_EXTRA_CURRENCY, currency);
                result.putExtra(MyPos.INTENT_EXTRA_TRANSACTION_REFERENCE, transactionReference);
                result.putExtra(MyPos.INTENT_EXTRA_STATUS, MyPos.STATUS_SUCCESS);
                setResult(Activity.RESULT_OK, result);
                finish();
            }

            @Override
            public void onError(int status) {
                hideProgress();
                Intent result = new Intent();
                // On failure only the status is returned; no amount, currency or reference is
                // attached.
                result.putExtra(MyPos.INTENT_EXTRA_STATUS, status);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
        refund.sendRequest();
    }

    private void hideProgress() {
        // Posted with runOnUiThread so the progress bar is changed on the UI thread, whichever
        // thread the listener calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
        });
    }
}
