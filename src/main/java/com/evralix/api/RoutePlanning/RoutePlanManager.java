/*
 * Builds a waypoint route plan as XML, gzips it and uploads it to the drone over USB through the
 * remote controller, then relays the drone's execution status to one listener. The list overload
 * clamps each point and builds a RoutePlanBean. The bean overload validates it and starts
 * PlanTask, which saves and compresses the file on a worker thread. Its onPostExecute calls
 * updateTast2Drone, which records the task number and archive path in shared fields before posting
 * UPLOAD_PLAN_XML to the handler that drives the upload runner. sendTaskStartCmd later reuses the
 * recorded task number, and frames for commands 0x49 and 0x63 arrive through registered socket
 * callbacks.
 */
package com.evralix.api.RoutePlanning;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evralix.config.GduConfig;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.ConnStateEnum;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.gdusocketmodel.Update_Status;
import com.evralix.remotecontrol.main.GduRCManager;
import com.evralix.remotecontrol.upload_tool.UsbUpdateFile;
import com.evralix.remotecontrol.upload_tool.UsbUpdateFile_CB;
import com.evralix.remotecontrol.upload_tool.UsbUpdateFile_Saga2;
import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.util.MD5Util;
import com.evralix.util.compress.CompressUtil;
import com.evralix.util.logs.RonLog2File;
import com.evralix.util.logs.YhLog;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 航线规划管理类
 */
public class RoutePlanManager {
    /**
     * File name of the copy of the latest saved plan, refreshed by savePlan and read by
     * getPlanBeanFromXML.
     */
    private final String PLAN_XML = "routePlan.xml";
    //规划文件路径
    private final String PLAN_XML_PATH = GduConfig.BaseDirectory + "/RoutePlan/" + PLAN_XML;
    //规划文件目录
    private final String PLAN_XML_DIR = GduConfig.BaseDirectory + "/RoutePlan/";

    /**
     * Configured in the constructor to deserialize only whitelisted types, and shared by reads and
     * writes.
     */
    private XStream xStream; //xml序列化工厂
    /**
     * Field rather than local: getPlanBeanFromXML assigns it and closes it in its finally block.
     */
    private InputStream in = null;
    /**
     * Assigned by savePlan for each write and closed in its finally block.
     */
    private PrintWriter pw;
    private GduRCManager gduRCManager;

    private GduCommunication gduCommunication;
    private RoutePlanBean mCurrentPlan;
    /**
     * Task number of the last upload begun by updateTast2Drone; sendTaskStartCmd sends it to the
     * drone, so it stays null until some upload has started.
     */
    private String mCurrentTaskNum;
    /**
     * Path of the .gz archive being uploaded; uploadFileToPlane hashes and sends it, and
     * update_end deletes it.
     */
    private String mCurrentTaskXmlPath;
    private OnRoutePlanListener onRoutePlanListener;
    /**
     * Taken lazily from the UsbUpdateFile_Saga2 singleton on the first UPLOAD_PLAN_XML message and
     * reused afterwards.
     */
    private UsbUpdateFile mUploadRunner;  //当前飞行器的上传对象。

    public void setOnRoutePlanListener(OnRoutePlanListener onRoutePlanListener) {
        this.onRoutePlanListener = onRoutePlanListener;
    }

    /**
     * NoTypePermission.NONE clears every permission first, then only null, primitives, String,
     * collections, maps and types in RoutePlanBean's package or its subpackages may be read back;
     * any other class in the XML is rejected on deserialization.
     */
    public RoutePlanManager(GduCommunication gduCommunication, GduRCManager gduRCManager) {
        xStream = new XStream();
        xStream.autodetectAnnotations(true);
        xStream.processAnnotations(RoutePlanBean.class);
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.allowTypes(new Class[]{String.class});
        xStream.allowTypeHierarchy(Collection.class);
        xStream.allowTypeHierarchy(Map.class);
        xStream.allowTypesByWildcard(new String[]{RoutePlanBean.class.getPackage().getName() + ".**"});
        this.gduCommunication = gduCommunication;
        this.gduRCManager = gduRCManager;
    }

