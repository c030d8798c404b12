// Particles, other modes: uni_Particle[2i] = (position, size), [2i+1] = (direction, opacity);
// the quad is stretched along the direction.
attribute vec3 att_Position;
attribute vec2 att_Texture;
uniform mat4 uni_MatrixProjectionViewModel;
uniform vec4 uni_Particle[112];
varying vec2 var_Texture;
varying float var_Alpha;
void main() {
    int slot = int(att_Position.z);
    vec4 place = uni_Particle[slot];
    vec4 move = uni_Particle[slot + 1];
    var_Texture = att_Texture;
    var_Alpha = move.w;
    vec3 offset = vec3(att_Position.x * place.w, 0.0, 0.0) + move.xyz * att_Position.y;
    gl_Position = uni_MatrixProjectionViewModel * vec4(place.xyz + offset, 1.0);
}
