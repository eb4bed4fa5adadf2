/*
 * Runs one map object as a timed state machine. start configures it from actionType: its sprite,
 * main state, flags and step size, plus an optional physics vehicle or route. update advances it,
 * and setSubState commits the previous move, sets a new timer and target point, and derives the
 * movement delta. Positions are 16.16 fixed point with one map cell per 1.0, so x >> 16 is a cell
 * column. Wandering agents step on the grid at random or along an actor's route and may engage the
 * player's car. Spawner states create further agents through the map, draw renders the current
 * sub-state animation, and scoreMove returns an influence value while flag 4 is set.
 */
package unnamed;

import java.io.IOException;

public final class UnitAgent {
    RaceController player;
    MapScene map;
    public byte actionType;
    public byte zone;
    public int variant;
    public int speed;
    public byte slot;
    private boolean hasMoveOptions;
    private boolean canAttack;
    /**
     * Main behaviour chosen by start. update handles 0 (inert), 1 (looping), 2 (spawner), 3
     * (walker that ends when it cannot step), 4 (updateState), 6 (launcher), 7 (vehicle) and 9
     * (timed cycle) itself; every other value, such as 5, falls through to the shared
     * wander-and-engage code.
     */
    byte state;
    /**
     * Length of one grid step in 16.16. setSubState and chooseDirection both add it to x or y, so
     * 32768 moves half a cell and 131072 two cells.
     */
    private int stepSize;
    byte phase;
    int extent;
    Vec3 position = new Vec3();
    Vec3 previousPosition = new Vec3();
    /**
     * Reference point scoreMove uses instead of position when useTarget is true; this class never
     * writes it.
     */
    Vec3 targetPosition = new Vec3();
    Vec3 nextPosition = new Vec3();
    /**
     * Move from position to nextPosition scaled by the inverse of duration, recomputed on every
     * setSubState.
     */
    Vec3 delta = new Vec3();
    private VehiclePhysics mover = null;
    /**
     * Current step, also used as the sprite animation index: 1 to 4 step +x, +y, -x, -y, 5 is
     * engaging, 6 and 7 follow an engagement, 9 is an ending phase, 10 a hidden wait, and -1 means
     * idle with no timer.
     */
    int subState;
    /**
     * delay starts equal to duration in setSubState; draw treats duration - delay as elapsed time
     * and scoreMove reads their ratio.
     */
    int delay;
    int duration;
    /**
     * Bit set of behaviour switches. 1 and 2 are one-shot requests consumed by update, 4 enables
     * scoreMove, 16 draws at the live position, 32 removes the object when sub-state 9 ends, 512
     * makes it fall to the ground, 1024 with variant 1 mirrors the sprite, 2048 makes shouldEngage
     * always true, 4096 allows big drops and 8192 hides the sprite.
     */
    private int flags;
    /**
     * True while following the route; cleared on engaging, so chooseDirection first walks back to
     * packedCell.
     */
    private boolean routeReady;
    int routeId;
    int routeIndex;
    private int cellX;
    private int cellY;
    /**
     * A cell with x in the low 16 bits and y in the high 16 bits, as returned by the route actor
     * and as stored on engaging.
     */
    private int packedCell;
    /**
     * Ring buffer of the last 20 per-update movements of the type 3 vehicle. distanceSum is their
     * running total, historyCount counts samples taken and historyIndex is the next slot to
     * overwrite.
     */
    private int[] distanceHistory = new int[20];
    private int distanceSum;
    private int historyCount;
    private int historyIndex;
    /**
     * While positive, blocks the type 3 vehicle from chasing; update counts it down by dt.
     */
    private int cooldown;
    private Sprite sprite;
    /**
     * Scratch list of untried directions for the random walk in chooseDirection.
     */
    private int[] directionOrder = new int[4];
    private Vec3 screenPosition = new Vec3();

    /**
     * Returns configuration and per-run counters to defaults. It leaves position, the route id and
     * index, sprite and routeReady untouched; start sets up the sprite and route afterwards.
     */
    final void reset() {
        stepSize = 65536; // 1.0 in 16.16 fixed point
        phase = 0;
        extent = 0;
        player = null;
        map = null;
        actionType = 0;
        zone = 0;
        speed = 0;
        variant = 0;
        slot = 0;
        canAttack = false;
        hasMoveOptions = false;
        state = 0;
        mover = null;
        subState = 0;
        delay = 0;
        duration = 0;
        flags = 0;
        distanceSum = 0;
        historyCount = 0;
        historyIndex = 0;
        cooldown = 0;
    }

    /**
     * Moves to the next route point, with wrapIndex keeping the index in range, and loads that
     * point's cell into cellX/cellY from the actor's pointX and pointY after routeAt has been
     * called for the new index.
     */
    private void updateRoute() {
        Actor actor = map.getActor(routeId);
        routeIndex = actor.wrapIndex(routeIndex + 1);
        actor.routeAt(routeIndex);
        cellX = actor.pointX;
        cellY = actor.pointY;
    }

    final void setFlag(int flag) {
        flags |= flag;
    }

    final void clearFlag(int flag) {
        flags &= ~flag;
    }

