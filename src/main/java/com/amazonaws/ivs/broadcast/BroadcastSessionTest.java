/*
 * Each instance runs one upload test on its own thread, started by the constructor: run opens a
 * TLS socket, does the RTMP handshake, sends set chunk size, connect and publish, then writes
 * zero-filled video messages until the duration ends or cancel is called. The payload bytes
 * written become a bitrate, and the ladder rungs whose minimum fits in it become the
 * recommendations. Each stage goes through report, which posts a Result to the main looper. cancel
 * shares the volatile cancelled flag and socket with run, so it ends the loop and silences results
 * not yet delivered.
 */
package com.amazonaws.ivs.broadcast;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocketFactory;

/**
 * A network test: publishes test video to an rtmps ingest for a while, measures the upload bitrate
 * and recommends the video settings that it carries.
 */
public class BroadcastSessionTest {
    /**
     * run reports CONNECTING first, TESTING on every loop pass, then SUCCESS, or ERROR if an
     * Exception is thrown.
     */
    public enum Status { CONNECTING, TESTING, SUCCESS, ERROR }

    public static class Result {
        public final Status status;
        public final float progress;
        public final Exception exception;
        /**
         * Empty except on SUCCESS, and empty then too if usable is under 500,000, the lowest
         * minimum in the ladder.
         */
        public final List<BroadcastConfiguration.Video> recommendations;

        Result(Status status, float progress, Exception exception, List<BroadcastConfiguration.Video> recommendations) {
            this.status = status;
            this.progress = progress;
            this.exception = exception;
            this.recommendations = recommendations;
        }
    }

    /** Width, height, then minimum, initial and maximum bitrates. */
    private static final int[][] LADDER = {
            {1920, 1080, 4_500_000, 6_000_000, 8_500_000},
            {1280, 720, 2_500_000, 3_500_000, 6_000_000},
            {852, 480, 1_000_000, 1_500_000, 3_000_000},
            {640, 360, 500_000, 800_000, 1_500_000}};
    /** The share of the measured bitrate that a recommendation may use. */
    private static final double HEADROOM = 0.8;
    private static final int HANDSHAKE_SIZE = 1536;
    /**
     * Bytes of each video message, also announced as the chunk size so that every message travels
     * in one chunk.
     */
    private static final int MESSAGE_SIZE = 16384;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Consumer<Result> callback;
    private volatile boolean cancelled;
    /**
     * Lets cancel close the socket from another thread, which makes a blocked write fail.
     */
    private volatile Socket socket;

    BroadcastSessionTest(String endpoint, String streamKey, double durationSeconds, Consumer<Result> callback) {
        this.callback = callback;
        new Thread(() -> run(endpoint, streamKey, durationSeconds)).start();
    }

