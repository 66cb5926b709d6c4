package com.evralix.remotecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evralix.gdusocketmodel.Update_Status;
import com.evralix.remotecontrol.upload_tool.UsbUpdateFile_CB;
import com.evralix.remotecontrol.upload_tool.UsbUpdateFile_Saga2;
import com.evralix.remotecontrol.usb.saga.GduDataQueue;
import com.evralix.remotecontrol.usb.saga.SagaImgData;
import com.evralix.remotecontrol.usb.saga.SagaUsbReceiverDataDispose;
import com.evralix.stubs.RcStandIn;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The rules the RC's packets are read by: checksum, and packets and frames split across reads; an upload's acks. */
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
        assertEquals(0, frames.size());
        // the frame is handed on as soon as it is whole, with nothing after it
        read(Arrays.copyOfRange(packet, 7, packet.length));
        assertEquals(1, frames.size());
        assertArrayEquals(FRAME, frames.get(0));
    }

    @Test
    public void aHeadIsNotMatchedAgainstBytesPastTheLastRead() {
        byte[] imageHead = {-1, -91, 0x5A, -1};
        queue.putData(imageHead, 4);
        queue.pull2(4);
        // only the head's first two bytes have come; the rest of the array holds the old ones
        queue.putData(new byte[]{-1, -91}, 2);
        assertEquals(queue.FINDHEAD_No, queue.findHead2(new byte[]{-1, 0x5A}, imageHead));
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

    @Test
    public void anUploadChunkAckedOnlyUnderAnotherSerialFailsTheUpload() throws Exception {
        File file = File.createTempFile("route", ".gz");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[100]);
        UsbUpdateFile_Saga2 upload = UsbUpdateFile_Saga2.getSingle();
        List<Integer> types = new CopyOnWriteArrayList<>();
        BlockingQueue<Update_Status> errors = new ArrayBlockingQueue<>(1);
        upload.setUsbUpdateFileCb(new UsbUpdateFile_CB() {
            @Override
            public void sendData2Usb(byte[] data, int len) {
                // after the 5-byte frame head: FF, then the type (0 the JSON, 1 a chunk, 2 the end)
                int type = data[6] & 0x0F;
                types.add(type);
                // the JSON is acked; every chunk only with the JSON's serial, as a late ack would be
                new Thread(() -> upload.setSomeStatus((byte) (type == 0 ? 6 : 9), (byte) 0)).start();
            }

            @Override
            public void update_err(Update_Status status) {
                errors.add(status);
            }

            @Override
            public void update_startRc(Update_Status status) {
            }

            @Override
            public void update_start() {
            }

            @Override
            public void update_progress(float progress) {
            }

            @Override
            public void update_end(Update_Status status) {
            }
        });
        upload.startUpdate(file.getPath(), "md5", false);
        assertEquals(Update_Status.Err, errors.poll(10, TimeUnit.SECONDS));
        assertFalse(types.contains(2));
    }
}
