/*
 * Stand-in for Telegram's TLRPC: only the protocol types that the AlertsCreator* callbacks here
 * name, and the chat id that AlertsCreator.matchesChatId reads.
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
}
