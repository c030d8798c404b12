/*
 * Loads particle effects from ".pe" resources, keeps one instance per scope-stack key in a memory
 * cache, and draws the particles alive at a given tick as quads in batches of 56. Callers build a
 * key on the static template with pushScope and pushValue, call create(), which goes through
 * acquire and the cache, and pop the key afterwards. The constructor precomputes every particle's
 * spawn schedule and motion into a flat array of 24 floats per particle. Each frame, renderBatches
 * picks the particles whose age falls inside their visible window, buildBatches and
 * writeParticleVertices pack 8 floats per particle into GlyphBounds batches, and the current
 * shader draws them over two quad VBOs uploaded once. The scratch vectors, batchIndices and
 * batches are static and shared by all instances and by ParticleConfig, so these calls must not
 * interleave.
 */
package engine7.engine;

import android.opengl.GLES20;
import engine7.adapter.AdaEGL20;
import engine7.adapter.AdaFont;
import engine7.adapter.AdaResource;
import engine7.common.AppInfo;
import engine7.common.ObjVector;
import engine7.engine.detail.Cacheable;
import engine7.engine.detail.GlyphBounds;
import engine7.engine.detail.MemoryCache;
import engine7.engine.detail.RenderState;
import engine7.engine.detail.ScopeStack;
import engine7.engine.detail.VideoMemory;
import engine7.ext.Matrix;
import engine7.ext.Vector3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Cacheable lets particleCache size it via getSize, test it via isEvictable and free it via
 * release.
 */
public class ParticleSystem implements Cacheable {
    /**
     * Seconds per frame, fixed when the class loads; FramesPerSecond 30 gives about 0.0333.
     */
    public static final float frameTime = 1.0f / GsConfig.getNumber("FramesPerSecond");

    // 56 quads per batch: 6 vertices of 3 floats for positions, 6 vertices of 2 floats for texture coordinates
    public static ByteBuffer positionBuffer = AdaFont.allocateNative(56 * 18 * 4);
    /**
     * Sized exactly for 56 quads: 56 × 12 floats × 4 bytes = 2688 bytes, as the position buffer
     * holds 56 × 18 × 4 = 4032.
     */
    public static ByteBuffer texCoordBuffer = AdaFont.allocateNative(56 * 12 * 4);
    public static MemoryCache particleCache = new MemoryCache(0x40000, 0x80000);
    /**
     * int[] pairs of VBO ids queued by release() and deleted later by deleteBuffers, which needs
     * the GL context.
     */
    public static ObjVector pendingBuffers = new ObjVector();
    /**
     * GlyphBounds of the current draw, refilled by buildBatches on each call.
     */
    public static ObjVector batches = new ObjVector();
    // Pairs of (particle offset, particle age) of the particles visible in the current frame
    public static float[] batchIndices = new float[1024];
    /**
     * Key under construction for create(), changed by the static push and pop helpers.
     */
    public static ScopeStack template = new ScopeStack();
    /**
     * Scratch shared by every instance and by ParticleConfig: renderBatches loads tmpMatrix before
     * updateParticle reads it, and randomizeEmission fills tmpPosition and tmpDirection right
     * before initParticle copies them.
     */
    public static Matrix tmpMatrix = new Matrix();
    public static Vector3 tmpPosition = new Vector3();
    public static Vector3 tmpDirection = new Vector3();
    public static Vector3 tmpOffset = new Vector3();

    static {
        // Registers the cache once, when the class loads.
        MemoryManager.register(particleCache);
    }

    /**
     * Key this system was built from; equals compares against it.
     */
    public ScopeStack source;
    /**
     * Frame count at the latest acquire; isEvictable compares it with the current frame.
     */
    public int lastUsedFrame;
    /**
     * Byte counts reserved in the constructor and passed back in release; vertexBytes is also the
     * size reported to the cache.
     */
    public int vertexBytes;
    public int indexBytes;
    // Each particle occupies 24 consecutive floats
    public float[] particles;
    public ParticleConfig config;
    /**
     * Emitter vectors exist only when followEmitter is 1 and are touched only under that flag.
     */
    public Vector3 emitterPosition;
    public Vector3 emitterDelta;
    /**
     * Holds the previous emitter position until renderBatches reuses it as scratch for each
     * particle's offset.
     */
    public Vector3 emitterPrevPosition;
    public static Random random = new Random();
    /**
     * 0 until uploadBuffers runs; buildBatches takes 0 to mean not yet uploaded.
     */
    public int positionVbo;
    public int texCoordVbo;
    
