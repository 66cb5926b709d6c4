package com.evralix.sdk.camera;

import com.evralix.api.GduDroneApi;
import com.evralix.common.GlobalVariable;
import com.evralix.common.airlink.PhysicalSource;
import com.evralix.config.GlobalConfig;
import com.evralix.drone.GimbalType;
import com.evralix.drone.PlanType;
import com.evralix.library.CBUdpSocket;
import com.evralix.library.UdpSocket;
import com.evralix.util.logs.RonLog2File;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide holder of the primary and secondary feeds and the UDP socket that delivers their
 * video. A one-second timer keeps the decoder drone type in step with the coding format.
 */
public class VideoFeeder {

    private static volatile VideoFeeder instance;

    protected VideoFeed primaryFeed;

    protected VideoFeed secondaryFeed;

    private int droneType = 0;// 解码用的机型，同步到 GlobalVariable.sDecodeDroneType
    //UDP SOCKET
	private UdpSocket udpSocket;
    private Timer droneTypeTimer;

    private Thread feedThread;

    /**
     * Double-checked locking on a volatile field. The lock is GduDroneApi.class, so it is shared
     * with any other code that synchronizes on that class.
     */
    public static VideoFeeder getInstance() {

        if (instance == null) {
            synchronized (GduDroneApi.class) {
                if (instance == null) {
                    instance = new VideoFeeder();
                }
            }
        }

        return instance;
    }

    public VideoFeed getPrimaryVideoFeed(){
        return primaryFeed;
    }

    public VideoFeed getSecondaryVideoFeed(){
        return secondaryFeed;
    }

    public interface VideoDataListener {
        void onReceive(byte[] videoBuffer, int size);
    }

    public interface VideoActiveStatusListener {
        void onUpdate(boolean isActive);
    }

    public interface VideoFeed {
        /**
         * This method is used to get the source of the video feed.
         *
         * @return The source of the video.
         */
        PhysicalSource getVideoSource();

        /**
         * This method is used to add a video data listener to receive the primary video
         * data.
         *
         * @param videoDataListener A VideoDataListener instance.
         * @return True if the listener is added successfully, false otherwise.
         */
        boolean addVideoDataListener(VideoDataListener videoDataListener);

        /**
         * This method is used to add a video data listener to receive the primary video
         * data.
         *
         * @param videoDataListener A VideoDataListener instance.
         * @param listenerCanDecodeH264 Indicate whether the listener can decode the H264 raw data.
         * @return True if the listener is added successfully, false otherwise.
         */
        boolean addVideoDataListener(VideoDataListener videoDataListener, boolean listenerCanDecodeH264);

        /**
         * This method is used to remove the video data listener.
         *
         * @param videoDataListener A VideoDataListener instance.
         * @return True if the listener is successfully removed, false otherwise.
         */
        boolean removeVideoDataListener(VideoDataListener videoDataListener);

        Set<VideoDataListener> getListeners();

        /**
         * This method is used to add a video active status listener to get updates of the video active status.
         *
         * @param videoActiveStatusListener A VideoActiveStatusListener instance.
         * @return True if the listener is added successfully, false otherwise.
         */
        boolean addVideoActiveStatusListener(VideoActiveStatusListener videoActiveStatusListener);

        /**
         * This method is used to remove the video active status listener.
         *
         * @param videoActiveStatusListener A VideoActiveStatusListener instance.
         * @return True if the listener is successfully removed, false otherwise.
         */
        boolean removeVideoActiveStatusListener(VideoActiveStatusListener videoActiveStatusListener);

        boolean setCodecFormat(int format);

        CBUdpSocket getCbUdpSocket();

        void destroy();

    }

    /**
     * The first getInstance call starts both the drone-type timer and the socket thread.
     */
    private VideoFeeder() {
        primaryFeed = new DefaultVideoFeed();
        secondaryFeed = new DefaultVideoFeed();

        startDroneTypeTimer();
        startSocketThread();
    }

