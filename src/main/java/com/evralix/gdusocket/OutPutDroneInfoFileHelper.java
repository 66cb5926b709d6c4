/*
 * Runs at most one daemon thread that, about once a second, writes the aircraft's position,
 * height, fly state and battery from GlobalVariable to RonLog2File, but only while connStateEnum
 * is Conn_Sucess. Start_VDRLOG_Thread and End_VDRLOG_Run synchronize on the shared instance and
 * track that thread in vdrThread, so a second start is a no-op and an end lets the next start
 * build a new thread.
 */
package com.evralix.gdusocket;

import com.evralix.gdusocketmodel.ConnStateEnum;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.logs.RonLog2File;

/**
 * The flight data recorder (VDR): while it runs and the local log is on, it writes the aircraft's
 * state to the SDK's log once a second.
 */
public class OutPutDroneInfoFileHelper {

    private static OutPutDroneInfoFileHelper instance;

    private Thread vdrThread;

    public static synchronized OutPutDroneInfoFileHelper getInstance() {
        if (instance == null)
            instance = new OutPutDroneInfoFileHelper();
        return instance;
    }

    public synchronized void Start_VDRLOG_Thread() {
        // A thread already exists, so repeated starts never run two loggers.
        if (vdrThread != null)
            return;
        vdrThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                // While not connected, the loop writes nothing but still sleeps and checks again a
                // second later.
                if (GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess)
                    RonLog2File.getSingle().saveData("VDR lat=" + GlobalVariable.GPS_Lat + " lon=" + GlobalVariable.GPS_Lon
                            + " height=" + GlobalVariable.height_drone + " state=" + GlobalVariable.droneFlyState
                            + " power=" + GlobalVariable.power_drone);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Being interrupted during sleep clears the interrupt flag, so the loop
                    // condition would never see it; returning here is what ends the thread.
                    return;
                }
            }
        }, "VDR-log");
        // Makes sure the logger never keeps the JVM alive on its own.
        vdrThread.setDaemon(true);
        vdrThread.start();
    }

    public synchronized void End_VDRLOG_Run() {
        if (vdrThread != null) {
            vdrThread.interrupt();
            // Forgetting the thread lets a later Start_VDRLOG_Thread create a new one, even while
            // the old one is still finishing its current step.
            vdrThread = null;
        }
    }
}