    /**
     * Clearing before deleting means any ids that release() queues during the clear are deleted
     * here too; needs a current GL context.
     */
    public static void releaseAll(AdaEGL20 gl) {
        particleCache.clear();
        deleteBuffers(gl);
    }

    public static void deleteBuffers(AdaEGL20 gl) {
        int i;
        for (i = 0; i < pendingBuffers.size(); ++i) {
            int[] buffers = (int[]) pendingBuffers.get(i);
            // Each entry is a position and texCoord id pair; an id still 0 because the system
            // never drew is ignored by glDeleteBuffers.
            gl.glDeleteBuffers(buffers.length, buffers, 0);
        }
        pendingBuffers.clear();
    }

    /**
     * Accessors through which ParticleConfig reaches the shared generator and scratch objects.
     */
    public static Random random() {
        return random;
    }

    public static Vector3 tmpDirection() {
        return tmpDirection;
    }

    public static Vector3 tmpPosition() {
        return tmpPosition;
    }

    public static Vector3 tmpOffset() {
        return tmpOffset;
    }

    public static Matrix tmpMatrix() {
        return tmpMatrix;
    }

    /**
     * Drops cached systems; their queued VBO ids stay in pendingBuffers until deleteBuffers runs.
     */
    public static void flushCache() {
        particleCache.clear();
    }
    
    /**
     * Returns the system for the template's current contents; push the key first and pop it
     * afterwards.
     */
    public static ParticleSystem create() {
        return ParticleSystem.acquire(template);
    }

    public static void popValue() {
        template.popValue();
    }

    public static void popScope() {
        template.popScope();
    }

    public static void pushScope(String name, int start, int jumper) {
        template.pushScope(name, start, jumper);
    }

    public static void pushValue(int value) {
        template.pushValue(value);
    }

    /**
     * Reads the effect named by the top of the stack, then precomputes every particle.
     */
    public ParticleSystem(ScopeStack stack) {
        String resourcePath = AppInfo.resourceName(stack.stack.peek(), ".pe");
        // The stream is closed also when parsing fails.
        try (DataInputStream inputStream = new DataInputStream(
                    new BufferedInputStream(AdaResource.getResourceContent(resourcePath)))) {
            MemoryManager.ensureFree(32 * 1024);
            int version = inputStream.readInt();
            // Only format 100 is read; this exception is caught below and rethrown like any other
            // failure.
            if (version != 100) {
                throw new RuntimeException("Particle version error " + stack);
            }
            // Consumes the rest of the stream in ParticleConfig's fixed field order.
            config = new ParticleConfig(inputStream);
            if (config.followEmitter == 1) {
                emitterPosition = new Vector3();
                emitterDelta = new Vector3();
                emitterPrevPosition = new Vector3();
            }
            int particleCount;
            // lifeMin and lifeVariance act as a spawn-rate range, and the array fits the highest
            // rate over duration: lifeMin 10, lifeVariance 2, duration 3 give 36 slots, and with
            // every gap at least 1/12 no more than 36 particles start within 3.
            particleCount = (int) ((config.lifeMin + config.lifeVariance) * config.duration);
            particles = new float[24 * particleCount];

            // Stretches each period; when duration - spawnCenter - spawnSpread is not negative,
            // slot 13 equals totalTime: duration 3, center 1, spread 0.5, totalTime 5 give phase
            // 3.5 and period 1.5 + 3.5 = 5.
            float phase = Math.max(config.duration - config.spawnCenter - config.spawnSpread, 0.0f)
                    + config.totalTime - config.duration;

            float currentTime = 0.0f;
            for (int i = 0; i < particleCount; ++i) {
                // Gap until the next start: the reciprocal of a rate drawn from lifeMin ±
                // lifeVariance.
                float lifetime = 1.0f / (config.lifeMin - config.lifeVariance + random.nextFloat() * config.lifeVariance * 2);
                int particleIndex = i * 24;

                // Visible window drawn from spawnCenter ± spawnSpread; initParticle also spreads
                // its start-to-end changes over it.
                float spawnInterval = config.spawnCenter - config.spawnSpread 
                        + random.nextFloat() * 2 * config.spawnSpread;
                particles[particleIndex + 13] = config.spawnCenter + config.spawnSpread + phase;
                particles[particleIndex + 14] = currentTime;
                particles[particleIndex + 15] = spawnInterval;
                particles[particleIndex + 16] = 0.0f;
                particles[particleIndex + 17] = 0.0f;
                // Runs after slot 15 is written, because initParticle divides by it.
                config.initParticle(particles, particleIndex);
                currentTime += lifetime;

                // Stops once start times pass duration; slots not reached stay all zero, and their
                // zero period makes the age in renderBatches NaN, so they are never drawn.
                if (currentTime > config.duration) {
                    break;
                }
            }
            // Fixed amounts, independent of the particle count.
            vertexBytes = 8192;
            indexBytes = 7168;
            inputStream.close();
            source = stack;
            MemoryManager.reserve(vertexBytes);
            VideoMemory.reserve(indexBytes);
        } catch (Exception ex) {
            // Every failure, a bad version included, ends as ErrorCodeException code 1 after the
            // trace is printed.
            ex.printStackTrace(System.out);
            throw new ErrorCodeException(1, "Don't load partcile " + resourcePath);
        }
    }

