package email.vne.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Locale;

/**
 * Renders a circular letter-avatar as a square Bitmap.
 */
final class AvatarBitmap {

    private static final int SIZE = 128;
    private static final int BG = 0xFF3A4FD8;

    private AvatarBitmap() {}

    /** A 128x128 circular bitmap with {@code name}'s initials centered on a solid color. */
    static Bitmap letter(String name) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
        disc.setColor(BG);
        float center = SIZE / 2f;
        // A radius of half the size makes the disc touch all four edges; the corners stay
        // transparent because an ARGB_8888 bitmap starts out transparent.
        canvas.drawCircle(center, center, center, disc);

        String initials = initials(name);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(0xFFFFFFFF);
        text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        text.setTextSize(SIZE * 0.42f);
        text.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        text.getTextBounds(initials, 0, initials.length(), bounds);
        // drawText takes a baseline y, and exactCenterY is negative for glyphs above the baseline,
        // so subtracting it puts the middle of the glyph box on the disc centre.
        canvas.drawText(initials, center, center - bounds.exactCenterY(), text);

        return bitmap;
    }

    /**
     * Up to two letters of an email's local part, the first two characters of a single word,
     * or the first letters of the first and last words; "V" when there is nothing to use.
     */
    static String initials(String raw) {
        if (raw == null) {
            return "V";
        }
        String source = raw.trim();
        if (source.isEmpty()) {
            return "V";
        }
        int atIndex = source.indexOf('@');
        // Requiring atIndex > 0 makes a leading '@' count as plain text rather than an email.
        if (atIndex > 0) {
            String local = source.substring(0, atIndex);
            StringBuilder letters = new StringBuilder();
            for (int i = 0; i < local.length() && letters.length() < 2; i++) {
                char c = local.charAt(i);
                if (Character.isLetter(c)) {
                    letters.append(c);
                }
            }
            // A local part with no letters falls back to its first two characters, e.g. "12@x"
            // gives "12".
            String result = letters.length() > 0 ? letters.toString() : local.substring(0, Math.min(2, local.length()));
            return result.toUpperCase(Locale.ROOT);
        }
        String[] parts = source.split("\\s+");
        if (parts.length == 1) {
            String word = parts[0];
            return word.substring(0, Math.min(2, word.length())).toUpperCase(Locale.ROOT);
        }
        // The string was trimmed before split, so neither the first nor the last part is empty.
        return (parts[0].substring(0, 1) + parts[parts.length - 1].substring(0, 1)).toUpperCase(Locale.ROOT);
    }
}
