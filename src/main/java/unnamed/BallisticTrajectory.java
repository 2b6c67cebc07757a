/*
 * Simulates a projectile in fixed-point ground coordinates and projects it onto the screen. fire
 * (or aimAt) places the start with setTarget, then launch derives the speed components, flight
 * time, landing point and launch energy, and simulateTail predicts where any bouncing ends. Each
 * update advances elapsed by energyScale times delta, recomputes the ground state and its screen
 * position, and keeps the camera on the point. When elapsed reaches flightTime the shot snaps to
 * the precomputed landing point; with bouncing on, bounce relaunches from there with less power
 * until the next power is zero. The zoom narrows as height grows against a shared static
 * reference, and a three-slot trail keeps every fifth sampled position.
 */
package unnamed;

/**
 * Flight of a projectile over a ground plane projected to the screen, using MathUtil fixed-point
 * helpers. With bouncing set it keeps bouncing after landing. It also drives a camera viewport
 * that zooms with height and records a three-point history trail.
 */
public class BallisticTrajectory {
    /**
     * Moved to the projectile's screen position on each flight step and at landing; launch resizes
     * it to the view size.
     */
    public Viewport camera;
    /**
     * Zoomed view rewritten by updateCamera on each active update; resetCamera restores its full
     * bounds.
     */
    public Viewport cameraTarget;
    private boolean landed;
    private boolean bouncing;
    private boolean recordHistory;
    private boolean active;
    private boolean paused;
    private int bounces;
    private Vec2[] history;
    private int historyTimer;
    /**
     * Range from rangeEstimate for the current power, elevation and angle, stored by launch.
     */
    private int flightEstimate;
    private int launchEnergy;
    private int viewWidth;
    private int viewHeight;
    private int minCameraWidth;
    private int minCameraHeight;
    private int ratio;
    private int offsetX;
    /**
     * Static because scaleFor is static, so all instances share it; each resetCamera overwrites it
     * with speedFor(40, 70).
     */
    private static int referenceRange;
    private int power;
    /**
     * velocityX and velocityY are power times the raw fixed cosine and sine of the elevation, so
     * they carry the fixed scale.
     */
    private int velocityX;
    private int velocityY;
    /**
     * accelX and accelY split velocityX along the heading; ground x and y grow linearly with
     * elapsed times these.
     */
    private int accelX;
    private int accelY;
    /**
     * Time advanced while in flight, trimmed back at landing so it ends at the flight time.
     */
    private int travelled;
    private int elapsed;
    private int flightTime;
    private int halfFlightTime;
    private int dragScale;
    /**
     * stepScale is the share of energy kept per bounce in simulateTail and bounce; energyScale
     * multiplies each update's delta.
     */
    private int stepScale;
    private int energyScale;
    private int tailTime;
    private int elevation;
    private int angle;
    private Vec2 position;
    private Vec2 launchPoint;
    private Vec2 target;
    public Vec2 velocity;
    private Vec2 tailPoint;
    private Vec3 state;
    private Vec3 initialState;
    private Vec3 origin;
    private Vec3 deltaState;
    /**
     * Work copy for simulateTail, so predicting the tail never moves state.
     */
    private Vec3 scratchState;

    public BallisticTrajectory() {
        this.position = new Vec2();
        this.launchPoint = new Vec2();
        this.target = new Vec2();
        this.velocity = new Vec2();
        this.tailPoint = new Vec2();
        this.state = new Vec3();
        this.initialState = new Vec3();
        this.origin = new Vec3();
        this.deltaState = new Vec3();
        this.scratchState = new Vec3();
        this.camera = new Viewport();
        this.cameraTarget = new Viewport();
        // Three preallocated slots so recordPoint and shiftHistory can copy in place without
        // allocating.
        this.history = new Vec2[3];

        for (int index = 0; index < 3; ++index) {
            this.history[index] = new Vec2();
        }

        // reset also sets the default scales, camera size and history timer, so a new object is
        // ready for fire.
        this.reset();
    }

    public boolean isLanded() {
        return this.landed;
    }

    public void setTarget(int x, int y) {
        this.target.x = x;
        this.target.y = y;
        // origin is replaced, not updated, so launch adds the new start the next time it runs.
        this.origin = toSpace(this.target);
    }

