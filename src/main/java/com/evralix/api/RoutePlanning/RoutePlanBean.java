/*
 * Holds a flight route plan as a tree of plain beans that XStream turns into a document whose root
 * element is named Plant. The root owns one ProjectBean of settings, one TaskBean of counters and
 * one WayPointBean. That WayPointBean holds a commonValueBean and a list of PlacemarkBean
 * waypoints, and each waypoint can carry an actionsBean of subActionBean entries and a commonBean.
 * XStream reads and writes fields directly, so the field names and their nesting, not the getters,
 * fix the element names. Every child object is created eagerly except a placemark's actions and
 * common, which stay null until set.
 */
package com.evralix.api.RoutePlanning;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * When XStream's annotations are processed, this class is written as a Plant element instead of
 * under its class name, and a Plant element is read back into it.
 */
@XStreamAlias("Plant")
public class RoutePlanBean {

    /**
     * The three sections are built at construction, so a fresh plan serializes with all defaults,
     * and these getters return null only after a setter was given null.
     */
    private ProjectBean Project=new ProjectBean();
    private TaskBean Task =new TaskBean();
    private WayPointBean WayPoint=new WayPointBean();

    public ProjectBean getProject() {
        return Project;
    }

    public void setProject(ProjectBean project) {
        Project = project;
    }

    public TaskBean getTask() {
        return Task;
    }

    public void setTask(TaskBean task) {
        Task = task;
    }

    public WayPointBean getWayPoint() {
        return WayPoint;
    }

    public void setWayPoint(WayPointBean wayPoint) {
        WayPoint = wayPoint;
    }

    public RoutePlanBean() {

    }

    /**
     * The capitalized field names become the child element names, so renaming a field changes the
     * serialized form and stops existing documents from mapping onto it.
     */
    public static class ProjectBean {
        private String Path ;//路径
        private String ProjectName;//工程名字
        private int Type = 3;//飞行模式，航带3
        private int Figure = 1;//生成航点图
        private int Camera = 1;//指定相机拍照
        private int Video = 0;//指定相机摄像
        private int Version;
        private int EV = 19;
        private int ISO =0;
        private float AirDistance;//基准距离
        /**
         * Overlap and Sidelap are whole numbers with defaults of 75 and 60, and no setter here
         * checks their range.
         */
        private int Overlap = 75;
        private int Sidelap = 60;
        private int AirNums;
        private int AirStrips;//航线数
        private int ReturnHome;
        private int EndOrder = 2;
        private String OldRangeArea;
        private int extendDistance;//扩展距离
        private String outlineHeights;//航线
        private int refrenceHeight;//航高
        private int FlyAngle;
        private int OldArea;
        private int StartDirection;
        private float SideDistance; //附加航带距离
        private int addPointType;

        public int getRefrenceHeight() {
            return refrenceHeight;
        }

        public void setRefrenceHeight(int refrenceHeight) {
            this.refrenceHeight = refrenceHeight;
        }

        public int getVersion() {
            return Version;
        }

        public void setVersion(int version) {
            Version = version;
        }

        /**
         * There are two AirDistance setters. This one keeps fractions, while the int overload
         * widens its argument, so setAirDistance(30) stores 30.0f.
         */
        public void setAirDistance(float airDistance) {
            AirDistance = airDistance;
        }

        public float getSideDistance() {
            return SideDistance;
        }

        public void setSideDistance(float sideDistance) {
            SideDistance = sideDistance;
        }

        public int getAddPointType() {
            return addPointType;
        }

        public void setAddPointType(int addPointType) {
            this.addPointType = addPointType;
        }
        /**
         * Field initializers run before this body, so the defaults above stay in place (Type 3, EV
         * 19, EndOrder 2 and so on). This body adds empty strings, so the text fields are written
         * as empty instead of being left out as null, and it also sets ReturnHome to 1 and Version
         * to 2.
         */
        public ProjectBean(){
            Path="";
            ProjectName="";
            OldRangeArea="";
            outlineHeights="";
            ReturnHome = 1;
            Version=2;
        }
public String getPath() {
            return Path;
        }

