// Gray variant: luminance only.
precision mediump float;
uniform sampler2D uni_Texture0;
uniform vec4 uni_Color;
varying vec2 var_Texture;
void main() {
    vec4 color = texture2D(uni_Texture0, var_Texture) * uni_Color;
    gl_FragColor = vec4(vec3(dot(color.rgb, vec3(0.299, 0.587, 0.114))), color.a);
}
