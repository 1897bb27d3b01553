package com.brarovan.racer01;

import android.content.DialogInterface;

import java.util.List;

public final class PermissionClickListener implements DialogInterface.OnClickListener {
    public final CSRPlayerActivity activity;
    public final List permissions;

    public PermissionClickListener(CSRPlayerActivity activity, List permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The list must hold only Strings; toArray fills this presized array and throws
        // ArrayStoreException otherwise.
        String[] permission = new String[this.permissions.size()];
        androidx.core.widget.e_2.n(this.activity, (String[]) this.permissions.toArray(permission));
    }
}
