package com.evralix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the remote controller (a device) on the USB accessory port. Robolectric opens an
 * accessory as a file in its temp directory; this stand-in puts a pseudo-terminal in raw mode
 * there (Debian's socat, which joins the terminal to a TCP connection on loopback) and speaks the
 * USB framing of one kind of RC on it. It relays the v1 frames the SDK sends to the aircraft
 * stand-in over UDP, and the aircraft's frames back. Kinds:
 * SAGA: FF 5A packets (id, sum, cur, length, checksum, payload); 132 carries a frame (or a file
 * upload frame) up; a 133 query is answered with the aircraft's waiting frames, 130 with the link
 * status. ARTOSYN: the same packets, each answer followed by zero filler, since that engine parses
 * in 2048-byte chunks. Z4B: records FLAG TYPE srcPort dstPort length data, low byte first.
 * O2PLUS: FF 55 length (high byte first) and a command: 01 creates a link (answered 81 with its
 * id), 02 carries a link's data, FF 53 / FF 54 start and stop.
 * HOST: the RC as a USB device in host mode: RcUsbDeviceConnectionShadow hands this stand-in the
 * engine's bulk transfers; the OUT endpoint carries the SAGA packets, the data IN endpoint answers
 * with a 133 packet of the aircraft's frames.
 */
public class RcStandIn {

    public enum Kind {SAGA, ARTOSYN, Z4B, O2PLUS, HOST}

    private final Kind kind;
    private final ServerSocket server;
    private final Process socat;
    private final Socket usb;
    private final DatagramSocket toAircraft;
    private final InetSocketAddress aircraft;
    private final LinkedBlockingQueue<byte[]> fromAircraft = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<byte[]> hostPackets = new LinkedBlockingQueue<>();
    private final List<byte[]> uplink = new ArrayList<>();
    private volatile boolean running = true;
    private int cmdLinkId;

    /** The RC in host mode: its USB side is RcUsbDeviceConnectionShadow. */
    public RcStandIn(int aircraftPort) throws IOException {
        kind = Kind.HOST;
        aircraft = new InetSocketAddress(InetAddress.getLoopbackAddress(), aircraftPort);
        toAircraft = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        server = null;
        socat = null;
        usb = null;
        start(this::aircraftRun, "rc-aircraft");
    }

    public RcStandIn(Kind kind, Path accessoryFile, int aircraftPort) throws IOException, InterruptedException {
        this.kind = kind;
        aircraft = new InetSocketAddress(InetAddress.getLoopbackAddress(), aircraftPort);
        toAircraft = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        Files.deleteIfExists(accessoryFile);
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + accessoryFile,
                "tcp:127.0.0.1:" + server.getLocalPort()).redirectErrorStream(true).start();
        usb = server.accept();
        usb.setTcpNoDelay(true);
        start(this::usbRun, "rc-usb");
        start(this::aircraftRun, "rc-aircraft");
    }

    private static void start(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** The RC is pulled out: its end of the link closes. */
    public void unplug() {
        running = false;
        if (socat != null) {
            socat.destroy();
            try {
                usb.close();
                server.close();
            } catch (IOException ignored) {
            }
        }
        toAircraft.close();
    }

    /** HOST: a bulk transfer to the OUT endpoint, one packet (the video start is not one). */
    public void hostOut(byte[] data, int len) {
        if (len >= 10 && (data[0] & 0xFF) == 0xFF && data[1] == 0x5A) {
            ByteBuffer b = ByteBuffer.wrap(data, 2, len - 2).order(ByteOrder.LITTLE_ENDIAN);
            int id = b.getShort() & 0xFFFF;
            b.getShort();
            int payloadLen = b.getShort() & 0xFFFF;
            byte[] payload = new byte[payloadLen];
            System.arraycopy(data, 10, payload, 0, payloadLen);
            if (id == 132)
                toAircraft(payload);
        }
    }

    /** HOST: a bulk transfer from the data IN endpoint: the aircraft's waiting frames, or -1 after the timeout. */
    public int hostIn(byte[] buffer, int len, int timeout) throws InterruptedException {
        byte[] own = hostPackets.poll();
        if (own != null) {
            System.arraycopy(own, 0, buffer, 0, own.length);
            return own.length;
        }
        byte[] frame = fromAircraft.poll(timeout, java.util.concurrent.TimeUnit.MILLISECONDS);
        if (frame == null || !running)
            return -1;
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        do {
            frames.write(frame, 0, frame.length);
        } while (frames.size() < len - 150 && (frame = fromAircraft.poll()) != null);
        byte[] packet = sagaPacket(133, frames.toByteArray());
        System.arraycopy(packet, 0, buffer, 0, packet.length);
        return packet.length;
    }

    /** HOST: a packet of the test's own, handed over as it is on the next data IN transfer; returns once it was, or after two seconds. */
    public void hostInject(byte[] packet) throws InterruptedException {
        hostPackets.add(packet);
        for (int i = 0; i < 400 && hostPackets.contains(packet); i++)
            Thread.sleep(5);
    }

    /** The frames the SDK sent up to the aircraft. */
    public List<byte[]> uplink() {
        synchronized (uplink) {
            return new ArrayList<>(uplink);
        }
    }

    private void toAircraft(byte[] frame) {
        synchronized (uplink) {
            uplink.add(frame);
        }
        try {
            toAircraft.send(new DatagramPacket(frame, frame.length, aircraft));
        } catch (IOException ignored) {
        }
    }

    private void aircraftRun() {
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (running) {
            try {
                toAircraft.receive(packet);
            } catch (IOException e) {
                return;
            }
            byte[] frame = new byte[packet.getLength()];
            System.arraycopy(buffer, 0, frame, 0, frame.length);
            if (kind == Kind.Z4B)
                write(z4bRecord(frame));
            else if (kind == Kind.O2PLUS)
                write(o2Frame((byte) 0x03, cmdLinkId, frame));
            else
                fromAircraft.add(frame);
        }
    }

    private synchronized void write(byte[] data) {
        try {
            OutputStream out = usb.getOutputStream();
            out.write(data);
            out.flush();
            // the Z4B and O2PLUS engines take one record per read
            Thread.sleep(5);
        } catch (IOException | InterruptedException e) {
            running = false;
        }
    }

    private void usbRun() {
        try {
            InputStream in = usb.getInputStream();
            switch (kind) {
                case SAGA, ARTOSYN -> sagaRun(in);
                case Z4B -> z4bRun(in);
                case O2PLUS -> o2Run(in);
            }
        } catch (IOException e) {
            running = false;
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0)
            throw new IOException("closed");
        return b;
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        for (int i = 0; i < n; ) {
            int got = in.read(data, i, n - i);
            if (got < 0)
                throw new IOException("closed");
            i += got;
        }
        return data;
    }

    // SAGA and ARTOSYN

    private void sagaRun(InputStream in) throws IOException {
        while (running) {
            // skip the test byte and the padding up to the next FF 5A
            if (readByte(in) != 0xFF)
                continue;
            int second = readByte(in);
            if (second != 0x5A)
                continue;
            ByteBuffer header = ByteBuffer.wrap(readFully(in, 8)).order(ByteOrder.LITTLE_ENDIAN);
            int id = header.getShort() & 0xFFFF;
            header.get();
            header.get();
            int len = header.getShort() & 0xFFFF;
            byte[] payload = readFully(in, len);
            onSagaPacket(id, payload);
        }
    }

    private void onSagaPacket(int id, byte[] payload) {
        switch (id) {
            case 132 -> toAircraft(payload);
            case 133 -> {
                ByteArrayOutputStream frames = new ByteArrayOutputStream();
                byte[] frame;
                while (frames.size() < 400 && (frame = fromAircraft.poll()) != null)
                    frames.write(frame, 0, frame.length);
                if (frames.size() > 0)
                    writeSaga(133, frames.toByteArray());
            }
            case 130 -> writeSaga(130, new byte[]{1, 1, 1, 90, 90, 3, 3, 3, 3});
            case 0 -> writeSaga(0, "RC-STANDIN-1.0".getBytes());
            case 25 -> writeSaga(25, new byte[]{0});
            default -> {
            }
        }
    }

    /** A packet of the RC: FF 5A, id, sum 1, cur 0, length, checksum of the payload, payload. */
    public static byte[] sagaPacket(int id, byte[] payload) {
        int sum = 0;
        for (byte b : payload)
            sum = (sum + (b & 0xFF)) & 0xFFFF;
        return ByteBuffer.allocate(10 + payload.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0xFF).put((byte) 0x5A)
                .putShort((short) id).put((byte) 1).put((byte) 0).putShort((short) payload.length).putShort((short) sum)
                .put(payload).array();
    }

    private void writeSaga(int id, byte[] payload) {
        byte[] packet = sagaPacket(id, payload);
        if (kind == Kind.ARTOSYN) {
            byte[] filled = new byte[packet.length + 2050];
            System.arraycopy(packet, 0, filled, 0, packet.length);
            packet = filled;
        }
        write(packet);
    }

    // Z4B

    private void z4bRun(InputStream in) throws IOException {
        // the engine's one-byte write test
        readByte(in);
        while (running) {
            ByteBuffer record = ByteBuffer.wrap(readFully(in, 1032)).order(ByteOrder.LITTLE_ENDIAN);
            record.position(6);
            int len = record.getShort() & 0xFFFF;
            byte[] data = new byte[len];
            record.get(data);
            toAircraft(data);
        }
    }

    private static byte[] z4bRecord(byte[] data) {
        return ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).put((byte) 3)
                .putShort((short) 7088).putShort((short) 7088).putShort((short) data.length).put(data).array();
    }

    // O2PLUS

    private void o2Run(InputStream in) throws IOException {
        int nextId = 1;
        while (running) {
            if (readByte(in) != 0xFF)
                continue;
            int second = readByte(in);
            if (second != 0x55)
                continue;
            int len = (readByte(in) << 8) | readByte(in);
            byte[] body = readFully(in, len);
            if (body[0] == 0x01) {
                // create a link: answer its type with a new id
                int id = nextId++;
                if (body[8] == 0x15)
                    cmdLinkId = id;
                write(o2LinkCreated(body[8], id));
            } else if (body[0] == 0x02 && ByteBuffer.wrap(body, 1, 4).getInt() == cmdLinkId) {
                byte[] frame = new byte[body.length - 5];
                System.arraycopy(body, 5, frame, 0, frame.length);
                toAircraft(frame);
            }
        }
    }

    private static byte[] o2Frame(byte cmd, int linkId, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(9 + data.length).put((byte) 0xFF).put((byte) 0x55)
                .putShort((short) (5 + data.length)).put(cmd).putInt(linkId).put(data);
        return b.array();
    }

    private static byte[] o2LinkCreated(byte linkType, int id) {
        return ByteBuffer.allocate(10).put((byte) 0xFF).put((byte) 0x55).putShort((short) 6).put((byte) 0x81).put(linkType)
                .putInt(id).array();
    }
}
