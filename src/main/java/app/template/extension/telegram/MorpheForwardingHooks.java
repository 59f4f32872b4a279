/*
 * The static hooks that the patched Telegram app calls. On app create it builds the rule store,
 * the Telegram gateway and the ForwardingCoordinator (one evaluation thread with a bounded queue,
 * and one lane each for FORWARD and COPY), schedules the daily rule backup and, when automation
 * is on, starts the coordinator and joins it as switching on does. Each incoming Telegram message
 * is then handed to it. The automation switch sets the store's flag, starts or stops the
 * coordinator, tells MorpheTelegramKeepAlive and starts or stops the keep-alive service.
 */
package app.template.extension.telegram;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.template.extension.forwarding.ForwardingCoordinator;
import app.template.extension.forwarding.ForwardingMessage;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;

public final class MorpheForwardingHooks {
    /** Incoming messages waiting for rule evaluation; past this the coordinator counts a queue failure. */
    private static final int EVALUATION_QUEUE = 256;

    private static volatile ForwardingCoordinator coordinator;

    private MorpheForwardingHooks() {
    }

    /** Called from Telegram's Application.onCreate. */
    public static void onApplicationCreate(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferencesForwardingRuleStore store = new SharedPreferencesForwardingRuleStore(app);
        coordinator = new ForwardingCoordinator(
                store,
                new MorpheTelegramGateway(),
                new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<Runnable>(EVALUATION_QUEUE)),
                Executors.newSingleThreadExecutor(),
                Executors.newSingleThreadExecutor());
        MorpheRulesBackup.schedule(app);
        if (store.isEnabled()) {
            coordinator.start();
            joinAutomation(app, true);
        }
    }

    /** Called when the user switches forwarding automation on or off. */
    public static void setAutomationEnabled(Context context, boolean enabled) {
        Context app = context.getApplicationContext();
        new SharedPreferencesForwardingRuleStore(app).setEnabled(enabled);
        ForwardingCoordinator current = coordinator;
        if (current != null) {
            if (enabled) {
                current.start();
            } else {
                current.stop();
            }
        }
        joinAutomation(app, enabled);
    }

    private static void joinAutomation(Context app, boolean enabled) {
        MorpheTelegramKeepAlive.onAutomationChanged(app, enabled);
        Intent service = new Intent(app, MorpheForwardingKeepAliveService.class);
        try {
            if (!enabled) {
                app.stopService(service);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(service);
            } else {
                app.startService(service);
            }
        } catch (RuntimeException refused) {
            // Android refuses a foreground start from the background; the next switch tries again.
            Log.w("MorpheForwarding", "Keep-alive service start was refused", refused);
        }
    }

    /** Called for every message that Telegram receives on the account. */
    public static void onIncomingMessage(int account, MessageObject messageObject) {
        ForwardingCoordinator current = coordinator;
        if (current == null || messageObject == null || messageObject.messageOwner == null) {
            return;
        }
        current.onIncomingMessage(new ForwardingMessage(
                account,
                messageObject.getDialogId(),
                messageObject.getId(),
                messageObject.messageOwner.message,
                messageObject.isOut(),
                messageObject.messageOwner instanceof TLRPC.TL_message_secret,
                messageObject.messageOwner instanceof TLRPC.TL_messageService,
                messageObject.messageOwner.noforwards,
                messageObject));
    }
}
