/*
 * Plain mutable holder for one diagnostic entry: device type, code, subCode, reason and solution
 * text. It also carries a callback interface that delivers a list of entries and an enum of device
 * categories. Setters store values without checks.
 */
package com.evralix.sdk.base;

import java.util.List;

/**
 * 诊断信息类，用于诊断状态的获取和处理
 *
 */

public class GDUDiagnostics {
    /**
     * Null until setType is called; code and subCode start at 0, and reason and solution at null.
     */
    private GDUDiagnosticsType type;
    private int code;
    private int subCode;
    private String reason;
    private String solution;

    /**
     * 获取错误类型
     */
    public GDUDiagnosticsType getType() {
        return type;
    }

    public void setType(GDUDiagnosticsType type) {
        this.type = type;
    }

    /**
     * 获取错误代码
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * 获取错误子代码
     */
    public int getSubCode() {
        return subCode;
    }

    public void setSubCode(int subCode) {
        this.subCode = subCode;
    }

    /**
     * 获取错误原因
     */
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * 获取错误的解决方案
     */
    public String getSolution() {
        return solution;
    }

    public void setSolution(String solution) {
        this.solution = solution;
    }

    /**
     * 诊断信息回调接口
     */
    public interface DiagnosticsInformationCallback {
        /**
         * Receives the full list of entries on each update rather than a single entry.
         */
        void onUpdate(List<GDUDiagnostics> diagnosticsInformation);
    }

    /**
     * 产品设备列表
     */
    public enum GDUDiagnosticsType {
        /**
         * 电池
         */
        BATTERY,
        /**
         * 相机
         */
        CAMERA, FLIGHT_CONTROLLER, GIMBAL, REMOTE_CONTROLLER, VISION, RTK, DEVICE_HEALTH_INFORMATION, RADAR, OTHER
    }
}
