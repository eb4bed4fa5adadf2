/*
 * Simulates one car's motion over a height-map terrain in 16.16 fixed point. update(dt) turns
 * steering, terrain-cell effects, slope push and friction into velocity, then integrates position,
 * and adjustSpeed runs the vertical fall and climb. It then probes nine points around the chassis
 * through probeBlocked and crossesBlock, and deflects or rolls back the step when any of them is
 * blocked. A landing after a drop turns the accumulated drop height into stun, overheat or crash
 * flags, while the recovering flag makes update play a scripted arc instead of physics. bind must
 * come before placeAt or update, since both read the terrain map and the race controller;
 * rendering reads getDisplayPos and the rolling rotation that updateMatrices builds from
 * smoothVel.
 */
package unnamed;

/**
 * Per-frame movement simulation state for the player car.
 *
 * All arithmetic is fixed-point 16.16.
 */
public final class VehiclePhysics {
    /** Friction coefficient applied while the car is not in full ground contact. */
    private int slipBias = -7500;
    /** Strength of the push along the terrain slope while grounded. */
    int steerCap = 1400000;

    /**
     * Source of every height, normal, cell type and cell offset, all read through terrain.map, so
     * it must be set by bind before the first update or placeAt.
     */
    private GameScreen terrain;
    /**
     * Receives sounds, effect stops, events, retry and rewind requests; update also reads its
     * stage, lead flag and pending mode.
     */
    RaceController player;

    /** Distance from chassis centre to the bottom face (collision half-depth). */
    int halfWidth;
    int gravity;

    /** Downward acceleration applied while falling (16.16). */
    int thrustLimit = 3200000;
    /** Accumulated drop height above which a landing overheats the car. */
    int heatCap = 294912;
    /** Accumulated drop height above which a landing stuns the car. */
    private int fatigueStart = 131072;
    /** Limit on the diagonal (x - y) coordinate range. */
    private int slopeLimit = 1130496;

    // ── State (16.16 where noted) ─────────────────────────────────────────────
    private Vec3 displayPos = new Vec3();
    /** Current world position (centre of chassis). */
    Vec3 pos = new Vec3();
    /** Current velocity (16.16 units/s). */
    Vec3 vel = new Vec3(0, 0);
    /** Position at the start of the most recent integration step. */
    Vec3 prevPos = new Vec3();
    /** Terrain surface normal sampled at the current position. */
    Vec3 surfaceNormal = new Vec3(0, 0);
    /** Steering acceleration, either set directly or derived from the movement target. */
    private Vec3 slopeForce = new Vec3(0, 0);
    /** Additional acceleration added every tick. */
    private Vec3 externalForce = new Vec3(0, 0);
    /**
     * Acceleration summed during update (steering, cell pushes, external force, slope push, drag)
     * and zeroed right after it is applied to vel, so nothing carries over between ticks.
     */
    private Vec3 accum = new Vec3(0, 0);
    /**
     * When set, update multiplies friction by 5 and raises the stop-snap threshold maxv to 500000;
     * reset and the constructor clear it and update never sets it.
     */
    boolean airborne;
    boolean coasting;
    /** Global speed multiplier (16.16; 0x10000 = normal). */
    int speedScale;
    /** When true, slopeForce is recomputed from the movement target each tick. */
    boolean forceStop;
    /** When true, slopeForce = (target − vel) rather than toward a fixed direction. */
    boolean wallMode;
    /**
     * Length given to a target-derived slopeForce; normScale is 1/radius², so the lateral-friction
     * projection divides by this length squared. Change it through setSteerRadius to keep both in
     * step.
     */
    private int radius;
    /**
     * Sets the type-4 cell push while steering; setSteerRadius makes it radius >> 1.
     */
    private int halfRadius;
    /**
     * Desired horizontal velocity: the unit direction to target times targetSpeed, re-aimed every
     * tick while hasTarget and zeroed on arrival. clampSlide compares it with vel per axis.
     */
    Vec3 targetDelta;

    /** Moves the car toward a world-space waypoint at a given speed. */
    boolean hasTarget;
    /**
     * When true, reaching or overshooting the target on an axis snaps pos to it, and a full
     * arrival zeroes vel and slopeForce; moveTo clears it.
     */
    boolean clampTarget;
    Vec3 target;
    /**
     * Speed in 16.16 units/s used to rescale targetDelta each tick.
     */
    int targetSpeed;

    // ── Stun / overload ───────────────────────────────────────────────────────
    int stunStart;
    /** Countdown timer (ms) before control is restored. */
    int stunTimer;
    /** Time the car must stay on an overload cell before {@link #isOverloaded()} reports true (ms). */
    int overloadLimit;
    /**
     * Milliseconds gathered on type-10 cells; it drains eight times faster (dt << 3) elsewhere and
     * is clamped at zero. It also raises friction and lowers the rendered height.
     */
    private int overloadTimer;
    /**
     * fallSpeed before this tick's vertical step, restored when the collision pass rolls the step
     * back.
     */
    private int prevFallSpeed;
    /**
     * Positive values move down, since pos.z drops by fallSpeed × fdt; negative values rise.
     */
    private int fallSpeed;      // Vertical fall speed

    /** Height lost during the last vertical step. */
    private int lift;
    /** Height accumulated while falling; evaluated on landing. */
    private int impactAccum;
    /** True on ticks where the chassis rests on the surface. */
    boolean settled;

    /** True when the chassis bottom is within tolerance of the terrain. */
    private boolean inRange;
    /** True when the terrain under the car has no horizontal normal component. */
    boolean onFlat;
    /** Set once the car has left the ground range; cleared on landing. */
    private boolean wasOverLimit;
    /** Set by a landing after a fall higher than {@link #heatCap}. */
    boolean overheated;
    /** Set by a long fall that ends below the terrain floor. */
    boolean crashed;
    /** Vertical rendering offset applied to {@link #getDisplayPos()} for visual effects (16.16). */
    private int heightOffset;
    /** Current terrain cell type sampled each tick. */
    private int surfaceType;
    /**
     * Displacement (vel × fdt) summed over ticks; updateMatrices turns it into rolling and zeroes
     * it, so distance piles up if updateMatrices runs less often than update.
     */
    Vec3 smoothVel;

    /** Translation column of the model transform. */
    int[] translation;
    /** 3×3 rotation part of the model transform. */
    int[][] rotation;

    boolean cornerHit;
    int lastStep;

    boolean steerAssist;

    /**
     * With no steering input on the ground it multiplies friction by 5, and it doubles lateral
     * friction while steering in range without pending input.
     */
    boolean driftMode;

