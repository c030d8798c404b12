// Flat textured quads (images, system-font text): 2D positions, UV scroll in uni_Arg1.
attribute vec2 att_Position;
attribute vec2 att_Texture;
uniform mat4 uni_MatrixProjectionViewModel;
uniform vec4 uni_Arg1;
varying vec2 var_Texture;
void main() {
    var_Texture = att_Texture + uni_Arg1.xy;
    gl_Position = uni_MatrixProjectionViewModel * vec4(att_Position, 0.0, 1.0);
}
