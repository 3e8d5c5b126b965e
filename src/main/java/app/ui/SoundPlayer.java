/*
 * Keeps up to twelve media players, created from bundled resources and realized in advance, behind
 * a single shared instance. loadSound checks the file's MIME type against what the device
 * supports, stores the player in the next slot and returns that slot number; play and stopAll work
 * with those numbers. The player array and slot counter are static but are set up in the
 * constructor, so getInstance must run before any sound is loaded or played.
 */
package app.ui;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private byte volume;
    private static SoundPlayer instance;
    private boolean enabled;
    private static byte playerCount;
    private static Player[] players;
    private String[] supportedTypes;

    private SoundPlayer() {
        players = new Player[12];
        this.supportedTypes = Manager.getSupportedContentTypes(null);
        // The counter starts at -1 because loadSound increments it before storing, which makes the
        // first slot 0.
        playerCount = -1;
        this.enabled = true;
        this.volume = 15;
    }

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    private final boolean supportsType(String mime) {
        int len = this.supportedTypes.length;
        for (int i = 0; i < len; i++) {
            if (mime.equals(this.supportedTypes[i])) {
                return true;
            }
        }
        return false;
    }

    private static String mimeTypeOf(String path) {
        // The type is chosen only by the text after the last '.', ignoring case; any other
        // extension gives null.
        String ext = path.substring(path.lastIndexOf('.')).toLowerCase();
        if (ext.equals(".mid")) {
            return "audio/midi";
        }
        if (ext.equals(".wav")) {
            return "audio/wav";
        }
        if (ext.equals(".amr")) {
            return "audio/amr";
        }
        if (ext.equals(".mp3")) {
            return "audio/mp3";
        }
        if (ext.equals(".mp4")) {
            return "audio/mp4";
        }
        return null;
    }

    public final byte loadSound(String path) {
        String mime;
        // A null path, an unknown extension or a type the device does not list all give -1 without
        // creating a player.
        if (path == null || (mime = mimeTypeOf(path)) == null || !supportsType(mime)) {
            return -1;
        }
        Player p = createPlayer(path, mime);
        if (p == null) {
            return -1;
        }
        playerCount++;
        // When all twelve slots are taken, the counter is pinned at 11 and the new player is
        // closed so its resources are released.
        if (playerCount >= 12) {
            playerCount = 11;
            p.close();
            return -1;
        }
        players[playerCount] = p;
        // A loop count of 1 plays the sound once for each start.
        players[playerCount].setLoopCount(1);
        applyVolume(p);
        return playerCount;
    }

    private static Player createPlayer(String path, String mime) {
        Player result = null;
        try {
            byte[] data = GameCanvas.loadResource(path);
            result = Manager.createPlayer(new ByteArrayInputStream(data), mime);
            // Realizing and prefetching here means play does not have to load data; if either
            // fails, the partial player is closed and null is returned.
            result.realize();
            result.prefetch();
        } catch (Exception e) {
            if (result != null) {
                result.close();
                result = null;
            }
        }
        return result;
    }

    public final void play(byte soundId) {
        if (this.enabled) {
            startPlayer(players[soundId]);
        }
    }

    private static void startPlayer(Player p) {
        if (p != null) {
            try {
                // Brings a player back to the prefetched state if needed. Rewinding to 0 makes
                // each play restart from the beginning. Errors are ignored so a failed sound does
                // not stop the caller.
                switch (p.getState()) {
                    case Player.UNREALIZED:
                        p.realize();
                        p.prefetch();
                        break;
                    case Player.REALIZED:
                        p.prefetch();
                        break;
                }
                p.setMediaTime(0L);
                p.start();
            } catch (Exception e) {
            }
        }
    }

    public final void stopAll() {
        for (byte b = 0; b < 12; b++) {
            stopPlayer(b);
        }
    }

    private static void stopPlayer(byte soundId) {
        if (soundId >= 0 && soundId < 12 && players[soundId] != null) {
            // Repeats stop and rewind until the player is no longer STARTED.
            while (players[soundId].getState() == Player.STARTED) {
                try {
                    players[soundId].stop();
                    players[soundId].setMediaTime(0L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the fixed level of 15 on the VolumeControl 0–100 scale. Failures, including a player
     * with no volume control, are ignored.
     */
    private void applyVolume(Player p) {
        if (p != null) {
            try {
                ((VolumeControl) p.getControl("javax.microedition.media.control.VolumeControl")).setLevel(this.volume);
            } catch (Exception e) {
            }
        }
    }
}
