/*
 * Stand-in for Telegram's TLRPC: only the protocol types that the AlertsCreator* callbacks here
 * name, the chat id that AlertsCreator.matchesChatId reads, and the message fields that the
 * forwarding hook reads.
 */
package org.telegram.tgnet;

public class TLRPC {
    public static class ChannelParticipant extends TLObject {
    }

    public static class User extends TLObject {
    }

    public static class Chat extends TLObject {
        public long id;
    }

    public static class EncryptedChat extends TLObject {
    }

    public static class ChatFull extends TLObject {
    }

    public static class TL_error extends TLObject {
    }

    public static class Photo extends TLObject {
    }

    public static class Message extends TLObject {
        public int id;
        public long dialog_id;
        /** The text, or the caption of a media message. */
        public String message;
        public boolean out;
        /** Set on protected content, which may not be forwarded or saved. */
        public boolean noforwards;
    }

    /** A message of a secret (end-to-end encrypted) chat. */
    public static class TL_message_secret extends Message {
    }

    /** A service message, such as a member joining. */
    public static class TL_messageService extends Message {
    }
}
