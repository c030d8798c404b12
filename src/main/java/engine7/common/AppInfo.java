package engine7.common;

import engine7.adapter.AdaEGL20;
import engine7.adapter.AdaResource;
import engine7.engine.detail.GlyphBounds;
import engine7.engine.detail.ScriptObj;
import engine7.ext.Matrix;
import engine7.ext.Vector3;
import engine7.extend.Camera;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Engine-wide static helpers: pooled draw records, number and name helpers, unzip, the text
 * codec, the compiled-script cipher, camera projections and the data slots.
 */
public final class AppInfo {

    private AppInfo() {
    }

    // ---- render helpers ----

    /** Ring pool of draw records; a record is handed out again after 256 more calls. */
    public static GlyphBounds[] boundsPool = new GlyphBounds[256];
    public static int boundsIndex;

    static {
        for (int idx = 0; idx < boundsPool.length; idx++) {
            boundsPool[idx] = new GlyphBounds();
        }
    }

    public static GlyphBounds obtainGlyphBounds() {
        final GlyphBounds bounds = boundsPool[boundsIndex++];
        if (boundsIndex == boundsPool.length) boundsIndex = 0;
        return bounds;
    }

    /** @return the decimal digits of |n|: [0] = digit count, [1] = sign ('-' or '+'), digits from [2] */
    public static char[] toDigits(int n) {
        final String digits = Long.toString(Math.abs((long) n));
        final char[] out = new char[digits.length() + 2];
        out[0] = (char) digits.length();
        out[1] = n < 0 ? '-' : '+';
        digits.getChars(0, digits.length(), out, 2);
        return out;
    }

    /** @return n as AdaFont draws it (String.valueOf): [0] = length, chars from [1] */
    public static char[] getChars(int n) {
        final String text = String.valueOf(n);
        final char[] out = new char[text.length() + 1];
        out[0] = (char) text.length();
        text.getChars(0, text.length(), out, 1);
        return out;
    }

    /**
     * Turns the current matrix to face the viewer (a billboard). upright keeps the model's own
     * y axis and turns only x and z; otherwise all three axes face the viewer. keepScale keeps the
     * axis lengths; otherwise they become 1. Callers push the matrix before and pop it after.
     */
    public static void setOptions(AdaEGL20 gl, boolean upright, boolean keepScale) {
        final Matrix m = gl.getViewModelMatrix();
        final float sx = keepScale ? length(m.m00, m.m10, m.m20) : 1.0F;
        final float sy = keepScale ? length(m.m01, m.m11, m.m21) : 1.0F;
        final float sz = keepScale ? length(m.m02, m.m12, m.m22) : 1.0F;
        m.m00 = sx; m.m10 = 0.0F; m.m20 = 0.0F;
        m.m02 = 0.0F; m.m12 = 0.0F; m.m22 = sz;
        if (!upright) {
            m.m01 = 0.0F; m.m11 = sy; m.m21 = 0.0F;
        } else if (!keepScale) {
            final float len = length(m.m01, m.m11, m.m21);
            m.m01 /= len; m.m11 /= len; m.m21 /= len;
        }
        gl.setViewModelMatrix(m);
    }

    /**
     * Sets up the matrix for a name label over a model: it faces the viewer, is scaled by scale
     * (model size over the label image's width) and is moved level units toward the viewer so the
     * model does not hide it. Returns false when the label's origin is behind the viewer.
     */
    public static boolean prepareLabel(AdaEGL20 gl, float scale, int level) {
        setOptions(gl, false, false);
        gl.scale(scale, scale, scale);
        gl.translate(0.0F, 0.0F, level);
        return gl.getViewModelMatrix().m23 < 0.0F;
    }