    /**
     * Weakens or cancels the slope push while no input is pending, and clears steerPending
     * whenever slopeForce is nonzero.
     */
    boolean driftEnabled;

    /**
     * Lets the centre probe use the hop rules (skipCorner) in probeBlocked.
     */
    boolean boost;

    /**
     * inRange as it stood at the start of update, before adjustSpeed changes it; probeBlocked
     * reads this snapshot.
     */
    private boolean canHop;

    /** True when the player is providing steering this tick (suppresses idle correction). */
    boolean steerPending;

    boolean sliding;

    /**
     * 1 / radius², recomputed whenever radius changes.
     */
    private int normScale;
    /**
     * Negative (upward) fall speed that adjustSpeed substitutes when a slower climb onto a raised
     * cell is computed; derived from thrustLimit in the constructor and in setThrust.
     */
    private int maxClimb;

    // ── Rollback recovery animation ───────────────────────────────────────────
    /** Position the car lands on when the recovery arc ends. */
    Vec3 startPos;
    /** Position the recovery arc starts from. */
    Vec3 endPos;
    /** Initial upward speed of the recovery arc (16.16). */
    int recoverPeak;
    /** True while the rollback recovery arc is playing. */
    boolean recovering;
    /** Total duration of the active recovery arc (ms). */
    int recoverDuration;
    /** Elapsed time within the current recovery arc (ms). */
    int recoverElapsed;

    /**
     * Scratch vector shared by several steps of update; each use overwrites it, so no value
     * survives from one step to the next.
     */
    Vec3 tmp;
    /**
     * Per-axis friction factors for this tick; negative values make drag = vel × friction point
     * against the velocity.
     */
    private Vec3 friction;

    // ── Contact probes ────────────────────────────────────────────────────────
    private int halfDiag;
    /**
     * halfWidth plus a quarter unit (16384), giving 65536 with the default halfWidth; it replaces
     * halfWidth when the car is well above its cell.
     */
    private int probeWide;
    /**
     * Diagonal offset for probeWide, built the same way as halfDiag.
     */
    private int probeWideDiag;

    /** Vector-sum of all probe normals accumulated each tick. */
    private Vec3 probeSum;
    /** Per-direction contact normals. */
    private Vec3[] probes;

    /** Intermediate positions reused inside {@link #probeBlocked} to avoid allocation. */
    private Vec3 probePos;
    /**
     * Holds the offset point at prevPos inside probeBlocked, reused so that no vector is
     * allocated.
     */
    private Vec3 probeTarget;

    int[] lastSample;
    int[] lastOffset;

    /**
     * Changes many rules: steering applies even out of range, slope push and overload build-up are
     * skipped, friction doubles, positive fall speed is cut to zero, deflected speed uses 0.375
     * instead of 0.5, and the rendered height rises by half a unit.
     */
    boolean stunned;
    /**
     * Set when a flipped car is more than fatigueStart above the terrain. It caps fall speed in
     * adjustSpeed, and with flipped it multiplies friction by 8 and halves steering. It is cleared
     * whenever the car settles.
     */
    boolean recoverMode;
    /**
     * Cleared only by a settle that follows a recovery; reset leaves it set.
     */
    boolean flipped;
    /** Time (ms) spent in the recovering state. */
    public int recoverTime;

    public VehiclePhysics() {
        new Vec3(0, 0);
        this.speedScale = 65536;
        this.forceStop = false;
        this.wallMode = true;
        this.radius = 750000;
        this.halfRadius = 325000;
        this.targetDelta = new Vec3(0, 0);
        this.hasTarget = false;
        this.clampTarget = false;
        this.target = new Vec3(0, 0);
        this.overloadLimit = 5000;
        this.prevFallSpeed = 0;
        this.fallSpeed = 0;
        this.smoothVel = new Vec3(0, 0);
        this.translation = new int[4];
        this.rotation = new int[3][3];
        this.cornerHit = false;
        this.steerAssist = false;
        this.driftMode = false;
        this.driftEnabled = false;
        this.boost = false;
        this.sliding = false;
        this.startPos = new Vec3();
        this.endPos = new Vec3();
        this.recovering = false;
        // -1 marks no arc in progress; update reads these only while recovering is true.
        this.recoverDuration = -1;
        this.recoverElapsed = -1;
        this.tmp = new Vec3();
        this.friction = new Vec3();
        this.probeSum = new Vec3();
        // Slots 0 to 8 hold the nine probe normals and slots 9 and 10 the diagonal band limits;
        // all are allocated below.
        this.probes = new Vec3[11];
        this.probePos = new Vec3();
        this.probeTarget = new Vec3();
        this.lastSample = new int[4];
        this.lastOffset = new int[4];
        this.stunned = false;
        this.recoverMode = false;
        this.flipped = false;
        this.halfWidth = 49152;
        this.gravity = 65536;
        this.pos.zero();
        this.prevPos.zero();
        this.vel.zero();
        this.slopeForce.zero();
        this.externalForce.zero();
        this.airborne = false;
        this.fallSpeed = 0;
        this.settled = true;
        this.inRange = true;
        this.onFlat = true;
        this.wasOverLimit = false;
        this.hasTarget = false;
        this.speedScale = 65536;
        this.lastStep = 0;
        this.surfaceType = 0;
        this.heightOffset = 0;
        this.recoverMode = false;
        for (int i = 0; i < 11; i++) {
            this.probes[i] = new Vec3();
        }
        // Per-axis diagonal probe offset sqrt(halfWidth²/2), so the point (halfDiag, halfDiag)
        // lies halfWidth from the centre, like the axis probes.
        this.halfDiag = FixedMath.sqrt(FixedMath.mul(this.halfWidth, this.halfWidth) / 2);
        this.probeWide = this.halfWidth + 16384;
        this.probeWideDiag = FixedMath.sqrt(FixedMath.mul(this.probeWide, this.probeWide) / 2);
        // Starts the rolling rotation at identity.
        resetMatrices();
        // Must follow the radius assignment; setSteerRadius repeats this.
        this.normScale = FixedMath.inv(FixedMath.mul(this.radius, this.radius));
        // Same maxClimb formula as setThrust; the 13000 matches the drag coefficient in
        // adjustSpeed's fall acceleration, so both must change together.
        int tmp = FixedMath.sqrt(FixedMath.scaleBy(393216, this.thrustLimit));
        this.maxClimb = -FixedMath.mul(this.thrustLimit, tmp);
        int adj = 65536 - FixedMath.inv(FixedMath.mul(13000, tmp) + 65536);
        this.maxClimb += FixedMath.mul(adj, this.maxClimb);
    }

