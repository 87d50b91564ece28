package ingest;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for an RTMPS ingest server: answers the RTMP handshake, reads messages no faster than
 * kbps, closes a connection that publishes another stream key than the one given, and prints the
 * bytes and rate of each connection. Usage, from the project's root: IngestServer port kbps [streamKey]
 */
public class IngestServer {
    private static final char[] PASSWORD = "ingest".toCharArray();

    public static void main(String[] args) throws Exception {
        int kbps = Integer.parseInt(args[1]);
        String streamKey = args.length > 2 ? args[2] : null;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/ingest.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        ServerSocket server = tls.getServerSocketFactory().createServerSocket();
        server.setReceiveBufferSize(16384);
        server.bind(new InetSocketAddress("localhost", Integer.parseInt(args[0])));
        System.out.println("Ingest listening on port " + args[0] + " at " + kbps + " kbps");
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket, kbps, streamKey)).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private static void serve(Socket socket, int kbps, String streamKey) {
        long start = System.nanoTime();
        long bytes = 0;
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] c0c1 = new byte[1 + 1536];
            in.readFully(c0c1);
            byte[] s0s1s2 = new byte[1 + 2 * 1536];
            s0s1s2[0] = 3;
            System.arraycopy(c0c1, 1, s0s1s2, 1 + 1536, 1536);
            socket.getOutputStream().write(s0s1s2);
            in.readFully(new byte[1536]);
            bytes = c0c1.length + 1536;
            int chunkSize = 128;
            // Expects a 12-byte format 0 header on each message and a one-byte header before each
            // further chunk; unlike a real ingest, it never answers connect or publish.
            while (in.read() >= 0) {
                in.skipBytes(3);
                int length = in.readUnsignedShort() << 8 | in.readUnsignedByte();
                int type = in.readUnsignedByte();
                in.skipBytes(4);
                byte[] payload = new byte[length];
                for (int read = 0; read < length; read += chunkSize) {
                    if (read > 0) {
                        in.readUnsignedByte();
                    }
                    in.readFully(payload, read, Math.min(chunkSize, length - read));
                }
                bytes += 12 + length;
                if (type == 1) {
                    chunkSize = ByteBuffer.wrap(payload).getInt();
                } else if (type == 20) {
                    DataInputStream amf = new DataInputStream(new ByteArrayInputStream(payload));
                    amf.readByte();
                    if (amf.readUTF().equals("publish")) {
                        amf.skipBytes(1 + 8 + 1 + 1);
                        String published = amf.readUTF();
                        System.out.println("Publish " + published);
                        if (streamKey != null && !streamKey.equals(published)) {
                            System.out.println("Wrong stream key; closing");
                            return;
                        }
                    }
                }
                // Throttles to kbps, which a real ingest does not: bytes times 8,000,000 over kbps
                // is the due time in ns, so 187,500 bytes at 1500 kbps are due after 1 s.
                long due = start + bytes * 8_000_000 / kbps;
                Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000));
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("Connection ended: " + e);
        } finally {
            double seconds = (System.nanoTime() - start) / 1e9;
            System.out.printf("Connection: %d bytes in %.1f s, %.0f kbps%n", bytes, seconds, bytes * 8 / seconds / 1000);
        }
    }
}
