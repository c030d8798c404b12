/*
 * Builds shader programs from rows of a script data table named by the static scriptName, which
 * must be set before any shader is constructed. The base constructor loads row 1, and every
 * subclass constructor runs it first, so a subclass ends up with the programs of row 1 plus its
 * own rows. loadShaderNames turns a row into a flat string list and loadEffect registers each
 * triple as a program.
 */
package engine7.shader;

import engine7.common.ObjVector;
import engine7.engine.DataTable;
import engine7.engine.ErrorCodeException;
import engine7.engine.detail.RenderState;
import engine7.engine.detail.ScriptObj;

public class EffectShader extends RenderState {
    public static String scriptName;
    public static void setScriptName(String s) { scriptName = s; }

    public EffectShader() {
        loadEffect(1);
    }

    // Each effect row lists triples of program name, vertex shader and fragment shader
    public void loadEffect(int index) {
        String[] shaderName = loadShaderNames(index);
        // The list length must be a multiple of three, or i + 2 runs past the end; e.g. names a,
        // b, c give addProgram(a, b.vs, c.fs).
        for (int i = 0; i < shaderName.length; i += 3)
            addProgram(shaderName[i], shaderName[i + 1] + ".vs", shaderName[i + 2] + ".fs");
    }

    public static String[] loadShaderNames(int index) {
        ObjVector row = new ObjVector();
        try {
            DataTable table = DataTable.getTable(scriptName);
            // Element 1 of the loaded row must be a script array whose items are all strings.
            table.loadRows(index, row, false);
            ObjVector ary = ((ScriptObj) row.get(1)).getAry();
            String[] result = new String[ary.size()];
            for (int i = 0; i < ary.size(); i++)
                result[i] = ((ScriptObj) ary.get(i)).getStr();
            return result;
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
            // Any failure, such as a missing table, a wrong cast or a null item, is printed to
            // standard output and rethrown as an unchecked ErrorCodeException with code 4.
            throw new ErrorCodeException(4, "Don't parse effect " + index);
        }
    }

    public String programName() { return "default"; }
}
