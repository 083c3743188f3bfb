/*
 * Keeps one static MediaPlayer and the File it plays for the whole process; play stops whatever
 * sounds, then starts the new file unless it is the one just stopped, and the listener hears true
 * on each start and false on each stop, including a stop at the end of playback.
 */
package mobile9.common;

import android.media.MediaPlayer;

import java.io.IOException;

import mobile9.backend.model.File;

/**
 * Plays one file's audio at a time; a second press on the same file stops it.
 */
public class AudioPlayer {
    public interface Listener {
        void onPlayStateChanged(File file, boolean playing);
    }

    private static MediaPlayer player;
    private static File playing;
    private static Listener listener;

    public static void setListener(Listener value) {
        listener = value;
    }

    public static void play(File file) {
        // Read before stop(), which clears playing, so a second press on the same file only stops
        // it.
        boolean again = file == playing;
        stop();
        // A file with no audio still stops the one currently playing.
        if (again || file.audio == null) {
            return;
        }

        player = new MediaPlayer();
        try {
            player.setDataSource(file.audio);
        } catch (IOException e) {
            player.release();
            player = null;
            return;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        player.prepareAsync();
        // Playing is reported as soon as preparation starts, before onPrepared actually begins the
        // sound.
        playing = file;
        if (listener != null) {
            listener.onPlayStateChanged(file, true);
        }
    }

    private static void stop() {
        if (player == null) {
            return;
        }
        player.release();
        player = null;
        File stopped = playing;
        playing = null;
        if (listener != null) {
            listener.onPlayStateChanged(stopped, false);
        }
    }
}
