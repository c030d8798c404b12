// Texture times colour; uni_Arg2 = (r, g, b, amount) blends a flat colour in.
precision mediump float;
uniform sampler2D uni_Texture0;
uniform vec4 uni_Color;
uniform vec4 uni_Arg2;
varying vec2 var_Texture;
void main() {
    vec4 color = texture2D(uni_Texture0, var_Texture) * uni_Color;
    gl_FragColor = vec4(mix(color.rgb, uni_Arg2.rgb, uni_Arg2.a), color.a);
}
