/*
 * Defines how the forwarding code hands a ForwardingMessage to a destination account and dialog,
 * either forwarded or copied with the rule's showSenderName flag. Progress comes back through a
 * callback that can report queued, success, skip with a reason, or failure.
 */
package app.template.extension.forwarding;

public interface TelegramMessageGateway {

    interface ResultCallback {
        void onQueued();

        void onSuccess();

        /**
         * Implementers may leave skipping unhandled, because the default ignores the reason.
         */
        default void onSkipped(String reason) {
        }

        void onFailure(Throwable error);
    }

    void forward(int destinationAccount,
                 ForwardingMessage message,
                 long destinationDialogId,
                 boolean showSenderName,
                 ResultCallback callback);

    void copy(int destinationAccount,
              ForwardingMessage message,
              long destinationDialogId,
              boolean showSenderName,
              ResultCallback callback);
}
