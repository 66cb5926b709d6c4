package com.evralix.gdudecoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.logs.RonLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Receives the aircraft's H.264 stream on GlobalVariable.UDP_SOCKET_IMG_PORT, cuts it into NAL
 * units at their start codes, hands each unit to the listener, feeds it to an AVC MediaCodec
 * drawing on the given Surface, and while a local recording runs, writes it to that file.
 */
public class GduDecoder {

    private static final long INPUT_TIMEOUT_US = 10000;

    private final GduCommunication mGduCommunication;
    private OnDecoderListener onDecoderListener;
    private byte[] sha1Values;

    private int width, height;
    private byte[] sps, pps;
    private Surface surface;
    private MediaCodec mediaCodec;
    private DatagramSocket socket;
    private volatile boolean running;
    private volatile boolean paused;
    private OutputStream videoOut;
    /** The recording starts at an SPS, so that the file can be decoded from its start. */
    private boolean videoStarted;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private byte[] lastSps;
    private int unitCount, lostCount;

    public GduDecoder(GduCommunication gduCommunication) {
        mGduCommunication = gduCommunication;
    }

    public void setSha1Values(byte[] sha1Values) {
        this.sha1Values = sha1Values;
    }

    public void setOnDecoderListener(OnDecoderListener onDecoderListener) {
        this.onDecoderListener = onDecoderListener;
    }

    public void initSurfaceView(int w, int h, byte[] sps, byte[] pps, Surface surface) {
        this.width = w;
        this.height = h;
        this.sps = sps;
        this.pps = pps;
        this.surface = surface;
    }

    /** Builds and starts the decoder with the size and parameter sets given. */
    public synchronized void init() {
        releaseCodec();
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mediaCodec.configure(format, surface, null, 0);
            mediaCodec.start();
        } catch (IOException | RuntimeException e) {
            RonLog.LogE("GduDecoder init: " + e);
            mediaCodec = null;
        }
    }

    /** Starts receiving the stream. */
    public synchronized void begin() {
        if (running)
            return;
        try {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(GlobalVariable.UDP_SOCKET_IMG_PORT));
        } catch (IOException e) {
            RonLog.LogE("GduDecoder begin: " + e);
            return;
        }
        running = true;
        final DatagramSocket current = socket;
        new Thread(() -> receiveRun(current), "GduDecoder").start();
    }

    public synchronized void changeDecoderConfig(int w, int h, byte[] sps, byte[] pps) {
        initSurfaceView(w, h, sps, pps, surface);
        init();
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    /** Stops receiving and decoding; init and begin start again. */
    public synchronized void stopDecoder() {
        running = false;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        pending.reset();
        releaseCodec();
    }

    public void stop() {
        stopDecoder();
        stopVideo();
        onDecoderListener = null;
    }

    /** Percent of the units received that the decoder could not take. */
    public int getLostPacent() {
        return unitCount == 0 ? 0 : lostCount * 100 / unitCount;
    }

    /** Writes the stream, from its next parameter sets on, to dir/fileName. */
    public synchronized void startVideo(String dir, String fileName) {
        stopVideo();
        try {
            new File(dir).mkdirs();
            videoOut = new FileOutputStream(new File(dir, fileName));
            videoStarted = false;
        } catch (IOException e) {
            RonLog.LogE("GduDecoder startVideo: " + e);
            videoOut = null;
        }
    }

    public synchronized void stopVideo() {
        if (videoOut == null)
            return;
        try {
            videoOut.close();
        } catch (IOException e) {
            RonLog.LogE("GduDecoder stopVideo: " + e);
        }
        videoOut = null;
    }

    private void receiveRun(DatagramSocket current) {
        byte[] buffer = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (running && !current.isClosed()) {
            try {
                current.receive(packet);
            } catch (IOException e) {
                break;
            }
            onStreamData(buffer, packet.getLength());
        }
    }

    /** Appends stream bytes and hands on every unit that the next start code completes. */
    synchronized void onStreamData(byte[] data, int len) {
        pending.write(data, 0, len);
        byte[] all = pending.toByteArray();
        int start = nextStartCode(all, 0);
        if (start < 0)
            return;
        int next;
        while ((next = nextStartCode(all, start + 3)) > 0) {
            byte[] unit = new byte[next - start];
            System.arraycopy(all, start, unit, 0, unit.length);
            onUnit(unit);
            start = next;
        }
        pending.reset();
        pending.write(all, start, all.length - start);
    }

    /** Index of the next 00 00 01 or 00 00 00 01 at or after from, or -1. */
    private static int nextStartCode(byte[] b, int from) {
        for (int i = from; i + 3 < b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0) {
                if (b[i + 2] == 1)
                    return i > 0 && b[i - 1] == 0 && i - 1 >= from ? i - 1 : i;
                if (b[i + 2] == 0 && b[i + 3] == 1)
                    return i;
            }
        }
        return -1;
    }

    private void onUnit(byte[] unit) {
        unitCount++;
        int type = unit[unit[2] == 1 ? 3 : 4] & 0x1F;
        if (type == 7) {
            lastSps = unit;
        } else if (type == 8 && lastSps != null) {
            if (onDecoderListener != null)
                onDecoderListener.onSpsPpsGot(lastSps, unit);
            lastSps = null;
        }
        if (onDecoderListener != null)
            onDecoderListener.onH264Got(unit, unit.length);
        if (type == 7)
            videoStarted = true;
        if (videoOut != null && videoStarted) {
            try {
                videoOut.write(unit);
            } catch (IOException e) {
                stopVideo();
            }
        }
        if (!paused && !decode(unit))
            lostCount++;
    }

    private boolean decode(byte[] unit) {
        if (mediaCodec == null)
            return false;
        try {
            int index = mediaCodec.dequeueInputBuffer(INPUT_TIMEOUT_US);
            if (index < 0)
                return false;
            ByteBuffer input = mediaCodec.getInputBuffer(index);
            input.clear();
            input.put(unit);
            mediaCodec.queueInputBuffer(index, 0, unit.length, System.nanoTime() / 1000, 0);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int out;
            while ((out = mediaCodec.dequeueOutputBuffer(info, 0)) >= 0)
                mediaCodec.releaseOutputBuffer(out, surface != null);
            return true;
        } catch (RuntimeException e) {
            RonLog.LogE("GduDecoder decode: " + e);
            return false;
        }
    }

    private void releaseCodec() {
        if (mediaCodec == null)
            return;
        try {
            mediaCodec.stop();
        } catch (RuntimeException ignored) {
        }
        mediaCodec.release();
        mediaCodec = null;
    }
}
