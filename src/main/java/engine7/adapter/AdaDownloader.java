/*
 * Runs one HTTP GET or POST on a worker thread started by the constructor and controlled through a
 * small job code in state. The caller sets the request, then polls getContentSize. The first call
 * queues the connect job and returns -2 until the worker stores the length, or -1 on failure.
 * download queues the body read into content, and getReceiveSize reports progress meanwhile. close
 * queues a code that makes the worker cancel the connection and exit.
 */
package engine7.adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public final class AdaDownloader implements Runnable {
    public Downloader downloader;
    public Thread thread;
    /**
     * Job code: 0 idle, 1 connect and read the length, 2 read the body, anything else cancels and
     * ends the worker.
     */
    public int state;
    /**
     * -3 means the length has not been requested, -2 that the request is queued; the worker then
     * stores the length or -1.
     */
    public int contentSize = -3;
    /**
     * download sets -2 to mark the body read as queued; getReceiveSize replaces it with the byte
     * count so far.
     */
    public int receiveSize = -3;
    public byte[] content;
    public boolean running = true;

    public AdaDownloader(String url) {
        System.out.println("Create connect httpURL=" + url);

        // A static HttpURLConnection setting, so it affects every connection in the process.
        HttpURLConnection.setFollowRedirects(true);

        this.downloader = new Downloader(url);
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void setRequest(String args, boolean isPost) {
        System.out.println("args=" + args + " post=" + isPost);

        downloader.setRequest(args, isPost);
    }

    public void setRequest(String args, byte[] contents) {
        downloader.setRequest(args, contents);
    }

    /**
     * Interrupting breaks the worker out of wait, so it sees code 3 and cancels; join then blocks
     * until the worker's current job finishes.
     */
    public void close() {
        state = 3;
        running = false;
        try {
            thread.interrupt();
            thread.join();
        } catch (Exception e) {
        }
    }

    /**
     * The -2 guard stops a repeat request only until getReceiveSize overwrites receiveSize.
     */
    public void download() {
        if (receiveSize != -2) {
            content = null;
            receiveSize = -2;
            synchronized(this) {
                state = 2;
                this.notify();
            }
        }
    }

    /**
     * Null until the body read finishes, and null again if it failed.
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * Only the first call queues the connect job; later calls return whatever the worker has
     * stored.
     */
    public int getContentSize() {
        if (contentSize == -3) {
            contentSize = -2;
            synchronized(this) {
                state = 1;
                this.notify();
            }
        }
        return contentSize;
    }

    public int getReceiveSize() {
        receiveSize = downloader.getReceiveSize();
        return receiveSize;
    }

    public void run() {
        while (running) {
            int job;
            synchronized(this) {
                try {
                    while (state == 0) this.wait();
                } catch (Exception e) {}
                job = state;
                state = 0;
            }

            switch (job) {
                case 1:
                    contentSize = downloader.getContentSize();
                    break;
                case 2:
                    content = downloader.download();
                    break;
                default:
                    downloader.cancel();
                    return;
            }
        }
    }


    /**
     * Holds one connection: getContentSize must run before download, since it opens the connection
     * and records contentLength.
     */
    public static class Downloader {
        public String url;
        public byte[] postData;
        public String requestParams;
        public boolean isPost;
        public HttpURLConnection connection;
        public InputStream input;
        public int contentLength;
        public int receivedSize;
        public Proxy proxy;

        public Downloader(String url) {
            this.url = url;

            proxy = detectProxy();
        }

        public void cancel() {
            if (connection != null) {
                connection.disconnect();
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {}
                input = null;
            }
        }

        public int getContentSize() {
            // Parameters go into the query for GET, and for POST when an explicit body is
            // supplied; for example, the path "a?x=1" with params "y=2" becomes "a?x=1&y=2".
            if (!isPost || postData != null) {
                if (requestParams != null) {
                    if (url.lastIndexOf("?") == -1) {
                        url += "?" + requestParams;
                    }
                    else {
                        url += "&" + requestParams;
                    }
                }
            }

            try {
                if (proxy != null) {
                    connection = (HttpURLConnection) new URL(url).openConnection(proxy);
                }
                else {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                }

                connection.setRequestProperty("ContentType", "multipart/form-data");
                // Asking for no compression keeps the body byte count equal to the announced
                // length read below.
                connection.setRequestProperty("Accept-Encoding", "identity");

                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(10 * 1000);
                connection.setUseCaches(false);
                connection.setDoInput(true);

                if (isPost && (requestParams != null || postData != null)) {
                    // A POST without an explicit body sends the parameters as its UTF-8 body.
                    if (postData == null) {
                        postData = requestParams.getBytes("utf-8");
                    }

                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                    connection.connect();

                    OutputStream os = connection.getOutputStream();
                    os.write(postData);
                    os.close();
                }
                else {
                    connection.setRequestMethod("GET");
                    connection.connect();
                }

                int responseCode = connection.getResponseCode();
                System.out.println("responseCode=" + responseCode);
                // A non-200 status and an unknown length, such as a response with no
                // Content-Length, both reach the catch and return -1.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new RuntimeException();
                }

                contentLength = connection.getContentLength();
                System.out.println("contentSize=" + contentLength);
                if (contentLength == -1) {
                    throw new RuntimeException();
                }
                return contentLength;
            } catch (Exception e) {
                if (connection != null) {
                    connection.disconnect();
                }

                return -1;
            }
        }

        public void setRequest(String args, boolean isPost) {
            this.requestParams = args;
            this.isPost = isPost;
        }

        public void setRequest(String args, byte[] post) {
            this.requestParams = args;
            this.postData = post;
            this.isPost = true;
        }

        public int getReceiveSize() {
            return receivedSize;
        }

        /**
         * The buffer is sized from contentLength, and read is repeated because one call may return
         * fewer bytes. receivedSize advances as the progress value, and any failure returns null.
         * The stream is closed in every case.
         */
        public byte[] download() {
            byte[] contents = null;
            try {
                input = connection.getInputStream();

                receivedSize = 0;
                contents = new byte[contentLength];

                while (receivedSize < contentLength) {
                    int remainLength = contentLength - receivedSize;
                    int recvLength = input.read(contents, receivedSize, remainLength);
                    if (recvLength < 0) {
                        // the stream ended before the announced length
                        throw new EOFException();
                    }
                    receivedSize += recvLength;
                }
            } catch (Exception e) {
                if (connection != null) {
                    connection.disconnect();
                }
                contents = null;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                    input = null;
                }
            }

            return contents;
        }
    }

    /**
     * Returns an HTTP proxy only on an active mobile network with http.proxyHost set; the port
     * comes from http.proxyPort. AdaResource.context must be set before this runs.
     */
    public static Proxy detectProxy() {
        final ConnectivityManager cm = (ConnectivityManager) AdaResource.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isAvailable() && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
            final String proxyHost = System.getProperty("http.proxyHost");
            if (proxyHost != null && proxyHost.length() > 0) {
                final int port = Integer.parseInt(System.getProperty("http.proxyPort"));
                final InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, port);
                return new Proxy(Proxy.Type.HTTP, proxyAddress);
            }
        }
        return null;
    }

    /**
     * Sends the request synchronously on the calling thread and discards the response, so it can
     * block for up to the connect and read timeouts.
     */
    public static void httpNotify(String url) {
        HttpURLConnection.setFollowRedirects(true);

        Downloader downloader = new Downloader(url);
        downloader.getContentSize();
        downloader.cancel();
    }
}
