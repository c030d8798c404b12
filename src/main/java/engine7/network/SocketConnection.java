/*
 * Runs a socket on its own thread and passes whole packets between it and caller threads through
 * two queues, each locked by synchronizing on the queue itself. The thread loop queues keepalives,
 * writes what sendPacket queued and moves complete incoming frames into recvQueue, which
 * receivePacket drains into a PacketReader. state goes from 0 while connecting to 1 once the
 * streams open, then to -1 when the thread ends. Both callers stop working once lastActive is
 * older than idleTimeout.
 */
package engine7.network;

import engine7.adapter.AdaSocket;
import engine7.common.ObjQueue;
import engine7.engine.ErrorCodeException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.GZIPInputStream;

public class SocketConnection implements Runnable {

	/**
	 * Sixteen zero bytes, the size of a sendPacket header with every field zero.
	 */
	public static final byte[] KEEPALIVE_PACKET = new byte[4*4];
	public String host;
	public int port;
	public ObjQueue sendQueue = new ObjQueue();
	public ObjQueue recvQueue = new ObjQueue();
	public AdaSocket socket;
    public DataOutputStream out;
    public int idleTimeout;
	public int keepAliveInterval;
	public long lastKeepAlive;
	public long lastActive;
	public Thread thread;
    public DataInputStream in;
	public boolean running = true;
	public boolean isReadingPacket;
	public int packetHeaderCmd,packetHeaderSeq,packetHeaderLen;
	/**
	 * Volatile because the connection thread writes it while other threads read it through
	 * getState.
	 */
	public volatile int state = 0; //connecting

    public SocketConnection(String host, int port, int idleTimeout, int keepAliveInterval) {
		this.host = host;
		this.port = port;
		this.idleTimeout = idleTimeout;
		this.keepAliveInterval = keepAliveInterval;
		lastKeepAlive = lastActive = System.currentTimeMillis();
		state = 0;
		thread = new Thread(this);
		thread.start();
	}
	
	public void close() {
		running = false;
		thread.interrupt();
	}
	
	public final void writeIntBE(byte[] dst, int pos, int value) {
		dst[pos] = (byte) ((value >>> 24) & 0xFF);  
		dst[pos + 1] = (byte) ((value >>> 16) & 0xFF);  
		dst[pos + 2] = (byte) ((value >>> 8) & 0xFF);  
		dst[pos + 3] = (byte) (value & 0xFF);
	}
	
