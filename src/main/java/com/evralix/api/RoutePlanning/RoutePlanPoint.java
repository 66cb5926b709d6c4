/*
 * Mutable waypoint record that RoutePlanManager converts into a placemark, clamping height and
 * speed and replacing null actions with an empty list.
 */
package com.evralix.api.RoutePlanning;

import java.util.ArrayList;
import java.util.List;

/**
 * 航点
 */
public class RoutePlanPoint {

    public double longitude = 0;//经度
    public double latitude = 0;//纬度
    public int height = 0;//高度
    public float speed = 0;//速度
    public int gimbalAngle = 0;//云台P轴角度
    public int turningPoint = 0;//过渡点设置
    //动作组
    public List<RoutePlanBean.subActionBean> actions = new ArrayList<RoutePlanBean.subActionBean>();


    public RoutePlanPoint() {
        this.longitude = 0;
        this.height = 0;
        this.speed = 0;
        this.gimbalAngle = 0;
        this.actions = new ArrayList<>();
    }

}
