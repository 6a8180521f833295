// Stand-in for the real OTP view library, which the package registries here do not serve.
// Written from its callers in the app: only the members they call.
package com.mukeshsolanki;

/** Called by {@link OtpView} with its text once every digit is entered. */
public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