    final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Must run before update or draw, because both read player and map stored here. Each
     * actionType case selects a sprite pair, a main state and flags. After the switch, sprite
     * charges decide whether the agent can attack (animation 5) and move (animations 1 to 4), and
     * a routed agent is snapped onto its route.
     */
    public final void start(RaceController race, MapScene scene) throws IOException {
        player = race;
        map = scene;
        canAttack = false;
        hasMoveOptions = false;
        sprite = null;
        mover = null;
        switch (actionType) {
            case 2:
                // Sets state 1, which in update restarts sub-state 0 on every call.
                sprite = FixedMath.loadGauge(2317, -1, 2318, true);
                state = 1;
                break;
            case 3:
                sprite = FixedMath.loadGauge(2571, -1, 2572, true);
                state = 7;
                // Type 3 is a self-driving vehicle. Its VehiclePhysics copies grip, thrust and
                // overload limits from the race, and starts stopped at the agent's position.
                mover = new VehiclePhysics();
                mover.bind(player, player.getListener());
                mover.forceStop = true;
                mover.setTargetDelta(0, 0);
                mover.wallMode = false;
                mover.placeAt(position.x, position.y);
                mover.gravity = 49152;
                mover.steerCap = player.getGripLimit();
                mover.setSlopeLimit(map.getRowOffset() << 16);
                mover.setThrust(player.getThrustLimit());
                mover.overloadLimit = player.getOverloadLimit();
                // Level 0 gets the smaller steering radius, 750000 instead of 1000000.
                if (player.getLevel() == 0) {
                    mover.setSteerRadius(750000);
                } else {
                    mover.setSteerRadius(1000000);
                }
                mover.speedScale = 81920;
                mover.heatCap = 65536;
                // Flag 32 removes the vehicle once its overheat sub-state 9 ends, and flag 16
                // makes draw follow the live position.
                setFlag(32);
                setFlag(16);
                break;
            case 4:
                sprite = FixedMath.loadGauge(2313, -1, 2314, true);
                state = 5;
                break;
            case 5:
                sprite = FixedMath.loadGauge(2315, -1, 2316, true);
                state = 5;
                phase = 4;
                setFlag(64);
                break;
            case 6:
            case 7:
                if (actionType == 6) {
                    // The loaded gauge is not stored here, so these spawner types keep a null
                    // sprite: draw skips them and they never attack or wander. In update they
                    // spawn types 14 and 13.
                    FixedMath.loadGauge(2563, -1, 2564, true);
                } else if (actionType == 7) {
                    FixedMath.loadGauge(2561, -1, 2562, true);
                }

                subState = -1;
                state = 2;
                setFlag(8);
                break;
            case 8:
                sprite = FixedMath.loadGauge(2327, -1, 2560, true);
                state = 5;
                phase = 3;
                extent = 131072;
                setFlag(2048);
                break;
            case 9:
                sprite = FixedMath.loadGauge(2319, -1, 2320, true);
                subState = -1;
                state = 4;
                setFlag(8);
                setFlag(1024);

                if (variant == 1) {
                    phase = 1;
                } else {
                    phase = 2;
                }
                break;
            case 10:
                sprite = FixedMath.loadGauge(2321, -1, 2322, true);
                // Uses variant as the first timer length for these types.
                delay = duration = variant;
                state = 5;
                setFlag(2048);
                break;
            case 11:
                sprite = FixedMath.loadGauge(2323, -1, 2324, true);
                delay = duration = variant;
                state = 5;
                setFlag(2048);
                break;
            case 12:
                sprite = FixedMath.loadGauge(2325, -1, 2326, true);
                state = 6;
                setFlag(8);
                // speed doubles as a trigger in state 6: the launch happens once something sets it
                // to 1.
                speed = 0;
                break;
            case 13:
                sprite = FixedMath.loadGauge(2561, -1, 2562, true);
                state = 3;
                setFlag(4);
                setFlag(32);
                phase = 1;
                break;
            case 14:
                sprite = FixedMath.loadGauge(2563, -1, 2564, true);
                state = 3;
                setFlag(16);
                setFlag(32);
                setFlag(64);
                setFlag(128);
                stepSize = 131072;
                break;
            case 15:
                if (variant == 1) {
                    sprite = FixedMath.loadGauge(2567, -1, 2568, true);
                } else {
                    sprite = FixedMath.loadGauge(2565, -1, 2566, true);
                }
                state = 5;
                setFlag(128);
                // Shifts the start by a quarter cell (16384) on each axis and walks in half-cell
                // steps.
                position.x += 16384;
                position.y += 16384;
                stepSize = 32768;
                break;
            case 17:
                sprite = FixedMath.loadGauge(2569, -1, 2570, true);
                state = 9;
                setFlag(128);
                break;
            case 20:
                // The sprite pair depends on zone, e.g. zone 3 loads 2577 and 2588.
                sprite = FixedMath.loadGauge(2574 + zone, -1, 2585 + zone, true);
                state = 1;
                if (zone == 9) {
                    phase = 4;
                }
                break;
            case 21:
                FixedMath.loadGauge(2596, -1, 2597, true);
                subState = 0;
                state = 2;
                // The spawn interval comes from variant; in update the type 22 agents it spawns
                // also receive variant.
                delay = duration = variant;
                break;
            case 22:
                sprite = FixedMath.loadGauge(2596, -1, 2597, true);
                state = 3;
                setFlag(16);
                setFlag(32);
                setFlag(64);
                stepSize = 131072;
                setFlag(512);
                break;
            case 23:
                sprite = FixedMath.loadGauge(2598, -1, 2599, true);
                state = 5;
                setFlag(8);
                setFlag(1024);
                if (variant == 1) {
                    phase = 1;
                } else {
                    phase = 2;
                }
                setFlag(2048);
                break;
            case 24:
                sprite = FixedMath.loadGauge(2600, -1, 2601, true);
                state = 1;
                phase = 4;
                setFlag(128);
                break;
            case 25:

                FixedMath.loadGauge(2602, -1, 2603, true);
                subState = -1;
                state = 2;
                setFlag(8);
                break;
            case 26:
                sprite = FixedMath.loadGauge(2602, -1, 2603, true);
                state = 3;
                setFlag(16);
                setFlag(32);
                setFlag(64);
                setFlag(128);
                stepSize = 65536;
                break;
            case 27:
                sprite = FixedMath.loadGauge(2604, -1, 2605, true);
                state = 1;
                setFlag(1024);
                break;
            case 28:
                sprite = FixedMath.loadGauge(2315, -1, 2316, true);
                state = 5;
                setFlag(64);
                break;
            default:
                subState = -1;
                state = 0;
        }
        if (sprite != null) {
            if (sprite.getCharge(5) > 0) {
                canAttack = true;
            }
            if (sprite.getCharge(1) > 0 || sprite.getCharge(2) > 0 || sprite.getCharge(3) > 0 || sprite.getCharge(4) > 0) {
                hasMoveOptions = true;
            }
        }
        // A routed agent is moved onto the route point at routeIndex and keeps the sub-cell
        // fraction of its old position. With packedCell 0x00050003 and a position fraction of
        // 0x8000 on both axes, nextPosition becomes (3.5, 5.5), and z is taken from the map height
        // there.
        if (routeId != -1) {
            Actor actor = map.getActor(routeId);
            routeReady = true;
            routeIndex = actor.wrapIndex(routeIndex);
            packedCell = actor.routeAt(routeIndex);
            // Shifting left by 16 keeps only the low half (cell x) and moves it into the integer
            // part, while the mask keeps the old fraction.
            nextPosition.x = (packedCell << 16) | (position.x & 0xFFFF);
            nextPosition.y = (packedCell & 0xFFFF0000) | (position.y & 0xFFFF);
            position.set(nextPosition.x, nextPosition.y, map.heightAt(nextPosition.x, nextPosition.y));
            if (actionType == 3) {
                mover.placeAt(position.x, position.y);
                // Decrementing first makes updateRoute's +1 land on the same point, so the
                // vehicle's first waypoint is the cell it starts on; other types target the
                // following point.
                routeIndex--;
            }
            updateRoute();
        }
    }

