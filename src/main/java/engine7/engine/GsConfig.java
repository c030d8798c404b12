/*
 * Reads and writes engine settings that live as script VM globals. A missing key gives false, 0 or
 * null depending on the getter. It also holds a table of 100 system colours that are created on
 * demand.
 */
package engine7.engine;

import engine7.engine.detail.Color;
import engine7.engine.detail.ScriptObj;

public final class GsConfig {
  public static boolean getBoolean(String key) {
    ScriptObj so = ScriptVm.getGlobal(key);
    if (so != null) {
      return so.getBol();
    }
    return false;
  }

  public static int getNumber(String key) {
    ScriptObj so = ScriptVm.getGlobal(key);
    if (so != null) {
      return so.getNum();
    }
    return 0;
  }

  public static ScriptObj getScriptObj(String key) {
    return ScriptVm.getGlobal(key);
  }

  public static String getString(String key) {
    ScriptObj so = ScriptVm.getGlobal(key);
    if (so != null) {
      return so.getStr();
    }
    return null;
  }

  /**
   * id must be 0 to 99. An empty slot is filled with new Color(0) on first read, so later reads
   * and setSystemColor work on that same object.
   */
  public static Color getSystemColor(int id) {
    if (systemColors[id] == null) {
      systemColors[id] = new Color(0);
    }
    return systemColors[id];
  }

  /**
   * Each setter loads the value into the one shared scratch object and passes that object to
   * putGlobal, so every call reuses it.
   */
  public static void setBoolean(String key, boolean value) {
    scratch.setBol(value);
    ScriptVm.putGlobal(key, scratch);
  }

  public static void setNumber(String key, int value) {
    scratch.setNum(value);
    ScriptVm.putGlobal(key, scratch);
  }

  public static void setString(String key, String value) {
    scratch.setStr(value);
    ScriptVm.putGlobal(key, scratch);
  }

  public static void setSystemColor(int id, int color) {
    if (systemColors[id] == null) {
      systemColors[id] = new Color(0);
    }
    systemColors[id].setFromHex(color);
  }
  public static Color[] systemColors = new Color[100];
  public static ScriptObj scratch;

  static {
    // Only slots 0 and 1 are filled up front; the others start empty until first use.
    GsConfig.systemColors[0] = new Color(0);
    GsConfig.systemColors[1] = new Color(16777215);
    GsConfig.scratch = new ScriptObj();
  }
}
