/*
 * Fuses gyro rates and accelerometer gravity into one unit quaternion. Each update nudges the gyro
 * rates toward measured gravity with proportional and integral feedback, then integrates the
 * quaternion over dt and renormalizes it. Orientation, integral, accelerometer sign and mismatch
 * timer all carry over between calls.
 */
package com.lorrabex.player.imu;

/**
 * 6 轴 AHRS（陀螺仪积分 + 加速度计重力修正），带加计符号自动翻转：
 * 实测重力与预测重力持续相反超过约 1.2 秒时，翻转加计符号并清空积分项，
 * 无需手动校准。
 *
 * 输出单位四元数 [w,x,y,z]。
 */
public class MahonyAhrs {
    private float q0 = 1f, q1 = 0f, q2 = 0f, q3 = 0f;
    private float integralX, integralY, integralZ;

    // 默认增益
    private float kp = 0.65f;
    private float ki = 0.02f;

    private float accelSign = 1f;          // 自动翻转的加计符号
    /**
     * Seconds of disagreement: grows by dt per mismatched update and shrinks by dt/2 otherwise,
     * floored at zero.
     */
    private float mismatchTime = 0f;

    public void setGains(float kp, float ki) {
        this.kp = kp;
        this.ki = ki;
    }

    /**
     * Leaves the learned accelerometer sign and the mismatch timer untouched.
     */
    public void reset() {
        q0 = 1f; q1 = q2 = q3 = 0f;
        integralX = integralY = integralZ = 0f;
    }

    /**
     * @param gx X 轴角速度 rad/s
     * @param gy Y 轴角速度 rad/s
     * @param gz Z 轴角速度 rad/s
     * @param ax X 轴加速度（内部归一化）
     * @param ay Y 轴加速度（内部归一化）
     * @param az Z 轴加速度（内部归一化）
     * @param dt 距上次更新的秒数
     */
    public void update(float gx, float gy, float gz, float ax, float ay, float az, float dt) {
        if (dt <= 0f || dt > 0.2f) return; // 丢包/卡顿：跳过这一拍，避免尖点

        // 提前归一化加计值，后续修正与符号翻转复用。
        float aNorm = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // Near-zero acceleration cannot be normalized, so only the gyro rates are integrated.
        if (aNorm > 1e-4f) {
            ax /= aNorm; ay /= aNorm; az /= aNorm;
            ax *= accelSign;
            ay *= accelSign;
            az *= accelSign;

            // 预测的机体系重力（与 q 对应）。
            float vx = 2f * (q1 * q3 - q0 * q2);
            float vy = 2f * (q0 * q1 + q2 * q3);
            float vz = q0 * q0 - q1 * q1 - q2 * q2 + q3 * q3;

            // 方向自判：若实测重力持续与预测方向相反，
            // 说明加速度计轴向需要翻转。
            if ((ax * vx + ay * vy + az * vz) < -0.5f) {
                // A dot product below -0.5 puts the unit vectors more than 120 degrees apart; at
                // dt 0.01 s, about 120 such updates in a row pass 1.2 s.
                mismatchTime += dt;
            } else {
                mismatchTime = Math.max(0f, mismatchTime - dt * 0.5f);
            }
            // The vector is negated too, so this update already uses the new sign; the integral is
            // cleared because it grew from wrong-signed gravity.
            if (mismatchTime > 1.2f) {
                accelSign = -accelSign;
                mismatchTime = 0f;
                integralX = integralY = integralZ = 0f;
                ax = -ax; ay = -ay; az = -az;
            }

            // 实测重力与预测重力的叉积 -> 陀螺仪修正信号
            float ex = (ay * vz - az * vy);
            float ey = (az * vx - ax * vz);
            float ez = (ax * vy - ay * vx);

            if (ki > 0f) {
                integralX += ki * ex * dt;
                integralY += ki * ey * dt;
                integralZ += ki * ez * dt;
                gx += integralX;
                gy += integralY;
                gz += integralZ;
            }
            gx += kp * ex;
            gy += kp * ey;
            gz += kp * ez;
        }

        // 四元数积分：q = q + q ⊗ (0, gx, gy, gz) * (dt/2)
        float halfDt = 0.5f * dt;
        float pa = q0, pb = q1, pc = q2, pd = q3;
        q0 = pa + (-pb * gx - pc * gy - pd * gz) * halfDt;
        q1 = pb + (pa * gx + pc * gz - pd * gy) * halfDt;
        q2 = pc + (pa * gy - pb * gz + pd * gx) * halfDt;
        q3 = pd + (pa * gz + pb * gy - pc * gx) * halfDt;

        // Renormalizing removes the length drift of the first-order step.
        float n = (float) Math.sqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
        if (n > 0f) { q0 /= n; q1 /= n; q2 /= n; q3 /= n; }
    }

    public void getQuaternion(float[] out4) {
        out4[0] = q0; out4[1] = q1; out4[2] = q2; out4[3] = q3;
    }
}