    /**
     * Must precede placeAt, restartAt and update, which dereference both references.
     */
    public final void bind(RaceController race, GameScreen screen) {
        this.player = race;
        this.terrain = screen;
    }

    /**
     * Clears fall, stun, overload, target and recovery state but keeps pos, vel, slopeForce,
     * externalForce, flipped and stunned.
     */
    public final void reset() {
        this.fallSpeed = 0;
        this.lift = 0;
        this.impactAccum = 0;
        this.stunTimer = 0;
        this.stunStart = 0;
        this.lastStep = 0;
        this.heightOffset = 0;
        this.settled = true;
        this.wasOverLimit = false;
        this.inRange = true;
        this.onFlat = true;
        this.overheated = false;
        this.crashed = false;
        this.airborne = false;
        this.hasTarget = false;
        this.sliding = false;
        this.overloadTimer = 0;
        this.recoverMode = false;
        this.recovering = false;
    }

    /**
     * Puts the car in its resting state on the terrain surface at (x, y); velocity is left as it
     * was.
     */
    public final void restartAt(int x, int y) {
        reset();
        placeAt(x, y);
    }

    /**
     * Returns the same displayPos object on every call, so callers must copy it to keep a value. A
     * settled pos.z is ground + halfWidth, so subtracting halfWidth gives the surface height,
     * which heightOffset then shifts.
     */
    public final Vec3 getDisplayPos() {
        displayPos.copyFrom(this.pos);
        displayPos.z -= this.halfWidth;
        displayPos.z += this.heightOffset;
        return displayPos;
    }

    /**
     * With the default overloadLimit of 5000 this turns true after 5 s in total on type-10 cells
     * while settled, less what has drained elsewhere.
     */
    public final boolean isOverloaded() {
        return this.overloadTimer >= this.overloadLimit;
    }

    /**
     * stunStart keeps the full duration. A duration of zero or less ends any stun with no sound,
     * and update calls stopEffect only when a positive timer runs out.
     */
    public final void stun(int duration) {
        this.stunTimer = duration;
        this.stunStart = duration;
        if (duration > 0) {
            this.player.getHost().playSound(16);
        }
    }

    /**
     * Snaps the chassis centre to surface + halfWidth and refreshes surfaceNormal and onFlat; vel
     * and fallSpeed are untouched.
     */
    public final void placeAt(int x, int y) {
        int h = this.terrain.map.sampleHeight(x, y);
        this.terrain.map.computeNormal(x, y, this.surfaceNormal);
        this.settled = true;
        this.inRange = true;
        this.wasOverLimit = false;
        this.onFlat = this.surfaceNormal.x == 0 && this.surfaceNormal.y == 0;
        this.pos.set(x, y, h + this.halfWidth);
    }

    /**
     * vel.z stays zero; z becomes fallSpeed, where positive values move down.
     */
    public final void setVelocity(int x, int y, int z) {
        this.vel.set(x, y, 0);
        this.fallSpeed = z;
    }

    public final void setSlopeForce(Vec3 force) {
        this.slopeForce.copyFrom(force);
    }

    public final void setExternalForce(Vec3 force) {
        this.externalForce.copyFrom(force);
    }

    /**
     * targetDelta becomes the unit direction to the goal times speed. Example: a goal straight
     * along +x with speed 2.0 (131072) gives targetDelta (131072, 0). The car does not snap on
     * arrival because clampTarget is cleared.
     */
    public final void moveTo(int goalX, int goalY, int speed) {
        int dx = goalX - this.pos.x;
        int dy = goalY - this.pos.y;
        this.target.set(goalX, goalY, 0);
        setTargetDelta(dx, dy);
        this.targetDelta.normalize();
        this.targetDelta.scale(speed);
        this.targetSpeed = speed;
        this.hasTarget = true;
        this.clampTarget = false;
    }

    /**
     * halfRadius and normScale follow r, so the type-4 push and the lateral-friction projection
     * stay consistent.
     */
    public final void setSteerRadius(int r) {
        this.radius = r;
        this.halfRadius = r >> 1;
        this.normScale = FixedMath.inv(FixedMath.mul(this.radius, this.radius));
    }

    public final void setTargetDelta(int dx, int dy) {
        this.targetDelta.set(dx, dy, 0);
    }

    /**
     * Per-axis steering demand from the current velocity cur and the desired velocity dest. With
     * wallMode true (the default) or no target, it is dest − cur. Otherwise it is dest while cur
     * has not yet reached a nonzero dest in its direction, −cur when dest is zero (braking), and
     * else 0. Example with wallMode false: cur 2.0 and dest 3.0 give 196608, while cur 4.0 and
     * dest 3.0 give 0.
     */
    private int clampSlide(int cur, int dest) {
        if (!this.wallMode && (this.targetDelta.x != 0 || this.targetDelta.y != 0)) {
            if ((cur < dest && dest > 0) || (cur > dest && dest < 0)) {
                return dest;
            }
            if (dest == 0) {
                return -cur;
            }
            return 0;
        }
        return dest - cur;
    }

    /**
     * Recomputes maxClimb because it depends on thrustLimit.
     */
    public final void setThrust(int thrust) {
        this.thrustLimit = thrust;
        int tmp = FixedMath.sqrt(FixedMath.scaleBy(393216, this.thrustLimit));
        this.maxClimb = -FixedMath.mul(this.thrustLimit, tmp);
        int adj = 65536 - FixedMath.inv(FixedMath.mul(13000, tmp) + 65536);
        this.maxClimb += FixedMath.mul(adj, this.maxClimb);
    }

