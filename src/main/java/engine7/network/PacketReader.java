/*
 * Holds one received payload in a fixed buffer and decodes big-endian values from it, rethrowing
 * the stream's checked exceptions unchecked. load must come first: it copies the bytes in and
 * rewinds the stream to them. readObject then parses the tagged encoding that
 * PacketWriter.writeObject produces.
 */
package engine7.network;

import engine7.common.ObjVector;
import engine7.engine.detail.ScriptObj;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class PacketReader {
    public byte[] buffer;
    public ResettableByteStream stream;
	public DataInputStream dataIn;
	public int cmd;
	public int seq;
	
	public class ResettableByteStream extends ByteArrayInputStream {
		public ResettableByteStream(byte[] buffer) {
			super(buffer);
		}
		/**
		 * Sets the protected end, position and mark of ByteArrayInputStream, so reads start at 0
		 * and reach end of stream after length bytes; one buffer thus serves every packet.
		 */
		public void resetToLength(int length) {
			this.count = length;
			this.pos = 0;
			this.mark = 0;
		}
	}
	
	public PacketReader(int size) {
		buffer = new byte[size];
		stream = new ResettableByteStream(buffer);
		dataIn = new DataInputStream(stream);
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}
	
	public void setSeq(int seq) {
		this.seq = seq;
	}
	
	public byte readByte() {
		try {
			return dataIn.readByte();
		} catch( Throwable e) {
			throw rethrow(e);
		}
	}
	
	public int readInt() {
		try {
			return dataIn.readInt();
		} catch( Throwable e) {
			throw rethrow(e);
		}
	}
	
	public short readShort() {
		try {
			return dataIn.readShort();
		} catch( Throwable e) {
			throw rethrow(e);
		}
	}

	public String readUTF() {
		try {
			return dataIn.readUTF();
		} catch( Throwable e) {
			throw rethrow(e);
		}
	}
	
	public int getSeq() {
		return seq;
	}
	
	public int getCmd() {
		return cmd;
	}

	public boolean readBoolean() {
		try {
			return dataIn.readBoolean();
		} catch( Throwable e) {
			throw rethrow(e);
		}
	}
	
	public void load(byte[] buffer,int start,int length) {
		// length must not exceed the buffer size, or arraycopy throws; older bytes past length
		// stay in the buffer but cannot be read.
		System.arraycopy(buffer, start, this.buffer, 0, length);
		stream.resetToLength(length);
	}

	public void readObject(ScriptObj obj) {
		byte type = readByte();
		// Tags are 1 boolean, 2 int, 3 modified UTF-8 string and 5 an array with a 2-byte count of
		// nested tagged values. Any other tag, including the 0 the writer sends for unknown types,
		// clears obj.
		switch (type) {
		case 1:
			obj.setBol(readBoolean());
			break;
		case 2:
			obj.setNum(readInt());
			break;
		case 3:
			obj.setStr(readUTF());
			break;
		// Raw bytes, as PacketWriter sends them: a 4-byte length, then the bytes.
		case 4:
			byte[] data = new byte[readInt()];
			try {
				dataIn.readFully(data);
			} catch( Throwable e) {
				throw rethrow(e);
			}
			obj.setObj(data);
			break;
		case 5:
			// Elements are appended depth first to the array obj already holds; a negative count
			// adds none.
			ObjVector ary = obj.getAry();
			short len = readShort();
			for (int i = 0; i < len; i++) {
				ScriptObj element = new ScriptObj();
				ary.append(element);
				readObject(element);
			}
			break;
		default:
			obj.clear();
			break;
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
