/*
 * Loads audio resources into cached tracks and drives two playback channels: one current music
 * track on channel 1 and one current effect on channel 2. The static methods look a track up in
 * musicCache by path and build and cache it on a miss. They then start its AdaMusic player and
 * apply musicVolume or effectVolume, which is 0 while muted. Each track reserves its size with
 * MemoryManager when built and reports it back in release(), and isEvictable keeps the current
 * track of each channel cached. initMemory must run before any method that uses musicCache, and
 * the resource size decides which of the two WavStream readers supplies the audio data.
 */
package engine7.engine;

import engine7.adapter.AdaMusic;
import engine7.adapter.AdaResource;
import engine7.common.AppInfo;
import engine7.common.ObjQueue;
import engine7.engine.detail.Cacheable;
import engine7.engine.detail.MemoryCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Cacheable audio track. Channel 1 is the main music set by play(). Channel 2 is for tracks played
 * through playEffect().
 */
public class MusicTrack implements Cacheable {
    public AdaMusic player;
    /**
     * 1 for music and 2 for effects; the volume setters and stopEffects pick tracks by this value.
     */
    public int channel;
    /**
     * Bytes charged to MemoryManager; capped at 0x40000 for streamed tracks and 0 after release.
     */
    public int byteSize;
    public String path;
    /**
     * Current track of each channel; isEvictable keeps these cached and stop(path) clears them.
     */
    public static MusicTrack currentMusic;
    public static MusicTrack currentEffect;
    public static int musicVolume = 100;
    public static int effectVolume = 100;
    /**
     * Frame number of the last effect start, which playEffect uses to skip repeats within one
     * frame.
     */
    public static int lastEffectFrame;
    public static boolean muted;
    public static MemoryCache musicCache;

    public MusicTrack(String path, boolean loop, int channel) {
        try {
            InputStream in = AdaResource.getResourceContent(path);
            if (in == null) {
                throw new RuntimeException("Don't load " + path);
            }

            // available() is taken as the resource size, and the stream is closed at once because
            // each WavStream opens the resource itself.
            byteSize = in.available();
            in.close();

            // Large files are streamed from the resource instead of held in memory.
            if (byteSize >= 0x40000) {
                player = AdaMusic.createMusicPlayer(new StreamingWavStream(path), loop);
                // A streamed track is charged as 0x40000 bytes (262144) whatever its real length,
                // so a 1 MiB file still reserves 262144.
                byteSize = 0x40000;
            } else {
                player = AdaMusic.createMusicPlayer(new MemoryWavStream(path), loop);
            }

            this.path = path;
            this.channel = channel;
            MemoryManager.reserve(byteSize);
        } catch (Exception e) {
            // Any failure, including the missing-resource case above, is printed and rethrown with
            // the same message, and no memory has been reserved by then.
            e.printStackTrace(System.out);
            throw new RuntimeException("Don't load " + path);
        }
    }

    /**
     * Only a different track stops the current one and starts. Asking for the same track leaves it
     * playing and only reapplies the volume, which is 0 while muted.
     */
    public static void play(String path, boolean loop) {
        MusicTrack track = (MusicTrack) musicCache.get(path);
        // On a miss the track is built on channel 1 and cached; if building fails, play returns
        // and the current music keeps playing.
        if (track == null) {
            try {
                track = new MusicTrack(path, loop, 1);
                musicCache.put(track);
            } catch (Exception e) {
                return;
            }
        }

        if (track != currentMusic) {
            if (currentMusic != null) {
                currentMusic.player.stop();
            }
            currentMusic = track;
            track.player.play();
        }

        track.player.setVolume(muted ? 0 : musicVolume);
    }

    public static void preload(String path, boolean loop) {
        MusicTrack track = (MusicTrack) musicCache.get(path);
        if (track == null) {
            try {
                // Looping tracks go on channel 1 and others on channel 2, which decides the volume
                // setter and current-track slot that govern them later; load failures are ignored.
                track = new MusicTrack(path, loop, loop ? 1 : 2);
                musicCache.put(track);
            } catch (Exception e) {
            }
        }
    }

    public static String wavName(int index) {
        return AppInfo.resourceName(index, ".wav");
    }

