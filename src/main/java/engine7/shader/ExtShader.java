/*
 * Loads effect row 1, then the row given by the variant; variant 5, for example, reports "ext5".
 */
package engine7.shader;

public class ExtShader extends EffectShader {
    public int variant;
    public ExtShader(int v) {
        variant = v;
        loadEffect(variant);
    }
    public String programName() { return "ext"+variant; }
}
