/*
 * Turns three-value sensor samples from a SensorTracker into smoothed pitch and roll angles and a
 * separate tilt event. setListening subscribes sensorListener to the tracker. Each sample reaches
 * computeTilt, which always runs updateHistory for change detection; only while enabled does it
 * remap axes by display rotation, smooth, clamp and rescale the angles, and pass them to
 * setAngles. setAngles updates the shared angles vector, emits angleEvent and asserts the main
 * thread, so samples must arrive there.
 */
package app.sensor.tilt;

import runtime.Clock;

import kotlin.Unit;

import graphics.math.Vec2;

import rs.core.event.FunctionSignal;

import device.DeviceInfo;
import app.device.DisplayRotation;

import rs.core.event.ObjectEventListener;

public final class TiltSensorController {

   private final SensorTracker filter = new SensorTracker();
   private final float[] previousValues = new float[3];

   private final Vec2 angles = new Vec2();
   /**
    * NaN means there is no smoothed value yet; setListening resets both, so the first sample is
    * used unfiltered.
    */
   private float smoothedPitch = Float.NaN;
   private float smoothedRoll = Float.NaN;
   private boolean enabled;
   private long lastShakeTime;
   private long lastTriggerTime;
   private int tiltCount;
   private long lastSampleTime;

   private boolean listening;

   private FunctionSignal tiltEvent = new FunctionSignal(false);
   private FunctionSignal angleEvent = new FunctionSignal(false);
   private final ObjectEventListener<Object> sensorListener = (values) -> computeTilt(this, (float[])values);

   private static final Unit computeTilt(TiltSensorController  tiltSensor, float[] values) {

      if (values == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         tiltSensor.updateHistory(values);
         if (!tiltSensor.enabled) {
            return Unit.INSTANCE;
         } else {
            float x = values[0];
            float z = values[2];

            // Rotations 1 and 3 take x from values[1] with opposite signs; other rotations keep
            // values[0].
            switch (DisplayRotation.INSTANCE.getRotation()) {
               case 1:
                  x = -values[1];
                  z = values[2];
                  break;
               case 3:
                  x = values[1];
                  z = values[2];
                  break;
            }

            // Dividing by 9.8 maps a reading of 9.8 to 1, the edge of asin's domain.
            float gravityX = x / 9.8F;
            float gravityZ = z / 9.8F;
            // A new sample weighs 0.05 and the old value 0.95; after 20 samples the old value
            // still weighs 0.95^20 ≈ 0.36.
            if (!Float.isNaN(tiltSensor.smoothedPitch)) {
               gravityX = gravityX * 0.05F + tiltSensor.smoothedPitch * 0.95F;
               gravityZ = gravityZ * 0.05F + 0.95F * tiltSensor.smoothedRoll;
            }

            tiltSensor.smoothedPitch = gravityX;
            tiltSensor.smoothedRoll = gravityZ;
            float pitch = (float)Math.asin(-(double)gravityX);
            // asin beyond ±1 gives NaN; it becomes ±π/2, with the sign asin would approach.
            if (Float.isNaN(pitch)) {
               if (gravityX < 0.0F) {
                  pitch = (float)1.5707963267948966;
               } else {
                  pitch = (float)-1.5707963267948966;
               }
            }

            // Doubling before the clamps makes tablets reach the limits with half the tilt.
            if (DeviceInfo.INSTANCE.isTablet()) {
               pitch *= 2.0F;
            }

            if (Math.abs(pitch) > 1.5707963267948966) {
               if (pitch > 0.0F) {
                  pitch = (float)1.5707963267948966;
               } else {
                  pitch = (float)-1.5707963267948966;
               }
            }

            float limit = 0.87266463F;  // 50 degrees

            if (pitch > limit) {
               pitch = limit;
            }

            if (pitch < -limit) {
               pitch = -limit;
            }

            // Maps the ±50° clamp to ±π/2, so 25° (0.4363) becomes 0.5·π/2 ≈ 0.785.
            pitch = (float)(pitch / limit * 3.141592653589793 / (double)2.0F);

            float dy = (float)Math.asin(gravityZ);
            if (Float.isNaN(dy)) {
               dy = gravityZ < 0.0F ? (float)-1.5707963267948966 : (float)1.5707963267948966;
            }

            limit = 0.34906584F;   // 20 degrees

            // Roll has a 20° floor and no ceiling: 20° maps to -π/4, 50° to 0, 80° to π/4 and 90°
            // to π/3.
            if (dy < limit) {
               dy = limit;
            }

            // 1.0471976F is 60 degrees
            float roll = (float)(((dy - limit) / 1.0471976F - 0.5) * 3.141592653589793 / (double)2.0F);
            tiltSensor.setAngles(pitch, roll);
            return Unit.INSTANCE;
         }
      }
   }

