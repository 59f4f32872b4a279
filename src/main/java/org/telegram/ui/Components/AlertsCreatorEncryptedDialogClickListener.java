/*
 * Button listener for an alert dialog that captures the values the dialog was built from. On each
 * button press it forwards them, with the pressed dialog and button index, to
 * AlertsCreator.onEncryptedDialogButtonClick. No logic runs here, so what each option flag or the
 * type value means is decided entirely by that handler. The captured objects are shared
 * references, so state changed between construction and the click is what the handler sees.
 */
package org.telegram.ui.Components;

import android.content.Context;

import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

public final class AlertsCreatorEncryptedDialogClickListener implements AlertDialog.OnButtonClickListener {
    public final boolean firstOption;
    public final boolean secondOption;
    public final boolean thirdOption;
    public final TLRPC.User user;
    public final BaseFragment fragment;
    public final boolean fourthOption;
    public final TLRPC.Chat chat;
    public final boolean fifthOption;
    /**
     * Not copied; elements written after construction are the values the handler receives.
     */
    public final boolean[] checks;
    public final boolean sixthOption;
    public final MessagesStorage.BooleanCallback callback;
    public final Theme.ResourcesProvider resourcesProvider;
    /**
     * Passed on unchanged, so the handler works with the same builder object the caller supplied.
     */
    public final AlertDialog.Builder builder;
    public final int type;
    public final Context context;

    public AlertsCreatorEncryptedDialogClickListener(boolean firstOption, boolean secondOption, boolean thirdOption, TLRPC.User user, BaseFragment fragment, boolean fourthOption, TLRPC.Chat chat, boolean fifthOption, boolean[] checks, boolean sixthOption, MessagesStorage.BooleanCallback callback, Theme.ResourcesProvider resourcesProvider, AlertDialog.Builder builder, int type, Context context) {
        this.firstOption = firstOption;
        this.secondOption = secondOption;
        this.thirdOption = thirdOption;
        this.user = user;
        this.fragment = fragment;
        this.fourthOption = fourthOption;
        this.chat = chat;
        this.fifthOption = fifthOption;
        this.checks = checks;
        this.sixthOption = sixthOption;
        this.callback = callback;
        this.resourcesProvider = resourcesProvider;
        this.builder = builder;
        this.type = type;
        this.context = context;
    }

    @Override
    public final void onClick(AlertDialog alertDialog, int which) {
        // Captured values go first in constructor order, then the dialog and which, matching the
        // handler's parameter list.
        AlertsCreator.onEncryptedDialogButtonClick(this.firstOption, this.secondOption, this.thirdOption, this.user, this.fragment, this.fourthOption, this.chat, this.fifthOption, this.checks, this.sixthOption, this.callback, this.resourcesProvider, this.builder, this.type, this.context, alertDialog, which);
    }
}
