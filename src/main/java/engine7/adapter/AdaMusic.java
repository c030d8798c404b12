/*
 * Mixes up to 12 IMA ADPCM streams into one 22050 Hz mono 16-bit AudioTrack on a single background
 * thread. createMusicPlayer starts that thread on first use and registers each player in musicMap
 * under an increasing id; play puts a player on the shared queue, and the thread moves queued
 * players into its mix list. Each pass the thread zeroes an int buffer, lets every player add its
 * decoded samples, drops players that finish, clamps the sums to 16 bits and writes the bytes.
 * Player methods that touch playback state are synchronized on the player, and the queue is locked
 * whenever it is read or written.
 */
package engine7.adapter;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class AdaMusic {

	/**
	 * nextData yields one byte at a time; reset reads a two-byte header, then each byte carries
	 * two 4-bit codes.
	 */
	public interface WavStream {

		int playRate();

		void reset();

		int remain();

		int nextData();

		void close();
	}

	// IMA ADPCM decoder
	public static class WavDecode {

		/**
		 * stepTable has 89 entries, and decodeNibble keeps stepIndex within 0..88 so it always
		 * indexes it.
		 */
		public static int indexTable[] = {
			-1, -1, -1, -1, 2, 4, 6, 8,
			-1, -1, -1, -1, 2, 4, 6, 8
		}, stepTable[] = {
			7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
			19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
			50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
			130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
			337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
			876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
			2272, 2499, 2749, 3024, 3327, 3660, 4026,
			4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
			9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500,
			20350, 22385, 24623, 27086, 29794, 32767
		};

		public WavStream stream;
		/**
		 * predicted is the last decoded sample clamped to 16 bits; stepIndex and step carry across
		 * bytes.
		 */
		public int       predicted, stepIndex, step;

		public WavDecode(WavStream stream) {
			this.stream = stream;
			reset();
		}

		public void close() { stream.close(); }

		public int remain() { return stream.remain(); }

		// Decodes into buff from off, each sample repeated "repeat" times, mixed onto the existing data
		public int blendDecode(int[] buff, int off, int len, int repeat, float volume) {
			int stride = repeat * 2,
				pos;
			// stride is the number of buffer slots one input byte fills: two samples, each written
			// repeat times. The result counts slots filled.
			for (pos = off; pos < off + len && stream.remain() > 0; pos += stride) {
				int data = stream.nextData(),
					smp1 = decodeNibble((data & 0xF0) >> 4),
					smp2 = decodeNibble(data & 0x0F);
				// Decoding still runs at zero volume so the predictor stays in step with the
				// stream.
				if (volume == 0f)
					continue;
				if (volume != 1f) {
					smp1 *= volume;
					smp2 *= volume;
				}
				// The second sample starts repeat slots later, so with repeat 2 and pos 0, smp1
				// fills slots 0 and 1 and smp2 fills slots 2 and 3.
				int pos2 = pos + repeat;
				smp1 += buff[pos];
				smp2 += buff[pos2];
				switch (repeat) {
					case 1:
						buff[pos] = smp1;
						buff[pos2] = smp2;
						break;
					case 2:
						buff[pos] = smp1;
						buff[pos + 1] = smp1;
						buff[pos2] = smp2;
						buff[pos2 + 1] = smp2;
						break;
				}
			}
			return pos - off;
		}

		public void reset() {
			stream.reset();
			// The header is a little-endian signed start value, for example bytes 0x10, 0xFF give
			// 0xFF10, which is -240.
			predicted  = (short)((stream.nextData() & 0xff) |
				(stream.nextData() & 0xff) << 8);
			stepIndex = 0;
			step      = stepTable[stepIndex];
		}

		/**
		 * Bit 3 is the sign and bits 0-2 add fractions of step to step/8. For example step 7 and
		 * code 5 give 0 + 1 + 7 = 8, and stepIndex rises by 4 to step 11.
		 */
		public final int decodeNibble(int code) {
			int tmp = (step >> 3);
			if ((code & 2) > 0) tmp += step >> 1;
			if ((code & 1) > 0) tmp += step >> 2;
			if ((code & 4) > 0) tmp += step;
			if ((code & 8) > 0) tmp = -tmp;
			predicted += tmp;
			if (predicted < -32768)
				predicted = -32768;
			if (predicted > 32767)
				predicted = 32767;
			stepIndex += indexTable[code];
			if (stepIndex > 88)
				stepIndex = 88;
			if (stepIndex < 0)
				stepIndex = 0;
			step = stepTable[stepIndex];
			return predicted;
		}
	}

	public static class PlayThread extends Thread {

		public boolean running = true;

		private PlayThread() {}

		@SuppressWarnings({"ForLoopReplaceableByForEach"})
		@Override
		public void run() {
			// The output format is fixed, so players at 11025 Hz rely on sampleRepeat to fill it.
			final int minBuff    = AudioTrack.getMinBufferSize(22050,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,
				22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				minBuff, AudioTrack.MODE_STREAM);
			// One int per 16-bit sample, so the bytes equal minBuff rounded down to a multiple of
			// 4, for example 4096 gives 1024 frames, 2048 samples and 4096 bytes.
			int frames     = minBuff / 4,
				byteLength = frames * 4;
			byte[] writeBuff = new byte[byteLength];
			int[] mixBuffer = new int[frames * 2];
			boolean playing = false;
			ArrayList<AdaMusic> mixing = new ArrayList<>();
			while (running) {
				synchronized (queue) {
					while (mixing.size() < 12) {
						AdaMusic mus = queue.poll();
						if (mus == null)
							break;
						// A player stopped and played again while still in the mix is not added twice.
						if (!mixing.contains(mus))
							mixing.add(mus);
					}
				}
				Arrays.fill(mixBuffer, 0);
				for (int i=0; i<mixing.size(); i++) {
					AdaMusic mus = mixing.get(i);
					// A finished player is removed and stopped, and i-- keeps the index on the
					// element that shifted into its place.
					if (!mus.blend(mixBuffer)) {
						mixing.remove(i);
						mus.stop();
						i--;
					}
				}
				convertToBytes(mixBuffer, writeBuff);
				track.write(writeBuff, 0, byteLength);
				// Playback starts after the first write so the track already holds data.
				if (!playing) {
					track.play();
					playing = true;
				}
			}
			// Players left in the mix stop with the thread, so play() queues them for the next one.
			for (int i=0; i<mixing.size(); i++)
				mixing.get(i).stop();
			track.release();
		}

		/**
		 * Sums from several players are clamped to the 16-bit range; sample i fills bytes 2i and
		 * 2i+1.
		 */
		public final void convertToBytes(int[] mixBuffer, byte[] writeBuff) {
			for (int i=0; i<mixBuffer.length; i++) {
				int smp = mixBuffer[i];
				if (smp < -32768)
					putSample(writeBuff, i * 2, -32768);
				else if (smp > 32767)
					putSample(writeBuff, i * 2, 32767);
				else
					putSample(writeBuff, i * 2, smp);
			}
		}
	}

	/**
	 * musicMap maps ids to players, serial is the last id handed out, and thread is the single
	 * mixing thread.
	 */
	public static HashMap<Integer, AdaMusic>
	    musicMap    = new HashMap<>();

	public static Queue<AdaMusic>        queue  = new LinkedList<>();

	public static int                   serial = 0;

	public static PlayThread            thread = null;

	/**
	 * sampleRepeat is 1 or 2; running is set by play and cleared by stop, and paused keeps a
	 * player in the mix without adding sound.
	 */
	public        int                         id, sampleRepeat;
	public        boolean                     running, paused, looping;
	public        float                       volume = 1.0f;
	public        WavDecode                   decoder;

	public AdaMusic(int id, WavStream playStream, boolean looping) {
		this.id      = id;
		this.decoder = new WavDecode(playStream);
		this.looping = looping;
		// sampleRepeat is the repeat count per sample: 11025 Hz input is written twice to fill the
		// 22050 Hz output. createMusicPlayer admits only these two rates.
		switch (playStream.playRate()) {
			case 11025:
				this.sampleRepeat = 2;
				break;
			case 22050:
				this.sampleRepeat = 1;
				break;
		}
	}

	// Writes a 16-bit little-endian sample
	public static void putSample(byte[] buffer, int off, int sample) {
		// For example 0x1234 is written as 0x34, 0x12.
		buffer[off++] = (byte) (sample & 0x000000FF);
		buffer[off] = (byte) ((sample & 0x0000FF00) >> 8);
	}

	/**
	 * The thread starts before the rate is checked, so it starts even when the rate is refused.
	 */
	public static AdaMusic createMusicPlayer(WavStream stream, boolean looping) {
		if (thread == null) {
			thread = new PlayThread();
			thread.start();
		}
		int rate = stream.playRate();
		switch (rate) {
			case 11025:
			case 22050:
				return register(stream, looping);
			default:
				throw new RuntimeException("Don't support rate " + rate);
		}
	}

	/**
	 * The thread finishes its current pass, stops the players still in its mix and releases the
	 * track; the next createMusicPlayer starts a new one.
	 */
	public static void destroy() {
		if (thread != null) {
			thread.running = false;
			thread.interrupt();
			thread = null;
		}
	}

	public static AdaMusic register(WavStream playStream, boolean looping) {
		// serial is incremented first, so the first id is 1.
		AdaMusic newMus = new AdaMusic(++serial, playStream, looping);
		musicMap.put(serial, newMus);
		return newMus;
	}

	public static void removeMusicById(int id) {
		// An unknown id is ignored; otherwise the player is stopped, closing its stream, and then
		// unregistered.
		AdaMusic music = musicMap.get(id);
		if (music == null)
			return;
		music.stop();
		musicMap.remove(id);
	}

	public static void removeMusicPlayer(AdaMusic music) {
		removeMusicById(music.id);
	}

	/**
	 * Fills buff from the start, and a looping player that reaches the end resets and keeps
	 * filling after the samples already written. Returns false once the data of a non-looping
	 * player runs out, or when the player is stopped, and the thread then drops it.
	 */
	public synchronized boolean blend(int[] buff) {
		if (paused)
			return true;
		int off = 0;
		while (running) {
			off += decoder.blendDecode(buff, off, buff.length - off, sampleRepeat, volume);
			if (decoder.remain() > 0)
				return true;
			if (!looping)
				return false;
			decoder.reset();
		}
		return false;
	}

	public boolean isPlaying() { return running; }

	public void pause() { paused = true; }

	/**
	 * If already running, this resumes a paused player or otherwise restarts it from the
	 * beginning; if not, the player is queued once and rewound. Exceptions are ignored.
	 */
	public synchronized void play() {
		try {
			if (running) {
				if (paused)
					paused = false;
				else
					decoder.reset();
				return;
			}
			synchronized (queue) {
				if (!queue.contains(this)) {
					queue.add(this);
					decoder.reset();
					running = true;
				}
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Takes a percentage and clamps it to 0..100, so 150 becomes 1.0 and 50 becomes 0.5.
	 */
	public void setVolume(float vol) {
		if (vol > 100)
			vol = 100;
		if (vol < 0)
			vol = 0;
		volume = vol / 100f;
	}

	/**
	 * Once running is false, the next blend returns false and the thread drops the player.
	 */
	public synchronized void stop() {
		running = false;
		decoder.close();
	}
}
