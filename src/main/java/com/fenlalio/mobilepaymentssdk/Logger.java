/*
 * Offers a static log call whose empty body ignores tag and message.
 */
package com.fenlalio.mobilepaymentssdk;

/**
 * Internal logger class
 */
class Logger {
    private static final boolean DEBUG = false;

    static void log(String tag,String message) {
    }
}
