// Compressed images keep alpha in a second texture.
precision mediump float;
uniform sampler2D uni_Texture0;
uniform sampler2D uni_Texture1;
uniform vec4 uni_Color;
uniform vec4 uni_Arg2;
varying vec2 var_Texture;
void main() {
    vec4 color = vec4(texture2D(uni_Texture0, var_Texture).rgb, texture2D(uni_Texture1, var_Texture).g) * uni_Color;
    gl_FragColor = vec4(mix(color.rgb, uni_Arg2.rgb, uni_Arg2.a), color.a);
}
