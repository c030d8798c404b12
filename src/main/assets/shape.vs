// Vector shapes: 2D positions from client memory, no texture.
attribute vec2 att_Position;
uniform mat4 uni_MatrixProjectionViewModel;
void main() {
    gl_Position = uni_MatrixProjectionViewModel * vec4(att_Position, 0.0, 1.0);
}
