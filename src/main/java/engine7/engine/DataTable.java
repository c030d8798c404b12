package engine7.engine;

import engine7.adapter.AdaResource;
import engine7.common.AppInfo;
import engine7.common.ObjVector;
import engine7.engine.detail.Cacheable;
import engine7.engine.detail.MemoryCache;
import engine7.engine.detail.ScriptObj;
import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Table resource held in a MemoryCache under its item name. The constructor reads the string pool,
 * the column types of each row and the item offsets. Item data stays in rawData and is decoded on
 * each load through reader.
 */
public class DataTable implements Cacheable {
    private final static int MEMCACHE_MIN_SIZE = 1024 * 1024;
    private final static int MEMCACHE_MAX_SIZE = 1024 * 1024 * 2;

    /**
     * Once more than 2 MiB of tables are held, the cache evicts down toward 1 MiB.
     */
    public static MemoryCache cache = new MemoryCache(MEMCACHE_MIN_SIZE, MEMCACHE_MAX_SIZE);
    // Shared buffer for the byte sizes of the rows of the item being read
    public static short[] rowSizes;
    /**
     * Ring buffers of reused objects. An object from nextObj is handed out again 256 calls later,
     * and one from nextTempObj 64 calls later, so uncached results must be used or copied before
     * then.
     */
    public static ScriptObj[] objPool = new ScriptObj[256];
    public static ScriptObj[] tempPool = new ScriptObj[64];

    static {
        MemoryManager.register(cache);
        for (int i = 0; i < objPool.length; i++) {
            objPool[i] = new ScriptObj();
        }
        for (int i = 0; i < tempPool.length; i++) {
            tempPool[i] = new ScriptObj();
        }
        // This holds one size per row, so any table loaded with loadRows or loadFiltered has at
        // most 64 rows.
        rowSizes = new short[64];
    }

    public static int objPoolIndex;
    public static int tempPoolIndex;

    public String[] strings;
    public short[][] rowColumns;
    public int[] offsets;
    public byte[] rawData;
    public ByteArrayInputStream rawStream;
    public DataInputStream reader;
    public String name;
    public int byteSize;

