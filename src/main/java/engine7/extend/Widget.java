/*
 * Implements a touch button whose status (0 idle, 1 pressed, 2 held, 3 released, 4 disabled)
 * selects an animation frame through stateMap. draw renders the button and records the view-model
 * matrix and clip rect that hitTest uses to map a touch into local bounds. handleTouch lets an
 * unfocused widget take the static focus on a press and then tracks drags. updateFocus turns a
 * lifted touch into release, which consumeStatus reports once.
 */
package engine7.extend;

import engine7.adapter.AdaEGL20;
import engine7.common.NumVector;
import engine7.common.ObjVector;
import engine7.engine.RenderController;
import engine7.engine.TextureFont;
import engine7.engine.TouchQueue;
import engine7.ext.Matrix;
import engine7.ext.Vector3;

/**
 * 2D widget with touch handling.
 */
public class Widget {
    /**
     * Read by the width-height constructor and set through setPending; the values stay set for
     * later widgets too.
     */
    public static String pendingResource;
    public static int pendingMapType;
    /**
     * The single widget holding the current touch; while it is set, other widgets ignore new
     * presses.
     */
    public static Widget focused;
    public static NumVector scratchVec = new NumVector();
    public static Vector3 scratchPos = new Vector3();
    public static Matrix scratchMatrix = new Matrix();

    public FrameAnimation animation;
    public boolean disabled;
    public int[] bounds;
    public Matrix viewModel = new Matrix();
    public float[] savedFloats;
    public int status;
    public int[] stateMap;
    public int currentState;
    public boolean firstFrame;

    public Widget(int width, int height, int anchor) {
        this.bounds = new int[4];
        this.savedFloats = new float[4];
        this.status = 0;
        this.firstFrame = true;
        // The origin is shifted by the anchor alignment, so bounds hold x, y, width and height
        // relative to the anchor.
        this.bounds[0] = (int) TextureFont.alignOffsetX(anchor, width);
        this.bounds[1] = (int) TextureFont.alignOffsetY(anchor, height);
        this.bounds[2] = width;
        this.bounds[3] = height;
        if (pendingResource != null) {
            this.animation = new FrameAnimation(pendingResource, -1);
            this.animation.setFrame(0);
            applyStateMap(pendingMapType);
            return;
        }
        applyStateMap(4);
    }

    public Widget(String metricsResourceName, int mapType) {
        this.bounds = new int[4];
        this.savedFloats = new float[4];
        this.status = 0;
        this.firstFrame = true;
        if (metricsResourceName != null) {
            this.animation = new FrameAnimation(metricsResourceName, -1);
            this.animation.setFrame(0);
            scratchVec.clear();
            // Metrics come from frame 0's geometry: entries 1 to 4 become x, y, width and height,
            // and entry 0 is skipped. With a null name, bounds stay zero and there is no
            // animation.
            this.animation.appendGeometry(scratchVec, 0, 0);
            for (int i = 1; i < 5; i++) {
                this.bounds[i - 1] = scratchVec.get(i);
            }
        }
        applyStateMap(mapType);
    }

    public static void setPending(String resource, int mapType) {
        pendingResource = resource;
        pendingMapType = mapType;
    }

    public static Widget getFocus() {
        return focused;
    }

    public static void releaseFocus() {
        if (focused != null) {
            focused.reset();
        }
        focused = null;
    }

    public static void updateFocus() {
        // A lifted touch (state 0) turns a pressed or held focus into release through setStatus,
        // unlike releaseFocus, which resets straight to idle.
        if (TouchQueue.getState() == 0) {
            if (focused != null) {
                focused.setStatus(0);
            }
            focused = null;
        }
    }

    /**
     * Release (3) is returned once and then cleared to idle; other statuses persist.
     */
    public final int consumeStatus() {
        int result = this.status;
        if (result == 3) {
            this.status = 0;
        }
        return result;
    }

    public void reset() {
        setState(0);
        this.status = 0;
        if (focused == this) {
            focused = null;
        }
    }

    public final void applyStateMap(int type) {
        switch (type) {
            case 1:
                // The array index is the status and the value is the animation frame. Type 1
                // changes only for disabled, type 2 separates pressed and disabled, and types 3
                // and 4 also give release its own frame. Other types keep the previous map.
                this.stateMap = new int[]{0, 0, 0, 0, 1};
                return;
            case 2:
                this.stateMap = new int[]{0, 1, 0, 0, 2};
                return;
            case 3:
            case 4:
                this.stateMap = new int[]{0, 1, 0, 2, 3};
                return;
            default:
                return;
        }
    }

    public void setDisabled(boolean disabled) {
        if (this.disabled == disabled) {
            return;
        }
        this.disabled = disabled;
        setStatus(disabled ? 4 : 0);
        if (focused == this) {
            focused = null;
        }
    }

    public void setResource(String resource, int mapType) {
        if (resource != null) {
            this.animation = new FrameAnimation(resource, -1);
            this.animation.setFrame(0);
        } else {
            this.animation = null;
        }
        applyStateMap(mapType);
    }

