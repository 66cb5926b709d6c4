/*
 * Collects drone status for callers. Every DroneInfo decoded by the CE socket goes to
 * callBackDroneInfo, which passes it with the current exception state to each registered
 * OnGduInfoListener and keeps it for getDroneInfo. Cyclic frames with command byte 0x5b feed a
 * low-battery return countdown to one optional listener. Two one-shot queries ask the
 * communication object for Z4B image-version or battery data and parse the reply bytes into beans
 * for an OnSettingListener. Construction needs an initialized GduDroneApi, and onDestroy undoes
 * the 0x5b registration and clears the singleton.
 */
package com.evralix.api;

import com.evralix.api.Util.NoFlyUtil;
import com.evralix.api.Util.ToolManager;
import com.evralix.api.listener.OnGduInfoListener;
import com.evralix.api.listener.OnLowBatteryReturnListener;
import com.evralix.drone.BatteryInfo_Z4B;
import com.evralix.drone.DroneException;
import com.evralix.drone.DroneInfo;
import com.evralix.drone.ImgVersion_Z4B;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.gdusocket.ce.IGduSocket;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.map.NoFlyZoneBean;
import com.evralix.map.OnNearbyNoflyListener;
import com.evralix.util.ByteUtilsLowBefore;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton. The api passed to the first getInstance call is kept until onDestroy, and later
 * arguments are ignored.
 */
public class GduInfoManager {

    private static GduInfoManager mGduInfoManager;

    public static GduInfoManager getInstance(GduDroneApi gduDroneApi) {
        if (mGduInfoManager == null) {
            mGduInfoManager = new GduInfoManager(gduDroneApi);
        }
        return mGduInfoManager;
    }


    /**
     * The lookup runs on a new thread, so the listener is called on that thread, not the caller's.
     * Note the argument order passed on: stream, then lat, then lon.
     */
    public void getNearbyNofly(double lat, double lon, InputStream inputStream, OnNearbyNoflyListener listener) {

        new Thread() {

            @Override
            public void run() {
                super.run();
                NoFlyUtil noFlyUtil = new NoFlyUtil();
                List<NoFlyZoneBean> list = noFlyUtil.getNearbyNofly(inputStream, lat, lon);
                // With a null listener the lookup still runs and its result is dropped.
                if (listener != null)
                    listener.onGetNearbyNofly(list);
            }
        }.start();
    }


    private GduDroneApi mGduDroneApi;
    private GduCESocket mGduCESocket;

    /**
     * Latest info from the socket, stored after listeners are notified; null until the first
     * update.
     */
    private DroneInfo mDroneInfo;
    private List<OnGduInfoListener> mOnGduInfoListenerList;
    private OnLowBatteryReturnListener mOnLowBatteryReturnListener;

    /**
     * Reads three 4-byte fields at offsets 0, 4 and 8, printing each highest offset first as
     * uppercase hex, so bytes 01 02 03 04 at offsets 0 to 3 give 04030201. A missing frame or one
     * of 12 bytes or fewer calls onSetFailed, and the status byte is not checked.
     */
    public void getImgVersion_Z4B(GduSettingManager.OnSettingListener onSettingListener) {

        mGduDroneApi.getGduCommunication()
                .getIMGVersion_Z4B(new SocketCallBack() {
                    @Override
                    public void callBack(byte b, GduFrame gduFrame) {


                        if (gduFrame == null || gduFrame.frame_content == null || gduFrame.frame_content.length <= 11) {
                            onSettingListener.onSetFailed();
                            return;
                        }
                        ImgVersion_Z4B imgVersion_z4B = new ImgVersion_Z4B();

                        StringBuffer sb_BaseBandVersion = new StringBuffer();
                        for (int i = 3; i >= 0; i--) {
                            String res = String.format("%02x", gduFrame.frame_content[i] & 0xff).toUpperCase();
                            sb_BaseBandVersion.append(res);
                        }
                        imgVersion_z4B.setBaseBandVersion(sb_BaseBandVersion.toString());

                        StringBuffer sb_firmwareVersion = new StringBuffer();
                        for (int i = 7; i >= 4; i--) {
                            String res = String.format("%02x", gduFrame.frame_content[i] & 0xff).toUpperCase();
                            sb_firmwareVersion.append(res);
                        }
                        imgVersion_z4B.setFirmwareVersion(sb_firmwareVersion.toString());

                        StringBuffer sb_mcu2_version = new StringBuffer();
                        for (int i = 11; i >= 8; i--) {
                            String res = String.format("%02x", gduFrame.frame_content[i] & 0xff).toUpperCase();
                            sb_mcu2_version.append(res);
                        }
                        imgVersion_z4B.setMcu2_version(sb_mcu2_version.toString());

                        onSettingListener.onSetSucceed(imgVersion_z4B);
                    }
                });
    }


