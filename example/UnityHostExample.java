/*
 * Runs the whole plug-in once on Robolectric's simulated device, playing the engine, a game script
 * and Android in turn. It creates the Unity activity so a context exists, starts a Flurry session
 * through the wrapper, and pumps the main looper until the wrapper logs that the agent is
 * initialized. It then logs plain, parameter and timed events and ends the session. Finally it
 * schedules notifications, delivers one alarm by hand to post it, cancels and clears the rest, and
 * prints what was posted and what is left.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.melbero.FlurryWrapper;
import com.melbero.utils.notifications.Notifier;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host's part: what the Unity engine, a game script and Android do with the plug-in,
 * on Robolectric's device. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Sends Android log output to stdout, so the wrapper's and the player's log lines appear
        // during the run.
        ShadowLog.stream = System.out;

        // engine
        ActivityController<UnityPlayerActivity> unity = Robolectric.buildActivity(UnityPlayerActivity.class).create();
        // This is read only after create(), because the activity's onCreate is what stores itself
        // in UnityPlayer.currentActivity.
        Context context = UnityPlayer.currentActivity;

        // script, then engine
        FlurryWrapper flurry = FlurryWrapper.instance();
        // The session starts after create and before start and resume, the same order
        // FlurryRecord.startSession uses.
        flurry.onStartSession("EXAMPLEKEY0123456789", false, false);
        unity.start().resume();
        // Polls up to 300 times with 100 ms pauses, about 30 s in all, idling the main looper each
        // round so that posted work runs. If the log line never appears, the loop just ends and
        // the script goes on without failing.
        for (int tries = 0; tries < 300 && !ShadowLog.getLogsForTag("FlurryWrapper").toString().contains("FlurryAgent initialized"); tries++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // script
        flurry.logEvent("level_up");
        flurry.logEventWithParams("bought", "{\"item\":\"sword\",\"gold\":3}");
        flurry.logTimedEvent("boss_fight");
        flurry.endTimedEvent("boss_fight");
        flurry.logTimedEventWithParams("raid", "{\"floor\":2}");
        flurry.onEndSession();
        // Runs whatever those calls posted to the main looper before the notification part begins.
        shadowOf(Looper.getMainLooper()).idle();

        // script, then Android when the alarm fires
        Notifier.sendNotification("Daily chest", "Your chest is ready", "Come back and open it", 3600, 1, "app_icon", "app_icon", 3);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Robolectric never fires alarms on its own, so the saved broadcast intent is taken from
        // the alarm's PendingIntent and handed to a new Notifier directly.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new Notifier().onReceive(context, fired);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The posted notification's id is the id given to sendNotification, here 1.
        Notification posted = shadowOf(notifications).getNotification(1);
        System.out.println("posted: title=" + posted.extras.getString(Notification.EXTRA_TITLE)
                + " text=" + posted.extras.getString(Notification.EXTRA_TEXT) + " number=" + posted.number);

        // script
        Notifier.sendNotification("Energy", "Energy is full", "Play again", 600, 2, "app_icon", "app_icon", 1);
        // Alarms whose ids are below 10 are cancelled, which covers both id 1 and id 2, so the
        // printed line should show alarms=0 notifications=0.
        Notifier.cancelAllScheduledNotifications(10);
        Notifier.clearAllReceivedNotifications();
        System.out.println("left: alarms=" + shadowOf(alarms).getScheduledAlarms().size()
                + " notifications=" + shadowOf(notifications).size());
    }
}
