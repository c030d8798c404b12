// Outline colour from uni_Arg2.
precision mediump float;
uniform vec4 uni_Arg2;
uniform vec4 uni_Color;
void main() {
    gl_FragColor = vec4(uni_Arg2.rgb, uni_Color.a);
}
