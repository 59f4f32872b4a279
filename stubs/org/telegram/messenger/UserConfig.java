/*
 * Stand-in for Telegram's UserConfig: only the account that is selected now.
 */
package org.telegram.messenger;

public class UserConfig {
    public static int selectedAccount;
}
