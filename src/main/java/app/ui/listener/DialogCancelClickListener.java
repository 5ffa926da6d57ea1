/*
 * Click handler that cancels its dialog. The purchase dialog on the store screen wires its cancel
 * button to it.
 */
package app.ui.listener;

import android.app.Dialog;
import android.view.View;

public final class DialogCancelClickListener implements View.OnClickListener {

    public final Dialog dialog;

    public DialogCancelClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        Dialog dialog = this.dialog;
        dialog.cancel();
    }
}
