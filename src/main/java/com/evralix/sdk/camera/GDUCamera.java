/*
 * Provides the camera component's control and state reporting over the shared communication
 * channel and CE socket from GduSocketManager. The constructor wires CE socket listeners that mark
 * the component connected and push SystemState or StorageState snapshots to whichever callbacks
 * are set. It also registers two cycle-ACK callbacks, and the recording time and photo flags they
 * update are read by those snapshots. Photo, video, mode and format commands report success only
 * when the returned code byte is 0, and COMMON_TIMEOUT otherwise. After a format is accepted, a
 * one-second Timer polls the GlobalVariable used sizes through the main-thread handler, and
 * storage totals are queried again once those sizes drop.
 */
package com.evralix.sdk.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evralix.api.Util.CameraStateUtil;
import com.evralix.camera.CameraLight;
import com.evralix.camera.IRSettingParam;
import com.evralix.camera.LightType;
import com.evralix.camera.StorageState;
import com.evralix.camera.VLSettingParam;
import com.evralix.common.ConnStateEnum;
import com.evralix.common.GlobalVariable;
import com.evralix.common.error.GDUError;
import com.evralix.drone.GimbalType;
import com.evralix.gdusocket.GduCommunication3;
import com.evralix.gdusocket.GduSocketManager;
import com.evralix.gdusocket.SocketCallBack3;
import com.evralix.gdusocket.ce.GduCESocket3;
import com.evralix.gdusocket.ce.IGduSocket;
import com.evralix.sdk.base.BaseComponent;
import com.evralix.sdk.util.CommonCallbacks;
import com.evralix.socketmodel.GduFrame3;
import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.util.logs.RonLog;

import java.util.Timer;
import java.util.TimerTask;

public abstract class GDUCamera extends BaseComponent {

    /**
     * Message codes understood by the handler built in initHandler: start marks formatting and
     * begins polling, stop ends it.
     */
    private static final int MSG_START_TIMER = 1;

    private static final int MSG_STOP_TIMER = 2;

    private SystemState.Callback systemStateCallback;

    /**
     * Set true when a photo request is sent or a 0x05 status arrives for the delayed-photo
     * gimbals, and cleared on status 0x00, 0x02 or 0x09 or on a failed take.
     */
    private boolean isPhotoStoring;

    /**
     * Read once by notifySystemState and then cleared, so each completed photo appears in a single
     * SystemState snapshot.
     */
    private boolean photoStored;// 标示相机通知照片已经拍照完成

    private GduCommunication3 communication;

    private GduCESocket3 ceSocket;

    private boolean photoCaptured;

    /**
     * Recording time copied into SystemState and reset to 0 when the video status reports stopped.
     */
    private short currentVideoRecordingTime;

    private StorageState.Callback storageStateCallback;

    private Timer sdCardTimer;

    private Handler handler;

    /**
     * Both formatting flags are written only on the main-thread handler and copied into every
     * StorageState sent afterwards.
     */
    private boolean isFormatting;

    private boolean isFormatted;

    private boolean streamActive;

    private CameraMode cameraMode;


    /**
     * The status code is the byte at index 1 of the frame content. Codes not handled by the switch
     * leave all state unchanged.
     */
    public SocketCallBack3 videoStateCallback = new SocketCallBack3() {

        @Override
        public void callBack(byte protocolNumber, GduFrame3 frame) {

            if (null == frame || null == frame.frameContent) {
                return;
            }

            byte code = frame.frameContent[1];
            RonLog.LogD("sVideoStateCallback callBack() code = " + code);

            switch (code) {

                case 0x00:// -- Video 录像结束/停止
                    GlobalVariable.isRecording = false;
                    currentVideoRecordingTime = 0;
                    break;

                // Codes 0x03 and 0x01 are both treated as recording in progress.
                case 0x03:
                case 0x01://录像处理中

                    // Clearing the global photo flag makes getMode and notifySystemState report
                    // RECORD_VIDEO while a recording runs.
                    GlobalVariable.isPhoto = false;
                    GlobalVariable.isRecording = true;

                    if (frame.frameContent.length > 1) {
                        // The recording time is read as a short starting at offset 2 of the frame
                        // content.
                        currentVideoRecordingTime = ByteUtilsLowBefore.byte2short(frame.frameContent, 2);
                    }
                    break;
            }
        }
    };


