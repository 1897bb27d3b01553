/*
 * Dialog button handler that requests every permission in the list at once, under the activity's
 * multi-permission request code, so the activity's result callback can recognise the answer.
 */
package com.brarovan.racer01;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import java.util.List;

public final class PermissionClickListener implements DialogInterface.OnClickListener {
    public final CSRPlayerActivity activity;
    public final List<String> permissions;

    public PermissionClickListener(CSRPlayerActivity activity, List<String> permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The array is sized from the list; an empty list sends an empty array.
        ActivityCompat.requestPermissions(this.activity, this.permissions.toArray(new String[this.permissions.size()]),
                CSRPlayerActivity.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
    }
}
