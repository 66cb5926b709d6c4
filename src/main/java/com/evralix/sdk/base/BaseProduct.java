/*
 * Abstract aircraft that holds gimbal and camera lists for subclasses and declares the
 * connectivity, serial-number and diagnostics-callback operations they must implement.
 */
package com.evralix.sdk.base;

import com.evralix.api.gimbal.Gimbal;
import com.evralix.sdk.camera.GDUCamera;
import com.evralix.sdk.util.CommonCallbacks;

import java.util.List;

/**
 * 飞机的抽象类
 *
 */

public abstract class BaseProduct {
    /**
     * Null until a subclass assigns them.
     */
    protected List<Gimbal> gimbals;
    protected List<GDUCamera> cameras;

    /**
     * 设置诊断组件_诊断信息回调函数
     */
    public abstract void setDiagnosticsInformationCallback(GDUDiagnostics.DiagnosticsInformationCallback callback);

    /**
     * 判断飞机的连通性
     *
     */
    public abstract boolean isConnected();

    /**
     * 获取飞机的序列号
     */
    public abstract void getProductSN(CommonCallbacks.CompletionCallbackWith<String> callback);
}
