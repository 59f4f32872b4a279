/*
 * Forwards its captured values, with the clicked view appended last, to
 * AlertsCreator.onIdsViewClick on every click.
 */
package org.telegram.ui.Components;

import android.view.View;

import org.telegram.ui.ActionBar.AlertDialog;

public final class AlertsCreatorIdsViewClickListener implements View.OnClickListener {
    /**
     * Shared with whoever created this listener, so a selection written by the handler is visible
     * to other holders of the array.
     */
    public final int[] selection;
    public final long dialogId;
    public final String key;
    public final long secondId;
    public final AlertDialog.Builder builder;
    public final Runnable onDone;

    public AlertsCreatorIdsViewClickListener(int[] selection, long dialogId, String key, long secondId, AlertDialog.Builder builder, Runnable onDone) {
        this.selection = selection;
        this.dialogId = dialogId;
        this.key = key;
        this.secondId = secondId;
        this.builder = builder;
        this.onDone = onDone;
    }

    @Override
    public final void onClick(View view) {
        AlertsCreator.onIdsViewClick(this.selection, this.dialogId, this.key, this.secondId, this.builder, this.onDone, view);
    }
}
