/*
 * Robolectric tests for MorpheRulesBackup and its receiver. create writes the stored rules as JSON
 * into "morphe-rule-backups" under the files directory and prunes older backups so that seven
 * remain. schedule arms one daily RTC_WAKEUP alarm that is allowed while idle. When that alarm
 * fires, its broadcast reaches MorpheRulesBackupReceiver, which writes a backup and arms the next
 * alarm. The receiver ignores broadcasts with any other action.
 */
package app.template.extension.telegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.template.extension.forwarding.ForwardingRule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MorpheRulesBackupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File directory = new File(app.getFilesDir(), "morphe-rule-backups");

    private File[] backups() {
        // listFiles returns null when the directory does not exist; returning an empty array lets
        // tests count backups either way.
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".json"));
        return files == null ? new File[0] : files;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void createWritesTheRulesAndKeepsTheSevenNewest() throws Exception {
        new SharedPreferencesForwardingRuleStore(app).saveRules(Collections.singletonList(
                SharedPreferencesForwardingRuleStoreTest.rule("r1", ForwardingRule.DeliveryMode.FORWARD, 200L)));
        assertTrue(directory.mkdirs());
        // Creates eight empty backups with modification times 1,000,000 + i ms, so old0 is the
        // oldest and old7 the newest.
        for (int i = 0; i < 8; i++) {
            File old = new File(directory, "morphe-rules-old" + i + ".json");
            Files.write(old.toPath(), new byte[0]);
            old.setLastModified(1_000_000L + i);
        }

        // After create there are nine files. The new backup, stamped with the current time, and
        // old7 down to old2 are kept, while old0 and old1 are deleted.
        assertTrue(MorpheRulesBackup.create(app));

        File[] kept = backups();
        assertEquals(7, kept.length);
        // Sorts newest first, so kept[0] is the backup just written.
        Arrays.sort(kept, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
        String json = new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.UTF_8);
        assertEquals("r1", new JSONObject(json).getJSONArray("rules").getJSONObject(0).getString("id"));
        assertTrue(new File(directory, "morphe-rules-old7.json").exists());
        assertTrue(!new File(directory, "morphe-rules-old1.json").exists());
    }

    @Test
    public void scheduleArmsTheDailyAlarmOnce() {
        long before = System.currentTimeMillis();
        MorpheRulesBackup.schedule(app);
        // A second call must not add a second alarm.
        MorpheRulesBackup.schedule(app);

        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.isAllowWhileIdle());
        // The first trigger is at least 24 hours after the call.
        assertTrue(alarm.getTriggerAtMs() >= before + 24L * 60 * 60 * 1000);
    }

    @Test
    public void theAlarmReachesTheReceiverWhichBacksUpAndSchedulesAgain() throws Exception {
        MorpheRulesBackup.schedule(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        long first = alarm.getTriggerAtMs();

        // Lets the clock move on, so the rescheduled trigger time is strictly later than the
        // first.
        Thread.sleep(5);
        // Fires the alarm's PendingIntent, as the system would when the alarm goes off.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        assertEquals(1, backups().length);
        ShadowAlarmManager.ScheduledAlarm next = alarms().getNextScheduledAlarm();
        assertNotNull(next);
        assertTrue(next.getTriggerAtMs() > first);
    }

    @Test
    public void anotherActionIsIgnored() {
        // A broadcast to the receiver with the action "other" must produce neither a backup nor an
        // alarm.
        app.sendBroadcast(new Intent(app, MorpheRulesBackupReceiver.class).setAction("other"));
        ShadowLooper.idleMainLooper();

        assertEquals(0, backups().length);
        assertEquals(0, alarms().getScheduledAlarms().size());
    }
}