    public final void update(int dt) {
        // A zero dt would make fdt 0 and feed zero to the inverse below.
        if (dt == 0) {
            return;
        }
        // Frame time in seconds as 16.16: a dt of 16 ms gives (16 << 16) / 1000 = 1048.
        int fdt = (dt << 16) / 1000;
        // reciprocal of the frame time, used to cap per-frame velocity changes
        int dt16 = FixedMath.inv(fdt);
        // While the scripted arc plays, physics, probes and landing checks are all skipped. When
        // it ends, the car sits on startPos raised by halfWidth and is stunned for 1500 ms.
        if (this.recovering) {
            this.recoverElapsed += dt;
            if (this.recoverElapsed >= this.recoverDuration) {
                this.pos.copyFrom(this.startPos);
                this.pos.z += this.halfWidth;
                this.recovering = false;
                stun(1500);
                return;
            }
            // Height follows a ballistic arc, endPos.z + recoverPeak·t − thrustLimit·t²/2 with t
            // in seconds, while x and y blend from endPos toward startPos as blend grows.
            int t = (this.recoverElapsed << 16) / 1000;
            int yy = this.endPos.z + FixedMath.mul(this.recoverPeak, t);
            int jump = FixedMath.mul(this.thrustLimit, FixedMath.mul(t, t)) >> 1;
            this.pos.z = (yy - jump) + this.halfWidth;
            int blend = FixedMath.scaleBy(this.recoverElapsed, this.recoverDuration);
            this.pos.x = FixedMath.mul(blend, this.startPos.x) + FixedMath.mul(65536 - blend, this.endPos.x);
            this.pos.y = FixedMath.mul(blend, this.startPos.y) + FixedMath.mul(65536 - blend, this.endPos.y);
            return;
        }
        // Counts only while flipped and recoverMode are both set, which is a separate state from
        // the recovering arc flag.
        if (isRecovering()) {
            this.recoverTime += dt;
        }
        // Snapshot taken before adjustSpeed changes inRange this tick.
        this.canHop = this.inRange;
        if ((this.driftMode || this.driftEnabled)
                && (this.slopeForce.x != 0 || this.slopeForce.y != 0)) {
            this.steerPending = false;
        }
        // Stun countdown. stopEffect and the stage-4 event fire only on the tick the timer crosses
        // zero, because the block is skipped once the timer is no longer positive.
        if (this.stunTimer > 0) {
            this.stunTimer -= dt;
            if (this.stunTimer <= 0) {
                this.player.getHost().stopEffect();
            }
            if (this.player.getStage() == 4 && this.player.isLeadFlagSet(0) && this.stunTimer <= 0) {
                this.player.enqueueEvent(14);
            }
        }
        // Sound 14 plays only when the car enters a type-2 cell, not while it stays on one.
        int ct = this.terrain.map.cellType(this.pos.x, this.pos.y);
        if (ct == 2 && this.surfaceType != 2) {
            this.player.getHost().playSound(14);
        }
        this.surfaceType = ct;
        // Target-driven steering: slopeForce gets the clampSlide direction at length radius,
        // whatever the size of the gap.
        if (this.forceStop || this.hasTarget) {
            this.slopeForce.zero();
            this.slopeForce.x = clampSlide(this.vel.x, this.targetDelta.x);
            this.slopeForce.y = clampSlide(this.vel.y, this.targetDelta.y);
            this.slopeForce.normalize();
            this.slopeForce.scale(this.radius);
        }
        // Steering applies on a reachable non-type-2 surface, or at any time while stunned or
        // recovering. stunTimer > 0 and recovery each halve it (1 << 15), so both together leave a
        // quarter.
        if ((this.inRange && this.surfaceType != 2) || this.stunned
                || (this.flipped && this.recoverMode)) {
            this.accum.copyFrom(this.slopeForce);
            if (this.stunTimer > 0) {
                this.accum.scale(1 << 15);
            }
            if (this.flipped && this.recoverMode) {
                this.accum.scale(1 << 15);
            }
            // Type 12 reverses steering. Type 4 adds a push along the current direction of travel:
            // 81250 while steering, or 562500 with no steering, at the default radii. Types 13 to
            // 16 add a fixed 6.0 push along +y, −y, +x or −x.
            if (this.surfaceType == 12) {
                this.accum.x = -this.accum.x;
                this.accum.y = -this.accum.y;
            } else if (this.surfaceType == 4) {
                this.tmp.copyFrom(this.vel);
                this.tmp.normalize();
                int push = this.halfRadius >> 2;
                if (this.accum.x == 0 && this.accum.y == 0) {
                    push = (this.radius * 3) >> 2;
                }
                this.tmp.scale(push);
                this.accum.add(this.tmp);
            } else if (this.surfaceType >= 13 && this.surfaceType <= 16) {
                switch (this.surfaceType) {
                    case 13:
                        this.tmp.set(0, 393216, 0);
                        break;
                    case 14:
                        this.tmp.set(0, -393216, 0);
                        break;
                    case 15:
                        this.tmp.set(393216, 0, 0);
                        break;
                    case 16:
                        this.tmp.set(-393216, 0, 0);
                        break;
                    default:
                        break;
                }
                this.accum.add(this.tmp);
            }
        } else {
            this.accum.zero();
        }
        // Added even when steering was zeroed, so it acts in the air too.
        this.accum.add(this.externalForce);
        // Slope push: the horizontal part of the surface normal (z cleared) times steerCap; this
        // step also refreshes surfaceNormal. With driftEnabled, no pending input and a cell other
        // than type 2, the push is cancelled while slopeForce is zero and halved below speed 4.0
        // (262144).
        if (this.settled && !this.stunned) {
            this.terrain.map.computeNormal(this.pos.x, this.pos.y, this.tmp);
            this.surfaceNormal.copyFrom(this.tmp);
            this.tmp.z = 0;
            int delta = this.steerCap;
            if (this.driftEnabled && !this.steerPending && this.surfaceType != 2) {
                if (this.slopeForce.x == 0 && this.slopeForce.y == 0) {
                    delta = 0;
                } else if (this.vel.length() < 262144) {
                    delta >>= 1;
                }
            }
            this.accum.addScaled(this.tmp, delta);
        }
        // Overload builds only on a type-10 cell while settled and not stunned; otherwise it
        // drains at eight times dt, clamped at zero.
        if (this.settled && !this.stunned && this.surfaceType == 10) {
            this.overloadTimer += dt;
        } else if (this.overloadTimer > 0 && (this.overloadTimer -= dt << 3) < 0) {
            this.overloadTimer = 0;
        }
        // Base friction comes from the cell. Stunned (2 × slipBias), recovering (8 ×) and
        // off-ground cases override it with uniform slipBias values.
        this.friction.copyFrom(this.terrain.map.cellOffset(this.pos.x, this.pos.y));
        if (this.stunned) {
            this.friction.set(this.slipBias << 1, this.slipBias << 1, 0);
        } else if (this.flipped && this.recoverMode) {
            this.friction.set(this.slipBias << 3, this.slipBias << 3, 0);
        } else if ((!this.settled && this.surfaceType != 2) || !this.inRange) {
            this.friction.set(this.slipBias, this.slipBias, 0);
        }
        // Friction grows by 1 + 2 × the overload fraction. Example: 2500 of 5000 ms gives (2500 <<
        // 16) / 5000 = 32768, doubled to 65536, plus 65536 = 131072, so friction doubles.
        if (this.overloadTimer > 0) {
            int factor = (((this.overloadTimer << 16) / this.overloadLimit) << 1) + 65536;
            this.friction.scale(factor);
        }
        // maxv is the drag size below which the stop-snap runs. Airborne or idle drift multiplies
        // friction by 5 and raises maxv to 500000, and idle grounded driving doubles friction.
        int maxv = 100000;
        if (this.airborne || (this.driftMode && !this.steerPending && this.inRange
                && this.slopeForce.x == 0 && this.slopeForce.y == 0)) {
            this.friction.scale(327680);
            maxv = 500000;
        } else if (this.inRange && this.slopeForce.x == 0 && this.slopeForce.y == 0) {
            this.friction.scale(131072);
        }
        // friction: velocity multiplied component-wise by the friction factors
        this.tmp.copyFrom(this.vel);
        // tmp is reused as the drag vector; with negative friction factors it points against the
        // motion.
        Vec3 drag = this.tmp;
        Vec3 of = this.friction;
        drag.x = FixedMath.mul(drag.x, of.x);
        drag.y = FixedMath.mul(drag.y, of.y);
        drag.z = FixedMath.mul(drag.z, of.z);
        // dot is vel projected on the perpendicular (sfy, −sfx) of slopeForce and divided by its
        // length squared through normScale, which matches when slopeForce has length radius, as
        // target steering gives. The sideways velocity (vx, vy) then takes friction, doubled in
        // drift with no input, so the car follows its steering direction.
        if (this.slopeForce.x != 0 || this.slopeForce.y != 0) {
            // lateral velocity relative to the steering direction gets extra friction
            int dot = (FixedMath.mul(this.vel.x, this.slopeForce.y)
                           + FixedMath.mul(this.vel.y, -this.slopeForce.x));
            int prod = FixedMath.mul(dot, this.normScale);
            int vx = FixedMath.mul(this.slopeForce.y, prod);
            int vy = FixedMath.mul(-this.slopeForce.x, prod);
            int fx = FixedMath.mul(vx, this.friction.x);
            int fy = FixedMath.mul(vy, this.friction.y);
            if (this.driftMode && !this.steerPending && this.inRange) {
                fx <<= 1;
                fy <<= 1;
            }
            this.tmp.x += fx;
            this.tmp.y += fy;
        }
        // Stop-snap per axis: when drag is weak and this axis has no steering, drag becomes
        // −vel/fdt, the acceleration that cancels vel exactly this tick, limited to ±maxv.
        if (Math.abs(this.tmp.x) < maxv && this.friction.x != 0 && this.slopeForce.x == 0) {
            int rx = FixedMath.mul(this.vel.x, dt16);
            if (Math.abs(rx) < maxv) {
                this.tmp.x = -rx;
            } else if (this.vel.x < 0) {
                this.tmp.x = maxv;
            } else {
                this.tmp.x = -maxv;
            }
        }
        // Same stop-snap for y.
        if (Math.abs(this.tmp.y) < maxv && this.friction.y != 0 && this.slopeForce.y == 0) {
            int ry = FixedMath.mul(this.vel.y, dt16);
            if (Math.abs(ry) < maxv) {
                this.tmp.y = -ry;
            } else if (this.vel.y < 0) {
                this.tmp.y = maxv;
            } else {
                this.tmp.y = -maxv;
            }
        }
        // speedScale scales only the drag, not steering or slope push.
        if (this.speedScale != 65536) {
            this.tmp.scale(this.speedScale);
        }
        // Caps drag at vel/fdt per axis, so friction can stop the car but never reverse it within
        // one tick.
        int tx = FixedMath.mul(this.vel.x, dt16);
        int ty = FixedMath.mul(this.vel.y, dt16);
        if (Math.abs(this.tmp.x) > Math.abs(tx)) {
            this.tmp.x = -tx;
        }
        if (Math.abs(this.tmp.y) > Math.abs(ty)) {
            this.tmp.y = -ty;
        }
        // Semi-implicit Euler: velocity is updated first and the new velocity moves the position.
        this.accum.add(this.tmp);
        this.vel.addScaled(this.accum, fdt);
        this.accum.zero();
        // prevPos is the pre-step position that every probe and any rollback compare against.
        this.prevPos.copyFrom(this.pos);
        this.pos.addScaled(this.vel, fdt);
        // With clampTarget, crossing the target coordinate on an axis in either direction snaps
        // pos to it.
        if (this.hasTarget) {
            if (this.clampTarget
                    && ((this.prevPos.x <= this.target.x && this.pos.x > this.target.x)
                            || (this.prevPos.x >= this.target.x && this.pos.x < this.target.x))) {
                this.pos.x = this.target.x;
            }
            if (this.clampTarget
                    && ((this.prevPos.y <= this.target.y && this.pos.y > this.target.y)
                            || (this.prevPos.y >= this.target.y && this.pos.y < this.target.y))) {
                this.pos.y = this.target.y;
            }
            // Arrival needs both coordinates to match exactly, so without clampTarget it happens
            // only if integration lands on the target; otherwise targetDelta is re-aimed at
            // targetSpeed.
            if (this.pos.x == this.target.x && this.pos.y == this.target.y) {
                setTargetDelta(0, 0);
                if (this.clampTarget) {
                    this.vel.zero();
                    this.slopeForce.zero();
                }
            } else {
                this.targetDelta.x = this.target.x - this.pos.x;
                this.targetDelta.y = this.target.y - this.pos.y;
                this.targetDelta.normalize();
                this.targetDelta.scale(this.targetSpeed);
            }
        }
        // adjustSpeed then moves z and sets settled and inRange for this step.
        this.prevFallSpeed = this.fallSpeed;
        adjustSpeed(fdt, dt16);
        // Probes widen to probeWide when the previous cell is more than 4.0 (262144) below the
        // chassis centre or has a height at or below zero.
        int hw = this.halfWidth;
        int hd = this.halfDiag;
        int cellH = this.terrain.map.sampleHeight(this.prevPos.x, this.prevPos.y);
        if (cellH < this.prevPos.z - 262144 || cellH <= 0) {
            hw = this.probeWide;
            hd = this.probeWideDiag;
        }
        // probeBlocked is the left operand of each ||, so every probe runs and refreshes its slot
        // every tick; swapping the operands would short-circuit and leave stale normals in probes.
        boolean centerBlocked = probeBlocked(0, 0, this.probes[0]);
        boolean hit = false;
        if (probeBlocked(hw, 0, this.probes[1]) || centerBlocked) {
            hit = true;
        }
        int anyHit = hit ? 1 : 0;
        if (probeBlocked(-hw, 0, this.probes[2]) || anyHit != 0) {
            anyHit = 1;
        }
        if (probeBlocked(0, hw, this.probes[3]) || anyHit != 0) {
            anyHit = 1;
        }
        if (probeBlocked(0, -hw, this.probes[4]) || anyHit != 0) {
            anyHit = 1;
        }
        if (probeBlocked(hd, hd, this.probes[5]) || anyHit != 0) {
            anyHit = 1;
        }
        if (probeBlocked(-hd, hd, this.probes[6]) || anyHit != 0) {
            anyHit = 1;
        }
        if (probeBlocked(hd, -hd, this.probes[7]) || anyHit != 0) {
            anyHit = 1;
        }
        if (probeBlocked(-hd, -hd, this.probes[8]) || anyHit != 0) {
            anyHit = 1;
        }
        // Diagonal band: x − y must stay within ±slopeLimit. Outside it, slot 9 or 10 holds an
        // inward diagonal of length about 1.0, since 2·46341² ≈ 2^32 = 65536².
        if (this.pos.x - this.pos.y <= this.slopeLimit) {
            this.probes[9].zero();
        } else {
            anyHit = 1;
            this.probes[9].x = -46341;
            this.probes[9].y = 46341;
            this.probes[9].z = 0;
        }
        if (this.pos.x - this.pos.y >= -this.slopeLimit) {
            this.probes[10].zero();
        } else {
            anyHit = 1;
            this.probes[10].x = 46341;
            this.probes[10].y = -46341;
            this.probes[10].z = 0;
        }
        // The unit sum of the normals is compared with the direction of travel. dot > 0 means
        // moving away, so the step is kept and speed raised to at least 4.0. dot ≤ 0.5, with 0
        // treated as 0.5, bends the direction by 2·|dot|·normal and halves the speed (0.375 when
        // stunned), to at least 1.0. A car at rest is pushed out along the normal at 2.0.
        if (anyHit != 0) {
            this.probeSum.zero();
            for (int i = 0; i < 11; i++) {
                this.probeSum.add(this.probes[i]);
            }
            this.probeSum.normalize();
            int scale = 131072;
            // when moving into the obstacle, the step is undone and redone with the deflected velocity
            boolean rollback = true;
            if (this.vel.length() > 0) {
                scale = this.vel.length();
                this.vel.normalize();
                int dot = FixedMath.mul(this.probeSum.x, this.vel.x)
                        + FixedMath.mul(this.probeSum.y, this.vel.y)
                        + FixedMath.mul(this.probeSum.z, this.vel.z);
                if (dot > 0) {
                    rollback = false;
                    if (scale < 262144) {
                        scale = 262144;
                    }
                } else if (dot == 0) {
                    dot = 32768;
                }
                if (scale < 65536) {
                    scale = 65536;
                }
                if (dot <= 32768) {
                    this.probeSum.scale(Math.abs(dot));
                    this.vel.addScaled(this.probeSum, 131072);
                    this.vel.normalize();
                    int clamp = 32768;
                    if (this.stunned) {
                        clamp = 24576;
                    }
                    scale = FixedMath.mul(scale, clamp);
                    if (scale < 65536) {
                        scale = 65536;
                    }
                }
            } else {
                this.vel.copyFrom(this.probeSum);
            }
            this.vel.scale(scale);
            // Rollback restores the pre-step position and fall speed and reruns the vertical step;
            // vel keeps its new deflected value for the next tick.
            if (rollback) {
                this.pos.copyFrom(this.prevPos);
                this.fallSpeed = this.prevFallSpeed;
                adjustSpeed(fdt, dt16);
            }
        }
        this.smoothVel.addScaled(this.vel, fdt);
        // Height dropped this step is summed while not recovering and judged when the car next
        // settles.
        if (this.lift > 0 && (!this.recoverMode || !this.flipped)) {
            this.impactAccum += this.lift;
        }
        int ground = this.terrain.map.sampleHeight(this.pos.x, this.pos.y);
        // A landing after leaving range, on positive ground: above heatCap (4.5) it overheats
        // unless recoverMode or flipped is set; otherwise above fatigueStart (2.0) it stuns for
        // 500 + (drop − 2.0)/100 ms, with the drop capped at heatCap. Example: a drop of 196608
        // gives 500 + 65536/100 = 1155 ms, and the cap gives at most 2138 ms.
        if (this.settled && this.wasOverLimit && ground > 0) {
            if (this.impactAccum > this.heatCap && !this.recoverMode && !this.flipped) {
                this.overheated = true;
            } else if (this.impactAccum > this.fatigueStart) {
                int over = this.impactAccum;
                if (over > this.heatCap) {
                    over = this.heatCap;
                }
                this.stunStart = 500 + ((over - this.fatigueStart) / 100);
                this.stunTimer = this.stunStart;
                this.player.getHost().playSound(16);
            }
        }
        // A drop above 10.0 (655360) over ground at or below zero sets crashed; only reset clears
        // it.
        if (this.impactAccum > 655360 && ground <= 0 && (!this.recoverMode || !this.flipped)) {
            this.crashed = true;
        }
        // A settle ends the fall. A landing during recovery clears flipped and recoverMode and
        // asks for a retry when the pending mode is 2; the drop accumulator then resets.
        if (this.settled) {
            if (this.wasOverLimit && this.flipped && this.recoverMode) {
                this.flipped = false;
                this.recoverMode = false;
                if (this.player.getPendingMode() == 2) {
                    this.player.retry();
                }
            }
            this.recoverMode = false;
            this.wasOverLimit = false;
            this.impactAccum = 0;
        }
        // Flipped, having left range, not yet recovering and more than fatigueStart above the
        // terrain: the car enters recoverMode and requests a rewind, and recoverMode keeps this
        // from repeating.
        if (this.wasOverLimit && this.flipped && !this.recoverMode
                && (this.pos.z - this.terrain.map.sampleHeight(this.pos.x, this.pos.y)) > this.fatigueStart) {
            this.recoverMode = true;
            this.player.rewind();
        }
        // Rebuilt each tick: type-5 and type-6 cells raise it by a quarter of the fractional x or
        // y (up to about 0.25), stun adds 0.5, and overload lowers it by 2·halfWidth times the
        // overload fraction.
        this.heightOffset = 0;
        if (this.settled) {
            this.terrain.map.computeNormal(this.pos.x, this.pos.y, this.surfaceNormal);
            this.onFlat = this.surfaceNormal.x == 0 && this.surfaceNormal.y == 0;
            if (this.terrain.map.cellType(this.pos.x, this.pos.y) == 5) {
                this.heightOffset += (this.pos.x & 65535) >> 2;
            }
            if (this.terrain.map.cellType(this.pos.x, this.pos.y) == 6) {
                this.heightOffset += (this.pos.y & 65535) >> 2;
            }
        }
        if (this.stunned) {
            this.heightOffset += 32768;
        }
        if (this.overloadTimer > 0) {
            int frac = (this.overloadTimer << 16) / this.overloadLimit;
            this.heightOffset -= FixedMath.mul(this.halfWidth << 1, frac);
        }
        // In stage 4, a rise that is speeding up (fallSpeed negative and falling) over a cell
        // whose sampled height exceeds heightAt sets controller flag 0.
        if (this.player.getStage() == 4 && this.prevFallSpeed > this.fallSpeed
                && this.fallSpeed < 0
                && this.terrain.map.sampleHeight(this.pos.x, this.pos.y)
                    > this.terrain.map.heightAt(this.pos.x, this.pos.y)) {
            this.player.setStateFlag(0, true);
        }
    }

