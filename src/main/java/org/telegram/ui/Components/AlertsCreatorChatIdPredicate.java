/*
 * Tests each object by handing it, with the stored chat id, to AlertsCreator.matchesChatId.
 */
package org.telegram.ui.Components;

import java.util.function.Predicate;

import org.telegram.tgnet.TLObject;

public final class AlertsCreatorChatIdPredicate implements Predicate {
    public final long chatId;

    public AlertsCreatorChatIdPredicate(long chatId) {
        this.chatId = chatId;
    }

    @Override
    public final boolean test(Object object) {
        // The cast throws ClassCastException for non-TLObject input.
        return AlertsCreator.matchesChatId(this.chatId, (TLObject) object);
    }
}