	public final void pumpInput() {
		try {
			while (in.available() > 0) {
		    	lastActive = System.currentTimeMillis();
				// The header is read only when all 12 bytes are available, so readInt never waits
				// on the socket.
				if (!isReadingPacket && in.available() >= 4 * 3) {
					packetHeaderCmd = in.readInt();
					packetHeaderSeq = in.readInt();
					packetHeaderLen = in.readInt();
					// A frame with seq 0 is dropped after its header, and none of its payload is
					// read here.
					if (packetHeaderSeq == 0) continue;
					if (packetHeaderLen < 0) {
						throw new RuntimeException(String.format("invalid packet size:%d", packetHeaderLen));
					}
					isReadingPacket = true;
				}
				if (!isReadingPacket) {
					break;
				}
				if (in.available() >= packetHeaderLen) {
					// The array holds 12 + len bytes; receivePacket later reads the first four
					// payload bytes, at offset 8, as a length.
					byte[] temp = new byte[4 * 3 + packetHeaderLen];
					writeIntBE(temp, 0, packetHeaderCmd);
					writeIntBE(temp, 4, packetHeaderSeq);
					// The payload follows cmd and seq directly.
					int recvSize = 0;
					// available() reported len bytes, but read may return fewer, so it retries
					// every 10 ms. End of stream breaks out, and the check below then throws.
					while (recvSize < packetHeaderLen) {
						int amt = in.read(temp, 8 + recvSize, packetHeaderLen - recvSize);
						if(amt<=-1) {
							System.out.println("warnning:reach eof");
							break;
						}
						if(amt==0) {
							System.out.println("warnning:read 0 byte");
						}
						recvSize += amt;
						if(recvSize!=packetHeaderLen) {
							System.out.println(String.format("request more data:recv:%d size:%d", recvSize,packetHeaderLen));
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
							}
						} else {
							break;
						}
					}
					if(recvSize<packetHeaderLen) {
						throw new RuntimeException(String.format("warnning:recesize:%d < size:%d",recvSize,packetHeaderLen));
					}
					synchronized (recvQueue) {
						recvQueue.appendLast(temp);
					}
					isReadingPacket = false;
				}
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	public final void flushSendQueue() {
		byte[] bs;
		while (true) {
			// Only the dequeue is locked; the socket write happens outside the lock, so sendPacket
			// is not held up by I/O.
			synchronized (sendQueue) {
				if (sendQueue.size() <= 0) {
					break;
				}
				bs = (byte[])sendQueue.removeFirst();
			}
			try {
				out.write(bs);
				out.flush();
			} catch(Throwable e) {
				throw rethrow(e);
			}
		}
	}
	@Override
	public void run() {
		try {
			socket = new AdaSocket(host, port, keepAliveInterval);
			out = socket.getOutputStream();
			in = socket.getInputStream();
			state = 1; //connected
			while (running) {
				long now = System.currentTimeMillis();
				// sendPacket also moves lastKeepAlive, so a keepalive goes out only after
				// keepAliveInterval ms with nothing else sent.
				if (now - keepAliveInterval > lastKeepAlive) {
					lastKeepAlive = now;
					synchronized (sendQueue) {
						sendQueue.appendLast(KEEPALIVE_PACKET);
					}
				}
				flushSendQueue();
				pumpInput();
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
			e.printStackTrace(System.out);
			// Zeroing lastActive makes sendPacket and receivePacket see the idle timeout at once;
			// an interrupt from close ends the thread without this.
			lastActive = lastKeepAlive = 0;
		} finally {
			state = -1; //closed
			try {
				if(socket!=null) {
					socket.close();
				}
			} catch (Exception e) {
			}
			socket = null;
			out = null;
			in = null;
		}
	}

	public boolean sendPacket(PacketWriter writer) {
		if (System.currentTimeMillis() - lastActive > idleTimeout) {
			return false;
		}
		lastKeepAlive = System.currentTimeMillis();
		int size = writer.size();
		// The frame is cmd, seq, len and payload size as big-endian ints, then the payload, so a
		// 5-byte payload makes a 21-byte frame. copyTo also empties the writer for reuse.
		byte[] temp = new byte[4 * 4 + size];
		writeIntBE(temp, 0, writer.getCmd());
		writeIntBE(temp, 4, writer.getSeq());
		writeIntBE(temp, 8, writer.getLen());
		writeIntBE(temp, 12, size);
		writer.copyTo(temp,16);
		synchronized (sendQueue) {
			sendQueue.appendLast(temp);
		}
		return true;
	}

	public int getState() {
		return state;
	}

	public void receivePacket(PacketReader reader) {
		if (System.currentTimeMillis() - lastActive > idleTimeout) {
			// -1 in both cmd and seq signals a timed-out connection.
			reader.setCmd(-1);
			reader.setSeq(-1);
			return;
		}
		byte[] packet = null;
		synchronized (recvQueue) {
			if (recvQueue.size() > 0) {
				packet = (byte[])recvQueue.removeFirst();
			}
		}
		if (packet != null) {
			int cmd = readIntBE(packet, 0);
			int seq = readIntBE(packet, 4);
			// Uncompressed length; 0 when the payload is not gzipped.
			int len = readIntBE(packet, 8);
			reader.setCmd(cmd);
			reader.setSeq(seq);
			if (len == 0) {
				if (packet.length - 4 * 3 > reader.buffer.length) {
					throw new ErrorCodeException(4, "Invaild message content");
				}
				reader.load(packet, 4 * 3, packet.length - 4 * 3);
			} else {
				// A gzipped payload is expanded to exactly len bytes, and a len larger than the
				// reader's buffer is rejected before any allocation.
				if (len < 0 || len > reader.buffer.length) {
					throw new ErrorCodeException(4, "Invaild message content");
				}
				byte[] temp = gunzip(packet, 4 * 3, len);
				reader.load(temp, 0, temp.length);
			}
		} else {
			// Seq 0, with cmd and buffer left as before, means nothing was waiting.
			reader.setSeq(0); //heatbeat seq
		}
	}
	
	public final byte[] gunzip(byte[] buffer, int start, int len) {
		try {
			byte[] bs = new byte[len];
			int numread = 0;
			int total = 0;
			// ByteArrayInputStream clips the length at the array's end, so the gzip data runs from
			// start to the end of buffer.
			GZIPInputStream gzin = new GZIPInputStream(new ByteArrayInputStream(buffer, start, buffer.length));
			// Reads until len bytes are filled or the stream ends; a shorter stream leaves the
			// rest zero, and any failure becomes error code 4.
			while ((numread = gzin.read(bs, total, len - total)) > 0) {
				total += numread;
			}
			gzin.close();
			return bs;
		} catch(Exception e) {
			throw new ErrorCodeException(4, "Invaild message content");
		}
	}

	public final int readIntBE(byte[] buffer, int offset) {
		return ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
				| ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
