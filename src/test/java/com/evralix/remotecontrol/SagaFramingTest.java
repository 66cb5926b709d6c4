package com.evralix.remotecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evralix.remotecontrol.usb.saga.GduDataQueue;
import com.evralix.remotecontrol.usb.saga.SagaImgData;
import com.evralix.remotecontrol.usb.saga.SagaUsbReceiverDataDispose;
import com.evralix.stubs.RcStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the RC's packets are read by: checksum, and packets and frames split across reads. */
public class SagaFramingTest {

    final GduDataQueue queue = new GduDataQueue(40960);
    final SagaUsbReceiverDataDispose dispose = new SagaUsbReceiverDataDispose();
    final List<byte[]> frames = new ArrayList<>();

    {
        dispose.setOnGetGDUCMDDataListener((data, length) -> frames.add(Arrays.copyOf(data, length)));
    }

    /** What _SagaAccessory does with each read. */
    void read(byte[] data) {
        queue.putData(data, data.length);
        byte found;
        while ((found = queue.findHead2(new byte[]{-1, 0x5A}, new byte[]{-1, -91, 0x5A, -1})) > 0) {
            SagaImgData packet = dispose.disposeData(queue, found);
            if (packet == null)
                break;
            if (!packet.isImgData)
                dispose.disposeCmdData(packet);
        }
    }

    static final byte[] FRAME = {0x55, 4, 1, 2, 0x30, 9, 0x77, (byte) 0xF0};

    static byte[] withTrailer(byte[] frame) {
        return Arrays.copyOf(frame, frame.length + 1);
    }

    @Test
    public void packetWithABadChecksumIsDropped() {
        byte[] bad = RcStandIn.sagaPacket(133, withTrailer(FRAME));
        bad[8]++;
        read(bad);
        read(RcStandIn.sagaPacket(133, withTrailer(FRAME)));
        assertEquals(1, frames.size());
        assertArrayEquals(FRAME, frames.get(0));
    }

    @Test
    public void packetsAndFramesSplitAcrossReadsAreJoined() {
        byte[] packet = RcStandIn.sagaPacket(133, FRAME);
        read(Arrays.copyOfRange(packet, 0, 7));
        read(Arrays.copyOfRange(packet, 7, packet.length));
        // the frame waits until more than its length is queued
        assertEquals(0, frames.size());
        read(RcStandIn.sagaPacket(133, new byte[]{0}));
        assertEquals(1, frames.size());
        assertArrayEquals(FRAME, frames.get(0));
    }

    @Test
    public void aReadAfterTheQueueEmptiedLosesNoFrame() {
        read(RcStandIn.sagaPacket(133, withTrailer(FRAME)));
        // 88 bytes of frames: a head left over from the last read would take all of them as one
        byte[] eleven = new byte[89];
        for (int i = 0; i < 11; i++)
            System.arraycopy(FRAME, 0, eleven, i * FRAME.length, FRAME.length);
        read(RcStandIn.sagaPacket(133, eleven));
        assertEquals(12, frames.size());
    }
}
