precision mediump float;
uniform sampler2D uni_Texture0;
uniform vec4 uni_Color;
varying vec2 var_Texture;
varying float var_Alpha;
void main() {
    vec4 color = texture2D(uni_Texture0, var_Texture) * uni_Color;
    gl_FragColor = vec4(color.rgb, color.a * var_Alpha);
}
