// Play Billing stand-in: a response code and its debug message.
package com.android.billingclient.api;

public record BillingResult(int responseCode, String debugMessage) {

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
