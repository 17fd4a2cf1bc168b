/*
 * Receives Firebase Cloud Messaging messages and turns notification payloads into a local system
 * notification that opens TwitterMainActivity. Data payloads are only logged. A message with a
 * notification part goes through sendNotification with the sender's title, or with a fixed title
 * when none is given.
 */
package drarotro.follow.unfollow.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import drarotro.follow.unfollow.R;
import drarotro.follow.unfollow.TwitterMainActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            MyLog.e(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            MyLog.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            String title="Love Unfollow App?";
            // Keeps the fixed title above when the notification carries no title of its own.
            if(remoteMessage.getNotification()!=null
                    && remoteMessage.getNotification().getTitle() !=null ){
                title=remoteMessage.getNotification().getTitle();
            }
            sendNotification(remoteMessage.getNotification().getBody(),title);
        }
    }
    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody,String title) {
        Intent intent = new Intent(this, TwitterMainActivity.class);
        // If a TwitterMainActivity is already in the task, CLEAR_TOP closes the activities above
        // it and brings that one back instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is reused for every notification, and FLAG_ONE_SHOT lets this
        // PendingIntent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 ,intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new message replace the previous notification instead of
        // adding another one.
        notificationManager.notify(0 , notificationBuilder.build());
    }
}