    public static void releaseAll() {
        if (currentMusic != null) {
            currentMusic.player.stop();
            currentMusic = null;
        }
        if (currentEffect != null) {
            currentEffect.player.stop();
            currentEffect = null;
        }
        musicCache.clear();
    }

    public static String getCurrent() {
        return currentMusic != null ? currentMusic.path : null;
    }

    public static void initMemory() {
        // MusicMemory is in KiB and 0 means the default of 1024, so the default gives 1048576
        // bytes and the cache gets 524288 and 1048576 as its two limits.
        int maxMemory = (GsConfig.getNumber("MusicMemory") == 0 ? 1024 : GsConfig.getNumber("MusicMemory")) * 1024;
        musicCache = new MemoryCache(maxMemory / 2, maxMemory);
        MemoryManager.register(musicCache);
    }

    public static void pauseAll() {
        if (currentMusic != null && currentMusic.player.isPlaying()) {
            currentMusic.player.pause();
        }
        if (currentEffect != null && currentEffect.player.isPlaying()) {
            currentEffect.player.pause();
        }
    }

    public static void resumeAll() {
        if (currentMusic != null && currentMusic.player.isPlaying()) {
            currentMusic.player.play();
        }
        if (currentEffect != null && currentEffect.player.isPlaying()) {
            currentEffect.player.play();
        }
    }

    public static void stopCurrent() {
        // Stops only channel 1; the track stays in musicCache.
        if (currentMusic != null) {
            currentMusic.player.stop();
            currentMusic = null;
        }
    }

