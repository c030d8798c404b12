precision mediump float;
uniform vec4 uni_Color;
void main() {
    gl_FragColor = uni_Color;
}
