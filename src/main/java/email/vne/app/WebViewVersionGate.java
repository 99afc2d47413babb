package email.vne.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

/** Đo phiên bản WebView (lấy trực tiếp từ Android System WebView, không qua UA),
 *  bắt người dùng cập nhật khi quá cũ, nhắc nhẹ khi hơi cũ. */
final class WebViewVersionGate {

    /** < 99 → bắt cập nhật. */
    private static final int HARD_BLOCK_BELOW = 99;
    /** < 111 → chỉ nhắc nhẹ 1 lần (UI/màu có thể lệch, nhưng vẫn vào được). */
    private static final int SOFT_WARN_BELOW = 111;

    private static boolean softWarned;
    private static boolean hardDialogShowing;

    private WebViewVersionGate() {}

    /** An toàn: mọi lỗi đọc phiên bản đều bỏ qua (không chặn app). */
    static void check(Activity a) {
        try {
            if (hardDialogShowing) return;
            PackageInfo wv = currentWebViewPackage(a);
            if (wv == null || wv.versionName == null) return; // không đọc được → không chặn
            int major = majorVersion(wv.versionName);
            // 0 means the name could not be parsed; treat it like an unreadable version and let
            // the user in.
            if (major == 0) return;

            if (major < HARD_BLOCK_BELOW) {
                showHardBlock(a, major, wv.packageName);
            } else if (major < SOFT_WARN_BELOW && !softWarned) {
                // Set before showing, so the soft warning appears at most once per process, even
                // if showing it fails.
                softWarned = true;
                showSoftWarn(a, major, wv.packageName);
            }
        } catch (Throwable ignore) {
            // không bao giờ chặn người dùng vì một cú đo lỗi
        }
    }

    /** Đọc phiên bản WebView thật: API 26+ có getCurrentWebViewPackage() (tin cậy, đúng
     *  backend đang gắn với WebView). API cũ: thử tên gói Google trước, fallback "com.android.webview". */
    private static PackageInfo currentWebViewPackage(Activity a) {
        if (Build.VERSION.SDK_INT >= 26) {
            return WebView.getCurrentWebViewPackage();
        }
        PackageManager pm = a.getPackageManager();
        try {
            return pm.getPackageInfo("com.google.android.webview", 0);
        } catch (PackageManager.NameNotFoundException e) {
            try {
                return pm.getPackageInfo("com.android.webview", 0);
            } catch (PackageManager.NameNotFoundException e2) {
                return null;
            }
        }
    }

    /** Lấy số phiên bản lớn từ chuỗi kiểu "112.0.5615.136" → 112; không đọc được → 0. */
    private static int majorVersion(String versionName) {
        int dot = versionName.indexOf('.');
        // "112.0.5615.136" gives "112"; a name without a dot is parsed whole, so "98" gives 98.
        String head = dot >= 0 ? versionName.substring(0, dot) : versionName;
        try {
            return Integer.parseInt(head.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void showHardBlock(final Activity a, int major, final String packageName) {
        // Set before showing and cleared only by the dismiss listener, so repeated check() calls
        // don't stack dialogs. Both buttons dismiss it, so a later check() blocks again if the
        // version is still below 99.
        hardDialogShowing = true;
        // Not cancelable, so back or an outside tap cannot close it; only Update or Exit can.
        new AlertDialog.Builder(a)
                .setTitle("Cần cập nhật WebView")
                .setMessage("Thành phần 'Android System WebView' trên máy đang ở phiên bản "
                        + major + " — quá cũ nên ứng dụng không thể hiển thị đúng.\n\n"
                        + "Hãy bấm Cập nhật ngay, cài bản mới trong CH Play, rồi mở lại ứng dụng.")
                .setCancelable(false)
                .setPositiveButton("Cập nhật ngay", (d, w) -> openPlayStore(a, packageName))
                .setNegativeButton("Thoát", (d, w) -> a.finish())
                .setOnDismissListener(d -> hardDialogShowing = false)
                .create().show();
    }

    private static void showSoftWarn(final Activity a, int major, final String packageName) {
        new AlertDialog.Builder(a)
                .setTitle("Nên cập nhật WebView")
                .setMessage("'Android System WebView' phiên bản " + major + " hơi cũ — "
                        + "màu sắc, giao diện có thể hiển thị lệch. Nên cập nhật trong CH Play.")
                .setPositiveButton("Cập nhật", (d, w) -> openPlayStore(a, packageName))
                .setNegativeButton("Tiếp tục", (d, w) -> d.dismiss())
                .show();
    }

    private static void openPlayStore(Activity a, String packageName) {
        // The package name can be null; fall back to the Google WebView listing.
        String pkg = packageName != null ? packageName : "com.google.android.webview";
        try {
            try {
                // Without a store app this throws ActivityNotFoundException, so fall back to the
                // web listing; the outer catch swallows a failure there too.
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
            } catch (ActivityNotFoundException e) {
                a.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            }
        } catch (Throwable ignore) {
        }
    }
}
