// Stand-in for the S3 endpoint that the API stand-in's upload-token reply names: keeps the objects the app PUTs in memory (the API stand-in serves them back).
package apiserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Plain sockets rather than com.sun.net.httpserver: the S3 client reads the "ETag" header by its
 * exact spelling (it checks it against the MD5 of what it sent), which that server would rewrite
 * as "Etag". Objects are addressed path-style, /bucket/key; a PUT needs a session token the API
 * handed out with an upload token. Bodies signed in aws-chunked form are decoded. The stored
 * objects are read back through the API stand-in, which serves them at its own /bucket/key.
 */
class S3Server {

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private final ServerSocket mSocket;
    private final Set<String> mSessionTokens = new HashSet<String>();
    private final Map<String, byte[]> mObjects = new HashMap<String, byte[]>();
    private final Map<String, String> mTypes = new HashMap<String, String>();

    S3Server() throws IOException {
        mSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!mSocket.isClosed()) {
                try {
                    Socket s = mSocket.accept();
                    daemon(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "s3-stand-in");
        t.setDaemon(true);
        t.start();
    }

    String url() {
        return "http://127.0.0.1:" + mSocket.getLocalPort();
    }

    void stop() {
        try {
            mSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    synchronized void allow(String sessionToken) {
        mSessionTokens.add(sessionToken);
    }

    synchronized boolean has(String bucket, String key) {
        return mObjects.containsKey(bucket + "/" + key);
    }

    synchronized void put(String bucketAndKey, byte[] data, String type) {
        mObjects.put(bucketAndKey, data);
        mTypes.put(bucketAndKey, type);
    }

    /** The object's bytes and content type, or null. */
    synchronized Object[] get(String bucketAndKey) {
        return mObjects.containsKey(bucketAndKey) ? new Object[] {mObjects.get(bucketAndKey), mTypes.get(bucketAndKey)} : null;
    }

    private void serve(Socket s) {
        try (Socket socket = s; InputStream in = new BufferedInputStream(s.getInputStream())) {
            OutputStream out = socket.getOutputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(LATIN1));
                out.flush();
            }
            byte[] body = new byte[Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0")];
            for (int n = 0, r; n < body.length; n += r) {
                if ((r = in.read(body, n, body.length - n)) < 0) throw new IOException("Body cut short");
            }
            String key = URLDecoder.decode(requestLine[1].split("\\?")[0].substring(1), "UTF-8");
            // Any other method gets 405 in this stub, unlike S3, which also serves GET, HEAD and
            // DELETE on an object.
            if (!requestLine[0].equals("PUT")) {
                reply(out, "405 Method Not Allowed", "text/plain", null, new byte[0]);
                return;
            }
            String sha = headers.get("x-amz-content-sha256");
            byte[] data = sha != null && sha.startsWith("STREAMING-") ? unchunk(body) : body;
            synchronized (this) {
                // Only the session token is checked here. The request's signature is never
                // verified, unlike S3, which refuses a bad signature with 403.
                if (!mSessionTokens.contains(headers.get("x-amz-security-token"))) {
                    reply(out, "403 Forbidden", "application/xml", null, "<Error><Code>InvalidToken</Code></Error>".getBytes(LATIN1));
                    return;
                }
                put(key, data, headers.containsKey("content-type") ? headers.get("content-type") : "application/octet-stream");
            }
            reply(out, "200 OK", "application/xml", "\"" + ApiServer.hex(ApiServer.digest("MD5", data)) + "\"", new byte[0]);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static void reply(OutputStream out, String status, String type, String etag, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\n" + (etag != null ? "ETag: " + etag + "\r\n" : "")
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(LATIN1));
        out.write(body);
        out.flush();
    }

    /** Decodes aws-chunked: "hexsize;chunk-signature=..\r\n" data "\r\n" ... up to the size 0 chunk. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0, eol, size; i < body.length; i = eol + 2 + size + 2) {
            for (eol = i; eol + 1 < body.length && !(body[eol] == '\r' && body[eol + 1] == '\n'); eol++) {
                // find the end of the chunk header
            }
            // Each chunk-signature is skipped in this stub, while S3 checks every one.
            size = Integer.parseInt(new String(body, i, eol - i, LATIN1).split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(body, eol + 2, size);
        }
        return out.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) >= 0 && b != '\n'; ) {
            if (b != '\r') sb.append((char) b);
        }
        return sb.toString();
    }
}
