/*
 * Loads effect rows 1 and 2 and reports program name "bright".
 */
package engine7.shader;

public class BrightShader extends EffectShader {
    public BrightShader() { loadEffect(2); }
    public String programName() { return "bright"; }
}
