package email.vne.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Map;

/**
 * Dựng notification MessagingStyle cho từng hội thoại chat từ dữ liệu push.
 * Mọi thao tác đọc-sửa-ghi vào store hội thoại ([ChatStore]) được tuần tự hoá qua [LOCK].
 */
final class ChatNotification {

    /** Channel tin nhắn thường — IMPORTANCE_HIGH. */
    static final String CHANNEL_ID = "chat_message_v1";
    /** Channel tin nhắn kênh phòng ban (kind "department") — IMPORTANCE_LOW, không âm thanh. */
    static final String CHANNEL_QUIET_ID = "chat_message_quiet_v1";

    /** RemoteInput key cho ô trả lời inline. */
    static final String KEY_REPLY = "reply_text";

    private ChatNotification() {}

    /** Id notification cho 1 hội thoại. */
    static int notificationId(String surface, String convId) {
        // The same surface and convId always give the same id. Each push therefore reposts over
        // this conversation's existing notification instead of adding another.
        return ("chat:" + surface + ":" + convId).hashCode();
    }

    /** Key lưu trữ cho 1 hội thoại. */
    private static String convKey(String surface, String convId) {
        return surface + ":" + convId;
    }

    /** Chỉ gắn nút trả lời khi request khác "1" và có URL gửi tin cho hội thoại. */
    static boolean shouldAttachReply(String request, String surface, String convId) {
        if ("1".equals(request)) return false;
        // Without a send URL the reply receiver could only show an error, so no button is offered.
        return ChatLinks.messagesUrl(surface, convId) != null;
    }

    /** Nhận fields từ push, thêm tin mới vào store, dọn hội thoại cũ và post lại notification. */
    static void show(Context context, Map<String, String> fields) {
        String surface = fields.get("surface");
        String convId = fields.get("convId");
        // A push without either id cannot be tied to a conversation, so it is dropped before the
        // store is touched.
        if (surface == null || convId == null) return;
        String key = convKey(surface, convId);

        String senderName = orDefault(fields.get("title"), "chathub.example");
        String messageText = orDefault(fields.get("body"), "Tin nhắn");
        String msgId = fields.get("msgId");
        String convTitle = fields.get("convTitle");
        String convKind = fields.get("convKind");
        /* "1" → không gắn nút trả lời. */
        String request = fields.get("request");
        long sentAtMs = parseSentAt(fields.get("sentAt"));

        // Push handling and the reply thread both load, modify and save the same key. Holding LOCK
        // across the whole sequence keeps one writer from overwriting the other's message.
        synchronized (LOCK) {
            ChatStore.ConvData data = ChatStore.load(context, key);
            // Each push replaces the stored title and kind, with null when the push omits them.
            data.title = convTitle;
            data.kind = convKind;
            data.msgs = ChatStore.reduce(data.msgs,
                    new ChatStore.Msg(msgId, senderName, messageText, sentAtMs), now());
            ChatStore.save(context, key, data);
            // This runs after save, so if reduce left no messages the key is already gone. Other
            // conversations idle longer than KEEP_MS are removed here too.
            ChatStore.pruneAll(context, now());
            // reply is false so a new incoming message alerts even when the notification is
            // already showing.
            post(context, surface, convId, data, request, false, null, null);
        }
    }

    /** Thêm 1 tin tự gửi vào store và post lại hội thoại. */
    static void appendSelf(Context context, String surface, String convId, String body) {
        String key = convKey(surface, convId);
        synchronized (LOCK) {
            ChatStore.ConvData data = ChatStore.load(context, key);
            // msgId is null, so a self message is never seen as a duplicate and is always
            // appended.
            data.msgs = ChatStore.reduce(data.msgs,
                    new ChatStore.Msg(null, MSG_SELF, body, now()), now());
            ChatStore.save(context, key, data);
            // reply is true so reposting after the user's own reply updates silently. request is
            // null, so the reply button stays whenever a send URL exists.
            post(context, surface, convId, data, null, true, null, null);
        }
    }

    /** Trả lời inline thất bại: post lại hội thoại kèm 1 dòng thông báo lỗi (không lưu vào store). */
    static void showError(Context context, String surface, String convId,
                          String notice, String fallbackBody) {
        String key = convKey(surface, convId);
        synchronized (LOCK) {
            ChatStore.ConvData data = ChatStore.load(context, key);
            // Nothing is saved, so the notice disappears at the next repost of this conversation.
            post(context, surface, convId, data, null, true, notice, fallbackBody);
        }
    }

    /** Xoá dữ liệu lưu và huỷ notification của 1 hội thoại. */
    static void clearConversation(Context context, String surface, String convId) {
        synchronized (LOCK) {
            ChatStore.clear(context, convKey(surface, convId));
            NotificationManagerCompat.from(context).cancel(notificationId(surface, convId));
        }
    }

