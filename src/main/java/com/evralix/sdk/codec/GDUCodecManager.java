/*
 * Wraps a VideoDecoder that draws a compressed video stream onto a Surface, taken from either a
 * SurfaceTexture or a SurfaceHolder. The first call to sendDataToDecoder does not decode anything:
 * from the global gimbal type, coding format and resolution it picks a parameter-set index and
 * H.264 or HEVC mode, then configures the decoder with the stored parameter sets. Later calls pass
 * only IDR and P frames to decode, and drop them while paused. onPause and onResume set that flag
 * and forward to the decoder.
 */
package com.evralix.sdk.codec;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.evralix.common.GlobalVariable;
import com.evralix.drone.GimbalType;
import com.evralix.util.CommandUtil;
import com.evralix.util.SpsPpsUtils;
import com.evralix.util.logs.RonLog;

import java.util.List;

/**
 * 编解码管理器<p>
 *     sendDataToDecoder() 传入码流数据进行解码播放
 */
public class GDUCodecManager {

    /**
     * Kept from the constructor and returned by the getters; configure uses the width and height
     * that SpsPpsUtils gives for the chosen index instead.
     */
    private   int                 videoWidth;
    private   int                videoHeight;
    /**
     * Non-null only after the first constructor; startDecoder prefers it over surfaceHolder.
     */
    private   SurfaceTexture    surfaceTexture;
    private   SurfaceHolder     surfaceHolder;
    private VideoDecoder decoder;
    private Context            context;
    /**
     * Set in startDecoder; it decides which NAL header layout isIdrFrame and isPFrame read.
     */
    private boolean hevcMode=false;
    private boolean             paused;

    public GDUCodecManager(Context context, SurfaceTexture surfaceTexture, int width, int height){
        this.context = context;
        this.surfaceTexture = surfaceTexture;
        this.videoWidth = width;
        this.videoHeight = height;
        initDecoder();
    }

    public GDUCodecManager(Context context, SurfaceHolder surfaceHolder, int width, int height){
        this.context = context;
        this.surfaceHolder = surfaceHolder;
        this.videoWidth = width;
        this.videoHeight = height;
        initDecoder();
    }

    private void initDecoder(){
        decoder = new VideoDecoder();
    }

    /**
     * Becomes true once configure has run, so configuration happens once. Until then every
     * sendDataToDecoder call goes to startDecoder and its buffer is not decoded.
     */
    private boolean decoderStarted = false;
    private void startDecoder(){
        // Index 2 is kept for gimbals outside the list below, and those also force the global
        // coding format back to 0 (H.264).
        byte ppsIndex = 2;
        if (GlobalVariable.gimbalType == GimbalType.ByrT_8k||GlobalVariable.gimbalType == GimbalType.GIMBAL_8KC||GlobalVariable.gimbalType == GimbalType.ByrT_IR_1K||GlobalVariable.gimbalType == GimbalType.Small_Double_Light||GlobalVariable.gimbalType == GimbalType.GIMBAL_FOUR_LIGHT) {
            if (GlobalVariable.sCodingFormat == 0) {
                ppsIndex = 103;
                hevcMode=false;
            } else {
                hevcMode=true;
                if(GlobalVariable.sResolutionRate==1){
                    ppsIndex = 105;
                }else {
                    ppsIndex = 104;
                }

            }
        } else {
            hevcMode=false;
            GlobalVariable.sCodingFormat = 0;
        }

        // Published globally before the started check, so it is written even if the decoder is
        // already configured.
        GlobalVariable.ppsspsIndex = ppsIndex;

        if(decoder!=null&&!decoderStarted) {
            SpsPpsUtils spsUtils = new SpsPpsUtils();

            RonLog.LogD("test decoder sCodingFormat " + GlobalVariable.sCodingFormat + " " + GlobalVariable.gimbalType);
            List<byte[]> sps_pps_data = spsUtils.getSpsAndPps();
            RonLog.LogD("test decoder getSpsAndPps " + sps_pps_data.size());

            int videoW = spsUtils.getVideoW(ppsIndex);
            int videoH =  spsUtils.getVideoH(ppsIndex);
            // the texture given to the first constructor, or the holder's surface from the second
            Surface surface = surfaceTexture != null ? new Surface(surfaceTexture) : surfaceHolder.getSurface();
            // With three entries, entries 1 and 2 go first and entry 0 goes last; with two, they
            // go in order. A list with fewer than two entries makes get throw
            // IndexOutOfBoundsException.
            if (sps_pps_data.size()==3){
                decoder.configure(videoW,videoH,sps_pps_data.get(1),sps_pps_data.get(2),sps_pps_data.get(0),surface);
            }else {
                decoder.configure(videoW,videoH,sps_pps_data.get(0),sps_pps_data.get(1),surface);

            }
            decoderStarted = true;
        }


    }