    /**
     * Pushes a translation only for a nonzero offset and pops it on the same condition, so the
     * matrix stack stays balanced.
     */
    public void render(AdaEGL20 gl, int frame, float x, float y, float z) {
        boolean transform = (x != 0 || y != 0 || z != 0);
        if (transform) {
            gl.pushMatrix();
            gl.translate(x, y, z);
        }
        // In the opaque pass the draw is deferred to RenderController with this frame; otherwise
        // it happens now.
        if (RenderController.isOpaquePass()) {
            RenderController.queueParticles(gl, this, frame);
        } else {
            renderBatches(gl, frame);
        }
        if (transform) {
            gl.popMatrix();
        }
    }

    /**
     * Selects the particles visible at the tick, re-anchors them to a moving emitter if
     * configured, then packs and draws them.
     */
    public void renderBatches(AdaEGL20 gl, int tick) {
        final float currentOpacity = gl.getColor()[3];
        // Nearly transparent draws return before any state change, so the push/pop and blend pairs
        // below stay balanced; emitter tracking also skips this frame.
        if (currentOpacity < 0.01f) {
            return;
        }
        
        int batchCount = 0;
        final Matrix viewMatrix = gl.getViewModelMatrix();
        // Length of the (m01, m11, m21) column, used as a uniform scale for sizes and velocities;
        // an unscaled matrix gives 1.
        final float scaleFactor = (float) Math.sqrt(viewMatrix.m01 * viewMatrix.m01 + viewMatrix.m11 * viewMatrix.m11 + viewMatrix.m21 * viewMatrix.m21);
        // Particles are placed in world space: tmpMatrix takes the model matrix for
        // updateParticle, and the GL matrix stays identity until the end.
        if (config.followEmitter == 1) {
            tmpMatrix.fromMatrix(gl.getModelMatrix());
            // Tick 0 starts tracking with zero movement; later ticks store how far the emitter's
            // origin moved since the previous call.
            if (tick == 0) {
                emitterPosition = tmpMatrix.transform(emitterPosition.set(0.0f, 0.0f, 0.0f));
                emitterDelta.set(0.0f, 0.0f, 0.0f);
            } else {
                emitterPrevPosition.set(emitterPosition);
                emitterPosition = tmpMatrix.transform(emitterPosition.set(0.0f, 0.0f, 0.0f));
                emitterDelta.set(emitterPosition).sub(emitterPrevPosition);
            }
            gl.pushMatrix();
            gl.loadIdentity();
        }
        // Turns additive blending on only if the config asks and it is off, so only a state this
        // call changed is reverted.
        boolean additiveBlend = !gl.isAddBlend() && config.addBlendFlag == 1;
        if (additiveBlend) {
            gl.setAddBlend(true);
        }
        // Seconds into the effect: at 30 frames per second, tick 3000 gives 3000 × 0.01 / 30 =
        // 1.0, minus startOffset.
        float currentTime = tick * 0.01f * frameTime - config.startOffset;
        float inverseFrameTime = 1.0f / frameTime;
        for (int particleIndex = 0; particleIndex < particles.length; particleIndex += 24) {
            float startTime = particles[particleIndex + 14];
            if (currentTime < startTime) {
                continue;
            }
            // Age inside the current period; start 0.5, period 5 and time 7 give 1.5. The dividend
            // is never negative here, so the result lies in [0, period).
            float indexOffset = (currentTime - startTime) % particles[particleIndex + 13];
            // Draws only while the age is inside the visible window; the test also rejects NaN
            // from a zero period.
            if (!(indexOffset >= 0 && indexOffset <= particles[particleIndex + 15])) {
                continue;
            }
            // A following emitter re-anchors a particle once per cycle: when its age is within one
            // frame, meaning it just restarted, or when it was never updated.
            if (config.followEmitter == 1 && (indexOffset <= frameTime || particles[particleIndex + 16] == 0)) {
                // The offset is the emitter's movement times the particle's age in frames, at most
                // 1 after a restart, so a particle born mid-frame sits back along the emitter's
                // path; emitterPrevPosition is free scratch here because the next call resets it
                // first.
                config.updateParticle(particles, particleIndex, scaleFactor, emitterPrevPosition.set(emitterDelta).mult(indexOffset * inverseFrameTime));
                particles[particleIndex + 16] = 1;
            }
            // Stores the particle's float offset and age; writeParticleVertices reads the pairs
            // back.
            batchIndices[batchCount++] = particleIndex;
            batchIndices[batchCount++] = indexOffset;
        }
        // Nothing is packed or drawn when no particle is visible or drawing is disabled, but the
        // restores below still run.
        if (batchCount > 0 && !RenderState.isDrawingDisabled()) {
            boolean alphaFlag = buildBatches(gl, batchCount, scaleFactor, currentOpacity);
            ShaderRegistry.getCurrent().drawBatches(gl, batches, config.renderMode, alphaFlag);
        }
        if (additiveBlend) {
            gl.setAddBlend(false);
        }
        if (config.followEmitter == 1) {
            gl.popMatrix();
        }
    }

