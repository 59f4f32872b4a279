/*
 * Robolectric tests for the AlertsCreator listener, callback, predicate and request-delegate
 * classes. Each one is built with a set of values, then its event method is called. For the
 * listeners, callbacks and delegate, the event logs one line under the "AlertsCreator" tag. That
 * line is a handler name, then the constructor values in order, then the event's own arguments.
 * assertHandled compares that line with the expected one. The predicates are checked on their
 * return values, and the photo callback and the non-null predicate are also checked for
 * ClassCastException on wrong input types.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

@RunWith(RobolectricTestRunner.class)
public class AlertsCreatorCallbacksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlertDialog dialog = new AlertDialog();
    private final AlertDialog.Builder builder = new AlertDialog.Builder();
    private final BaseFragment fragment = new BaseFragment();
    private final Theme.ResourcesProvider provider = new Theme.ResourcesProvider() { };
    private final Runnable onDone = () -> { };
    private final View view = new View(app);
    /**
     * Arrays are passed by reference and printed by content, so the same instance must appear on
     * both the handler side and the expected side.
     */
    private final int[] selection = {3};
    private final boolean[] checks = {true, false};
    private final SparseArray[] selected = {new SparseArray<>()};
    /**
     * An empty Message is enough, since these objects are only passed through and printed.
     */
    private final MessageObject message = new MessageObject(new TLRPC.Message());
    private final MessageObject.GroupedMessages group = new MessageObject.GroupedMessages();
    private final TLRPC.User user = new TLRPC.User();
    private final TLRPC.Chat chat = new TLRPC.Chat();
    private final TLRPC.EncryptedChat encrypted = new TLRPC.EncryptedChat();

    /** The handler's one log line names it and lists the values it got, in order. */
    private static void assertHandled(String handler, Object... values) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AlertsCreator");
        // deepToString prints nested arrays such as selection and checks by content. Only the
        // newest log line is compared, so each check must follow its own call.
        assertEquals(handler + " " + Arrays.deepToString(values), logs.get(logs.size() - 1).msg);
    }

    @Test
    public void dialogButtonListenersPassTheirValuesAndTheClick() {
        new AlertsCreatorStringIdClickListener(5L, "key", selection, 6L, 7, onDone).onClick(dialog, 1);
        // The listener's values come first, followed by the dialog and the button index from
        // onClick.
        assertHandled("onStringIdButtonClick", 5L, "key", selection, 6L, 7, onDone, dialog, 1);

        MessagesStorage.BooleanCallback callback = value -> { };
        new AlertsCreatorEncryptedDialogClickListener(true, false, true, user, fragment, false, chat,
                true, checks, false, callback, provider, builder, 8, app).onClick(dialog, 2);
        assertHandled("onEncryptedDialogButtonClick", true, false, true, user, fragment, false, chat,
                true, checks, false, callback, provider, builder, 8, app, dialog, 2);

        new AlertsCreatorEncryptedGroupedClickListener(9L, true, 1, message, group, encrypted, 10L, 11,
                checks, 12, selected, onDone).onClick(dialog, -1);
        // Negative button indices are passed through unchanged.
        assertHandled("onEncryptedGroupedButtonClick", 9L, true, 1, message, group, encrypted, 10L, 11,
                checks, 12, selected, onDone, dialog, -1);

        new AlertsCreatorEncryptedMessagesClickListener(13L, false, 2, message, group, encrypted, 14L, 15,
                16, selected, onDone).onClick(dialog, -2);
        assertHandled("onEncryptedMessagesButtonClick", 13L, false, 2, message, group, encrypted, 14L,
                15, 16, selected, onDone, dialog, -2);
    }

    @Test
    public void viewClickListenersPassTheirValuesAndTheView() {
        new AlertsCreatorIdsViewClickListener(selection, 1L, "ids", 2L, builder, onDone).onClick(view);
        // View listeners end their list with the clicked view instead of a dialog and index.
        assertHandled("onIdsViewClick", selection, 1L, "ids", 2L, builder, onDone, view);

        SharedPreferences preferences = app.getSharedPreferences("Notifications", Context.MODE_PRIVATE);
        new AlertsCreatorPreferencesClickListener(selection, 3L, 4L, 5, preferences, builder, onDone)
                .onClick(view);
        assertHandled("onPreferencesClick", selection, 3L, 4L, 5, preferences, builder, onDone, view);

        NumberPicker day = new NumberPicker();
        NumberPicker hour = new NumberPicker();
        NumberPicker minute = new NumberPicker();
        Calendar calendar = Calendar.getInstance();
        AlertsCreator.ScheduleDatePickerDelegate delegate = new AlertsCreator.ScheduleDatePickerDelegate() { };
        int[] values = {1, 2};
        BottomSheet.Builder sheet = new BottomSheet.Builder();
        new AlertsCreatorScheduleClickListener(checks, "title", 100L, 50L, day, hour, minute, calendar,
                delegate, values, sheet).onClick(view);
        assertHandled("onScheduleClick", checks, "title", 100L, 50L, day, hour, minute, calendar,
                delegate, values, sheet, view);

        MessagesStorage.IntCallback first = value -> { };
        MessagesStorage.IntCallback second = value -> { };
        ArrayList<Object> ids = new ArrayList<>(Arrays.asList(1L));
        ArrayList<Object> shared = new ArrayList<>(Arrays.asList(2L));
        new AlertsCreatorSharedIdsClickListener(6L, 1, true, 2, first, 3, fragment, ids, shared, second,
                builder).onClick(view);
        assertHandled("onSharedIdsClick", 6L, 1, true, 2, first, 3, fragment, ids, shared, second,
                builder, view);
    }

    @Test
    public void callbacksAndTheRequestDelegatePassTheirValuesAndTheEvent() {
        NumberPicker first = new NumberPicker();
        NumberPicker second = new NumberPicker();
        LinearLayout layout = new LinearLayout(app);
        // The callback's boolean argument is added after the six constructor values.
        new AlertsCreatorNumberPickerCallback(1, 9, first, second, 2, layout).run(true);
        assertHandled("onNumberPickerCallback", 1, 9, first, second, 2, layout, true);

        TLRPC.Photo photo = new TLRPC.Photo();
        // The two run arguments, 3 and "caption", are added to the end of the list.
        new AlertsCreatorPhotoCallback(1, 2L, photo, app, provider).run(3, "caption");
        assertHandled("onPhotoCallback", 1, 2L, photo, app, provider, 3, "caption");
        assertThrows(ClassCastException.class,
                () -> new AlertsCreatorPhotoCallback(1, 2L, photo, app, provider).run("3", "caption"));

        int[] requests = {1};
        int[] results = {0};
        TLRPC.ChannelParticipant[] participants = new TLRPC.ChannelParticipant[2];
        AlertDialog[] progress = {dialog};
        TLRPC.ChatFull info = new TLRPC.ChatFull();
        TLObject response = new TLObject();
        TLRPC.TL_error error = new TLRPC.TL_error();
        // The delegate takes twenty values; the response and the error are added after them.
        new AlertsCreatorChannelParticipantsRequestDelegate(requests, results, 0, participants, 1,
                progress, fragment, user, chat, encrypted, info, 7L, message, selected, group, 2, 3,
                onDone, onDone, provider).run(response, error);
        assertHandled("onChannelParticipantsResponse", requests, results, 0, participants, 1, progress,
                fragment, user, chat, encrypted, info, 7L, message, selected, group, 2, 3, onDone,
                onDone, provider, response, error);
    }

    @Test
    public void predicatesAnswerFromTheirInput() {
        chat.id = 42L;
        TLRPC.Chat other = new TLRPC.Chat();
        other.id = 43L;
        // The predicate is true only for a Chat whose id equals the given id; 43 gives false.
        assertTrue(new AlertsCreatorChatIdPredicate(42L).test(chat));
        assertFalse(new AlertsCreatorChatIdPredicate(42L).test(other));
        // A User gives false rather than an exception.
        assertFalse(new AlertsCreatorChatIdPredicate(42L).test(user));

        assertTrue(new AlertsCreatorNonNullPredicate().test(user));
        // null gives false, while a value of the wrong type makes the predicate's cast throw
        // ClassCastException.
        assertFalse(new AlertsCreatorNonNullPredicate().test(null));
        assertThrows(ClassCastException.class, () -> new AlertsCreatorNonNullPredicate().test("text"));
    }
}