    public static float length(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    // ---- script and data helpers ----

    /** Ring pool of result objects; a returned object is reused after 256 more calls. */
    public static ScriptObj[] objPool = new ScriptObj[256];
    public static int objPoolIndex;

    /** Integer data slots (slot number to value) and the slot that loadData selected. */
    public static HashMap dataSlots = new HashMap(64);
    public static int currentSlot;

    static {
        for (int idx = 0; idx < objPool.length; idx++) {
            objPool[idx] = new ScriptObj();
        }
    }

    /**
     * The compiled-script cipher: each byte is XORed with the key bytes in turn, so applying it
     * twice with the same key gives the original back. Works in place.
     */
    public static void decrypt(byte[] data, byte[] key) {
        for (int idx = 0; idx < data.length; idx++) {
            data[idx] ^= key[idx % key.length];
        }
    }

    /** The same cipher as decrypt on a copy; encrypts and decrypts. */
    public static byte[] crypt(byte[] data, byte[] key) {
        final byte[] out = data.clone();
        decrypt(out, key);
        return out;
    }

    /** Escapes backslash, quote, control and non-ASCII chars as JSON-style \\uXXXX. */
    public static String encodeText(String text) {
        final StringBuilder sb = new StringBuilder(text.length());
        for (int idx = 0; idx < text.length(); idx++) {
            final char ch = text.charAt(idx);
            if (ch < 0x20 || ch > 0x7E || ch == '\\' || ch == '"') {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** @return the decimal number in text[begin, end) */
    public static int parseInt(String text, int begin, int end) {
        return Integer.parseInt(text.substring(begin, end));
    }

    public static String getLogTag() {
        return "engine7";
    }

    /** @return resource file name: n in at least 4 digits plus ext, e.g. (39, ".te") gives "0039.te" */
    public static String resourceName(int n, String ext) {
        return String.format("%04d", n) + ext;
    }

    public static ScriptObj obtainObj() {
        final ScriptObj obj = objPool[objPoolIndex++];
        if (objPoolIndex == objPool.length) objPoolIndex = 0;
        return obj;
    }

    /** Extracts the zip file under the base directory into dir (relative to it, ending with '/'). */
    public static void unzip(String zipFile, String dir) throws IOException {
        final String base = AdaResource.getBaseDirectory() + dir;
        final byte[] buf = new byte[8192];
        // ZipInputStream finds no entries in a file that is no zip; ZipFile throws for it, as for a missing one.
        new ZipFile(AdaResource.getBaseDirectory() + zipFile).close();
        final ZipInputStream in = new ZipInputStream(new FileInputStream(AdaResource.getBaseDirectory() + zipFile));
        try {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                final File file = new File(base, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                final FileOutputStream out = new FileOutputStream(file);
                for (int len; (len = in.read(buf)) > 0; ) {
                    out.write(buf, 0, len);
                }
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Appends each number as a new ScriptObj. */
    public static void toObjVector(NumVector nums, ObjVector out) {
        for (int idx = 0; idx < nums.size(); idx++) {
            out.append(new ScriptObj(nums.get(idx)));
        }
    }

    public static void toObjVector(int[] nums, ObjVector out) {
        for (int idx = 0; idx < nums.length; idx++) {
            out.append(new ScriptObj(nums[idx]));
        }
    }

    /** Unit axes of the camera's view, set by cameraAxes. */
    public static Vector3 right = new Vector3(), up = new Vector3(), forward = new Vector3(), point = new Vector3();

    /** World point to the camera's view: [right, up, depth] along the camera's axes from its eye, rounded. */
    public static ObjVector selectNodes(Camera camera, int x, int y, int z) {
        cameraAxes(camera);
        point.set(x, y, z).sub(camera.eye);
        return toScriptArray(point.dot(right), point.dot(up), point.dot(forward));
    }

    /** The reverse of selectNodes: [right, up, depth] in the camera's view to a world point. */
    public static ObjVector selectNodesByDepth(Camera camera, int x, int y, int depth) {
        cameraAxes(camera);
        point.set(camera.eye).add(right.mult(x)).add(up.mult(y)).add(forward.mult(depth));
        return toScriptArray(point.x, point.y, point.z);
    }

    public static void cameraAxes(Camera camera) {
        forward.set(camera.target).sub(camera.eye).normalize();
        right.set(forward).cross(camera.up).normalize();
        up.set(right).cross(forward);
    }

    public static ObjVector toScriptArray(float x, float y, float z) {
        final ObjVector out = new ObjVector();
        out.append(new ScriptObj(Math.round(x)));
        out.append(new ScriptObj(Math.round(y)));
        out.append(new ScriptObj(Math.round(z)));
        return out;
    }

    // Data slots: numbered integer values kept for the running app (see README).

    public static void saveData(int slot) {
        installData(slot, 1);
    }

    public static void installData(int slot, int value) {
        dataSlots.put(Integer.valueOf(slot), Integer.valueOf(value));
    }

    public static int checkData(int slot) {
        return checkDataRange(slot, slot);
    }

    /** @return the sum of the values of slots first..last */
    public static int checkDataRange(int first, int last) {
        int sum = 0;
        for (HashMap.HashIterator it = dataSlots.keys(); it.hasNext(); ) {
            final Integer slot = (Integer) it.next();
            if (slot.intValue() >= first && slot.intValue() <= last) sum += ((Integer) dataSlots.get(slot)).intValue();
        }
        return sum;
    }

    /** @return the number of slots holding a non-zero value */
    public static int countData() {
        int count = 0;
        for (HashMap.HashIterator it = dataSlots.values(); it.hasNext(); ) {
            if (((Integer) it.next()).intValue() != 0) count++;
        }
        return count;
    }

    /** Selects the slot that queryData reads and syncData writes. */
    public static void loadData(int slot) {
        currentSlot = slot;
    }

    public static int queryData() {
        return checkData(currentSlot);
    }

    public static void syncData(int value) {
        installData(currentSlot, value);
    }
}
