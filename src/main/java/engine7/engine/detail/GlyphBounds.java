package engine7.engine.detail;

/**
 * One pooled draw record: the GL objects and counts a single draw call of RenderState or
 * OutlineShader reads. Producers fill only the fields their draw path reads.
 */
public class GlyphBounds {
    public int texture;
    public int secondTexture;
    public int positionBuffer;
    public int texCoordBuffer;
    public int normalBuffer;
    public int boneBuffer;
    public int indexBuffer;
    /** Byte offset into the index buffer. */
    public int indexOffset;
    /** Index count, or vertex count for array draws. */
    public int indexCount;
    /** 64 matrices of 16 floats; boneCount of them are uploaded. */
    public float[] boneMatrices = new float[1024];
    public int boneCount;
    public int[] boneMap = new int[64];
    public int boneMapCount;
    /** Two vec4 per particle, 56 particles per batch. */
    public float[] particleData = new float[448];
    public int particleCount;
}
