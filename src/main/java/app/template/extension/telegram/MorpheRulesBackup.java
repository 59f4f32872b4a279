/*
 * Keeps at most seven timestamped JSON exports of the forwarding rules in the app's files
 * directory, and arms a daily alarm that makes new ones. schedule keeps the next due time in the
 * morphe_backup preferences and sets an RTC wakeup alarm, allowed while idle, aimed at
 * MorpheRulesBackupReceiver. The receiver calls runDaily, which writes a backup, moves the due
 * time one day ahead and schedules again.
 */
package app.template.extension.telegram;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public final class MorpheRulesBackup {
    private static final String DIR = "morphe-rule-backups";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private MorpheRulesBackup() {}

    public static void schedule(Context context) {
        try {
            Context app = context.getApplicationContext();
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            if (alarms == null) return;
            // The request code is fixed and FLAG_UPDATE_CURRENT is set, so every call yields the
            // same PendingIntent. Rescheduling therefore replaces the earlier alarm instead of
            // adding another one.
            PendingIntent operation = PendingIntent.getBroadcast(
                    app, 73142,
                    new Intent(app, MorpheRulesBackupReceiver.class).setAction(MorpheRulesBackupReceiver.ACTION_DAILY),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long saved = app.getSharedPreferences("morphe_backup", Context.MODE_PRIVATE).getLong("next", 0L);
            // A saved due time that is still in the future is kept, so repeated calls never push
            // the backup further out. A missing value (read as 0) or a past value becomes now plus
            // DAY_MS.
            long next = saved > System.currentTimeMillis() ? saved : System.currentTimeMillis() + DAY_MS;
            app.getSharedPreferences("morphe_backup", Context.MODE_PRIVATE).edit().putLong("next", next).apply();
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, operation);
        } catch (Throwable ignored) {
        }
    }

    /** Writes a new timestamped backup and keeps only the seven newest ones. */
    public static boolean create(Context context) {
        try {
            Context app = context.getApplicationContext();
            SharedPreferencesForwardingRuleStore store = new SharedPreferencesForwardingRuleStore(app);
            File directory = new File(app.getFilesDir(), DIR);
            if (!directory.exists() && !directory.mkdirs()) return false;
            // The yyyyMMdd-HHmmss-SSS stamp gives each file a name to the millisecond, so two
            // backups made in the same second still get different names.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
            File backup = new File(directory, "morphe-rules-" + stamp + ".json");
            // The data is written to a .tmp file, synced to disk and then renamed. A crash during
            // the write therefore leaves no truncated file ending in .json for the pruning step to
            // count.
            File partial = new File(directory, backup.getName() + ".tmp");
            byte[] data = store.exportBackupJson().getBytes(StandardCharsets.UTF_8);
            try (FileOutputStream output = new FileOutputStream(partial)) {
                output.write(data);
                output.getFD().sync();
            }
            // If the rename fails, the partial file is deleted and the call reports false without
            // pruning.
            if (!partial.renameTo(backup)) {
                partial.delete();
                return false;
            }

            // The filter requires the .json suffix, so leftover .tmp files are never counted or
            // pruned here.
            File[] backups = directory.listFiles((dir, name) ->
                    name.startsWith("morphe-rules-") && name.endsWith(".json"));
            // With more than seven matches, files are sorted newest first by modification time and
            // every file from index 7 on is deleted. For example, nine backups lose their two
            // oldest.
            if (backups != null && backups.length > 7) {
                Arrays.sort(backups, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
                for (int i = 7; i < backups.length; i++) backups[i].delete();
            }
            return true;
        } catch (Throwable ignored) {
            // Any exception, such as a failed export, write or sync, becomes false instead of
            // reaching the caller.
            return false;
        }
    }

    public static void runDaily(Context context) {
        create(context);
        // Storing now plus one day before calling schedule means schedule finds a future saved
        // value and arms the alarm for exactly that time.
        context.getSharedPreferences("morphe_backup", Context.MODE_PRIVATE)
                .edit().putLong("next", System.currentTimeMillis() + DAY_MS).apply();
        schedule(context);
    }
}
