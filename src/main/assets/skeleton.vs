// Skinned meshes: att_Bone is (bone, weight, bone, weight); uni_SkeletonMap maps a bone to its
// slot in uni_Skeleton.
attribute vec3 att_Position;
attribute vec2 att_Texture;
attribute vec4 att_Bone;
uniform mat4 uni_MatrixProjectionViewModel;
uniform mat4 uni_Skeleton[24];
uniform int uni_SkeletonMap[24];
uniform vec4 uni_Arg1;
varying vec2 var_Texture;
void main() {
    mat4 skin = uni_Skeleton[uni_SkeletonMap[int(att_Bone.x)]] * att_Bone.y
              + uni_Skeleton[uni_SkeletonMap[int(att_Bone.z)]] * att_Bone.w;
    var_Texture = att_Texture + uni_Arg1.xy;
    gl_Position = uni_MatrixProjectionViewModel * (skin * vec4(att_Position, 1.0));
}
