/*
 * Exercises Notifier's static scheduling calls and its receiver through Robolectric's shadows.
 * Each test starts the Unity activity, schedules alarms with sendNotification and reads them back
 * from the shadow AlarmManager. Because alarms never fire on their own, fire hands a saved intent
 * to a new Notifier, and the shadow NotificationManager then shows what was posted. The tests
 * cover the alarm's type, time, id and extras, and the posted notification's fields and tap
 * target. They also cover the fallback for unknown icons, a missing id, cancelling below a bound,
 * and clearing.
 */
package com.melbero.utils.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.unity3d.player.UnityPlayerActivity;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    /**
     * Rebuilt before every test. Robolectric gives each test a fresh application, so alarms and
     * notifications start empty.
     */
    private Activity activity;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void startUnity() {
        // setup() runs the activity's onCreate, which sets UnityPlayer.currentActivity, and only
        // then are the services read.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
        notifications = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
    }

    /**
     * Finds alarms by their PendingIntent request code, which sendNotification sets to the
     * notification id. Every match is delivered, and an id with no alarm does nothing.
     */
    private void fire(int id) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                new Notifier().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
            }
        }
    }

    @Test
    public void sendNotificationSetsAWakeupAlarmThatCarriesTheExtras() {
        // Id 7 is scheduled twice, and the assertions expect one alarm left, holding the later
        // trigger time and label.
        Notifier.sendNotification("Chest", "Reward", "first", 60, 7, "app_icon", "app_icon", 2);
        // before and after bracket the call, so the trigger can be checked without knowing the
        // exact clock. For example, before=1000 means the trigger must be at least 1000 +
        // 3,600,000 ms.
        long before = System.currentTimeMillis();
        Notifier.sendNotification("Chest", "Reward", "Open your chest", 3600, 7, "app_icon", "app_icon", 3);
        long after = System.currentTimeMillis();

        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 3600 * 1000L && alarm.triggerAtTime <= after + 3600 * 1000L);
        ShadowPendingIntent operation = shadowOf(alarm.operation);
        assertTrue(operation.isBroadcastIntent());
        assertEquals(7, operation.getRequestCode());
        Intent intent = operation.getSavedIntent();
        assertEquals(Notifier.class.getName(), intent.getComponent().getClassName());
        // The third text argument travels as the label extra and the small icon name as
        // small_icon_id.
        assertEquals("Open your chest", intent.getStringExtra("label"));
        assertEquals("app_icon", intent.getStringExtra("small_icon_id"));
    }

    @Test
    public void firedAlarmPostsTheNotificationThatOpensUnity() {
        Notifier.sendNotification("Chest", "Reward", "Open your chest", 60, 7, "app_icon", "app_icon", 3);
        fire(7);

        // Title comes from the first argument, the text from the label and the ticker from the
        // second argument, and the count of 3 becomes number.
        Notification posted = shadowOf(notifications).getNotification(7);
        assertNotNull(posted);
        assertEquals("Chest", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open your chest", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Reward", posted.tickerText);
        assertEquals(3, posted.number);
        // The small icon is the drawable with the given name, looked up in the app's package.
        int appIcon = activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName());
        assertEquals(appIcon, posted.icon);
        assertNotNull(posted.getLargeIcon());
        ShadowPendingIntent tap = shadowOf(posted.contentIntent);
        // Tapping the notification opens UnityPlayerActivity.
        assertTrue(tap.isActivityIntent());
        assertEquals(UnityPlayerActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void unknownDrawablesKeepTheAppIconAndACountOfOneSetsNoNumber() {
        // Unknown drawable names fall back to the application icon with no large icon. A count of
        // 1 leaves number at its default of 0, whereas 3 gave 3.
        Notifier.sendNotification("Chest", "Reward", "Open your chest", 60, 2, "no_such_icon", "no_such_icon", 1);
        fire(2);

        Notification posted = shadowOf(notifications).getNotification(2);
        assertEquals(activity.getApplicationInfo().icon, posted.icon);
        assertNull(posted.getLargeIcon());
        assertEquals(0, posted.number);
    }

    @Test
    public void onReceiveWithoutAnIdThrows() {
        // The intent carries a count but no id, and the test pins that onReceive throws
        // NumberFormatException instead of ignoring the intent.
        Intent intent = new Intent(activity, Notifier.class).putExtra("count", "1");
        assertThrows(NumberFormatException.class, () -> new Notifier().onReceive(activity, intent));
    }

    @Test
    public void cancelAllScheduledNotificationsCancelsIdsBelowTheMaximum() {
        // Empty icon names and a count of 0 still schedule an alarm.
        Notifier.sendNotification("a", "a", "a", 60, 0, "", "", 0);
        Notifier.sendNotification("b", "b", "b", 60, 4, "", "", 0);
        Notifier.sendNotification("c", "c", "c", 60, 5, "", "", 0);

        // Ids 0 and 4 are below 5 and are cancelled, while id 5 stays, so the bound is exclusive.
        Notifier.cancelAllScheduledNotifications(5);

        List<ScheduledAlarm> left = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(5, shadowOf(left.get(0).operation).getRequestCode());
    }

    @Test
    public void clearAllReceivedNotificationsRemovesShownOnesAndKeepsAlarms() {
        Notifier.sendNotification("a", "a", "a", 60, 1, "", "", 0);
        Notifier.sendNotification("b", "b", "b", 60, 2, "", "", 0);
        fire(1);
        fire(2);
        Notifier.sendNotification("c", "c", "c", 60, 3, "", "", 0);
        // Taken after the third send, so it includes the alarm for id 3. Firing by hand does not
        // remove alarms, so this count holds all three.
        int scheduled = shadowOf(alarms).getScheduledAlarms().size();

        Notifier.clearAllReceivedNotifications();

        assertEquals(0, shadowOf(notifications).size());
        assertEquals(scheduled, shadowOf(alarms).getScheduledAlarms().size());
    }
}
