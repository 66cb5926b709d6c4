/*
 * Checks the frame codec and the command socket. An encoded frame decodes back to the same fields,
 * in both the one-byte and the 0xFE two-byte command forms. decode returns null for a wrong check
 * byte, a wrong tail or a cut frame. GduCESocket reports CODE_TIMEOUT when nothing answers and
 * CODE_NOT_READY once closed. encoded builds the wire bytes that the tests compare and then
 * damage.
 */
package com.evralix.gdusocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.gdusocket.protocol.FrameEncoder;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.util.XOR;

import org.junit.Test;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class FrameRulesTest {

    static byte[] encoded(byte cmd, short cmd2, byte... content) {
        GduFrame frame = new GduFrame();
        frame.frame_Serial = 5;
        frame.frame_To = 2;
        frame.frame_CMD = cmd;
        frame.frame_CMD_2 = cmd2;
        frame.frame_content = content;
        // Encodes twice: the first pass gives the bytes that XOR.xorCmd turns into the check code,
        // and the second encodes the frame with that code set.
        frame.frame_CheckCode = XOR.xorCmd(FrameEncoder.encode(frame));
        return FrameEncoder.encode(frame);
    }

    @Test
    public void encodeThenDecodeGivesTheSameFrame() {
        byte[] wire = encoded((byte) 0x41, (short) 0, (byte) 1, (byte) 2, (byte) 3);
        // Command 0x41 with three content bytes gives 10 bytes: 0x55 first, then the length minus
        // 4 (here 6), and 0xF0 last.
        assertEquals(10, wire.length);
        assertEquals(0x55, wire[0]);
        assertEquals(wire.length - 4, wire[1]);
        assertEquals((byte) 0xF0, wire[wire.length - 1]);
        GduFrame back = FrameEncoder.decode(wire, 0, wire.length);
        assertEquals(5, back.frame_Serial);
        assertEquals(2, back.frame_To);
        assertEquals(0x41, back.frame_CMD);
        assertArrayEquals(new byte[]{1, 2, 3}, back.frame_content);

        // the two-byte command form carries cmd2 after 0xFE
        byte[] wide = encoded((byte) 0xFE, (short) 0x1234, (byte) 7);
        GduFrame wideBack = FrameEncoder.decode(wide, 0, wide.length);
        assertEquals(0x1234, wideBack.frame_CMD_2);
        assertArrayEquals(new byte[]{7}, wideBack.frame_content);
    }

    @Test
    public void corruptFramesAreDropped() {
        byte[] wire = encoded((byte) 0x41, (short) 0, (byte) 1, (byte) 2, (byte) 3);
        byte[] badCheck = wire.clone();
        // Flipping one bit of a byte inside the frame makes its check code no longer match.
        badCheck[6] ^= 0x10;
        assertNull(FrameEncoder.decode(badCheck, 0, badCheck.length));
        byte[] badTail = wire.clone();
        badTail[wire.length - 1] = 0;
        assertNull(FrameEncoder.decode(badTail, 0, badTail.length));
        // One byte short, the buffer holds no whole frame.
        assertNull("a cut frame", FrameEncoder.decode(wire, 0, wire.length - 1));
    }

    @Test
    public void unansweredCommandTimesOutWithNonZeroCode() throws Exception {
        GduCESocket socket = new GduCESocket();
        // a loopback port where nothing answers
        socket.createSocket("127.0.0.1", 7099);
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);
        try {
            socket.sendMsg((code, frame) -> results.add(new Object[]{code, frame}), (byte) 0x30, (byte) 1);
            Object[] result = results.poll(5, TimeUnit.SECONDS);
            // The callback must get CODE_TIMEOUT and a null frame within five seconds.
            assertEquals(GduCESocket.CODE_TIMEOUT, result[0]);
            assertNull(result[1]);
        } finally {
            socket.closeConnSocket();
        }
        // After closeConnSocket, sendMsg must report CODE_NOT_READY within a second.
        socket.sendMsg((code, frame) -> results.add(new Object[]{code, frame}), (byte) 0x30, (byte) 1);
        assertEquals("no link", GduCESocket.CODE_NOT_READY, results.poll(1, TimeUnit.SECONDS)[0]);
    }
}