    /**
     * Commits the pending move before anything else (position becomes nextPosition and
     * previousPosition matches it), so a step is finished even when interrupted. It then runs exit
     * actions for the old sub-state, sets the new timer and target, and derives delta.
     */
    final void setSubState(int subState) {
        position.copyFrom(nextPosition);
        previousPosition.copyFrom(position);
        nextPosition.copyFrom(position);
        // Leaving 5 ends the scoreMove effect of types 8 and 10. Leaving 9 with flag 32 removes
        // the object and returns before the new sub-state is stored.
        switch (this.subState) {
            case 5:
                if (actionType == 10) {
                    clearFlag(4);
                }
                if (actionType == 8) {
                    clearFlag(4);
                }
                break;
            case 9:
                if (hasFlag(32)) {
                    map.removeObject(this);
                    return;
                }
        }
        this.subState = subState;
        // -1 is idle: no timer and no target, so delay and delta keep their old values.
        if (this.subState == -1) {
            return;
        }
        int time;
        // The timer is the sprite animation length for the sub-state. Sub-state 10 uses variant
        // instead, and a missing sprite uses 50. Types 10 and 11 in sub-state 0 use speed, 1500
        // longer at level 0.
        if ((actionType != 10 && actionType != 11) || this.subState != 0) {
            if (this.subState == 10) {
                time = variant;
            } else if (sprite != null) {
                time = sprite.getCharge(this.subState);
            } else {
                time = 50;
            }
        } else {
            time = speed;
            if (player.getLevel() == 0) {
                time += 1500;
            }
        }
        // Type 8 also waits 2000 longer in sub-state 0 at level 0.
        if (actionType == 8 && this.subState == 0 && player.getLevel() == 0) {
            time += 2000;
        }
        duration = delay = time;
        switch (this.subState) {
            case 1:
                nextPosition.x += stepSize;
                break;
            case 2:
                nextPosition.y += stepSize;
                break;
            case 3:
                nextPosition.x -= stepSize;
                break;
            case 4:
                nextPosition.y -= stepSize;
                break;
            case 5:
                routeReady = false;
                // Stores the current cell so chooseDirection can lead the agent back here before
                // it rejoins its route. Shifts bind tighter than & and | here, so (3.5, 5.25)
                // packs to 0x00050003.
                packedCell = position.x >> 16 | position.y & ~0xffff;
                if (actionType == 4) {
                    // Type 4 jumps towards the car, using the map height at the car's x and y.
                    nextPosition.copyFrom(player.getCarPosition());
                    nextPosition.z = map.heightAt(nextPosition.x, nextPosition.y);
                }
                if (actionType == 8) {
                    setFlag(4);
                }
                if (actionType == 10) {
                    setFlag(4);
                }
                if (actionType == 11 && isBlocked()) {
                    // Type 11 pushes the car away from its cell when the car overlaps it.
                    player.moveTowards(position.x, position.y, 196608, -200000, false, false, 750);
                }
                break;
            case 7:
            case 6:
                if (actionType == 4) {
                    // snap to the centre of the current cell
                    nextPosition.x = nextPosition.x >> 16;
                    nextPosition.y = nextPosition.y >> 16;
                    nextPosition.x = (nextPosition.x << 16) + 32768;
                    nextPosition.y = (nextPosition.y << 16) + 32768;
                    setFlag(256);
                }
        }
        // Falling agents: below a ground sample of 1.0, speed starts at 12.0 and doubles on each
        // call. From z 40.0 over ground 0 this gives 28.0, then 4.0, then a snap to 0 once the gap
        // is smaller than speed. A ground sample of 1.0 or more sets z directly.
        if (hasFlag(512)) {
            int groundHeight;
            if ((groundHeight = map.sampleHeight(nextPosition.x, nextPosition.y)) < 65536) {
                if (speed < 786432) {
                    speed = 786432;
                } else {
                    speed <<= 1;
                }
                if (groundHeight <= nextPosition.z && nextPosition.z - groundHeight >= speed) {
                    nextPosition.z -= speed;
                } else {
                    nextPosition.z = groundHeight;
                }
            } else {
                nextPosition.z = groundHeight;
            }
        }
        delta.copyFrom(nextPosition);
        delta.x -= position.x;
        delta.y -= position.y;
        delta.z -= position.z;
        // A zero duration leaves the scale at 0, so delta is zero rather than a division by zero.
        int invDuration = 0;
        if (duration != 0) {
            invDuration = FixedMath.inv(duration);
        }
        delta.scale(invDuration);
    }

