// Outline pass of unskinned meshes: back faces pushed out along the normal.
attribute vec3 att_Position;
attribute vec3 att_Normal;
uniform mat4 uni_MatrixProjectionViewModel;
void main() {
    gl_Position = uni_MatrixProjectionViewModel * vec4(att_Position + att_Normal * 0.02, 1.0);
}