    public SocketCallBack3 photoStoringCallback = new SocketCallBack3() {

        @Override
        public void callBack(byte protocolNumber, GduFrame3 frame) {
            if (null == frame || null == frame.frameContent) {
                return;
            }

            // The status byte sits at index 1, so frames with fewer than two bytes are ignored.
            if (frame.frameContent.length < 2) {
                return;
            }

            short resultCode = frame.frameContent[1];
            RonLog.LogD("test isPhotoStoring 22 " + isPhotoStoring + " resultCode " + resultCode);
            switch (resultCode) {
                case 0x00://拍照存储完成
                    isPhotoStoring = false;
                    photoStored = true;
                    break;

                // These codes end the storing phase without marking a photo as stored, so no
                // snapshot reports photoStored for them.
                case 0x02:
                case 0x09:
                    isPhotoStoring = false;
                    break;
                case 0x05://拍照处理中

                    // Only these gimbal types treat 0x05 as the start of a delayed store. For any
                    // other type the code changes nothing.
                    if (GlobalVariable.gimbalType == GimbalType.ByrT_8k
                            || GlobalVariable.gimbalType == GimbalType.GIMBAL_8KC
                            || GlobalVariable.gimbalType == GimbalType.ByrT_IR_1K
                            || GlobalVariable.gimbalType == GimbalType.Small_Double_Light
                            || GlobalVariable.gimbalType == GimbalType.GIMBAL_FOUR_LIGHT)// 延时拍照逻辑的相机
                    {
                        isPhotoStoring = true;
                        photoStored = false;
                    }
                    break;
            }
        }
    };

    public GDUCamera() {
        // The handler must exist before any callback can post format messages to it.
        initHandler();
        communication = GduSocketManager.getInstance().getCommunication();
        ceSocket = GduSocketManager.getInstance().getGduCESocket();

        ceSocket.setCameraReceivedListener(new IGduSocket.OnDataReceivedListener() {

            @Override
            public void onDataReceived(Object object) {
                // Connectivity is announced only on the change from not connected, not on every
                // packet.
                if (!connected) {
                    connected = true;

                    if (componentListener != null) {
                        componentListener.onConnectivityChange(connected);
                    }
                }

                if (systemStateCallback != null) {
                    notifySystemState();
                }
            }
        });

        ceSocket.setVLCameraStateReceivedListener(new IGduSocket.OnDataReceivedListener() {

            @Override
            public void onDataReceived(Object object) {
                if (storageStateCallback != null) {
                    // Visible and infrared state packets each produce a StorageState tagged with
                    // their own light type.
                    notifyStorageState(CameraLight.VISIBLE_LIGHT);
                }
            }
        });

        ceSocket.setIRCameraStateReceivedListener(new IGduSocket.OnDataReceivedListener() {

            @Override
            public void onDataReceived(Object object) {
                if (storageStateCallback != null) {
                    notifyStorageState(CameraLight.INFRARED_LIGHT);
                }
            }
        });

        // Registered last, after the socket listeners, so status updates can reach the flags the
        // listeners report.
        registerSocketCallbacks();
    }