    /**
     * True when the car, given its halfWidth, overlaps the whole cell the agent stands on; the
     * cell corner is found by clearing the 16 fraction bits.
     */
    final boolean isBlocked() {
        return RaceController.clampDistance(position.x >> 16 << 16, position.y >> 16 << 16, 65536, 65536, player.getCarX(), player.getCarY(), player.getCar().halfWidth);
    }

    /**
     * Returns 1 to 4 for the next grid step, or 0 when none applies. Callers treat 0 as staying
     * put, or in state 3 as ending the walk.
     */
    private int chooseDirection() {
        if (!hasMoveOptions) {
            return 0;
        }
        if (routeId != -1) {
            int currentX;
            int currentY;
            int targetX;
            int targetY;
            // The route target advances when the agent reaches the waypoint cell. While routeReady
            // is false the agent aims for packedCell instead; on reaching it, route following
            // resumes and the loop recomputes the target.
            while (true) {
                if (routeId == -1) {
                    return chooseDirection();
                }
                currentX = position.x >> 16;
                currentY = position.y >> 16;
                if (currentX == cellX && currentY == cellY) {
                    updateRoute();
                }
                targetX = cellX;
                targetY = cellY;
                if (routeReady) {
                    break;
                }
                targetX = packedCell & 0xffff;
                targetY = packedCell >> 16;
                if (currentX != targetX || currentY != targetY) {
                    break;
                }
                routeReady = true;
                clearFlag(256);
            }
            // Axes are tried in a fixed order, x before y. From cell (2,5) towards (4,3) the
            // result is 1 (+x), and only after x matches does y move.
            if (currentX < targetX) {
                return 1;
            }
            if (currentY < targetY) {
                return 2;
            }
            if (currentX > targetX) {
                return 3;
            }
            if (currentY > targetY) {
                return 4;
            }
            return 0;
        }
        for (int i = 0; i < 4; i++) {
            directionOrder[i] = i + 1;
        }
        // try the four directions in random order
        for (int remaining = 4; remaining > 0; remaining--) {
            int nextX = position.x;
            int nextY = position.y;
            int index = FixedMath.random(remaining);
            int direction = directionOrder[index];
            directionOrder[index] = directionOrder[remaining - 1];
            switch (direction) {
                case 1:
                    nextX += stepSize;
                    break;
                case 2:
                    nextY += stepSize;
                    break;
                case 3:
                    nextX -= stepSize;
                    break;
                case 4:
                    nextY -= stepSize;
                    break;
            }
            // Types 13 and 14 sample the height half a cell up or down from the step target.
            if (actionType == 13) {
                nextY -= 32768;
            } else if (actionType == 14) {
                nextY += 32768;
            }
            int height = position.z - map.heightAt(nextX, nextY);
            // A step is accepted only if the sprite has that direction's animation and the target
            // cell's tint matches zone (zone 0 accepts any). The height difference must also be
            // within 400; flag 4096 also allows a larger difference when the target is lower
            // (height > 0).
            if (sprite.getCharge(direction) > 0 && (zone == 0 || zone == map.cellTint(nextX, nextY))) {
                if (Math.abs(height) > 400) {
                    if (!hasFlag(4096) || height <= 0) {
                        continue;
                    }
                }
                return direction;
            }
        }
        return 0;
    }

