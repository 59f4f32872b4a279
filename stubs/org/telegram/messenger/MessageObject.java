/*
 * Stand-in for Telegram's MessageObject: only the members that this project's code uses.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class MessageObject {
    public TLRPC.Message messageOwner;

    public MessageObject(TLRPC.Message message) {
        this.messageOwner = message;
    }

    public int getId() {
        return messageOwner.id;
    }

    public long getDialogId() {
        return messageOwner.dialog_id;
    }

    public boolean isOut() {
        return messageOwner.out;
    }

    public static class GroupedMessages {
    }
}