    /**
     * Assumes a 4-byte start code, so the NAL header is byte 4, and a buffer shorter than 5 bytes
     * throws. HEVC takes bits 1 to 6: 0x26 gives (0x26 & 0x7E) >> 1 = 19, which counts as IDR.
     * H.264 takes the low 5 bits: 0x65 & 31 = 5.
     */
    private  boolean  isIdrFrame(byte[] data){
        if(data == null) return false;
        if(hevcMode){
            int startPrefix = 4;
            int nal = (data[startPrefix] & 0X7E) >> 1;

            if (nal != 19 && nal != 21) {

                return false;
            } else {
                return true;
            }
        }else {
            int startPrefix = 4;
            int nal_unit_type = (data[startPrefix] & 31);
            if (nal_unit_type != 5) {
                return false;
            } else {
                return true;
            }
        }

    }
    /**
     * The offset argument is never read. Type 1 matches in both modes, for example H.264 0x41 & 31
     * = 1 and HEVC (0x02 & 0x7E) >> 1 = 1.
     */
    private  boolean  isPFrame(byte[] data ,int offset){
        if(data == null) return false;
        if(hevcMode){
            int startPrefix = 4;
            int nal = (data[startPrefix] & 0X7E) >> 1;
            if (nal != 1) {
                return false;
            } else {
                return true;
            }
        }else {
            int startPrefix = 4;
            int  nal_unit_type = data[startPrefix] & 31;
            if (nal_unit_type != 1) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * 发送到解码器 首次调用只启动解码器<p>
     * 之后只把 IDR 帧和 P 帧送入解码器
     * @param videoBuffer
     * @param size
     */
    public void sendDataToDecoder(byte[] videoBuffer, int size) {
        if (decoderStarted) {
            if(!paused) {
                boolean isIdr = isIdrFrame(videoBuffer);
                // Any other NAL type, including parameter sets, is dropped here; the IDR result is
                // passed on to decode.
                if (isPFrame(videoBuffer, size) || isIdr) {
                    decoder.decode(videoBuffer, size, isIdr);
                }
            }
        } else {//还未启动
            startDecoder();
        }
    }

    /**
     * Accepts input and does nothing with it, as does the int overload below.
     */
    public void sendDataToDecoder(byte[] videoBuffer, int size, MediaRecorder.VideoSource source) {
    }

    public void sendDataToDecoder(byte[] videoBuffer, int size, int link) {
    }

    /**
     *  获取码流的宽
     */
    public Integer getVideoWidth(){
        return videoWidth;
    }
    public Integer getVideoHeight(){
        return videoHeight;
    }


    public void onResume(){
        // Only with isRCSEE set, a background thread waits 100 ms and then runs the shell command
        // through CommandUtil, so the caller is not blocked.
        if(GlobalVariable.isRCSEE){

            new Thread(new Runnable() {
                @Override
                public void run() {


                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    new CommandUtil().excCommand2("input keyevent 82");

                }
            }).start();
        }
        // Cleared even when decoder is null.
        paused = false;
        if(decoder != null) {
            decoder.onResume();
        }
    }

    public void onPause(){
        paused = true;
        if(decoder != null) {
            decoder.onPause();
        }
    }
}