        public void setPath(String path) {
            Path = path;
        }

        public String getProjectName() {
            return ProjectName;
        }

        public void setProjectName(String projectName) {
            ProjectName = projectName;
        }

        public int getType() {
            return Type;
        }

        public void setType(int type) {
            Type = type;
        }

        public int getFigure() {
            return Figure;
        }

        public void setFigure(int figure) {
            Figure = figure;
        }

        public int getCamera() {
            return Camera;
        }

        public void setCamera(int camera) {
            Camera = camera;
        }

        public int getVideo() {
            return Video;
        }

        public void setVideo(int video) {
            Video = video;
        }

        public int getEV() {
            return EV;
        }

        public void setEV(int EV) {
            this.EV = EV;
        }

        public int getISO() {
            return ISO;
        }

        public void setISO(int ISO) {
            this.ISO = ISO;
        }

        public int getOverlap() {
            return Overlap;
        }

        public void setOverlap(int overlap) {
            Overlap = overlap;
        }

        public int getSidelap() {
            return Sidelap;
        }

        public void setSidelap(int sidelap) {
            Sidelap = sidelap;
        }

        public int getAirNums() {
            return AirNums;
        }

        public void setAirNums(int airNums) {
            AirNums = airNums;
        }

        public int getAirStrips() {
            return AirStrips;
        }

        public void setAirStrips(int airStrips) {
            AirStrips = airStrips;
        }

        public float getAirDistance() {
            return AirDistance;
        }

        public void setAirDistance(int airDistance) {
            AirDistance = airDistance;
        }

        public int getReturnHome() {
            return ReturnHome;
        }

        public void setReturnHome(int returnHome) {
            ReturnHome = returnHome;
        }

        public int getEndOrder() {
            return EndOrder;
        }

        public void setEndOrder(int endOrder) {
            EndOrder = endOrder;
        }

        public String getOldRangeArea() {
            return OldRangeArea;
        }

        public void setOldRangeArea(String oldRangeArea) {
            OldRangeArea = oldRangeArea;
        }

        public int getExtendDistance() {
            return extendDistance;
        }

        public void setExtendDistance(int extendDistance) {
            this.extendDistance = extendDistance;
        }

        public String getOutlineHeights() {
            return outlineHeights;
        }

        public void setOutlineHeights(String outlineHeights) {
            this.outlineHeights = outlineHeights;
        }

        public int getFlyAngle() {
            return FlyAngle;
        }

        public void setFlyAngle(int flyAngle) {
            FlyAngle = flyAngle;
        }

        public int getOldArea() {
            return OldArea;
        }

        public void setOldArea(int oldArea) {
            OldArea = oldArea;
        }

        public int getStartDirection() {
            return StartDirection;
        }

        public void setStartDirection(int startDirection) {
            StartDirection = startDirection;
        }
    }

    /**
     * Counters that start with WorkCondition at 1 and PlanNum, PlanTime and PlanPct at zero. No
     * setter limits their values.
     */
    public static class TaskBean {
        private int WorkCondition = 1;
        private int PlanNum = 0;
        private int PlanTime = 0;
        private double PlanPct = 0.0;

        public int getWorkCondition() {
            return WorkCondition;
        }

        public void setWorkCondition(int workCondition) {
            WorkCondition = workCondition;
        }

        public int getPlanNum() {
            return PlanNum;
        }

        public void setPlanNum(int planNum) {
            PlanNum = planNum;
        }

        public int getPlanTime() {
            return PlanTime;
        }

        public void setPlanTime(int planTime) {
            PlanTime = planTime;
        }

        public double getPlanPct() {
            return PlanPct;
        }

        public void setPlanPct(double planPct) {
            PlanPct = planPct;
        }

        public TaskBean() {

        }


    }


    public static class WayPointBean {
        /**
         * Both children exist from construction, so getCommonValue and getWaypointsBean return
         * non-null until a setter replaces them.
         */
        private commonValueBean commonValue=new commonValueBean();
        private  WaypointsBean WayPoints=new WaypointsBean();
        public WayPointBean(){

        }

