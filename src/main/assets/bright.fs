// Brightened variant: colour doubled.
precision mediump float;
uniform sampler2D uni_Texture0;
uniform vec4 uni_Color;
varying vec2 var_Texture;
void main() {
    vec4 color = texture2D(uni_Texture0, var_Texture) * uni_Color;
    gl_FragColor = vec4(min(color.rgb * 2.0, 1.0), color.a);
}
