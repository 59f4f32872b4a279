/*
 * Button listener that stores message and chat context captured when a dialog is built and, on
 * each button press, forwards it with the dialog and button index to
 * AlertsCreator.onEncryptedGroupedButtonClick. It carries the same values as the encrypted
 * messages listener plus a checks array, and decides nothing itself.
 */
package org.telegram.ui.Components;

import android.util.SparseArray;

import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;

public final class AlertsCreatorEncryptedGroupedClickListener implements AlertDialog.OnButtonClickListener {
    public final long dialogId;
    public final boolean flag;
    public final int mode;
    public final MessageObject messageObject;
    public final MessageObject.GroupedMessages groupedMessages;
    public final TLRPC.EncryptedChat encryptedChat;
    public final long secondId;
    public final int count;
    /**
     * Read at click time, not construction time, because only the array reference is stored.
     */
    public final boolean[] checks;
    public final int type;
    /**
     * Array of sparse arrays held by reference; the handler sees its current contents.
     */
    public final SparseArray[] selectedMessages;
    public final Runnable onDelete;

    public AlertsCreatorEncryptedGroupedClickListener(long dialogId, boolean flag, int mode, MessageObject messageObject, MessageObject.GroupedMessages groupedMessages, TLRPC.EncryptedChat encryptedChat, long secondId, int count, boolean[] checks, int type, SparseArray[] selectedMessages, Runnable onDelete) {
        this.dialogId = dialogId;
        this.flag = flag;
        this.mode = mode;
        this.messageObject = messageObject;
        this.groupedMessages = groupedMessages;
        this.encryptedChat = encryptedChat;
        this.secondId = secondId;
        this.count = count;
        this.checks = checks;
        this.type = type;
        this.selectedMessages = selectedMessages;
        this.onDelete = onDelete;
    }

    @Override
    public final void onClick(AlertDialog alertDialog, int which) {
        // onDelete is only passed along here; whether it runs is up to the handler.
        AlertsCreator.onEncryptedGroupedButtonClick(this.dialogId, this.flag, this.mode, this.messageObject, this.groupedMessages, this.encryptedChat, this.secondId, this.count, this.checks, this.type, this.selectedMessages, this.onDelete, alertDialog, which);
    }
}