    public void setTarget(Vec2 point) {
        this.target.copyFrom(point);
        this.origin = toSpace(this.target);
    }

    public void setPower(int power) {
        // Reads the current elevation and angle, so setAngle must run first; launch keeps that
        // order.
        int elevationFixed = MathUtil.fromInt(this.elevation);
        int angleFixed = MathUtil.fromInt(this.angle);
        this.power = power;
        this.velocityX = this.power * MathUtil.cosFixed(elevationFixed);
        this.velocityY = this.power * MathUtil.sinFixed(elevationFixed);
        // The heading splits only the horizontal part; velocityY stays the vertical speed.
        this.accelX = MathUtil.mul(this.velocityX, MathUtil.cosFixed(angleFixed));
        this.accelY = MathUtil.mul(this.velocityX, MathUtil.sinFixed(angleFixed));
    }

    public void setAngle(int elevation, int angle) {
        // Elevation is clamped to 0..70; angle gets a single subtraction of 360, so 370 becomes 10
        // while negatives pass unchanged.
        if (elevation < 0) {
            elevation = 0;
        } else if (elevation > 70) {
            elevation = 70;
        }

        if (angle > 360) {
            angle -= 360;
        }

        this.elevation = elevation;
        this.angle = angle;
    }

    public void reset() {
        this.active = false;
        this.paused = false;
        this.elapsed = 0;
        this.travelled = 0;
        this.flightTime = 0;
        this.flightEstimate = 0;
        this.launchEnergy = 0;
        this.tailTime = 0;
        this.bounces = 0;
        this.position.reset();
        this.state.reset();
        this.launchPoint.reset();
        this.initialState.reset();
        this.target.reset();
        this.origin.reset();
        this.velocity.reset();
        this.deltaState.reset();
        this.tailPoint.reset();
        this.scratchState.reset();
        this.landed = false;
        // setPower(0) zeroes every speed component whatever the elevation, so calling it before
        // setAngle(0, 0) gives the same result.
        this.setRecordHistory(false);
        this.setBouncing(false);
        this.setTarget(0, 0);
        this.setPower(0);
        this.setAngle(0, 0);
        this.setCameraSize(4, 4, 1, 1);
        this.resetCamera();
        this.setStepScale(1638);
        this.setDragScale(3070);
        this.setEnergyScale(8192);
        // The camera takes the same 4 by 4 default that setCameraSize just stored.
        this.camera.setBounds(0, 0, 4, 4);
        this.resetHistoryTimer();
    }

    public void launch(int launchPower, int launchElevation, int launchAngle, int startTime) {
        this.elapsed = 0;
        this.flightTime = 0;
        this.landed = false;
        this.position.reset();
        this.state.reset();
        this.initialState.reset();
        this.launchPoint.reset();
        this.velocity.reset();
        this.deltaState.reset();
        // A fresh shot restarts the trail timer, so the first sample lands five steps in.
        if (this.recordHistory) {
            this.resetHistoryTimer();
        }

        // Angle before power, because setPower reads elevation and angle.
        this.setAngle(launchElevation, launchAngle);
        this.setPower(launchPower);
        // Flight time comes from the vertical speed through a fixed square root; stateAt yields
        // zeros past it.
        this.flightTime = FixedSqrt.sqrtFixed(MathUtil.mul(this.velocityY, 819));
        this.halfFlightTime = this.flightTime >> 1;
        // A start time is honoured only between 205 and flightTime; otherwise flight starts at 0,
        // and travelled keeps its earlier value, which fire zeroes.
        if (startTime >= 205 && startTime <= this.flightTime) {
            this.elapsed = startTime;
            this.travelled = this.elapsed;
        }

        // Same formula as speedFor, so resetCamera's reference height and this energy are on one
        // scale.
        this.launchEnergy = MathUtil.toInt(MathUtil.mul(MathUtil.mul(this.velocityY, this.velocityY), MathUtil.mul(1024, 819)));
        // ground position at the end of the flight
        this.initialState.x = MathUtil.toInt(MathUtil.mul(this.accelX, this.flightTime));
        this.initialState.y = MathUtil.toInt(MathUtil.mul(this.accelY, this.flightTime));
        this.initialState.z = 0;
        // Adding origin puts the landing point relative to the start set by setTarget.
        this.initialState.add(this.origin);
        this.launchPoint = toScreen(this.initialState);
        this.state = this.stateAt(this.elapsed);
        this.position = toScreen(this.state);
        this.flightEstimate = rangeEstimate(this.power, this.elevation, this.angle);
        // The camera is sized to the view, the zoom reset, then zoomed for the starting height and
        // centred on the projectile.
        this.camera.setBounds(0, 0, this.viewWidth, this.viewHeight);
        this.resetCamera();
        this.updateCamera(this.cameraTarget);
        this.camera.x = this.position.x;
        this.camera.y = this.position.y;
    }

