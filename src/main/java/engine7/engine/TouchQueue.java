package engine7.engine;

/**
 * Buffers touch events from the input thread and turns them into a press/drag state on the reading
 * side.
 */
public final class TouchQueue {
    public static int readIndex;
    public static int writeIndex;
    public static int lastX;
    public static int lastY;
    public static int anchorX;
    public static int anchorY;
    public static int state;
    // Ring buffer of (type, x, y) triples
    public static int[] buffer;

    static {
        TouchQueue.lastX = -1;
        TouchQueue.lastY = -1;
        TouchQueue.anchorX = -1;
        TouchQueue.anchorY = -1;
        TouchQueue.buffer = new int[128];
    }

    /**
     * Only the most recently written event, while still unread, is checked for merging.
     */
    public static synchronized void enqueue(final int x, final int y, final int type) {
        final int idx = (TouchQueue.writeIndex - 3) % (TouchQueue.buffer.length - 3);
        // An unread event of the same type only gets its position updated
        if (TouchQueue.readIndex < TouchQueue.writeIndex && TouchQueue.buffer[idx] == type) {
            TouchQueue.buffer[idx + 1] = x;
            TouchQueue.buffer[idx + 2] = y;
            return;
        }
        // 41 unread events fill the ring; a further one is dropped rather than written over one.
        if (TouchQueue.writeIndex - TouchQueue.readIndex >= TouchQueue.buffer.length - 5) {
            return;
        }
        final int n = TouchQueue.writeIndex % (TouchQueue.buffer.length - 3);
        TouchQueue.writeIndex += 3;
        TouchQueue.buffer[n] = type;
        TouchQueue.buffer[n + 1] = x;
        TouchQueue.buffer[n + 2] = y;
    }

    public static int getState() {
        return TouchQueue.state;
    }

    public static int getLastX() {
        return TouchQueue.lastX;
    }

    public static int getLastY() {
        return TouchQueue.lastY;
    }

    public static synchronized void dequeue() {
        if (TouchQueue.readIndex >= TouchQueue.writeIndex) {
            return;
        }
        final int idx = TouchQueue.readIndex % (TouchQueue.buffer.length - 3);
        TouchQueue.readIndex += 3;
        final int type = TouchQueue.buffer[idx];
        final int x = TouchQueue.buffer[idx + 1];
        final int y = TouchQueue.buffer[idx + 2];
        TouchQueue.lastX = x;
        TouchQueue.lastY = y;
        // State 2 is entered once a pressed pointer moves at least 15 units from where it went down
        if (type == 2 && TouchQueue.state == 1 && (Math.abs(TouchQueue.anchorX - x) >= 15 || Math.abs(TouchQueue.anchorY - y) >= 15)) {
            TouchQueue.state = 2;
        } else if (type == 0 && TouchQueue.state != 0) {
            TouchQueue.state = 0;
        } else if (type == 1 && TouchQueue.state == 0) {
            TouchQueue.state = 1;
            TouchQueue.anchorX = x;
            TouchQueue.anchorY = y;
        }
    }

    /**
     * Pending events are dropped along with the state; the last position and anchor are left as
     * they were.
     */
    public static void reset() {
        TouchQueue.state = 0;
        TouchQueue.writeIndex = 0;
        TouchQueue.readIndex = 0;
    }
}