    public DataTable(String itemName) {
        // The stream is closed also when parsing fails.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(itemName)))) {
            // Checks for the file size plus 4 KiB of headroom before the arrays are allocated.
            MemoryManager.ensureFree(in.available() + (4 * 1024));
            if (in.readInt() != 100) throw new ErrorCodeException(1, "Table version error " + itemName);
            strings = new String[in.readInt()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = readString(in);
                // Size estimate is 64 bytes per string plus 2 per char, so "abc" counts 70.
                byteSize += 64 + strings[i].length() * 2;
            }
            rowColumns = new short[in.readInt()][];
            for (int i = 0; i < rowColumns.length; i++) {
                short[] columns = new short[in.readShort()];
                for (int j = 0; j < columns.length; j++)
                    columns[j] = in.readShort();
                rowColumns[i] = columns;
                byteSize += 16 + columns.length * 2;
            }
            offsets = new int[in.readInt()];
            byteSize += offsets.length * 4;
            for (int i = 0; i < offsets.length; i++)
                offsets[i] = in.readInt();
            rawData = new byte[in.readInt()];
            byteSize += rawData.length;
            in.readFully(rawData);
            // ByteArrayInputStream marks position 0 by default, so reader.reset() always returns
            // to the start of rawData.
            rawStream = new ByteArrayInputStream(rawData);
            reader = new DataInputStream(rawStream);
            in.close();
            name = itemName;
            // Reserved only after the whole file has been read, so a failed load reserves nothing.
            MemoryManager.reserve(byteSize);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new ErrorCodeException(1, "Don't load table " + itemName);
        }
    }

    public static int countItems(String tableName) {
        return getTable(tableName).itemCount();
    }

    public static DataTable getTable(String tableName) {
        // A hit moves the table to the front of the cache. Lookup matches by name through equals.
        DataTable table = (DataTable) cache.get(tableName);
        if (table == null) {
            table = new DataTable(tableName);
            // This can evict other tables, and it throws error code 4 if the cache is still over
            // its maximum.
            cache.put(table);
        }
        return table;
    }

    public static void clearCache() {
        cache.clear();
    }

    public static ScriptObj nextTempObj() {
        ScriptObj obj = tempPool[tempPoolIndex++];
        if (tempPoolIndex == tempPool.length) tempPoolIndex = 0;
        return obj;
    }

    public static ScriptObj nextObj() {
        ScriptObj obj = objPool[objPoolIndex++];
        if (objPoolIndex == objPool.length) objPoolIndex = 0;
        return obj;
    }

    @Override
    public int getSize() {
        return byteSize;
    }

    @Override
    public boolean equals(Object o) {
        // Compares against the cache key, which is a String name, not another DataTable.
        String s = (String) o;
        return name.hashCode() == s.hashCode();
    }

    public int itemCount() {
        // Offsets hold two ints per item, so 10 offsets make 5 items.
        return offsets.length / 2;
    }

    public static ScriptObj loadItemInto(String tableName, int index, ObjVector filter, boolean cacheValues) {
        // With cacheValues the holder and its values are new objects. Otherwise they come from the
        // pools and are overwritten as the pools wrap.
        ScriptObj holder = cacheValues ? new ScriptObj() : nextTempObj();
        DataTable table = getTable(tableName);
        try {
            table.loadFiltered(index, holder.getAry(), filter, cacheValues);
            return holder;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new ErrorCodeException(2, "Don't load item " + tableName + ":" + index);
        }
    }

    // Reads one value of the given column type into the row and returns its size in bytes
    @SneakyThrows
    public final int readValue(int mode, ObjVector row, boolean cacheValues) {
        ScriptObj obj = cacheValues ? new ScriptObj() : nextObj();
        // Mode 0 stores a short index into strings. The return value is the number of raw bytes
        // consumed. Unknown modes append a cleared value and consume nothing.
        switch (mode) {
            case 0:
                obj.setStr(strings[reader.readShort()]);
                row.append(obj);
                return 2;
            case 1:
                obj.setNum(reader.readInt());
                row.append(obj);
                return 4;
            case 2:
                obj.setNum(reader.readShort());
                row.append(obj);
                return 2;
            case 3:
                obj.setNum(reader.readByte());
                row.append(obj);
                return 1;
            default:
                obj.clear();
                row.append(obj);
                return 0;
        }
    }

    public static ScriptObj loadItem(String tableName, int itemIndex, boolean cacheData) {
        ScriptObj list = cacheData ? new ScriptObj() : nextTempObj();
        DataTable table = getTable(tableName);
        try {
            table.loadRows(itemIndex, list.getAry(), cacheData);
            return list;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new ErrorCodeException(2, "Don't load item " + tableName + ":" + itemIndex);
        }
    }

    public static String tablePath(int number) {
        return AppInfo.resourceName(number, ".te");
    }

    @SneakyThrows
    public final String readString(DataInputStream src) {
        // Strings are length-prefixed UTF-16: a short count, then two bytes per char, so a 3-char
        // string takes 8 bytes.
        short len = src.readShort();
        char[] text = new char[len];
        for (int i = 0; i < text.length; i++) {
            text[i] = src.readChar();
        }
        return String.valueOf(text);
    }

    // Loads only the rows whose indices are listed, in ascending order, in the filter
    @SneakyThrows
    public void loadFiltered(int index, ObjVector list, ObjVector filter, boolean cacheData) {
        int rowIndex = 0;
        // Item indices start at 1. Item 1 skips offsets[1] bytes and item 3 skips offsets[5],
        // counted from the start of rawData where the last reset left the reader.
        try {
            reader.skipBytes(offsets[(index * 2) - 1]);
            list.clear();
            for (int rowInd = 0; rowInd < rowColumns.length; rowInd++) {
                // Each item begins with one short per row giving that row's byte size.
                rowSizes[rowInd] = reader.readShort();
            }
            // The last filter entry is the highest row read. Later rows are never touched before
            // the reset.
            int maxFilter = ((ScriptObj) filter.get(filter.size() - 1)).getNum();
            int filterInd = 0;
            for (rowIndex = 0; rowIndex <= maxFilter; rowIndex++) {
                if (((ScriptObj) filter.get(filterInd)).getNum() == rowIndex) {
                    int offset = 0;
                    ScriptObj obj = cacheData ? new ScriptObj() : nextTempObj();
                    ObjVector row = obj.getAry();
                    row.clear();
                    short[] columns = rowColumns[rowIndex];
                    // The column list repeats until the row's byte size is used up. Columns {1, 2}
                    // take 6 bytes, so an 18-byte row yields 6 values.
                    while (offset < rowSizes[rowIndex]) {
                        for (int i = 0; i < columns.length; i++) {
                            offset += readValue(columns[i], row, cacheData);
                        }
                    }
                    list.append(obj);
                    filterInd++;
                } else {
                    // Unselected rows are passed over by their byte size.
                    reader.skipBytes(rowSizes[rowIndex]);
                }
            }
        } finally {
            // Returns to the start of rawData, which the next load's skip assumes, also after a
            // read that throws.
            reader.reset();
        }
    }

    @SneakyThrows
    public void loadRows(int index, ObjVector list, boolean cacheData) {
        try {
            reader.skipBytes(offsets[(index * 2) - 1]);
            list.clear();
            for (int i = 0; i < rowColumns.length; i++) {
                rowSizes[i] = reader.readShort();
            }
            for (int i = 0; i < rowColumns.length; i++) {
                int offset = 0;
                ScriptObj obj = cacheData ? new ScriptObj() : nextTempObj();
                ObjVector row = obj.getAry();
                row.clear();
                short[] columns = rowColumns[i];
                while (offset < rowSizes[i]) {
                    for (int n = 0; n < columns.length; n++) {
                        offset += readValue(columns[n], row, cacheData);
                    }
                }
                list.append(obj);
            }
        } finally {
            // Back to the start of rawData, also after a read that throws.
            reader.reset();
        }
    }

    @Override
    public void release() {
        strings = null;
        rowColumns = null;
        offsets = null;
        rawData = null;
        rawStream = null;
        reader = null;
        // After this, getSize returns 0, which MemoryCache.evict skips, and a second release adds
        // nothing.
        MemoryManager.addUsage(byteSize);
        byteSize = 0;
    }

    @Override
    public boolean isEvictable() {
        return true;
    }
}
