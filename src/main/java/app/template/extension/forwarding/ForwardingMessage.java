/*
 * Holds the details of one incoming message that ForwardingCoordinator and ForwardingRuleMatcher
 * read to filter and match it: account, source chat, message id, text and the outgoing, secret,
 * service and protection flags. The shorter constructors fill in defaults. The seven-argument form
 * marks the message not protected, forwardable and without a native object. The nine-argument form
 * always marks it forwardable.
 */
package app.template.extension.forwarding;

/**
 * Carries the small immutable details of one incoming message that are needed
 * to evaluate forwarding rules.
 */
public final class ForwardingMessage {
    private final int accountId;
    private final long sourceChatId;
    private final int messageId;
    private final String text;
    private final boolean outgoing;
    private final boolean secretChat;
    private final boolean serviceMessage;
    private final boolean protectedContent;
    private final boolean forwardable;
    /**
     * Kept as an untyped Object and never inspected by this class.
     */
    private final Object nativeMessage;

    public ForwardingMessage(
            final int accountId,
            final long sourceChatId,
            final int messageId,
            final String text,
            final boolean outgoing,
            final boolean secretChat,
            final boolean serviceMessage
    ) {
        this(accountId, sourceChatId, messageId, text, outgoing, secretChat,
                serviceMessage, false, true, null);
    }

    public ForwardingMessage(
            final int accountId,
            final long sourceChatId,
            final int messageId,
            final String text,
            final boolean outgoing,
            final boolean secretChat,
            final boolean serviceMessage,
            final boolean protectedContent,
            final Object nativeMessage
    ) {
        this(accountId, sourceChatId, messageId, text, outgoing, secretChat,
                serviceMessage, protectedContent, true, nativeMessage);
    }

    public ForwardingMessage(
            final int accountId,
            final long sourceChatId,
            final int messageId,
            final String text,
            final boolean outgoing,
            final boolean secretChat,
            final boolean serviceMessage,
            final boolean protectedContent,
            final boolean forwardable,
            final Object nativeMessage
    ) {
        this.accountId = accountId;
        this.sourceChatId = sourceChatId;
        this.messageId = messageId;
        // Null text becomes an empty string, so getText never returns null and callers can use
        // length or contains on it directly.
        this.text = text == null ? "" : text;
        this.outgoing = outgoing;
        this.secretChat = secretChat;
        this.serviceMessage = serviceMessage;
        this.protectedContent = protectedContent;
        this.forwardable = forwardable;
        this.nativeMessage = nativeMessage;
    }

    public int getAccountId() {
        return accountId;
    }

    public long getSourceChatId() {
        return sourceChatId;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getText() {
        return text;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isSecretChat() {
        return secretChat;
    }

    public boolean isServiceMessage() {
        return serviceMessage;
    }

    public boolean isProtectedContent() {
        return protectedContent;
    }

    /**
     * True only when the message is flagged forwardable and is not protected. For example,
     * forwardable=true with protectedContent=true returns false.
     */
    public boolean canForward() {
        return forwardable && !protectedContent;
    }

    public Object getNativeMessage() {
        return nativeMessage;
    }
}