    @Override
    public int getSize() {
        return vertexBytes;
    }
    
    @Override
    public boolean isEvictable() {
        // Evictable only when not acquired during the current frame.
        return lastUsedFrame < GsManager.getFrameCount();
    }

    /**
     * Returns the cached system or loads one; each call stamps the current frame so the entry
     * isn't evicted while in use this frame.
     */
    public static ParticleSystem acquire(ScopeStack stack) {
        ParticleSystem system = (ParticleSystem) particleCache.get(stack);
        if (system == null) {
            // Builds from stack.copy(), not the caller's stack, which for create() is the shared
            // template that later pushes and pops change.
            system = new ParticleSystem(stack.copy());
            system.lastUsedFrame = GsManager.getFrameCount();
            particleCache.put(system);
        } else {
            system.lastUsedFrame = GsManager.getFrameCount();
        }
        return system;
    }
    
    @Override
    public void release() {
        // The null check makes a repeated release queue the VBO ids only once; they are deleted
        // later by deleteBuffers.
        if (particles != null) {
            pendingBuffers.appendLast(new int[] { positionVbo, texCoordVbo });
            particles = null;
        }
        // Passes back the constructor's byte counts, then zeroes them so a second release passes 0
        // and getSize reports 0.
        MemoryManager.addUsage(vertexBytes);
        VideoMemory.freeBytes(indexBytes);
        vertexBytes = 0;
        indexBytes = 0;
    }
    