    private void adjustSpeed(int dt, int dt16) {
        // groundH is the resting centre height; gap > 0 means the centre is below it.
        int groundH = this.terrain.map.sampleHeight(this.pos.x, this.pos.y) + this.halfWidth;
        int gap = groundH - this.pos.z;
        int prevFall = this.fallSpeed;
        // Above rest or rising: fall speed grows by thrustLimit minus the drag fallSpeed·13000,
        // the stun and recovery caps apply, and z then moves and is clamped to the resting height.
        if (gap < 0 || this.fallSpeed < 0) {
            int accel = this.thrustLimit - FixedMath.mul(this.fallSpeed, 13000);
            this.fallSpeed += FixedMath.mul(accel, dt);
            if (this.stunned && this.fallSpeed > 0) {
                this.fallSpeed = 0;
            }
            // Recovery caps fall speed at 25.0 (1638400), or at 2.0 when flipped.
            if (this.recoverMode) {
                if (this.flipped && this.fallSpeed > 131072) {
                    this.fallSpeed = 131072;
                }
                if (this.fallSpeed > 1638400) {
                    this.fallSpeed = 1638400;
                }
            }
            int nz = this.pos.z - FixedMath.mul(this.fallSpeed, dt);
            this.settled = false;
            // Landing clamps z to the resting height; a positive fall speed from before the step
            // is kept, and a non-positive one becomes 0.
            if (nz < groundH) {
                nz = groundH;
                this.settled = true;
                if (prevFall > 0) {
                    this.fallSpeed = prevFall;
                } else {
                    this.fallSpeed = 0;
                }
            }
            this.pos.z = nz;
            // In range means the centre is less than halfWidth above rest.
            this.inRange = this.pos.z - groundH >= this.halfWidth ? false : true;
        } else {
            // At or below rest with no upward speed: snap up to the resting height.
            this.pos.z = groundH;
            this.fallSpeed = 0;
            this.settled = true;
            this.inRange = true;
        }
        if (!this.inRange) {
            this.wasOverLimit = true;
        }
        // maxFall is −gap/fdt, the upward speed that closes the gap this tick. Values above
        // −halfWidth/8, including any positive value when the centre is above rest, become 0;
        // values below −halfWidth/4 double; the result is floored at −800000.
        int maxFall = -FixedMath.mul(gap, dt16);
        if (maxFall > (-(this.halfWidth >> 3))) {
            maxFall = 0;
        } else if (maxFall < (-(this.halfWidth >> 2))) {
            maxFall <<= 1;
        }
        if (maxFall < -800000) {
            maxFall = -800000;
        }
        // Stepping onto a cell at least 1.0 higher (sampleHeight − heightAt), after rising at
        // least 1.0 this step, makes the upward speed at least as fast as maxClimb.
        if (this.prevFallSpeed > maxFall && maxFall < 0) {
            int h2 = this.terrain.map.sampleHeight(this.pos.x, this.pos.y)
                    - this.terrain.map.heightAt(this.pos.x, this.pos.y);
            int dz = this.pos.z - this.prevPos.z;
            if (h2 >= 65536 && dz >= 65536 && maxFall > this.maxClimb) {
                maxFall = this.maxClimb;
            }
        }
        // Only while below rest: fallSpeed is lowered to maxFall, so the next tick lifts the car.
        if (gap > 0 && this.fallSpeed > maxFall) {
            this.fallSpeed = maxFall;
        }
        // On a rollback rerun this is recomputed from the restored position.
        this.lift = this.prevPos.z - this.pos.z;
    }

