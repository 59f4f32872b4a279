/*
 * Carries the context of a channel-participants request and, when the reply arrives through
 * RequestDelegate.run, hands that context together with the response and error to
 * AlertsCreator.onChannelParticipantsResponse. The constructor only stores its arguments and run
 * is its sole behaviour, so every decision about the reply is made by that static handler. Arrays
 * are kept by reference, so delegates built over the same arrays read and write the same counters,
 * participant slots and dialog holder.
 */
package org.telegram.ui.Components;

import android.util.SparseArray;

import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

public final class AlertsCreatorChannelParticipantsRequestDelegate implements RequestDelegate {
    /**
     * The caller's array itself, not a copy: final fixes only the reference, so element updates
     * made elsewhere are visible to the handler when run is called.
     */
    public final int[] requestCounter;
    public final int[] resultCounter;
    public final int index;
    public final TLRPC.ChannelParticipant[] channelParticipants;
    public final int slot;
    /**
     * Holding an array instead of a dialog means the handler sees whichever dialog occupies it
     * when the reply arrives, not the one present at construction.
     */
    public final AlertDialog[] progressDialog;
    public final BaseFragment fragment;
    public final TLRPC.User user;
    public final TLRPC.Chat chat;
    public final TLRPC.EncryptedChat encryptedChat;
    public final TLRPC.ChatFull chatInfo;
    public final long dialogId;
    public final MessageObject selectedMessage;
    public final SparseArray[] selectedMessages;
    public final MessageObject.GroupedMessages selectedGroup;
    public final int mode;
    public final int type;
    public final Runnable onDelete;
    public final Runnable onComplete;
    public final Theme.ResourcesProvider resourcesProvider;

    public AlertsCreatorChannelParticipantsRequestDelegate(int[] requestCounter, int[] resultCounter, int index, TLRPC.ChannelParticipant[] channelParticipants, int slot, AlertDialog[] progressDialog, BaseFragment fragment, TLRPC.User user, TLRPC.Chat chat, TLRPC.EncryptedChat encryptedChat, TLRPC.ChatFull chatInfo, long dialogId, MessageObject selectedMessage, SparseArray[] selectedMessages, MessageObject.GroupedMessages selectedGroup, int mode, int type, Runnable onDelete, Runnable onComplete, Theme.ResourcesProvider resourcesProvider) {
        this.requestCounter = requestCounter;
        this.resultCounter = resultCounter;
        this.index = index;
        this.channelParticipants = channelParticipants;
        this.slot = slot;
        this.progressDialog = progressDialog;
        this.fragment = fragment;
        this.user = user;
        this.chat = chat;
        this.encryptedChat = encryptedChat;
        this.chatInfo = chatInfo;
        this.dialogId = dialogId;
        this.selectedMessage = selectedMessage;
        this.selectedMessages = selectedMessages;
        this.selectedGroup = selectedGroup;
        this.mode = mode;
        this.type = type;
        this.onDelete = onDelete;
        this.onComplete = onComplete;
        this.resourcesProvider = resourcesProvider;
    }

    @Override
    public final void run(TLObject response, TLRPC.TL_error error) {
        // Passes every field in constructor order, then the response and error, with no null check
        // on either, so handling of a missing response or an error rests with the handler.
        AlertsCreator.onChannelParticipantsResponse(this.requestCounter, this.resultCounter, this.index, this.channelParticipants, this.slot, this.progressDialog, this.fragment, this.user, this.chat, this.encryptedChat, this.chatInfo, this.dialogId, this.selectedMessage, this.selectedMessages, this.selectedGroup, this.mode, this.type, this.onDelete, this.onComplete, this.resourcesProvider, response, error);
    }
}
