/*
 * Downloads APKs and images in a background IntentService and skips work that is already in
 * progress or already on disk. startDownload filters URLs by extension, picks a file name and
 * starts the service. onHandleIntent checks the shared downloadingUrls map and any existing file's
 * MD5, then hands the URL to ApiHelper with a FileDownloadCallback. The callback keeps the map, an
 * ongoing notification keyed by the URL's hash and the broadcast downloadIntent in step, and an
 * APK that passes the MD5 check ends in the installer. startDownload must run before
 * onHandleIntent, because it creates both static fields the handler uses.
 */
package com.belribex.moe.service;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belribex.moe.AesUtil;
import com.belribex.moe.ApiHelper;
import com.belribex.moe.FileDownloadCallback;
import com.belribex.moe.R;
import com.belribex.moe.UpdateNotifier;
import com.belribex.moe.entity.CommConfig;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;

public class DownLoadService extends IntentService {
    /**
     * Built in onStart only for APK downloads; onProgress skips its updates while this is null.
     */
    NotificationCompat.Builder notificationBuilder;
    static Intent downloadIntent;
    /**
     * Holds the URLs currently being fetched and is used as a set, with the URL as both key and
     * value. It is static so startDownload and the worker thread share it, hence the concurrent
     * map.
     */
    static Map<String, String> downloadingUrls;
    NotificationManagerCompat notificationManager;

    public DownLoadService() {
        super("DownLoadService");
    }