    private void startDroneTypeTimer()
    {
        droneTypeTimer = new Timer();

        droneTypeTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                changeDroneType();
            }
        }, 1000, 1000);
    }

    private void startSocketThread(){
        feedThread = new Thread(socketStarter);
        feedThread.start();

    }

    /**
     * Runs on its own thread and creates the socket only once. For the listed plan types the drone
     * type is set before the socket starts receiving.
     */
    private Runnable socketStarter = new Runnable(){
        @Override
        public void run() {
            if (null == udpSocket)
            {
                udpSocket = new UdpSocket();

                if(GlobalConfig.DEBUG){

                    udpSocket.showLog((byte) 1);
                }else{
                    udpSocket.showLog((byte) 0);
                }
                if (GlobalVariable.planType == PlanType.O2Plan_ByrdT || GlobalVariable.planType == PlanType.O2Plan_SagaPro
                        || GlobalVariable.planType == PlanType.Z4C || GlobalVariable.planType == PlanType.MGP12 || (GlobalVariable.planType == PlanType.O2Plan_Z4B && !GlobalVariable.isZ4b_zt)) {

                    updateDroneType();
                }

                // Both feeds' callbacks receive from the same image port.
                udpSocket.start2CB(primaryFeed.getCbUdpSocket(), secondaryFeed.getCbUdpSocket(), GlobalVariable.UDPSocketIMGPort);
            }
        }
    };

    /**
     * Picks the decoder drone type from the gimbal and coding format. With sCodingFormat 1 on the
     * listed gimbals it uses type 1 and codec 2; otherwise it uses type 2 or 3 with codec 1.
     */
    private void updateDroneType()
    {
        // If the socket is not created yet, nothing changes. sRTPCodingFormatType then stays
        // unchanged, so the timer retries on the next tick.
        if (null == udpSocket)
        {
            return;
        }

        if (GlobalVariable.gimbalType == GimbalType.ByrdT_None_Zoom) {

            return;
        }

        droneType = 0;

        if (GlobalVariable.gimbalType == GimbalType.ByrT_8k || GlobalVariable.gimbalType == GimbalType.GIMBAL_8KC
                || GlobalVariable.gimbalType == GimbalType.ByrT_IR_1K || GlobalVariable.gimbalType == GimbalType.Small_Double_Light || GlobalVariable.gimbalType == GimbalType.GIMBAL_FOUR_LIGHT) {

            if (GlobalVariable.sCodingFormat == 1){

                droneType = 1;
                // sRTPCodingFormatType records the format actually applied. changeDroneType
                // compares it with sCodingFormat to detect a change.
                GlobalVariable.sRTPCodingFormatType = 1;
                udpSocket.droneType1((byte) 3, (byte) 1, (byte) 0);

                primaryFeed.setCodecFormat(2);
            } else {

                droneType = 2;
                GlobalVariable.sRTPCodingFormatType = 2;
                udpSocket.droneType1((byte) 3, (byte) 0, (byte) 0);
                primaryFeed.setCodecFormat(1);
            }

        } else {

            droneType = 3;
            GlobalVariable.sRTPCodingFormatType = 2;
            udpSocket.droneType1((byte) 3, (byte) 0, (byte) 0);

            primaryFeed.setCodecFormat(1);
        }

        GlobalVariable.sDecodeDroneType = droneType;
        RonLog2File.getSingle().saveData("test setDroneType "+droneType);
    }

    /**
     * Called every second. It reapplies only when the requested format and the applied one differ,
     * or when nothing has been applied yet (0). For example, sCodingFormat 1 with
     * sRTPCodingFormatType 2 triggers an update; the next tick then does nothing.
     */
    public void changeDroneType(){

        if(GlobalVariable.gimbalType == GimbalType.ByrdT_None_Zoom){
            return;
        }
        if (GlobalVariable.sCodingFormat == 1){
            if(GlobalVariable.sRTPCodingFormatType == 2 ||GlobalVariable.sRTPCodingFormatType==0){
                // updateDroneType sets the codec format again from its own branch, so this value
                // is overridden whenever the update goes through.
                primaryFeed.setCodecFormat(1);
                updateDroneType();
            }
        }else{
            if(GlobalVariable.sRTPCodingFormatType == 1 || GlobalVariable.sRTPCodingFormatType==0){
                primaryFeed.setCodecFormat(2);
                updateDroneType();
            }
        }
    }
}
