/*
 * Forwards its captured context, including two ArrayLists, two IntCallback instances and a
 * fragment, with the clicked view appended last, to AlertsCreator.onSharedIdsClick on each click.
 * It holds no logic of its own.
 */
package org.telegram.ui.Components;

import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.MessagesStorage;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

public final class AlertsCreatorSharedIdsClickListener implements View.OnClickListener {
    public final long dialogId;
    public final int index;
    public final boolean flag;
    public final int selected;
    public final MessagesStorage.IntCallback callback;
    public final int type;
    public final BaseFragment fragment;
    /**
     * Raw ArrayList references, not copies; elements added or removed before the click are what
     * the handler receives.
     */
    public final ArrayList ids;
    public final ArrayList sharedIds;
    /**
     * Distinct from callback above; the two are passed in separate positions, so swapping them at
     * construction would change which one the handler uses.
     */
    public final MessagesStorage.IntCallback resultCallback;
    public final AlertDialog.Builder builder;

    public AlertsCreatorSharedIdsClickListener(long dialogId, int index, boolean flag, int selected, MessagesStorage.IntCallback callback, int type, BaseFragment fragment, ArrayList ids, ArrayList sharedIds, MessagesStorage.IntCallback resultCallback, AlertDialog.Builder builder) {
        this.dialogId = dialogId;
        this.index = index;
        this.flag = flag;
        this.selected = selected;
        this.callback = callback;
        this.type = type;
        this.fragment = fragment;
        this.ids = ids;
        this.sharedIds = sharedIds;
        this.resultCallback = resultCallback;
        this.builder = builder;
    }

    @Override
    public final void onClick(View view) {
        AlertsCreator.onSharedIdsClick(this.dialogId, this.index, this.flag, this.selected, this.callback, this.type, this.fragment, this.ids, this.sharedIds, this.resultCallback, this.builder, view);
    }
}
