/*
 * Plays one frame of a named Composite resource over time. setFrame loads the loop length and loop
 * flag and marks the effect dirty, and update advances elapsed. render(ScriptVm) hands the effect
 * to RenderController and records the host. render(AdaEGL20,...) preloads once after a change,
 * applies the track when visible and draws at a world position. Camera.applyTo reads this effect's
 * frame and elapsed to pose a camera.
 */
package engine7.extend;

import engine7.adapter.AdaEGL20;
import engine7.common.NumVector;
import engine7.engine.Composite;
import engine7.engine.GsManager;
import engine7.engine.RenderController;
import engine7.engine.ScriptVm;

/**
 * Frame animation wrapper around a Composite resource.
 */
public class SpriteAnimation extends BaseEffect {
    public boolean dirty;
    public String resourceName;

    public SpriteAnimation(String resourceName, int frame) {
        this.resourceName = resourceName;
        // A negative frame keeps duration and dirty at their defaults until setFrame is called.
        if (frame < 0) {
            this.frame = frame;
        } else {
            this.setFrame(frame);
        }
    }

    @Override
    public void appendGeometry(NumVector vector, int frame, int elapsed) {
        player().sampleScale(vector, frame, elapsed);
    }

    @Override
    public void setFrame(int frame) {
        super.setFrame(frame);
        dirty = true;
        Composite composite = player();
        // The loop length is in units of 100, minus one unit for looping frames. Example: 3 gives
        // 300, or 200 when looping.
        duration = 100 * composite.getLoopLength(frame);
        looping = composite.isLooping(frame);
        if (looping && duration > 100) {
            duration -= 100;
        }
        elapsed = 0;
    }

    @Override
    public boolean update() {
        finished = false;
        elapsed += GsManager.getDeltaTime();
        // A looping frame over 100 restarts at 0, a shorter looping one never finishes, and a
        // non-looping one reports finished on each call past its end.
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

    public Composite player() {
        return Composite.obtain(resourceName);
    }

    @Override
    public void appendGeometryEx(NumVector vector, int frame, int flip, boolean applyKeyframes) {
        player().sampleTrack(vector, frame, flip, applyKeyframes);
    }

    public void render(AdaEGL20 gl, int baseFrame, int phaseFrame, int worldX, int worldY, int worldZ) {
        Composite player = player();
        // setFrame sets dirty, so preload runs once per frame change before drawing at the given
        // world position.
        if (dirty) {
            player.preload(gl, baseFrame, this.args);
            dirty = false;
        }
        if (visible) {
            player.applyTrack(baseFrame, phaseFrame);
        }
        RenderController.setCurrentObjIfSet(host);
        player.drawAt(gl, baseFrame, phaseFrame, worldX, worldY, worldZ, this.args);
    }

    @Override
    public void render(ScriptVm painter, int frame, int flip, int applyKeyframes) {
        RenderController.emitSpriteAnimation(this, this.frame, this.elapsed, frame, flip, applyKeyframes);
        if (RenderController.isScriptActive()) {
            host = null;
        } else {
            host = painter;
        }
    }

    @Override
    public void setElapsed(int elapsed) {
        super.setElapsed(elapsed);
        // The check uses the argument, while the modulo applies to whatever super.setElapsed
        // stored.
        if (elapsed >= duration && looping && duration > 100) {
            this.elapsed %= duration;
        }
    }
}
