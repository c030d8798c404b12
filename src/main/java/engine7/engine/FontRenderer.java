/*
 * Draws text and integers with a single shared font instance, which is built once by create.
 * create first sets the width and height scales from the configured font width percentage.
 * setStyle holds the current size and colours. getStyleBytes and applyStyle save and restore that
 * style as 4-byte records. drawString and drawNumber align the text, then move and scale the
 * matrix. In the opaque pass they queue the text with RenderController; otherwise they call
 * renderString or renderNumber directly. Those draw any outline passes around the glyphs, then the
 * fill, and then put back the colour that was current before.
 */
package engine7.engine;

import engine7.adapter.AdaEGL20;
import engine7.adapter.AdaFont;
import engine7.common.AppInfo;
import engine7.engine.detail.Color;
import engine7.engine.detail.GlyphBounds;
import engine7.engine.detail.RenderState;

public final class FontRenderer {
   public static FontRenderer instance;
   public static float heightScale;
   public static float widthScale;
   public AdaFont font;
   public int currentSize;
   public int fontColor;
   public int outlineColor;
   public Color fillState = new Color();
   public Color outlineState = new Color();
   public int outlineStyle;
   public int textureSize;
   public float scale;
   // x/y translation pairs stepped through for the outline passes, indexed by outline style
   public static final int[][] outlineOffsets = new int[][]{null, {2, 2, -2, -2}, {0, -2, 2, 2, -2, 2, -2, -2, 2, 0}, {-2, -2, 2, 2}};
   // Ring of reusable style records: size, fill color, outline color, outline style
   public static byte[][] paramBuffers;
   public static int bufferIndex;
   public static Color sharedState;

   /**
    * A second call only prints a message, so the sizes it is given are ignored. For example,
    * FontWidthScale 80 gives widthScale 0.8 and heightScale min(1, 0.9712) = 0.9712. A value of 90
    * gives heightScale min(1, 1.0926) = 1.0. A value of zero or less gives 1.0 for both.
    */
   public static void create(int baseSize, int textureWidth, int textureHeight, int textureCount) {
      if (instance != null) {
         System.out.println("Font already create " + instance.textureSize);
      } else {
         int widthPercent = GsConfig.getNumber("FontWidthScale");
         float factor = 1.0F;
         if (widthPercent > 0) {
            factor = widthPercent * 0.01F;
         }
         widthScale = factor;
         heightScale = Math.min(1.0F, factor * 1.214F);
         instance = new FontRenderer(baseSize, textureWidth, textureHeight, textureCount);
      }
   }

   public FontRenderer(int baseSize, int textureWidth, int textureHeight, int textureCount) {
      textureSize = baseSize;
      scale = 1.0F;
      currentSize = baseSize;
      // Deduct the glyph textures' size in KB from the image memory budget
      long memory = GsConfig.getNumber("ImageMemory");
      // For example, two 512x512 textures at 4 bytes per pixel give 2097152 bytes, which is 2048
      // KB.
      memory -= (long)(textureWidth * textureHeight * 4 * textureCount) / 1024L;
      GsConfig.setNumber("ImageMemory", (int)memory - 1);
      font = new AdaFont(baseSize, textureWidth, textureHeight, textureCount);
   }

   public static FontRenderer getInstance() {
      return instance;
   }

   public static void clearTexture(AdaEGL20 egl) {
      if (instance != null) {
         instance.font.clearTexture(egl);
      }
   }

   public static void checkStringMap(AdaEGL20 egl) {
      if (instance != null) {
         instance.font.checkStrMap(egl);
      }
   }