    /**
     * Reads the copy at PLAN_XML_PATH, so it returns the most recently saved plan; a missing or
     * unreadable file gives null, but only IOException is caught here.
     */
    public RoutePlanBean getPlanBeanFromXML() {
        try {
            File xmlFile = new File(PLAN_XML_PATH);
            in = new FileInputStream(xmlFile);
            return (RoutePlanBean) xStream.fromXML(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On failure the listener gets only OnRoutePlanningExit(ConnDroneErr), because
     * routePlanningErr has no specific callback for that status.
     */
    private boolean checkConnStatus() {
        if (GlobalVariable.connStateEnum != ConnStateEnum.Conn_Sucess) {
            routePlanningErr(EnumRoutePlanningErrStatus.ConnDroneErr);
            return false;
        }
        return true;
    }

    /**
     * Does nothing without a listener; the two creation and sending failures first get their false
     * result callback, and every status ends with OnRoutePlanningExit.
     */
    private void routePlanningErr(EnumRoutePlanningErrStatus status) {
        if (onRoutePlanListener != null) {

            switch (status) {
                case createRoutePlanningFail:
                    onRoutePlanListener.createRoutePlanSuccess(false, null);
                    break;
                case sendRoutePlanning2DroneFail:
                    onRoutePlanListener.sendRoutePlane2DroneSuccess(false);
                    break;
            }
            onRoutePlanListener.OnRoutePlanningExit(status);
        }
    }

    /**
     * 高级规划航点更新到飞机
     *
     * @param wayPointsList 航点列表
     */
    public void updateSeniorPlanning2Drone(List<RoutePlanPoint> wayPointsList) {
        // Defaults: lostOrder 1 and endOrder 2.
        updateSeniorPlanning2Drone(wayPointsList, 1, 2);
    }

    /**
     * 校验航线是否正确
     *
     * @param routePlanBean
     * @return
     */
    private boolean checkRoutePlan(RoutePlanBean routePlanBean) {
        // Every placemark needs an actions bean with a non-null sub-action list; an empty
        // placemark list passes the check.
        if (routePlanBean == null) {
            return false;
        }
        if (routePlanBean.getProject() == null) {
            return false;
        }
        if (routePlanBean.getWayPoint() == null) {
            return false;
        }
        if (routePlanBean.getTask() == null) {
            return false;
        }
        if (routePlanBean.getWayPoint().getWaypointsBean() == null) {
            return false;
        }
        if (routePlanBean.getWayPoint().getWaypointsBean().getPlacemark() == null) {
            return false;
        }
        for (RoutePlanBean.PlacemarkBean bean : routePlanBean.getWayPoint().getWaypointsBean().getPlacemark()) {
            bean.getActionCount();
            if (bean.getActionsbean() == null) {
                return false;
            } else if (bean.getActionsbean().getSubAction() == null) {
                return false;
            }
        }

        return true;
    }


    /**
     * The 0x49 running-status callback is registered on every call, before validation, so status
     * frames are relayed even when this plan is rejected.
     */
    public void updateSeniorPlanning2Drone(RoutePlanBean routePlanBean) {
        if (onRoutePlanListener != null) {
            onRoutePlanListener.beginCreateRoutePlan();
        }
        if (gduCommunication != null) {
            gduCommunication.addCycleACKCB((byte) 0x49, runningStatus);
        }
        boolean isSuccess = checkRoutePlan(routePlanBean);
        if (!isSuccess) {
            routePlanningErr(EnumRoutePlanningErrStatus.createRoutePlanningFail);
            return;
        }
        // AsyncTask.execute must be called from the main thread, and that thread later runs
        // onPostExecute, which starts the upload.
        new PlanTask().execute(routePlanBean); //生成并压缩xml任务文件
    }

    /**
     * 高级航点规划传输
     *
     * @param wayPointsList 航点列表
     * @param lostOrder     飞机丢失GPS或者图传后的动作
     * @param endOrder      飞行器返回起点后执行的动作
     */
    public void updateSeniorPlanning2Drone(List<RoutePlanPoint> wayPointsList, int lostOrder, int endOrder) {

        RoutePlanBean result = new RoutePlanBean();
        List<RoutePlanBean.PlacemarkBean> placemarkList = new ArrayList<>();

        // Placemarks are numbered from 1 in list order; an empty list yields a plan with no
        // placemarks and AirNums 0.
        for (int i = 0; i < wayPointsList.size(); i++) {

            //单个航点更新逻辑
            RoutePlanPoint point = wayPointsList.get(i);
            //范围限制
            if (point.height < 20) {
                // Clamping writes back into the caller's point objects; height has a floor of 20
                // and no ceiling, so 5 becomes 20.
                point.height = 20;
            }
            // Speed is kept within 1 to 10: 0.5 becomes 1 and 12.5 becomes 10.
            if (point.speed < 1) {
                point.speed = 1;
            } else if (point.speed > 10) {
                point.speed = 10;
            }

            //更新航点信息
            RoutePlanBean.PlacemarkBean placemarkBean = new RoutePlanBean.PlacemarkBean(
                    i + 1,
                    point.longitude + "",
                    point.latitude + "",
                    String.valueOf(point.height),
                    point.gimbalAngle,
                    point.speed,
                    point.turningPoint);
            //生成子动作组
            RoutePlanBean.actionsBean act = new RoutePlanBean.actionsBean();
            // An empty list replaces null so checkRoutePlan's sub-action check passes; this too
            // changes the caller's point.
            if (point.actions == null) {
                point.actions = new ArrayList<>();
            }
            act.setSubAction(point.actions);

            //绑定子动作组
            placemarkBean.setActionsbean(act);

            placemarkList.add(placemarkBean);
        }
        //设置wayPoint 下面的属性
        result.getWayPoint().getWaypointsBean().setPlacemark(placemarkList);

        //设置projectBean 下面的属性
        result.getProject().setEndOrder(endOrder);
        // AirNums counts the input points.
        result.getProject().setAirNums(wayPointsList.size());
        // lostOrder is stored in the project's returnHome field.
        result.getProject().setReturnHome(lostOrder);//掉线后动作

        updateSeniorPlanning2Drone(result);
    }


    /**
     * 保存航线规划到xml文件
     *
     * @param planBean
     * @return 任务号，失败返回null
     */
    private String savePlan(RoutePlanBean planBean) {
        // Task numbers have one-second resolution, so two saves within the same second share a
        // name and the second overwrites the first file.
        String taskNum = generateTaskNum(); //生成任务号.
        planBean.getProject().setProjectName(taskNum);
        String taskXmlPath = PLAN_XML_DIR + taskNum + ".xml";
        File xmlFile = new File(taskXmlPath);
        if (!xmlFile.getParentFile().exists()) {
            xmlFile.getParentFile().mkdirs();
        }
        try {
            // The boolean result is ignored; the PrintWriter below creates or truncates the file
            // in either case.
            xmlFile.createNewFile();
            pw = new PrintWriter(taskXmlPath, "utf-8");
            // XStream's toXML emits no XML declaration, so the UTF-8 header is written first.
            pw.printf("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            xStream.toXML(planBean, pw);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
        // A failed copy is only logged; the task number is still returned and the upload goes
        // ahead.
        try {
            // the latest plan also stands at PLAN_XML_PATH, where getPlanBeanFromXML reads it
            Files.copy(xmlFile.toPath(), new File(PLAN_XML_PATH).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return taskNum;
    }


    /**
     * 逻辑成功之后开始更新飞机
     *
     * @param taskNum
     */

    public void updateTast2Drone(String taskNum) {
        // Public entry point that expects PlanTask's archive named taskNum.gz in the plan
        // directory; a missing archive ends with RoutePlanningNotExit before any state changes.
        if (!checkConnStatus()) {
            return;
        }
        String xmlPath = PLAN_XML_DIR + taskNum + ".gz";
        File xmlFile = new File(xmlPath);
        if (!xmlFile.exists()) {
            routePlanningErr(EnumRoutePlanningErrStatus.RoutePlanningNotExit);
            return;
        }
        mCurrentTaskXmlPath = xmlPath; //保存上次上传或者正在上传的文件路径
        mCurrentTaskNum = taskNum;  //当前正在上传的任务

        if (onRoutePlanListener != null) {
            onRoutePlanListener.beginSendRoutePlan2Drone();
        }
        uploadPlanXml();
    }

    /**
     * Registers the upload feedback callback for command 0x63 before posting the upload message,
     * so the first acknowledgement is not lost. Clearing upgradeState to -1 lets a repeated upload
     * start from a clean state. UPLOAD_PLAN_XML goes with obj true, which is handled on
     * the handler's thread.
     */
    private void uploadPlanXml() {
        gduCommunication.addCycleACKCB((byte) 0x63, uploadFeedbackCallback); //注册上传文件的反馈回调
        upgradeState = -1; //上传状态清空，以便重新上传文件需要。
        handler.obtainMessage(UPLOAD_PLAN_XML, true).sendToTarget();
    }

    /**
     * 规划文件到达飞机后，执行、暂停、恢复、结束
     *
     * @param onRouteCmdListener
     */
    public void sendTaskStartCmd(EnumRoutePlanningOrder cmd, final OnRouteCmdListener onRouteCmdListener) {
        // Targets mCurrentTaskNum, the last upload begun; result types 0 and 1 count as success,
        // and the raw code is passed along either way.
        gduCommunication.routePlanOperate(mCurrentTaskNum, cmd.order_index, new SocketCallBack() {
            @Override
            public void callBack(byte resultType, GduFrame bean) {
                if (onRouteCmdListener != null) {
                    onRouteCmdListener.setSuccess(resultType == 0 || resultType == 1, resultType);
                }
            }
        });
    }

    /**
     * Decodes 0x49 frames: byte 0 gives the run state (2 to 6), bytes 1 and 2 the current waypoint
     * number, and byte 4 the task state; any other byte 0 value is reported as RUNNING.
     */
    private SocketCallBack runningStatus = new SocketCallBack() {
        @Override
        public void callBack(byte resultType, GduFrame bean) {
            if (onRoutePlanListener != null) {
                EnumRoutePlanningRunningStatus status = EnumRoutePlanningRunningStatus.RUNNING;
                switch (bean.frame_content[0]) {
                    case 2:
                        status = EnumRoutePlanningRunningStatus.RUNNING;
                        break;
                    case 3:
                        status = EnumRoutePlanningRunningStatus.PAUSE;
                        break;
                    case 4:
                        status = EnumRoutePlanningRunningStatus.FINISH;
                        break;
                    case 5:
                        status = EnumRoutePlanningRunningStatus.EXITBYUSER;
                        break;
                    case 6:
                        status = EnumRoutePlanningRunningStatus.FAIL;
                        break;
                }
                short currentNum = 0;
                // Example: a frame of 4, 3, 0, 1 has length 4, so currentNum is read from bytes 1
                // and 2, the task state stays TASK_NONE and status FINISH ends the plan with
                // RoutePlanningPerform.
                if (bean.frame_content.length > 3) {
                    currentNum = ByteUtilsLowBefore.byte2short(bean.frame_content, 1);
                }

                EnumRoutePlanningTaskStatus taskStatus = EnumRoutePlanningTaskStatus.TASK_NONE;
                if (bean.frame_content.length > 4) {
                    switch (bean.frame_content[4]) {
                        case 0x01:
                            taskStatus = EnumRoutePlanningTaskStatus.TASK_HOVERING;
                            break;
                        default:
                            taskStatus = EnumRoutePlanningTaskStatus.TASK_NONE;
                            break;
                    }
                }
                onRoutePlanListener.onRoutePlanningRunningStatus(status, currentNum, taskStatus);
                // RUNNING and PAUSE report status only; finishing or user exit counts as
                // completion, and FAIL as DroneExecuteFail.
                if (status == EnumRoutePlanningRunningStatus.FINISH
                        || status == EnumRoutePlanningRunningStatus.EXITBYUSER) {
                    onRoutePlanListener.OnRoutePlanningExit(EnumRoutePlanningErrStatus.RoutePlanningPerform);
                } else if (status == EnumRoutePlanningRunningStatus.FAIL) {
                    onRoutePlanListener.OnRoutePlanningExit(EnumRoutePlanningErrStatus.DroneExecuteFail);
                }
            }
        }
    };

    /**
     * 生成规则文档并转成gz文件
     */
    class PlanTask extends AsyncTask<RoutePlanBean, Integer, String> {

        @Override
        protected String doInBackground(RoutePlanBean... params) {

            // Runs on a worker thread, so the success or failure listener callbacks made here
            // arrive off the main thread.
            String taskNum = savePlan(params[0]);
            boolean isSuccess = false;
            if (!TextUtils.isEmpty(taskNum)) {
                String xmlPath = PLAN_XML_DIR + taskNum + ".xml";
                CompressUtil compressUtil = new CompressUtil();
                // updateTast2Drone later looks for taskNum.gz in the same directory.
                isSuccess = compressUtil.compress2Gzip(xmlPath, null);
            }
            if (!isSuccess) {
                routePlanningErr(EnumRoutePlanningErrStatus.createRoutePlanningFail);
                return null;
            }
            if (onRoutePlanListener != null) {
                onRoutePlanListener.createRoutePlanSuccess(true, taskNum);
            }
            return taskNum;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A null result means failure was already reported in doInBackground.
            if (TextUtils.isEmpty(s)) {
                return;
            }
            // Runs on the main thread, so the upload is started from there.
            updateTast2Drone(s);
        }
    }


    /**
     * Built without a Looper, so messages run on the thread that created this manager. FAILED and
     * UPLOAD_FAILED both report a send failure, and UPLOAD_FAILED is posted by update_err.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message codes come from the constants below; UPLOAD_SUCCESS is posted by update_end
            // when the result is UploadOver.
            switch (msg.what) {
                case FAILED:
                case UPLOAD_FAILED:
                    routePlanningErr(EnumRoutePlanningErrStatus.sendRoutePlanning2DroneFail);
                    break;
                case UPLOAD_PLAN_XML:
                    if (mUploadRunner == null) {
                        mUploadRunner = UsbUpdateFile_Saga2.getSingle();
                    }
                    // uploadPlanXml always posts true here, so the upload runner is always told
                    // the file is JSON.
                    boolean isJson = (boolean) msg.obj;
                    uploadFileToPlane(isJson);
                    break;
                case UPLOAD_SUCCESS:
                    if (onRoutePlanListener != null) {
                        onRoutePlanListener.sendRoutePlane2DroneSuccess(true);
                    }
                    break;
            }
            // Returning true marks every message as handled, including unknown codes.
            return true;
        }
    });

    /**
     * 上传规划文件到飞机
     */
    private void uploadFileToPlane(boolean isJson) {
        // The MD5 covers the .gz archive, and startUpdate receives it with the same path.
        File xmlFile = new File(mCurrentTaskXmlPath);
        String xmlMd5 = MD5Util.getFileMD5(xmlFile);

        // Replaces any callback left on the shared runner by a previous upload.
        mUploadRunner.setUsbUpdateFileCb(new UsbUpdateFile_CB() {
            @Override
            public void update_startRc(Update_Status msg) {
                if (onRoutePlanListener != null)
                    onRoutePlanListener.onMsgLog("update_startRc:" + msg.name());
            }

            @Override
            public void sendData2Usb(byte[] data, int len) {
                if (onRoutePlanListener != null)
                    onRoutePlanListener.onMsgLog("sendData2Usb:" + data[4]);
                // Forwards each chunk produced by the runner to the remote controller's USB link
                // with its length.
                gduRCManager.sendData2Usb2(data, len);
            }

            @Override
            public void update_start() {
                if (onRoutePlanListener != null)
                    onRoutePlanListener.onMsgLog("update_start:");
            }

            @Override
            public void update_progress(float progress) {
                if (onRoutePlanListener != null) {
                    onRoutePlanListener.progressOfSendRoutePlanning2Drone(progress);
                }
            }

            @Override
            public void update_end(Update_Status result) {
                if (onRoutePlanListener != null)
                    onRoutePlanListener.onMsgLog("update_end:" + result.name());
                // Only UploadOver counts as success, but the archive is deleted after any end
                // result.
                if (result == Update_Status.UploadOver) {
                    handler.sendEmptyMessage(UPLOAD_SUCCESS);
                    YhLog.LogE("上传完成");
                }
                String path = mCurrentTaskXmlPath;
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                // The path already ends in .gz, so the derived name is the same file: a path
                // ending in T.gz is cut to T and becomes T.gz again; a later updateTast2Drone for
                // that task then reports RoutePlanningNotExit.
                int point = path.lastIndexOf(".");
                String delPath = path.substring(0, point) + ".gz";
                File delFile = new File(delPath);
                if (delFile != null && delFile.exists()) {
                    delFile.delete();
                }
            }

            @Override
            public void update_err(Update_Status result) {
                // The archive is kept on this path, so updateTast2Drone can retry the same task
                // number.
                handler.sendEmptyMessage(UPLOAD_FAILED);
                RonLog2File.getSingle().saveData("上传失败");
            }
        });
        // Called after the callback is set so that no start or progress events are missed.
        mUploadRunner.startUpdate(mCurrentTaskXmlPath, xmlMd5, isJson);
        RonLog2File.getSingle().saveData("md5=" + xmlMd5);
    }

    /**
     * Byte 0 of the latest 0x63 feedback frame; uploadPlanXml resets it to -1 before each upload.
     */
    private byte upgradeState = -1;

    /**
     * 生成规划的任务号
     */
    private String generateTaskNum() {
        // Fourteen digits in the device's default time zone, e.g. year, month, day, hour, minute
        // and second run together.
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String taskNum = formatter.format(currentTime);
        return taskNum;
    }

    /**
     * Message what codes; the handler acts on FAILED, UPLOAD_PLAN_XML, UPLOAD_SUCCESS and
     * UPLOAD_FAILED.
     */
    private final int OK = 1;
    private final int FAILED = 2;
    private final int UPLOAD_PLAN_XML = 3;
    private final int CHECK_JSON_STATE = 4;
    private final int UPLOAD_SUCCESS = 5;
    private final int UPLOAD_FAILED = 6;

    /**
     * Passes bytes 0 and 3 of each 0x63 frame to the upload runner; before the first
     * UPLOAD_PLAN_XML message the runner is null, so only upgradeState changes.
     */
    private SocketCallBack uploadFeedbackCallback = new SocketCallBack() {
        @Override
        public void callBack(byte resultType, GduFrame bean) {
            if (onRoutePlanListener != null)
                onRoutePlanListener.onMsgLog("上传文件的反馈结果:" + bean.frame_content[0] + "," + bean.frame_content[3]);

            upgradeState = bean.frame_content[0];
            if (mUploadRunner != null) {
                mUploadRunner.setSomeStatus(upgradeState, bean.frame_content[3]);
            }
        }

    };

}
