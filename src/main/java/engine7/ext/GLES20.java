package engine7.ext;

/**
 * Native GL entry points provided by the glfix7 library.
 */
public class GLES20 {

    // Set once the native library has been loaded.
    public static boolean nativeLoaded;
    static {
        // If the library cannot load, the error is printed and nativeLoaded stays false; calling
        // either native method then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("glfix7");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace(System.err);
        }
    }

    public static native void glDrawElements(int mode, int count, int type, int offset);

    public static native void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset);
}
