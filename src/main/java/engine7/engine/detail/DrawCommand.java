package engine7.engine.detail;

/**
 * One recorded draw command. RenderController claims these from its pool and fills the opcode,
 * the int arguments and the objects the replay draws with.
 */
public class DrawCommand {
    public int opcode;
    public int arg0;
    public int arg1;
    public int arg2;
    public int arg3;
    public int arg4;
    public int arg5;
    public int arg6;
    public int arg7;
    public Object target;
    public Object extra;
}
