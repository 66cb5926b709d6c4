/*
 * Shows the aircraft's live H.264 video on a TextureView and offers preview, gimbal, photo and
 * recording controls around it. init must run first: it creates mHandler, takes the shared decoder
 * and communication objects from GduDroneApi and builds MultiMediaUtil, which later calls depend
 * on. startPreview sets up the decoder on the view's surface and asks the aircraft to stream.
 * Socket, decoder and media callbacks become messages on mHandler, which then calls the user's
 * listeners. State is shared with other code through static GlobalVariable fields and
 * GduDroneApi's isGduPreViewReady flag.
 */
package com.evralix.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import com.evralix.api.listener.OnGetH264CallBack;
import com.evralix.api.listener.OnPreviewListener;
import com.evralix.api.listener.OnRecordListener;
import com.evralix.api.listener.OnTakePictureListener;
import com.evralix.config.GduConfig;
import com.evralix.gdudecoder.GduDecoder;
import com.evralix.gdudecoder.OnDecoderListener;
import com.evralix.gdudecoder.SpsPpsUtils;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.ConnStateEnum;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.logs.RonLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public final class GduPlayView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Message codes for mHandler; only their distinctness matters, since each one selects one case
     * in handleMessage.
     */
    private final int BEGIN_PRE_CAMERA_SUCCEED = 1;
    private final int BEGIN_PRE_CAMERA_FAILED = 2;
    private final int PPS_SPS_GOT_SUCCEED = 3;
    private final int PPS_SPS_GOT_FAILED = 4;
    private final int STOP_PRE_CAMERA_SUCCEED = 5;
    private final int STOP_PRE_CAMERA_FAILED = 6;

    private final int TAKE_PICTURE_SUCCEED = 7;
    private final int TAKE_PICTURE_FAILED = 8;
    private final int RECORD_START = 9;
    private final int RECORDING = 16;
    private final int RECORD_END = 17;
    private final int RECORD_FAILED = 18;
    private final int DPI_CHANGED = 33;

    private Context mContext;
    private GduDroneApi mGduDroneApi;//api
    //连接飞行器对象
    private GduCommunication mGduCommunication;
    private GduDecoder mGduDecoder;//解码器
    private Handler mHandler;
    private OnPreviewListener mOnPreviewListener;
    private MultiMediaUtil mMultiMediaUtil;

    /**
     * Last configuration index seen in GlobalVariable.heartPpsSps. -1 means no frame has arrived
     * yet, and reSetDecoderConfig ignores -1.
     */
    private int mLastPpsSpsIndex = -1;


    /**
     * isRequestStart stays true once startPreview has been called, so onResume knows to rebuild
     * the decoder. isOnPause marks a pause that no resume has followed yet. isTextureAvailable
     * follows the SurfaceTexture callbacks.
     */
    private boolean isDecoding, isIndexGot, isOnPause, isRequestStart, isTextureAvailable;
    /**
     * Set by stopPreview; only the deprecated initSurfaceView reads and clears it.
     */
    private boolean isStopStream;


    /**
     * When true, remote photos are also saved as a 1280x720 snapshot of the view, and remote
     * recordings are also written locally as MP4 by the decoder.
     */
    private boolean isSaveCopy;
    private String mPicPath, mPicName;
    private String mVideoPath, mVideoName;
    private OnGetH264CallBack onGetH264CallBack;
    private OnTakePictureListener mOnTakePictureListener;

    private OnRecordListener mOnRecordListener;
    /**
     * Latest elapsed time from MultiMediaUtil, passed to the RECORDING case through this field
     * rather than through the message.
     */
    private short mVideotime;

    public GduPlayView(Context context) {
        this(context, null);
    }

    public GduPlayView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public GduPlayView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        mContext = context;
        // Copies are saved by default. The default folders sit under GduConfig.BaseDirectory and
        // can be replaced with setPicPath and setVideoFolderPath.
        isSaveCopy = true;
        setSurfaceTextureListener(this);
        mVideoPath = GduConfig.BaseDirectory + "SDKVIDEO";
        mPicPath = GduConfig.BaseDirectory + "SDKPHOTO";
    }

    /**
     * 组件初始化
     */
    public void init(OnPreviewListener onViewStateListener) {
        // The handler is built first because the decoder and media callbacks set up below post to
        // it. new Handler() binds to the Looper of the thread calling init, so that thread must
        // have one.
        initHandler();

        mGduDroneApi = GduDroneApi.getInstance();
        mGduDecoder = mGduDroneApi.getGduDecoder();
        //设置解码器回调接口
        mGduDecoder.setOnDecoderListener(onDecoderListener);

        //获取api实现对象
        mGduCommunication = mGduDroneApi.getGduCommunication();
        //初始化PlayView控件的状态监听
        mOnPreviewListener = onViewStateListener;

        // Must follow the mGduCommunication assignment, because MultiMediaUtil is constructed with
        // it.
        initMultiMedia();
    }

    /**
     * 设置照片称下载路径
     *
     * @param picPath
     */
    public void setPicPath(String picPath) {
        // Read when a remote photo succeeds, to build mPicPath/name.jpg.
        this.mPicPath = picPath;
    }

    /**
     * 设置视频存储路径
     *
     * @param videoPath
     */
    public void setVideoFolderPath(String videoPath) {
        // Passed to the decoder as the target folder when a remote recording starts with
        // isSaveCopy on.
        this.mVideoPath = videoPath;
    }

    public void setOnRecordListener(OnRecordListener onRecordListener) {
        this.mOnRecordListener = onRecordListener;
    }

    /**
     * 设置拍照监听
     *
     * @param onTakePictureListener
     */
    public void setOnTakePictureListener(OnTakePictureListener onTakePictureListener) {
        this.mOnTakePictureListener = onTakePictureListener;
    }

    /**
     * 初始化多媒体控制工具类
     */
    private void initMultiMedia() {
        mMultiMediaUtil = new MultiMediaUtil(mGduCommunication);
        // Each callback only stores a name or time in a field and posts a code. The real work and
        // the user's listeners then run in handleMessage on mHandler's thread.
        mMultiMediaUtil.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onRecordStart(String videoName) {
                mVideoName = videoName;
                Message message = new Message();
                message.what = RECORD_START;
                mHandler.sendMessage(message);
            }

            @Override
            public void onRecording(short time) {
                Message message = new Message();
                message.what = RECORDING;
                mVideotime = time;
                mHandler.sendMessage(message);
            }

            @Override
            public void onRecordEnd(String videoName) {
                Message message = new Message();
                message.what = RECORD_END;
                mHandler.sendMessage(message);
            }

            @Override
            public void onRecordError(int code) {
                Message message = new Message();
                message.what = RECORD_FAILED;
                message.arg1 = code;
                mHandler.sendMessage(message);
            }
        });
        mMultiMediaUtil.setOnTakePictureListener(new OnTakePictureListener() {
            @Override
            public void onTakePictureSucceed(String name) {
                Message message = new Message();
                message.what = TAKE_PICTURE_SUCCEED;
                mPicName = name;
                mHandler.sendMessage(message);
            }

            @Override
            public void onTakePictureFailed(int code) {
                Message message = new Message();
                message.what = TAKE_PICTURE_FAILED;
                message.arg1 = code;
                mHandler.sendMessage(message);
            }

            @Override
            public String getPictureName() {
                return null;
            }
        });
    }

    /**
     * 设置数据流回调
     *
     * @param onGetH264CallBack
     */
    public void setOnGetH264Cb(OnGetH264CallBack onGetH264CallBack) {
        this.onGetH264CallBack = onGetH264CallBack;
    }

    /*视频解码回调接口*/
    private OnDecoderListener onDecoderListener = new OnDecoderListener() {
        @Override
        public void onH264Got(final byte[] h264Data, final int dataSize) {
            // The raw frame goes to the external callback before the configuration check, on
            // whatever thread the decoder calls from.
            if (onGetH264CallBack != null) {
                onGetH264CallBack.onGetH264(h264Data, dataSize);
            }
            // A change in GlobalVariable.heartPpsSps between frames triggers a reconfiguration.
            // For example, the first frame sees 2 and stores it; a later frame sees 5, so 5 is
            // stored and DPI_CHANGED makes the handler call reSetDecoderConfig(5).
            byte ppsSpsIndex = GlobalVariable.heartPpsSps;
            if (mLastPpsSpsIndex == -1) {
                mLastPpsSpsIndex = ppsSpsIndex;
            }
            if (mLastPpsSpsIndex != ppsSpsIndex && mHandler != null) {
                mLastPpsSpsIndex = ppsSpsIndex;
                mHandler.obtainMessage(DPI_CHANGED).sendToTarget();
            }

        }

        @Override
        public void onSpsPpsGot(byte[] sps, byte[] pps) {
            if (onGetH264CallBack != null) {
                onGetH264CallBack.onGetSpsPps(sps, pps);
            }
        }
    };

    private boolean isTakeLocalVideo;

    /**
     * 创建handler类保证主线程安全
     */
    private void initHandler() {
        // Every listener call for a remote result happens here, in order of arrival. The codes
        // passed on are 17 (start failed), 16, 18 (stop failed) and -100 (no texture).
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case BEGIN_PRE_CAMERA_FAILED:
                        GduDroneApi.getInstance().isGduPreViewReady = false;
                        if (mOnPreviewListener != null) {
                            mOnPreviewListener.onStartPreviewFailed(17);
                        }
                        break;
                    case BEGIN_PRE_CAMERA_SUCCEED:
                        // Without an available texture there is nowhere to draw, so the start is
                        // reported as failed with -100. With no listener, the case just ends.
                        if (!isTextureAvailable && mOnPreviewListener != null) {
                            mOnPreviewListener.onStartPreviewFailed(-100);
                            return;
                        }
                        if (mOnPreviewListener != null) {
                            mOnPreviewListener.onStartPreviewSucceed();
                        }
                        break;

                    case PPS_SPS_GOT_FAILED:

                        GduDroneApi.getInstance().isGduPreViewReady = false;
                        if (mOnPreviewListener != null) {
                            mOnPreviewListener.onStartPreviewFailed(16);
                        }
                        break;


                    case DPI_CHANGED:
                        // Reads the field at handling time, so if several changes queue up, each
                        // call applies the newest index.
                        reSetDecoderConfig((byte) mLastPpsSpsIndex);
                        break;
                    case STOP_PRE_CAMERA_SUCCEED:
                        GduDroneApi.getInstance().isGduPreViewReady = false;
                        if (mOnPreviewListener != null) {
                            mOnPreviewListener.onStopPreviewSucceed();
                        }
                        break;
                    case STOP_PRE_CAMERA_FAILED:
                        if (mOnPreviewListener != null) {
                            mOnPreviewListener.onStopPreviewFailed(18);
                        }
                        break;

                    case TAKE_PICTURE_SUCCEED:
                        // The user's getPictureName wins, and a null or empty result falls back to
                        // the name from MultiMediaUtil. For example, with mPicName "A" and an
                        // empty user name, the copy goes to mPicPath/A.jpg.
                        String name = mPicName;
                        if (mOnTakePictureListener != null) {
                            name = mOnTakePictureListener.getPictureName();
                        }
                        if (TextUtils.isEmpty(name)) {
                            name = mPicName;
                        }
                        if (isSaveCopy) { //判断是否需要保存拷贝
                            // getBitmap can return null, and saveBitmap then writes nothing; the
                            // listener is still told of success with name.jpg.
                            Bitmap bitmap = getBitmap(1280, 720);
                            String imgPath = mPicPath + File.separator + name + ".jpg";
                            saveBitmap(bitmap, imgPath);
                        }
                        if (mOnTakePictureListener != null) {
                            mOnTakePictureListener.onTakePictureSucceed(name + ".jpg");
                        }
                        break;
                    case TAKE_PICTURE_FAILED:
                        if (mOnTakePictureListener != null) {
                            mOnTakePictureListener.onTakePictureFailed(msg.arg1);
                        }
                        break;
                    case RECORD_START:
                        // The local MP4 starts only when copies are wanted, but RECORD_END always
                        // stops the decoder's recording.
                        if (mGduDecoder != null && isSaveCopy) {
                            mGduDecoder.startVideo(mVideoPath, mVideoName + ".mp4");
                        }
                        if (mOnRecordListener != null) {
                            mOnRecordListener.onRecordStart(mVideoName + ".mp4");
                        }
                        break;
                    case RECORDING:
                        if (mOnRecordListener != null) {
                            mOnRecordListener.onRecording(mVideotime);
                        }
                        break;
                    case RECORD_END:
                        if (mGduDecoder != null) {
                            mGduDecoder.stopVideo();
                        }
                        if (mOnRecordListener != null) {
                            mOnRecordListener.onRecordEnd(mVideoName + ".mp4");
                        }
                        break;
                    case RECORD_FAILED:
                        if (mOnRecordListener != null) {
                            mOnRecordListener.onRecordError(msg.arg1);
                        }
                        break;
                }
            }
        };
    }

    /**
     * 请求开启视频流
     */
    public void startPreview() {
        // Set before the connection check, so a later onResume after a pause can still rebuild the
        // decoder even if this call failed with 21.
        isRequestStart = true;
        if (isConneced()) {
            // The decoder is set up before the stream is requested. preview's result arrives later
            // as BEGIN_PRE_CAMERA_SUCCEED or BEGIN_PRE_CAMERA_FAILED.
            initSurfaceView2();
            preview();
        } else if (mOnPreviewListener != null) {
            mOnPreviewListener.onStartPreviewFailed(21);
        }
    }

    /**
     * 解码器初始化操作
     */
    private void initSurfaceView2() {
        if (!isConneced()) {
            RonLog.LogE("initSurfaceView2 err==> no connect");
            return;
        }
        // Without the view's texture there is nothing to draw into yet: the stream is still
        // asked for, and BEGIN_PRE_CAMERA_SUCCEED reports -100.
        if (getSurfaceTexture() == null) {
            return;
        }
        // The index selects width, height and parameter sets from SpsPpsUtils. The first two list
        // entries are passed as the parameter sets, so the list must hold at least two.
        byte decoderIndex = GlobalVariable.ppsspsIndex;
        // Marked ready before the decoder starts; onDestroy checks this flag to decide whether to
        // stop the stream.
        GduDroneApi.getInstance().isGduPreViewReady = true;
        SpsPpsUtils spsPpsUtils = new SpsPpsUtils();
        List<byte[]> spsPpsList = spsPpsUtils.getSpsAndPPS(decoderIndex);
        Surface surface = new Surface(getSurfaceTexture());
        mGduDecoder.initSurfaceView(spsPpsUtils.getVideoW(decoderIndex), spsPpsUtils.getVideoH(decoderIndex),
                spsPpsList.get(0), spsPpsList.get(1),
                surface);
        //启动视频解码
        mGduDecoder.init();
        // init and then begin start decoding into the Surface made from this view's texture.
        mGduDecoder.begin();
    }

    public void reSetDecoderConfig(byte decoderIndex) {
        // -1 is the unset marker carried over from mLastPpsSpsIndex.
        if (decoderIndex == -1)
            return;
        // For example, index 1 with protocalVersion 2 becomes 101, while index 1 with
        // protocalVersion 0 stays 1.
        if (decoderIndex == 1 && GlobalVariable.protocalVersion > 0) {
            decoderIndex = 101;
        }
        // Stored globally so a later initSurfaceView2 builds the decoder with the same
        // configuration.
        GlobalVariable.ppsspsIndex = decoderIndex;
        RonLog.LogE("重新配置解码器:" + decoderIndex);
        SpsPpsUtils spsPpsUtils = new SpsPpsUtils();
        List<byte[]> spsPpsList = spsPpsUtils.getSpsAndPPS(decoderIndex);

        // Unlike initSurfaceView2, no surface is passed here; only size and parameter sets are
        // given.
        mGduDecoder.changeDecoderConfig(spsPpsUtils.getVideoW(decoderIndex), spsPpsUtils.getVideoH(decoderIndex),
                spsPpsList.get(0), spsPpsList.get(1));
    }

    @Deprecated
    private void initSurfaceView() {
        // Older setup path: it installs the surface without init or begin. After a stopPreview it
        // only clears isStopStream and reports success.
        if (!isTextureAvailable && mOnPreviewListener != null) {
            mOnPreviewListener.onStartPreviewFailed(-100);
            return;
        }

        if (isStopStream) {
            isStopStream = false;
            if (mOnPreviewListener != null)
                mOnPreviewListener.onStartPreviewSucceed();
            return;
        }

        byte decoderIndex = GlobalVariable.ppsspsIndex;


        GduDroneApi.getInstance().isGduPreViewReady = true;
        SpsPpsUtils spsPpsUtils = new SpsPpsUtils();
        List<byte[]> spsPpsList = spsPpsUtils.getSpsAndPPS(decoderIndex);
        Surface surface = new Surface(getSurfaceTexture());
        mGduDecoder.initSurfaceView(spsPpsUtils.getVideoW(decoderIndex), spsPpsUtils.getVideoH(decoderIndex),
                spsPpsList.get(0), spsPpsList.get(1),
                surface);
        if (mOnPreviewListener != null)
            mOnPreviewListener.onStartPreviewSucceed();

    }

    public boolean isConneced() {
        // Only the Conn_Sucess state counts; startPreview, initSurfaceView2 and onResume all
        // depend on this check.
        return GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess;
    }

    private void toast(String t) {
        // Posted to mHandler so the Toast is shown on the handler's thread; t is captured by the
        // Runnable, so it must stay effectively final.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, t, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void openGimbal() {
        mGduCommunication.openGimbal(new SocketCallBack() {

            @Override
            public void callBack(byte command, GduFrame gduFrame) {
                // In these gimbal callbacks a command of 0 means success; unlike preview, the
                // frame is not checked.
                if (command == 0) {
                    toast("开启成功");
                } else {
                    toast("开启失败");
                }
            }
        });
    }

    public void closeGimbal() {
        mGduCommunication.closeGimbal(new SocketCallBack() {

            @Override
            public void callBack(byte command, GduFrame gduFrame) {
                if (command == 0) {
                    toast("关闭成功");
                } else {
                    toast("关闭失败");
                }
            }


        });
    }

    public void openGimbalFPV() {
        mGduCommunication.openGimbalFPV(new SocketCallBack() {

            @Override
            public void callBack(byte command, GduFrame gduFrame) {
                if (command == 0) {
                    toast("开启成功");
                } else {
                    toast("开启失败");
                }
            }
        });
    }

    public void closeGimbalFPV() {
        mGduCommunication.closeGimbalFPV(new SocketCallBack() {

            @Override
            public void callBack(byte command, GduFrame gduFrame) {
                if (command == 0) {
                    toast("关闭成功");
                } else {
                    toast("关闭失败");
                }
            }


        });
    }


    private void preview() {
        // false asks the aircraft to begin the stream, and stopPreview passes true. Success needs
        // command 0 and a non-null frame; anything else is posted as BEGIN_PRE_CAMERA_FAILED.
        mGduCommunication.beginOrPausePreCamera(false, new SocketCallBack() {

            @Override
            public void callBack(byte command, GduFrame gduFrame) {
                Message message = new Message();
                message.what = BEGIN_PRE_CAMERA_FAILED;
                if (command == 0 && gduFrame != null) {
                    GlobalVariable.isOpenVideoStream = true;
                    message.what = BEGIN_PRE_CAMERA_SUCCEED;
                }
                mHandler.sendMessage(message);
            }
        });
    }


    /**
     * 停止视频流
     */
    public void stopPreview() {
        // Set at once, before the aircraft replies.
        isStopStream = true;
        mGduCommunication.beginOrPausePreCamera(true, new SocketCallBack() {

            @Override
            public void callBack(byte command, GduFrame gduFrame) {
                Message message = new Message();
                message.what = STOP_PRE_CAMERA_FAILED;
                if (command == 0 && gduFrame != null) {
                    // On success, the ready flag is cleared later in the handler's
                    // STOP_PRE_CAMERA_SUCCEED case.
                    GlobalVariable.isOpenVideoStream = false;
                    message.what = STOP_PRE_CAMERA_SUCCEED;
                }
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * 播放页面恢复操作
     */
    public void onResume() {
        setVisibility(VISIBLE);
        // The decoder is resumed even if no preview was ever requested.
        if (mGduDecoder != null) {
            mGduDecoder.onResume();
        }
        if (!isRequestStart)
            return;
        // After a pause, the decoder is rebuilt 500 ms later if connected. isOnPause is cleared
        // even when not connected, so that resume never rebuilds later.
        if (isOnPause) {
            if (isConneced()) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initSurfaceView2();
                    }
                }, 500);
            }
            isOnPause = false;
        }
        GlobalVariable.stopPreViewByUser = false;
    }

    /**
     * 播放控件暂停操作
     */
    public void onPause() {
        isOnPause = true;
        isIndexGot = false;
        if (mGduDecoder != null) {
            mGduDecoder.onPause();
        }
        // Pause and resume publish their state through GlobalVariable.stopPreViewByUser.
        GlobalVariable.stopPreViewByUser = true;
    }

    /**
     * 获取解码器丢包数
     *
     * @return
     */
    public int getLostData() {
        if (mGduDecoder != null) {
            // -1 means init has not run; otherwise this is the decoder's own loss figure.
            return mGduDecoder.getLostPacent();
        }
        return -1;
    }

    /**
     * 播放控件销毁操作
     */
    public void onDestroy() {
        // The stream is stopped only if preview was set up. The flags are cleared right away
        // without waiting for the reply.
        if (GduDroneApi.getInstance().isGduPreViewReady) {
            stopPreview();
        }
        GlobalVariable.isOpenVideoStream = false;
        GduDroneApi.getInstance().isGduPreViewReady = false;
    }

    @Deprecated
    public void beginRecord(String path, String fileName) {
        if (mGduDecoder != null) {
            mGduDecoder.startVideo(path, fileName);
        }
    }

    @Deprecated
    public void stopRecord() {
        if (mGduDecoder != null) {
            mGduDecoder.stopVideo();
        }
    }

    @Deprecated
    public void savePic(String path) {
        // Same snapshot as for remote photos, but written to an exact path with no listener call.
        Bitmap bitmap = getBitmap(1280, 720);
        saveBitmap(bitmap, path);
    }

    /**
     * 是否是需要保存拷贝
     *
     * @param copy
     */
    public void isSaveCopy(boolean copy) {
        // Only affects results handled after this call; RECORD_END stops the decoder either way.
        this.isSaveCopy = copy;
    }


    public void takePicture() {
        // Remote capture: the result comes back through MultiMediaUtil's listener as
        // TAKE_PICTURE_SUCCEED or TAKE_PICTURE_FAILED.
        mMultiMediaUtil.takePicture();
    }

    public void takePicture(int num, int period) {
        mMultiMediaUtil.takePicture(num, period);
    }

    public void stopPicture() {
        mMultiMediaUtil.stopTakePicture();
    }

    public void takePicture(int delay) {
        mMultiMediaUtil.takePicture(delay);
    }

    /**
     * 便捷使用的本地拍照
     */
    public void takeLocalPicture(String path) {
        Bitmap bitmap = getBitmap(1280, 720);
        saveBitmap(bitmap, path);
        // The name is the part after the last '/': "/x/y/p.jpg" gives "p.jpg". With no '/',
        // lastIndexOf returns -1, so the whole path is used.
        int index = path.lastIndexOf("/") + 1;
        String name = path.substring(index);
        // The file is written on a separate thread, so this call can come before the file exists.
        if (mOnTakePictureListener != null) {
            mOnTakePictureListener.onTakePictureSucceed(name);
        }
    }

    /**
     * 便捷使用的本地录像
     *
     * @param path
     * @param name
     */
    public void takeLocalVideo(String path, String name) {
        // Records straight from the decoder without MultiMediaUtil. mGduDecoder is used unchecked,
        // so init must have run.
        mGduDecoder.startVideo(path, name);
        mVideoName = name;
        if (mOnRecordListener != null) {
            mOnRecordListener.onRecordStart(name);
        }
        // Makes stopVideo end this local recording instead of calling MultiMediaUtil.
        isTakeLocalVideo = true;
    }

    public void takeVideo() {
        mMultiMediaUtil.takeVideo();
    }

    public void stopVideo() {
        if (isTakeLocalVideo) {
            if (mGduDecoder != null) {
                mGduDecoder.stopVideo();
            }
            if (mOnRecordListener != null) {
                // Reports the name exactly as given to takeLocalVideo, with no .mp4 added, unlike
                // the remote path.
                mOnRecordListener.onRecordEnd(mVideoName);
            }
            isTakeLocalVideo = false;
        } else {
            mMultiMediaUtil.stopVideo();
        }

    }

    /**
     * 保存bitmap
     *
     * @param bitmap
     */
    private void saveBitmap(final Bitmap bitmap, final String picPath) {
        if (bitmap == null) {
            return;
        }
        // Each save runs on a new thread, so JPEG compression and the disk write stay off the
        // caller's thread; an IOException is only printed.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    File filePic = new File(picPath);
                    if (!filePic.exists()) {
                        // Missing parent folders are created first, so a new picture folder works
                        // without setup.
                        filePic.getAbsoluteFile().getParentFile().mkdirs();
                        filePic.createNewFile();
                    }
                    FileOutputStream fos = new FileOutputStream(filePic);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        RonLog.LogE("test onSurfaceTextureAvailable ");
        // Only this flag is kept here; the decoder surface is built later from
        // getSurfaceTexture().
        isTextureAvailable = true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        RonLog.LogE("test onSurfaceTextureSizeChanged:" + width);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        RonLog.LogE("test onSurfaceTextureDestroyed ");
        isTextureAvailable = false;
        if (mGduDecoder != null) {
            // The decoder is stopped because its output surface was made from this texture.
            mGduDecoder.stopDecoder();
        }
        // Returning false tells TextureView not to release the SurfaceTexture on its own.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
