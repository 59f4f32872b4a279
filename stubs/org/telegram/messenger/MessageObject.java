/*
 * Stand-in for Telegram's MessageObject: only the members that this project's code uses.
 */
package org.telegram.messenger;

public class MessageObject {
    public static class GroupedMessages {
    }
}
