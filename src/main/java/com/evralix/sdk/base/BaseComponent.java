/*
 * Base for components: it holds a connection flag and a connectivity listener that subclasses set
 * and notify themselves. Subclasses supply the firmware-version lookup, listener registration and
 * reset2, which the shown subclasses use to drop their callbacks. The default isConnected returns
 * the flag, and subclasses may override it.
 */
package com.evralix.sdk.base;

import com.evralix.sdk.util.CommonCallbacks;

/**
 * 所有抽象组件的基类，组件一般都有连接状态监听ComponentListener，固件版本获取getFirmwareVersion方法，
 * 内部实现连接逻辑和初始化资源。
 *
 */

public abstract class BaseComponent {
    protected boolean connected;
    protected ComponentListener componentListener;

    /**
     * 获取连接状态，若ComponentListener类的回调onConnectivityChange会有反馈 【true：已连接，false：未连接】
     *
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Only stores the value; the component listener is not notified.
     */
    protected void setConnected(boolean status) {
        this.connected = status;
    }

    /**
     * 获取固件版本
     *
     */
    public abstract void getFirmwareVersion(final CommonCallbacks.CompletionCallbackWith<String> callback);

    protected abstract void reset2();

    /**
     * 设置组件连接状态的监听器，若内部连接状态发生变化有值产生，可不用轮询获取连接状态
     *
     * @param componentListener 参数为ComponentListener，外部传入用来接收连接状态信息
     */
    public abstract void setComponentListener(ComponentListener componentListener);

    public interface ComponentListener {
        /**
         * 产品组件的连接状态改变
         *
         * @param connected true:表示产品组件已连接，false:表示产品组件已断开
         */
        void onConnectivityChange(boolean connected);
    }

}
