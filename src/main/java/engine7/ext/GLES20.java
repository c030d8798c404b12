package engine7.ext;

/**
 * The two GL entry points that take a buffer offset; both forward to android.opengl.GLES20.
 */
public class GLES20 {

    public static void glDrawElements(int mode, int count, int type, int offset) {
        android.opengl.GLES20.glDrawElements(mode, count, type, offset);
    }

    public static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) {
        android.opengl.GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset);
    }
}