    public void getBatteryInfo_Z4b(GduSettingManager.OnSettingListener onSettingListener) {

        mGduDroneApi.getGduCommunication()
                .getRCPower_Z4b(new SocketCallBack() {
                    @Override
                    public void callBack(byte b, GduFrame gduFrame) {

                        // The frame must exceed 29 bytes; the fields below read fourteen
                        // consecutive 2-byte values starting at offsets 0 through 26.
                        if (gduFrame == null || gduFrame.frame_content == null || gduFrame.frame_content.length <= 29) {
                            onSettingListener.onSetFailed();
                            return;
                        }

                        BatteryInfo_Z4B batteryInfoZ4B = new BatteryInfo_Z4B();
                        int index = 0;
                        // Temperature is stored without the 0xFFFF mask, keeping the sign
                        // byte2short gives. Every later field is masked to its low 16 bits as a
                        // non-negative int, so a raw -1 becomes 65535.
                        batteryInfoZ4B.setTemp(ByteUtilsLowBefore.byte2short(gduFrame.frame_content, index));

                        index += 2;

                        batteryInfoZ4B.setTotalVoltage(ByteUtilsLowBefore.byte2short(gduFrame.frame_content, index) & 0xFFFF);

                        index += 2;

                        batteryInfoZ4B.setPower(ByteUtilsLowBefore.byte2short(gduFrame.frame_content, index) & 0xFFFF);

                        index += 2;

                        batteryInfoZ4B.setBattery_capacity_left(ByteUtilsLowBefore.byte2short(gduFrame.frame_content, index) & 0xFFFF);

                        index += 2;

                        batteryInfoZ4B.setBattery_capacity_all(ByteUtilsLowBefore.byte2short(gduFrame.frame_content, index) & 0xFFFF);

                        index += 2;
                        batteryInfoZ4B.setInflationNumber(ByteUtilsLowBefore.byte2short(gduFrame.frame_content, index) & 0xFFFF);

                        index += 2;
                        batteryInfoZ4B.setBattery_capacity_set(ByteUtilsLowBefore.byte2short(gduFrame.frame_content, index) & 0xFFFF);

                        index += 2;
                        batteryInfoZ4B.setBatteris_One(ByteUtilsLowBefore.byte2short(gduFrame.frame_content, index) & 0xFFFF);

                        index += 2;
                        batteryInfoZ4B.setBatteris_two(ByteUtilsLowBefore.byte2short(gduFrame.frame_content, index) & 0xFFFF);

                        index += 2;
                        batteryInfoZ4B.setBatteris_three(ByteUtilsLowBefore.byte2short(gduFrame.frame_content, index) & 0xFFFF);

                        index += 2;
                        batteryInfoZ4B.setBatteris_four(ByteUtilsLowBefore.byte2short(gduFrame.frame_content, index) & 0xFFFF);

                        index += 2;
                        batteryInfoZ4B.setBatteris_five(ByteUtilsLowBefore.byte2short(gduFrame.frame_content, index) & 0xFFFF);

                        index += 2;
                        batteryInfoZ4B.setBatteris_six(ByteUtilsLowBefore.byte2short(gduFrame.frame_content, index) & 0xFFFF);


                        index += 2;
                        batteryInfoZ4B.setCurrentElectricity(ByteUtilsLowBefore.byte2short(gduFrame.frame_content, index) & 0xFFFF);

                        onSettingListener.onSetSucceed(batteryInfoZ4B);

                    }
                });

    }

    /**
     * The api must be non-null and already initialized: initListener dereferences the socket taken
     * from it, and initLowBatteryReturn uses its communication object.
     */
    private GduInfoManager(GduDroneApi gduDroneApi) {
        if (gduDroneApi != null) {
            this.mGduDroneApi = gduDroneApi;
            this.mGduCESocket = gduDroneApi.getGduCESocket();
        }

        // Listeners may be added or removed while the socket thread walks the list.
        mOnGduInfoListenerList = new CopyOnWriteArrayList<>();

        initLowBatteryReturn();
        initListener();
    }

