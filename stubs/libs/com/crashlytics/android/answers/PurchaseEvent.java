// Stand-in for Fabric's PurchaseEvent (not served by any registry here): an analytics record only.
package com.crashlytics.android.answers;

public class PurchaseEvent {
    private String itemType;
    private boolean success;

    public PurchaseEvent putItemType(String itemType) {
        this.itemType = itemType;
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "itemType=" + itemType + " success=" + success;
    }
}
