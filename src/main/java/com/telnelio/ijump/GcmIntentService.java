/*
 * Processes GCM intents on the IntentService worker thread. Send-error and deleted messages are
 * only recorded through EventTracker, while ordinary messages become notifications. A notification
 * needs a title extra; optional text, an icon downloaded over http or https and decoded into a
 * bitmap, and a url set as the launch intent's data complete it. Tapping opens AppStartPoint with
 * the notification id, and completeWakefulIntent releases the receiver's wake lock once handling
 * returns normally.
 */
package com.telnelio.ijump;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class GcmIntentService extends IntentService {

    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    private static final int IO_BUFFER_SIZE = 4 * 1024;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An empty bundle skips all handling but still reaches the wake-lock release below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any other message
             * types are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                EventTracker.addEvent("Error GCM Send", "msg", extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                EventTracker.addEvent("GCM Delete", "count", extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras);
            }
        }
        Util.log(this.getClass().getSimpleName(), "onHandleIntent");
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Copies in 4 KB chunks until end of stream; any exception stops the copy silently, leaving
     * partial data for the caller.
     */
    private void copy(InputStream in, OutputStream out) {
        try {
            byte[] b = new byte[IO_BUFFER_SIZE];
            int read;
            while ((read = in.read(b, 0, IO_BUFFER_SIZE)) != -1) {
                out.write(b, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // Put the message into a notification and post it.
    private void sendNotification(Bundle extras) {
        String message = extras.getString("title");
        String messageText = extras.getString("text");

        // Without a title no notification is posted, even if text, icon or url are present.
        if(message != null) {
            mNotificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);


            Bitmap icon = null;
            String iconUrl = extras.getString("icon");
            if (iconUrl != null) {
                InputStream in = null;
                BufferedOutputStream out = null;

                try {
                    URL url = new URL(iconUrl);
                    String protocol = url.getProtocol();
                    // Other schemes throw MalformedURLException, which is caught below, so the
                    // notification is posted without a large icon.
                    if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                        throw new MalformedURLException(iconUrl);
                    }
                    in = new BufferedInputStream(url.openStream(), IO_BUFFER_SIZE);

                    final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                    out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
                    copy(in, out);
                    // Flushing pushes the buffered tail into dataStream before its bytes are
                    // taken.
                    out.flush();

                    final byte[] data = dataStream.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Returns null for bytes that are not a decodable image, which also leaves the
                    // large icon unset.
                    icon = BitmapFactory.decodeByteArray(data, 0, data.length,options);

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // id from the current time in ms, taken modulo one week
            final int notificationId = ((int)(new Date().getTime())) % 604800000;
            Uri dataUri = null;
            String url = extras.getString("url");
            if (url != null) {
                try {
                    // The id is appended as a notification_id query parameter: url u and id 42
                    // give u?notification_id=42.
                    String data = url + "?" + "notification_id" + "=" + notificationId;
                    dataUri = Uri.parse(data);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent(this, AppStartPoint.class);
            if (dataUri != null) {
                intent.setData(dataUri);
            }
            // The id can be negative because the int cast keeps only the low 32 bits of the
            // millisecond time: 1,000,000,000,000 ms casts to -727,379,968, and Java's
            // sign-keeping remainder leaves -122,579,968. The same id is also passed as an extra
            // here and as the PendingIntent request code.
            intent.putExtra("notification_id", notificationId);

            // Using the id as the request code keeps the PendingIntents of coexisting
            // notifications distinct, so each tap delivers its own extras and data.
            PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, 0);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.icon_notification)
                            .setContentTitle(message);
            if (messageText != null) {
                mBuilder.setContentText(messageText);
            }
            if (icon != null) {
                mBuilder.setLargeIcon(icon);
            }
            mBuilder.setContentIntent(contentIntent);
            // Posting with the same id replaces any notification already shown under it.
            mNotificationManager.notify(notificationId, mBuilder.build());
        }
    }

}
