/*
 * Callback that, when run, forwards a start and end value, two number pickers, an offset and a
 * layout, plus the Boolean it receives, to AlertsCreator.onNumberPickerCallback.
 */
package org.telegram.ui.Components;

import android.widget.LinearLayout;

import org.telegram.messenger.Utilities;

public final class AlertsCreatorNumberPickerCallback implements Utilities.Callback {
    public final int startValue;
    public final int endValue;
    public final NumberPicker firstPicker;
    public final NumberPicker secondPicker;
    public final int offset;
    public final LinearLayout layout;

    public AlertsCreatorNumberPickerCallback(int startValue, int endValue, NumberPicker firstPicker, NumberPicker secondPicker, int offset, LinearLayout layout) {
        this.startValue = startValue;
        this.endValue = endValue;
        this.firstPicker = firstPicker;
        this.secondPicker = secondPicker;
        this.offset = offset;
        this.layout = layout;
    }

    @Override
    public final void run(Object value) {
        // Any argument that is not a Boolean or null throws ClassCastException before the handler
        // is reached.
        AlertsCreator.onNumberPickerCallback(this.startValue, this.endValue, this.firstPicker, this.secondPicker, this.offset, this.layout, (Boolean) value);
    }
}
