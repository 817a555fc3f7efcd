// Stand-in for Fabric's LoginEvent (not served by any registry here).
package com.crashlytics.android.answers;

public class LoginEvent {
    private boolean success;

    public LoginEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "success=" + success;
    }
}