   // A value of -1 leaves the corresponding setting unchanged
   public void setStyle(int size, int fillColorIndex, int outlineColorIndex, int style) {
      // Scale is relative to the texture's base size. With textureSize 20, a size of 30 gives
      // scale 1.5. Repeating the current size leaves scale as it is.
      if (size != -1 && size != currentSize) {
         scale = (float)size / textureSize;
         currentSize = size;
      }

      if (fillColorIndex != -1) {
         Color fillColor = GsConfig.getSystemColor(fillColorIndex);
         // Alpha is stored as 0 here because the render methods replace it with the current
         // colour's alpha before drawing.
         fillState.set(fillColor.red, fillColor.green, fillColor.blue, 0.0F);
         fontColor = fillColorIndex;
      }

      if (outlineColorIndex != -1) {
         Color outlineColorValue = GsConfig.getSystemColor(outlineColorIndex);
         outlineState.set(outlineColorValue.red, outlineColorValue.green, outlineColorValue.blue, 0.0F);
         outlineColor = outlineColorIndex;
      }

      if (style != -1) {
         outlineStyle = style;
      }
   }

   public void applyStyle(byte[] style) {
      // Only the size is masked to unsigned, so it can be 0 to 255. The other three bytes stay
      // signed, so a stored byte of 0xFF reads as -1 and leaves that setting unchanged.
      setStyle(style[0] & 255, style[1], style[2], style[3]);
   }

   public byte[] getStyleBytes() {
      // Records come from a ring of 128 and are overwritten on later calls. A caller must apply a
      // record before 128 more records are taken.
      byte[] buffer = paramBuffers[bufferIndex++ % paramBuffers.length];
      buffer[0] = (byte)(currentSize & 255);
      buffer[1] = (byte)fontColor;
      buffer[2] = (byte)outlineColor;
      buffer[3] = (byte)outlineStyle;
      return buffer;
   }

   public float measureCodePoint(int character) {
      return font.charWidth(character) * scale * widthScale;
   }

   // The first element of the number's chars holds their count
   public float numberWidth(int value) {
      char[] chars = AppInfo.getChars(value);
      return charsWidth(chars, 1, chars[0]);
   }

   public void drawString(AdaEGL20 egl, String text, float x, float y, int anchor) {
      if (text != null) {
         // Anchors 0, 7 and 6 get no horizontal offset, so the string does not need to be measured
         // for them.
         if (anchor != 0 && anchor != 7 && anchor != 6) {
            x += TextureFont.alignOffsetX(anchor, measureString(text));
         }

         // The vertical offset is added in the overlay pass and subtracted otherwise, because the
         // two passes use opposite y directions.
         if (RenderController.isOverlayPass()) {
            y += TextureFont.alignOffsetY(anchor, currentSize);
         } else {
            y -= TextureFont.alignOffsetY(anchor, currentSize);
         }

         egl.pushMatrix();
         // The translation comes before the scale, so x and y stay in unscaled units, like the
         // already scaled width passed to alignOffsetX.
         if (x != 0.0f || y != 0.0f) {
            egl.translate(x, y, 0.0f);
         }

         egl.scale(scale * widthScale, scale * heightScale, 1.0f);
         if (RenderController.isOpaquePass()) {
            RenderController.queueText(egl, this, text);
         } else {
            renderString(egl, text);
         }

         egl.popMatrix();
      }
   }

   public void drawNumber(AdaEGL20 egl, int value, float x, float y, int anchor) {
      char[] chars = AppInfo.getChars(value);
      if (anchor != 0 && anchor != 7 && anchor != 6) {
         // The digits start at index 1, and chars[0] holds how many there are.
         x += TextureFont.alignOffsetX(anchor, charsWidth(chars, 1, chars[0]));
      }

      if (RenderController.isOverlayPass()) {
         y += TextureFont.alignOffsetY(anchor, currentSize);
      } else {
         y -= TextureFont.alignOffsetY(anchor, currentSize);
      }

      egl.pushMatrix();
      if (x != 0.0f || y != 0.0f) {
         egl.translate(x, y, 0.0f);
      }

      egl.scale(scale * widthScale, scale * heightScale, 1.0f);
      if (RenderController.isOpaquePass()) {
         RenderController.queueNumber(egl, this, value);
      } else {
         renderNumber(egl, value);
      }

      egl.popMatrix();
   }

