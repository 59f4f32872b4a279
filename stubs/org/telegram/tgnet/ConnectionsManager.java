/*
 * Stand-in for Telegram's ConnectionsManager, one per account. Its connection needs Telegram's
 * servers, so setPushConnectionEnabled logs what it was asked.
 */
package org.telegram.tgnet;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ConnectionsManager {
    private static final Map<Integer, ConnectionsManager> INSTANCES = new HashMap<>();

    private final int currentAccount;

    private ConnectionsManager(int account) {
        this.currentAccount = account;
    }

    public static synchronized ConnectionsManager getInstance(int account) {
        return INSTANCES.computeIfAbsent(account, ConnectionsManager::new);
    }

    public void setPushConnectionEnabled(boolean value) {
        Log.i("ConnectionsManager", "setPushConnectionEnabled account=" + currentAccount + " enabled=" + value);
    }
}
