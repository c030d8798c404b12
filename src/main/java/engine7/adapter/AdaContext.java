/*
 * A SurfaceView that connects Android surface, touch, key and accelerometer events to an
 * AdaManager and runs one frame of a fixed-rate loop per frameProcess call. Surface callbacks
 * store a state code in pendingState and block on the shared lock. The thread that calls
 * frameProcess does the EGL work for that code, then notifies the waiter, updates the manager,
 * paints and swaps. It then sleeps to hold the manager's frame rate. Input and sensor readings are
 * forwarded straight to the manager.
 */
package engine7.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class AdaContext extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Shared monitor for the hand-off between postStateAndWait and frameProcess; a waiter is only
     * released by the notify in frameProcess.
     */
    public static final Object lock = new Object();

    public SensorEventListener sensorListener = null;
    public SensorManager sensorManager = null;
    public Sensor sensor = null;

    public SurfaceHolder holder;

    public int[] screenSize;
    public int surfaceWidth;
    public int surfaceHeight;

    public AdaManager manager;
    public AdaApplication app;

    public GLContext glContext;
    public AdaEGL20 egl;

    public boolean visible;
    public boolean keyDown;
    public int lastKeyCode;
    /**
     * Codes: 0 nothing pending, 1 create EGL, 3 surface resized, 2 destroy; frameProcess resets it
     * to 0 after acting on it.
     */
    public int pendingState;
    public boolean rendering;
    /**
     * Duration of the last frameProcess call in milliseconds; the next call compares it with the
     * frame interval to decide whether it is running late.
     */
    public int frameTime;
    public int updateTime;
    public int framesPerSecond;

    /**
     * Reused for every getRunInfo call, so callers get the same array overwritten each time.
     */
    public int[] runInfo = new int[3];

    /**
     * While non-zero, frameProcess skips painting and sleeping and counts this down by one per
     * frame.
     */
    public int skipPaintCount;
    public int skipSwapCount;

    public AdaContext(AdaApplication app) {
        super(app);

        // getRealSize includes system decoration areas, so this can exceed the surface size
        // reported later in surfaceChanged.
        this.screenSize = getScreenRealSize(app);

        this.manager = app.getAdaManager(this);
        this.app = app;

        this.holder = getHolder();
        // Registering here routes the surface lifecycle into surfaceCreated, surfaceChanged and
        // surfaceDestroyed.
        holder.addCallback(this);

        setFocusableInTouchMode(true);
        setFocusable(true);
    }

    public static AdaManager getManager(AdaContext o) {
        return o.manager;
    }

    public static int[] getScreenRealSize(Activity context) {
        int[] size = new int[2];
        Point realSize = new Point();
        Display disp = context.getWindowManager().getDefaultDisplay();
        disp.getRealSize(realSize);
        size[0] = realSize.x;
        size[1] = realSize.y;
        return size;
    }

    public class GLContext {
        public EGL10 egl;
        public EGLDisplay display;
        public EGLContext context;
        public EGLSurface surface;
        public EGLConfig config;

        /**
         * Takes an EGL_NONE-terminated attribute list, keeps only the first matching config and
         * creates an OpenGL ES 2 context; no surface exists until createSurface is called.
         */
        public GLContext(int[] chooseAttribs) {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] version = new int[2];
            egl.eglInitialize(display, version);

            EGLConfig[] configs = new EGLConfig[1];
            int[] num = new int[1];
            egl.eglChooseConfig(display, chooseAttribs,  configs, configs.length, num);
            this.config = configs[0];
            this.egl = egl;
            this.display = display;

            this.context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                    new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE });
        }

        /**
         * An existing surface is unbound and destroyed before the new one is created; the context
         * is then made current on the calling thread, so later GL calls must run on that thread.
         */
        public GL createSurface(SurfaceHolder holder) {
            if (surface != null) {
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surface);
            }

            surface = egl.eglCreateWindowSurface(display, config, holder, null);

            egl.eglMakeCurrent(display, surface, surface, context);
            return context.getGL();
        }

        /**
         * Releases in dependency order: unbind, surface, context, display; each field is nulled so
         * a second call does nothing.
         */
        public void destroy() {
            if (surface != null) {
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surface);
                surface = null;
            }
            if (context != null) {
                egl.eglDestroyContext(display, context);
                context = null;
            }
            if (display != null) {
                egl.eglTerminate(display);
                display = null;
            }
        }

        public void swap() {
            egl.eglSwapBuffers(display, surface);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        postStateAndWait(1);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        this.surfaceWidth = width;
        this.surfaceHeight = height;

        postStateAndWait(3);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        postStateAndWait(2);
    }

    /**
     * Blocks the caller until frameProcess has handled the state and called notify; an
     * InterruptedException is printed and the method returns without waiting further.
     */
    public final void postStateAndWait(int state) {
        try {
            synchronized (lock) {
                pendingState = state;
                lock.wait();
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Requests RGBA 8-8-8-8 with 24-bit depth and 8-bit stencil; any exception is only printed.
     */
    public final void initGL() {
        System.out.println("onSurfaceCreated");

        try {
            this.glContext = new GLContext(new int[] {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                    EGL14.EGL_STENCIL_SIZE, 8,
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_DEPTH_SIZE, 24,
                    EGL14.EGL_NONE });
            glContext.createSurface(this.holder);

            // initialize GL state
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            GLES20.glEnable(GLES20.GL_DITHER);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            GLES20.glClearStencil(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void destroyGL() {
        System.out.println("onSurfaceDestroyed");

        manager.destroyEGL(egl);
        egl = null;

        // The manager's AdaEGL20 is released before the EGL context it was built on.
        glContext.destroy();
    }

    public final void recreateEGL() {
        System.out.println("onSurfaceChanged");

        if (egl != null) {
            manager.destroyEGL(egl);
        }

        // Runs on every size change, so the manager-side object always matches the latest
        // surfaceWidth and surfaceHeight.
        egl = new AdaEGL20(surfaceWidth, surfaceHeight);
    }

    public void createSensorEventListener() {
        // センサーの取得
        this.sensorManager = (SensorManager) this.app.getSystemService(Context.SENSOR_SERVICE);   // インスタンス生成
        this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);           // 加速度センサーを設定

        this.sensorListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {}

            @Override
            public void onSensorChanged(SensorEvent event) {
                // values[0..2] are the accelerometer's x, y and z readings.
                AdaContext.getManager(AdaContext.this).gravityChanged(event.values[0], event.values[1], event.values[2]);
            }
        };

        // リスナーの登録
        this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public final void sleepFor(long timeMS) {
        if (timeMS <= 0) {
            return;
        }
        try {
            Thread.sleep(timeMS);
        }
        catch (Exception e) {
        }
    }

    public void destroy() {
        manager.destroy();
    }

    /**
     * Opens the URL with the system ACTION_VIEW handler and reports true whenever startActivity
     * returns.
     */
    public boolean platformRequest(final String url) {
        Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        app.startActivity(i);
        return true;
    }

    public void exitApplication() {
        app.finish();
    }

    public Object getProperty(String key) {
        return null;
    }

    /**
     * Paints and swaps immediately, outside the timing and skip counters of frameProcess.
     */
    public void forcePaint() {
        if (rendering && visible) {
            manager.paintFrame(egl, false);
            glContext.swap();
        }
    }

    public void frameProcess() {
        // getFramePerSecond must be positive; for 60 fps this gives 1000 / 60 = 16 ms per frame.
        int interval = 1000 / manager.getFramePerSecond();
        long startTime = System.currentTimeMillis();

        // State changes run before update and paint, so the EGL objects exist or are gone before
        // the manager uses them this frame.
        int state = pendingState;
        switch (state) {
        case 0:
            break;
        case 1: // init OpenGL
            initGL();
            break;
        case 3: // GL size changed
            recreateEGL();
            rendering = true;
            break;
        case 2: // destroy GL
            destroyGL();
            rendering = false;
            break;
        }

        if (state > 0) {
            synchronized (lock) {
                pendingState = 0;
                // Wakes the surface callback blocked in postStateAndWait.
                lock.notify();
            }
        }

        long updateStartTime = System.currentTimeMillis();
        manager.updateFrame();
        updateTime = (int) (System.currentTimeMillis() - updateStartTime);

        // Uses the previous frame's duration: interval 16 and frameTime 20 give a lag of 4, so
        // paintFrame is told it is behind and the swap below is skipped.
        long timeLag = frameTime - interval;
        if (rendering && visible && skipPaintCount == 0) {
            manager.paintFrame(egl, timeLag > 0);

            if (skipSwapCount == 0) {
                // Swaps only when the EGL object is not in buffer-render mode and the previous
                // frame was on time.
                if (!egl.isBufferRender() && timeLag < 1) {
                    glContext.swap();
                }
            }
            else {
                skipSwapCount--;
            }
        }

        // Clamps the lag to 0..interval: a lag of -6 becomes 0, 4 stays 4, and 40 becomes 16.
        long timeShift = Math.min(timeLag, interval);
        timeShift = Math.max(0, timeShift);

        frameTime = (int) (System.currentTimeMillis() - startTime);
        if (frameTime > 0 && timeShift < 1) {
            // Measured only on frames that were not late; a 12 ms frame gives 1000 / 12 = 83.
            framesPerSecond = 1000 / frameTime;
        }

        if (skipPaintCount == 0) {
            // fps制御
            sleepFor(interval - frameTime - timeShift);
        } else {
            skipPaintCount--;
        }
    }

    public int[] getRunInfo() {
        runInfo[0] = frameTime;
        runInfo[1] = updateTime;
        runInfo[2] = framesPerSecond;

        return runInfo;
    }

    public int[] getScreenSize() {
        return screenSize;
    }

    public void hideNotify() {
        manager.hideNotify();
        visible = false;
    }

    public void showNotify() {
        manager.showNotify();
        visible = true;
    }

    public void skipSwap(int count) {
        skipSwapCount = count;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // タッチされた座標を取得する
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        // 動作を取得する
        switch (event.getAction()) {

            // タッチされた時
            case MotionEvent.ACTION_DOWN:
                manager.pointerPressed(x, y);
                break;

            // タッチしている時
            case MotionEvent.ACTION_MOVE:
                manager.pointerDragged(x, y);
                break;
            case MotionEvent.ACTION_UP:
                manager.pointerReleased(x, y);
                break;
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Filters auto-repeat: a held key is reported once until it is released or another key is
        // pressed.
        if (lastKeyCode != keyCode || !keyDown) {
            lastKeyCode = keyCode;
            keyDown = true;
            manager.keyPressed(keyCode);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Reports a release unless this key's release was already reported.
        if (lastKeyCode != keyCode || keyDown) {
            lastKeyCode = keyCode;
            keyDown = false;
            manager.keyReleased(keyCode);
        }
        return super.onKeyUp(keyCode, event);
    }
}