        public commonValueBean getCommonValue() {
            return commonValue;
        }

        public void setCommonValue(commonValueBean commonValue) {
            this.commonValue = commonValue;
        }

        /**
         * This accessor pair is named after the type while the field is WayPoints. Because XStream
         * uses the field, the element is written as WayPoints.
         */
        public WaypointsBean getWaypointsBean() {
            return WayPoints;
        }

        public void setWaypointsBean(WaypointsBean waypointsBean) {
            this.WayPoints = waypointsBean;
        }


    }

    /**
     * Three int values that start at 0 and have no logic beyond their accessors.
     */
    public static class commonValueBean {
        private int heigtV;
        private int speedV;
        private int gimbalAngleV;
        public commonValueBean(){

        }
        public int getHeigtV() {
            return heigtV;
        }

        public void setHeigtV(int heigtV) {
            this.heigtV = heigtV;
        }

        public int getSpeedV() {
            return speedV;
        }

        public void setSpeedV(int speedV) {
            this.speedV = speedV;
        }

        public int getGimbalAngleV() {
            return gimbalAngleV;
        }

        public void setGimbalAngleV(int gimbalAngleV) {
            this.gimbalAngleV = gimbalAngleV;
        }


    }

    public static class WaypointsBean {
        /**
         * As an implicit collection, each placemark is written as its own Placemark element
         * directly under WayPoints, with no wrapper element around the list.
         */
        @XStreamImplicit(itemFieldName = "Placemark")
        List<PlacemarkBean> Placemark=new ArrayList<PlacemarkBean>();
        public WaypointsBean(){

        }
        public List<PlacemarkBean> getPlacemark() {
            return Placemark;
        }

        public void setPlacemark(List<PlacemarkBean> placemark) {
            Placemark = placemark;
        }

    }

    /**
     * One waypoint. coordinates holds longitude, latitude and height joined by commas, and name
     * holds the waypoint index as an int. Both the constructor and the setter keep turningPoint at
     * 0 or 1.
     */
    public static class PlacemarkBean {
        private float speed;
        private String coordinates;
        private int gimbalAngle;
        private int name;
        private int actionCount;
        private int turningPoint;

        /**
         * actions and common have no initializer, so they stay null until their setters run, and
         * getActionCount treats a null actions as zero actions.
         */
        private actionsBean actions;

        private commonBean common;

        /**@param index 航点序号
         * @param longitude 经度
         * @param latitude 纬度
         * @param  height 航点高度
         * */
        @Deprecated
        public PlacemarkBean(int index,String longitude, String latitude,String height){
            // Only index and coordinates are set here, so speed, gimbalAngle and turningPoint keep
            // the Java default of 0.
            this.name=index;
            this.coordinates=longitude+","+latitude+","+height;
        }

        /**
         * @param index 航点序号
         * @param longitude 经度
         * @param latitude 纬度
         * @param  height 航点高度
         * */
        public PlacemarkBean(int index,String longitude, String latitude,String height, int gimbalAngle,int speed){
            // This delegates with turningPoint 1, so waypoints built this way are always marked as
            // turning points. The int speed widens to float, so 8 becomes 8.0f.
            this(index, longitude, latitude, height, gimbalAngle,speed,1);
        }

         /**
          * @param index 航点序号
          * @param longitude 经度
          * @param latitude 纬度
          * @param  height 航点高度
          * */
        public PlacemarkBean(int index,String longitude, String latitude,String height, int gimbalAngle, float speed,int turningPoint){

            this.name = index;

            // This is plain concatenation with no trimming or checks: ("113.5", "22.3", "50")
            // gives "113.5,22.3,50", and a null part appears as the text null.
            this.coordinates = longitude + "," + latitude + "," + height;

            this.speed = speed;
            this.gimbalAngle = gimbalAngle;
            // Any positive value becomes 1 and zero or a negative value becomes 0, so 5 gives 1
            // and -2 gives 0.
            if (turningPoint > 0)
                this.turningPoint = 1;
            else
                this.turningPoint = 0;
        }


        public int getTurningPoint() {
            return turningPoint;
        }

