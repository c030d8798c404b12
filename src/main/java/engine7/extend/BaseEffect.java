/*
 * Base timed effect that subclasses drive through update, render and transitionTo, which do
 * nothing here. It also holds static helpers that read packed tables keyed by frame. Time runs in
 * elapsed units, with each hundred counting as one step, as the 0.01f scaling in appendFrameAt and
 * playEvent shows. Short tables hold a header with an 11-bit frame in bits 5-15 and a 5-bit count,
 * followed by the payload; float tables hold fixed-width rows keyed by their first value.
 */
package engine7.extend;

import engine7.common.NumVector;
import engine7.common.ObjVector;
import engine7.engine.GsManager;
import engine7.engine.MusicTrack;
import engine7.engine.ScriptVm;

public class BaseEffect {
    public boolean visible;
    public ObjVector args;
    public int frame;
    public int elapsed;
    public int duration;
    public ScriptVm host;
    public boolean looping;
    public boolean finished;

    public BaseEffect() {
        this.visible = true;
    }

    /**
     * Scans headers in ascending frame order and appends the count*stride shorts after the header
     * whose frame equals frame. E.g. header 98 is frame 3, count 2; with stride 2, four shorts
     * follow and the next header is 5 further on. Stops at the first larger frame, so a missing
     * frame appends nothing.
     */
    public static void appendFrame(NumVector buffer, short[] data, int frame, int stride) {
        int src = 0;
        int block;
        for (; src < data.length; src += block * stride, ++src) {
            block = data[src];
            int blkFrame = (block >>> 5) & 2047;
            block = block & 31;
            if (blkFrame > frame) {
                break;
            }
            if (blkFrame == frame) {
                for (int j = 0; j < block * stride; ++j) {
                    buffer.append(data[src + j + 1]);
                }
                break;
            }
        }
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrame() {
        return this.frame;
    }

    public int getElapsed() {
        return this.elapsed;
    }

    public static void appendFrameAt(NumVector buffer, short[] data, int elapsed, boolean force) {
        int ofs = 0;
        // Appends only when subtracting getDeltaTime() moves elapsed into a different hundred, e.g.
        // elapsed 305 and time 10 give 2 versus 3 and append frame 3, while time 3 gives 3 versus
        // 3 and skips, unless force is set.
        int previousStamp = (int)((elapsed - GsManager.getDeltaTime()) * 0.01f);
        int stamp = (int)(elapsed * 0.01f);
        if (!force && (previousStamp == stamp)) {
            return;
        }
        // Same header layout as appendFrame with stride fixed at 1, looked up by the hundreds
        // count of elapsed instead of a frame number.
        while(ofs < data.length) {
            int v = data[ofs];
            int f = (v >>> 5) & 2047;
            int len = v & 31;
            if (f > stamp) {
                break;
            }
            if (f == stamp) {
                for(int i = 0; i < len; ++i) {
                    buffer.append(data[ofs + i + 1]);
                }
                break;
            }
            ofs += len + 1;
        }
    }

    /**
     * data holds (stamp, sound id) pairs; on the tick where timeMs enters a new hundred, the first
     * pair whose stamp equals that hundred plays once, e.g. stamp 4 fires as timeMs passes 400.
     */
    public static void playEvent(short[] data, int timeMs) {
        int previousStamp = (int)((timeMs - GsManager.getDeltaTime()) * 0.01f);
        int stamp = (int)(timeMs * 0.01f);
        if (previousStamp == stamp) return;
        for(int i = 0; i < data.length; i += 2) {
            if (data[i] == stamp) {
                MusicTrack.playEffect(MusicTrack.wavName(data[i + 1]), false);
                break;
            }
        }
    }

    /**
     * Returns the start index of the row whose key matches, otherwise the row just before the
     * first larger key. Up to 16 rows are scanned linearly; longer tables use binary search over
     * row numbers.
     */
    public static int findKeyIndex(float[] data, int key, int stride) {
        int start;
        if (data.length <= stride << 4) {
            start = 0;
            while (start < data.length) {
                int reqFrame = (int)data[start];
                if (reqFrame == key) {
                    return start;
                }
                if (reqFrame > key) {
                    return start - stride;
                }
                start += stride;
            }
            return start - stride;
        }
        else {
            int base = data.length / stride;
            start = 0;
            int end = base;
            while (end >= start && (end != start || (end >= 0 && end < base))) {
                int mid = (end - start >> 1) + start;
                int actualFrame = (int)data[mid * stride];
                if (key == actualFrame) {
                    return mid * stride;
                }
                if (key > actualFrame) {
                    start = mid + 1;
                    continue;
                }
                end = mid - 1;
            }
            // Past all rows clamps to the last row, below all rows to the first. E.g. 21 one-float
            // rows keyed 0,10,...,200 with key 25 end with end 2, returning row 2 (key 20).
            if (start >= base) {
                return data.length - stride;
            }
            if (end < 0) {
                return 0;
            }
            return end * stride;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setArgs(ObjVector args) {
        this.args = args;
    }

    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    public int getDuration() {
        return this.duration;
    }

    public void transitionTo(int frame, int duration) {
    }

    public void appendGeometry(NumVector buffer, int offset, int count) {
    }

    public void appendGeometryEx(NumVector buffer, int offset, int count, boolean replace) {
    }

    public void render(ScriptVm vm, int x, int y, int z) {
    }

    public boolean update() {
        return false;
    }
}