    public void cancel() {
        cancelled = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void run(String endpoint, String streamKey, double durationSeconds) {
        report(Status.CONNECTING, 0, null, List.of());
        try {
            URI uri = new URI(endpoint);
            // A URI without a host, such as a bare word, fails here and is reported as ERROR.
            if (uri.getHost() == null) {
                throw new IllegalArgumentException("No host in endpoint " + endpoint);
            }
            // Port 443 when the endpoint names none; the socket closes when the block ends, by
            // success or by an exception.
            try (Socket socket = SSLSocketFactory.getDefault().createSocket(uri.getHost(), uri.getPort() < 0 ? 443 : uri.getPort())) {
                this.socket = socket;
                // A small send buffer makes each write wait for the network, so the writes measure it.
                socket.setSendBufferSize(MESSAGE_SIZE);
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                // The handshake's C2 stays in the buffered stream and goes out with the first
                // messages at the flush below.
                handshake(new DataInputStream(socket.getInputStream()), out);

                // Set chunk size, type 1 on chunk stream 2: the payload 0, 0, 64, 0 is 16384
                // big-endian, raising the chunk size from RTMP's default of 128.
                sendMessage(out, 2, 1, 0, 0, new byte[] {0, 0, MESSAGE_SIZE >> 8, 0});
                ByteArrayOutputStream connect = new ByteArrayOutputStream();
                DataOutputStream amf = new DataOutputStream(connect);
                writeAmfString(amf, "connect");
                amf.writeByte(0);
                amf.writeDouble(1);
                // An AMF0 object with one key, app, written as a bare length-prefixed name; the
                // empty key and end marker 9 below close it.
                amf.writeByte(3);
                amf.writeUTF("app");
                writeAmfString(amf, uri.getPath().replaceAll("^/|/$", ""));
                amf.writeShort(0);
                amf.writeByte(9);
                sendMessage(out, 3, 20, 0, 0, connect.toByteArray());
                ByteArrayOutputStream publish = new ByteArrayOutputStream();
                amf = new DataOutputStream(publish);
                writeAmfString(amf, "publish");
                amf.writeByte(0);
                amf.writeDouble(2);
                amf.writeByte(5);
                writeAmfString(amf, streamKey);
                writeAmfString(amf, "live");
                sendMessage(out, 3, 20, 1, 0, publish.toByteArray());
                out.flush();

                byte[] video = new byte[MESSAGE_SIZE];
                long start = System.nanoTime();
                // For 10 s this is 10,000,000,000 ns; a duration of 0 skips the loop, so usable is
                // 0 and no rung is recommended.
                long durationNanos = (long) (durationSeconds * 1e9);
                long elapsed;
                long sent = 0;
                while (!cancelled && (elapsed = System.nanoTime() - start) < durationNanos) {
                    report(Status.TESTING, (float) elapsed / durationNanos, null, List.of());
                    sendMessage(out, 4, 9, 1, (int) (elapsed / 1_000_000), video);
                    out.flush();
                    sent += video.length;
                }
                // Divides by the real time taken, which can pass the duration by the last write:
                // 40,960,000 bytes in 10 s give 32,768,000 bps.
                double bitsPerSecond = sent * 8 / ((System.nanoTime() - start) / 1e9);
                // Keeps 80% and caps at the int range: 2,000,000 bps gives 1,600,000.
                int usable = (int) Math.min(Integer.MAX_VALUE, bitsPerSecond * HEADROOM);
                List<BroadcastConfiguration.Video> recommendations = new ArrayList<>();
                for (int[] rung : LADDER) {
                    // Keeps a rung whose minimum fits: with 1,600,000 usable, only 852x480 and
                    // 640x360 remain, the larger first.
                    if (rung[2] <= usable) {
                        // Initial and maximum are capped at usable, so 852x480 gets 1,500,000 and
                        // 1,600,000, and 640x360 keeps 800,000 and 1,500,000.
                        recommendations.add(new BroadcastConfiguration.Video(Math.min(rung[3], usable), rung[2],
                                Math.min(rung[4], usable), new PointF(rung[0], rung[1])));
                    }
                }
                report(Status.SUCCESS, 1, null, recommendations);
            }
        } catch (Exception e) {
            report(Status.ERROR, 0, e, List.of());
        }
    }

    /** C0 and C1, then S0, S1 and S2 from the server, then C2, which echoes S1. */
    private static void handshake(DataInputStream in, DataOutputStream out) throws IOException {
        byte[] c0c1 = new byte[1 + HANDSHAKE_SIZE];
        c0c1[0] = 3;
        out.write(c0c1);
        out.flush();
        byte[] s0s1s2 = new byte[1 + 2 * HANDSHAKE_SIZE];
        // Blocks until S0, S1 and S2 (3073 bytes) arrive; a shorter reply throws EOFException.
        in.readFully(s0s1s2);
        // C2 is S1 echoed: bytes 1 to 1536 of the reply.
        out.write(s0s1s2, 1, HANDSHAKE_SIZE);
    }

    private static void writeAmfString(DataOutputStream amf, String value) throws IOException {
        // AMF0 string marker 2; writeUTF adds the 2-byte length AMF0 expects and gives AMF0's
        // bytes for plain ASCII values.
        amf.writeByte(2);
        amf.writeUTF(value);
    }

    /** One message in one chunk, with a type 0 chunk header. */
    private static void sendMessage(DataOutputStream out, int chunkStreamId, int type, int messageStreamId,
                                    int timestamp, byte[] payload) throws IOException {
        out.writeByte(chunkStreamId);
        // The timestamp as 3 big-endian bytes: the short holds bits 8 to 23 and the byte bits 0 to
        // 7; the length below is written the same way.
        out.writeShort(timestamp >> 8);
        out.writeByte(timestamp);
        out.writeShort(payload.length >> 8);
        out.writeByte(payload.length);
        out.writeByte(type);
        // The message stream id is the one little-endian field of the header.
        out.writeInt(Integer.reverseBytes(messageStreamId));
        out.write(payload);
    }

    private void report(Status status, float progress, Exception exception, List<BroadcastConfiguration.Video> recommendations) {
        Result result = new Result(status, progress, exception, recommendations);
        // Runs on the main looper; the cancelled check there drops results posted before a cancel
        // but not yet delivered.
        mainHandler.post(() -> {
            if (!cancelled) {
                callback.accept(result);
            }
        });
    }
}
