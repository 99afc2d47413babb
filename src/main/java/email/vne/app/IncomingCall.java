package email.vne.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Notification cuộc gọi đến: thông báo đổ chuông (trả lời / từ chối), thẻ cuộc gọi nhỡ và thẻ
 * "đã trả lời trên thiết bị khác".
 */
final class IncomingCall {

    /** Channel đổ chuông — IMPORTANCE_HIGH, không âm thanh (RingService tự phát nhạc chuông). */
    static final String CHANNEL_RING_ID = "call_ring_v1";
    /** Channel thẻ cuộc gọi nhỡ / đã trả lời nơi khác. */
    static final String CHANNEL_MISSED_ID = "call_missed_v1";

    private IncomingCall() {}

    /** Id notification đổ chuông cho 1 cuộc gọi. */
    static int notificationId(String callId) {
        return ("call:" + callId).hashCode();
    }

    /**
     * Id thẻ cuộc gọi nhỡ. Khác id đổ chuông, để stopForeground(REMOVE) của RingService không
     * xoá mất thẻ vừa post.
     */
    private static int cardId(String callId) {
        return ("call-card:" + callId).hashCode();
    }

    /** Dựng notification đổ chuông; [headsUp] = true khi service không lên foreground được. */
    static Notification buildRing(Context context, String callId, String title, String body,
                                  String url, String declineToken, String declineExp,
                                  String declineUid, boolean headsUp) {
        ensureChannels(context);
        int id = notificationId(callId);
        PendingIntent answer = openApp(context, id + 1, new Intent()
                .putExtra("vne.call.accept", true)
                .putExtra("vne.call.id", callId)
                .putExtra("vne.call.surface", url));
        PendingIntent decline = PendingIntent.getBroadcast(
                context,
                id + 2,
                new Intent(context, CallDismissReceiver.class)
                        .setAction(CallDismissReceiver.ACTION_DISMISS)
                        .putExtra("vne.call.id", callId)
                        .putExtra("vne.call.dtoken", declineToken)
                        .putExtra("vne.call.dexp", declineExp)
                        .putExtra("vne.call.duid", declineUid)
                        .putExtra("vne.call.surface", url),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_RING_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(orDefault(title, "Cuộc gọi đến"))
                .setContentText(orDefault(body, "Cuộc gọi đến"))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .addAction(R.drawable.ic_call_decline, "Từ chối", decline)
                .addAction(R.drawable.ic_call_accept, "Trả lời", answer);
        if (!headsUp) {
            builder.setFullScreenIntent(openApp(context, id + 3, new Intent()), true);
        }
        return builder.build();
    }

    /** Huỷ notification đổ chuông của 1 cuộc gọi. */
    static void dismiss(Context context, String callId) {
        NotificationManagerCompat.from(context).cancel(notificationId(callId));
    }

    /** Thẻ cuộc gọi nhỡ, tối đa 1 lần cho mỗi cuộc gọi. */
    static void postMissed(Context context, String callId, String title) {
        if (CallStore.hasMissed(context, callId)) return;
        CallStore.markMissed(context, callId);
        postCard(context, callId, "Cuộc gọi nhỡ", orDefault(title, "Cuộc gọi nhỡ"));
    }

    /** Thẻ báo cuộc gọi đã được trả lời trên thiết bị khác. */
    static void postAnsweredElsewhere(Context context, String callId, String title) {
        postCard(context, callId, orDefault(title, "Cuộc gọi"), "Đã trả lời trên thiết bị khác");
    }

    private static void postCard(Context context, String callId, String title, String text) {
        ensureChannels(context);
        int id = cardId(callId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MISSED_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                .setContentIntent(openApp(context, id, new Intent()))
                .setAutoCancel(true);
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (SecurityException e) {
            /* Thiếu quyền post notification: ghi nhận cuộc gọi nhỡ. */
            PermStore.recordMissedCall(context, callId);
        }
    }

    /**
     * Mở MainActivity kèm extras của [extras]. Mỗi request code riêng để FLAG_UPDATE_CURRENT không
     * ghi đè extras của PendingIntent khác.
     */
    private static PendingIntent openApp(Context context, int requestCode, Intent extras) {
        return PendingIntent.getActivity(
                context,
                requestCode,
                new Intent(context, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtras(extras),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Tạo các notification channel nếu chưa có (Android 8+). */
    private static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        if (manager.getNotificationChannel(CHANNEL_RING_ID) == null) {
            NotificationChannel ring = new NotificationChannel(
                    CHANNEL_RING_ID, "Cuộc gọi đến", NotificationManager.IMPORTANCE_HIGH);
            ring.setSound(null, null);
            manager.createNotificationChannel(ring);
        }
        if (manager.getNotificationChannel(CHANNEL_MISSED_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_MISSED_ID, "Cuộc gọi nhỡ", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    private static String orDefault(String value, String fallback) {
        return (value == null || value.isEmpty()) ? fallback : value;
    }
}