   private final void setAngles(float pitch, float roll) {
      Clock.getMainThread().assertThread();
      // Writes and emits only when pitch moves at least 0.01 or roll at least 0.05, which damps
      // repeated angleEvent emissions.
      if (!(Math.abs(angles.getValues()[0] - pitch) < 0.01F) || !(Math.abs(angles.getValues()[1] - roll) < 0.05F)) {

         angles.getValues()[0] = pitch;
         angles.getValues()[1] = roll;
         angleEvent.emit(null);
      }
   }

   private final void updateHistory(float[] values) {
      long now = Clock.now();
      long lastTime = this.lastShakeTime;
      long interval = now - lastTime;
      // Counted changes older than 500 ms are dropped, so two must come close together.
      if (interval > 500L) {
         this.tiltCount = 0;
      }

      lastTime = this.lastSampleTime;
      if (now - lastTime > 100L) {
         float XYZ = values[1] + values[2];
         float[] previousValues = this.previousValues;
         // Per-ms change of values[1]+values[2]: a jump of 5 over 120 ms gives 0.0417, and ×10000
         // = 417 > 350, so it counts.
         float change = Math.abs(XYZ - previousValues[1] - previousValues[2]) / (float)(now - lastTime);
         if (change * (float)10000 > 350.0F) {
            int count = this.tiltCount + 1;
            this.tiltCount = count;
            // Fires tiltEvent on the second counted change, unless it already fired within the
            // last 1000 ms.
            if (count >= 2 && now - this.lastTriggerTime > 1000L) {
               this.lastTriggerTime = now;
               this.tiltCount = 0;
               this.tiltEvent.emit(null);
            }

            this.lastShakeTime = now;
         }

         this.lastSampleTime = now;
      }

      float[] previousValues = this.previousValues;
      previousValues[0] = values[0];
      previousValues[1] = values[1];
      previousValues[2] = values[2];
   }

   public final FunctionSignal getAngleEvent() {
      return this.angleEvent;
   }

   public final FunctionSignal getTiltEvent() {
      return this.tiltEvent;
   }

   public final Vec2 getAngles() {
      return this.angles;
   }

   /**
    * Disabling zeroes the angles and sets tracker rate 2; enabling sets rate 1.
    */
   public final void setEnabled(boolean enabled) {
      if (this.enabled != enabled) {
         this.enabled = enabled;
         if (!enabled) {
            this.setAngles(0.0F, 0.0F);
         }

         SensorTracker tracker = this.filter;
         int rate;
         if (this.enabled) {
            rate = 1;
         } else {
            rate = 2;
         }

         tracker.setSamplingRate(rate);
      }
   }

      public final void setListening(boolean listening) {
         if (this.listening != listening) {
            this.listening = listening;
            this.filter.setEnabled(listening);
            if (listening) {
               this.smoothedPitch = Float.NaN;
               this.smoothedRoll = Float.NaN;
               this.filter.getUpdates().add(this.sensorListener);
            } else {
               this.filter.getUpdates().remove(this.sensorListener);
            }

         }
      }
}
