/*
 * Button listener holding message and chat context from when a dialog is built; on each button
 * press it passes that context, followed by the dialog and button index, to
 * AlertsCreator.onEncryptedMessagesButtonClick. Unlike the grouped listener it has no checks
 * array, so the handler receives no checkbox state from this path.
 */
package org.telegram.ui.Components;

import android.util.SparseArray;

import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;

public final class AlertsCreatorEncryptedMessagesClickListener implements AlertDialog.OnButtonClickListener {
    public final long dialogId;
    public final boolean flag;
    public final int mode;
    public final MessageObject messageObject;
    public final MessageObject.GroupedMessages groupedMessages;
    public final TLRPC.EncryptedChat encryptedChat;
    public final long secondId;
    public final int count;
    public final int type;
    /**
     * Stored by reference, so selections changed after construction reach the handler as they are
     * at click time.
     */
    public final SparseArray[] selectedMessages;
    public final Runnable onDelete;

    public AlertsCreatorEncryptedMessagesClickListener(long dialogId, boolean flag, int mode, MessageObject messageObject, MessageObject.GroupedMessages groupedMessages, TLRPC.EncryptedChat encryptedChat, long secondId, int count, int type, SparseArray[] selectedMessages, Runnable onDelete) {
        this.dialogId = dialogId;
        this.flag = flag;
        this.mode = mode;
        this.messageObject = messageObject;
        this.groupedMessages = groupedMessages;
        this.encryptedChat = encryptedChat;
        this.secondId = secondId;
        this.count = count;
        this.type = type;
        this.selectedMessages = selectedMessages;
        this.onDelete = onDelete;
    }

    @Override
    public final void onClick(AlertDialog alertDialog, int which) {
        // The onDelete runnable is forwarded, not invoked, here.
        AlertsCreator.onEncryptedMessagesButtonClick(this.dialogId, this.flag, this.mode, this.messageObject, this.groupedMessages, this.encryptedChat, this.secondId, this.count, this.type, this.selectedMessages, this.onDelete, alertDialog, which);
    }
}
