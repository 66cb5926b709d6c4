/*
 * Acts as the single entry point that wires up the drone link. init optionally builds the RC
 * manager, takes the shared socket manager and its communication object, creates a decoder over
 * that communication, and attaches listeners to both. A USB open event points the communication
 * and socket manager at a loopback port chosen by remote type, then starts connecting. connectWifi
 * starts the same socket manager against the configured drone address. Socket connect and
 * disconnect events update the connection flags and reach every registered OnDroneConnectListener,
 * and onDestroy tears everything down and clears the singleton.
 */
package com.evralix.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evralix.api.RoutePlanning.RoutePlanManager;
import com.evralix.api.listener.OnDroneConnectListener;
import com.evralix.config.GduConfig;
import com.evralix.drone.GimbalType;
import com.evralix.gdudecoder.GduDecoder;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.GduSocketManager;
import com.evralix.gdusocket.OutPutDroneInfoFileHelper;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.gdusocket.ce.IGduSocket;
import com.evralix.gdusocketmodel.ConnStateEnum;
import com.evralix.gdusocketmodel.ConnType;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.gdusocketmodel.GlobalVariableTest;
import com.evralix.gdusocketmodel.RCUSBType;
import com.evralix.remotecontrol.main.GduRCManager;
import com.evralix.remotecontrol.main.IRCManager;
import com.evralix.util.logs.RonLog2File;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GduDroneApi {

    /**
     * Created lazily by getRoutePlanManager and kept for the life of this instance.
     */
    private RoutePlanManager routePlanManager;

    /**
     * Set as the last step of init and cleared in onDestroy; usbHadConnected only reconnects while
     * it is true.
     */
    private boolean apiHadCreated;

    //sdk 连接的是RC--usb
    private boolean isUsbConnected;

    //sdk 连接 无人机状态
    private boolean isDroneConnected;

    /**
     * Built on the first call with the communication and RC manager present at that moment, so
     * call it after init; later changes to those fields do not reach a planner that already
     * exists.
     */
    public RoutePlanManager getRoutePlanManager() {
        if (routePlanManager == null) {
            routePlanManager = new RoutePlanManager(getGduCommunication(), mGduRCManager);
        }
        return routePlanManager;
    }

    public void setSDKSavePath(String path) {
        GduConfig.BaseDirectory = path;
    }

    /**
     * Set to null by onDestroy, so the next getInstance call builds a new instance that needs its
     * own init.
     */
    private static GduDroneApi mGduDroneApi;

    public static GduDroneApi getInstance() {
        if (mGduDroneApi == null) {
            mGduDroneApi = new GduDroneApi();
        }
        return mGduDroneApi;
    }

    /**
     * On attach, connectUSB2 restarts the RC check, but only once init has run and while no drone
     * link is up; on detach, releaseResource drops the link.
     */
    protected void usbHadConnected(Context context, boolean isConn) {
        if (isConn) {
            if (apiHadCreated && !isDroneConnected) {
                connectUSB2();
            }
        } else {
            releaseResource();
        }

    }

    /**
     * Starts the drone-info log thread for this instance; onDestroy ends it.
     */
    private GduDroneApi() {
        OutPutDroneInfoFileHelper.getInstance().Start_VDRLOG_Thread();
    }

    //usb广播接收者
    private GduUsbReceiver gduUsbReceiver;

    /**
     * Registers the receiver for the battery-changed broadcast at most once; later calls do
     * nothing until unregisterSomethiong clears the field.
     */
    public void registerSomething(Activity activity) {
        if (gduUsbReceiver != null)
            return;

        gduUsbReceiver = new GduUsbReceiver();
        IntentFilter batteryfilter = new IntentFilter();

        batteryfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        activity.registerReceiver(gduUsbReceiver, batteryfilter);
    }

    /**
     * Does nothing when no receiver is registered, and nulls the field so registerSomething can
     * register again.
     */
    public void unregisterSomethiong(Activity activity) {
        if (gduUsbReceiver != null) {
            activity.unregisterReceiver(gduUsbReceiver);
            gduUsbReceiver = null;
        }
    }

    private Context mContext;

    /**
     * The context may be null, in which case no RC manager exists and connectUSB or connectUSB2
     * cannot be used. initData must come before initListener because the listeners attach to the
     * managers it creates. apiHadCreated is set last so a USB attach arriving earlier does not
     * reconnect. Calling init again replaces the listener list and drops every listener registered
     * before.
     */
    public void init(Context context) {
        mContext = context;
        mOnDroneConnectListenerList = new ArrayList<>();
        initData();
        initListener();
        apiHadCreated = true;
    }

    /**
     * 是否打开本地日志保存
     */
    public void isRecordLog2SD(boolean isOpen) {
        // Has no effect before init, while the communication object does not exist.
        if (mGduCommunication != null)
            mGduCommunication.setSaveLog(isOpen);
    }


    public void init() {
        init(null);
    }

    private List<OnDroneConnectListener> mOnDroneConnectListenerList;

    /**
     * Needs init first, since the list is created there; a listener added twice is notified twice.
     */
    public void setOnDroneConnectListener(OnDroneConnectListener onDroneConnectListener) {
        mOnDroneConnectListenerList.add(onDroneConnectListener);
    }

    /**
     * Removes one occurrence, and is null-checked so it can run before init.
     */
    public void removeOnDroneConnListener(OnDroneConnectListener onDroneConnectListener) {
        if (mOnDroneConnectListenerList != null && mOnDroneConnectListenerList.contains(onDroneConnectListener)) {
            mOnDroneConnectListenerList.remove(onDroneConnectListener);
        }
    }

    /**
     * 根据协议自定义实现其余未封装指令
     *
     * @param socketCallBack 接收返回
     * @param cmd            命令集
     * @param address        命令地址
     * @param data           数据域
     */
    public void customCommunicate(SocketCallBack socketCallBack, byte cmd, byte address, byte... data) {
        // Sends the frame through the socket manager's CE socket, which exists only after init.
        mGduSocketManager.getGduCESocket().sendMsg(socketCallBack, cmd, address, data);
    }

    /**
     * Registers a callback for frames of one command byte on the communication object;
     * GduInfoManager uses this for command 0x5b.
     */
    public void addCycleACKCB(byte cmd, SocketCallBack socketCallBack) {
        mGduCommunication.addCycleACKCB(cmd, socketCallBack);
    }

    public void removeCycleACKCB(byte cmd) {
        mGduCommunication.removeCycleACKCB(cmd);
    }

    private GduDecoder mGduDecoder;

    protected GduDecoder getGduDecoder() {
        return mGduDecoder;
    }

    private GduCommunication mGduCommunication;

    protected GduCommunication getGduCommunication() {
        return mGduCommunication;
    }


    /**
     * Returns null rather than throwing when called before init or after onDestroy.
     */
    protected GduCESocket getGduCESocket() {

        if (mGduSocketManager != null && mGduSocketManager.getGduCESocket() != null)
            return mGduSocketManager.getGduCESocket();

        return null;
    }

    private GduSocketManager mGduSocketManager;

    private void initListener() {
        // Without a context there is no RC manager, and only the WiFi link is set up.
        if (mGduRCManager != null) mGduRCManager.setOnRCManagerListener(new IRCManager.OnRCManagerListener() {
            @Override
            public void onUsbOpen(RCUSBType type) {
                isUsbConnected = true;

                // Every branch below uses the loopback address and differs only in port: SAGA and
                // Z4B use 3004, O2PLUS_OLD uses 3008, any other type uses 7088.
                int port;
                String ip;
                //适用与USB连接
                if (type == RCUSBType.RC_SAGA || type == RCUSBType.RC_Z4B) {
                    ip = "127.0.0.1";
                    port = 3004;
                } else if (type == RCUSBType.RC_O2PLUS_OLD) {
                    ip = "127.0.0.1";
                    port = 3008;
                } else {
                    ip = "127.0.0.1";
                    port = 7088;
                }

                // Both the communication object and the socket manager must get the new endpoint
                // before startConnect, or the connect would go to the previous address.
                mGduCommunication.reSetInetAdd(ip, port);

                mGduSocketManager.reInitIp(ip);
                mGduSocketManager.reInitPort(port);

                // Publishes the USB link in shared globals that other code reads.
                GlobalVariable.RC_usb_hadConn = 1;
                GlobalVariable.connType = ConnType.MGP03_RC_USB;
                mGduSocketManager.startConnect();
            }

            @Override
            public void onUsbClose() {
                // Only the USB flags and globals are cleared; the socket manager is not stopped
                // here.
                isUsbConnected = false;
                GlobalVariable.RC_usb_hadConn = 0;
                GlobalVariable.connType = ConnType.MGP03_NONE;
            }

            @Override
            public void onAOACheck(String devstring) {
            }
        });

        mGduSocketManager.setConnectCallBack(new IGduSocket.OnConnectListener() {
            /**
             * 连接到飞机
             */
            @Override
            public void onConnect() {
                // Time sync and the serial-number request go out before listeners are told of the
                // connection; their replies arrive later through callbacks.
                isDroneConnected = true;
                synTime();
                getUnique();
                for (OnDroneConnectListener onDroneConnectListener : mOnDroneConnectListenerList) {
                    onDroneConnectListener.onConnectSucc();
                }
            }

            @Override
            public void onConnectDelay(boolean ret) {
            }

            /**
             * 与飞机断开连接
             */
            @Override
            public void onDisConnect() {

                RonLog2File.getSingle().saveData("GduDroneApi====:onDisConnect===:" + isDroneConnected);
                // A disconnect event while already disconnected is ignored, so listeners get one
                // onDisConnect per established connection.
                if (!isDroneConnected)
                    return;
                isGduPreViewReady = false;
                isDroneConnected = false;
                // Only this path stops the decoder and clears the preview flag.
                if (mGduDecoder != null)
                    mGduDecoder.stopDecoder();
                for (OnDroneConnectListener onDroneConnectListener : mOnDroneConnectListenerList) {
                    onDroneConnectListener.onDisConnect();
                }

            }

            @Override
            public void onConnectMore() {
                // Unlike onDisConnect, this path leaves the decoder running and the preview flag
                // untouched, and it notifies listeners even when no connection was up.
                isDroneConnected = false;
                for (OnDroneConnectListener onDroneConnectListener : mOnDroneConnectListenerList) {
                    onDroneConnectListener.onConnectMore();
                }
            }
        });
    }

    /**
     * Requests the serial number and stores the reply bytes as characters in GlobalVariable.SN.
     */
    private void getUnique() {
        //得到S N编号
        mGduCommunication.getUnique(new SocketCallBack() {
            @Override
            public void callBack(byte b, GduFrame frame) {

                // A reply with a non-zero status or fewer than 17 bytes is dropped, so SN keeps
                // its previous value.
                if (b != 0 || frame == null || frame.frame_content == null || frame.frame_content.length < 17)
                    return;

                StringBuilder sb = new StringBuilder();
                byte[] tempFrame = frame.frame_content;
                if (tempFrame != null) {
                    int reserve = tempFrame.length;

                    // 去掉末尾补零
                    int tempTotalReserve = reserve;
                    // Scans backward for the last non-zero byte to strip zero padding; for a
                    // 20-byte reply whose last three bytes are 0, tempTotalReserve becomes 17 and
                    // bytes 0 to 16 are kept.
                    for (int i = reserve - 1; i >= 0; i--) {
                        if (tempFrame[i] != 0) {
                            tempTotalReserve = i + 1;
                            break;
                        }
                    }

                    for (int i = 0; i < tempTotalReserve; i++) {
                        // Each byte is cast straight to a char, so a byte above 0x7F is
                        // sign-extended into the U+FF80 to U+FFFF range.
                        sb.append((char) frame.frame_content[i]);
                    }

                    GlobalVariable.SN = sb.toString();
                }

            }
        });
    }

    /**
     * Returns the serial last stored by getUnique, or whatever GlobalVariable.SN held before any
     * reply.
     */
    public String getUniqueCode() {
        return GlobalVariable.SN;
    }

    /**
     * Marks the CE socket as broken by USB loss and closes the RC connection; connectUSB2 clears
     * the same mark before checking again. Each step is skipped when its object is absent.
     */
    public void releaseResource() {

        GlobalVariable.arlink_linkStatus = 0;
        GlobalVariableTest.addDataQueueErrAndSize = 0;

        if (getGduCESocket() != null)
            getGduCESocket().isUsbHadBreak(true);

        if (mGduRCManager != null)
            mGduRCManager.closeConnect();
    }

    private void initData() {

        // Without a context only the WiFi side is built.
        if (mContext != null)
            mGduRCManager = GduRCManager.getInstance(mContext);
        mGduSocketManager = GduSocketManager.getInstance();
        mGduCommunication = mGduSocketManager.getCommunication();
        // The decoder shares the communication object owned by the socket manager.
        mGduDecoder = new GduDecoder(mGduCommunication);
    }

    public boolean isDroneConnected() {
        return isDroneConnected;
    }

    public boolean isUsbConnected() {
        return isUsbConnected;
    }


    private GduRCManager mGduRCManager;

    private void checkPermission() {

        mGduDecoder.setSha1Values(sha1(mContext));
    }

    /**
     * Returns the raw SHA-1 digest bytes of the app's first signing certificate, or null when the
     * package or algorithm lookup fails; needs a non-null context.
     */
    public static byte[] sha1(Context context) {

        try {

            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] cert = info.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert);

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < publicKey.length; i++) {
                String appendString = Integer.toHexString(0xFF & publicKey[i]).toUpperCase(Locale.US);
                if (appendString.length() == 1)
                    hexString.append("0");
                hexString.append(appendString);
                hexString.append(":");
            }

            hexString.toString();
            return publicKey;


        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * The reply is ignored; only sending the request matters here.
     */
    private void synTime() {
        //同步时间
        mGduCommunication.synTime(new SocketCallBack() {
            @Override
            public void callBack(byte b, GduFrame frame) {
            }
        });
    }

    public void connectUSB() {
        // Needs a context at init, since the RC manager is null otherwise.
        mGduRCManager.startCheck();
    }

    public void connectUSB2() {
        RonLog2File.getSingle().saveData("connectUSB2 ===被调用");
        // Clears the USB-break mark set by releaseResource before the RC check restarts.
        if (getGduCESocket() != null)
            getGduCESocket().isUsbHadBreak(false);

        mGduRCManager.startCheck2();
    }

    //换云台

    public void setCurrentGimbal(GimbalType gimbalType) {
        // Stored in a shared global, so it applies to every reader of GlobalVariable.gimbalType.
        GlobalVariable.gimbalType = gimbalType;
    }

    public void connectWifi() {
        // Only the address is reset; the port stays at whatever the socket manager last held,
        // including a loopback port from an earlier USB session.
        mGduSocketManager.reInitIp(GduConfig.DRONE_WIFI_IP);
        mGduSocketManager.startConnect();
    }

    /**
     * Forwards the lifecycle call to the decoder, and does nothing once onDestroy has cleared it.
     */
    public void onResume() {

        if (mGduDecoder != null) {
            mGduDecoder.onResume();
        }
    }

    public void onPause() {

        if (mGduDecoder != null) {
            mGduDecoder.onPause();
        }
    }

    public void onDestroy() {
        // Shuts down in order: decoder, listener list, RC manager, socket manager, then the
        // communication object. Afterwards every manager field is null, so methods on this
        // instance that use them fail; get a new instance through getInstance and call init.
        GlobalVariable.connStateEnum = ConnStateEnum.Conn_None;
        if (mGduDecoder != null) {
            mGduDecoder.stop();
            mGduDecoder = null;
        }

        removeListener();

        if (mGduRCManager != null) {
            mGduRCManager.closeConnect();
            mGduRCManager.onDestroy();
            mGduRCManager = null;
        }
        if (mGduSocketManager != null) {
            mGduSocketManager.stopConnect();
            mGduSocketManager.onDestroy();
            mGduSocketManager = null;
        }

        if (mGduCommunication != null) {
            mGduCommunication.onDestory();
            mGduCommunication = null;
        }

        if (gduUsbReceiver != null) {
            gduUsbReceiver.onDestory();
        }

        mGduDroneApi = null;
        apiHadCreated = false;
        OutPutDroneInfoFileHelper.getInstance().End_VDRLOG_Run();
    }

    /**
     * Cleared on disconnect; being protected, other classes in this package can read or set it.
     */
    protected boolean isGduPreViewReady;

    private void removeListener() {
        mOnDroneConnectListenerList.clear();
    }

    public String getVersion() {
        return "V1.1.7";
    }
}