    public static void stopEffects() {
        // Stops channel-2 tracks but leaves currentEffect set.
        ObjQueue tracks = musicCache.getEntries();
        for (int i = 0; i < tracks.size(); i++) {
            MusicTrack track = (MusicTrack) tracks.get(i);
            if (track.channel == 2) {
                track.player.stop();
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        // Takes the argument as a String path, so anything else throws ClassCastException, and
        // matches when its hash code equals that of this track's path.
        String otherPath = (String) other;
        return path.hashCode() == otherPath.hashCode();
    }

    @Override
    public int getSize() {
        return byteSize;
    }

    public static void stop(String path) {
        MusicTrack track = (MusicTrack) musicCache.get(path);
        if (track != null) {
            // The entry is removed by path and the track is then discarded; clearing the current
            // slots lets the next play or playEffect treat the path as new.
            musicCache.getEntries().remove(path);
            musicCache.discard(track);
            if (track == currentMusic) currentMusic = null;
            if (track == currentEffect) currentEffect = null;
        }
    }

    public static void setEffectVolume(int volume) {
        // The stored level is kept even while muted so that setMuted(false) can restore it; only
        // the value applied to the players becomes 0.
        effectVolume = volume;
        if (muted) {
            volume = 0;
        }
        ObjQueue tracks = musicCache.getEntries();
        for (int i = 0; i < tracks.size(); i++) {
            MusicTrack track = (MusicTrack) tracks.get(i);
            if (track.channel == 2) {
                track.player.setVolume(volume);
            }
        }
    }

    @Override
    public boolean isEvictable() {
        // A track is evictable unless it is the current track of its own channel; any channel
        // other than 1 is checked against currentEffect.
        return channel == 1 ? currentMusic != this : currentEffect != this;
    }

    public static void playEffect(String path, boolean loop) {
        int currentFrame = GsManager.getFrameCount();

        // A repeat of the same effect path within one frame is skipped. A new frame or a
        // different path restarts playback.
        if (lastEffectFrame != currentFrame || currentEffect == null || !currentEffect.path.equals(path)) {
            // For example, two calls for the same path in frame 10 start it once, and the same
            // path in frame 11 restarts it.
            lastEffectFrame = currentFrame;
            MusicTrack chosen = (MusicTrack) musicCache.get(path);

            if (chosen == null) {
                try {
                    chosen = new MusicTrack(path, loop, 2);
                    musicCache.put(chosen);
                } catch (Exception e) {
                    return;
                }
            }

            // currentEffect is replaced without stopping the previous effect, so earlier effects
            // can keep playing until stopEffects stops every channel-2 track.
            currentEffect = chosen;
            currentEffect.player.play();
            currentEffect.player.setVolume(muted ? 0 : effectVolume);
        }
    }

    public static void setVolume(int volume) {
        // As with effects, the saved level survives muting and only the applied value is 0.
        musicVolume = volume;
        if (muted) {
            volume = 0;
        }
        ObjQueue tracks = musicCache.getEntries();
        for (int i = 0; i < tracks.size(); i++) {
            MusicTrack track = (MusicTrack) tracks.get(i);
            if (track.channel == 1) {
                track.player.setVolume(volume);
            }
        }
    }

    public static void setMuted(boolean state) {
        // Re-runs both setters with the stored levels so every cached player gets either 0 or its
        // saved volume.
        muted = state;
        setVolume(musicVolume);
        setEffectVolume(effectVolume);
    }

    @Override
    public void release() {
        // Hands the player back to AdaMusic, then reports byteSize to MemoryManager.addUsage and
        // zeroes it, so a repeated release reports 0.
        if (player != null) {
            AdaMusic.removeMusicPlayer(player);
            player = null;
        }
        MemoryManager.addUsage(byteSize);
        byteSize = 0;
    }

    /**
     * Holds the sample data that follows a leading 4-byte rate in a byte array; reset rewinds to
     * the mark set right after loading.
     */
    public static class MemoryWavStream implements AdaMusic.WavStream {
        public boolean ended;
        public int rate;
        public ByteArrayInputStream buffer;

        public MemoryWavStream(String path) {
            try {
                DataInputStream in = new DataInputStream(AdaResource.getResourceContent(path));
                // Asks MemoryManager for room for the resource plus 2048 bytes before allocating
                // the array.
                MemoryManager.ensureFree(in.available() + 2048);
                rate = in.readInt();
                byte[] data = new byte[in.available() - 4];
                in.readFully(data);
                buffer = new ByteArrayInputStream(data);
                buffer.mark(0);
                in.close();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void close() {
        }

        @Override
        public int nextData() {
            try {
                // Returns the next byte as 0..255, -1 from the array stream at its end, or 0 once
                // ended or unloaded.
                return buffer != null && !ended ? buffer.read() : 0;
            } catch (Exception e) {
                ended = true;
                return 0;
            }
        }

        @Override
        public int playRate() {
            return rate;
        }

        @Override
        public int remain() {
            try {
                return buffer != null && !ended ? buffer.available() : 0;
            } catch (Exception e) {
                ended = true;
                return 0;
            }
        }

        @Override
        public void reset() {
            // Rewinds to the position marked at construction, the first byte after the rate.
            buffer.reset();
        }

        // Rethrows checked exceptions without declaring them.
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so the original throwable propagates; the
            // RuntimeException return type only lets callers write throw sneakyThrow(t).
            throw (T) thrown;
        }
    }

    /**
     * Reads samples straight from the resource through a buffered stream, so only the buffer is
     * held in memory; reset reopens the resource to start over.
     */
    public static class StreamingWavStream implements AdaMusic.WavStream {
        public DataInputStream stream;
        public String path;
        public int rate;
        public boolean ended;

        public StreamingWavStream(String path) {
            this.path = path;
            reopen();
        }

        /**
         * Closes any open stream, opens the resource anew and reads the 4-byte rate, leaving the
         * stream at the first sample; failures propagate unchanged.
         */
        public final void reopen() {
            try {
                if (stream != null) {
                    stream.close();
                }
                stream = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(path)));
                rate = stream.readInt();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void close() {
            try {
                if (stream != null) {
                    stream.close();
                    // Nulling the stream makes nextData and remain return 0 afterwards.
                    stream = null;
                }
            } catch (Exception e) {
            }
        }

        @Override
        public int nextData() {
            try {
                return stream != null && !ended ? stream.read() : 0;
            } catch (Exception e) {
                ended = true;
                return 0;
            }
        }

        @Override
        public int playRate() {
            return rate;
        }

        @Override
        public int remain() {
            try {
                // available() is only the stream's estimate of bytes readable without blocking,
                // not the bytes left in the resource.
                return stream != null && !ended ? stream.available() : 0;
            } catch (Exception e) {
                ended = true;
                return 0;
            }
        }

        @Override
        public void reset() {
            try {
                // A failed reopen marks the stream ended instead of throwing, so later reads
                // return 0.
                reopen();
            } catch (Exception e) {
                ended = true;
            }
        }

        // Rethrows checked exceptions without declaring them.
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
