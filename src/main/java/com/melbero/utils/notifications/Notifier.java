/*
 * Schedules, cancels and shows local notifications for a Unity game. sendNotification stores the
 * notification text in an alarm intent aimed at this receiver, and AlarmManager broadcasts it
 * after a delay. onReceive then builds and posts the notification. The notification id serves as
 * the alarm's request code, the extra read back in onReceive and the id given to
 * NotificationManager. The static methods rely on UnityPlayer.currentActivity for a context.
 */
package com.melbero.utils.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class Notifier extends BroadcastReceiver {


    /**
     * Every extra is stored as a string, so id and count are converted with Integer.toString here
     * and parsed back in onReceive.
     */
    public static void sendNotification(String notificationName, String notificationTitle, String notificationLabel, int notificationFireInSeconds, int notificationId, String smallIcon, String largeIcon, int count){
        Activity act = UnityPlayer.currentActivity;

        Intent alarmIntent=new Intent(act, Notifier.class);

        alarmIntent.putExtra("name", notificationName);
        alarmIntent.putExtra("title", notificationTitle);
        alarmIntent.putExtra("label",notificationLabel);
        alarmIntent.putExtra("id", Integer.toString(notificationId));
        alarmIntent.putExtra("small_icon_id", smallIcon);
        alarmIntent.putExtra("count", Integer.toString(count));
        alarmIntent.putExtra("large_icon_id", largeIcon);

        AlarmManager am=(AlarmManager)act.getSystemService(Context.ALARM_SERVICE);

        if (am!=null){
            // Using notificationId as the request code together with FLAG_CANCEL_CURRENT replaces
            // any pending alarm with the same id. The seconds are multiplied by 1000L, so they are
            // widened to long first; for example, 60 seconds fires at now + 60000 ms.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(notificationFireInSeconds*1000L), PendingIntent.getBroadcast(act, notificationId, alarmIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT));
        }

        Log.i(Notifier.class.getName(), "sendNotification() called");
    }

    public static void cancelAllScheduledNotifications(int maxNotificationId){
        Activity act = UnityPlayer.currentActivity;
        AlarmManager am=(AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(act, Notifier.class);
        // Only request codes 0 through maxNotificationId − 1 are checked. FLAG_NO_CREATE returns
        // an existing PendingIntent or null, so ids with no pending alarm are skipped.
        for(int id = 0; id < maxNotificationId; id++){
            PendingIntent pIntent = PendingIntent.getBroadcast(act, id, alarmIntent, PendingIntent.FLAG_NO_CREATE);
            if(pIntent != null && am != null){
                am.cancel(pIntent);
            }
        }
        Log.i(Notifier.class.getName(), "cancelAllScheduledNotifications() called");
    }

    public static void clearAllReceivedNotifications(){
        Activity act = UnityPlayer.currentActivity;
        NotificationManager notificationManager = (NotificationManager) act.getSystemService(Activity.NOTIFICATION_SERVICE);
        if(notificationManager != null){
            // Removes notifications already on screen; scheduled alarms are handled by
            // cancelAllScheduledNotifications.
            notificationManager.cancelAll();
        }
        Log.i(Notifier.class.getName(), "clearAllReceivedNotifications() called");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Parses the strings written by sendNotification. A missing or non-numeric extra makes
        // parseInt throw.
        int notificationId = Integer.parseInt(intent.getStringExtra("id"));
        final String notificationTitle = intent.getStringExtra("title");
        final String notificationName = intent.getStringExtra("name");
        final String notificationLabel = intent.getStringExtra("label");
        final String notificationSmallIconId = intent.getStringExtra("small_icon_id");
        final int notificationCount = Integer.parseInt(intent.getStringExtra("count"));
        final String notificationLargeIconId = intent.getStringExtra("large_icon_id");

        Intent notificationIntent = new Intent(context, UnityPlayerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 is used for every notification, so all of them share one tap intent that
        // opens UnityPlayerActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        final NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(context)
                .setTicker(notificationTitle)
                .setContentTitle(notificationName)
                .setContentText(notificationLabel)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);

        Resources res = context.getResources();

        if(notificationSmallIconId != null && notificationSmallIconId != ""){

            // getIdentifier returns 0 when no drawable has that name, and the default icon is then
            // kept.
            int smallIconID = res.getIdentifier(notificationSmallIconId, "drawable", context.getPackageName());
            if (smallIconID != 0){
                mBuilder.setSmallIcon(smallIconID);
            }
        }

        if(notificationLargeIconId != null && notificationLargeIconId != ""){
            int largeIconID = res.getIdentifier(notificationLargeIconId, "drawable", context.getPackageName());
            if (largeIconID != 0){
                // decodeResource may return null, for example for a drawable that is not a bitmap,
                // so the large icon is set only on success.
                Bitmap largeIcon = BitmapFactory.decodeResource(res, largeIconID);
                if(largeIcon != null){mBuilder.setLargeIcon(largeIcon);}
            }
        }

        // A number is shown only for counts above 1.
        if(notificationCount > 1){
            mBuilder.setNumber(notificationCount);
        }

        Notification notification = mBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager != null){
            // Posting under the scheduled id replaces a shown notification with the same id
            // instead of adding a second one.
            notificationManager.notify(notificationId, notification);
        }

        Log.i(Notifier.class.getName(), "Showing notification with id: " + notificationId + " title: " + notificationTitle + " name: " + notificationName + " label: " + notificationLabel);
    }
}