    /**
     * Packs the visible pairs into batches of up to 56 particles and gives each the textures and
     * shared VBO ids; returns true when the font has a second texture.
     */
    public final boolean buildBatches(AdaEGL20 gl, int count, float scaleFactor, float alpha) {
        batches.clear();
        GlyphBounds batch = null;
        boolean alphaFlag = false;
        int vertexIndex = 0;
        int inBatch = 0;
        // count is in floats, two per particle, so i steps by 2.
        for (int i = 0; i < count; i += 2) {
            if (batch == null) {
                batch = AppInfo.obtainGlyphBounds();
                batches.append(batch);
            }
            vertexIndex = writeParticleVertices(batch.particleData, vertexIndex, i, scaleFactor, alpha);
            inBatch++;
            // A batch closes at 56 particles or at the last pair: 60 visible particles, count 120,
            // give batches of 56 and 4.
            if (inBatch == 56 || i == count - 2) {
                batch.particleCount = inBatch;
                batch = null;
                vertexIndex = 0;
                inBatch = 0;
            }
        }
        TextureFont font = TextureFont.loadCached(config.textureName);
        int firstTextureId = font.getFirstTexture(gl);
        int secondTextureId = font.getSecondTexture(gl);
        // The quad VBOs are built once, on the first draw with visible particles, and shared by
        // every batch after that.
        if (positionVbo == 0) {
            uploadBuffers(gl);
        }
        for (int j = 0; j < batches.size(); ++j) {
            GlyphBounds bounds = (GlyphBounds) batches.get(j);
            bounds.texture = firstTextureId;
            bounds.secondTexture = secondTextureId;
            bounds.positionBuffer = positionVbo;
            bounds.texCoordBuffer = texCoordVbo;
        }
        if (secondTextureId > 0) {
            alphaFlag = true;
        }
        return alphaFlag;
    }

    /**
     * Writes 8 floats for the pair at batchIndices[index] and returns vertexIndex + 8; each value
     * is linear in the age t, start plus rate × t.
     */
    public final int writeParticleVertices(float[] vertexArray, int vertexIndex, int index, float scaleFactor, float alpha) {
        int particleIndex = (int) batchIndices[index];
        float t = batchIndices[index + 1];
        // Size scales with the view matrix, opacity with the current color's alpha.
        float sizeX = (particles[particleIndex + 20] + particles[particleIndex + 21] * t) * scaleFactor;
        float opacity = (particles[particleIndex + 22] + particles[particleIndex + 23] * t) * alpha;
        // Position moves along the drawn velocity: start x 0, velocity x 2 and t 0.5 give 1.
        vertexArray[vertexIndex] = particles[particleIndex + 3] + particles[particleIndex + 10] * t;
        vertexArray[vertexIndex + 1] = particles[particleIndex + 4] + particles[particleIndex + 11] * t;
        vertexArray[vertexIndex + 2] = particles[particleIndex + 5] + particles[particleIndex + 12] * t;
        int colorOffset = vertexIndex + 3;
        int nextOffset;
        // Mode 0 writes position, 1, slot-18 value, size, opacity, 0; other modes write position,
        // size, velocity, opacity.
        if (config.renderMode == 0) {
            vertexArray[colorOffset] = 1.0f;
            vertexArray[vertexIndex + 4] = particles[particleIndex + 18] + particles[particleIndex + 19] * t;
            vertexArray[vertexIndex + 5] = sizeX;
            vertexArray[vertexIndex + 6] = opacity;
            nextOffset = vertexIndex + 8;
            vertexArray[vertexIndex + 7] = 0.0f;
        } else {
            vertexArray[colorOffset] = sizeX;
            vertexArray[vertexIndex + 4] = particles[particleIndex + 10];
            vertexArray[vertexIndex + 5] = particles[particleIndex + 11];
            vertexArray[vertexIndex + 6] = particles[particleIndex + 12];
            nextOffset = vertexIndex + 8;
            vertexArray[vertexIndex + 7] = opacity;
        }
        return nextOffset;
    }

    @Override
    public boolean equals(Object other) {
        // Compares the source stack with the argument, which lets a cache lookup compare a system
        // with a ScopeStack key.
        return source.equals(other);
    }
    
