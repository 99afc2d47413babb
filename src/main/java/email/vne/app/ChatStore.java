package email.vne.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lưu mỗi hội thoại chat vào 1 key SharedPreferences riêng (JSON), giữ tối đa [CAP] tin
 * trong [KEEP_MS] gần nhất.
 */
final class ChatStore {

    /** Tin cũ hơn 48h bị bỏ. */
    static final long KEEP_MS = 48L * 60 * 60 * 1000;
    /** Số tin tối đa giữ cho mỗi hội thoại. */
    static final int CAP = 8;
    private static final String PREFS = "vne_chat_store";

    /** 1 tin nhắn; ts tính bằng mili giây. */
    static final class Msg {
        final String msgId; // null với tin tự gửi
        final String sender;
        final String body;
        final long ts;

        Msg(String msgId, String sender, String body, long ts) {
            this.msgId = msgId;
            this.sender = sender;
            this.body = body;
            this.ts = ts;
        }
    }

    /** Dữ liệu lưu của 1 hội thoại. */
    static final class ConvData {
        String title;
        String kind;
        List<Msg> msgs = new ArrayList<>();
    }

    private ChatStore() {}

    /** Bỏ tin quá hạn, thêm tin mới nếu chưa có cùng msgId, rồi cắt còn CAP tin mới nhất. */
    static List<Msg> reduce(List<Msg> msgs, Msg incoming, long now) {
        List<Msg> outMsgs = new ArrayList<>();
        long cutoff = now - KEEP_MS;
        boolean seen = false;
        for (Msg m : msgs) {
            // Expired stored messages are dropped even when the incoming message turns out to be a
            // duplicate.
            if (m.ts < cutoff) continue;
            // Duplicates are matched only by msgId, so an incoming message without one is never a
            // duplicate.
            if (incoming.msgId != null && incoming.msgId.equals(m.msgId)) seen = true;
            outMsgs.add(m);
        }
        // The incoming message goes at the end regardless of ts, so the list is in arrival order.
        // An incoming message older than the cutoff is discarded.
        if (!seen && incoming.ts >= cutoff) outMsgs.add(incoming);
        while (outMsgs.size() > CAP) outMsgs.remove(0);
        // Trimming is from the front. With 8 kept and 1 new, the first stored message goes,
        // leaving 8.
        return outMsgs;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static ConvData load(Context context, String key) {
        ConvData data = new ConvData();
        String raw = prefs(context).getString(key, null);
        if (raw == null) return data;
        // Any parse error discards the whole conversation rather than returning a partial list.
        try {
            JSONObject o = new JSONObject(raw);
            // The has() check keeps a missing field null instead of a default.
            data.title = o.has("title") ? o.optString("title", null) : null;
            data.kind = o.has("kind") ? o.optString("kind", null) : null;
            JSONArray arr = o.optJSONArray("msgs");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject m = arr.getJSONObject(i);
                    // A JSON null id reads as null, matching save, which omits the id when msgId
                    // is null.
                    String msgId = m.has("id") && !m.isNull("id") ? m.optString("id", null) : null;
                    data.msgs.add(new Msg(msgId, m.optString("s", ""),
                            m.optString("b", ""), m.optLong("t", 0L)));
                }
            }
        } catch (JSONException ignored) {
            /* JSON hỏng → coi như hội thoại rỗng. */
            return new ConvData();
        }
        return data;
    }

    static void save(Context context, String key, ConvData data) {
        // An empty list removes the key, so empty conversations are never stored.
        if (data.msgs.isEmpty()) {
            prefs(context).edit().remove(key).apply();
            return;
        }
        // If serialising fails, nothing is written and the previous value stays.
        try {
            JSONArray arr = new JSONArray();
            for (Msg m : data.msgs) {
                JSONObject o = new JSONObject();
                if (m.msgId != null) o.put("id", m.msgId);
                o.put("s", m.sender == null ? "" : m.sender);
                o.put("b", m.body == null ? "" : m.body);
                o.put("t", m.ts);
                arr.put(o);
            }
            JSONObject root = new JSONObject();
            if (data.title != null) root.put("title", data.title);
            if (data.kind != null) root.put("kind", data.kind);
            root.put("msgs", arr);
            prefs(context).edit().putString(key, root.toString()).apply();
        } catch (JSONException ignored) {}
    }

    static void clear(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    /** Xoá các hội thoại có tin mới nhất cũ hơn KEEP_MS, hoặc có JSON hỏng. */
    static void pruneAll(Context context, long now) {
        SharedPreferences prefs = prefs(context);
        long cutoff = now - KEEP_MS;
        SharedPreferences.Editor editor = null;
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            Object v = e.getValue();
            if (!(v instanceof String)) continue;
            // newest starts at 0, so a value with corrupt JSON or no msgs array is always older
            // than the cutoff and is removed.
            long newest = 0L;
            try {
                JSONArray arr = new JSONObject((String) v).optJSONArray("msgs");
                if (arr != null) {
                    long max = 0L;
                    for (int i = 0; i < arr.length(); i++) {
                        max = Math.max(max,
                                arr.getJSONObject(i).optLong("t", 0L));
                    }
                    newest = max;
                }
            } catch (JSONException ignored) { /* JSON hỏng → key này bị xoá */ }
            if (newest < cutoff) {
                // One editor collects all removals and is applied once at the end.
                if (editor == null) editor = prefs.edit();
                editor.remove(e.getKey());
            }
        }
        if (editor != null) editor.apply();
    }
}
