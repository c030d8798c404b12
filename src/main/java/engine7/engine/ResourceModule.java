/*
 * Describes a renderable module, a resource file naming an optional skeleton layout, an optional
 * effect mesh and a list of part names, loaded once per path into moduleCache through load(). The
 * draw methods fetch the layout and mesh by name on each call, pose the layout for a clip and
 * frame, and render the mesh with that pose and the part names after ScriptEntry substitution. The
 * static block sets up the shared cache and a rotating pool of 64 name arrays for resolveStrings.
 * Memory is estimated from string lengths, reserved with MemoryManager on load and reported back
 * in release().
 */
package engine7.engine;

import engine7.adapter.AdaEGL20;
import engine7.adapter.AdaResource;
import engine7.common.NumVector;
import engine7.common.ObjVector;
import engine7.engine.detail.Cacheable;
import engine7.engine.detail.MemoryCache;
import engine7.engine.detail.Mesh;
import engine7.engine.detail.PoseCache;
import engine7.engine.detail.ScriptEntry;
import engine7.engine.detail.Skeleton;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

public class ResourceModule implements Cacheable {
    /**
     * Next slot of stringCache that resolveStrings fills; shared by all modules.
     */
    public static int cacheIndex;
    /**
     * Frame of the last load() call for this module; isEvictable compares it with the current
     * frame.
     */
    public int lastUsedFrame;
    public String layoutName;
    public int memorySize;
    public String[] partNames;
    public String effectName;
    public String resourcePath;
    public static MemoryCache moduleCache;
    public static String[][] stringCache;
    /**
     * One scratch entry reused for every name substitution by every module.
     */
    public static ScriptEntry formatScratch;

    static {
        // Passes limits of 65536 and 131072 bytes to MemoryCache.
        moduleCache = new MemoryCache(0x10000, 0x20000);
        MemoryManager.register(moduleCache);

        // 64 arrays of 16 slots, so resolveStrings handles at most 16 part names; 64 × 128 = 8192
        // bytes are reserved for the pool.
        stringCache = new String[64][];
        for (int i = 0; i < stringCache.length; i++) {
            stringCache[i] = new String[16];
        }
        MemoryManager.reserve(stringCache.length * 128);
        formatScratch = new ScriptEntry();
    }

