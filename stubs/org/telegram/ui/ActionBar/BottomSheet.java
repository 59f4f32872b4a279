/*
 * Stand-in for Telegram's BottomSheet: only its Builder type.
 */
package org.telegram.ui.ActionBar;

public class BottomSheet {
    public static class Builder {
    }
}
