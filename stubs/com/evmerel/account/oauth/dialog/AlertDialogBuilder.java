// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// SDK's alert dialog builder, used by AuthorizeActivity for the SSL warning; the platform's
// AlertDialog.Builder does the work.
package com.evmerel.account.oauth.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class AlertDialogBuilder extends AlertDialog.Builder {
    public AlertDialogBuilder(Context context) {
        super(context);
    }
}
