/*
 * Stand-in for Telegram's Utilities: only the callback types that the AlertsCreator* callbacks
 * here implement.
 */
package org.telegram.messenger;

public class Utilities {
    public interface Callback<T> {
        void run(T value);
    }

    public interface Callback2<T, T2> {
        void run(T first, T2 second);
    }
}