    public final void setSlopeLimit(int limit) {
        // Stored reduced by halfWidth/2 and added back by getSlopeLimit, so set and get return the
        // same value.
        this.slopeLimit = limit - (this.halfWidth >> 1);
    }

    public final int getSlopeLimit() {
        return this.slopeLimit + (this.halfWidth >> 1);
    }

    private boolean crossesBlock(int px, int py, int cx, int cy, int zMax, boolean skipCorner) {
        // For each axis whose integer cell changes, the height just inside the edge being left (a)
        // is compared with the height just inside the edge being entered (b); moving +x from 1.5
        // to 2.5 gives a = 0x1FFFF and b = 0x20000. The path is blocked when the rise exceeds
        // 10923 and zMax + 10923 is below the new height. Only these two edge samples are read, so
        // callers split long moves.
        boolean blocked = false;
        if ((px >> 16) != (cx >> 16)) {
            int a = px & -65536;
            int b = cx & -65536;
            if (cx > px) {
                a += 65535;
            } else {
                b += 65535;
            }
            int h1 = this.terrain.map.sampleHeightAdjusted(a, py, true, true);
            int h2 = this.terrain.map.sampleHeightAdjusted(b, py, true, false);
            // skipCorner on a slow axis (below 8.0) replaces the far height with clampedHeight
            // relative to h1.
            if (skipCorner && Math.abs(this.vel.x) < 524288) {
                h2 = this.terrain.map.clampedHeight(b, py, h1);
            }
            int dh = h2 - h1;
            if (dh > 10923 && zMax + 10923 < h2) {
                blocked = true;
            }
        }
        // The y crossing samples at the start x, px.
        if ((py >> 16) != (cy >> 16)) {
            int a = py & -65536;
            int b = cy & -65536;
            if (cy > py) {
                a += 65535;
            } else {
                b += 65535;
            }
            int h1 = this.terrain.map.sampleHeightAdjusted(px, a, true, true);
            int h2 = this.terrain.map.sampleHeightAdjusted(px, b, true, false);
            if (skipCorner && Math.abs(this.vel.y) < 524288) {
                h2 = this.terrain.map.clampedHeight(px, b, h1);
            }
            int dh = h2 - h1;
            if (dh > 10923 && zMax + 10923 < h2) {
                blocked = true;
            }
        }
        return blocked;
    }

