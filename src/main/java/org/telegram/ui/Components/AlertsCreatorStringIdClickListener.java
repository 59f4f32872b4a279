/*
 * Dialog button listener that forwards a dialog id, key, selection array, second id, type and
 * completion runnable, followed by the dialog and button index, to
 * AlertsCreator.onStringIdButtonClick.
 */
package org.telegram.ui.Components;

import org.telegram.ui.ActionBar.AlertDialog;

public final class AlertsCreatorStringIdClickListener implements AlertDialog.OnButtonClickListener {
    public final long dialogId;
    public final String key;
    /**
     * Kept by reference, so its elements are read at click time.
     */
    public final int[] selection;
    public final long secondId;
    public final int type;
    public final Runnable onDone;

    public AlertsCreatorStringIdClickListener(long dialogId, String key, int[] selection, long secondId, int type, Runnable onDone) {
        this.dialogId = dialogId;
        this.key = key;
        this.selection = selection;
        this.secondId = secondId;
        this.type = type;
        this.onDone = onDone;
    }

    @Override
    public final void onClick(AlertDialog alertDialog, int which) {
        AlertsCreator.onStringIdButtonClick(this.dialogId, this.key, this.selection, this.secondId, this.type, this.onDone, alertDialog, which);
    }
}
