/*
 * Streams an HTTP response body into a file while posting progress updates through the shared
 * callback executor. parseResponse calls onStart, creates the target folder, then copies the body
 * in 2048-byte chunks. On a read or write failure it deletes the partial file, calls onCancel and
 * rethrows the error.
 */
package com.belribex.moe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Writes the response body to destDir/destFileName, reporting progress; onSuccess gets the File.
 */
public abstract class FileDownloadCallback extends ResultCallback {
    private final String destDir;
    private final String destFileName;

    public FileDownloadCallback(String destDir, String destFileName) {
        this.destDir = destDir;
        this.destFileName = destFileName;
    }

    @Override
    public Object parseResponse(Response response, final int id) throws IOException {
        onStart(response, id);
        ResponseBody body = response.body();
        // contentLength is -1 when the response gives no length.
        final long total = body.contentLength();
        File dir = new File(destDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, destFileName);
        InputStream is = body.byteStream();
        FileOutputStream fos = null;
        byte[] buf = new byte[2048];
        long sum = 0;
        int len;
        try {
            fos = new FileOutputStream(file);
            while ((len = is.read(buf)) != -1) {
                sum += len;
                fos.write(buf, 0, len);
                // A final copy of sum is needed because the Runnable may run later, after sum has
                // grown; after chunks of 2048 and 1000 bytes of a 4096-byte body it reports
                // 3048/4096, about 0.744.
                final long written = sum;
                HttpManager.getInstance().callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        onProgress(written * 1.0f / total, total, id);
                    }
                });
            }
            fos.flush();
            return file;
        } catch (IOException e) {
            // The transfer broke off: the partial file goes.
            file.delete();
            onCancel(id);
            throw e;
        } finally {
            // Both streams are closed on success and on failure alike.
            is.close();
            if (fos != null) {
                fos.close();
            }
        }
    }

    public void onStart(Response response, int id) {
    }

    public void onCancel(int id) {
    }
}
