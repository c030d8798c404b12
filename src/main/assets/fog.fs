// Fog colour in uni_Arg4, amount from the vertex shader.
precision mediump float;
uniform sampler2D uni_Texture0;
uniform vec4 uni_Color;
uniform vec4 uni_Arg4;
varying vec2 var_Texture;
varying float var_Fog;
void main() {
    vec4 color = texture2D(uni_Texture0, var_Texture) * uni_Color;
    gl_FragColor = vec4(mix(uni_Arg4.rgb, color.rgb, var_Fog), color.a);
}
