/*
 * Downloads a URL into a file on a new thread, reporting percentage progress to a ProgressBar and
 * the result to a DownloadListener. Every callback is posted to a Handler on the main looper. The
 * listener and bar are therefore touched only on the main thread, in posting order: progress
 * updates first, then exactly one of onDownloadCompleted or onError.
 */
package com.cyvaren.app.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {

    public interface DownloadListener {
        void onDownloadCompleted(File file);

        void onError(Exception ex);
    }

    // Fetches url into file on a background thread; the listener and the bar are called on the
    // main thread.
    public void downloadFile(final String url, final File file, Context context,
                             final DownloadListener listener, final ProgressBar progressBar) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int status = connection.getResponseCode();
                // Any status outside 200–299 is an error; for example 404 / 100 = 4 throws. This
                // happens before the output file is opened, so no file is created.
                if (status / 100 != 2) {
                    throw new IOException("HTTP " + status);
                }
                long length = connection.getContentLength();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                        done += read;
                        // getContentLength returns -1 when the size is unknown; progress is then
                        // skipped, which also avoids dividing by zero.
                        if (length > 0) {
                            // Long arithmetic keeps 100 * done from overflowing; e.g. 4096 of 8192
                            // bytes gives 100 * 4096 / 8192 = 50.
                            final int percent = (int) (100 * done / length);
                            main.post(() -> progressBar.setProgress(percent));
                        }
                    }
                }
                // Posted only after the streams have closed, so the listener sees the complete
                // file.
                main.post(() -> listener.onDownloadCompleted(file));
            } catch (final Exception ex) {
                main.post(() -> listener.onError(ex));
            }
        }).start();
    }
}
