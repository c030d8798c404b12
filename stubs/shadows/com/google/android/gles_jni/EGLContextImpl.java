package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the GPU's EGL context handle (com.google.android.gles_jni.EGLContextImpl), which
 * EGL10 creates for EGL_NO_CONTEXT when it loads. The original also builds the native GL 1.x
 * binding, whose library the Robolectric host lacks; this one holds nothing.
 */
public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long ctx) {
    }

    @Override
    public GL getGL() {
        return null;
    }
}
