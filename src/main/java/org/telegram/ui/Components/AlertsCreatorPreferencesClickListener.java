/*
 * Click listener that forwards a selection array, two ids, a type, a SharedPreferences instance, a
 * dialog builder and a completion runnable, plus the clicked view, to
 * AlertsCreator.onPreferencesClick.
 */
package org.telegram.ui.Components;

import android.content.SharedPreferences;
import android.view.View;

import org.telegram.ui.ActionBar.AlertDialog;

public final class AlertsCreatorPreferencesClickListener implements View.OnClickListener {
    /**
     * Held by reference, so the handler sees the array's elements as they are at click time.
     */
    public final int[] selection;
    public final long dialogId;
    public final long secondId;
    public final int type;
    /**
     * The preferences object is passed on as is; any reading or writing happens in the handler.
     */
    public final SharedPreferences preferences;
    public final AlertDialog.Builder builder;
    public final Runnable onDone;

    public AlertsCreatorPreferencesClickListener(int[] selection, long dialogId, long secondId, int type, SharedPreferences preferences, AlertDialog.Builder builder, Runnable onDone) {
        this.selection = selection;
        this.dialogId = dialogId;
        this.secondId = secondId;
        this.type = type;
        this.preferences = preferences;
        this.builder = builder;
        this.onDone = onDone;
    }

    @Override
    public final void onClick(View view) {
        AlertsCreator.onPreferencesClick(this.selection, this.dialogId, this.secondId, this.type, this.preferences, this.builder, this.onDone, view);
    }
}
