/*
 * Builds one outgoing payload in a growable byte stream through a DataOutputStream, so values are
 * big-endian, and rethrows checked exceptions unchecked. cmd, seq and len are only carried along
 * for SocketConnection.sendPacket to place in the frame header. After the writes, copyTo moves the
 * bytes out and empties the stream for the next packet.
 */
package engine7.network;

import engine7.common.ObjVector;
import engine7.engine.detail.ScriptObj;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class PacketWriter {
	public ExposedByteStream buffer;
	public DataOutputStream dataOut;
	public int cmd;
	public int seq;
	public int len;

	/**
	 * Exposes the internal array and count, so copyTo can copy without the extra array that
	 * toByteArray would allocate.
	 */
	public class ExposedByteStream extends ByteArrayOutputStream {
		public ExposedByteStream(int size) {
			super(size);
		}

		public byte[] getBuffer() {
			return buf;
		}

		public int getCount() {
			return count;
		}

		@Override
		public void reset() {
			// Only count is cleared; the grown array is kept and gets overwritten by the next
			// packet.
			count = 0;
		}
	}

	public PacketWriter(int size) {
		buffer = new ExposedByteStream(size);
		dataOut = new DataOutputStream(buffer);
	}
	
	public void setSeq(int seq) {
		this.seq = seq;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}
	
	public int getCmd() {
		return cmd;
	}
	
	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}

	public void writeInt(int i) {
		try {
			dataOut.writeInt(i);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public void writeShort(int s) {
		try {
			dataOut.writeShort(s);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * dst needs room for size() bytes from offset; because of the reset afterwards, a second call
	 * copies nothing.
	 */
	public void copyTo(byte[] dst, int offset) {
		byte[] buffer = this.buffer.getBuffer();
		int count = this.buffer.getCount();
		System.arraycopy(buffer, 0, dst, offset, count);
		this.buffer.reset();
	}
	public int getSeq() {
		return seq;
	}

	public void writeByte(int data) {
		try {
			dataOut.writeByte(data);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Uses the stream's count rather than dataOut.size(), because copyTo never resets the
	 * DataOutputStream's own counter.
	 */
	public int size() {
		return buffer.getCount();
	}

	public void writeBytes(byte[] data) {
		try {
			dataOut.write(data);
		} catch (Throwable e) {
			throw rethrow(e);
		}		
	}

	public void writeBoolean(boolean value) {
		try {
			dataOut.writeBoolean(value);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public void writeUTF(String str) {
		try {
			dataOut.writeUTF(str);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public void writeObject(ScriptObj obj) {
		// Writes the tags that PacketReader.readObject expects; unknown types go out as tag 0,
		// which the reader turns into clear().
		switch (obj.type()) {
			case 1:
				writeByte(1);
				writeBoolean(obj.getBol());
				break;
			case 2: //int
				writeByte(2);
				writeInt(obj.getNum());
				break;
			case 3: //str
				writeByte(3);
				writeUTF(obj.getStr());
				break;
			case 4:
				writeByte(4);
				byte[] data = (byte[])obj.getObj();
				writeInt(data.length);
				writeBytes(data);
				break;
			case 5: //ary
				writeByte(5);
				ObjVector ary = obj.getAry();
				// The element count is written in 2 bytes, so only its low 16 bits are kept.
				writeShort(ary.size());
				for( int i=0;i<ary.size();i++) {
					writeObject((ScriptObj) ary.get(i));
				}
				break;
			default:
				writeByte(0);
				break;
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