        public void setTurningPoint(int turningPoint) {
            // This applies the same normalization as the constructor, so the field only ever holds
            // 0 or 1.
            if (turningPoint > 0)
                this.turningPoint = 1;
            else
                this.turningPoint = 0;
        }

        /**
         * Each call recomputes the count from the size of the subAction list and stores it in
         * actionCount, falling back to 0 when actions or its list is null. XStream reads the field
         * rather than this getter, so the written actionCount is the value from the last call, or
         * 0 if it was never called.
         */
        public int getActionCount() {

            if (actions!=null && actions.subAction!=null)
                actionCount =  actions.subAction.size();
            else
                actionCount = 0;

            return actionCount;
        }

        public float getSpeed() {
            return speed;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
        }

        public int getGimbalAngle() {
            return gimbalAngle;
        }

        public void setGimbalAngle(int gimbalAngle) {
            this.gimbalAngle = gimbalAngle;
        }

        public String getCoordinates() {
            return coordinates;
        }

        public void setCoordinates(String coordinates) {
            this.coordinates = coordinates;
        }

        public int getName() {
            return name;
        }

        public void setName(int name) {
            this.name = name;
        }

        /**
         * The accessor pair is spelled actionsbean, but the field, and so the serialized element,
         * is actions.
         */
        public actionsBean getActionsbean() {
            return actions;
        }

        public void setActionsbean(actionsBean actionsbean) {
            this.actions = actionsbean;
        }

        public commonBean getCommon() {
            return common;
        }

        public void setCommon(commonBean commonBean) {
            this.common = commonBean;
        }
    }

    /**
     * Holds a waypoint's actions. The list starts empty, so a waypoint given a new actionsBean
     * reports a count of 0.
     */
    public static class actionsBean {
        /**
         * As an implicit collection, each action becomes its own subAction element directly under
         * actions, with no wrapper element around the list.
         */
        @XStreamImplicit(itemFieldName = "subAction")
        private List<subActionBean> subAction=new ArrayList<subActionBean>();

        public List<subActionBean> getSubAction() {
            return subAction;
        }

        public void setSubAction(List<subActionBean> subAction) {
            this.subAction = subAction;
        }

        public actionsBean(){

        }
    }

    /**
     * One action: name holds the pointActionName of an EnumPointAction, and pram holds its
     * parameter text.
     */
    public static class subActionBean{
        /**
         * name is public as well as having accessors, and setName accepts any string, so name need
         * not match any EnumPointAction name.
         */
        public String name;
        private String pram;

        /**
         * pointAction must not be null, since its pointActionName is read directly. param is stored
         * unchanged as pram.
         */
        public subActionBean(EnumPointAction pointAction,String param){
            name = pointAction.pointActionName;
            pram = param;
        }

        /**
         * The no-argument form defaults to the TakePhoto action with parameter "1", so a bare
         * instance is still a complete action.
         */
        public subActionBean(){
            name = EnumPointAction.TakePhoto.pointActionName;
            pram = "1";
        }

        public String getName() {
            return name;
        }

        public void setName(String ptypeValue) {
            this.name = ptypeValue;
        }

        public String getPram() {
            return pram;
        }

        public void setPram(String pram) {
            this.pram = pram;
        }
    }

    /**
     * Three int values attached to one PlacemarkBean through setCommon. They start at 0, and a
     * placemark has none until common is set.
     */
    public static class commonBean {
        private int uiHeight;
        private int uiSpeed;
        private int uiGimbalAngle;
        public commonBean(){

        }
        public int getUiHeight() {
            return uiHeight;
        }

        public void setUiHeight(int uiHeight) {
            this.uiHeight = uiHeight;
        }

        public int getUiSpeed() {
            return uiSpeed;
        }

        public void setUiSpeed(int uiSpeed) {
            this.uiSpeed = uiSpeed;
        }

        public int getUiGimbalAngle() {
            return uiGimbalAngle;
        }

        public void setUiGimbalAngle(int uiGimbalAngle) {
            this.uiGimbalAngle = uiGimbalAngle;
        }


    }

}