    /**
     * Fills 56 identical quads, two triangles each, with the font rectangle's texture coordinates,
     * and uploads both buffers as VBOs.
     */
    public final void uploadBuffers(AdaEGL20 gl) {
        TextureFont font = TextureFont.loadCached(config.textureName);
        float width = font.getRectWidth(config.layerIndex);
        float height = font.getRectHeight(config.layerIndex);
        float rectX = font.getRectX(config.layerIndex);
        float rectY = font.getRectY(config.layerIndex);
        float textureWidth = font.getWidth();
        float textureHeight = font.getHeight();
        // The quad spans alignX by alignY from an offset chosen by alignMode; y is negated so the
        // quad extends downward from y0.
        float x0 = TextureFont.alignOffsetX(config.alignMode, config.alignX);
        float y0 = -TextureFont.alignOffsetY(config.alignMode, config.alignY);
        float x1 = config.alignX + x0;
        float y1 = y0 - config.alignY;
        // Texture rectangle in 0..1: rectX 64, width 32 and texture width 256 give u from 0.25 to
        // 0.375.
        float uLeft = rectX / textureWidth;
        float vTop = rectY / textureHeight;
        float uRight = (rectX + width) / textureWidth;
        float vBottom = (rectY + height) / textureHeight;
        ((Buffer) positionBuffer).clear();
        ((Buffer) texCoordBuffer).clear();
        // Quads differ only in z, which holds twice the slot index, 0 to 110.
        for (int i = 0; i < 56; ++i) {
            float layer = i * 2;
            // Triangles (x0,y0)-(x0,y1)-(x1,y1) and (x0,y0)-(x1,y1)-(x1,y0); the texture
            // coordinates follow the same corner order.
            positionBuffer.putFloat(x0);
            positionBuffer.putFloat(y0);
            positionBuffer.putFloat(layer);
            positionBuffer.putFloat(x0);
            positionBuffer.putFloat(y1);
            positionBuffer.putFloat(layer);
            positionBuffer.putFloat(x1);
            positionBuffer.putFloat(y1);
            positionBuffer.putFloat(layer);
            positionBuffer.putFloat(x0);
            positionBuffer.putFloat(y0);
            positionBuffer.putFloat(layer);
            positionBuffer.putFloat(x1);
            positionBuffer.putFloat(y1);
            positionBuffer.putFloat(layer);
            positionBuffer.putFloat(x1);
            positionBuffer.putFloat(y0);
            positionBuffer.putFloat(layer);
            texCoordBuffer.putFloat(uLeft);
            texCoordBuffer.putFloat(vTop);
            texCoordBuffer.putFloat(uLeft);
            texCoordBuffer.putFloat(vBottom);
            texCoordBuffer.putFloat(uRight);
            texCoordBuffer.putFloat(vBottom);
            texCoordBuffer.putFloat(uLeft);
            texCoordBuffer.putFloat(vTop);
            texCoordBuffer.putFloat(uRight);
            texCoordBuffer.putFloat(vBottom);
            texCoordBuffer.putFloat(uRight);
            texCoordBuffer.putFloat(vTop);
        }
        ((Buffer) positionBuffer).flip();
        ((Buffer) texCoordBuffer).flip();
        // The flips above limit each buffer to the bytes written, so exactly 56 quads are
        // uploaded.
        positionVbo = TextureFont.uploadBuffer(gl, GLES20.GL_ARRAY_BUFFER, positionBuffer);
        texCoordVbo = TextureFont.uploadBuffer(gl, GLES20.GL_ARRAY_BUFFER, texCoordBuffer);
    }

    /**
     * Parameters read from the stream in a fixed order, plus the random setup and emitter
     * re-anchoring of single particles; as an inner class it belongs to the system that created
     * it.
     */
    public class ParticleConfig {
        public String textureName;
        public int layerIndex;
        public int alignMode;
        public float alignX;
        public float alignY;
        public int emissionMode;
        public float spawnRadius;
        public float spawnHeight;
        public float lifeMin;
        public float lifeVariance;
        public float startOffset;
        public float duration;
        public float totalTime;
        public float spawnCenter;
        public float spawnSpread;
        public float spreadYaw;
        public float spreadPitch;
        public int addBlendFlag;
        public int followEmitter;
        public int renderMode;
        public float sizeBase;
        public float sizeVariance;
        public float velocityBase;
        public float velocitySpread;
        public float gravityBase;
        public float gravitySpread;
        public float xBase;
        public float xSpread;
        public float yBase;
        public float ySpread;
        public float zBase;
        public float zSpread;
        public float alphaBase;
        public float alphaSpread;