    public void aimAt(Vec2 from, Vec2 to, int elevation, int startTime) {
        this.setTarget(from.x, from.y);
        // Both points go to ground space, so range and heading ignore the screen skew.
        int range = distance(toSpace(from), toSpace(to));
        int heading = angleTo(toSpace(from), toSpace(to));
        // spreadOffset turns the ground distance into the power that reaches it at this elevation.
        this.fire(from, spreadOffset(range, elevation), elevation, heading, startTime);
    }

    /**
     * The scales are reset to the same defaults as reset. setTarget must come before launch,
     * because launch adds origin. simulateTail must come after, because it reads flightTime,
     * initialState, launchPoint and launchEnergy.
     */
    public void fire(Vec2 start, int launchPower, int launchElevation, int launchAngle, int startTime) {
        // Zeroed here and not in launch, so a bounce relaunch keeps counting the time travelled
        // and the landings.
        this.travelled = 0;
        this.bounces = 0;
        this.setDragScale(3070);
        this.setStepScale(1638);
        this.setEnergyScale(8192);
        this.setTarget(start);
        this.launch(launchPower, launchElevation, launchAngle, startTime);
        this.simulateTail();
    }

    public void update(int delta) {
        // Nothing advances unless active and not paused.
        if (this.active && !this.paused) {
            // energyScale is at least its default, so time never runs slower than the default
            // rate.
            int step = MathUtil.mul(this.energyScale, delta);
            this.elapsed += step;
            if (!this.landed) {
                this.travelled += step;
            }

            // Overshoot is trimmed: with flightTime 1000, elapsed 980 and step 50, elapsed reaches
            // 1030, travelled drops by 30 and elapsed is set to 1000.
            if (!this.landed && this.elapsed >= this.flightTime) {
                this.travelled -= this.elapsed - this.flightTime;
                this.elapsed = this.flightTime;
                this.landed = true;
                // Snapping to the precomputed landing makes the end point match launchPoint
                // exactly instead of re-evaluating the curve.
                this.state.copyFrom(this.initialState);
                this.position.copyFrom(this.launchPoint);
                this.velocity.reset();
                this.deltaState.reset();
                this.resetCamera();
                if (this.recordHistory) {
                    this.resetHistoryTimer();
                }

                this.camera.x = this.position.x;
                this.camera.y = this.position.y;
                // Counts landings, one per hop.
                ++this.bounces;
            }

            if (!this.landed) {
                // velocity briefly holds the previous camera position; the subtraction below turns
                // it into the screen step, as deltaState does for ground state.
                this.velocity.set(this.camera.x, this.camera.y);
                this.deltaState.copyFrom(this.state);
                this.state.x = MathUtil.toInt(MathUtil.mul(this.accelX, this.elapsed));
                this.state.y = MathUtil.toInt(MathUtil.mul(this.accelY, this.elapsed));
                // Height is elapsed times (velocityY - 5 * elapsed); unlike stateAt, it is not
                // clamped at zero here.
                this.state.z = MathUtil.toInt(MathUtil.mul(this.elapsed, this.velocityY - 5 * this.elapsed));
                this.state.add(this.origin);
                this.position = toScreen(this.state);
                this.deltaState.x = this.state.x - this.deltaState.x;
                this.deltaState.y = this.state.y - this.deltaState.y;
                this.deltaState.z = this.state.z - this.deltaState.z;
                this.camera.x = this.position.x;
                this.camera.y = this.position.y;
                this.velocity.x = this.camera.x - this.velocity.x;
                this.velocity.y = this.camera.y - this.velocity.y;
                if (this.recordHistory) {
                    this.recordPoint(this.position);
                }
            }

            // Runs on the step that lands; a relaunch clears landed, so the next update flies the
            // new hop.
            if (this.bouncing && this.landed) {
                this.bounce();
            }

            // The zoom updates on every active step, landed or not.
            this.updateCamera(this.cameraTarget);
        }
    }

