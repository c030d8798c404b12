/*
 * Plays clips from the ResourceModule named by scriptName, swapping in other modules by view depth
 * through distance keys. setFrame and transitionTo read clip length and looping from the module's
 * Skeleton and turn them into a duration of 100 per clip frame. update advances elapsed and counts
 * down any transition. render hands RenderController the previous and current frame and elapsed
 * plus the percentage of transition left, and drawEffect chooses positioned, transformed or
 * translated drawing.
 */
package engine7.extend;

import engine7.adapter.AdaEGL20;
import engine7.common.NumVector;
import engine7.common.ObjVector;
import engine7.engine.GsManager;
import engine7.engine.RenderController;
import engine7.engine.ResourceModule;
import engine7.engine.ScriptVm;
import engine7.engine.detail.ScriptObj;
import engine7.engine.detail.Skeleton;
import engine7.ext.Matrix;

public class DistanceEffect extends BaseEffect {
    public DistanceKey[] keys;
    public String scriptName;
    public int remaining;
    public int lastFrame;
    public int lastElapsed;
    public int totalLength;
    
    public class DistanceKey {
        public float distance;
        public String effectName;
    }

    /**
     * scriptName is set first because setFrame loads the module through it; a negative frame is
     * only stored, skipping the clip lookup.
     */
    public DistanceEffect(String name, int frame) {
        this.scriptName = name;
        if (frame < 0) {
            super.setFrame(frame);
        } else {
            this.setFrame(frame);
        }
    }

    @Override
    public void appendGeometry(NumVector buffer, int offset, int count) {
        this.resolveEffect().appendGeometry(buffer, offset, count);
    }

    /**
     * args alternates distance number and effect name; an odd trailing element is dropped, so 5
     * args give 2 keys. selectEffect expects ascending distances.
     */
    public void setKeys(ObjVector args) {
        this.keys = new DistanceKey[args.size() / 2];
        for (int i = 0; i < this.keys.length; ++i) {
            DistanceKey key = new DistanceKey();
            key.distance = ((ScriptObj) args.get(i * 2)).getNum();
            key.effectName = ((ScriptObj) args.get(i * 2 + 1)).getStr();
            keys[i] = key;
        }
    }

    @Override
    public boolean update() {
        this.finished = false;
        int dt = GsManager.getDeltaTime();
        this.elapsed += dt;
        // A looping clip restarts at 0 without carrying the overshoot, but only when duration
        // exceeds 100; a non-looping clip clamps at duration and reports finished on every later
        // update.
        if (this.elapsed >= this.duration) {
            if (this.looping) {
                if (this.duration > 100) {
                    this.elapsed = 0;
                }
            } else {
                this.elapsed = this.duration;
                this.finished = true;
            }
        }
        // remaining can drop below zero; getProgress treats that as 0.
        if (this.remaining > 0) {
            this.remaining -= dt;
        }
        return this.finished;
    }

    /**
     * Percent of the transition still to run: totalLength 500 with remaining 250 gives 50.
     * remaining is only positive after transitionTo set totalLength to that same positive value,
     * so the division never meets zero.
     */
    public final int getProgress() {
        if (this.remaining <= 0) {
            return 0;
        }
        return this.remaining * 100 / this.totalLength;
    }

    public ResourceModule resolveEffect() {
        return ResourceModule.load(this.scriptName);
    }

    @Override
    public void appendGeometryEx(NumVector buffer, int offset, int count, boolean replace) {
        this.resolveEffect().appendGeometryEx(buffer, offset, count, replace);
    }

    public ResourceModule selectEffect(AdaEGL20 egl, float x, float y, float z) {
        if (this.keys != null) {
            Matrix m = egl.getViewModelMatrix();
            // Negated third row of the view-model matrix applied to (x, y, z, 1), giving
            // view-space depth. Keys are tried from the last down: with keys 100 "a" and 300 "b",
            // depth 250 picks "a" and depth 50 falls back to scriptName.
            float dist = -(m.m20 * x + m.m21 * y + m.m22 * z + m.m23);
            for (int i = keys.length - 1; i >= 0; --i) {
                if (this.keys[i].distance < dist) {
                    return ResourceModule.load(this.keys[i].effectName);
                }
            }
        }
        return ResourceModule.load(this.scriptName);
    }

    @Override
    public void setFrame(int frame) {
        super.setFrame(frame);
        ResourceModule module = this.resolveEffect();
        Skeleton skeleton = module.getLayout();
        // Non-looping clips lose 100 so elapsed clamps at the start of the last step: a 5-frame
        // clip gives 400, hundreds count 4.
        this.duration = skeleton.getClipLength(frame) * 100;
        this.looping = skeleton.isLooping(frame);
        if (!this.looping) {
            this.duration -= 100;
        }
        this.remaining = 0;
        this.elapsed = 0;
    }

    public void drawEffect(AdaEGL20 egl, int x, int y, int x2, int y2, int scale, int posX, int posY, int posZ) {
        float fx = posX;
        float fy = posY;
        float fz = posZ;
        ResourceModule resMod = this.selectEffect(egl, fx, fy, fz);
        Skeleton skeleton = resMod.getLayout();
        // Without a layout the module is drawn at the position only, ignoring visible and scale.
        if (skeleton == null) {
            resMod.drawPositioned(egl, fx, fy, fz, this.args);
            return;
        }
        if (this.visible) {
            skeleton.applyShortBlock(x2, y2);
        }
        // scale is a percentage, so 150 draws at 1.5.
        if (scale > 0) {
            resMod.drawTransformed(egl, x, y, x2, y2, scale / 100.0f, posX, posY, posZ, this.args);
        } else {
            resMod.drawTranslated(egl, x2, y2, fx, fy, fz, this.args);
        }
    }

    @Override
    public void render(ScriptVm vm, int x, int y, int z) {
        RenderController.emitDistanceEffect(this, this.lastFrame, this.lastElapsed, this.frame, this.elapsed, this.getProgress(), x, y, z);
    }

    @Override
    public void transitionTo(int frame, int count) {
        this.totalLength = count * 100;
        // The outgoing frame and elapsed are kept for render to blend from; count is in clip
        // frames of 100 elapsed each.
        this.lastFrame = this.frame;
        this.lastElapsed = this.elapsed;
        this.remaining = this.totalLength;
        // frame is set directly because setFrame would reset remaining to 0.
        this.frame = frame;
        Skeleton skeleton = this.resolveEffect().getLayout();
        this.duration = skeleton.getClipLength(frame) * 100;
        this.looping = skeleton.isLooping(frame);
        if (!this.looping) {
            this.duration -= 100;
        }
        this.elapsed = 0;
    }

    @Override
    public void setElapsed(int elapsed) {
        super.setElapsed(elapsed);
        // Looping clips longer than 100 wrap: duration 400 and elapsed 950 give 150; other values
        // are kept as given, without clamping.
        if (elapsed >= this.duration && this.looping) {
            if (this.duration > 100) {
                this.elapsed %= this.duration;
            }
        }
    }
}
