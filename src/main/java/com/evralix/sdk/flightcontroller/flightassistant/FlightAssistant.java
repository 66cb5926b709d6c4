/*
 * Caches the drone's obstacle-sensing settings and offers asynchronous getters and setters for
 * vision sensing, obstacle avoidance, the fill light, return-to-home avoidance and landing
 * protection. The horizontal, upward and downward settings travel as one combined command. Each of
 * those setters therefore changes its cached field and resends all nine cached values through
 * sendObstacleSettings. The cache is filled by queryObstacleSettings, which the constructor starts
 * with no callback and which the flag getters run again before reading. Other features use their
 * own commands, and a reply with a nonzero status is reported as COMMON_TIMEOUT.
 */
package com.evralix.sdk.flightcontroller.flightassistant;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evralix.common.GlobalVariable;
import com.evralix.common.error.GDUError;
import com.evralix.drone.SwitchType;
import com.evralix.gdusocket.GduCommunication3;
import com.evralix.gdusocket.SocketCallBack3;
import com.evralix.radar.GDUFlightAssistantObstacleSensingDirection;
import com.evralix.radar.PerceptionInformation;
import com.evralix.sdk.util.CommonCallbacks;
import com.evralix.socketmodel.GduFrame3;
import com.evralix.util.ByteUtilsLowBefore;

public class FlightAssistant {

    /**
     * Every device request in this class goes through this channel, and each reply arrives on a
     * SocketCallBack3 callback.
     */
    private GduCommunication3 communication;
    /**
     * Horizontal obstacle avoidance flag and its two distance values
     */
    private int horizontalAvoidance,horizontalDistance = 10 * 100, horizontalRange = 20 * 100;
    /**
     * Upward obstacle avoidance flag and its two distance values
     */
    private int upwardAvoidance, upwardDistance = 3 * 100, upwardRange = 5 * 100;
    /**
     * Flag byte sent before the downward distance values
     */
    private int visionStatus;
    /**
     * Downward distance values
     */
    private int downwardDistance = 100, downwardRange = 500;

    /**
     * Construction method
     */
    public FlightAssistant(GduCommunication3 communication) {
        this.communication = communication;

        // Starts an asynchronous read so the cached flags and distances match the device. Until
        // that reply is handled, a setter sends the field initializers: horizontal 1000 and 2000,
        // upward 300 and 500, downward 100 and 500.
        this.refreshObstacleSettings();
    }

    /**
     * With a null callback the reply only updates the cache. A failed or short reply leaves the
     * current values in place.
     */
    private void refreshObstacleSettings() {
        this.queryObstacleSettings(null);
    }

    private void initFlags() {

    }