    // converts a screen point into ground coordinates
    public static Vec3 toSpace(Vec2 point) {
        Vec3 result = new Vec3();
        result.x = point.x + point.y;
        // The screen y feeds both ground axes: ground x is the sum of screen x and y, ground y a
        // scaled negation of screen y.
        result.y = -MathUtil.toInt(point.y * 5793);
        result.z = 0;
        return result;
    }

    // projects ground coordinates and height back onto the screen
    public static Vec2 toScreen(Vec3 point) {
        Vec2 result = new Vec2();
        // Ground y skews the screen x and, with its sign flipped, the screen y.
        int skew = MathUtil.toInt(point.y * 2896);
        result.x = point.x + skew;
        // Height adds to screen y while the skew subtracts from it.
        result.y = -(skew - point.z);
        return result;
    }

    public static int distance(Vec3 from, Vec3 to) {
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        // Only x and y count; height is ignored.
        return FixedSqrt.sqrtInt(dx * dx + dy * dy);
    }

    /**
     * Repeats launch's range sums for the given inputs without touching any field.
     */
    public static int rangeEstimate(int power, int elevation, int angle) {
        int elevationFixed = MathUtil.fromInt(elevation);
        int angleFixed = MathUtil.fromInt(angle);
        int horizontal = power * MathUtil.cosFixed(elevationFixed);
        int groundX = MathUtil.mul(horizontal, MathUtil.cosFixed(angleFixed));
        int groundY = MathUtil.mul(horizontal, MathUtil.sinFixed(angleFixed));
        // Same flight-time formula as launch.
        int time = FixedSqrt.sqrtFixed(MathUtil.mul(power * MathUtil.sinFixed(elevationFixed), 819));
        int distanceX = MathUtil.toInt(MathUtil.mul(groundX, time));
        int distanceY = MathUtil.toInt(MathUtil.mul(groundY, time));
        return FixedSqrt.sqrtInt(distanceX * distanceX + distanceY * distanceY);
    }

    public static int angleTo(Vec3 from, Vec3 to) {
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        // Coincident points give heading 0.
        if (dx == 0 && dy == 0) {
            return 0;
        } else {
            // A zero dy is replaced by the fixed form of 0.005 before the slope is taken.
            if (dy == 0) {
                dy = MathUtil.parseFixed("0.005");
            }

            long slope;
            // With dx zero the slope divides by the small fixed epsilon instead of by zero.
            if (dx == 0) {
                int epsilon = MathUtil.parseFixed("0.005");
                slope = MathUtil.div(MathUtil.fromInt(dy), epsilon);
            } else {
                // Plain integer division of a fixed value by an int gives a fixed slope.
                slope = MathUtil.fromInt(dy) / dx;
            }

            int result = MathUtil.atanFixed(slope);
            // When the arctangent falls on the side of 205 matching the y direction, a fixed
            // offset is added before converting.
            if (to.y > from.y) {
                if (result <= 205) {
                    return MathUtil.toInt(737280 + result);
                }
            } else if (to.y < from.y && result >= 205) {
                return MathUtil.toInt(737280 + result);
            }

            // A zero result is resolved by x direction: 180 when the target lies at smaller x,
            // else 0.
            if (result == 0) {
                if (from.x > to.x) {
                    return 180;
                }

                return 0;
            }

            return MathUtil.toInt(result);
        }
    }

