/*
 * Sends camera, gimbal, flight and obstacle commands to the drone through the shared
 * GduCommunication and turns the replies into listener calls. Photo and video requests share one
 * busy state, mCurrentTakeType. A request sets it, opens the pre-camera first when
 * GlobalVariable.isOpenVideoStream is false, and continues from the Handler once that succeeds.
 * Cyclic acknowledgement callbacks registered in the constructor report later photo and video
 * states and clear the busy state. The remaining methods send a single command and either pass the
 * reply to an OnControlListener or ignore it.
 */
package com.evralix.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evralix.api.listener.OnRecordListener;
import com.evralix.drone.CameraMode;
import com.evralix.drone.FlightMode;
import com.evralix.drone.SwitchType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.DataUtil;

public class GduControlManager {
    /******拍照和录制******/
    /**Handler消息**/
    private static final int PRE_CAMERA_SUCCEED         = 1;
    private static final int PRE_CAMERA_FAILED          = 2;
    private static final int RECORD_OPEN_SUCCEED        = 3;
    private static final int RECORD_OPEN_FAILED         = 4;
    private static final int RECORD_STOP_FAILED         = 5;
    private static final int RECORD_STOP_SUCCEED        = 6;
    /**Photo or Video**/
    private static final int TAKE_PICTURE               = 0x10;
    private static final int TAKE_VIDEO                 = 0x11;
    private static final int TAKE_NONE                  = 0x12;

    private static final int SWITCH_SUCCESS             = 0x20;

    private static final int SWITCH_FAILED              = 0x21;

    private GduDroneApi mGduDroneApi;
    private GduCommunication mGduCommunication;

    /**
     * Set by takePicture or takeVideo and reset to TAKE_NONE by replies, error branches and the
     * state callbacks. While a recording is running it stays TAKE_VIDEO.
     */
    private int mCurrentTakeType;
    private Handler mHandler;

    private OnRecordListener mOnRecordListener;
    /**
     * Kept between calls so the picture reply, or a pre-camera failure handled later on the
     * Handler, can reach the caller of the latest takePicture.
     */
    private OnControlListener mTakePicListener;

    public interface OnControlListener<T> {
        void onControlSucceed(T t);
        void onControlFailed(int errorCode);
    }

    /**
     * The communication object must be fetched before initCallback registers on it. The two
     * callback fields are instance initializers, so they already exist when the constructor body
     * runs.
     */
    public GduControlManager() {
        mGduDroneApi = GduDroneApi.getInstance();
        mGduCommunication = mGduDroneApi.getGduCommunication();

        mCurrentTakeType = TAKE_NONE;
        initHandler();
        initCallback();
    }

