// Unskinned meshes with fog: uni_Arg3 = (far, far - near) of the fog in view depth.
attribute vec3 att_Position;
attribute vec2 att_Texture;
uniform mat4 uni_MatrixProjectionViewModel;
uniform mat4 uni_MatrixViewModel;
uniform vec4 uni_Arg1;
uniform vec4 uni_Arg3;
varying vec2 var_Texture;
varying float var_Fog;
void main() {
    float depth = -(uni_MatrixViewModel * vec4(att_Position, 1.0)).z;
    var_Fog = clamp((uni_Arg3.x - depth) / uni_Arg3.y, 0.0, 1.0);
    var_Texture = att_Texture + uni_Arg1.xy;
    gl_Position = uni_MatrixProjectionViewModel * vec4(att_Position, 1.0);
}