    public static int spreadOffset(int distance, int elevation) {
        // The divisor is the sine of twice the elevation. No power reaches a range at an
        // elevation of 0, so it gives 0.
        if (elevation == 0) {
            return 0;
        }
        // Inverts range = power² · sin(2 · elevation) / 10, so power = sqrt(range · 10 / sin(2 ·
        // elevation)).
        int factor = MathUtil.div(MathUtil.fromInt(10), MathUtil.sinFixed(MathUtil.fromInt(elevation << 1)));
        return MathUtil.toInt(FixedSqrt.sqrtFixed(distance * factor));
    }

    public static int heightAt(int energy, int elevation) {
        // Power whose launch energy matches: twice the square root of five times the energy,
        // divided by the sine of the elevation.
        return MathUtil.toInt(MathUtil.div(FixedSqrt.sqrtFixed(energy * MathUtil.fromInt(5)) << 1, MathUtil.sinFixed(MathUtil.fromInt(elevation))));
    }

    /**
     * Predicts where the bouncing ends and how long it lasts, using scratch state so the live
     * projectile is untouched. Without bouncing, the tail is just the single landing point.
     */
    public void simulateTail() {
        this.tailPoint.reset();
        this.scratchState.reset();
        // The tail starts at the landing point and the flight's own time.
        this.tailTime = this.flightTime;
        this.scratchState.copyFrom(this.initialState);
        this.tailPoint.copyFrom(this.launchPoint);
        // At an elevation of 0 there is no energy for a hop.
        if (!this.bouncing || this.elevation == 0) {
            return;
        }
        int tailAngle = this.angle;
        int tailElevation = this.elevation;
        int energy = this.launchEnergy;
        int elevationFixed = MathUtil.fromInt(tailElevation);
        int angleFixed = MathUtil.fromInt(tailAngle);
        int sinElevation = MathUtil.sinFixed(elevationFixed);
        // Fixed 20 over sine squared turns each hop's energy into a power.
        int hopFactor = MathUtil.div(MathUtil.fromInt(20), MathUtil.mul(sinElevation, sinElevation));
        int directionX = MathUtil.mul(MathUtil.cosFixed(elevationFixed), MathUtil.cosFixed(angleFixed));
        int directionY = MathUtil.mul(MathUtil.cosFixed(elevationFixed), MathUtil.sinFixed(angleFixed));
        int tailPower = this.power;
        // each bounce keeps a share of the energy until none is left
        while (energy > 0) {
            // Energy decays by stepScale each pass; the loop ends only when the rounded product
            // reaches zero.
            energy = MathUtil.toInt(energy * this.stepScale);
            int hop = MathUtil.toInt(FixedSqrt.sqrtFixed(hopFactor * energy));
            tailPower += hop;
            int hopTime = FixedSqrt.sqrtFixed(hop * MathUtil.mul(819, sinElevation));
            this.tailTime += hopTime;
            // Each hop moves the scratch point along the heading by hop times the direction times
            // the hop's time.
            this.scratchState.x = this.scratchState.x + MathUtil.toInt(hop * MathUtil.mul(directionX, hopTime));
            this.scratchState.y = this.scratchState.y + MathUtil.toInt(hop * MathUtil.mul(directionY, hopTime));
            this.scratchState.z = 0;
        }

        this.tailPoint = toScreen(this.scratchState);
    }

    /**
     * Must stay identical to the launchEnergy formula in launch. resetCamera uses it to set the zoom
     * reference height.
     */
    public static int speedFor(int speed, int elevation) {
        // Power times the raw fixed sine, matching velocityY in setPower.
        int vertical = speed * MathUtil.sinFixed(MathUtil.fromInt(elevation));
        int squared = MathUtil.mul(vertical, vertical);
        return MathUtil.toInt(MathUtil.mul(squared, MathUtil.mul(1024, 819)));
    }

    public void bounce() {
        // The decayed energy sets the next hop's power. launch then recomputes launchEnergy from that
        // power, so every hop starts weaker.
        int nextPower = this.elevation == 0 ? 0 : heightAt(MathUtil.toInt(this.launchEnergy * this.stepScale), this.elevation);
        // A zero power leaves the projectile landed for good.
        if (nextPower > 0) {
            // The hop restarts from the landing point, and setTarget rebuilds origin from it.
            this.setTarget(this.launchPoint);
            this.power = nextPower;
            // Start time 0 is below 205, so each hop flies from its beginning.
            this.launch(this.power, this.elevation, this.angle, 0);
        } else {
            this.landed = true;
        }
    }

