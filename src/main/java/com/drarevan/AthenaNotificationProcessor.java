package com.drarevan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Calendar;

/**
 * Schedules, cancels and shows local notifications. The notification type is both the
 * PendingIntent request code and the notification id.
 */
public class AthenaNotificationProcessor extends BroadcastReceiver {
    //region Constants
    public static final String INTENT_ADD_NOTIFICATION = "drarevan.localnotifications.ADD_NOTIFICATION";
    public static final String INTENT_REMOVE_NOTIFICATION = "drarevan.localnotifications.REMOVE_NOTIFICATION";
    public static final String INTENT_DISPLAY_NOTIFICATION = "drarevan.localnotifications.DISPLAY_NOTIFICATION";
    public static final String EXTRA_TYPE = "notification-type";
    public static final String EXTRA_TITLE = "notification-title";
    public static final String EXTRA_TEXT = "notification-text";
    public static final String EXTRA_WHEN = "notification-when";
    private static final String TAG = "AthenaNotifications";

    //region BroadcastReceiver
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case INTENT_ADD_NOTIFICATION:
                addLocalNotification(context, intent);
                break;

            case INTENT_REMOVE_NOTIFICATION:
                // A missing type gives -1, which matches nothing added, since negative types are
                // never scheduled.
                int typeToRemove = intent.getIntExtra(EXTRA_TYPE, -1);
                removeLocalNotificationsOfType(context, typeToRemove);
                break;

            case INTENT_DISPLAY_NOTIFICATION:
                displayNotification(context, intent);
                break;

            default:
                break;
        }
    }
    //endregion

    //region Public Methods
    public static boolean areNotificationsEnabled(Activity activity) {
        // Below API 24 there is no such query, so notifications are reported as enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return true;
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm.areNotificationsEnabled();
    }
    //endregion

    //region Implementation
    private void addLocalNotification(Context context, Intent intent) {
        int type = intent.getIntExtra(EXTRA_TYPE, -1);
        // Missing or negative types are ignored.
        if (type < 0)
            return;
        // Delay in seconds from now, using the elapsed time since device boot
        final long now = SystemClock.elapsedRealtime();
        // EXTRA_WHEN is seconds from now. 3600 fires at elapsed time + 3,600,000 ms. Elapsed time
        // includes deep sleep and ignores wall-clock changes.
        long in = intent.getLongExtra(EXTRA_WHEN, 0);
        // in is a long, so the multiply is done in long arithmetic.
        long when = now + (DateUtils.SECOND_IN_MILLIS * in);

        Intent alarmIntent = new Intent(context, AthenaNotificationProcessor.class);
        alarmIntent.setAction(INTENT_DISPLAY_NOTIFICATION);
        // All extras, including title and text, are copied so displayNotification can read them.
        alarmIntent.putExtras(intent);

        // The request code is the type, so adding the same type again replaces its earlier alarm
        // while other types coexist.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, type, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The _WAKEUP variant wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pIntent);
    }

    private void removeLocalNotificationsOfType(Context context, int typeToRemove) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(context, AthenaNotificationProcessor.class);
        alarmIntent.setAction(INTENT_DISPLAY_NOTIFICATION);
        // Matches the scheduled alarm by component, action and request code; extras are not part
        // of the match.
        PendingIntent pi = PendingIntent.getBroadcast(context, typeToRemove, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            alarmManager.cancel(pi);
            pi.cancel();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to remove local notification of type" + typeToRemove + ". Error: " + e.toString());
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Also removes a notification of this type that is already shown.
        notificationManager.cancel(typeToRemove);
    }

    private void displayNotification(Context context, Intent intent) {
        // Defaults to 0 here, while add and remove default to -1.
        int type = intent.getIntExtra(EXTRA_TYPE, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String text = intent.getStringExtra(EXTRA_TEXT);
        long timeInMs = Calendar.getInstance().getTimeInMillis();

        // Try to get the name of our icon for notifications, default to the app's icon if that fails.
        int smallIconId = context.getResources().getIdentifier("system_icon", "drawable", context.getPackageName());
        if (smallIconId == 0)
            smallIconId = context.getApplicationInfo().icon;

        // Construct notification. You can enter notification's title, body,
        // time, and a lots more information here. You can also do things like
        // choose different icons or add actions.

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIconId)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(timeInMs)
                .setTicker(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setAutoCancel(true);

        // Specify the activity to start. Here we start the app again, but you can
        // set a direct link to a specific "section" in the game if you want.
        Intent resultIntent = new Intent(context, AthenaNativeActivity.class);

        // Wrap that specification in a pending intent. This will make the intent
        // active in the context of the notification manager. FLAG_UPDATE_CURRENT
        // tells it to re-use any generated intents.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, type, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the intent.
        builder.setContentIntent(resultPendingIntent);

        // Fetch the notification manager.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cast off the notification! The notification will go in the status bar,
        // making sure the user will see it.
        notificationManager.notify(type, builder.build());
    }
    //endregion
    //endregion
}
