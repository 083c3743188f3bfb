/*
 * Runs one download at a time on a background thread, sends progress, completion and state changes
 * to a single static listener through a main-looper handler, and starts installation of a finished
 * package. Callers check isDownloaded, call download, then install once the listener reports
 * success; getFile gives the same path for an update in all three steps.
 */
package mobile9.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobile9.backend.model.UpdateResponse;
import mobile9.core.App;
import mobile9.core.Http;
import okhttp3.Response;

/**
 * Downloads an update's package into the app's files and hands it to the system's installer. A
 * download is written to a part file and renamed once complete, so a file under the update's
 * version name is always a whole package ("prepared").
 */
public class Update {
    public interface Listener {
        void onDownloadProgress(int downloaded, int length, boolean error);
        void onDownloadFinished(boolean success, boolean prepared);
        void onStateChanged(boolean prepared, boolean downloading);
    }

    /**
     * Every listener call is posted here so it runs on the main thread, since download works on
     * its own thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Listener listener;
    private static boolean downloading;

    public static void setListener(Listener value) {
        listener = value;
    }

    /**
     * For version 2.1 the package is updates/mobile9-2.1.apk under the app's files directory.
     */
    private static java.io.File getFile(Context context, UpdateResponse update) {
        return new java.io.File(new java.io.File(context.getFilesDir(), "updates"), "mobile9-" + update.version + ".apk");
    }

    public static boolean isDownloaded(Context context, UpdateResponse update) {
        return getFile(context, update).exists();
    }

    public static boolean isDownloading() {
        return downloading;
    }

    public static void download(final UpdateResponse update) {
        // A call while a download runs is ignored, not queued.
        if (downloading) {
            return;
        }
        downloading = true;
        // Listeners learn a download has started before any byte arrives; prepared is reported
        // false meanwhile.
        notifyState(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                java.io.File file = getFile(App.getContext(), update);
                java.io.File part = new java.io.File(file.getPath() + ".part");
                file.getParentFile().mkdirs();
                boolean success = false;
                try (Response response = Http.get(update.url, "update")) {
                    if (response.isSuccessful()) {
                        // OkHttp gives -1 when the server sends no length, so listeners may get a
                        // negative total.
                        final int length = (int) response.body().contentLength();
                        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                            byte[] buffer = new byte[8192];
                            int downloaded = 0;
                            // Progress is posted after each read of at most 8192 bytes: a
                            // 20000-byte package gives 8192, 16384 and 20000 when every read fills
                            // the buffer.
                            for (int count; (count = in.read(buffer)) != -1; ) {
                                out.write(buffer, 0, count);
                                downloaded += count;
                                // A final copy is needed because the posted Runnable can only
                                // capture an unchanging value, while downloaded keeps growing.
                                final int progress = downloaded;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onDownloadProgress(progress, length, false);
                                        }
                                    }
                                });
                            }
                        }
                        // Only a transfer that read to the end reaches the rename, so the final
                        // name never holds a partial package.
                        success = part.renameTo(file);
                    }
                } catch (IOException e) {
                    // On a failed read or write the partial file is removed.
                    part.delete();
                }

                final boolean finished = success;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // downloading is cleared on the main thread, together with the final
                        // notifications.
                        downloading = false;
                        notifyState(finished);
                        if (listener != null) {
                            listener.onDownloadFinished(finished, finished);
                        }
                    }
                });
            }
        }).start();
    }

    private static void notifyState(boolean prepared) {
        if (listener != null) {
            listener.onStateChanged(prepared, downloading);
        }
    }

    /**
     * Starts the system's installer on the downloaded package; forceMigrate lets it replace the
     * installed app.
     */
    public static void install(Context context, UpdateResponse update, boolean forceMigrate) {
        java.io.File file = getFile(context, update);
        // The authority must match a FileProvider declared as the package name plus .fileprovider;
        // the read grant lets the installer open the file and NEW_TASK lets a non-activity context
        // start it.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setData(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Intent.EXTRA_ALLOW_REPLACE, forceMigrate);
        context.startActivity(intent);
    }
}
