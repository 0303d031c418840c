/*
 * Wraps the NotificationChannel constructor, returning a channel with the given id, name and
 * importance.
 */
package com.solrezo.compass;

import android.app.NotificationChannel;

final class NotificationChannelHelper {
    static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
