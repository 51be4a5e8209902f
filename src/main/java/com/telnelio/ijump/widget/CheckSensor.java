/*
 * Estimates how the device is held from the accelerometer and the magnetometer. Each accelerometer
 * event stores its reading. Each magnetic event stores its reading and, once an accelerometer
 * reading exists, recomputes yaw, pitch and roll through moving averages. getOrientation turns the
 * smoothed pitch and roll into a rotation constant or UNDEFINED. The host forwards onPause,
 * onResume and onDestroy so that listening follows its lifecycle.
 */
package com.telnelio.ijump.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.telnelio.ijump.Util;

public class CheckSensor implements SensorEventListener {
  float[] m_lastAccels;
  float[] m_lastMagFields;
  private Context m_context;
  private float[] m_rotationMatrix = new float[16];
  private float[] m_remappedR = new float[16];
  private float[] m_orientation = new float[4];

  static final int AVERAGE_BUFFER = 30;

  float[] m_prevPitch = new float[AVERAGE_BUFFER];
  float m_lastPitch = 0f;
  float m_lastYaw = 0f;
  int m_pitchIndex = 0;

  float[] m_prevRoll = new float[AVERAGE_BUFFER];
  float m_lastRoll = 0f;
  int m_rollIndex = 0;

  private float m_tiltCentreX = 0;
  private float m_tiltCentreY = 0;
  private float m_tiltCentreZ = 0;

  private boolean m_listening = false;
  /**
   * There is one filter each for yaw, pitch and roll, in that index order.
   */
  Filter[] m_filters = new Filter[] { new Filter(), new Filter(), new Filter() };

  SensorManager m_sensorManager;

  public CheckSensor(Context ctx) {
    m_context = ctx;
    m_sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    registerListeners();
  }

  private void registerListeners() {
    if (!m_listening) {
      boolean r2 = m_sensorManager.registerListener(this,
          m_sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
      boolean r1 = m_sensorManager.registerListener(this,
          m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
      // Listening counts as active if either sensor registered, but angles are computed only after
      // both sensors have delivered readings.
      m_listening = r2 || r1;
    }
  }

  private void unregisterListeners() {
    if (m_listening) {
      m_sensorManager.unregisterListener(this);
      m_listening = false;
    }
  }

  public void onDestroy() {
    unregisterListeners();
  }

  public void onPause() {
    unregisterListeners();
  }

  public void onResume() {
    registerListeners();
  }

  @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      accel(event);
    }
    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
      mag(event);
    }
  }

  private void accel(SensorEvent event) {
    if (m_lastAccels == null) {
      m_lastAccels = new float[3];
    }
    System.arraycopy(event.values, 0, m_lastAccels, 0, 3);
  }

  private void mag(SensorEvent event) {
    if (m_lastMagFields == null) {
      m_lastMagFields = new float[3];
    }
    System.arraycopy(event.values, 0, m_lastMagFields, 0, 3);
    if (m_lastAccels != null) {
      computeOrientation();
    }
  }

  // Moving average over the last AVERAGE_BUFFER values
  private class Filter {
    /**
     * Keeps the last ten values in a ring buffer. The sum is always divided by ten, even before
     * ten values have arrived, so early averages lean toward zero: a first reading of 30 gives 3.
     */
    static final int AVERAGE_BUFFER = 10;
    float[] m_arr = new float[AVERAGE_BUFFER];
    int m_idx = 0;

    public float append(float val) {
      m_arr[m_idx] = val;
      m_idx++;
      if (m_idx == AVERAGE_BUFFER) m_idx = 0;
      return avg();
    }

    public float avg() {
      float sum = 0;
      for(float x : m_arr) { sum += x; }
      return sum / AVERAGE_BUFFER;
    }
  }

  private int approximate(float f) {
    int ret = 1;
    // The cast truncates toward zero before the multiply, e.g. -40.7 becomes -40.
    return (int) f * ret;
  }

  public static final int UNDEFINED = -1;
  public static final int VERTICAL = 0;
  public static final int ON_THE_LEFT = 90;
  public static final int UPSIDE_DOWN = 180;
  public static final int ON_THE_RIGHT = 270;

  private void computeOrientation() {
    // getRotationMatrix returns false for unusable readings, such as near free fall; the smoothed
    // angles then keep their previous values.
    if (SensorManager.getRotationMatrix(m_rotationMatrix, null, m_lastAccels, m_lastMagFields)) {
      SensorManager.getOrientation(m_rotationMatrix, m_orientation);
      // radians to degrees
      float yaw = m_orientation[0] * 57.2957795f;
      float pitch = m_orientation[1] * 57.2957795f;
      float roll = m_orientation[2] * 57.2957795f;
      m_lastYaw = m_filters[0].append(yaw);
      m_lastPitch = m_filters[1].append(pitch);
      m_lastRoll = m_filters[2].append(roll);
    }
  }

  private long millis = System.currentTimeMillis();

  private void logNow() {
    long newMillis = System.currentTimeMillis();
    if (newMillis - millis >= 1000) {
      Util.log("azi z: "+ m_orientation[0]+" "+ approximate(m_lastYaw) +" | pitch x: "+ m_orientation[1] +" "+
          approximate(m_lastPitch)+" | roll y: "+ m_orientation[2] +" "+approximate(m_lastRoll) + " | orientation:" + getOrientation());
      millis = newMillis;
    }
  }

  public int getOrientation() {
    // Returns UNDEFINED after onPause or onDestroy, and when no sensor could be registered.
    if (!m_listening) return UNDEFINED;
    boolean isPhone = Util.isPhone(m_context);
    int[] av = new int[3];
    av[0] = approximate(m_lastYaw);
    av[1] = approximate(m_lastPitch);
    av[2] = approximate(m_lastRoll);
    // A pitch between 20 and 60 degrees in size is rejected. So is a pitch under 20 when the roll
    // is under 20 or over 150 in size.
    if (av != null && (Math.abs(av[1]) >= 60 || Math.abs(av[1]) <= 20) &&
        (Math.abs(av[1]) >= 20 || (Math.abs(av[2]) >= 20 && Math.abs(av[2]) <= 150))) {
      // Pitch reaches these branches only when it is 60 or more in size, so a pitch of -70 gives
      // VERTICAL on a phone. With a pitch under 20, roll decides, e.g. a roll of 90 gives
      // ON_THE_RIGHT. A tablet's result is the phone result plus 90, with 360 wrapping to 0.
      if (av[1] < -40) {
        return isPhone ? VERTICAL : ON_THE_LEFT;
      } else if (av[1] > 40) {
        return isPhone ? UPSIDE_DOWN : ON_THE_RIGHT;
      } else if (av[2] > 0) {
        return isPhone ? ON_THE_RIGHT : VERTICAL;
      } else {
        return isPhone ? ON_THE_LEFT : UPSIDE_DOWN;
      }
    }
    return UNDEFINED;
  }
}
