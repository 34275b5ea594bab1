/*
 * Handles two download routes for the WebView. attach hands http(s) links to the system
 * DownloadManager along with the page's cookies and user agent. save writes bytes that are already
 * in memory, which is the path BLOB_JS feeds, and then opens the result. save stores files through
 * MediaStore on Android 10 and above, and on older versions writes to app-specific external
 * storage and uses a FileProvider uri. Both save paths name the file through safeName and end on
 * the UI thread with a toast and a viewer intent.
 */
package com.jalrotor.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Saves files requested by the WebView: regular HTTP downloads and
 * Blob/Data URLs handed over from page scripts.
 */
final class Downloads {

    /**
     * Script that intercepts clicks on download-marked anchors with blob or
     * data URLs and passes their bytes to the native saveFile call.
     */
    static final String BLOB_JS =
            "(function(){if(window.__mwDl||!window.Capacitor)return;window.__mwDl=1;"
            + "var rv=URL.revokeObjectURL.bind(URL);"
            + "URL.revokeObjectURL=function(u){setTimeout(function(){rv(u)},60000)};"
            + "function save(a){fetch(a.href).then(function(r){return r.blob()})"
            + ".then(function(b){return new Promise(function(ok){var f=new FileReader();"
            + "f.onload=function(){ok(f.result)};f.readAsDataURL(b)})})"
            + ".then(function(d){return Capacitor.nativePromise('MinutCall','saveFile',"
            + "{name:a.getAttribute('download')||'file',data:d})})"
            + ".catch(function(e){alert('دانلود ناموفق بود')})}"
            + "function isBlob(a){return a&&a.hasAttribute&&a.hasAttribute('download')"
            + "&&/^(blob|data):/.test(a.href)}"
            + "var oc=HTMLAnchorElement.prototype.click;"
            + "HTMLAnchorElement.prototype.click=function(){if(isBlob(this))return save(this);"
            + "return oc.call(this)};"
            + "document.addEventListener('click',function(e){var a=e.target.closest&&"
            + "e.target.closest('a');if(isBlob(a)){e.preventDefault();"
            + "e.stopImmediatePropagation();save(a)}},true);"
            + "})()";

    private Downloads() {}

    /**
     * Replaces any existing download listener on the WebView; the lambda runs once per download
     * the page starts.
     */
    static void attach(Activity activity, WebView web) {
        web.setDownloadListener((url, userAgent, disposition, mime, length) -> {
            // Blob and data URLs are not network URLs, so they stop here and go through BLOB_JS
            // instead.
            if (!URLUtil.isNetworkUrl(url)) return;

            // The name comes from Content-Disposition when it is present, and otherwise from the
            // URL and mime type.
            String name = URLUtil.guessFileName(url, disposition, mime);
            DownloadManager.Request request =
                    new DownloadManager.Request(Uri.parse(url))
                            .setMimeType(mime)
                            .addRequestHeader("User-Agent", userAgent)
                            .setTitle(name)
                            .setNotificationVisibility(
                                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // DownloadManager does not share the WebView cookie store, so the cookies are copied
            // across to keep authenticated downloads working.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            // On Android 10 and above the file goes to the public Downloads folder; older versions
            // use the app-specific external Downloads folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, name);
            } else {
                request.setDestinationInExternalFilesDir(
                        activity, Environment.DIRECTORY_DOWNLOADS, name);
            }
            DownloadManager manager = activity.getSystemService(DownloadManager.class);
            // Without the service the user gets a toast, and nothing is enqueued.
            if (manager == null) {
                Toast.makeText(activity, "دانلود در این گوشی در دسترس نیست",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            manager.enqueue(request);
            Toast.makeText(activity, "در حال دانلود: " + name, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Throws on any storage failure, leaving the caller to report it. The user-facing work is
     * posted with runOnUiThread, so this method may run on a background thread.
     */
    static void save(Activity activity, String requestedName, String mime, byte[] data)
            throws Exception {
        String name = safeName(requestedName);
        // A null or blank mime becomes a generic binary type, which is also used when the file is
        // opened.
        String contentType = mime == null || mime.trim().isEmpty()
                ? "application/octet-stream" : mime;
        Uri saved;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, contentType);
            saved = activity.getContentResolver()
                    .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // insert can return null, and without a uri there is nowhere to write.
            if (saved == null) throw new IllegalStateException("MediaStore insert failed");
            try (OutputStream output =
                    activity.getContentResolver().openOutputStream(saved)) {
                output.write(data);
            }
        } else {
            File file = new File(
                    activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(data);
            }
            // The authority is the package name plus ".fileprovider" and has to match the
            // FileProvider declared for the app.
            saved = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    file);
        }
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, "ذخیره شد: " + name, Toast.LENGTH_SHORT).show();
            open(activity, saved, contentType);
        });
    }

    /**
     * Replaces path separators, control characters and : * ? " < > | with underscores, for example
     * "a/b:c?.pdf" becomes "a_b_c_.pdf". Null, empty, "." and ".." become "file", and the result
     * is cut to 180 characters.
     */
    private static String safeName(String raw) {
        String name = (raw == null ? "file" : raw)
                .replace('\\', '_')
                .replace('/', '_')
                .trim()
                .replaceAll("[\\p{Cntrl}:*?\"<>|]", "_");
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) name = "file";
        return name.length() > 180 ? name.substring(0, 180) : name;
    }

    /**
     * Grants the viewer read access to the uri; when no app can open the type, nothing happens.
     */
    private static void open(Context context, Uri uri, String mime) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
