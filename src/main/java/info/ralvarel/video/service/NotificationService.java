/*
 * Posts a notification saying that new videos were added. showNewVideoNotification starts the
 * service with the count as an intent extra, and onStartCommand builds the notification only when
 * that count is above zero. The notification has a plural title, a fixed description, and a tap
 * that opens MainActivity. The fixed id 125 makes a later notification replace an earlier one
 * instead of adding another.
 */
package info.ralvarel.video.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import info.ralvarel.video.R;
import info.ralvarel.video.ui.activities.MainActivity;

public class NotificationService extends Service {
    public static final String KEY_MEDIA_COUNT = "MediaCount";
    public static void showNewVideoNotification(Context context, int mediaCount){
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra(KEY_MEDIA_COUNT, mediaCount);
        context.startService(intent);
    }
    public NotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) { return null;}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra reads as 0, so nothing is shown.
        int mediaCount = intent.getIntExtra(KEY_MEDIA_COUNT, 0);
        if (mediaCount > 0) {
            Resources resources = getResources();
            // The count both picks the plural form and fills the format, so a count of 3 gives the
            // form for three with "3" in it.
            String title = resources.getQuantityString(R.plurals.video_added_num, mediaCount, mediaCount);

            Intent notificationIntent = new Intent(this, MainActivity.class);
            // FLAG_CANCEL_CURRENT drops any earlier pending intent with this target and request
            // code 0 and creates a fresh one.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.notifications_icon)
                            .setContentTitle(title)
                            .setContentText(getString(R.string.new_media_notification_description))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.notify(125, mBuilder.build());
        }
        return START_NOT_STICKY;
    }
}