    /**
     * Dựng và post notification cho 1 hội thoại. [reply] bật setOnlyAlertOnce; [notice] khác null
     * thì thêm 1 dòng thông báo từ app, kèm [noticeDetail] nếu có.
     */
    private static void post(Context context, String surface, String convId,
                             ChatStore.ConvData data, String request, boolean reply,
                             String notice, String noticeDetail) {
        // This is called on every post so both channels exist before notify, even when the process
        // started only for this push.
        ChatNotification.ensureChannels(context);
        boolean gentle = CONV_DEPARTMENT.equals(data.kind);
        String channelId = gentle ? CHANNEL_QUIET_ID : CHANNEL_ID;
        int notificationId = notificationId(surface, convId);
        Person self = new Person.Builder()
                .setName("Bạn")
                .setIcon(IconCompat.createWithBitmap(AvatarBitmap.letter("Bạn")))
                .build();
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(self);
        applyConversationTitle(style, data);
        for (ChatStore.Msg msg : data.msgs) {
            if (MSG_SELF.equals(msg.sender)) {
                // A null Person makes MessagingStyle attribute the message to the user given in
                // its constructor.
                style.addMessage(msg.body, msg.ts, (Person) null);
            } else {
                style.addMessage(msg.body, msg.ts, personFor(msg.sender));
            }
        }
        if (notice != null) {
            Person appSender = new Person.Builder()
                    .setName("chathub.example")
                    .build();
            String body = (noticeDetail == null || noticeDetail.isEmpty())
                    ? notice : notice + " · Tin chưa gửi: " + noticeDetail;
            // The notice is added last and stamped with the current time, after all stored
            // messages.
            style.addMessage(body, now(), appSender);
        }

        // Extras do not make PendingIntents distinct, so a per-conversation request code keeps
        // FLAG_UPDATE_CURRENT from rewriting another conversation's surface and convId. The +1
        // keeps it apart from the reply action's code.
        PendingIntent openConversation = PendingIntent.getActivity(
                context,
                notificationId + 1,
                new Intent(context, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(EXTRA_CHAT_SURFACE, surface)
                        .putExtra(EXTRA_CHAT_CONV, convId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        /* Priority dùng cho máy trước Android 8 (không có channel). */
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setStyle(style)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(openConversation)
                .setAutoCancel(true)
                .setOnlyAlertOnce(reply)
                .setPriority(gentle
                        ? NotificationCompat.PRIORITY_LOW
                        : NotificationCompat.PRIORITY_HIGH);

        if (shouldAttachReply(request, surface, convId)) {
            builder.addAction(replyAction(context, surface, convId, notificationId));
        }

        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        } catch (SecurityException e) {
            /* Thiếu quyền post notification: ghi nhận tin chat bị bỏ lỡ. */
            PermStore.recordMissedChat(context);
        }
    }

    /** Nút "Trả lời" inline, gửi nội dung tới [ChatReplyReceiver] mà không mở app. */
    private static NotificationCompat.Action replyAction(Context context, String surface,
                                                         String convId, int requestCode) {
        RemoteInput replyInput = new RemoteInput.Builder(KEY_REPLY)
                .setLabel("Trả lời")
                .build();
        // FLAG_MUTABLE lets the system add the RemoteInput results to this intent. The
        // notification id as request code gives each conversation its own extras.
        PendingIntent replyPending = PendingIntent.getBroadcast(
                context,
                requestCode,
                new Intent(context, ChatReplyReceiver.class)
                        .putExtra(EXTRA_CHAT_SURFACE, surface)
                        .putExtra(EXTRA_CHAT_CONV, convId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return new NotificationCompat.Action.Builder(
                R.drawable.ic_chat_reply, "Trả lời", replyPending)
                .addRemoteInput(replyInput)
                .setAllowGeneratedReplies(false)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setShowsUserInterface(false)
                .build();
    }

    private static void applyConversationTitle(NotificationCompat.MessagingStyle style,
                                               ChatStore.ConvData data) {
        // A stored title makes the conversation a group whatever its kind. A group or department
        // without a title gets a generic title. Any other kind without a title stays one-to-one.
        boolean group = CONV_GROUP.equals(data.kind) || CONV_DEPARTMENT.equals(data.kind);
        if (data.title != null && !data.title.isEmpty()) {
            style.setConversationTitle(data.title);
            style.setGroupConversation(true);
        } else if (group) {
            style.setConversationTitle("Nhóm");
            style.setGroupConversation(true);
        }
    }

    /** Person cho người gửi, kèm avatar chữ cái. */
    private static Person personFor(String sender) {
        String name = orDefault(sender, "chathub.example");
        return new Person.Builder()
                .setName(name)
                .setIcon(IconCompat.createWithBitmap(AvatarBitmap.letter(name)))
                .build();
    }

    /** Tạo các notification channel nếu chưa có (Android 8+). */
    static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Once a channel exists it is left as is, so changing name, importance or sound here only
        // reaches installs where it was never created.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Tin nhắn",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Tin nhắn mới trong trò chuyện chathub.example");
            manager.createNotificationChannel(channel);
        }
        if (manager.getNotificationChannel(CHANNEL_QUIET_ID) == null) {
            NotificationChannel quiet = new NotificationChannel(
                    CHANNEL_QUIET_ID,
                    "Tin nhắn phòng ban",
                    NotificationManager.IMPORTANCE_LOW);
            quiet.setDescription("Tin nhắn kênh phòng ban / cả công ty — "
                    + "hiện ở khay, không đổ chuông từng tin");
            quiet.setSound(null, null);
            manager.createNotificationChannel(quiet);
        }
    }

    private static String orDefault(String value, String fallback) {
        return (value == null || value.isEmpty()) ? fallback : value;
    }

    /** Đọc sentAt; thiếu hoặc sai định dạng thì dùng thời điểm hiện tại. */
    private static long parseSentAt(String value) {
        if (value != null) {
            try {
                long sentAt = Long.parseLong(value);
                // For example, 1_000 becomes 1_000_000 ms, while 100_000_000_000 and above are
                // kept as milliseconds.
                return sentAt < 100_000_000_000L ? sentAt * 1000L : sentAt; // giá trị nhỏ coi là giây
            } catch (NumberFormatException ignored) {}
        }
        return now();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** Sender của tin tự gửi. */
    private static final String MSG_SELF = "";

    static final String EXTRA_CHAT_SURFACE = "vne.chat.surface";
    static final String EXTRA_CHAT_CONV = "vne.chat.conv";

    private static final String CONV_GROUP = "group";
    private static final String CONV_DEPARTMENT =
            "depart"
                    + "ment";

    private static final Object LOCK = new Object();
}
