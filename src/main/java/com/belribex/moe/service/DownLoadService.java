package com.belribex.moe.service;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.belribex.moe.AesUtil;
import com.belribex.moe.ApiHelper;
import com.belribex.moe.FileDownloadCallback;
import com.belribex.moe.HttpResponse;
import com.belribex.moe.LocalBroadcaster;
import com.belribex.moe.NotificationHelper;
import com.belribex.moe.Notifications.NotificationBuilder;
import com.belribex.moe.R;
import com.belribex.moe.entity.CommConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownLoadService extends IntentService {
    NotificationBuilder notificationBuilder;
    static Intent downloadIntent;
    static Map<String, String> downloadingUrls;
    NotificationHelper notificationManager;

    public DownLoadService() {
        super("DownLoadService");
    }

    public static void startDownload(Context context, String downloadUrl, String downloadMd5) {
        if (downloadingUrls == null) {
            downloadingUrls = new HashMap<>();
        }
        if (downloadUrl.endsWith(".apk") || downloadUrl.toLowerCase().endsWith(".jpg") || downloadUrl.toLowerCase().endsWith(".png") || downloadUrl.toLowerCase().endsWith(".gif") || downloadUrl.toLowerCase().endsWith(".webp") || downloadUrl.toLowerCase().endsWith(".jpeg")) {
            String fileName = TextUtils.isEmpty(downloadMd5) ? downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1, downloadUrl.length()) : downloadMd5 + downloadUrl.substring(downloadUrl.lastIndexOf("."), downloadUrl.length());
            //此时没在下载这个地址，创建下载意图
            if (!downloadingUrls.containsKey(downloadUrl)) {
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
                if (downloadingUrls.containsKey(downloadUrl)) {
                    downloadIntent.putExtra("download_state", "正在下载中...");
                } else {
                    String fileDir = CommConfig.getDir();
                    File file = new File(fileDir, fileName);
                    if (file.exists() && !TextUtils.isEmpty(downloadMd5)) {
                        if (downloadUrl.endsWith(".apk")) {
                            String fileMd5 = AesUtil.getFileMd5(file);
                            if (fileMd5.equals(downloadMd5)) {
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
                    downloadingUrls.put(downloadUrl, downloadUrl);
                    ApiHelper.get(downloadUrl, new FileDownloadCallback(fileDir, fileName) {
                        private String url;
                        @Override
                        public void onSuccess(Object object) {
                            File download = (File) object;
                            downloadingUrls.remove(downloadUrl);
                            if (notificationManager != null && url != null) {
                                notificationManager.notify(url.hashCode());
                            }
                            if (download.getName().endsWith(".apk")) {
                                downloadIntent.putExtra("download_state", "下载完成...");
                                LocalBroadcaster.getInstance(DownLoadService.this).sendBroadcast(downloadIntent);
                                if (!TextUtils.isEmpty(downloadMd5) && !downloadMd5.equals(AesUtil.getFileMd5(download))) {
                                    download.delete();
                                    return;
                                }
                                installApk(DownLoadService.this, download);
                            }
                        }

                        @Override
                        public void onStart(HttpResponse response, int downloadId) {
                            url = downloadUrl;
                            super.onStart(response, downloadId);
                            downloadIntent.putExtra("download_state", "开始下载...");
                            LocalBroadcaster.getInstance(DownLoadService.this).sendBroadcast(downloadIntent);
                            if (notificationManager == null) {
                                if (downloadUrl.endsWith(".apk")) {
                                    notificationManager = NotificationHelper.getInstance(DownLoadService.this);
                                    NotificationBuilder builder = new NotificationBuilder(getApplicationContext(), (byte) 0);
                                    builder.notification.icon = R.drawable.h5;
                                    builder.largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.h6);
                                    NotificationBuilder titledBuilder = builder.setTitle("下载中..");
                                    titledBuilder.contentText = NotificationBuilder.limitLength("......");
                                    notificationBuilder = titledBuilder.build();
                                    notificationManager.notify(downloadUrl.hashCode(), notificationBuilder.getNotification());
                                }
                            }
                        }

                        @Override
                        public void onCancel(int downloadId) {
                            super.onCancel(downloadId);
                            downloadingUrls.remove(downloadUrl);
                            if (notificationManager != null && url != null) {
                                notificationManager.notify(url.hashCode());
                            }
                        }

                        @Override
                        public void onProgress(float progress, long bytesWritten, int downloadId) {
                            super.onProgress(progress, bytesWritten, downloadId);
                            int percent = Math.round(progress * 100);
                            if (notificationBuilder != null && percent % 20 == 0) {
                                notificationBuilder.contentInfo = NotificationBuilder.limitLength(String.valueOf(percent) + "%");
                                notificationBuilder.setProgress(percent);
                                if (url != null) {
                                    notificationManager.notify(url.hashCode(), notificationBuilder.getNotification());
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            downloadingUrls.remove(downloadUrl);
                            if (notificationManager != null && url != null) {
                                notificationManager.notify(url.hashCode());
                            }
                        }
                    });
                }
            }
        }
    }

    public static void installApk(Context mContext, File targetFile) {
        Uri uri = Uri.parse(targetFile.getAbsolutePath());
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(targetFile.getAbsolutePath()));
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(268435456);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
