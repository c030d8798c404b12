package engine7.ext;

/**
 * One shader program: its source files and, once AdaEGL20.createProgram has built it, the GL ids
 * (0 when not built). The owner shader and program names only key it in RenderState's table.
 */
public class Program {
    public String vsFile;
    public String fsFile;
    public int program;
    public int vs;
    public int fs;

    public Program(String shaderName, String programName, String vsFile, String fsFile) {
        this.vsFile = vsFile;
        this.fsFile = fsFile;
    }
}
