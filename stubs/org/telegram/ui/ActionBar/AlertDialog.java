/*
 * Stand-in for Telegram's AlertDialog: the dialog, its builder and its button listener type.
 */
package org.telegram.ui.ActionBar;

public class AlertDialog {
    public interface OnButtonClickListener {
        void onClick(AlertDialog dialog, int which);
    }

    public static class Builder {
    }
}
