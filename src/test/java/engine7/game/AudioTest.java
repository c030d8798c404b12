/*
 * Encodes a sine tone to ADPCM WAV bytes, stores them in the patch folder and plays them through
 * MusicTrack. It checks decoding, volume, pause, stop, the music cache and muting. The last test
 * drives the AdaMusic mixer thread with silent players that record when they are blended. Each
 * test ends by destroying the mixer and unmuting, because both are static.
 */
package engine7.game;

import static org.junit.Assert.*;

import engine7.adapter.AdaMusic;
import engine7.adapter.AdaResource;
import engine7.engine.MusicTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Music and effects from ADPCM .wav files through MusicTrack and AdaMusic. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioTest {

    /**
     * A sine of amplitude 8000 stepping 0.05 radians per sample, well inside the 16-bit range.
     */
    static short[] tone(int n) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) s[i] = (short) (8000 * Math.sin(i * 0.05));
        return s;
    }

    /**
     * Splits each sample into little-endian bytes, low byte first, then encodes them at 22050 Hz.
     */
    static byte[] wav(short[] pcm) {
        byte[] le = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            le[2 * i] = (byte) pcm[i];
            le[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        return new AdpcmEncoder().encode(le, 22050, 1f);
    }

    @After
    public void stopMixer() {
        // Without this, a later test would meet the previous mixer or a muted track.
        AdaMusic.destroy();
        MusicTrack.muted = false;
    }

    @Test
    public void encodedSoundDecodesBackToTheTone() {
        Booted.boot();
        short[] pcm = tone(2000);
        // The file is stored under update/ but then looked up by its bare name.
        AdaResource.setFileContent("update/0001.wav", wav(pcm), false);
        AdaMusic.WavDecode decoder = new AdaMusic.WavDecode(new MusicTrack.MemoryWavStream("0001.wav"));
        // The rate given to the encoder is what the decoded stream reports.
        assertEquals(22050, decoder.stream.playRate());
        int[] out = new int[1000];
        decoder.blendDecode(out, 0, out.length, 1, 1f);
        // ADPCM is lossy; 600 is 7.5% of the tone's 8000 amplitude.
        for (int i = 100; i < out.length; i++) assertEquals(pcm[i], out[i], 600);
    }

    @Test
    public void playVolumePauseAndStop() {
        Booted.boot();
        AdaResource.setFileContent("update/0002.wav", wav(tone(4000)), false);
        AdaResource.setFileContent("update/0003.wav", wav(tone(400)), false);
        MusicTrack.play("0002.wav", true);
        assertEquals("0002.wav", MusicTrack.getCurrent());
        AdaMusic music = MusicTrack.currentMusic.player;
        // Volumes are percentages: 50 becomes 0.5 on the player, and 20 becomes 0.2 on the effect
        // below.
        MusicTrack.setVolume(50);
        assertEquals(0.5f, music.volume, 1e-6);
        MusicTrack.playEffect("0003.wav", false);
        MusicTrack.setEffectVolume(20);
        assertEquals(0.2f, MusicTrack.currentEffect.player.volume, 1e-6);
        MusicTrack.pauseAll();
        assertTrue(music.paused);
        MusicTrack.resumeAll();
        assertFalse(music.paused);
        // Stopping the track must release some of its cached bytes.
        int used = MusicTrack.musicCache.usedBytes;
        MusicTrack.stop("0002.wav");
        assertNull(MusicTrack.getCurrent());
        assertFalse(music.isPlaying());
        assertTrue(MusicTrack.musicCache.usedBytes < used);
        MusicTrack.play("0009.wav", true);   // missing file: ignored
        assertNull(MusicTrack.getCurrent());
        MusicTrack.setMuted(true);           // tracks started while muted stay silent
        AdaResource.setFileContent("update/0004.wav", wav(tone(400)), false);
        MusicTrack.play("0002.wav", true);
        MusicTrack.playEffect("0004.wav", false);
        assertEquals(0f, MusicTrack.currentMusic.player.volume, 0);
        assertEquals(0f, MusicTrack.currentEffect.player.volume, 0);
    }

    /** Endless silence, mixed by the first player (which counts the mixer's passes) or by one that notes a second blend in a pass. */
    static class Mixed extends AdaMusic {
        /**
         * Static, so every player sees the same count, but only the counting player raises it.
         */
        static volatile int passes;
        final boolean counts;
        /**
         * seen starts at -1, so a player's first blend never looks like a repeat.
         */
        volatile int blends, seen = -1;
        volatile boolean twice;

        Mixed(boolean counts) {
            // remain is always 1 and each sample is 0, so the stream never ends and the player
            // mixes endless silence.
            super(0, new WavStream() {
                public int playRate() { return 22050; }
                public void reset() {}
                public int remain() { return 1; }
                public int nextData() { return 0; }
                public void close() {}
            }, true);
            this.counts = counts;
        }

        /**
         * Synchronized so the test can stop and replay this player inside one block with no blend
         * in between. A non-counting player sets twice when it is blended again before passes has
         * moved on.
         */
        @Override public synchronized boolean blend(int[] buff) {
            if (counts) passes++;
            else twice |= seen == passes;
            seen = passes;
            blends++;
            return super.blend(buff);
        }

        /**
         * Polls every 5 ms, at most 1000 times (about 5 s), then fails with the count reached.
         */
        void await(int n) throws InterruptedException {
            for (int i = 0; i < 1000 && blends < n; i++) Thread.sleep(5);
            assertTrue("mixed " + blends + " of " + n, blends >= n);
        }
    }

    @Test(timeout = 30000)
    public void aPlayerPlayedAgainIsMixedOnceAndAfterDestroy() throws Exception {
        Mixed first = new Mixed(true), music = new Mixed(false);
        // Only the mixer thread this call starts matters here; that thread blends first and music.
        AdaMusic.createMusicPlayer(first.decoder.stream, false);   // starts the mixer
        first.play();
        music.play();
        music.await(1);
        synchronized (music) {   // stopped and played again before the mixer sees it stopped
            music.stop();
            music.play();
        }
        // Waits five more passes, in none of which music may have been blended twice.
        first.await(first.blends + 5);
        assertFalse(music.twice);
        // Kept before destroy so the test can wait for that thread to end.
        AdaMusic.PlayThread mixer = AdaMusic.thread;
        AdaMusic.destroy();
        mixer.join(2000);
        // A new mixer starts, and music, played again, must be blended by it.
        AdaMusic.createMusicPlayer(first.decoder.stream, false);
        int blends = music.blends;
        music.play();
        music.await(blends + 1);
    }
}