    public void setGduInfoListener(OnGduInfoListener onGduInfoListener) {
        mOnGduInfoListenerList.add(onGduInfoListener);
    }

    /**
     * Single slot: a new listener replaces the old one, and null stops the 0x5b frames from
     * reaching anyone.
     */
    public void setOnLowBatteryReturnListener(OnLowBatteryReturnListener onLowBatteryReturnListener) {
        this.mOnLowBatteryReturnListener = onLowBatteryReturnListener;

    }

    private void initLowBatteryReturn() {

        if (mGduDroneApi != null) {
            // Registered once per manager; onDestroy removes it by the same command byte.
            mGduDroneApi.getGduCommunication().addCycleACKCB((byte) 0x5b, lowBatteryReturnCallback);
        }
    }

    private SocketCallBack lowBatteryReturnCallback = new SocketCallBack() {
        @Override
        public void callBack(byte b, GduFrame gduFrame) {

            // A frame is handled only while all three shared global conditions hold; otherwise it
            // is ignored before any parsing.
            if (!(GlobalVariable.satellite_drone < 50 && GlobalVariable.droneFlyState != 1 &&
                    GlobalVariable.backState != 2))
                return;

            byte[] datas = gduFrame.frame_content;

            // The count is the first byte read as signed, so values above 127 arrive negative,
            // e.g. 0xC8 gives -56.
            int countNum = datas[0];

            if (mOnLowBatteryReturnListener == null)
                return;

            // A second byte of 1 selects onSmartBack; any other second byte, or a one-byte frame,
            // selects onReciprocal. For [5, 1] the listener gets onSmartBack(5), and for [5, 0] or
            // [5] it gets onReciprocal(5).
            if (datas.length > 1) {
                if (datas[1] == 1)
                    mOnLowBatteryReturnListener.onSmartBack(countNum);
                else
                    mOnLowBatteryReturnListener.onReciprocal(countNum);
            } else {
                mOnLowBatteryReturnListener.onReciprocal(countNum);
            }
        }
    };

    /**
     * Leaves the list null. Any later setGduInfoListener or removeGduInfoListener(listener) call
     * then throws, until onDestroy lets getInstance build a new manager. callBackDroneInfo skips
     * notifying listeners but still stores the latest info.
     */
    public void removeGduInfoListener() {

        mOnGduInfoListenerList.clear();
        mOnGduInfoListenerList = null;
    }

    public void removeGduInfoListener(OnGduInfoListener onGduInfoListener) {

        // Removes only the first matching entry, so a listener added twice stays registered once.
        if (mOnGduInfoListenerList.contains(onGduInfoListener)) {
            mOnGduInfoListenerList.remove(onGduInfoListener);
        }
    }

    private void initListener() {

        // Every DroneInfo the socket decodes is routed through callBackDroneInfo.
        mGduCESocket.setOnDataReceivedListener(new IGduSocket.OnDataReceivedListener() {

            @Override
            public void onDataReceived(DroneInfo droneInfo) {
                callBackDroneInfo(droneInfo);
            }
        });

    }

    /**
     * Synchronized so updates are delivered one at a time. The exception state is fetched once per
     * update, and that same object goes to every listener, each receiving info before exception.
     * mDroneInfo is written after the loop, so getDroneInfo called from inside a listener still
     * returns the previous update.
     */
    private synchronized void callBackDroneInfo(DroneInfo droneInfo) {

        if (mOnGduInfoListenerList != null) {

            DroneException droneException = ToolManager.getDroneException();
            for (OnGduInfoListener onGduInfoListener : mOnGduInfoListenerList) {
                if (onGduInfoListener != null) {
                    onGduInfoListener.onInfoUpdate(droneInfo);
                    onGduInfoListener.onExceptionUpdate(droneException);
                }
            }
        }
        mDroneInfo = droneInfo;
    }

    /**
     * Clears and nulls the listener list, removes the 0x5b callback when an api was given, and
     * nulls the singleton so the next getInstance builds a manager bound to the api passed then.
     * The socket data listener set in initListener is not removed here.
     */
    public void onDestroy() {
        removeGduInfoListener();

        if (mGduDroneApi != null)
            mGduDroneApi.getGduCommunication().removeCycleACKCB((byte) 0x5b);
        mGduInfoManager = null;
    }

    public DroneInfo getDroneInfo() {
        return mDroneInfo;
    }
}
