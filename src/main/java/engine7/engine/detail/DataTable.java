package engine7.engine.detail;

import engine7.adapter.AdaResource;
import engine7.common.AppInfo;
import engine7.engine.ErrorCodeException;
import engine7.engine.MemoryManager;
import engine7.engine.ScriptVm;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class DataTable
  implements Cacheable {
  public String[] strings;
  public String[][] stringGroups;
  public int[][] intGroups;
  public short[][] shortGroups;
  public String path;
  public int memorySize;

  /**
   * Reads an int payload length, then that many encrypted bytes. They hold, in order: strings, a
   * string pool, groups of pool indices (kept as stringGroups), int groups and short groups. Any
   * failure, including a negative count, becomes ErrorCodeException code 1.
   */
  public static DataTable load(String path) {
    DataTable jdt = new DataTable();
    // The resource stream is closed on every way out, a failed read included.
    try (DataInputStream kin = new DataInputStream(AdaResource.getResourceContent(path))) {
      byte[] buf;
      int rc = kin.readInt();
      // the payload is decrypted with a key derived from its length
      byte[] key = (String.valueOf(rc)).getBytes();

      // Asks for room for twice the payload length before allocating it.
      MemoryManager.ensureFree(rc * 2);
      buf = new byte[rc];

      kin.readFully(buf);
      kin.close();
      AppInfo.decrypt(buf, key);

      int memorySize = 0;

      DataInputStream bfin = new DataInputStream(new ByteArrayInputStream(buf));

      short stringsLen = bfin.readShort();
      String[] strings = new String[stringsLen];
      for (int i = 0; i < stringsLen; i++) {
        strings[i] = bfin.readUTF();
        // Estimated cost is 40 per string plus 2 per char, so "abc" counts 46. Arrays add 2 per
        // reference, 4 per int and 2 per short.
        memorySize += 40 + strings[i].length() * 2;
      }
      short stringGroupsLen = bfin.readShort();
      String[] stringGroups = new String[stringGroupsLen];
      for (int i = 0; i < stringGroupsLen; i++) {
        stringGroups[i] = bfin.readUTF();
        memorySize += 40 + stringGroups[i].length() * 2;
      }
      short intGroupsLen = bfin.readShort();
      String[][] intGroupRefs = new String[intGroupsLen][];
      for (int i = 0; i < intGroupsLen; i++) {
        short intRefsLen = bfin.readShort();
        memorySize += intRefsLen * 2;

        String[] strRefs = new String[intRefsLen];
        for (int k = 0; k < intRefsLen; k++) {
          // Pool indices must fall inside the pool read just above.
          strRefs[k] = stringGroups[bfin.readShort()];
        }

        intGroupRefs[i] = strRefs;
      }
      short intRefsGroupInt = bfin.readShort();
      int intGroupRefs1[][] = new int[intRefsGroupInt][];
      for (int i = 0; i < intRefsGroupInt; i++) {
        short k = bfin.readShort();
        memorySize += k * 4;

        int intRefs[] = new int[k];
        for (int j = 0; j < k; j++) {
          intRefs[j] = bfin.readInt();
        }
        intGroupRefs1[i] = intRefs;
      }
      short shortGroupsLen = bfin.readShort();
      short[][] shortGroupsRef = new short[shortGroupsLen][];
      for (int i = 0; i < shortGroupsLen; i++) {
        short shortRefsLen = bfin.readShort();

        memorySize += shortRefsLen * 2;

        short[] shortRefs = new short[shortRefsLen];
        for (int k = 0; k < shortRefsLen; k++) {
          shortRefs[k] = bfin.readShort();
        }

        shortGroupsRef[i] = shortRefs;
      }
      jdt.strings = strings;
      jdt.stringGroups = intGroupRefs;
      jdt.intGroups = intGroupRefs1;
      jdt.shortGroups = shortGroupsRef;
      jdt.memorySize = memorySize;
      bfin.close();
      jdt.path = path;
      // Memory is reserved only after the whole table has parsed.
      MemoryManager.reserve(memorySize);
      return jdt;
    } catch (Exception e) {
      throw new ErrorCodeException(0x01, "Don't load " + path);
    }
  }

  @Override
  public boolean isEvictable() {
    return !(ScriptVm.isScriptInUse(path));
  }

  @Override
  public int getSize() {
    return memorySize;
  }

  @Override
  public boolean equals(Object t) {
    // Equal to a String matching path, not to another DataTable.
    return path.equals(t);
  }

  @Override
  public void release() {
    strings = null;
    stringGroups = null;
    intGroups = null;
    shortGroups = null;
    // memorySize is zeroed, so a second release passes 0.
    MemoryManager.addUsage(memorySize);
    memorySize = 0;
  }
}
