/*
 * Holds an RGBA color as four floats, starting at opaque white, which can be set from 0–255
 * channel integers, a packed 0xRRGGBB integer or a float array. load copies the adapter's current
 * color into the fields, and apply writes the fields back to the adapter.
 */
package engine7.engine.detail;

import engine7.adapter.AdaEGL20;

public final class Color {
    public float red;
    public float green;
    public float blue;
    public float alpha;

    public Color(int in_r, int in_g, int in_b, int in_a) {
        setIntColor(in_r, in_g, in_b, in_a);
    }

    public void fromArray(float[] in_color) {
        red = in_color[0];
        green = in_color[1];
        blue = in_color[2];
        alpha = in_color[3];
    }

    public void load(AdaEGL20 in_gl) {
        float[] color = in_gl.getColor();
        red = color[0];
        green = color[1];
        blue = color[2];
        alpha = color[3];
    }

    public Color(int in_rgb) {
        setFromHex(in_rgb);
    }

    public Color() {
        red = 1.0f;
        green = 1.0f;
        blue = 1.0f;
        alpha = 1.0f;
    }

    public void set(float in_r, float in_g, float in_b, float in_a) {
        red = in_r;
        green = in_g;
        blue = in_b;
        alpha = in_a;
    }

    /**
     * Red, green and blue are divided by 255, but alpha is divided by 100, so alpha takes a 0–100
     * scale. For example, (255, 51, 0, 50) gives 1.0, 0.2, 0.0 and 0.5.
     */
    public void setIntColor(int in_r, int in_g, int in_b, int in_a) {
        red = (float) in_r / 255.0f;
        green = (float) in_g / 255.0f;
        blue = (float) in_b / 255.0f;
        alpha = (float) in_a / 100.0f;
    }

    /**
     * For example, 0xFF8000 unpacks to 255, 128 and 0, with alpha fixed at 100, so the result is
     * fully opaque.
     */
    public void setFromHex(int in_rgb) {
        setIntColor((in_rgb >>> 16) & 0xff, (in_rgb >>> 8) & 0xff, in_rgb & 0xff, 100);
    }

    /**
     * The adapter's own array is filled and then passed back through setColor.
     */
    public void apply(AdaEGL20 in_gl) {
        float[] color = in_gl.getColor();
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
        in_gl.setColor(color);
    }
}
