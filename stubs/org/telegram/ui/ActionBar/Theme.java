/*
 * Stand-in for Telegram's Theme: only its ResourcesProvider type.
 */
package org.telegram.ui.ActionBar;

public class Theme {
    public interface ResourcesProvider {
    }
}
