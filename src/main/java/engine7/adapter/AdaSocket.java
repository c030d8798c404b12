package engine7.adapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Adaptive 脚本中访问的 Socket 接口
 *
 */
public class AdaSocket {

    /** Socket */
    public Socket socket;
    /** 用于 socket 的输入流 */
    public DataInputStream input;
    /** 用于 socket 的输出流 */
    public DataOutputStream output;

    /**
     * 创建一个 Socket 并解析地址
     * @param address IP 或 域名
     * @param port 端口
     * @param timeout 连接及读取超时
     */
    public AdaSocket(String address, int port, int timeout) {
        try {
            socket = new Socket();
            socket.setSendBufferSize(64 * 1024);
            socket.setReceiveBufferSize(64 * 1024);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(timeout);
            socket.connect(new InetSocketAddress(InetAddress.getByName(address), port), timeout);
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());
        } catch (Throwable throwable) {
            close();
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 断开连接并关闭流
     */
    public void close() {
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception exception) { }
        output = null;
        input = null;
    }

    /**
     * Get socket's input stream
     * @return {DataInputStream}
     */
    public DataInputStream getInputStream() {
        return input;
    }

    /**
     * Get socket's output stream
     * @return {DataOutputStream}
     */
    public DataOutputStream getOutputStream() {
        return output;
    }

    /**
     * 不声明地重新抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