    private void initHandler() {
        // The no-argument Handler binds to the Looper of the thread that constructs this manager.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case PRE_CAMERA_SUCCEED:
                        takeVideoOrPicture();
                        break;
                    case PRE_CAMERA_FAILED:
                        // Pre-camera failure is reported as 515, to the record listener for a
                        // video request and to the picture listener for a photo, and the busy
                        // state is cleared so the next request can run.
                        if (mCurrentTakeType == TAKE_VIDEO) {
                            if (mOnRecordListener != null) {
                                /*打开视频通道失败*/
                                mOnRecordListener.onRecordError(515);
                            }
                        } else if (mTakePicListener != null) {
                            mTakePicListener.onControlFailed(515);
                        }
                        mCurrentTakeType = TAKE_NONE;
                        break;
                    // The busy state stays TAKE_VIDEO here. Photo and video requests keep being
                    // refused until sVideoStateCallback reports an end or an error.
                    case RECORD_OPEN_SUCCEED:
                        if (mOnRecordListener != null) {
                            mOnRecordListener.onRecordStart("");
                        }
                        break;
                    // A failed start of recording clears the busy state and reports 516.
                    case RECORD_OPEN_FAILED:
                        mCurrentTakeType = TAKE_NONE;
                        if (mOnRecordListener != null) {
                            mOnRecordListener.onRecordError(516);
                        }
                        break;
                }
            }
        };
    }
    /**
     * Registers the state callbacks under command bytes 38 and 36. The drone's repeated
     * acknowledgements for those commands then arrive here without a request being sent.
     */
    private void initCallback() {
        /*获取录像和拍照状态的变更*/
        mGduCommunication.addCycleACKCB((byte) 38,sVideoStateCallback);
        mGduCommunication.addCycleACKCB((byte) 36,sPhotoCallback);
    }
    /**
     * Any state other than TAKE_VIDEO, including TAKE_NONE, leads to a photo.
     */
    private void takeVideoOrPicture() {
        if (mCurrentTakeType == TAKE_VIDEO) {
            recordVideo();
        } else {
            takePicture();
        }
    }

    /**
     * The first content byte is the acknowledgement. Only 0 clears the busy state. Byte 1 and the
     * long read from offset 3 are only logged, and a nonzero acknowledgement changes nothing.
     */
    public SocketCallBack sPhotoCallback = new SocketCallBack() {
        @Override
        public void callBack(byte cmd, GduFrame bean) {
            int take_photo_ack = bean.frame_content[0];
            Log.d("test","test callBack0 "+take_photo_ack);
            switch (take_photo_ack) {
                case 0:
                    mCurrentTakeType = TAKE_NONE;
                    byte curCMD = bean.frame_content[1];
                    Log.d("test","test callBack1"+curCMD);
                    long photo_path = DataUtil.byteToLong(bean.frame_content,3);
                    Log.d("test","test callBack2"+photo_path);
                    break;
                default:
            }
        }
    };
    /**
     * Maps the first content byte to listener calls. 0 and 5 report an end and 3 and 6 report
     * recording. 2, 9 and 10 give errors 517, 519 and 520, and any other value gives 4097. All of
     * these except 3, 6 and 10 reset the busy state.
     */
    public SocketCallBack sVideoStateCallback = new SocketCallBack() {
        @Override
        public void callBack(byte cmd, GduFrame bean) {
            int video_state = bean.frame_content[0];
            switch (video_state) {
                case 0:
                    mCurrentTakeType = TAKE_NONE;
                    if (mOnRecordListener != null) {
                        mOnRecordListener.onRecordEnd("");
                    }
                    break;
                case 2:
                    /*录制失败*/
                    mCurrentTakeType = TAKE_NONE;
                    if (mOnRecordListener != null) {
                        mOnRecordListener.onRecordError(517);
                    }
                    if (mGduCommunication != null) {
                        // After a failure a stop request is sent (first argument 1, as in
                        // stopVideo). Whatever that reply holds, onRecordEnd is reported.
                        mGduCommunication.recordVideo((byte)1,(byte)0,new SocketCallBack() {
                            @Override
                            public void callBack(byte cmd, GduFrame bean) {
                                if (mOnRecordListener != null) {
                                    mOnRecordListener.onRecordEnd("");
                                }
                            }
                        });
                    }
                    break;
                case 3:
                case 6:
                    /*正在录制*/
                    if (mOnRecordListener != null) {
                        mOnRecordListener.onRecording((short)1);
                    }
                    break;
                case 5:
                    /*录制停止成功*/
                    if (mOnRecordListener != null) {
                        mOnRecordListener.onRecordEnd("");
                    }
                    mCurrentTakeType = TAKE_NONE;
                    break;
                case 9:
                    /*空间不足*/
                    mCurrentTakeType = TAKE_NONE;
                    if (mOnRecordListener != null) {
                        mOnRecordListener.onRecordError(519);
                    }
                    break;
                case 10:
                    /*未开启视频流 无法录制*/
                    if (mOnRecordListener != null) {
                        mOnRecordListener.onRecordError(520);
                    }
                    break;
                default:
                    /*未知错误*/
                    mCurrentTakeType = TAKE_NONE;
                    if (mOnRecordListener != null) {
                        mOnRecordListener.onRecordError(4097);
                    }
                    break;
            }
        }
    };
    /**
     * Any mode other than PICTURE sends false. Every reply is reported as success with its cmd
     * byte, so onControlListener must be non-null.
     */
    public void setCameraMode(final CameraMode cameraMode, final OnControlListener onControlListener) {
        boolean isCamera = false;
        if (cameraMode == CameraMode.PICTURE) {
            isCamera = true;
        } else if (cameraMode == CameraMode.VIDEO) {
            isCamera = false;
        }
        mGduCommunication.switchCameraRecordModel(isCamera, new SocketCallBack() {
            @Override
            public void callBack(byte cmd, GduFrame bean) {
                onControlListener.onControlSucceed(cmd);
            }
        });
    }
    /**
     * The message defaults to PRE_CAMERA_FAILED and becomes PRE_CAMERA_SUCCEED only for cmd 0 with
     * a non-null frame. The Handler then continues or reports 515.
     */
    private void startPreCamera() {
        mGduCommunication.beginOrPausePreCamera(false, new SocketCallBack() {
            @Override
            public void callBack(byte cmd, GduFrame bean) {
                Message message = new Message();
                message.what = PRE_CAMERA_FAILED;
                if (cmd == 0 && bean != null) {
                    message.what = PRE_CAMERA_SUCCEED;
                }
                mHandler.sendMessage(message);
            }
        });
    }
    @Deprecated
    public void takePicture(OnControlListener onControlListener) {
        /*录制或拍照时 */
        if (mCurrentTakeType != TAKE_NONE) {
            return;
        }
        mCurrentTakeType = TAKE_PICTURE;
        mTakePicListener = onControlListener;
        if (GlobalVariable.isOpenVideoStream) {
            takeVideoOrPicture();
        } else {
            startPreCamera();
        }
    }
    private void takePicture() {
        // Every reply counts as success, with its cmd byte, and clears the busy state. The
        // arguments 0 and 1 are fixed.
        mGduCommunication.takePhoto((byte)0, (byte)1, new SocketCallBack() {
            @Override
            public void callBack(byte cmd, GduFrame bean) {
                if (mTakePicListener != null) {
                    mTakePicListener.onControlSucceed(cmd);
                }
                mCurrentTakeType = TAKE_NONE;
            }
        });
    }
    @Deprecated
    public void takeVideo() {
        // Returns silently while recording. A request made while a photo is pending is refused
        // with error 513 instead.
        if (mCurrentTakeType != TAKE_NONE && mCurrentTakeType != TAKE_PICTURE) {
            return;
        }
        /*此时正在拍照*/
        if (mCurrentTakeType == TAKE_PICTURE) {
            if (mOnRecordListener != null) {
                mOnRecordListener.onRecordError(513);
            }
            return;
        }
        mCurrentTakeType = TAKE_VIDEO;
        if (GlobalVariable.isOpenVideoStream) {
            takeVideoOrPicture();
        } else {
            startPreCamera();
        }

    }
    @Deprecated
    public void setOnRecordListener(OnRecordListener onRecordListener) {
        mOnRecordListener = onRecordListener;
    }

    private void recordVideo() {
        // The first argument 0 starts recording, while stopVideo sends 1. The outcome goes through
        // the Handler as RECORD_OPEN_SUCCEED or RECORD_OPEN_FAILED.
        mGduCommunication.recordVideo((byte)0, (byte)0, new SocketCallBack() {
            @Override
            public void callBack(byte cmd, GduFrame bean) {
                Message message = new Message();
                message.what = RECORD_OPEN_FAILED;
                if (cmd == 0 && bean != null) {
                    message.what = RECORD_OPEN_SUCCEED;
                }
                mHandler.sendMessage(message);
            }
        });
    }

    public void oneKeyFly() {
        // The reply is only logged, so callers get no result from oneKeyFly, oneKeyLand or
        // oneKeyLock.
        mGduCommunication.oneKeyFly(new SocketCallBack() {
            @Override
            public void callBack(byte cmd, GduFrame bean) {
                Log.d("test","test oneKeyFly "+cmd);
            }
        });
    }

    public void oneKeyLand() {
        mGduCommunication.verticalLanding(new SocketCallBack() {
            @Override
            public void callBack(byte cmd, GduFrame bean) {
                Log.d("test","test oneKeyLand "+cmd);
            }
        });
    }

    public void oneKeyBack() {
        // The reply is ignored. The same holds for cancelBack.
        mGduCommunication.oneKeyBack(new SocketCallBack() {
            @Override
            public void callBack(byte cmd, GduFrame bean) {

            }
        });
    }

    public void cancelBack() {
        mGduCommunication.breakBackModel(new SocketCallBack() {
            @Override
            public void callBack(byte cmd, GduFrame bean) {

            }
        });
    }


    public void oneKeyLock() {
        mGduCommunication.oneKeyLockDrone(new SocketCallBack() {
            @Override
            public void callBack(byte cmd, GduFrame bean) {
                Log.d("test","test oneKeyLock "+cmd);
            }
        });
    }

    /**
     * The busy state is not touched here. It returns to TAKE_NONE only when sVideoStateCallback
     * receives a state that resets it.
     */
    public void stopVideo() {
        mGduCommunication.recordVideo((byte)1, (byte)0, new SocketCallBack() {
            @Override
            public void callBack(byte cmd, GduFrame bean) {
            }
        });
    }

    public void riseHolder(byte speed) {
        // The second argument is always (byte)0x80, the value fixedHolder sends for both.
        mGduCommunication.changeHolder(speed,(byte)0x80);
    }

    public void downHolder(byte speed) {
        // speed is widened to int, negated and cast back: 20 becomes -20, but -128 stays -128
        // because +128 does not fit in a byte.
        mGduCommunication.changeHolder((byte)-speed,(byte)0x80);
    }

    public void setGimbalPitchAngle(final int pitchAngle, final OnControlListener onControlListener) {
        // The angle is cast to byte, so values outside -128..127 wrap; 200 becomes -56. Success
        // needs cmd 0 and a non-null frame; otherwise onControlFailed gets the cmd byte.
        mGduCommunication.setHolderAngle((byte) pitchAngle, (short) 1000, new SocketCallBack() {
            @Override
            public void callBack(byte cmd, GduFrame bean) {
                if (cmd == 0 && bean != null) {
                    onControlListener.onControlSucceed(cmd);
                } else {
                    onControlListener.onControlFailed(cmd);
                }
            }
        });
    }

    /**
     *
     * 停止位置
     * */
    public void fixedHolder() {
        // Both arguments are (byte)0x80, which is -128.
        mGduCommunication.changeHolder((byte)0x80,(byte)0x80);
    }

    public void backHolderToCenter(final OnControlListener onControlListener) {
        // Uses the same rule as setGimbalPitchAngle: cmd 0 with a frame is success, and anything
        // else passes cmd to onControlFailed.
        mGduCommunication.holderBack2Center(new SocketCallBack() {
            @Override
            public void callBack(byte cmd, GduFrame bean) {
                if (cmd == 0 && bean != null) {
                    onControlListener.onControlSucceed(cmd);
                } else {
                    onControlListener.onControlFailed(cmd);
                }
            }
        });
    }

    private void setFlyModel(FlightMode flyModel) {

    }


    public void calibrationRcHolderControler(final OnControlListener onControlListener) {
        // Reports through the same success and failure rule as backHolderToCenter.
        mGduCommunication.calibrationRcHolderControler(new SocketCallBack() {
            @Override
            public void callBack(byte cmd, GduFrame bean) {
                if (cmd == 0 && bean != null) {
                    onControlListener.onControlSucceed(cmd);
                } else {
                    onControlListener.onControlFailed(cmd);
                }
            }
        });
    }


    /************低空监测************/

    public void toggleObstacleALG(final boolean isOpen, SwitchType type, final OnControlListener onControlListener) {
        // The listener's success value is the requested isOpen, not the reply.
        mGduCommunication.obstacleALG(isOpen, type, new SocketCallBack() {
            @Override
            public void callBack(byte cmd, GduFrame bean) {
                // The outer test already requires cmd 0, so the switch always takes case 0x00 and
                // success is reported. Any other cmd, or a null frame, gives -1.
                if (cmd == 0 && bean != null) {
                    boolean isSucceed = false;
                    switch (cmd) {
                        case 0x00:
                            isSucceed = true;
                            break;
                        case 0x01:
                            isSucceed = true;
                            break;
                        case 0x02:
                            isSucceed = true;
                            break;
                        case 0x03:
                            isSucceed = true;
                            break;
                        case 0x04:
                            isSucceed = true;
                            break;
                        case 0x05:
                            isSucceed = true;
                            break;
                        case 0x06:
                            isSucceed = false;
                            break;
                        case 0x07:
                            isSucceed = false;
                            break;
                        case 0x08:
                            isSucceed = false;
                            break;
                    }
                    if (isSucceed) {
                        onControlListener.onControlSucceed(isOpen);
                    } else {
                        onControlListener.onControlFailed(-1);
                    }
                } else {
                    onControlListener.onControlFailed(-1);
                }
            }
        });
    }

}