    private void initHandler() {
        // Bound to the main looper so the formatting flags and initCameraInfo run on the main
        // thread, while the Timer thread only posts messages.
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {

                    case MSG_START_TIMER:
                        isFormatting = true;
                        isFormatted = false;
                        startTimer();
                        break;

                    case MSG_STOP_TIMER:
                        // Stops further one-second checks once the used size has dropped, then
                        // fetches fresh totals for later StorageState reports.
                        sdCardTimer.cancel();
                        isFormatting = false;
                        isFormatted = true;

                        initCameraInfo();
                        break;
                }
            }
        };
    }

    /**
     * Creates a new Timer on each start, in place of an earlier one still running. The first
     * check runs after 1000 ms and then every 1000 ms.
     */
    private void startTimer() {
        if (sdCardTimer != null) {
            sdCardTimer.cancel();
        }
        sdCardTimer = new Timer();

        sdCardTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                // Runs on the Timer's own thread. It only reads globals and posts to the handler.
                checkStorageFull();
            }
        }, 1000, 1000);
    }

    // Stops the formatting timer once the reported used size has dropped for the current gimbal type
    private void checkStorageFull() {

        // The four-light gimbal counts as empty at a used size of 25 or less; other types need 0.
        if (GlobalVariable.gimbalType == GimbalType.GIMBAL_FOUR_LIGHT) {
            if (GlobalVariable.SDCardUsedSizeVisible <= 25) {
                handler.sendEmptyMessage(MSG_STOP_TIMER);
            }
        } else if (GlobalVariable.gimbalType == GimbalType.ByrT_8k) {
            if (GlobalVariable.SDCardUsedSizeVisible <= 0) {
                handler.sendEmptyMessage(MSG_STOP_TIMER);
            }
        } else if (GlobalVariable.gimbalType == GimbalType.ByrT_IR_1K
                || GlobalVariable.gimbalType == GimbalType.Small_Double_Light) {
            // The dual-light types count as formatted only when both the infrared and the visible
            // used sizes are 0 or less.
            if (GlobalVariable.SDCardUsedSizeIr <= 0 && GlobalVariable.SDCardUsedSizeVisible <= 0) {
                handler.sendEmptyMessage(MSG_STOP_TIMER);
            }
        } else if (GlobalVariable.SDCardUsedSizeVisible <= 0) {
            handler.sendEmptyMessage(MSG_STOP_TIMER);
        }
    }

    /**
     * Builds one StorageState for the given light. Visible light on the three listed gimbal types
     * reads the second-card totals, and every other case reads the primary totals.
     */
    private void notifyStorageState(CameraLight lightType) {

        StorageState storageState = new StorageState();
        storageState.setLightType(lightType);

        if (lightType == CameraLight.VISIBLE_LIGHT && (GlobalVariable.gimbalType == GimbalType.ByrdT_TMS
                || GlobalVariable.gimbalType == GimbalType.ByrT_IR_1K
                || GlobalVariable.gimbalType == GimbalType.Small_Double_Light)) {

            // The cast applies to the global before the multiply by 10, so a Sd2CardSum of 512 is
            // reported as 5120.
            storageState.setTotalSpace((int) GlobalVariable.Sd2CardSum * 10);
            storageState.setRemainingSpace((int) GlobalVariable.reMainSD2Sum * 10);
        } else {
            storageState.setTotalSpace((int) GlobalVariable.SdCardSum * 10);
            storageState.setRemainingSpace((int) GlobalVariable.reMainCardSum * 10);
        }

        storageState.setFormatted(isFormatted);
        storageState.setFormatting(isFormatting);
        storageState.setInserted(CameraStateUtil.isSdCardInserted());

        // No null check here, so callers must check storageStateCallback first, as both CE
        // listeners do.
        storageStateCallback.onUpdate(storageState);
    }

    private void notifySystemState() {

        if (systemStateCallback == null) {
            return;
        }

        SystemState systemState = new SystemState();

        // No error path exists here, so hasError is always reported as false.
        systemState.setHasError(false);
        systemState.setPhotoStored(photoStored);

        // Clearing after the report makes the stored flag one-shot: the next snapshot says false
        // unless a new 0x00 status arrives.
        if (photoStored) {
            photoStored = false;
        }

        systemState.setRecording(GlobalVariable.isRecording);

        if (GlobalVariable.isPhoto) {
            systemState.setMode(CameraMode.SHOOT_PHOTO);
        } else {
            systemState.setMode(CameraMode.RECORD_VIDEO);
        }

        systemState.setCurrentVideoRecordingTimeInSeconds(currentVideoRecordingTime);
        systemStateCallback.onUpdate(systemState);
    }

    private void registerSocketCallbacks() {
        // Cycle-ACK callbacks fire repeatedly with status frames, not once per request.
        communication.addCycleACKCB(33555201, videoStateCallback);
        communication.addCycleACKCB(33555200, photoStoringCallback);
    }

    public void formatSDCard(final CommonCallbacks.CompletionCallback callback) {
        // A null callback makes the call return without sending anything.
        if (null == callback || null == communication) {
            return;
        }
        communication.clearSDMedia(new SocketCallBack3() {
            @Override
            public void callBack(byte b, GduFrame3 gduFrame3) {
                
                // Success means the clear command was acknowledged. Completion is tracked
                // afterwards by the polling timer and the formatting flags.
                if (b == 0) {
                    handler.sendEmptyMessage(MSG_START_TIMER);
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        }, (byte) 0x03);
    }

    public void setSystemStateCallback(SystemState.Callback callback) {
        this.systemStateCallback = callback;
    }

    public void startShootPhoto(final CommonCallbacks.CompletionCallback callback) {
        // The card must be inserted and not full before a photo is sent. The callback must be
        // non-null because every path calls it.
        if (!CameraStateUtil.isSdCardInserted()) {
            callback.onResult(GDUError.SD_CARD_NOT_INSERTED);
            return;
        }

        if (CameraStateUtil.isSdCardFull()) {
            callback.onResult(GDUError.SD_CARD_FULL);
            return;
        }

        // Set before sending so that storing is flagged while the request is pending. It is
        // cleared again on failure.
        isPhotoStoring = true;

        communication.takePhoto((byte) 0, (byte) 0, new SocketCallBack3() {
            @Override
            public void callBack(byte b, GduFrame3 gduFrame3) {
                
                if (0 == b) {
                    photoCaptured = true;
                    callback.onResult(null);
                } else {
                    photoCaptured = false;
                    isPhotoStoring = false;
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    public void stopShootPhoto(final CommonCallbacks.CompletionCallback callback) {
        communication.takePhoto((byte) 0, (byte) 1, new SocketCallBack3() {
            @Override
            public void callBack(byte b, GduFrame3 gduFrame3) {
                
                // Cleared whatever the result code is.
                photoCaptured = false;

                if (0 == b) {
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    public void startRecordVideo(final CommonCallbacks.CompletionCallback callback) {
        communication.recordVideo((byte) 0, (byte) 0, new SocketCallBack3() {
            @Override
            public void callBack(byte b, GduFrame3 gduFrame3) {
                
                if (0 == b) {
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    public void stopRecordVideo(final CommonCallbacks.CompletionCallback callback) {
        // Differs from startRecordVideo only in the first argument passed to recordVideo.
        communication.recordVideo((byte) 2, (byte) 0, new SocketCallBack3() {
            @Override
            public void callBack(byte b, GduFrame3 gduFrame3) {
                
                if (0 == b) {
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    public void setMode(CameraMode mode, final CommonCallbacks.CompletionCallback callback) {

        // Any mode other than RECORD_VIDEO is sent as photo mode. This method does not change
        // GlobalVariable.isPhoto, which is what getMode reads.
        boolean isPhoto = mode != CameraMode.RECORD_VIDEO;

        communication.switchCameraRecordModel(isPhoto, new SocketCallBack3() {
            @Override
            public void callBack(byte b, GduFrame3 gduFrame3) {
                
                if (0 == b) {
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    public void getMode(final CommonCallbacks.CompletionCallbackWith<CameraMode> callback) {
        // Counts as not connected when the link state is Conn_None or no pod component id is
        // known, and then fails without querying.
        if (GlobalVariable.connStateEnum == ConnStateEnum.Conn_None || GlobalVariable.podCompId == 0) {
            callback.onFailure(GDUError.COMPONENT_NOT_CONNECT);
            return;
        }

        CameraMode mode;

        if (GlobalVariable.isPhoto) {
            mode = CameraMode.SHOOT_PHOTO;
        } else {
            mode = CameraMode.RECORD_VIDEO;
        }
        callback.onSuccess(mode);
    }

    @Override
    public void getFirmwareVersion(final CommonCallbacks.CompletionCallbackWith<String> callback) {
        // Without a communication channel, no request is sent and the callback is never called.
        if (null == communication) {
            return;
        }

        communication.getCameraVersion((byte) 1, (code, mFrame) -> {

            String firmwareVersion = parseVersion(code, mFrame, LightType.VISIBLE_LIGHT);

            // If parsing fails, the callback receives neither success nor failure.
            if (null != callback && null != firmwareVersion) {
                callback.onSuccess(firmwareVersion);
            }
        });
    }

    private String parseVersion(byte b, GduFrame3 gduFrame3, LightType type) {
        // Needs result code 0 and at least five content bytes.
        if (b != 0 || null == gduFrame3 || null == gduFrame3.frameContent || gduFrame3.frameContent.length < 5) {
            return null;
        }

        // Joins bytes 2, 3 and 4 as signed decimals. For example, bytes 1, 2 and 3 give "1.2.3",
        // and a byte above 127 prints as a negative number.
        return gduFrame3.frameContent[2] + "." + gduFrame3.frameContent[3] + "." + gduFrame3.frameContent[4];
    }

    @Override
    protected void reset2() {
        // Clears only the system-state callback and the component listener.
        systemStateCallback = null;
        componentListener = null;
    }

    public void setStorageStateCallBack(StorageState.Callback callBack) {
        storageStateCallback = callBack;
    }

    /**
     * Visible-light arguments are always queried. Infrared info is queried only for the two
     * dual-light gimbals, and both replies arrive asynchronously.
     */
    private void initCameraInfo() {
        queryCameraArgs();

        if (GlobalVariable.gimbalType == GimbalType.Small_Double_Light
                || GlobalVariable.gimbalType == GimbalType.ByrT_IR_1K) {
            queryCameraInfo();
        }
    }

    protected void queryCameraArgs() {
        if (null == communication) {
            return;
        }

        communication.getCameraArgs(new SocketCallBack3() {
            @Override
            public void callBack(byte b, GduFrame3 gduFrame3) {
                
                if (b == 0) {
                    VLSettingParam param = CameraStateUtil.parseVLSettingParam(gduFrame3.frameContent);
                    if (param == null) return;

                    // Uses the same three gimbal types as notifyStorageState, so visible totals
                    // land in the second-card fields that its visible branch reads.
                    if (GlobalVariable.gimbalType == GimbalType.ByrdT_TMS
                            || GlobalVariable.gimbalType == GimbalType.ByrT_IR_1K
                            || GlobalVariable.gimbalType == GimbalType.Small_Double_Light) {

                        GlobalVariable.Sd2CardSum = param.vlTFAllByte;
                        GlobalVariable.reMainSD2Sum = param.vlRemainTFAllByte;
                    } else {

                        GlobalVariable.SdCardSum = param.vlTFAllByte;
                        GlobalVariable.reMainCardSum = param.vlRemainTFAllByte;
                    }
                }
            }
        });
    }

    protected void queryCameraInfo() {
        if (null == communication) {
            return;
        }

        communication.getCameraInfo(new SocketCallBack3() {
            @Override
            public void callBack(byte b, GduFrame3 gduFrame3) {

                // The result code is not checked here, only that the frame content is present.
                if (gduFrame3 != null && gduFrame3.frameContent != null) {
                    IRSettingParam param = CameraStateUtil.parseIRSettingParam(gduFrame3.frameContent);
                    if (param == null) return;

                    // Infrared totals go into the primary card fields, which notifyStorageState
                    // reads for infrared reports on the dual-light gimbals.
                    GlobalVariable.SdCardSum = param.irTFAllByte;
                    GlobalVariable.reMainCardSum = param.irRemainTFAllByte;
                }
            }
        });
    }

    @Override
    public void setComponentListener(ComponentListener componentListener) {
        this.componentListener = componentListener;
    }
}
