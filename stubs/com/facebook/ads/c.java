// Stand-in for Facebook Audience Network's ad error (named c where the app uses it): a code and a
// message. The stand-in only ever reports NO_FILL.
package com.facebook.ads;

public class c {
    public static final int NO_FILL = 1001;

    private final int errorCode;
    private final String errorMessage;

    public c(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
