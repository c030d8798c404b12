package engine7.extend;

import engine7.engine.TextureFont;

/**
 * Reference to a TextureFont resource, optionally caching its rect widths.
 */
public class TextureRef {
    public int mode;
    public int frame;
    public String resourceName;
    public int[] rectWidths;

    public TextureRef(String name, int index, int flags, boolean cacheWidths) {
        this.resourceName = name;
        // Stores flags in mode and index in frame.
        this.mode = flags;
        this.frame = index;
        // Without cacheWidths, rectWidths stays null. Otherwise it holds one cached width per
        // font rect.
        if (!cacheWidths) {
            return;
        }
        TextureFont font = getResource();
        this.rectWidths = new int[font.getRectCount()];
        for (int i = 0; i < this.rectWidths.length; i++) {
            this.rectWidths[i] = font.getRectWidth(i);
        }
    }

    public TextureFont getResource() {
        return TextureFont.loadCached(this.resourceName);
    }
}
