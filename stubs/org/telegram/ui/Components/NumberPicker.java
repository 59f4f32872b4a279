/*
 * Stand-in for Telegram's NumberPicker, the picker that the schedule and number callbacks hold.
 */
package org.telegram.ui.Components;

public class NumberPicker {
}
