package engine7.extend;

import engine7.engine.TextureFont;

/**
 * Reference to a TextureFont resource, optionally caching its rect widths.
 */
public class TextureRef {
    public int mode;
    public int frame;
    public String resourceName;
    public int[] frameIndices;

    public TextureRef(String name, int index, int flags, boolean useCurrentList) {
        this.resourceName = name;
        // Stores flags in mode and index in frame.
        this.mode = flags;
        this.frame = index;
        // Without useCurrentList, frameIndices stays null. Otherwise it holds one cached width per
        // font rect.
        if (!useCurrentList) {
            return;
        }
        TextureFont font = getResource();
        this.frameIndices = new int[font.getRectCount()];
        for (int i = 0; i < this.frameIndices.length; i++) {
            this.frameIndices[i] = font.getRectWidth(i);
        }
    }

    public TextureFont getResource() {
        return TextureFont.loadCached(this.resourceName);
    }
}
