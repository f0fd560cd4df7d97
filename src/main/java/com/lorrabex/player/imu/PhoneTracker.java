/*
 * Supplies orientation from the phone's own rotation-vector sensor through the HeadTracker
 * contract. start looks up a sensor, registers this object as its listener at game rate and
 * reports the outcome. Each sensor event then overwrites the shared quaternion array that
 * getQuaternion copies out. stop unregisters the listener without notifying anyone.
 */
package com.lorrabex.player.imu;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** 手机自身的旋转向量传感器，不碰 USB。 */
public class PhoneTracker implements HeadTracker, SensorEventListener {
    private final Context ctx;
    private SensorManager manager;
    private Sensor sensor;
    private volatile boolean running;
    private final float[] q = new float[]{1, 0, 0, 0};
    private HeadTracker.Listener listener;
    private String status = "未启动";

    public PhoneTracker(Context ctx) {
        // Keeps the application context so the tracker does not hold on to the caller's context.
        this.ctx = ctx.getApplicationContext();
    }

    @Override public void setListener(HeadTracker.Listener listener) { this.listener = listener; }

    @Override
    public void start() {
        if (running) return;
        manager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        if (manager == null) {
            status = "无传感器服务";
            notifyStatus();
            return;
        }
        // The game rotation vector ignores the magnetometer; the plain rotation vector is used
        // only when the device lacks it.
        sensor = manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (sensor == null) {
            // 退回到 ROTATION_VECTOR
            sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        if (sensor == null) {
            status = "设备没有姿态传感器";
            notifyStatus();
            return;
        }
        // running is set only after registration, so a failed lookup leaves start retryable and
        // the listener is told connected=false.
        manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        running = true;
        status = "手机传感器";
        notifyStatus();
    }

    @Override
    public void stop() {
        if (manager != null) manager.unregisterListener(this);
        running = false;
    }

    @Override public boolean isRunning() { return running; }

    @Override
    public void getQuaternion(float[] outQuat) {
        outQuat[0] = q[0];
        outQuat[1] = q[1];
        outQuat[2] = q[2];
        outQuat[3] = q[3];
    }

    @Override public String status() { return status; }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // 旋转向量 → 四元数 [w,x,y,z]
        SensorManager.getQuaternionFromVector(q, event.values);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Passes running as the connected flag, so every failure path reports false and only a
     * successful start reports true.
     */
    private void notifyStatus() {
        if (listener != null) listener.onStatus(status, running);
    }
}