    public void setBouncing(boolean bouncing) {
        this.bouncing = bouncing;
    }

    public void setRecordHistory(boolean recordHistory) {
        this.recordHistory = recordHistory;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void resetCamera() {
        this.cameraTarget.setBounds(0, 0, this.viewWidth, this.viewHeight);
        // Recomputed from fixed inputs, so every call gives the same reference.
        referenceRange = speedFor(40, 70);
        this.ratio = 0;
        this.offsetX = 0;
    }

    public void setCameraSize(int width, int height, int minWidth, int minHeight) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.minCameraWidth = minWidth;
        this.minCameraHeight = minHeight;
    }

    public static int scaleFor(int height) {
        return MathUtil.div(MathUtil.fromInt(height), MathUtil.fromInt(referenceRange));
    }

    public void updateCamera(Viewport view) {
        // The ratio grows with height against referenceRange; offsetX is that share of the view
        // width.
        this.ratio = scaleFor(this.state.z);
        this.offsetX = MathUtil.toInt(this.viewWidth * this.ratio);
        if (this.elapsed <= this.halfFlightTime) {
            view.zoomWidth = this.viewWidth - this.offsetX;
        } else {
            view.zoomWidth = this.viewWidth - this.offsetX;
        }

        // Width is clamped to [minCameraWidth, viewWidth]; e.g. viewWidth 200 and a ratio of fixed
        // one half give 100, kept if the minimum is below it.
        if (view.zoomWidth < this.minCameraWidth) {
            view.zoomWidth = this.minCameraWidth;
        } else if (view.zoomWidth > this.viewWidth) {
            view.zoomWidth = this.viewWidth;
        }

        // The zoom stays square.
        view.zoomHeight = view.zoomWidth;
        view.x = this.position.x;
        // The view follows the point raised by its height.
        view.y = this.position.y + this.state.z;
    }

    public Vec3 stateAt(int time) {
        Vec3 result = new Vec3();
        result.reset();
        // Times outside 0..flightTime give a zero vector, not even the origin.
        if (time >= 0 && time <= this.flightTime) {
            result.x = MathUtil.toInt(MathUtil.mul(this.accelX, time));
            result.y = MathUtil.toInt(MathUtil.mul(this.accelY, time));
            result.z = MathUtil.toInt(MathUtil.mul(time, this.velocityY - 5 * time));
            // Heights below ground are clamped to zero.
            if (result.z < 0) {
                result.z = 0;
            }

            result.add(this.origin);
        }

        return result;
    }

    public void setDragScale(int scale) {
        // Clamped to 1229..4096; the default 3070 lies inside.
        if (scale > 4096) {
            scale = 4096;
        } else if (scale < 1229) {
            scale = 1229;
        }

        this.dragScale = scale;
    }

    public void setStepScale(int scale) {
        // Clamped to 819..2867; the default 1638 lies inside.
        if (scale < 819) {
            scale = 819;
        } else if (scale > 2867) {
            scale = 2867;
        }

        this.stepScale = scale;
    }

    public void setEnergyScale(int scale) {
        // Clamped to 8192..16384; the default 8192 is the minimum.
        if (scale < 8192) {
            scale = 8192;
        } else if (scale > 16384) {
            scale = 16384;
        }

        this.energyScale = scale;
    }

    public void recordPoint(Vec2 point) {
        // A point is kept once per five calls: the timer counts 4, 3, 2, 1, 0, then records and
        // rearms at 4.
        if (this.historyTimer <= 0) {
            this.shiftHistory();
            this.history[0].copyFrom(point);
            this.historyTimer = 4;
        } else {
            --this.historyTimer;
        }

    }

    public void shiftHistory() {
        // Copies run from the back so no slot is overwritten before it moves; the oldest point in
        // slot 2 is dropped.
        for (int index = 2; index > 0; --index) {
            this.history[index].copyFrom(this.history[index - 1]);
        }

    }

    public void resetHistoryTimer() {
        this.historyTimer = 4;
    }
}