    /**
     * Tests the chassis path at offset (dx,dy) against the terrain and returns whether
     * it is blocked. Outputs a collision normal into {@code out}.
     */
    private boolean probeBlocked(int dx, int dy, Vec3 out) {
        boolean blocked = false;
        boolean skipCorner = false;
        // h1 is the height at the offset point now, h2 the height at the same offset from prevPos.
        int h1 = this.terrain.map.sampleHeightAdjusted(this.pos.x + dx, this.pos.y + dy, true, false);
        int h2 = this.terrain.map.sampleHeightAdjusted(this.prevPos.x + dx, this.prevPos.y + dy, true, true);
        // The boost hop applies only to the centre probe, when the car was in range at the start
        // of the tick, off type 2 and not stunned. It sets skipCorner and, below speed 4.0,
        // replaces h1 with clampedHeight relative to h2.
        if (this.boost && this.canHop && dx == 0 && dy == 0
                && this.surfaceType != 2 && !this.stunned) {
            skipCorner = true;
            if (this.vel.length() < 262144) {
                h1 = this.terrain.map.clampedHeight(this.pos.x + dx, this.pos.y + dy, h2);
            }
        }
        this.probePos.x = this.pos.x + dx;
        this.probePos.y = this.pos.y + dy;
        this.probePos.z = this.pos.z;
        Vec3 prev = this.probeTarget;
        prev.x = this.prevPos.x + dx;
        prev.y = this.prevPos.y + dy;
        prev.z = this.prevPos.z;
        // Height-based collision
        int hbias = this.halfWidth;
        // Out of range, a rise of more than halfWidth/4 that also comes within halfWidth/4 of the
        // previous centre height blocks.
        if (!this.inRange && h1 > prev.z - (hbias >> 2) && h1 > h2 + (hbias >> 2)) {
            blocked = true;
        }
        // In any state, terrain above the previous centre height that rose by more than halfWidth
        // blocks.
        if (h1 > prev.z && h1 > h2 + hbias) {
            blocked = true;
        }
        // Block-crossing test
        if ((this.inRange || skipCorner) && !blocked) {
            int zMax = this.prevPos.z - hbias;
            if (dx != 0 || dy != 0) {
                zMax += hbias >> 2;
            }
            // Paths over more than one cell on an axis are split at the midpoint, because
            // crossesBlock reads only the cells at each end; the second half uses the average z.
            if (Math.abs((prev.x >> 16) - (this.probePos.x >> 16)) > 1
                    || Math.abs((prev.y >> 16) - (this.probePos.y >> 16)) > 1) {
                int mx = (prev.x + this.probePos.x) >> 1;
                int my = (prev.y + this.probePos.y) >> 1;
                blocked = blocked || crossesBlock(prev.x, prev.y, mx, my, zMax, skipCorner);
                if (!blocked) {
                    int zm = ((prev.z + this.probePos.z) >> 1) - hbias;
                    blocked = blocked || crossesBlock(mx, my, this.probePos.x, this.probePos.y, zm, skipCorner);
                }
            } else {
                blocked = blocked || crossesBlock(prev.x, prev.y, this.probePos.x, this.probePos.y, zMax, skipCorner);
            }
        }
        // Crossing from the centre to the offset point
        if (!blocked && (dx != 0 || dy != 0)) {
            int zMax = this.prevPos.z - hbias + (hbias >> 2);
            blocked = blocked || crossesBlock(this.pos.x, this.pos.y, this.probePos.x, this.probePos.y, zMax, skipCorner);
        }
        if (blocked) {
            if (out != null) {
                // The centre normal points back along the step (prevPos − pos); an offset normal
                // points from the offset back toward the centre. Both have z = 0.
                if (dx == 0 && dy == 0) {
                    out.x = this.prevPos.x - this.pos.x;
                    out.y = this.prevPos.y - this.pos.y;
                } else {
                    out.x = -dx;
                    out.y = -dy;
                }
                out.z = 0;
                out.normalize();
            }
            return true;
        }
        if (out != null) {
            out.zero();
        }
        return false;
    }

