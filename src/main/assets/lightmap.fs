// The second texture lights the first.
precision mediump float;
uniform sampler2D uni_Texture0;
uniform sampler2D uni_Texture1;
uniform vec4 uni_Color;
varying vec2 var_Texture;
void main() {
    gl_FragColor = texture2D(uni_Texture0, var_Texture) * texture2D(uni_Texture1, var_Texture) * uni_Color;
}
