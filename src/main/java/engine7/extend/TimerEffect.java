/*
 * Particle effect driven by a running timer: update adds each frame's delta time to timer, and
 * render builds a ParticleSystem from stamp and delay and emits it with timer. update always
 * returns false, so the effect never reports itself finished.
 */
package engine7.extend;

import engine7.engine.GsManager;
import engine7.engine.ParticleSystem;
import engine7.engine.RenderController;
import engine7.engine.ScriptVm;

public class TimerEffect extends BaseEffect {
    public int timer;
    public int delay;
    public String stamp;

    public TimerEffect(String str) {
        // Drops the last three characters of str and parses the rest, e.g. "250abc" gives 250; a
        // non-numeric remainder throws NumberFormatException.
        this.delay = Integer.parseInt(str.substring(0, str.length() - 3));
        this.stamp = String.valueOf(System.nanoTime());
    }

    @Override
    public void render(ScriptVm vm, int x, int y, int z) {
        RenderController.emitParticles(this.buildEffect(), this.timer, x, y, z);
    }

    @Override
    public boolean update() {
        this.timer += GsManager.getDeltaTime();
        return false;
    }

    public ParticleSystem buildEffect() {
        // Scope and value are pushed before create and popped in reverse order right after.
        ParticleSystem.pushScope(this.stamp, 0, 0);
        ParticleSystem.pushValue(this.delay);
        ParticleSystem particleSystem = ParticleSystem.create();
        ParticleSystem.popValue();
        ParticleSystem.popScope();
        return particleSystem;
    }
}