    /**
     * Sends all three direction blocks in one command, so callers must pass the cached values for
     * the directions they are not changing. Each int is narrowed to a short, so a value above
     * 32767 wraps, for example 40000 becomes -25536. A null callback is allowed and the reply is
     * then ignored. Status 0 reports success and any other status reports COMMON_TIMEOUT.
     */
    private void sendObstacleSettings(byte horizontalAvoidance,
                                      int horizontalDistance,
                                      int horizontalRange,
                                      byte upwardAvoidance,
                                      int upwardDistance,
                                      int upwardRange,
                                      byte visionStatus,
                                      int downwardDistance,
                                      int downwardRange,
                                      @Nullable CommonCallbacks.CompletionCallback callback) {
        this.communication.setObstacleDirectionDistance(new SocketCallBack3() {
            @Override
            public void callBack(byte isSuccess, GduFrame3 gduFrame3) {
                if (callback == null) {
                    return;
                }
                if (isSuccess == (byte) 0) {
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        },horizontalAvoidance,(short)horizontalDistance,(short)horizontalRange,upwardAvoidance,(short)upwardDistance,(short)upwardRange,visionStatus,(short)downwardDistance,(short)downwardRange);
    }

    /**
     * The cache is updated only from a successful reply of at least 15 bytes, because the last
     * short is read at offsets 13 and 14.
     */
    private void queryObstacleSettings(CommonCallbacks.CompletionCallback completionCallback) {
        this.communication.getObstacleDirectionDistance(new SocketCallBack3() {
            @Override
            public void callBack(byte isSuccess, GduFrame3 gduFrame3) {

                if (isSuccess == (byte) 0 && gduFrame3 != null && gduFrame3.frameContent != null
                        && gduFrame3.frameContent.length >= 15) {
                    //Horizontal block at 0, upward block at 5, downward block at 10: a flag byte followed by two short values
                    horizontalAvoidance = gduFrame3.frameContent[0];
                    upwardAvoidance =  gduFrame3.frameContent[5];
                    visionStatus = gduFrame3.frameContent[10];
                    horizontalDistance =  ByteUtilsLowBefore.byte2short(gduFrame3.frameContent, 1);
                    horizontalRange = ByteUtilsLowBefore.byte2short(gduFrame3.frameContent, 3);
                    upwardDistance =  ByteUtilsLowBefore.byte2short(gduFrame3.frameContent, 6);
                    upwardRange =  ByteUtilsLowBefore.byte2short(gduFrame3.frameContent, 8);
                    downwardDistance = ByteUtilsLowBefore.byte2short(gduFrame3.frameContent, 11);
                    downwardRange = ByteUtilsLowBefore.byte2short(gduFrame3.frameContent, 13);
                    // Every cached field is written before the callback runs, so getter callbacks
                    // that read the fields see this reply's values.
                    if (completionCallback != null) {
                        completionCallback.onResult(null);
                    }
                } else {
                    // A nonzero status, a missing frame or a reply shorter than 15 bytes all leave
                    // the cache untouched and report COMMON_TIMEOUT.
                    if (completionCallback != null) {
                        completionCallback.onResult(GDUError.COMMON_TIMEOUT);
                    }
                }
            }
        });
    }

    /**
     * Set vision perception messages
     */

    public void setVisualPerceptionInformationCallback(
            @Nullable CommonCallbacks.CompletionCallbackWith<PerceptionInformation> callback) {
    }

    /**
     * Set up vision perception
     */

    public void setVisionSensingEnabled(boolean flag, CommonCallbacks.CompletionCallback callback) {
        // Without a callback the method returns before sending anything, so the switch is not
        // changed. The strategy getter and setter below follow the same rule.
        if (null == callback) {
            return;
        }
        //main board
        communication.obstacleALG(flag, SwitchType.OBSTACLE_TYPE_MAIN, new SocketCallBack3() {
            @Override
            public void callBack(byte isSuccess, GduFrame3 gduFrame3) {
                // The reply content is not inspected; only the status byte decides the result.
                if (isSuccess == (byte) 0) {
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    /**
     * Get vision perception information
     */

    public void getVisionSensingEnabled(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        if (null == callback) {
            return;
        }
        communication.getObstacleSwitch(new SocketCallBack3() {
            @Override
            public void callBack(byte isSuccess, GduFrame3 gduFrame3) {
                if (isSuccess == (byte) 0) {
                    // getObstacleSwitch returns several switches in one frame. Byte 2 is read here
                    // and byte 3 by getObstacleAvoidanceStrategyEnabled, and 0 means enabled for
                    // both.
                    if (gduFrame3.frameContent[2] == (byte) 0x00) {
                        //0 means enabled
                        callback.onSuccess(true);
                    } else {
                        callback.onSuccess(false);
                    }
                } else {
                    callback.onFailure(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    /**
     *  set avoid barrier
     */
    public void setObstacleAvoidanceStrategyEnabled(boolean flag, CommonCallbacks.CompletionCallback callback) {
        if (null == callback) {
            return;
        }
        communication.switchObstacleStrategy(flag, new SocketCallBack3() {
            @Override
            public void callBack(byte isSuccess, GduFrame3 gduFrame3) {
                if (isSuccess == (byte) 0) {
                    callback.onResult(null);
                } else {
                    callback.onResult(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    /**
     * get obstacle status
     */
    public void getObstacleAvoidanceStrategyEnabled(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        if (null == callback) {
            return;
        }
        communication.getObstacleSwitch(new SocketCallBack3() {
            @Override
            public void callBack(byte isSuccess, GduFrame3 gduFrame3) {
                if (isSuccess == (byte) 0) {
                    //obstacle strategy switch: 0 means enabled
                    if (gduFrame3.frameContent[3] == (byte) 0x00) {
                        callback.onSuccess(true);
                    } else {
                        callback.onSuccess(false);
                    }
                } else {
                    callback.onFailure(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    /**
     * Set up upward vision obstacle avoidance
     */
    public void setUpwardVisionObstacleAvoidanceEnabled(Boolean flag,
                                                        @Nullable CommonCallbacks.CompletionCallback callback) {
        // Avoidance flags use 0 for enabled and 1 for disabled, the same encoding the getters test
        // with == 0. The cache is changed before the command is sent and is not restored if the
        // reply fails, so the next combined setter resends this value.
        this.upwardAvoidance = flag ? 0 : 1;
        this.sendObstacleSettings((byte) this.horizontalAvoidance,
                this.horizontalDistance,
                this.horizontalRange,
                (byte) this.upwardAvoidance,
                this.upwardDistance,
                this.upwardRange,
                (byte) this.visionStatus,
                this.downwardDistance,
                this.downwardRange,
                callback);
    }

    /**
     * Get upward vision to avoid obstacles
     */

    public void getUpwardVisionObstacleAvoidanceEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        // Reads the whole settings block again instead of using the cache, so the answer comes
        // from the device. The query also refreshes every other cached field, and any query
        // failure reaches the caller as COMMON_TIMEOUT.
        this.queryObstacleSettings(new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(GDUError error) {
                if (error == null) {
                    callback.onSuccess(upwardAvoidance == 0);
                } else {
                    callback.onFailure(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    /**
     * Set up horizontal vision to avoid obstacles
     */
    public void setHorizontalVisionObstacleAvoidanceEnabled(boolean flag, CommonCallbacks.CompletionCallback callback) {
        // Uses the same encoding and full resend as the upward setter; only the horizontal flag
        // changes.
        this.horizontalAvoidance = flag ? 0 : 1;
        this.sendObstacleSettings((byte) this.horizontalAvoidance,
                this.horizontalDistance,
                this.horizontalRange,
                (byte) this.upwardAvoidance,
                this.upwardDistance,
                this.upwardRange,
                (byte) this.visionStatus,
                this.downwardDistance,
                this.downwardRange,
                callback);
    }

    /**
     * Get horizontal vision avoidance obstacles
     */
    public void getHorizontalVisionObstacleAvoidanceEnabled(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        this.queryObstacleSettings(new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(GDUError error) {
                if (error == null) {
                    callback.onSuccess(horizontalAvoidance == 0);
                } else {
                    callback.onFailure(GDUError.COMMON_TIMEOUT);
                }
            }
        });
    }

    /**
     * Set Avoidance Distance
     */
    public void setVisualObstaclesAvoidanceDistance(float distance,
                                                    @NonNull GDUFlightAssistantObstacleSensingDirection direction,
                                                    @Nullable CommonCallbacks.CompletionCallback callback) {

        // Only the distance value of the chosen direction changes, and its range value stays as
        // cached. The float is scaled by 100 and truncated toward zero, so 2.5 becomes 250 and
        // 0.019 becomes 1. Any direction not matched here still resends the unchanged cache.
        switch (direction) {
            case Downward:
                this.downwardDistance = (int) (distance * 100);
                break;
            case Upward:
                this.upwardDistance = (int) (distance * 100);
                break;
            case Horizontal:
                this.horizontalDistance = (int) (distance * 100);
                break;
        }
        //send
        this.sendObstacleSettings((byte) this.horizontalAvoidance,
                this.horizontalDistance,
                this.horizontalRange,
                (byte) this.upwardAvoidance,
                this.upwardDistance,
                this.upwardRange,
                (byte) this.visionStatus,
                this.downwardDistance,
                this.downwardRange,
                callback);
    }

    /**
     *  set fill light
     */
    public void setDownwardFillLightMode(
            @NonNull FillLightMode mode,
            @Nullable CommonCallbacks.CompletionCallback callback){

        // FillLightMode.ON maps to 1 and every other mode maps to 0.
        int op = 0;
        if(mode == FillLightMode.ON){
            op = 1;
        }

        communication.switchFillInLight((byte)op, (isSuccess, gduFrame3) -> {
            if(callback == null){
                return;
            }
            if(isSuccess == 0){
                callback.onResult(null);
            }else{
                callback.onResult(GDUError.COMMON_TIMEOUT);
            }
        });
    }

    /**
     *  get fill light
     */
    public void getDownwardFillLightMode(@NonNull CommonCallbacks.CompletionCallbackWith<FillLightMode> callback){
        // Answers from GlobalVariable.sFillInLightOpen without asking the device, so the result is
        // only as current as the last write to that field. A value of 1 means ON and anything else
        // means OFF.
        if(callback != null){
            if(GlobalVariable.sFillInLightOpen == 1){
                callback.onSuccess(FillLightMode.ON);
            }else{
                callback.onSuccess(FillLightMode.OFF);
            }
        }
    }

    /**
     * Set obstacle avoidance status
     */
    public void setRTHObstacleAvoidanceEnabled(boolean flag, @Nullable CommonCallbacks.CompletionCallback callback){
        // The device takes 0 for enabled and 1 for disabled, so the flag is inverted. The command
        // is sent even when the callback is null.
        communication.switchGoHomeObstacle(
                !flag ? (byte)1 : (byte)0,
                (isSuccess, gduFrame3) -> {
                    if(callback == null){
                        return;
                    }
                    if(isSuccess == (byte)0){
                        callback.onResult(null);
                    }else{
                        callback.onResult(GDUError.COMMON_TIMEOUT);
                    }
                }
        );
    }

    /**
     * Get obstacle status
     */
    public void getRTHObstacleAvoidanceEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> callback){
        communication.getGoHomeObstacleSwitch((isSuccess, gduFrame3) -> {

            // The state byte is at index 2, so a reply shorter than 3 bytes counts as a failure.
            if(isSuccess == 0x00
                    && gduFrame3 != null
                    && gduFrame3.frameContent != null
                    && gduFrame3.frameContent.length >= 3){

                if(gduFrame3.frameContent[2] == (byte)0x00){
                    callback.onSuccess(true);
                }else{
                    callback.onSuccess(false);
                }
            }else{
                callback.onFailure(GDUError.COMMON_TIMEOUT);
            }
        });
    }

    /**
     * Set landing protection status
     */
    public void setLandingProtectionEnabled(boolean flag, @Nullable CommonCallbacks.CompletionCallback callback){
        // Landing protection uses its own encoding: 1 turns it on and 2 turns it off, unlike the
        // 0/1 avoidance switches.
        int mode = 0;
        if(flag){
            mode = 1;
        }else{
            mode = 2;
        }

        communication.switchLandingProtect((byte)mode, (isSuccess, gduFrame3) -> {
            if(callback == null){
                return;
            }
            if(isSuccess == (byte)0){
                callback.onResult(null);
            }else{
                callback.onResult(GDUError.COMMON_TIMEOUT);
            }
        });
    }

    /**
     *  get landing protection status
     */
    public void getLandingProtectionEnabled(@NonNull CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        communication.getLandingProtectState((isSuccess, gduFrame3) -> {
            if(isSuccess == 0x00
                    && gduFrame3 != null
                    && gduFrame3.frameContent != null
                    && gduFrame3.frameContent.length >= 3){
                // Only a state byte of 1 reads as enabled, which matches the value the setter
                // sends for on. Any other value, including 2, reads as disabled.
                if(gduFrame3.frameContent[2]== (byte)0x01){
                    callback.onSuccess(true);
                }else{
                    callback.onSuccess(false);
                }
            }else{
                callback.onFailure(GDUError.COMMON_TIMEOUT);
            }
        });
    }
}