        public ParticleConfig(DataInputStream inputStream) {
            try {
                // The read order here is the resource layout; reordering these reads misparses
                // every .pe resource.
                textureName = inputStream.readUTF();
                layerIndex = inputStream.readInt();
                alignMode = inputStream.readInt();
                alignX = inputStream.readFloat();
                alignY = inputStream.readFloat();
                emissionMode = inputStream.readInt();
                spawnRadius = inputStream.readFloat();
                spawnHeight = inputStream.readFloat();
                lifeMin = inputStream.readFloat();
                lifeVariance = inputStream.readFloat();
                startOffset = inputStream.readFloat();
                duration = inputStream.readFloat();
                totalTime = inputStream.readFloat();
                spawnCenter = inputStream.readFloat();
                spawnSpread = inputStream.readFloat();
                spreadYaw = inputStream.readFloat();
                spreadPitch = inputStream.readFloat();
                addBlendFlag = inputStream.readInt();
                followEmitter = inputStream.readInt();
                renderMode = inputStream.readInt();
                sizeBase = inputStream.readFloat();
                sizeVariance = inputStream.readFloat();
                velocityBase = inputStream.readFloat();
                velocitySpread = inputStream.readFloat();
                gravityBase = inputStream.readFloat();
                gravitySpread = inputStream.readFloat();
                xBase = inputStream.readFloat();
                xSpread = inputStream.readFloat();
                yBase = inputStream.readFloat();
                ySpread = inputStream.readFloat();
                zBase = inputStream.readFloat();
                zSpread = inputStream.readFloat();
                alphaBase = inputStream.readFloat();
                alphaSpread = inputStream.readFloat();
            } catch (Throwable t) {
                // Any failure, checked IOException included, propagates unchanged through rethrow.
                throw rethrow(t);
            }
        }

        /**
         * Fills every slot but 13-17 for one particle; slot 15 must already hold the window, since
         * each rate is (end - start) / window and the value reaches its end as the window closes.
         */
        public void initParticle(float[] values, int index) {
            float lifetime = values[index + 15];
            float velocity = 0.0f;
            float sizeStart = xBase - xSpread + ParticleSystem.random().nextFloat() * 2.0f * xSpread;
            // Start 1 (xBase 1, xSpread 0), end 3 (yBase 3, ySpread 0) and window 2 give rate 1,
            // so the size is 3 at age 2.
            float sizeDelta = (yBase - ySpread + ParticleSystem.random().nextFloat() * 2.0f * ySpread - sizeStart) / lifetime;
            // Slots 18-19 stay 0 outside render mode 0, which alone reads them.
            if (renderMode == 0) {
                velocity = velocityBase - velocitySpread
                        + ParticleSystem.random().nextFloat() * 2.0f * velocitySpread;
            }
            float gravityDelta = 0.0f;
            if (renderMode == 0) {
                gravityDelta = (gravityBase - gravitySpread + ParticleSystem.random().nextFloat() * 2.0f * gravitySpread
                        - velocity) / lifetime;
            }
            float alpha = zBase - zSpread + ParticleSystem.random().nextFloat() * 2.0f * zSpread;
            float alphaDelta = (alphaBase - alphaSpread + ParticleSystem.random().nextFloat() * 2.0f * alphaSpread - alpha)
                    / lifetime;

            // Writes tmpPosition and tmpDirection, which the rest of this method reads.
            randomizeEmission();
            float size = sizeBase - sizeVariance + sizeVariance * 2.0f * ParticleSystem.random().nextFloat();
            // Without emitter following, the direction is scaled now so slots 6-8 and 10-12 hold
            // the full velocity; with it, updateParticle scales the unit direction later.
            if (followEmitter == 0) {
                ParticleSystem.tmpDirection().mult(size);
            }
            // Local (0-2, 6-8) and drawn (3-5, 10-12) copies start equal; only the drawn ones are
            // rewritten by updateParticle.
            values[index] = ParticleSystem.tmpPosition().x;
            values[index + 1] = ParticleSystem.tmpPosition().y;
            values[index + 2] = ParticleSystem.tmpPosition().z;
            values[index + 3] = ParticleSystem.tmpPosition().x;
            values[index + 4] = ParticleSystem.tmpPosition().y;
            values[index + 5] = ParticleSystem.tmpPosition().z;
            values[index + 6] = ParticleSystem.tmpDirection().x;
            values[index + 7] = ParticleSystem.tmpDirection().y;
            values[index + 8] = ParticleSystem.tmpDirection().z;
            values[index + 10] = ParticleSystem.tmpDirection().x;
            values[index + 11] = ParticleSystem.tmpDirection().y;
            values[index + 12] = ParticleSystem.tmpDirection().z;
            values[index + 9] = size;
            values[index + 20] = sizeStart;
            values[index + 21] = sizeDelta;
            values[index + 18] = velocity;
            values[index + 19] = gravityDelta;
            values[index + 22] = alpha;
            values[index + 23] = alphaDelta;
        }

