/*
 * Compresses signed 16-bit samples, optionally scaled by a volume factor, to one 4-bit code per
 * sample. encode writes the header, seeds the shared predictor, index and step fields, then calls
 * encodeSample once per sample. encodeSample both produces each code and moves that state forward,
 * so calls must follow sample order, starting from a fresh encode.
 */
package engine7.game;

/**
 * Encodes 16-bit little-endian PCM into 4-bit IMA ADPCM.
 */
public class AdpcmEncoder {
    // Output: 4-byte big-endian sample rate, 2-byte little-endian initial predictor, then two 4-bit codes per byte.
    public byte[] encode(byte[] pcm_s16le, int sample_rate, float vol) {
        // Every four input bytes (two samples) yield one output byte, so bytes past a multiple of
        // four are dropped. The input needs at least two bytes for the predictor read below.
        byte[] adpcm = new byte[6 + pcm_s16le.length / 4];
        int l = 0, s;
        valPred = readShortLE(pcm_s16le, l);
        writeIntBE(adpcm, 0, sample_rate);
        writeShortLE(adpcm, 4, valPred);
        index = 0;
        // Step 7 is STEP_TABLE[0], which keeps step in line with index 0.
        step = 7;
        for (s = 6; s < adpcm.length; ) {
            int dx0 = encodeSample(readShortLE(pcm_s16le, l), vol);
            l += 2;
            int dx1 = encodeSample(readShortLE(pcm_s16le, l), vol);
            l += 2;
            // The first sample goes in the high nibble; codes are 0 to 15, so the low one needs no
            // mask.
            adpcm[s++] = (byte) ((dx0 << 4) | (dx1));
        }
        return adpcm;
    }

    public final short readShortLE(byte[] buf, int offset) {
        return (short) ((buf[offset] & 0xff) | (buf[offset + 1] & 0xff) << 8);
    }

    public final void writeShortLE(byte[] buf, int pos, int value) {
        buf[pos] = (byte) (value & 0xff);
        buf[pos + 1] = (byte) ((value & 0xff00) >> 8);
    }

    public final void writeIntBE(byte[] buf, int pos, int value) {
        buf[pos + 3] = (byte) (value & 0xff);
        buf[pos + 2] = (byte) ((value & 0xff00) >> 8);
        buf[pos + 1] = (byte) ((value & 0xff0000) >> 16);
        buf[pos] = (byte) ((value & 0xff000000) >> 24);
    }

    public final int encodeSample(int val, float vol) {
        int ret;
        int diff;
        // This local step shadows the field, so the field is read as this.step below.
        int step;

        int v = val;
        // The compound assignment truncates the scaled float back to int before the 16-bit clamp.
        v *= vol;
        if (v < -32768) v = -32768;
        if (v > 32767) v = 32767;
        val = (short) v;

        diff = val - valPred;
        if (diff < 0) {
            ret = 8;
            diff = -diff;
        } else {
            ret = 0;
        }
        // Successive approximation against step, step/2 and step/4 sets the three magnitude bits,
        // and bit 8 holds the sign. Example: step 7, predictor 0 and sample 10 give diff 10, then
        // 3, then 0, so the code is 6.
        step = this.step;
        if (diff >= step) {
            ret |= 4;
            diff -= step;
        }
        step >>= 1;
        if (diff >= step) {
            ret |= 2;
            diff -= step;
        }
        step >>= 1;
        if (diff >= step) {
            ret |= 1;
        }

        step = this.step;
        // Rebuilds the difference a decoder would get from the code, so the predictor tracks the
        // decoder rather than the input; code 6 at step 7 gives 0 + 7 + 3 = 10.
        int vpdiff = step >> 3;
        if ((ret & 4) > 0) vpdiff += step;
        if ((ret & 2) > 0) vpdiff += step >> 1;
        if ((ret & 1) > 0) vpdiff += step >> 2;

        if ((ret & 8) > 0) valPred -= vpdiff;
        else valPred += vpdiff;

        if (valPred > 32767) valPred = 32767;
        else if (valPred < -32768) valPred = -32768;

        // Code 6 adds 6 to the index, giving step 13, while codes with magnitude below 4 lower it
        // by one. The clamp keeps index within the 89 entries of STEP_TABLE.
        index += INDEX_TABLE[ret];
        if (index < 0) index = 0;
        if (index > 88) index = 88;
        this.step = STEP_TABLE[index];
        return ret;
    }

    public int valPred;
    public int index;
    public int step;

    public static int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };
    public static int[] INDEX_TABLE = {
            -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8,
    };
}
