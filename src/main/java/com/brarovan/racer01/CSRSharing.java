package com.brarovan.racer01;

import android.app.Activity;

/**
 * Sharing helper. The activity hands itself over in onCreate.
 */
public class CSRSharing {
    public static CSRSharing sInstance;
    public Activity activity;

    /**
     * Lazy creation with no locking, as in CSRCompress.
     */
    public static CSRSharing Instance() {
        if (sInstance == null){
            sInstance = new CSRSharing();
        }
        return sInstance;
    }

    public void onCreate(Activity activity) {
        this.activity = activity;
    }
}
