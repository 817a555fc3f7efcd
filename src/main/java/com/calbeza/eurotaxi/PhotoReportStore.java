/*
 * Reads over one live list of reasons: lookups and the required and captured lists are computed
 * fresh on each call, so they always reflect the list's current contents.
 */
package com.calbeza.eurotaxi;

import android.text.TextUtils;

import com.calbeza.eurotaxi.model.PhotoType;
import com.calbeza.eurotaxi.model.ReportReason;

import java.util.ArrayList;
import java.util.List;

/**
 * The report reasons the server asked photos for, with their photo types. The list is shared: the
 * photo list adapter shows the same instance.
 */
public class PhotoReportStore {
    private final ArrayList<ReportReason> reasons = new ArrayList<>();

    public ArrayList<ReportReason> getReasons() {
        // Returns the list itself, not a copy, so callers fill and change it in place.
        return reasons;
    }

    public void clear() {
        reasons.clear();
    }

    /**
     * The photo type with this id in any reason, or null.
     */
    public PhotoType findPhotoType(String id) {
        for (ReportReason reason : reasons) {
            for (PhotoType photoType : reason.getPhotoTypeList()) {
                // Photo types without an id never match, even when the id searched for is null;
                // the first match wins when ids repeat.
                if (photoType.getId() != null && photoType.getId().equals(id)) {
                    return photoType;
                }
            }
        }
        return null;
    }

    /**
     * Every photo type of every reason: each is uploaded, so each needs a photo.
     */
    public List<PhotoType> getRequiredPhotoTypes() {
        List<PhotoType> photoTypes = new ArrayList<>();
        for (ReportReason reason : reasons) {
            // Example: reasons with 2 and 3 photo types give a list of 5, in reason order.
            photoTypes.addAll(reason.getPhotoTypeList());
        }
        return photoTypes;
    }

    /**
     * The photo types that have a photo taken on this device.
     */
    public List<PhotoType> getCapturedPhotoTypes() {
        List<PhotoType> photoTypes = new ArrayList<>();
        for (PhotoType photoType : getRequiredPhotoTypes()) {
            // isEmpty treats both a null and an empty path as not captured.
            if (!TextUtils.isEmpty(photoType.getLocalPath())) {
                photoTypes.add(photoType);
            }
        }
        return photoTypes;
    }
}
