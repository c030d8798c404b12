// Particles, mode 0: uni_Particle[2i] = (position, 1), [2i+1] = (value, size, opacity, 0);
// att_Position.z is 2i.
attribute vec3 att_Position;
attribute vec2 att_Texture;
uniform mat4 uni_MatrixProjectionViewModel;
uniform vec4 uni_Particle[112];
varying vec2 var_Texture;
varying float var_Alpha;
void main() {
    int slot = int(att_Position.z);
    vec4 place = uni_Particle[slot];
    vec4 look = uni_Particle[slot + 1];
    var_Texture = att_Texture;
    var_Alpha = look.z;
    gl_Position = uni_MatrixProjectionViewModel * vec4(place.xyz + vec3(att_Position.xy * look.y, 0.0), 1.0);
}
