/*
 * Turns each WebView download into a DownloadManager request saved under a guessed file name in
 * the public Downloads folder. The request repeats the page's cookies and user agent, so the
 * system fetches it as the same session. The download id that enqueue returns is not kept.
 */
package app.bridge;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import tz.co.kiwelu.water.MainActivity;

/**
 * Hands downloads to the system's DownloadManager with the page's cookies and user agent, so files
 * behind the portal's login download too.
 */
public final class DownloadClient implements DownloadListener {

    public final MainActivity activity;

    public DownloadClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        // The name comes from the Content-Disposition header when it has one, otherwise from the
        // URL and MIME type. The same name titles the notification and names the saved file.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .addRequestHeader("User-Agent", userAgent)
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // enqueue returns at once; the system does the transfer and shows a notification while it
        // runs and after it completes.
        activity.getSystemService(DownloadManager.class).enqueue(request);
    }
}
