/*
 * Keeps named maps of ScriptObj values in memory and persists each map as a binary file through
 * AdaResource. select picks the current name, and load, save, getValue, setValue, remove and
 * delete then act on it. Each of these throws error code 2 when nothing is selected, except
 * delete, which swallows the error. A file holds an int entry count, then for each entry a UTF key
 * and a tagged value written by writeValue and read back by readValue.
 */
package engine7.extend;

import engine7.adapter.AdaResource;
import engine7.common.HashMap;
import engine7.common.ObjVector;
import engine7.engine.ErrorCodeException;
import engine7.engine.detail.ScriptObj;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

public class ScriptDataStore {
	public static String selectedName;
	public static HashMap stores = new HashMap();
	
	public static void requireSelected() {
		if (selectedName == null)
			throw new ErrorCodeException(2, "Haven't select data");
	}
	
	public static boolean load() {
		requireSelected();
		return loadStore(selectedName);
	}

	public static void delete() {
		try {
			requireSelected();
			stores.remove(selectedName);
			AdaResource.deleteFile(selectedName);
		} catch (Exception ex) {
			
		}
	}
	
	public static boolean save() {
		requireSelected();
		return saveStore(selectedName);
	}
	
	/**
	 * Only records the name and reports whether its file exists; nothing is loaded until load.
	 */
	public static boolean select(String name) {
		if (name == null)
			throw new ErrorCodeException(2, "Data name isn't null");
		
		selectedName = name;
		return AdaResource.fileIsExist(name);
	}

	/**
	 * Tags: 1 boolean, 2 int, 3 UTF string, 5 short count then nested values; any other tag, 0
	 * included, clears target. I/O errors are rethrown unchecked, and loadStore turns them into
	 * false.
	 */
	public static void readValue(ScriptObj target, DataInputStream s) {
		try {
			byte type = s.readByte();
			switch (type) {
				case 1:
					target.setBol(s.readBoolean());
					break;
				case 2:
					target.setNum(s.readInt());
					break;
				case 3:
					target.setStr(s.readUTF());
					break;
				case 5:
					short size = s.readShort();
					ObjVector ary = new ObjVector();
					for (int i = 0; i < size; ++i) {
						ScriptObj o = new ScriptObj();
						readValue(o, s);
						ary.append(o);
					}
					target.setAry(ary);
					break;
				default:
					target.clear();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Expects a map for the selected name, created by load or setValue.
	 */
	public static ScriptObj getValue(String key) {
		requireSelected();
		return (ScriptObj)((HashMap)stores.get(selectedName)).get(key);
	}

	/**
	 * The whole file is built in memory and written in one call; any exception, a name without a
	 * map included, returns false.
	 */
	public static boolean saveStore(String name) {
		HashMap map = (HashMap)stores.get(name);
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream(7168);
			DataOutputStream dos = new DataOutputStream(os);
			HashMap.HashIterator it = map.keys();
			dos.writeInt(map.size());
			while (it.hasNext()) {
				String key = (String)it.next();
				dos.writeUTF(key);
				writeValue((ScriptObj)map.get(key), dos);
			}
			AdaResource.setFileContent(name, os.toByteArray(), false);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean loadStore(String name) {
		HashMap map = new HashMap();
		// The map is replaced before the file check, so a missing file leaves an empty map, and a
		// failed read keeps the entries read before it.
		stores.put(name, map);
		if (!AdaResource.fileIsExist(name)) {
			return false;
		} else {
			// The file is closed on every way out, a failed read included.
			try (InputStream is = AdaResource.getFileContent(name);
					DataInputStream dis = new DataInputStream(new BufferedInputStream(is))) {
				int size = dis.readInt();
				for (int i = 0; i < size; ++i) {
					String key = dis.readUTF();
					ScriptObj value = new ScriptObj();
					readValue(value, dis);
					map.put(key, value);
				}
				dis.close();
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	public static void writeValue(ScriptObj source, DataOutputStream s) {
		try {
			int type = source.type();
			switch (type) {
			case 1:
				s.writeByte(1);
				s.writeBoolean(source.getBol());
				break;
			case 2:
				s.writeByte(2);
				s.writeInt(source.getNum());
				break;
			case 3:
				s.writeByte(3);
				s.writeUTF(source.getStr());
				break;
			case 5:
				s.writeByte(5);
				ObjVector ary = source.getAry();
				s.writeShort(ary.size());
				for (int i = 0; i < ary.size(); ++i)
					writeValue((ScriptObj)ary.get(i), s);
				break;
			// Untyped or unknown values are written as tag 0 with no payload.
			default:
				s.writeByte(0);
				break;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public static void setValue(String key, ScriptObj value) {
		requireSelected();
		HashMap map = (HashMap)stores.get(selectedName);
		if (map == null) {
			map = new HashMap();
			stores.put(selectedName, map);
		}
		// Stores a new ScriptObj built from value, not value itself.
		map.put(key, new ScriptObj(value));
	}
	
	public static void remove(String key) {
		requireSelected();
		((HashMap)stores.get(selectedName)).remove(key);
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Callers write throw sneakyThrow(t) so the compiler sees the statement end; this method
		// always throws.
		throw (T) thrown;
	}
}
