/*
 * Uploads a local file to a device over a USB link, running the transfer on a worker thread and
 * reaching the link only through a UsbUpdateFile_CB callback. startUpdate wraps the path and MD5
 * in an UpdateFile_Bean and starts an UpdateThread unless one is still alive. The thread sends a
 * JSON description, then the file in 278-byte chunks, then an end command. Each packet gets an
 * inner header and an outer frame. Each send waits on the singleton's monitor until setSomeStatus
 * stores the device's ack status and serial and notifies it. Progress, errors and completion go
 * back through the callback.
 */
package com.evralix.remotecontrol.upload_tool;

import com.evralix.gdusocketmodel.UpdateFile_Bean;
import com.evralix.gdusocketmodel.Update_Status;
import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.util.XOR;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UsbUpdateFile_Saga2 implements UsbUpdateFile {

    /**
     * 单例模式
     */
    public static UsbUpdateFile_Saga2 getSingle() {
        if (updateFile_saga == null) {
            updateFile_saga = new UsbUpdateFile_Saga2();
        }
        return updateFile_saga;
    }

    /**
     * Created lazily by getSingle; the same instance is the monitor that UpdateThread.sendData
     * waits on and setSomeStatus notifies.
     */
    public static UsbUpdateFile_Saga2 updateFile_saga;
    private UsbUpdateFile_CB usbUpdateFileCb;
    private UpdateThread thread;
    /**
     * Incremented on every startUpdate call; the value becomes the bean's id, whose two low bytes
     * go into each inner header.
     */
    private int updateFileIndex = 0;
    /**
     * File chunk size; each inner packet is this plus a 10-byte header, 288 bytes in all.
     */
    protected static final int LENGTHOFPKG = 278;
    private int preUpdateFileIndex;

    /**
     * @param usbUpdateFileCb the usbUpdateFileCb to set
     */
    @Override
    public void setUsbUpdateFileCb(UsbUpdateFile_CB usbUpdateFileCb) {
        this.usbUpdateFileCb = usbUpdateFileCb;
        // Hands the callback to an existing thread too, so a callback set after the transfer has
        // started still receives its events.
        if (thread != null) {
            thread.setUsbUpdateFileCb(usbUpdateFileCb);
        }
    }

    private UsbUpdateFile_Saga2() {

    }

    @Override
    public void setSomeStatus(byte... status) {
        if (thread != null) {
            // Needs at least two bytes, status then serial, or indexing throws; with no thread the
            // ack is dropped and nobody is notified.
            thread.ACK_STATUS = status[0];
            thread.ACK_SERIAL = status[1];
            synchronized (updateFile_saga) {
                // Wakes the worker from its timed wait early, so it checks the ack without waiting
                // out the full 500 ms.
                updateFile_saga.notify();
            }
        }
    }

    /**
     * 描述: 升级文件
     *
     * @param usbUpdateFileBean 升级文件Bean
     * @return true 启动成功，否则false
     */
    private boolean usbUpDateFile(int eachWriteTime, UpdateFile_Bean usbUpdateFileBean) {

        // Only one transfer may run at a time; a second start while the thread is alive is refused
        // with false.
        if (thread != null && thread.isAlive()) {
            return false;
        }
        thread = new UpdateThread(usbUpdateFileBean, eachWriteTime);
        thread.setUsbUpdateFileCb(usbUpdateFileCb);
        thread.start();
        return true;
    }

    @Override
    public boolean sendData(byte[] data, int offset, int length) {
        if (usbUpdateFileCb != null) {
            // The whole frame is handed to the callback; without a callback nothing is sent and
            // false is returned.
            usbUpdateFileCb.sendData2Usb(data, length);
            return true;
        }
        return false;
    }

    @Override
    public byte[] receiveData() {
        return new byte[0];
    }

    /**
     * 描述: 启动升级
     */
    @Override
    public boolean startUpdate(String path, String md5, boolean isJson) {
        UpdateFile_Bean updateFile_bean = null;
        updateFile_bean = new UpdateFile_Bean();
        updateFile_bean.pathLocal = path;
        updateFile_bean.md5_Str = md5;
        updateFile_bean.id = updateFileIndex++;
        updateFile_bean.isJson = isJson;
        // The 300 becomes the thread's sleepTime, an extra pause in ms after every wait for an
        // ack.
        return usbUpDateFile(300, updateFile_bean);
    }

    @Override
    public void stopUpdate() {
    }

    public static class UpdateThread extends Thread {
        private UpdateFile_Bean usbUpdateFileBean;
        private UsbUpdateFile_CB usbUpdateFileCb;
        private final byte CMD_JSON = 0;
        private final byte CMD_FILE = 1;
        private final byte CMD_CMD = 2;
        private final byte RETRYTIME = 10;
        private boolean isRun;
        private int sleepTime = 5;
        protected int ACK_STATUS;
        /**
         * 下位机反馈的序号
         */
        protected byte ACK_SERIAL;

        /**
         * @param usbUpdateFileCb the usbUpdateFileCb to set
         */
        public void setUsbUpdateFileCb(UsbUpdateFile_CB usbUpdateFileCb) {
            this.usbUpdateFileCb = usbUpdateFileCb;
        }

        public UpdateThread(UpdateFile_Bean usbUpdateFileBean) {
            this.usbUpdateFileBean = usbUpdateFileBean;
            this.isRun = true;
            sleepTime = 20;
        }

        public UpdateThread(UpdateFile_Bean usbUpdateFileBean, int speedTime) {
            this.usbUpdateFileBean = usbUpdateFileBean;
            this.isRun = true;
            sleepTime = speedTime;
        }

        /**
         * 描述: 停止升级线程
         */
        public void stopUpdate() {
            this.isRun = false;
            this.interrupt();
        }

        /**
         * 描述: 发送相关升级数据，并且等待无人机的回复
         *
         * @return 收到的无人机的对应的应答
         */
        private int sendData(byte[] data, int length, byte serial) {
            int sleepTimes = 500;
            data = addUpdateHead2(data, length);
            length = data.length;
            // Cleared before the first send so an ack left over from the previous packet cannot be
            // taken as this packet's reply.
            ACK_STATUS = -1;

            // Sends at most 10 times. An ack is accepted only if its serial matches, or any ack if
            // serial is -1. Returns the accepted ack's status, or -1 if none came.
            for (int i = 0; i < RETRYTIME; i++) {
                // 发送数据-------
                UsbUpdateFile_Saga2.getSingle().sendData(data, 0, length);
                try {
                    /**等待无人机回复**/
                    synchronized (updateFile_saga) {
                        // Each attempt waits up to 500 ms and then sleeps sleepTime; with 300 that
                        // is 300 to 800 ms per attempt, so at most about 8 s over 10 attempts.
                        updateFile_saga.wait(sleepTimes);
                    }
                    Thread.sleep(sleepTime);
                    if (ACK_STATUS != -1) {
                        if (serial == -1) {
                            break;
                        } else if (ACK_SERIAL == serial) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            return serial == -1 || ACK_SERIAL == serial ? ACK_STATUS : -1;
        }

        @Override
        public void run() {
            super.run();
            if (usbUpdateFileCb != null) {
                usbUpdateFileCb.update_start();
            }
            File file = new File(usbUpdateFileBean.pathLocal);
            if (!file.exists() || !file.isFile()) {
                if (usbUpdateFileCb != null) {
                    usbUpdateFileCb.update_err(Update_Status.FileNotFind);
                }
                return;
            }
            // The device-side target path must be set before toJson so it is carried in the JSON
            // description.
            usbUpdateFileBean.setPathDrone("/home/linaro/AERIAL/");
            String json = usbUpdateFileBean.toJson();
            if (json == null) {
                if (usbUpdateFileCb != null) {
                    usbUpdateFileCb.update_err(Update_Status.CreateJsonErr);
                }
                return;
            }
            // The JSON packet uses serial 0, and sendData is told to accept only an ack with
            // serial 0.
            byte[] data = addUpdateHead(CMD_JSON, (byte) 0, usbUpdateFileBean.id, 0, json.getBytes(), json.getBytes().length);


            //发送json数据，并检查json已经接收完成
            int value = sendData(data, data.length, (byte) 0);
            // Status 6 is the only reply taken as the JSON being accepted.
            if (value != 6) {
                if (usbUpdateFileCb != null) {
                    usbUpdateFileCb.update_err(Update_Status.CreateJsonErr);
                }
                return;
            }

            int serial = 1;
            float preProgress = 0;
            byte[] bytes = new byte[LENGTHOFPKG];
            int len;
            FileInputStream is = null;


            long fileLength = file.length();
            // A floor, so it can undercount chunks: a 1000-byte file gives 3, yet is read as 278,
            // 278, 278 and 166 bytes; progress can therefore pass 100 and is capped at 99.
            int needSendPkgNum = (int) (fileLength / LENGTHOFPKG);
            if (needSendPkgNum == 0) {
                needSendPkgNum = 1;
            }

            try {
                is = new FileInputStream(file);
                while (-1 != (len = is.read(bytes))) {
                    // 循序发送各个文件，并检查发送的文件是否成功写入的飞机
                    data = addUpdateHead(CMD_FILE, (byte) 0, usbUpdateFileBean.id, serial++, bytes, len);
                    value = sendData(data, data.length, (byte) (serial - 1));
                    // Status 9 is the only reply accepted for a file chunk; anything else,
                    // including no reply, aborts the upload.
                    if (value != 9) {
                        if (usbUpdateFileCb != null) {
                            usbUpdateFileCb.update_err(Update_Status.Err);
                        }
                        return;
                    }
                    if (usbUpdateFileCb != null) {
                        float progress;
                        if (fileLength > 100 * 1024 * 1024) {//如果文件大于100MB
                            // For files over 100 MB progress keeps two decimals: with serial 3 of
                            // 700 chunks, 3 * 100 / 700 * 100 rounds to 43, giving 0.43.
                            progress = (float) Math.round(serial * 100f / needSendPkgNum * 100) / 100;
                        } else {
                            // Integer arithmetic here: serial 3 of 7 gives 300 / 7 = 42.
                            progress = serial * 100 / needSendPkgNum;
                        }
                        // The callback is called only when the value changes, so repeated equal
                        // percentages are not reported.
                        if (preProgress != progress) {
                            usbUpdateFileCb.update_progress(progress > 99 ? 99 : progress);
                        }
                        preProgress = progress;
                    }
                }
                if (is != null) {
                    is.close();
                }
                //发送文件结束符
                data = addUpdateHead(CMD_CMD, (byte) 0, usbUpdateFileBean.id, serial++, null, 0);
                // Serial -1 accepts an ack with any serial; only status 7 completes the upload.
                value = sendData(data, data.length, (byte) -1);
                if (value != 7) {
                    if (usbUpdateFileCb != null) {
                        usbUpdateFileCb.update_err(Update_Status.Err);
                    }
                    return;
                }
                if (usbUpdateFileCb != null) {
                    usbUpdateFileCb.update_progress(100);
                    usbUpdateFileCb.update_end(Update_Status.UploadOver);
                }
            } catch (Exception e) {
                // Any exception, such as a failed read, is reported to the callback as a general
                // error.
                e.printStackTrace();
                if (usbUpdateFileCb != null) {
                    usbUpdateFileCb.update_err(Update_Status.Err);
                }
            } finally {
                // also when a chunk is refused or the transfer fails
                try {
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        public void sendUploadDoneCMD() {
            // Sends the end command with serial 0 once, without the outer frame and without
            // waiting for an ack.
            byte[] data = addUpdateHead(CMD_CMD, (byte) 0, usbUpdateFileBean.id, 0, null, 0);
            UsbUpdateFile_Saga2.getSingle().sendData(data, 0, data.length);
        }

        /**
         * @Description: 根据一定的组包规则将一些字段组装成为一个byte[]
         */
        private byte[] addUpdateHead(byte cmdType, byte cmdValue, int updateId, int serialNum, byte[] tcpData, int len) {
            // Always 288 bytes whatever len is; bytes after the payload stay zero.
            byte[] data = new byte[LENGTHOFPKG + 10];// 用来装升级包
            byte[] transmitData = data;

            transmitData[0] = (byte) 0xff;
            // cmdValue fills the high nibble and cmdType the low one; every caller here passes 0
            // as cmdValue.
            transmitData[1] = (byte) ((cmdValue << 4) | cmdType);// 高四位为命令，低四位命令类型
            // The id, serial and length fields are little-endian: the id and length take 2 bytes,
            // the serial 4.
            transmitData[2] = (byte) (updateId & 0xFF);// 升级id
            transmitData[3] = (byte) (updateId >>> 8 & 0xFF);

            transmitData[4] = (byte) (serialNum & 0xFF);//序号
            transmitData[5] = (byte) (serialNum >>> 8 & 0xFF);
            transmitData[6] = (byte) (serialNum >>> 16 & 0xFF);
            transmitData[7] = (byte) (serialNum >>> 24 & 0xFF);

            transmitData[8] = (byte) (len & 0xFF);//传输的数据长度
            transmitData[9] = (byte) (len >>> 8 & 0xFF);
            if (tcpData != null) {
                System.arraycopy(tcpData, 0, transmitData, 10, len);//复制传输的数据
            }
            return transmitData;
        }

        /**
         * Per-thread counter for the outer frame, separate from the chunk serial inside the
         * packet.
         */
        byte mSocketSerial = 0;

        public byte[] addUpdateHead2(byte[] source, int length) {
            int frameIndex = 0;
            // Seven bytes are added around the payload: head, two length bytes, function code and
            // counter, then the XOR byte and the tail; a 288-byte packet becomes 295 bytes.
            byte[] data = new byte[length + 7];//转换数组的长度
            byte[] le_data;
            // The length field is the total size minus 4, for example 291 for a 295-byte frame.
            short le = (short) (data.length - 4);
            le_data = ByteUtilsLowBefore.short2byte(le);//数据长度
            data[frameIndex++] = (byte) 0x55;//帧头
            data[frameIndex++] = le_data[0];//数据长度
            data[frameIndex++] = le_data[1];//数据长度
            data[frameIndex++] = (byte) (0x20);//功能码
            mSocketSerial++;
            // A byte counter, so 127 + 1 wraps to -128, which is below -5 and resets it to 0;
            // frames therefore carry 1 to 127, then 0, then 1 again.
            if (mSocketSerial < -5) {
                mSocketSerial = 0;
            }
            data[frameIndex++] = mSocketSerial;
            if (source != null) {
                System.arraycopy(source, 0, data, frameIndex, length);
                frameIndex += length;
            }
            // xorCmd receives the whole array while its last two bytes are still zero.
            data[frameIndex++] = XOR.xorCmd(data);//异或值
            data[frameIndex++] = (byte) (0xF0);//帧尾
            return data;
        }

    }

}