   public void renderString(AdaEGL20 egl, String text) {
      // The shader state is looked up before the disabled check, but it is only used inside it.
      RenderState state = ShaderRegistry.getCurrent();
      // Nothing is drawn while drawing is disabled.
      if (!RenderState.isDrawingDisabled()) {
         GlyphBounds bounds = AppInfo.obtainGlyphBounds();
         // The draw data holds texture, position buffer, texture coordinate buffer and index
         // count, in that order.
         int[] drawData = font.getDrawData(egl, text);
         bounds.texture = drawData[0];
         bounds.positionBuffer = drawData[1];
         bounds.texCoordBuffer = drawData[2];
         bounds.indexCount = drawData[3];

         sharedState.load(egl);
         if (outlineStyle > 0) {
            outlineState.alpha = sharedState.alpha;
            outlineState.apply(egl);
            // outlineStyle must be 0 to 3, since the table has four entries and entry 0 is null.
            // Style 1 draws once at (+2,+2). Style 2 draws at (0,-2), (2,0), (0,2) and (-2,0),
            // then steps back to the origin. Style 3 draws once at (-2,-2).
            int[] offsets = outlineOffsets[outlineStyle];

            // The last translation only moves back to the origin for the fill pass
            for(int index = 0; index < offsets.length; index += 2) {
               egl.translate(offsets[index], offsets[index + 1], 0.0F);
               // For style 2 the loop ends at index 8, because 8 >= 10-3. It has already applied
               // the final (2,0) step, so the fill is drawn at the unshifted position.
               if (index >= offsets.length - 3) {
                  break;
               }

               state.draw(egl, bounds);
            }
         }

         fillState.alpha = sharedState.alpha;
         fillState.apply(egl);
         state.draw(egl, bounds);
         sharedState.apply(egl);
      }
   }

   public void renderNumber(AdaEGL20 egl, int value) {
      // This follows the same outline, fill and restore sequence as renderString, but builds the
      // glyph data from the integer instead.
      RenderState state = ShaderRegistry.getCurrent();
      if (!RenderState.isDrawingDisabled()) {
         GlyphBounds bounds = AppInfo.obtainGlyphBounds();
         int[] drawData = font.getDrawData(egl, value);
         bounds.texture = drawData[0];
         bounds.positionBuffer = drawData[1];
         bounds.texCoordBuffer = drawData[2];
         bounds.indexCount = drawData[3];

         sharedState.load(egl);
         if (outlineStyle > 0) {
            outlineState.alpha = sharedState.alpha;
            outlineState.apply(egl);
            int[] offsets = outlineOffsets[outlineStyle];

            // The last translation only moves back to the origin for the fill pass
            for(int index = 0; index < offsets.length; index += 2) {
               egl.translate(offsets[index], offsets[index + 1], 0.0F);
               if (index >= offsets.length - 3) {
                  break;
               }

               state.draw(egl, bounds);
            }
         }

         fillState.alpha = sharedState.alpha;
         fillState.apply(egl);
         state.draw(egl, bounds);
         sharedState.apply(egl);
      }
   }

   public final float charsWidth(char[] chars, int offset, int length) {
      float width = 0.0f;

      // The raw glyph widths are summed first and scaled once at the end.
      for(int index = offset; index < offset + length; ++index) {
         width += font.charWidth(chars[index]);
      }

      return width * scale * widthScale;
   }

   public float measureString(String text) {
      float width = 0.0f;

      for(int index = 0; index < text.length(); ++index) {
         width += font.charWidth(text.charAt(index));
      }

      return width * scale * widthScale;
   }

   static {
      int index = 0;

      // This allocates the 128 reusable 4-byte style records used by getStyleBytes.
      for(FontRenderer.paramBuffers = new byte[128][]; index < FontRenderer.paramBuffers.length; ++index) {
         FontRenderer.paramBuffers[index] = new byte[4];
      }

      FontRenderer.sharedState = new Color();
   }
}
