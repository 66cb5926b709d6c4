package com.evralix.gimbal;

/**
 * 旋转移动模式
 */
public enum RotationMode {

    /**
     * 绝对角度
     */
    ABSOLUTE_ANGLE
}
