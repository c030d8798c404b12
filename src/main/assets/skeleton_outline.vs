// Outline pass of skinned meshes: back faces pushed out along the normal.
attribute vec3 att_Position;
attribute vec3 att_Normal;
attribute vec4 att_Bone;
uniform mat4 uni_MatrixProjectionViewModel;
uniform mat4 uni_Skeleton[24];
uniform int uni_SkeletonMap[24];
void main() {
    mat4 skin = uni_Skeleton[uni_SkeletonMap[int(att_Bone.x)]] * att_Bone.y
              + uni_Skeleton[uni_SkeletonMap[int(att_Bone.z)]] * att_Bone.w;
    gl_Position = uni_MatrixProjectionViewModel * (skin * vec4(att_Position + att_Normal * 0.02, 1.0));
}
