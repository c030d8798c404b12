/*
 * Loads effect rows 1 and 3 and reports program name "gray".
 */
package engine7.shader;

public class GrayShader extends EffectShader {
    public GrayShader() { loadEffect(3); }
    public String programName() { return "gray"; }
}
