/*
 * Plays one frame of a named Animation resource over time. setFrame loads the frame's duration and
 * loop flag and marks the effect dirty, and update advances elapsed by the frame delta.
 * render(ScriptVm) hands the effect to RenderController and records the host that
 * render(AdaEGL20,...) makes current before it preloads, plays sound and draws. The resource is
 * looked up by name on every player() call.
 */
package engine7.extend;

import engine7.adapter.AdaEGL20;
import engine7.common.NumVector;
import engine7.engine.Animation;
import engine7.engine.GsManager;
import engine7.engine.RenderController;
import engine7.engine.ScriptVm;

/**
 * Frame animation wrapper around an Animation resource.
 */
public class FrameAnimation extends BaseEffect {
    public boolean dirty;
    public String resourceName;

    public FrameAnimation(String resourceName, int frame) {
        this.resourceName = resourceName;
        // A negative frame skips setFrame, leaving duration and dirty at their defaults; Widget
        // follows with setFrame(0).
        if (frame < 0) {
            this.frame = frame;
        } else {
            this.setFrame(frame);
        }
    }

    @Override
    public void appendGeometry(NumVector vector, int frame, int elapsed) {
        player().applyVectorCurve(vector, frame, elapsed);
    }

    @Override
    public void setFrame(int frame) {
        super.setFrame(frame);
        dirty = true;
        Animation animation = player();
        // The resource duration is in units of 100, and looping frames drop one unit. Example: 5
        // gives 500, or 400 when looping.
        duration = 100 * animation.getDuration(frame);
        looping = animation.isLooped(frame);
        if (looping && duration > 100) {
            duration -= 100;
        }
        elapsed = 0;
    }

    @Override
    public boolean update() {
        finished = false;
        elapsed += GsManager.getDeltaTime();
        // Looping frames longer than 100 restart at 0 and drop any overshoot. Shorter looping
        // frames keep counting and never finish. A non-looping frame reports finished on every
        // call past its end.
        if (elapsed >= duration) {
            if (looping) {
                if (duration > 100) {
                    elapsed = 0;
                }
            } else {
                finished = true;
            }
        }
        return finished;
    }

    public Animation player() {
        return Animation.get(resourceName);
    }

    @Override
    public void appendGeometryEx(NumVector vector, int frame, int flip, boolean applyKeyframes) {
        player().playTransform(vector, frame, flip, applyKeyframes);
    }

    public void render(AdaEGL20 gl, int baseFrame, int phaseFrame, int alphaRaw, int alpha) {
        Animation player = player();
        // setFrame sets dirty, so preload runs once after each frame change and before the first
        // drawAt.
        if (dirty) {
            player.preload(gl, baseFrame, this.args);
            dirty = false;
        }
        if (visible) {
            player.playSound(baseFrame, phaseFrame);
        }
        RenderController.setCurrentObjIfSet(host);
        player.drawAt(gl, baseFrame, phaseFrame, alphaRaw, alpha, this.args);
    }

    @Override
    public void render(ScriptVm painter, int frame, int flip, int applyKeyframes) {
        RenderController.emitFrameAnimation(this, this.frame, this.elapsed, frame, flip);
        if (RenderController.isScriptActive()) {
            host = null;
        } else {
            host = painter;
        }
    }

    @Override
    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
        // Example: a looping duration of 400 with elapsed 950 wraps to 150.
        if (this.elapsed >= duration && looping && duration > 100) {
            this.elapsed = this.elapsed % duration;
        }
    }
}
