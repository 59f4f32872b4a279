/*
 * Receives the daily backup alarm broadcast and runs the backup and reschedule step only for
 * ACTION_DAILY.
 */
package app.template.extension.telegram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MorpheRulesBackupReceiver extends BroadcastReceiver {
    /**
     * This must match the action that MorpheRulesBackup.schedule puts on its PendingIntent, or the
     * alarm will be ignored.
     */
    public static final String ACTION_DAILY = "app.template.extension.telegram.DAILY_RULE_BACKUP";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_DAILY.equals(intent.getAction())) {
            MorpheRulesBackup.runDaily(context);
        }
    }
}