    public ResourceModule(String path) {
        // The stream is closed also when parsing fails.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(path)))) {
            // Asks for free memory of twice the file's available bytes before parsing.
            MemoryManager.ensureFree(in.available() * 2);

            // The first int must equal 0x78, and any other value fails the load.
            if (in.readInt() != 0x78) {
                throw new RuntimeException("Module version error " + path);
            }

            // The layout and effect names each follow a boolean presence flag, and each name adds
            // 2 bytes per char to the estimate.
            if (in.readBoolean()) {
                layoutName = in.readUTF();
                memorySize += layoutName.length() * 2;
            }
            if (in.readBoolean()) {
                effectName = in.readUTF();
                memorySize += effectName.length() * 2;
            }

            // The part count is a signed short; a negative count fails the array allocation and so
            // the load.
            int count = in.readShort();
            partNames = new String[count];

            for (int i = 0; i < count; i++) {
                partNames[i] = in.readUTF();
                memorySize += partNames[i].length() * 2;
            }

            // Adds 64 bytes of fixed overhead, so a 4-char layout, no effect and parts of 3 and 5
            // chars give 8 + 6 + 10 + 64 = 88.
            memorySize += 64;

            in.close();
            resourcePath = path;
            MemoryManager.reserve(memorySize);
        } catch (Exception e) {
            // Every failure, including the version check, becomes ErrorCodeException with code 1.
            e.printStackTrace(System.out);
            throw new ErrorCodeException(1, "Don't load module " + path);
        }
    }

    public static void initGraphics(AdaEGL20 gl) {
        Mesh.flushBuffers(gl);
    }

    public static void releaseGraphics(AdaEGL20 gl) {
        Mesh.deleteBuffers(gl);
    }

    public static void clearCache() {
        moduleCache.clear();
        PoseCache.clearPoseCache();
        Skeleton.clearAll();
    }

    public void preload(AdaEGL20 gl) {
        // Loads every part's texture, lets the layout run playEffect, fetches the effect mesh,
        // then calls Mesh.deleteBuffers through releaseGraphics.
        for (int i = 0; i < partNames.length; i++) {
            TextureFont tex = TextureFont.loadCached(partNames[i]);
            tex.ensureLoaded(gl);
        }

        Skeleton layout = getLayout();
        if (layout != null) {
            layout.playEffect(gl);
        }

        getEffect();
        ResourceModule.releaseGraphics(gl);
    }

    public Mesh getEffect() {
        if (effectName != null) {
            return Mesh.getMesh(effectName);
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        String other = (String) obj;
        return resourcePath.hashCode() == other.hashCode();
    }

    public String getEffectName() {
        return effectName;
    }

    public Skeleton getLayout() {
        if (layoutName != null) {
            return Skeleton.loadSkeleton(layoutName);
        } else {
            return null;
        }
    }

    public String getLayoutName() {
        return layoutName;
    }

    public static ResourceModule load(String path) {
        ResourceModule cached = (ResourceModule) moduleCache.get(path);
        // A failed construction propagates and nothing is cached; each call stamps the frame so
        // the module cannot be evicted during that frame.
        if (cached == null) {
            cached = new ResourceModule(path);
            cached.lastUsedFrame = GsManager.getFrameCount();
            moduleCache.put(cached);
        } else {
            cached.lastUsedFrame = GsManager.getFrameCount();
        }
        return cached;
    }

    @Override
    public boolean isEvictable() {
        // True only after the frame of the last load() has passed.
        return lastUsedFrame < GsManager.getFrameCount();
    }

    @Override
    public int getSize() {
        return memorySize;
    }

    public void appendGeometry(NumVector vector, int startIndex, int stride) {
        // Uses the layout when there is one, otherwise the effect mesh, which must then be
        // present.
        Skeleton layout = getLayout();
        if (layout != null) {
            layout.applyVectorIndices(vector, startIndex, stride);
        } else {
            getEffect().writeBoneData(vector);
        }
    }

    public void appendGeometryEx(NumVector vector, int startIndex, int stride, boolean flag) {
        // Does nothing when there is no layout.
        Skeleton layout = getLayout();
        if (layout != null) {
            layout.applyVectorBlock(vector, startIndex, stride, flag);
        }
    }

    public void drawTransformed(AdaEGL20 gl, int clip0, int frame0, int clip1, int frame1, float blend, int ox, int oy, int oz,
            ObjVector vector) {
        // The matrix is pushed and popped only when some offset is non-zero, so the stack is
        // untouched for (0,0,0).
        boolean hasOffset = ox != 0 || oy != 0 || oz != 0;
        if (hasOffset) {
            gl.pushMatrix();
            gl.translate(ox, oy, oz);
        }
        drawBlended(gl, clip0, frame0, clip1, frame1, blend, vector);
        if (hasOffset) {
            gl.popMatrix();
        }
    }

    public void drawBlended(AdaEGL20 gl, int clip0, int frame0, int clip1, int frame1, float blend, ObjVector vector) {
        Skeleton layout = getLayout();
        // Blends clip0 at frame0 with clip1 at frame1 by blend, then renders clip1 at frame1;
        // needs both a layout and an effect.
        layout.blendClips(clip0, frame0, clip1, frame1, blend);
        layout.renderClip(gl, clip1, frame1);
        getEffect().render(gl, layout.getCurrentPose(), resolveStrings(vector));
    }

    public void drawAt(AdaEGL20 gl, int clip, int frame, ObjVector vector) {
        Skeleton layout = getLayout();
        layout.playClip(clip, frame);
        layout.renderClip(gl, clip, frame);
        getEffect().render(gl, layout.getCurrentPose(), resolveStrings(vector));
    }

    public void drawTranslated(AdaEGL20 gl, int clip, int frame, float ox, float oy, float oz, ObjVector vector) {
        boolean hasOffset = ox != 0.0F || oy != 0.0F || oz != 0.0F;
        if (hasOffset) {
            gl.pushMatrix();
            gl.translate(ox, oy, oz);
        }
        drawAt(gl, clip, frame, vector);
        if (hasOffset) {
            gl.popMatrix();
        }
    }

    public void drawPositioned(AdaEGL20 gl, float ox, float oy, float oz, ObjVector vector) {
        boolean hasOffset = ox != 0.0F || oy != 0.0F || oz != 0.0F;
        if (hasOffset) {
            gl.pushMatrix();
            gl.translate(ox, oy, oz);
        }
        drawWithStrings(gl, vector);
        if (hasOffset) {
            gl.popMatrix();
        }
    }

    public void drawWithStrings(AdaEGL20 gl, ObjVector vector) {
        // No pose is passed, so the mesh renders without skeleton data.
        getEffect().render(gl, null, resolveStrings(vector));
    }

    // Substituted names go into a rotating pool of arrays; unchanged names return the original array.
    public final String[] resolveStrings(ObjVector vector) {
        // The next pool slot is overwritten before it is known whether any name changes.
        String[] resolved = stringCache[cacheIndex];
        boolean cleanResult = true;
        for (int i = 0; i < partNames.length; i++) {
            ScriptEntry.resolve(partNames[i], -1, vector, formatScratch);
            resolved[i] = formatScratch.name;
            // The comparison is by identity, so a name counts as changed only when resolve
            // produced a different String instance.
            if (partNames[i] != resolved[i]) {
                cleanResult = false;
            }
        }
        // When nothing changed, the index stays and the same slot is reused on the next call.
        // Otherwise the returned array stays intact until 64 more substituting calls wrap around;
        // index 63, for example, goes to 0.
        if (cleanResult) {
            return partNames;
        } else {
            cacheIndex = (cacheIndex + 1) % stringCache.length;
            return resolved;
        }
    }

    @Override
    public void release() {
        // Drops the names, then reports memorySize to MemoryManager.addUsage and zeroes it, so a
        // repeated release reports 0.
        partNames = null;
        layoutName = null;
        effectName = null;
        MemoryManager.addUsage(memorySize);
        memorySize = 0;
    }
}
