/*
 * Common contract for orientation sources: start or stop one, poll its [w,x,y,z] quaternion, and
 * get status text through a listener.
 */
package com.lorrabex.player.imu;

/**
 * 统一的头部朝向来源接口。
 */
public interface HeadTracker {
    interface Listener {
        void onStatus(String text, boolean connected);
    }

    void setListener(Listener listener);

    void start();

    void stop();

    boolean isRunning();

    /** 当前朝向四元数 [w,x,y,z]。 */
    void getQuaternion(float[] outQuat);

    /** 人类可读状态，例如 "眼镜 IMU 已连接"。 */
    String status();
}
