// Stand-in for Firebase's InstanceIdResult (not served by any registry here).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