        /**
         * Sets tmpPosition and tmpDirection for the shape chosen by emissionMode; any other mode
         * leaves both holding their previous values.
         */
        public final void randomizeEmission() {
            float radius;
            switch (emissionMode) {
            case 0:
                // Mode 0: yaw and pitch uniform within ±spreadYaw and ±spreadPitch degrees; (sin
                // yaw cos pitch, cos yaw, sin pitch) isn't unit length, hence the normalize. Yaw 0
                // and pitch 0 give direction (0, 1, 0) and point (0, spawnRadius, 0).
                float yaw = (float) Math.toRadians(spreadYaw * 2
                        * ParticleSystem.random().nextFloat() - spreadYaw);
                float x = (float) Math.sin(yaw);
                float y = (float) Math.cos(yaw);
                float pitch = (float) Math.toRadians(spreadPitch * 2
                        * ParticleSystem.random().nextFloat() - spreadPitch);

                ParticleSystem.tmpDirection().set(x * (float) Math.cos(pitch), y, (float) Math.sin(pitch));
                ParticleSystem.tmpDirection().normalize();
                ParticleSystem.tmpPosition().set(ParticleSystem.tmpOffset().set(ParticleSystem.tmpDirection()).mult(spawnRadius));
                break;
            case 1:
                // Mode 1: a point on the XZ disk of radius spawnRadius, with uniform radius so
                // points gather toward the center; direction straight up.
                float angle = (float) Math.toRadians(ParticleSystem.random().nextFloat() * 360.0f);
                radius = ParticleSystem.random().nextFloat() * spawnRadius;
                x = radius * (float) Math.cos(angle);
                y = radius * (float) Math.sin(angle);
                ParticleSystem.tmpPosition().set(x, 0.0f, y);
                ParticleSystem.tmpDirection().set(0.0f, 1.0f, 0.0f);
                ParticleSystem.tmpDirection().normalize();
                break;
            case 2:
                // Mode 2: a point in the XZ rectangle ±spawnRadius by ±spawnHeight; direction
                // straight up.
                x = -spawnRadius + ParticleSystem.random().nextFloat() * spawnRadius * 2.0f;
                y = -spawnHeight + ParticleSystem.random().nextFloat() * spawnHeight * 2.0f;
                ParticleSystem.tmpPosition().set(x, 0.0f, y);
                ParticleSystem.tmpDirection().set(0.0f, 1.0f, 0.0f);
                ParticleSystem.tmpDirection().normalize();
                break;
            }
        }

        /**
         * Recomputes the drawn start point and velocity from the local slots using tmpMatrix,
         * which renderBatches loads first; the local slots are untouched, so every restart
         * transforms from the same originals.
         */
        public void updateParticle(float[] values, int index, float scaleFactor, Vector3 offset) {
            ParticleSystem.tmpPosition().set(values[index], values[index + 1], values[index + 2]);
            ParticleSystem.tmpDirection().set(values[index + 6], values[index + 7], values[index + 8]);
            // The position gets the full transform; the direction goes through mult and is
            // renormalized.
            ParticleSystem.tmpMatrix().transform(ParticleSystem.tmpPosition());
            ParticleSystem.tmpMatrix().mult(ParticleSystem.tmpDirection());
            ParticleSystem.tmpDirection().normalize();
            if (emissionMode == 0) {
                ParticleSystem.tmpPosition().add(ParticleSystem.tmpOffset().set(ParticleSystem.tmpDirection()).mult(spawnRadius));
            }
            // Shifts the point back by the emitter offset for the particle's age.
            ParticleSystem.tmpPosition().sub(offset);
            // The velocity's length is slot 9 times the view scale.
            float scaledSize = values[index + 9] * scaleFactor;
            ParticleSystem.tmpDirection().mult(scaledSize);
            values[index + 3] = ParticleSystem.tmpPosition().x;
            values[index + 4] = ParticleSystem.tmpPosition().y;
            values[index + 5] = ParticleSystem.tmpPosition().z;
            values[index + 10] = ParticleSystem.tmpDirection().x;
            values[index + 11] = ParticleSystem.tmpDirection().y;
            values[index + 12] = ParticleSystem.tmpDirection().z;
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // T is erased, so the cast does nothing at run time and the original throwable
            // propagates; the RuntimeException return type only lets callers write throw
            // rethrow(t).
            throw (T) thrown;
        }
    }
}
