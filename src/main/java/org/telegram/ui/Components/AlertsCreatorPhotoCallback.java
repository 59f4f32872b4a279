/*
 * Two-argument callback that forwards an account number, dialog id, photo, context and resources
 * provider, together with the Integer and String it receives, to AlertsCreator.onPhotoCallback.
 */
package org.telegram.ui.Components;

import android.content.Context;

import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

public final class AlertsCreatorPhotoCallback implements Utilities.Callback2 {
    public final int account;
    public final long dialogId;
    public final TLRPC.Photo photo;
    public final Context context;
    public final Theme.ResourcesProvider resourcesProvider;

    public AlertsCreatorPhotoCallback(int account, long dialogId, TLRPC.Photo photo, Context context, Theme.ResourcesProvider resourcesProvider) {
        this.account = account;
        this.dialogId = dialogId;
        this.photo = photo;
        this.context = context;
        this.resourcesProvider = resourcesProvider;
    }

    @Override
    public final void run(Object first, Object second) {
        // Argument order matters: the first must be an Integer and the second a String, or the
        // casts throw ClassCastException.
        AlertsCreator.onPhotoCallback(this.account, this.dialogId, this.photo, this.context, this.resourcesProvider, (Integer) first, (String) second);
    }
}
