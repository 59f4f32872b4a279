/*
 * Stand-in for Telegram's AlertsCreator: the static handlers that the AlertsCreator* callbacks
 * call. Each handler logs one line naming itself and the values it got; matchesChatId answers
 * whether the object is a chat with that id.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

/**
 * Each handler here only writes one info line under the tag AlertsCreator, naming itself and
 * listing every argument it was given. The log helper uses Arrays.deepToString, so array arguments
 * such as int[] counters and boolean[] checks print their elements rather than an identity string.
 * No dialog is built, no callback or Runnable is run and no request is answered. matchesChatId is
 * the only method that computes a value: it is true only for a TLRPC.Chat whose id equals chatId,
 * and false for null or any other type.
 */
public class AlertsCreator {
    private static final String TAG = "AlertsCreator";

    public interface ScheduleDatePickerDelegate {
    }

    private static void log(String handler, Object... values) {
        Log.i(TAG, handler + " " + Arrays.deepToString(values));
    }

    public static boolean matchesChatId(long chatId, TLObject object) {
        return object instanceof TLRPC.Chat && ((TLRPC.Chat) object).id == chatId;
    }

    public static void onChannelParticipantsResponse(int[] requestCounter, int[] resultCounter, int index, TLRPC.ChannelParticipant[] channelParticipants, int slot, AlertDialog[] progressDialog, BaseFragment fragment, TLRPC.User user, TLRPC.Chat chat, TLRPC.EncryptedChat encryptedChat, TLRPC.ChatFull chatInfo, long dialogId, MessageObject selectedMessage, SparseArray[] selectedMessages, MessageObject.GroupedMessages selectedGroup, int mode, int type, Runnable onDelete, Runnable onComplete, Theme.ResourcesProvider resourcesProvider, TLObject response, TLRPC.TL_error error) {
        log("onChannelParticipantsResponse", requestCounter, resultCounter, index, channelParticipants, slot, progressDialog, fragment, user, chat, encryptedChat, chatInfo, dialogId, selectedMessage, selectedMessages, selectedGroup, mode, type, onDelete, onComplete, resourcesProvider, response, error);
    }

    public static void onEncryptedDialogButtonClick(boolean firstOption, boolean secondOption, boolean thirdOption, TLRPC.User user, BaseFragment fragment, boolean fourthOption, TLRPC.Chat chat, boolean fifthOption, boolean[] checks, boolean sixthOption, MessagesStorage.BooleanCallback callback, Theme.ResourcesProvider resourcesProvider, AlertDialog.Builder builder, int type, Context context, AlertDialog alertDialog, int which) {
        log("onEncryptedDialogButtonClick", firstOption, secondOption, thirdOption, user, fragment, fourthOption, chat, fifthOption, checks, sixthOption, callback, resourcesProvider, builder, type, context, alertDialog, which);
    }

    public static void onEncryptedGroupedButtonClick(long dialogId, boolean flag, int mode, MessageObject messageObject, MessageObject.GroupedMessages groupedMessages, TLRPC.EncryptedChat encryptedChat, long secondId, int count, boolean[] checks, int type, SparseArray[] selectedMessages, Runnable onDelete, AlertDialog alertDialog, int which) {
        log("onEncryptedGroupedButtonClick", dialogId, flag, mode, messageObject, groupedMessages, encryptedChat, secondId, count, checks, type, selectedMessages, onDelete, alertDialog, which);
    }

    public static void onEncryptedMessagesButtonClick(long dialogId, boolean flag, int mode, MessageObject messageObject, MessageObject.GroupedMessages groupedMessages, TLRPC.EncryptedChat encryptedChat, long secondId, int count, int type, SparseArray[] selectedMessages, Runnable onDelete, AlertDialog alertDialog, int which) {
        log("onEncryptedMessagesButtonClick", dialogId, flag, mode, messageObject, groupedMessages, encryptedChat, secondId, count, type, selectedMessages, onDelete, alertDialog, which);
    }

    public static void onIdsViewClick(int[] selection, long dialogId, String key, long secondId, AlertDialog.Builder builder, Runnable onDone, View view) {
        log("onIdsViewClick", selection, dialogId, key, secondId, builder, onDone, view);
    }

    public static void onNumberPickerCallback(int startValue, int endValue, NumberPicker firstPicker, NumberPicker secondPicker, int offset, LinearLayout layout, Boolean value) {
        log("onNumberPickerCallback", startValue, endValue, firstPicker, secondPicker, offset, layout, value);
    }

    public static void onPhotoCallback(int account, long dialogId, TLRPC.Photo photo, Context context, Theme.ResourcesProvider resourcesProvider, Integer first, String second) {
        log("onPhotoCallback", account, dialogId, photo, context, resourcesProvider, first, second);
    }

    public static void onPreferencesClick(int[] selection, long dialogId, long secondId, int type, SharedPreferences preferences, AlertDialog.Builder builder, Runnable onDone, View view) {
        log("onPreferencesClick", selection, dialogId, secondId, type, preferences, builder, onDone, view);
    }

    public static void onScheduleClick(boolean[] checks, String title, long initialDate, long minDate, NumberPicker dayPicker, NumberPicker hourPicker, NumberPicker minutePicker, Calendar calendar, ScheduleDatePickerDelegate datePickerDelegate, int[] values, BottomSheet.Builder builder, View view) {
        log("onScheduleClick", checks, title, initialDate, minDate, dayPicker, hourPicker, minutePicker, calendar, datePickerDelegate, values, builder, view);
    }

    public static void onSharedIdsClick(long dialogId, int index, boolean flag, int selected, MessagesStorage.IntCallback callback, int type, BaseFragment fragment, ArrayList ids, ArrayList sharedIds, MessagesStorage.IntCallback resultCallback, AlertDialog.Builder builder, View view) {
        log("onSharedIdsClick", dialogId, index, flag, selected, callback, type, fragment, ids, sharedIds, resultCallback, builder, view);
    }

    public static void onStringIdButtonClick(long dialogId, String key, int[] selection, long secondId, int type, Runnable onDone, AlertDialog alertDialog, int which) {
        log("onStringIdButtonClick", dialogId, key, selection, secondId, type, onDone, alertDialog, which);
    }
}
