/*
 * Android notification listener that publishes itself in the static instance field while
 * connected. On disconnect or destroy it clears instance only if the field still refers to itself,
 * so a newer connected listener is not wiped. The two title lists are public constants and are not
 * read here.
 */
package app.zenvavan.android;

import android.service.notification.NotificationListenerService;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class SmsNotifications extends NotificationListenerService {
    /// The connected listener, or null while none is connected.
    public static volatile SmsNotifications instance;

    // Labels of the mark-as-read action and of the unread state, in English and Persian.
    public static final List<String> MARK_READ_TITLES = ArraysKt.asList(new String[]{
        "mark as read", "mark read", "خوانده"});
    public static final List<String> NOT_READ_TITLES = ArraysKt.asList(new String[]{
        "unread", "نخوانده", "خوانده\u200Cنشده", "خوانده نشده"});

    @Override public void onListenerConnected() { instance = this; }

    @Override public void onListenerDisconnected() {
        if (instance == this) instance = null;
    }

    @Override public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