    public static void startDownload(Context context, String downloadUrl, String downloadMd5) {
        if (downloadingUrls == null) {
            downloadingUrls = new ConcurrentHashMap<>();
        }
        // The .apk check is case-sensitive while the image extensions are lowercased first, so
        // "X.APK" is dropped but "X.PNG" passes. Any other URL is ignored silently.
        if (downloadUrl.endsWith(".apk") || downloadUrl.toLowerCase().endsWith(".jpg") || downloadUrl.toLowerCase().endsWith(".png") || downloadUrl.toLowerCase().endsWith(".gif") || downloadUrl.toLowerCase().endsWith(".webp") || downloadUrl.toLowerCase().endsWith(".jpeg")) {
            // With an MD5 the name is the hash plus the URL's extension, so "abc" and
            // ".../app.apk" give "abc.apk". Without one it is the last path segment, "app.apk".
            String fileName = TextUtils.isEmpty(downloadMd5) ? downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1, downloadUrl.length()) : downloadMd5 + downloadUrl.substring(downloadUrl.lastIndexOf("."), downloadUrl.length());
            //此时没在下载这个地址，创建下载意图
            if (!downloadingUrls.containsKey(downloadUrl)) {
                // Created once and reused for every state broadcast, so extras set for one
                // download stay on it for the next.
                if (downloadIntent == null) {
                    downloadIntent = new Intent("download_action");
                }
                Intent intent = new Intent(context, DownLoadService.class);
                intent.setAction("intentservice.action.download");
                intent.putExtra("downloadUrl", downloadUrl);
                intent.putExtra("downloadMd5", downloadMd5);
                intent.putExtra("fileName", fileName);
                intent.putExtra("is_update_apk", false);
                intent.putExtra("adType", 3);
                intent.putExtra("adId", (String) null);
                // IntentService queues intents and handles them one at a time on its worker
                // thread.
                context.startService(intent);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if ("intentservice.action.download".equals(intent.getAction())) {
                final String downloadUrl = intent.getStringExtra("downloadUrl");
                final String downloadMd5 = intent.getStringExtra("downloadMd5");
                String fileName = intent.getStringExtra("fileName");
                intent.getBooleanExtra("is_update_apk", false);
                intent.getIntExtra("adType", 3);
                intent.getStringExtra("adId");
                // The URL may have been added after startDownload's check. In that case only the
                // state extra is set and nothing is broadcast.
                if (downloadingUrls.containsKey(downloadUrl)) {
                    downloadIntent.putExtra("download_state", "正在下载中...");
                } else {
                    String fileDir = CommConfig.getDir();
                    File file = new File(fileDir, fileName);
                    // A file already on disk is reused only when an MD5 was given and it matches.
                    // A mismatch, or no MD5 at all, falls through and downloads again under the
                    // same name.
                    if (file.exists() && !TextUtils.isEmpty(downloadMd5)) {
                        if (downloadUrl.endsWith(".apk")) {
                            String fileMd5 = AesUtil.getFileMd5(file);
                            if (fileMd5.equals(downloadMd5)) {
                                // A matching APK goes straight to the installer without being
                                // downloaded.
                                installApk(this, file);
                                return;
                            }
                        } else {
                            String fileMd5 = AesUtil.getFileMd5(file);
                            if (fileMd5.equals(downloadMd5)) {
                                return;
                            }
                        }
                    }
                    // The URL is marked before the request so that repeat calls are refused. The
                    // success, cancel and failure callbacks each remove it again.
                    downloadingUrls.put(downloadUrl, downloadUrl);
                    ApiHelper.get(downloadUrl, new FileDownloadCallback(fileDir, fileName) {
                        // Set in onStart. Until then the cancel calls below do nothing, because
                        // the notification id comes from this value.
                        private String url;
                        @Override
                        public void onSuccess(Object object) {
                            File download = (File) object;
                            downloadingUrls.remove(downloadUrl);
                            if (notificationManager != null && url != null) {
                                notificationManager.cancel(url.hashCode());
                            }
                            // Only APKs broadcast completion; a finished image just stays as a
                            // file in fileDir.
                            if (download.getName().endsWith(".apk")) {
                                downloadIntent.putExtra("download_state", "下载完成...");
                                LocalBroadcastManager.getInstance(DownLoadService.this).sendBroadcast(downloadIntent);
                                // The MD5 is checked after the "done" broadcast. A mismatched file
                                // is deleted and no install prompt follows.
                                if (!TextUtils.isEmpty(downloadMd5) && !downloadMd5.equals(AesUtil.getFileMd5(download))) {
                                    download.delete();
                                    return;
                                }
                                // Posts the "tap to install" notification and opens the installer.
                                new UpdateNotifier(DownLoadService.this).showDownloadProgress(100, download.getAbsolutePath());
                            }
                        }

                        @Override
                        public void onStart(Response response, int downloadId) {
                            url = downloadUrl;
                            super.onStart(response, downloadId);
                            downloadIntent.putExtra("download_state", "开始下载...");
                            LocalBroadcastManager.getInstance(DownLoadService.this).sendBroadcast(downloadIntent);
                            // One manager and builder serve the service instance. They are created
                            // on the first APK start and then reused, and image downloads get no
                            // notification.
                            if (notificationManager == null) {
                                if (downloadUrl.endsWith(".apk")) {
                                    notificationManager = NotificationManagerCompat.from(DownLoadService.this);
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), UpdateNotifier.channelId(DownLoadService.this));
                                    builder.setSmallIcon(R.drawable.h5);
                                    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.h6));
                                    builder.setContentTitle("下载中..");
                                    builder.setContentText("......");
                                    notificationBuilder = builder.setOngoing(true);
                                    // The URL's hashCode is the notification id, which matches the
                                    // cancel and progress calls in the other callbacks.
                                    notificationManager.notify(downloadUrl.hashCode(), notificationBuilder.build());
                                }
                            }
                        }

                        @Override
                        public void onCancel(int downloadId) {
                            super.onCancel(downloadId);
                            downloadingUrls.remove(downloadUrl);
                            if (notificationManager != null && url != null) {
                                notificationManager.cancel(url.hashCode());
                            }
                        }

                        @Override
                        public void onProgress(float progress, long bytesWritten, int downloadId) {
                            super.onProgress(progress, bytesWritten, downloadId);
                            // Progress arrives as a fraction. 0.397 rounds to 40 and posts "40%",
                            // while 0.41 gives 41 and is skipped, so the bar moves in steps of 20
                            // and notification updates stay few.
                            int percent = Math.round(progress * 100);
                            if (notificationBuilder != null && percent % 20 == 0) {
                                notificationBuilder.setContentInfo(String.valueOf(percent) + "%");
                                notificationBuilder.setProgress(100, percent, false);
                                if (url != null) {
                                    notificationManager.notify(url.hashCode(), notificationBuilder.build());
                                }
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            downloadingUrls.remove(downloadUrl);
                            if (notificationManager != null && url != null) {
                                notificationManager.cancel(url.hashCode());
                            }
                        }
                    });
                }
            }
        }
    }

    public static void installApk(Context context, File targetFile) {
        // An absolute path such as "/data/x.apk" parses with no scheme, so the branch below builds
        // a usable Uri.
        Uri uri = Uri.parse(targetFile.getAbsolutePath());
        if (uri.getScheme() == null) {
            // From Android N a file Uri cannot be handed to other apps, so a FileProvider content
            // Uri under the package-name-plus-".fileprovider" authority is used; older versions
            // get a file Uri.
            uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", targetFile) : Uri.fromFile(new File(targetFile.getAbsolutePath()));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context, such as this service, start the installer.
        // READ_URI_PERMISSION lets the installer open the content Uri.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // If no activity handles the APK type, the exception is caught and the call returns
            // with nothing shown.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
