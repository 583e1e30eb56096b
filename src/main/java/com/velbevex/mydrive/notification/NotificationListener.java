/*
 * Callbacks for notification fetch start, fetch completion and per-type updates.
 */
package com.velbevex.mydrive.notification;

public interface NotificationListener {
    void onNotificationUpdate(int notificationType);
    void onNotificationFetchStarted();
    void onNotificationsFetched();
}
