/*
 * Stand-in for Telegram's MessagesStorage: only the callback types that the AlertsCreator*
 * listeners here hold.
 */
package org.telegram.messenger;

public class MessagesStorage {
    public interface BooleanCallback {
        void run(boolean value);
    }

    public interface IntCallback {
        void run(int value);
    }
}
