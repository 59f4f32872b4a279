/*
 * Hands a matched message to Telegram's SendMessagesHelper of the destination account, on the
 * main thread: a forward keeps the original author when the rule shows the sender's name and hides
 * it otherwise, a copy is sent without it. A message that may not be forwarded, or that carries no
 * Telegram MessageObject, is skipped with a reason.
 */
package app.template.extension.telegram;

import android.os.Handler;
import android.os.Looper;

import app.template.extension.forwarding.ForwardingMessage;
import app.template.extension.forwarding.TelegramMessageGateway;

import java.util.ArrayList;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.SendMessagesHelper;

/** {@link TelegramMessageGateway} that sends through Telegram's own SendMessagesHelper. */
public final class MorpheTelegramGateway implements TelegramMessageGateway {
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void forward(final int destinationAccount,
                        final ForwardingMessage message,
                        final long destinationDialogId,
                        final boolean showSenderName,
                        final ResultCallback callback) {
        send(destinationAccount, message, destinationDialogId, !showSenderName, callback);
    }

    @Override
    public void copy(final int destinationAccount,
                     final ForwardingMessage message,
                     final long destinationDialogId,
                     final boolean showSenderName,
                     final ResultCallback callback) {
        send(destinationAccount, message, destinationDialogId, true, callback);
    }

    private void send(final int account,
                      final ForwardingMessage message,
                      final long dialogId,
                      final boolean withoutAuthor,
                      final ResultCallback callback) {
        if (!message.canForward()) {
            callback.onSkipped("message cannot be forwarded (protected content)");
            return;
        }
        if (!(message.getNativeMessage() instanceof MessageObject)) {
            callback.onSkipped("message carries no Telegram MessageObject");
            return;
        }
        final ArrayList<MessageObject> messages = new ArrayList<>();
        messages.add((MessageObject) message.getNativeMessage());
        main.post(() -> {
            try {
                final int result = SendMessagesHelper.getInstance(account)
                        .sendMessage(messages, dialogId, withoutAuthor, false, true, 0);
                if (result != 0) {
                    callback.onFailure(new IllegalStateException("Telegram refused the message: " + result));
                    return;
                }
                callback.onQueued();
                callback.onSuccess();
            } catch (final Throwable error) {
                callback.onFailure(error);
            }
        });
    }
}
