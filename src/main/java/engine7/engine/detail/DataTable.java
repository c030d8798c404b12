/*
 * Loads an encrypted binary table from a resource into string, string-group, int-group and
 * short-group arrays, and tracks an estimate of its memory use for the engine's cache. load reads
 * a length-prefixed payload, reserves room, decrypts it and then parses five count-prefixed
 * sections in a fixed order. The second section is a string pool that is only reachable through
 * the string groups. The Cacheable methods let the cache size the table, skip it while a script
 * still uses its path, and drop its arrays through release.
 */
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

  public static DataTable load(String path) {
    DataTable table = new DataTable();
    // The resource stream is closed on every way out, a failed read included.
    try (DataInputStream in = new DataInputStream(AdaResource.getResourceContent(path))) {
      byte[] buf;
      // The first int is the byte length of the encrypted payload that follows.
      int payloadLength = in.readInt();
      // the payload is decrypted with a key derived from its length
      byte[] key = (String.valueOf(payloadLength)).getBytes();

      // Room for twice the payload is requested before the buffer is allocated, which covers the
      // raw bytes plus the parsed data.
      MemoryManager.ensureFree(payloadLength * 2);
      buf = new byte[payloadLength];

      in.readFully(buf);
      in.close();
      AppInfo.decrypt(buf, key);

      // This is an estimate rather than a measured size: each string counts 40 plus 2 per
      // character, so "abc" counts 46; group entries count 2 per short reference and 4 per int.
      int memorySize = 0;

      DataInputStream data = new DataInputStream(new ByteArrayInputStream(buf));

      short stringsLen = data.readShort();
      String[] strings = new String[stringsLen];
      for (int i = 0; i < stringsLen; i++) {
        strings[i] = data.readUTF();
        memorySize += 40 + strings[i].length() * 2;
      }
      short stringPoolLen = data.readShort();
      String[] stringPool = new String[stringPoolLen];
      for (int i = 0; i < stringPoolLen; i++) {
        stringPool[i] = data.readUTF();
        memorySize += 40 + stringPool[i].length() * 2;
      }
      short stringGroupsLen = data.readShort();
      String[][] stringGroups = new String[stringGroupsLen][];
      for (int i = 0; i < stringGroupsLen; i++) {
        short stringRefsLen = data.readShort();
        memorySize += stringRefsLen * 2;

        String[] stringRefs = new String[stringRefsLen];
        for (int k = 0; k < stringRefsLen; k++) {
          // Each group entry is a short index into the pool read earlier, so the pool section has
          // to come before the group section. An out-of-range index throws, and the catch below
          // turns that into the load error.
          stringRefs[k] = stringPool[data.readShort()];
        }

        stringGroups[i] = stringRefs;
      }
      short intGroupsLen = data.readShort();
      int intGroups[][] = new int[intGroupsLen][];
      for (int i = 0; i < intGroupsLen; i++) {
        short k = data.readShort();
        memorySize += k * 4;

        int ints[] = new int[k];
        for (int j = 0; j < k; j++) {
          ints[j] = data.readInt();
        }
        intGroups[i] = ints;
      }
      short shortGroupsLen = data.readShort();
      short[][] shortGroups = new short[shortGroupsLen][];
      for (int i = 0; i < shortGroupsLen; i++) {
        short shortRefsLen = data.readShort();

        memorySize += shortRefsLen * 2;

        short[] shortRefs = new short[shortRefsLen];
        for (int k = 0; k < shortRefsLen; k++) {
          shortRefs[k] = data.readShort();
        }

        shortGroups[i] = shortRefs;
      }
      table.strings = strings;
      table.stringGroups = stringGroups;
      table.intGroups = intGroups;
      table.shortGroups = shortGroups;
      table.memorySize = memorySize;
      data.close();
      table.path = path;
      // The estimate is reserved only after every section has parsed.
      MemoryManager.reserve(memorySize);
      return table;
    } catch (Exception e) {
      // Every failure, whether I/O, a bad length, a bad index or a decrypt error, becomes error
      // code 0x01 naming the path.
      throw new ErrorCodeException(0x01, "Don't load " + path);
    }
  }

  @Override
  public boolean isEvictable() {
    // The table may be evicted only while the script VM reports that no script is using this path.
    return !(ScriptVm.isScriptInUse(path));
  }

  @Override
  public int getSize() {
    return memorySize;
  }

  @Override
  public boolean equals(Object t) {
    // The comparison is between this table's path string and the given object, so a table matches
    // its path String.
    return path.equals(t);
  }

  @Override
  public void release() {
    strings = null;
    stringGroups = null;
    intGroups = null;
    shortGroups = null;
    MemoryManager.addUsage(memorySize);
    memorySize = 0;
  }
}
