/*
 * Stand-in for Telegram's SendMessagesHelper, which sends messages for one account. Sending
 * needs Telegram's servers, so this one logs what it was asked to send and takes it.
 */
package org.telegram.messenger;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendMessagesHelper {
    private static final Map<Integer, SendMessagesHelper> INSTANCES = new HashMap<>();

    private final int currentAccount;

    private SendMessagesHelper(int account) {
        this.currentAccount = account;
    }

    public static synchronized SendMessagesHelper getInstance(int account) {
        return INSTANCES.computeIfAbsent(account, SendMessagesHelper::new);
    }

    /**
     * Sends the messages to the peer dialog: forwarded with their author, or, with
     * forwardFromMyName, as copies without it. Answers 0 when the messages were taken.
     */
    public int sendMessage(ArrayList<MessageObject> messages, long peer, boolean forwardFromMyName,
                           boolean hideCaption, boolean notify, int scheduleDate) {
        List<Integer> ids = new ArrayList<>();
        for (MessageObject message : messages) {
            ids.add(message.getId());
        }
        Log.i("SendMessagesHelper", "sendMessage account=" + currentAccount + " dialog=" + peer
                + " messages=" + ids + (forwardFromMyName ? " without author" : " with author")
                + " notify=" + notify);
        return 0;
    }
}