    public final void resetMatrices() {
        // Identity rotation and translation (0, 0, 0, 1) in 16.16.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                if (r == c) {
                    this.rotation[r][c] = 65536;
                } else {
                    this.rotation[r][c] = 0;
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            this.translation[i] = 0;
        }
        this.translation[3] = 65536;
    }

    public final void updateMatrices() {
        // roll the ball by the distance travelled since the last call (radius halfWidth)
        int ax = FixedMath.scaleBy(this.smoothVel.y, this.halfWidth);
        int ay = FixedMath.scaleBy(this.smoothVel.x, this.halfWidth);
        this.smoothVel.zero();
        if (ax == 0 && ay == 0) {
            return;
        }
        // Each column is rotated first about x by ax (the y-z plane), then about y by ay (the x-z
        // plane).
        int sx = FixedMath.sin(ax);
        int cx = FixedMath.cos(ax);
        int sy = FixedMath.sin(ay);
        int cy = FixedMath.cos(ay);
        for (int c = 0; c < 3; c++) {
            int x = this.rotation[0][c];
            int y = this.rotation[1][c];
            int z = this.rotation[2][c];
            int t = FixedMath.mul(z, cx) - FixedMath.mul(y, sx);
            y = FixedMath.mul(y, cx) + FixedMath.mul(z, sx);
            z = FixedMath.mul(t, cy) - FixedMath.mul(x, sy);
            x = FixedMath.mul(x, cy) + FixedMath.mul(t, sy);
            // keep the columns unit length against rounding
            int len = FixedMath.sqrt(FixedMath.mul(x, x) + FixedMath.mul(y, y) + FixedMath.mul(z, z));
            this.rotation[0][c] = FixedMath.scaleBy(x, len);
            this.rotation[1][c] = FixedMath.scaleBy(y, len);
            this.rotation[2][c] = FixedMath.scaleBy(z, len);
        }
    }

    final boolean overlapsBody(int rectX, int rectY, int rectW, int rectH) {
        // Axis-aligned square of side 2·halfWidth centred on pos, tested against the given
        // rectangle.
        return RaceController.overlaps(this.pos.x - this.halfWidth, this.pos.y - this.halfWidth, this.halfWidth << 1, this.halfWidth << 1, rectX, rectY, rectW, rectH);
    }

    public final boolean isRecovering() {
        // Flipped-car recovery state, separate from the recovering flag that drives the scripted
        // arc.
        return this.flipped && this.recoverMode;
    }
}