    public int handleTouch(boolean active) {
        // This path serves the focused widget or one that cannot take a new press; a widget
        // without focus just reports its status.
        if (this.disabled || focused != null || !active) {
            if (focused != this) {
                return consumeStatus();
            }
            // When the widget is idle and its animation is done, missing or one unit long, the
            // idle frame is re-applied.
            if ((this.animation == null || this.animation.update() || this.animation.duration == 1) && this.status == 0) {
                setState(0);
            }
            // Dragging while pressed or held stays held inside the bounds widened by 24; leaving
            // them cancels the press without a release.
            int touchState = (!active || this.status == 3) ? 0 : TouchQueue.getState();
            if (touchState == 2 && (this.status == 1 || this.status == 2)) {
                if (!hitTest(true)) {
                    this.status = 0;
                    TouchQueue.reset();
                    reset();
                } else {
                    this.status = 2;
                }
            }
            return consumeStatus();
        }
        // A press inside both the clip rect and the exact bounds takes focus and clears the
        // registered pickables.
        if (TouchQueue.getState() == 1 && hitTest(false)) {
            setStatus(1);
            focused = this;
            Pickable.clearPickables();
        }
        return consumeStatus();
    }

    public int[] getBounds() {
        return this.bounds;
    }

    public void setArgs(ObjVector args) {
        if (this.animation != null) {
            this.animation.args = args;
        }
    }

    public final void setState(int state) {
        int mapped = this.stateMap[state];
        if (this.currentState == mapped) {
            return;
        }
        this.currentState = mapped;
        if (this.animation == null) {
            return;
        }
        this.animation.setFrame(mapped);
        // Returning to idle after the first change seeks to duration - 1, so the idle frame shows
        // its end instead of replaying.
        if (state == 0 && !this.firstFrame) {
            this.animation.setElapsed(this.animation.duration - 1);
        }
        this.firstFrame = false;
    }

    public void draw(AdaEGL20 gl, float x, float y) {
        if (this.status == 3) {
            this.status = 0;
        }

        boolean transformed = x != 0.0f || y != 0.0f;
        if (transformed) {
            gl.pushMatrix();
            gl.translate(x, y, 0.0f);
        }
        this.viewModel.fromMatrix(gl.getViewModelMatrix());
        // The clip rect is copied element by element into the four-slot savedFloats for hitTest.
        float[] clipRect = RenderController.getClipRect();
        for (int i = 0; i < clipRect.length; i++) {
            this.savedFloats[i] = clipRect[i];
        }
        if (this.animation != null) {
            FrameAnimation effect = this.animation;
            effect.render(gl, effect.frame, effect.elapsed, 0, 0);
            this.animation.update();
        }
        if (transformed) {
            gl.popMatrix();
        }
    }

    public final boolean hitTest(boolean forPress) {
        float touchX = TouchQueue.getLastX();
        float touchY = TouchQueue.getLastY();

        if (!forPress) {
            float width = this.savedFloats[2];
            float height = this.savedFloats[3];
            // The clip rect check applies only to a new press, and only when the rect has a
            // positive size.
            if (width > 0.0f && height > 0.0f
                    && (touchX < this.savedFloats[0] || touchX > this.savedFloats[0] + width
                    || touchY < this.savedFloats[1] || touchY > this.savedFloats[1] + height)) {
                return false;
            }
        }

        float localX;
        float localY;
        // Any rotation or shear term forces a full matrix inversion; otherwise scale and
        // translation are undone directly. Example: m00 2, m03 100 and touch x 300 give local x
        // 100.
        if (this.viewModel.m01 != 0.0f || this.viewModel.m10 != 0.0f
                || this.viewModel.m12 != 0.0f || this.viewModel.m21 != 0.0f) {
            scratchMatrix.fromMatrix(this.viewModel);
            scratchMatrix.invert();
            scratchMatrix.transform(scratchPos.set(touchX, touchY, 0.0f));
            localX = scratchPos.x;
            localY = scratchPos.y;
        } else {
            localX = touchX / this.viewModel.m00 - this.viewModel.m03 / this.viewModel.m00;
            localY = touchY / this.viewModel.m11 - this.viewModel.m13 / this.viewModel.m11;
        }

        // Drags get a 24-unit margin on each side, and comparisons are strict, so points on the
        // edge miss. Example: with bounds (0,0,100,50), x 120 passes while dragging but fails on a
        // press.
        int extraX = forPress ? 24 : 0;
        int extraY = forPress ? 24 : 0;
        return localX > this.bounds[0] - extraX
                && localX < this.bounds[0] + this.bounds[2] + extraX
                && localY > this.bounds[1] - extraY
                && localY < this.bounds[1] + this.bounds[3] + extraY;
    }

    // Releasing while pressed switches to the release state (3) first.
    public final void setStatus(int status) {
        if (status == 0 && (this.status == 1 || this.status == 2)) {
            setState(3);
            this.status = 3;
            return;
        }
        setState(status);
        this.status = status;
    }
}
