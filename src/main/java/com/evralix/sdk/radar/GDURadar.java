/*
 * Turns periodic radar frames from the shared socket communication into PerceptionInformation
 * reports. The constructor registers socketCallback for a fixed command id, and the callback hands
 * frames with content to parseFrame. parseFrame decodes 34 five-byte obstacle records and keeps
 * those in range. It derives per-angle horizontal distances plus upward and downward values, then
 * pushes the result to the callback set through setRadarPerceptionInformationCallback.
 * packageIndex carries a running count across frames.
 */
package com.evralix.sdk.radar;

import com.evralix.gdusocket.GduCommunication3;
import com.evralix.gdusocket.GduSocketManager;
import com.evralix.gdusocket.SocketCallBack3;
import com.evralix.radar.ObstaclePoint;
import com.evralix.radar.PerceptionInformation;
import com.evralix.sdk.base.BaseComponent;
import com.evralix.sdk.util.CommonCallbacks;
import com.evralix.socketmodel.GduFrame3;
import com.evralix.util.ByteUtilsLowBefore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GDURadar extends BaseComponent {

    private GduCommunication3 communication;
    private CommonCallbacks.CompletionCallbackWith perceptionCallback;
    /**
     * Replaced by a new map on every parsed frame, so a map already handed to an earlier report is
     * not changed by later frames.
     */
    private Map<Integer, Float> everyAngleDistance;
    private int packageIndex;

    public GDURadar() {
        // socketCallback is a field initializer, so it is already set here even though it is
        // declared below; with no communication nothing is registered and no report is produced.
        this.communication = GduSocketManager.getInstance().getCommunication();
        if (this.communication != null) {
            this.communication.addCycleACKCB(16908307, this.socketCallback);
        }
    }

    private SocketCallBack3 socketCallback = new SocketCallBack3() {
        @Override
        public void callBack(byte b, GduFrame3 frame) {
            if (frame != null && frame.frameContent.length >= 1) {
                parseFrame(frame);
            }
        }
    };

    private void parseFrame(GduFrame3 frame) {
        byte[] content = frame.frameContent;
        //34个障碍物（X、Y、Level）
        if (content.length < 34 * 5) {
            // Frames shorter than 170 bytes are dropped without a report and without advancing
            // packageIndex.
            return;
        }

        everyAngleDistance = new HashMap<>();
        // Each record is five bytes at currentIndex: two for x, two for y and one for level, so
        // record i starts at 5 * i.
        int currentIndex = 0;
        List<ObstaclePoint> list = new CopyOnWriteArrayList<>();
        byte minLevel = 3;
        for (int i = 0; i < 34; i++) {
            ObstaclePoint point = new ObstaclePoint();
            float x = ByteUtilsLowBefore.byte2short(content, currentIndex);
            currentIndex += 2;
            float y = ByteUtilsLowBefore.byte2short(content, currentIndex);
            currentIndex += 2;
            byte level = content[currentIndex];
            if (level < minLevel) {
                minLevel = level;
            }
            currentIndex += 1;
            point.setX(x);
            point.setY(y);
            point.setLevel(level);

            // Index ranges set the direction: 0 to 20 give 1, 21 to 23 give 2, 24 to 26 give 3, 27
            // to 29 give 4, 30 to 32 give 5 and 33 gives 6.
            if (i < 21) {
                point.setDirection(1);
            } else if (i < 24) {
                point.setDirection(2);
            } else if (i < 27) {
                point.setDirection(3);
            } else if (i < 30) {
                point.setDirection(4);
            } else if (i < 33) {
                point.setDirection(5);
            } else {
                point.setDirection(6);
            }
            // A point is kept only when both coordinates are under 15000 in magnitude, and index
            // 20 is always left out, so at most 33 points reach the list.
            if (Math.abs(x) < 15000 && Math.abs(y) < 15000 && i != 20) {
                list.add(point);
            }
        }

        int upward = 100;
        int downward = 100;
        // Every kept point, whatever its direction, enters the angle map, and a later point with
        // the same rounded angle overwrites the earlier distance. Direction 5 sets upward and
        // direction 6 sets downward from y, with the last kept one winning; each stays 100 if no
        // such point is kept.
        for (ObstaclePoint obstaclePoint : list) {
            int angle = computeAngle(obstaclePoint.getX(), obstaclePoint.getY());
            float distance = computeDistance(obstaclePoint.getX(), obstaclePoint.getY());
            everyAngleDistance.put(angle, distance);
            if (obstaclePoint.getDirection() < 5) {
                continue;
            }
            if (obstaclePoint.getDirection() < 6) {
                upward = (int) obstaclePoint.getY();
                continue;
            }
            if (obstaclePoint.getDirection() < 7) {
                downward = (int) obstaclePoint.getY();
            }
        }

        packageIndex += 1;
        PerceptionInformation perception = new PerceptionInformation();
        perception.setDataPackageIndex(packageIndex);
        perception.setEveryAngleDistance(everyAngleDistance);
        // Counts distinct angles, so points sharing an angle count once.
        perception.setHorizontalObstaclesCount(everyAngleDistance.size());
        perception.setUpwardObstacleDistance(upward);
        perception.setDownwardObstacleDistance(downward);
        if (perceptionCallback != null) {
            perceptionCallback.onSuccess(perception);
        }
    }

    /**
     * Length of (x, y) cut, not rounded, to one decimal: (1, 1) gives 1.414, times 10 is 14.14,
     * truncated to 14, so 1.4.
     */
    private float computeDistance(float x, float y) {
        double distance = Math.sqrt(x * x + y * y) * 10;
        distance = ((int) distance) / 10f;
        return (float) distance;
    }

    /**
     * Degrees from atan(x / y), rounded, with negatives shifted up by 360: (1, 1) gives 45, and
     * (-1, 1) gives -45, returned as 315.
     */
    private int computeAngle(float x, float y) {
        double angle = Math.atan(x / y);
        angle = Math.round((float) (angle / Math.PI * 180));
        int intAngle = (int) angle;
        return intAngle < 0 ? 360 + intAngle : intAngle;
    }

    @Override
    public void getFirmwareVersion(CommonCallbacks.CompletionCallbackWith<String> callback) {

    }

    @Override
    public void setComponentListener(ComponentListener listener) {

    }

    @Override
    protected void reset2() {

    }

    /**
     * Replaces any earlier callback; null stops delivery because parseFrame checks for it.
     */
    public void setRadarPerceptionInformationCallback(CommonCallbacks.CompletionCallbackWith<PerceptionInformation> callback) {
        this.perceptionCallback = callback;
    }
}
