/*
 * Stand-in for Telegram's BaseFragment, the screen that a dialog belongs to.
 */
package org.telegram.ui.ActionBar;

public class BaseFragment {
}