    /**
     * Engaging requires attack animation 5, and for routed agents being on the route rather than
     * walking back. Otherwise the car must be idle with no time left, inside the agent's zone and
     * within 10.0 in 3D. For zone 0 the car's z must also differ by less than 400.
     */
    private boolean shouldEngage() {
        if (!canAttack || routeId != -1 && !routeReady) {
            return false;
        }
        if (hasFlag(2048)) {
            return true;
        }
        if (player.getTimeLeft() <= 0 && player.getState() == RaceController.STATE_IDLE) {
            int range = 655360;
            if (zone != 0 && zone != map.cellTint(player.getCarX(), player.getCarY())) {
                return false;
            }
            if (!FixedMath.withinRange3(position.x - player.getCarX(), position.y - player.getCarY(), position.z - player.getDisplayZ(), range)) {
                return false;
            }
            if (zone != 0) {
                return true;
            }
            if (Math.abs(player.getCarPosition().z - position.z) >= 400) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Advances the sub-state of agents in state 4.
     */
    final void updateState() {
        switch (subState) {
            case -1:
                setSubState(8);
                return;
            case 0:
                // Type 9 watches a two-cell stretch beside itself. moveTowards must return true,
                // and the car must lie in the variant 1 box (two cells along +x, half a cell along
                // -y) or in the other box (two cells along +y, half a cell along -x). The second
                // box is tested for any variant. A match aborts the car with reason 3.
                if (actionType == 9) {
                    int checkX = position.x;
                    int checkY = position.y;
                    if (variant == 1) {
                        checkX += 65536;
                    } else {
                        checkY += 65536;
                    }
                    if (player.moveTowards(checkX, checkY, 327680, 200000, false, true, 0) && (position.x <= player.getCarX()
                            && position.x + 131072 >= player.getCarX() && variant == 1 && position.y >= player.getCarY()
                            && position.y - 32768 <= player.getCarY() || position.y <= player.getCarY() && position.y + 131072 >= player.getCarY()
                            && position.x >= player.getCarX() && position.x - 32768 <= player.getCarX())) {
                        player.abort(3);
                        setFlag(32);
                    }
                    // On a reset request within 3.0, sub-state 9 starts with flag 32 set, so the
                    // case 9 branch below ends with setSubState(-1) removing the object.
                    if (player.getState() == RaceController.STATE_RESETREQ && FixedMath.withinRange2(position.x - player.getCarX(), position.y - player.getCarY(), 196608)) {
                        setFlag(32);
                        setSubState(9);
                    }
                    return;
                }
                if (actionType == 23) {
                    setSubState(5);
                    return;
                }
                break;
            case 5:
                setSubState(0);
                return;
            case 8:
                setSubState(0);
                if (actionType == 9) {
                    player.getHost().playSound(23);
                    return;
                }
                break;
            case 9:
                setSubState(-1);
                break;
        }
    }

    final void update(int dt) throws IOException {
        // Flags 2 and 1 are one-shot requests, cleared here and turned into sub-states 9 and 8
        // before any state logic runs.
        if (hasFlag(2)) {
            clearFlag(2);
            setSubState(9);
            return;
        }
        if (hasFlag(1)) {
            clearFlag(1);
            setSubState(8);
            return;
        }
        switch (state) {
            case 0:
                return;
            case 1:
                setSubState(0);
                return;
            case 2: {
                // The spawner restarts its timer from speed on each call and creates the paired
                // walker type at its own spot and zone: 6 gives 14, 7 gives 13, 21 gives 22 and 25
                // gives 26.
                subState = 0;
                delay = duration = speed;
                int spawnType = -1;
                switch (actionType) {
                    case 6:
                        spawnType = 14;
                        player.getHost().playSound(26);
                        break;
                    case 7:
                        spawnType = 13;
                        break;
                    case 21:
                        spawnType = 22;
                        break;
                    case 25:
                        spawnType = 26;
                        player.getHost().playSound(30);
                }
                int spawnVariant = 0;
                if (actionType == 21) {
                    spawnVariant = variant;
                }
                map.spawn((byte) spawnType, position.x, position.y, position.z, zone, spawnVariant, 0);
                return;
            }
            case 3: {
                // Type 22 speeds up by 4096 per call until its step reaches 2.0.
                if (actionType == 22 && stepSize < 131072) {
                    stepSize += 4096;
                }
                switch (subState) {
                    case 0:
                        setSubState(8);
                        return;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 8: {
                        int direction = chooseDirection();
                        // Type 22 ignores chooseDirection and moves -y for variant 1, otherwise
                        // -x. It ends (9) once z drops below 1.0.
                        if (actionType == 22) {
                            if (variant == 1) {
                                direction = 4;
                            } else {
                                direction = 3;
                            }
                            if (position.z < 65536) {
                                direction = 9;
                            }
                        }
                        // With no possible step the walker enters 9; from 9 the next call goes to
                        // -1, which removes it when flag 32 is set.
                        if (direction == 0) {
                            direction = 9;
                        }
                        setSubState(direction);
                        return;
                    }
                    case 9:
                        setSubState(-1);
                        break;
                }
                return;
            }
            case 4:
                updateState();
                return;
            case 6: {
                switch (subState) {
                    case 0:
                    case 5: {
                        // Once speed has been set to 1, the car is placed two cells above the
                        // launcher in y and sent on an arc towards the object position for zone.
                        // The arc peaks 12.0 above the higher of launcher and landing height.
                        if (speed == 1) {
                            setSubState(5);
                            Vec3 scratch = FixedMath.obtainVec();
                            Vec3 landing = map.getObjectPos(zone, scratch);
                            FixedMath.releaseVec(scratch);
                            player.getCar().placeAt(position.x, position.y - 131072);
                            int height = Math.max(landing.z, position.z) + 524288 + 262144 - position.z;
                            // launch the car on a ballistic arc towards the landing point
                            VehiclePhysics car = player.getCar();
                            car.startPos.set(landing.x, landing.y, landing.z);
                            car.endPos.copyFrom(car.pos);
                            // Rise and fall are measured from the peak to each end. Each time
                            // comes from sqrt of FixedMath.scaleBy(2h, thrustLimit). The sum is
                            // multiplied by 1000 with the 16 fraction bits dropped, so 1.5 (98304)
                            // becomes 1500.
                            int peak = Math.max(car.startPos.z, car.endPos.z) + height;
                            int rise = peak - car.endPos.z;
                            int fall = peak - car.startPos.z;
                            int riseTime = FixedMath.sqrt(FixedMath.scaleBy(rise << 1, car.thrustLimit));
                            int airTime = (riseTime + FixedMath.sqrt(FixedMath.scaleBy(fall << 1, car.thrustLimit))) * 1000 >> 16;
                            car.recovering = true;
                            car.recoverDuration = airTime;
                            car.recoverElapsed = 0;
                            car.recoverPeak = FixedMath.mul(car.thrustLimit, riseTime);
                            player.getCar().hasTarget = false;
                            player.getHost().playSound(24);
                            if (player.getStage() == 10) {
                                player.setStateFlag(0, true);
                            }
                            // Resetting speed to 0 makes the launch happen once per trigger.
                            map.releaseKeys(slot);
                            speed = 0;
                            return;
                        }
                        setSubState(0);
                        return;
                    }
                    default:
                        return;
                }
            }
            case 7: {
                // In 9, after an overheat, the vehicle waits until delay runs out; setSubState(-1)
                // then removes it, since start set flag 32.
                if (subState == 9) {
                    if (delay <= 0) {
                        setSubState(-1);
                    }
                    return;
                }
                if (cooldown > 0) {
                    cooldown -= dt;
                }
                // Chase only when the car is idle, the cooldown is over, and the car is in the
                // vehicle's nonzero zone within 8.0. A chase starting from patrol (sub-state 0)
                // clears the stuck history.
                if (player.getState() == RaceController.STATE_IDLE && cooldown <= 0 && zone != 0 && zone == map.cellTint(player.getCarX(), player.getCarY())
                        && FixedMath.withinRange3(position.x - player.getCarX(), position.y - player.getCarY(), position.z - player.getDisplayZ(), 524288)) {
                    if (subState == 0) {
                        distanceSum = 0;
                        historyCount = 0;
                        historyIndex = 0;
                    }
                    subState = 5;
                    mover.moveTo(player.getCarX(), player.getCarY(), 655360);
                } else {
                    // Without a target, or just after chasing, the vehicle heads for the current
                    // route cell's corner and the stuck history restarts.
                    if (!mover.hasTarget || subState == 5) {
                        mover.moveTo(cellX << 16, cellY << 16, 393216);
                        distanceSum = 0;
                        historyCount = 0;
                        historyIndex = 0;
                    }
                    // next waypoint when the target is reached or the mover is stuck
                    if (Math.abs(mover.pos.x - mover.target.x) <= 65536 && Math.abs(mover.pos.y - mover.target.y) <= 65536 || historyCount > 20 && distanceSum < 8192) {
                        updateRoute();
                        mover.moveTo(cellX << 16, cellY << 16, 393216);
                        distanceSum = 0;
                        historyCount = 0;
                        historyIndex = 0;
                    }
                    subState = 0;
                }
                mover.update(dt);
                // A crash, overheat or overload reports event 17, adds slot time and syncs all
                // positions with the mover. Only an overheat starts the timed exit; other failures
                // set -1 directly without setSubState and keep driving after mover.reset().
                if (mover.crashed || mover.overheated || mover.isOverloaded()) {
                    player.enqueueEvent(17);
                    player.addSlotTime(1000, 1);
                    position.copyFrom(mover.pos);
                    nextPosition.copyFrom(position);
                    previousPosition.copyFrom(position);
                    if (mover.overheated) {
                        setSubState(9);
                    } else {
                        subState = -1;
                    }
                    mover.reset();
                    return;
                }
                // Once the buffer is full, the oldest value is subtracted before it is
                // overwritten. The vehicle counts as stuck when more than 20 samples exist and the
                // last 20 moves total less than 0.125 (8192), which triggers a 2000 cooldown on
                // chasing.
                if (historyCount >= 20) {
                    distanceSum -= distanceHistory[historyIndex];
                }
                distanceHistory[historyIndex] = Math.abs((mover.pos.x) - (mover.prevPos.x)) + Math.abs((mover.pos.y) - (mover.prevPos.y));
                distanceSum += distanceHistory[historyIndex];
                historyCount++;
                historyIndex++;
                historyIndex %= 20;
                if (historyCount > 20 && distanceSum < 8192) {
                    cooldown = 2000;
                }
                if (player.getState() == RaceController.STATE_RESETREQ || player.getState() == RaceController.STATE_CRASHREQ) {
                    cooldown = 1000;
                }
                int reach = player.getCar().halfWidth + mover.halfWidth;
                if (player.getState() == RaceController.STATE_IDLE && FixedMath.withinRange3(position.x - player.getCarX(), position.y - player.getCarY(), position.z - player.getCarZ(), reach)) {
                    // push both vehicles apart
                    int dx = position.x - player.getCarX();
                    int dy = position.y - player.getCarY();
                    position.x = dx;
                    position.y = dy;
                    position.z = 0;
                    position.normalize();
                    int impulse = FixedMath.scaleBy(524288, mover.gravity);
                    mover.setVelocity(FixedMath.mul(position.x, impulse), FixedMath.mul(position.y, impulse), 0);
                    position.x = -position.x;
                    position.y = -position.y;
                    impulse = FixedMath.scaleBy(524288, player.getCar().gravity);
                    player.getCar().setVelocity(FixedMath.mul(position.x, impulse), FixedMath.mul(position.y, impulse), 0);
                    if (player.getStage() == 2) {
                        player.setStateFlag(4, false);
                    }
                }
                position.copyFrom(mover.pos);
                // Zero timers keep draw from animating by elapsed time; flag 16 makes it draw at
                // position.
                duration = 0;
                delay = 0;
                return;
            }
            case 9:
                // Type 17 cycles 0 or 8, then 9, then the hidden wait 10 lasting variant, then
                // back to 8.
                switch (subState) {
                    case 0:
                    case 8:
                        setSubState(0);
                        setFlag(128);
                        return;
                    case 9:
                        setSubState(10);
                        return;
                    case 10:
                        setSubState(8);
                        break;
                }
                return;
        }
        // Shared path for states not handled above, such as 5. Idle or walking agents switch to 5
        // when shouldEngage allows. Walking agents pause one time in ten, else pick a new step.
        // Sub-states 6 and 7 fall through to a new step.
        switch (subState) {
            case 0:
                if (shouldEngage()) {
                    setSubState(5);
                    return;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                if (shouldEngage()) {
                    setSubState(5);
                    return;
                }
                if (FixedMath.random(10) == 0) {
                    setSubState(0);
                    return;
                }
                setSubState(chooseDirection());
                return;
            case 5:
                // Without attack animation 7 the engagement just ends. A car more than 2.0 away
                // plays 6; otherwise 7 plays and the car is aborted, with reason 5 and
                // zone-specific stage flags for type 4, else reason 1.
                if (!(sprite.getCharge(7) > 0)) {
                    setSubState(0);
                    return;
                }
                if (!FixedMath.withinRange2((position.x) - (player.getCarX()), (position.y) - (player.getCarY()), 131072)) {
                    setSubState(6);
                    return;
                }
                setSubState(7);
                int abortReason = 1;
                if (actionType == 4) {
                    abortReason = 5;
                    if (player.getStage() == 2) {
                        if (zone == 1) {
                            player.setStateFlag(1, true);
                        } else if (zone == 2) {
                            player.setStateFlag(2, true);
                        } else if (zone == 4) {
                            player.setStateFlag(3, true);
                        }
                    }
                }
                player.abort(abortReason);
                return;
            case 6:
            case 7:
                break;
            case 9:
                delay = 0;
                return;
            default:
                return;
        }
        setSubState(chooseDirection());
    }

    public final void draw(Canvas2 canvas) {
        // Type 28 draws a three-pixel-wide line to the type 27 object with the same zone: one
        // colour in the centre and a second colour one pixel to each side.
        if (actionType == 28) {
            // line from the linked type-27 object to this one
            map.worldToScreen(position, screenPosition);
            Vec3 linkedScreenPos = FixedMath.obtainVec();
            map.worldToScreen(map.getObject(map.findObject(27, zone)).position, linkedScreenPos);
            canvas.drawLine(linkedScreenPos.x, linkedScreenPos.y, screenPosition.x - 1, screenPosition.y, -5242880);
            canvas.drawLine(linkedScreenPos.x, linkedScreenPos.y, screenPosition.x + 1, screenPosition.y, -5242880);
            canvas.drawLine(linkedScreenPos.x, linkedScreenPos.y, screenPosition.x, screenPosition.y, -65536);
            FixedMath.releaseVec(linkedScreenPos);
            return;
        }
        if (hasFlag(8192)) {
            return;
        }
        // Sub-states -1 and 10 are invisible.
        if (subState == -1 || subState == 10) {
            return;
        }
        if (sprite == null) {
            return;
        }
        // Moving agents are drawn at the start of their step (previousPosition) unless engaging or
        // flagged 16, which use the live position.
        if (subState == 5 || hasFlag(16)) {
            map.worldToScreen(position, screenPosition);
        } else {
            map.worldToScreen(previousPosition, screenPosition);
        }
        sprite.setAnimation(subState);
        sprite.setValue(duration - delay);
        // A negative delay in 9 holds the final frame instead of running past it.
        if (subState == 9 && delay < 0) {
            sprite.setValue(sprite.frameCount - 1);
        }
        // A type 3 vehicle over ground with a sample of 0 or less is drawn through drawTiles using
        // frame 0 and a depth that grows with its z.
        if (actionType == 3 && map.sampleHeight(position.x, position.y) <= 0) {
            sprite.setAnimation(0);
            int depth = sprite.bounds.height * map.pixelStep + FixedMath.mul(position.z, map.depthScale);
            map.drawTiles(canvas, sprite.image, depth, screenPosition.x - (sprite.bounds.width >> 1), screenPosition.y - sprite.bounds.height, sprite.coords.xs[0], sprite.coords.ys[0], sprite.bounds.height, MapScene.SIDE_TABLE);
        } else if (hasFlag(1024) && variant == 1) {
            // draw horizontally mirrored
            Sprite mirrored = sprite;
            int left = screenPosition.x - (mirrored.bounds.width >> 1);
            int top = screenPosition.y - (mirrored.bounds.height >> 1);
            int savedFlags = mirrored.flags;
            // Mirroring flips the sprite about its bounds, so left moves by the right clip margin
            // minus the left one. For bounds x 0 width 20 and clip x 2 width 14 that is 4 - 2, a
            // 2-pixel shift. The sign bit of flags is set only for this draw and then restored.
            int mirroredLeft = left + (mirrored.bounds.x + mirrored.bounds.width - (mirrored.clip.x + mirrored.clip.width) - (mirrored.clip.x - mirrored.bounds.x));
            mirrored.flags |= Integer.MIN_VALUE;
            mirrored.draw(canvas, mirroredLeft, top);
            mirrored.flags = savedFlags;
        } else {
            sprite.draw(canvas, screenPosition.x - (sprite.bounds.width >> 1), screenPosition.y - (sprite.bounds.height >> 1));
        }
        // Type 8 draws a second layer using animation 8 at frame variant.
        if (actionType == 8) {
            sprite.setAnimation(8);
            sprite.setValue(variant);
            sprite.draw(canvas, screenPosition.x - (sprite.bounds.width >> 1), screenPosition.y - (sprite.bounds.height >> 1));
        }
    }

    /**
     * Returns an influence value at (targetX, targetY), or 0 while flag 4 is clear; start sets
     * flag 4 for type 13, and sub-state 5 sets it for types 8 and 10. Measures from position, or
     * from targetPosition when useTarget is true.
     */
    public final int scoreMove(int targetX, int targetY, boolean bonus, boolean useTarget) {
        if (!hasFlag(4)) {
            return 0;
        }
        int referenceX = position.x;
        int referenceY = position.y;
        if (useTarget) {
            referenceX = targetPosition.x;
            referenceY = targetPosition.y;
        }
        switch (actionType) {
            case 10:
                // Type 10 gives 2.0 within a 0.5 radius; type 11 gives 2.0 within a 0.5 square.
                if (FixedMath.withinRange2(targetX - referenceX, targetY - referenceY, 32768)) {
                    return 131072;
                }
                return 0;
            case 11:
                if (Math.abs((targetX) - (referenceX)) <= 32768
                        && Math.abs((targetY) - (referenceY)) <= 32768) {
                    return 131072;
                }
                return 0;
            case 8:
                if (Math.abs((targetX) - (referenceX)) <= 131072
                        && Math.abs((targetY) - (referenceY)) <= 131072) {
                    // Type 8 gives nothing at either end of its timer or exactly two cells above.
                    // Otherwise the value grows with targetY minus referenceY plus 2.0, times a
                    // falloff comparing delay's distance from half the duration with duration <<
                    // 15, half the duration in 16.16.
                    if (delay == 0 || delay == duration || targetY == referenceY - 131072) {
                        return 0;
                    }
                    int falloff = FixedMath.mul(98201, 65536 - FixedMath.scaleBy(Math.abs((duration >> 1) - delay) << 16, duration << 15));
                    return FixedMath.mul(FixedMath.scaleBy(targetY - referenceY + 131072, 262144), falloff);
                }
                return 0;
            case 13: {
                if (Math.abs((targetX) - (referenceX)) <= 131072
                        && Math.abs((targetY) - (referenceY)) <= 131072) {
                    int scale = 65536;
                    int bonusValue = 393216;
                    // Type 13 weakens its strength and bonus while sub-state 8 runs. In 9 its
                    // centre rises by up to 4.0 with the remaining delay, and points past the
                    // shrunken lower edge score 0.
                    if (subState == 8 && delay != 0) {
                        scale = 65536 - FixedMath.scaleBy(delay << 16, duration << 16);
                        bonusValue = FixedMath.mul(bonusValue, scale);
                    }
                    int strength = FixedMath.mul(182047, scale);
                    int centerY = referenceY;
                    if (subState == 9 && delay != 0) {
                        int lift = FixedMath.mul(262144, FixedMath.scaleBy(delay << 16, duration << 16));
                        centerY -= lift;
                        if (targetY - centerY + 131072 > 262144 - lift) {
                            return 0;
                        }
                    }
                    // - binds tighter than >>, so this is (2.0 - distance) / 2; a point level with
                    // centreY gets 1.0 times strength. The bonus checks referenceY, not the raised
                    // centre.
                    int score = FixedMath.mul(131072 - Math.abs(centerY - targetY) >> 1, strength);
                    if (Math.abs(referenceY - targetY) <= 32768 && bonus) {
                        score += bonusValue;
                    }
                    return score;
                }
                return 0;
            }
            default:
                return 0;
        }
    }
}
