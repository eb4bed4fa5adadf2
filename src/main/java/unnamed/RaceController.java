/*
 * Runs one race session for a car on a tile map. Each frame, update drains the current slot's
 * balance, steps vehicle physics in sub-steps of at most 50, and reacts to the tile under the car;
 * stages end through settle. A small state machine (idle, reset, crash, completion, message)
 * decides which of these run. Crashes and resets move the car back to goalPos, the last safe cell,
 * over 1000 before play resumes. One-time events are unlocked on the host and held in an
 * eight-entry queue, and showing them pauses play. setListener and setTrack supply the listener
 * and track that almost every other method dereferences.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RaceController {
	private GameEngine host;
	private GameScreen listener;
	private MapScene track;
	private int resultCode = -1;
	/**
	 * Holds one of the STATE_ constants; change it only through setState so the pausing and menu
	 * side effects stay in step.
	 */
	private int state = STATE_IDLE;
	public static final int STATE_IDLE = 0, STATE_RESETREQ = 1,
			STATE_CRASHREQ = 2, STATE_COMPLETE_RACE = 3, STATE_COMPLETE_OVER = 4, STATE_MESSAGE = 5;
	static final int
			RESULT_SUBREQ_FAILED = 0,
			RESULT_RETRY_COURSE = 1;
	/**
	 * Static, so these are shared by every controller; setDifficulty overwrites them.
	 */
	public static int accelRate = 64, brakeRate = 32, steerRate = 16,
			handbrakeRate = 128;
	public static int accelRateHard = 64, brakeRateHard = 32, steerRateHard = 16,
			handbrakeRateHard = 128;
	public static int playerCount = 2;
	public static int defaultMode = 1, stepCount = 4, slotLimit = 8;
	/**
	 * updateButtons scales the normalized direction vector by this before passing it to the car as
	 * slope force.
	 */
	private int inputForce = 750000;
	private boolean paused, useKeyboard = true;
	private int gradeVal;
	private int lastStep;
	private int totalTime;
	private int slotCount;
	private int currentSlot;
	private boolean finished;
	private int startStage;
	private int stage;
	private int targetStage;
	private int timeLeft;
	private int level = 1;
	/**
	 * Remaining balance per slot. update subtracts the capped frame step from the current slot,
	 * and reaching zero ends the run through settle(-1).
	 */
	private int[] slotBalance = new int[2];
	/**
	 * Score per slot, built up by addSlotTime from stage bonuses, leftover balance and launches.
	 */
	private int[] slotTimes = new int[2];
	private int delayTimer;
	private VehiclePhysics car = new VehiclePhysics();
	private int buttonMask = 0;
	/**
	 * Abort count per slot; abort increments it, and the final-stage events compare it against 1
	 * and 20.
	 */
	private int[] slotCounts = new int[2];
	private Vec3 inputVector = new Vec3();
	private Vec3 pushForce = new Vec3();
	private int maxTorque = 0x30d400;
	private int gripLimit = 0x155cc0;
	private int retryCount;
	/**
	 * startPos, velocity, endPos, segmentPos and segmentLen describe the scripted straight move
	 * used by resets and launches; segmentLen > 0 means a move is in progress.
	 */
	private Vec3 startPos = new Vec3();
	private Vec3 velocity = new Vec3();
	private Vec3 endPos = new Vec3();
	private int segmentPos;
	private int segmentLen;
	/**
	 * lastPos holds the stage spawn for the current slot; goalPos is the respawn target, which
	 * update advances to safe cells.
	 */
	private Vec3 lastPos = new Vec3();
	private Vec3 goalPos = new Vec3();
	private int bonusLimit;
	private int timeout;
	/**
	 * -1 means no pending effect. Mode 1 runs the balance drain and track ticks at a quarter rate,
	 * and countdown expires the effect unless it is -1.
	 */
	private int pendingMode = -1;
	private int pendingValue = -1;
	private int countdown = -1;
	private int savedValue = 0;
	private boolean needsReset = true;
	/**
	 * -1 marks an empty entry; entries are packed to the front, and queue[0] is the event being
	 * shown.
	 */
	private int[] queue = new int[8];
	/**
	 * counters[0] times continuous high speed; -1 means the timer is idle.
	 */
	private int[] counters = new int[4];
	/**
	 * flags and stateFlags hold per-stage puzzle progress: beginStage resets them, and onSwitchOn,
	 * onSwitchOff, abort and the tile checks update them.
	 */
	private int[] flags = new int[4];
	private boolean[] stateFlags = new boolean[8];
	private int mode;

	public RaceController(GameEngine engine) {
		new Rect();
		host = engine;
		if (GameEngine.cheatsEnabled) {
			useKeyboard = true;
		}
	}

	public final GameEngine getHost() {
		return host;
	}

	/**
	 * Binds the car to this controller and screen and empties the event queue. It also takes the
	 * screen's map as the track until setTrack replaces it.
	 */
	public final void setListener(GameScreen gameListener) {
		listener = gameListener;
		track = listener.map;
		car.bind(this, listener);
		car.cornerHit = true;
		car.steerAssist = true;
		for (int i = 0; i < 8; i++) {
			queue[i] = -1;
		}
	}

	/**
	 * Hands the car and this controller to the track.
	 */
	public final void setTrack(MapScene gameRenderer) {
		track = gameRenderer;
		track.setCar(car);
		track.setPlayer(this);
	}

	public final GameScreen getListener() {
		return listener;
	}

	public final int getState() {
		return state;
	}

	/**
	 * Switches state and applies its entry effects. Idle unpauses and, when leaving a reset, sets
	 * timeLeft to 1000. Reset and crash leave paused unchanged, completion pauses, and message
	 * pauses and opens the listener's menu.
	 */
	private void setState(int stateNew) {

		int lastState = state;
		state = stateNew;
		switch (stateNew) {
			case STATE_IDLE:
				paused = false;
				if (lastState == STATE_RESETREQ) {
					timeLeft = 1000;
					return;
				}
				break;
			case STATE_RESETREQ:
			case STATE_CRASHREQ:
				return;
			case STATE_COMPLETE_RACE:
			case STATE_COMPLETE_OVER:
				paused = true;
				break;
			case STATE_MESSAGE:
				paused = true;
				listener.openMenu();
				return;
		}
	}

	/**
	 * Buttons 0 and 5 resume play, and 3, 4 and 6 restart from goalPos with the animated move;
	 * other IDs do nothing.
	 */
	public final void handleEvent(int buttonID) {
		switch (buttonID) {
			case 0:
			case 5:
				setState(STATE_IDLE);
				break;
			case 3:
			case 4:
			case 6:
				beginRun(true);
				break;
		}
	}

	/**
	 * Loads the current stage in steps: call once with op 0 to start loading, then with other
	 * values until it returns true; an IOException or an index error reports false. Once loaded,
	 * it resets the stage's puzzle flags and spawns the car at the current slot's spawn point. It
	 * then calls beginRun(false), which leaves the controller in the reset state, or in idle on
	 * stage 11.
	 */
	public final boolean beginStage(int op) {

		paused = true;
		int s = stage;
		boolean loaded = false;

		try {
			if (op == 0) {

				/* op 0 only starts loading the stage */
				track.start(s);
			} else {
				// loaded is set only on this path, so op 0 returns false after starting the load.
				loaded = track.loadStep();
			}
		} catch (IOException ioe) {
			return false;
		} catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}

		if (!loaded) {
			return loaded;
		}

		// Per-stage puzzle reset; stage 9 falls through into stage 11, so both clear flags[0].
		switch (s) {
			case 2:
				stateFlags[0] = true;
				stateFlags[1] = false;
				stateFlags[2] = false;
				stateFlags[3] = false;
				stateFlags[4] = true;
				flags[0] = 0;
				flags[1] = 0;
				break;
			case 3:
				stateFlags[0] = true;
				stateFlags[1] = false;
				stateFlags[2] = false;
				stateFlags[3] = false;
				stateFlags[4] = false;
				stateFlags[5] = false;
				break;
			case 4:
				flags[0] = 0;
				stateFlags[0] = false;
				break;
			case 5:
				flags[0] = 0;
				break;
			case 9:
				stateFlags[0] = false;
			case 11:
				flags[0] = 0;
				break;
			case 8:
				stateFlags[0] = false;
				stateFlags[1] = false;
				break;
			case 10:
				flags[0] = 0;
				stateFlags[0] = false;
				break;
		}

		counters[0] = -1;

		// The row offset becomes a 16.16 fixed-point value, which update uses to bound the
		// diagonal of a respawn cell.
		car.setSlopeLimit(track.getRowOffset() << 0x10);

		/* set initial position */
		lastPos.copyFrom(track.findSpawn(currentSlot));

		stage = s;
		// The spawn point is also the first respawn target, until update records a safer cell.
		goalPos.copyFrom(lastPos);
		listener.setHudValue(-1);
		beginRun(false);

		car.resetMatrices();
		car.steerPending = true;
		// Clears stun, flip and any timed effect carried over from the previous stage.
		resetPending();

		segmentLen = 0;
		segmentPos = 0;
		// Drops markers left by the previous stage, such as the goal corners that settle adds.
		track.getEffects().count = 0;

		return true;
	}

	public final void setAlternateMode(boolean enabled) {
		this.useKeyboard = enabled;
	}

	public final boolean isAlternateMode() {
		return useKeyboard;
	}

	public final int getTimeLeft() {
		return timeLeft;
	}

	public final int getResultCode() {
		return resultCode;
	}

	/**
	 * Level 0 turns on the car's drift and boost options, and any other level turns them off;
	 * setTimeouts also gives level 0 extra time.
	 */
	public final void setLevel(int level) {
		this.level = level;
		boolean b = (level == 0);
		car.driftEnabled = b;
		car.driftMode = b;
		car.boost = b;
	}

	public final int getLevel() {
		return level;
	}

	public final int getCurrentSlot() {
		return currentSlot;
	}

	/**
	 * Toggles between slot 0 and slot 1, matching the two-entry slot arrays.
	 */
	public final void swapSlot() {
		currentSlot = 1 - currentSlot;
	}

	public final int getSlotCount() {
		return slotCount;
	}

	public final boolean isFinished() {
		return finished;
	}

	/**
	 * Starts the course over: counts the retry (which shortens later timeouts), clears the abort
	 * counts, targets stage 1 and advances the slot.
	 */
	public final boolean restartRound() {
		retryCount++;
		resultCode = RESULT_RETRY_COURSE;
		for (int i = 0; i < 2; i++) {
			slotCounts[i] = 0;
		}
		targetStage = 1;
		return nextSlot();
	}

	/**
	 * Reads fields in the order writeState wrote them; the chained assignments leave resultCode,
	 * level and totalTime holding the first three ints. setLevel runs last so the car's drift
	 * options follow the restored level.
	 */
	public final void readState(DataInputStream stream) throws IOException {
		totalTime = (resultCode = stream.readInt());
		totalTime = (level = stream.readInt());
		totalTime = (totalTime = stream.readInt());

		slotCount = stream.readInt();
		currentSlot = stream.readInt();
		startStage = stream.readInt();
		stage = stream.readInt();
		targetStage = stream.readInt();
		for (int i = 0; i < 2; i++) {
			slotBalance[i] = stream.readInt();
			slotTimes[i] = stream.readInt();
			slotCounts[i] = stream.readInt();
		}
		retryCount = (retryCount = stream.readInt());
		mode = stream.readInt();
		finished = stream.readBoolean();
		setLevel(level);
	}

	/**
	 * Layout: three ints, five slot and stage ints, three ints for each of two slots, the retry
	 * count, the mode, then the finished flag. readState depends on this exact order.
	 */
	public final void writeState(DataOutputStream stream) throws IOException {
		stream.writeInt(resultCode);
		stream.writeInt(level);
		stream.writeInt(totalTime);
		stream.writeInt(slotCount);
		stream.writeInt(currentSlot);
		stream.writeInt(startStage);
		stream.writeInt(stage);
		stream.writeInt(targetStage);
		for (int i = 0; i < 2; i++) {
			stream.writeInt(slotBalance[i]);
			stream.writeInt(slotTimes[i]);
			stream.writeInt(slotCounts[i]);
		}
		stream.writeInt(retryCount);
		stream.writeInt(mode);
		stream.writeBoolean(finished);
	}

	public final void advanceSlot() {
		nextSlot();
	}

	/**
	 * Resets the session for a new race but loads no stage; beginStage follows. Slots are clamped
	 * to 1 or 2, and each slot starts with a balance of 20000. Endless mode steps the start stage
	 * back through MapScene.prevMode. Does nothing without a track.
	 */
	public final void start(int startingSlot, int slots, int stageStart, int mode) {
		if (track == null) {
			return;
		}
		this.mode = mode;

		resultCode = RESULT_SUBREQ_FAILED;
		setState(STATE_IDLE);

		/* reset race data */
		finished = false;
		slotCount = slots;
		slotCount = FixedMath.clamp(slotCount, 1, 2);
		totalTime = 0;
		currentSlot = 0;

		for (int i = 0; i < 2; i++) {
			slotTimes[i] = 0;
			slotBalance[i] = 20000;

			/* reset miss count */
			slotCounts[i] = 0;
		}

		retryCount = 0;
		segmentLen = 0;
		if (this.mode == MODE_ENDLESS) {
			stageStart = MapScene.prevMode(stageStart);
		}
		startStage = stageStart;
		stage = 0;
		targetStage = startStage;

		// The host save runs while currentSlot points at the last slot and stage is 0; both take
		// their starting values only after saving.
		if (slotCount > 1) {
			currentSlot = slotCount - 1;
		}

		host.saveGame(true);

		if (slotCount > 1) {
			currentSlot = 0;
		}
		stage = startStage;
	}

	/**
	 * Ends the run, and only from idle. slotResult is the next stage, or -1 for a failed run;
	 * endless mode swaps a success for the track's next mode, and values above 11 drop by 2. A
	 * success scores stage × 1000 with a message (nonstop uses stage - 6, endless the mode index +
	 * 1), so stage 4 in normal mode adds 4000. The leftover balance is then added silently. In a
	 * two-slot race the first slot replays the stage.
	 */
	public final void settle(int slotResult) {
		if (state != STATE_IDLE) {
			return;
		}

		if (mode == MODE_ENDLESS && slotResult != -1) {
			slotResult = track.getNextMode();
		}

		if (slotResult > 11) {
			slotResult -= 2;
		}
		// Sends button 0x100 as pressed, which sets car.airborne, since the state is idle here.
		updateButtons(0x100, true);
		car.setTargetDelta(0, 0);

		if (slotResult != -1) {
			int t = stage * 1000;
			if (mode == MODE_NONSTOP) {
				t = (stage - 6) * 1000;
			} else if (mode == MODE_ENDLESS) {
				t = (MapScene.indexOfMode(stage) + 1) * 1000;
			}
			addSlotTime(t, 1);
		}

		addSlotTime(FixedMath.toDisplayValue(slotBalance[currentSlot]) * 100, 0);

		if (slotCount > 1) {
			if (currentSlot == slotCount - 1) {
				// Checks each slot in order: a zero or negative balance stops the loop with
				// targetStage -1, otherwise targetStage takes slotResult.
				for (int i = 0; i < slotCount; i++) {
					if (slotBalance[i] <= 0) {
						targetStage = -1;
						break;
					} else {
						targetStage = slotResult;
					}
				}
			} else {
				targetStage = stage;
				if (slotResult < 0) {
					finished = true;
				}
			}
		} else {
			targetStage = slotResult;
		}
		if (slotResult == -1) {
			setState(STATE_COMPLETE_OVER);
		} else {
			switch (mode) {
				case MODE_NORMAL:
					// Records the best stage reached per mode in host values 5, 6 and 7; the block
					// after it also updates value 5 or 6, depending on whether the stage is above
					// 6.
					host.setValue(5, Math.max(host.getValue(5), slotResult));
					break;
				case MODE_NONSTOP:
					host.setValue(6, Math.max(host.getValue(6), slotResult - 6));
					break;
				case MODE_ENDLESS:
					host.setValue(7, Math.max(host.getValue(7), MapScene.indexOfMode(slotResult) + 1));
					break;
			}
			if (slotResult > 6) {
				host.setValue(6, Math.max(host.getValue(6), slotResult - 6));
			} else {
				host.setValue(5, Math.max(host.getValue(5), slotResult));
			}
			setState(STATE_COMPLETE_RACE);
		}
		// A failed run reports to the listener at once. A success plays a sound and waits 3000,
		// after which update calls onBalanceCheck.
		if (slotResult < 0) {
			delayTimer = 0;
			listener.onBalanceCheck();
			return;
		}
		host.playSound(17);
		delayTimer = 3000;

		/* trace the goal area and mark its corners */
		int endX = ((car.pos.x >> 16) << 16) + 0x8000;
		int endY = ((car.pos.y >> 16) << 16) + 0x8000;

		while ((track.cellType(endX + 0x10000, endY)) == 1) {
			endX += 0x10000;
		}
		while ((track.cellType(endX, endY + 0x10000)) == 1) {
			endY += 0x10000;
		}
		track.getEffects().addPoint(endX, endY, track.sampleHeight(endX, endY));
		while ((track.cellType(endX, endY - 0x10000)) == 1) {
			endY -= 0x10000;
		}
		track.getEffects().addPoint(endX, endY, track.sampleHeight(endX, endY));
		while ((track.cellType(endX - 0x10000, endY)) == 1) {
			endX -= 0x10000;
		}
		track.getEffects().addPoint(endX, endY, track.sampleHeight(endX, endY));
		while ((track.cellType(endX, endY + 0x10000)) == 1) {
			endY += 0x10000;
		}
		track.getEffects().addPoint(endX, endY, track.sampleHeight(endX, endY));
	}

	/**
	 * Advances to the next slot when two slots are in play and makes targetStage the current
	 * stage; it always returns true.
	 */
	public final boolean nextSlot() {
		/* with more than one slot, cycles through the slots */
		if (slotCount > 1) {
			if (++currentSlot == slotCount) {
				currentSlot = 0;
			}
		}
		stage = targetStage;
		return true;
	}

	public final void restoreGoal() {
		goalPos.copyFrom(lastPos);
	}

	/**
	 * Advances one frame. delta is capped at 500 for everything except totalTime, so a delta of
	 * 800 runs ten sub-steps of 50. In the message state it returns after updating the time
	 * totals, since message also pauses the drain.
	 */
	public final void update(int delta) throws IOException {
		lastStep = delta;
		if (lastStep > 500) {
			lastStep = 500;
		}
		gradeVal += lastStep;
		totalTime += delta;

		// The balance drains when cheats are off, or when cheats are on and alternate mode is
		// enabled.
		if ((GameEngine.cheatsEnabled && useKeyboard)
				|| !GameEngine.cheatsEnabled) {

			if (!paused) {
				int slotDelta = lastStep;
				if (pendingMode == 1) {
					// Pending mode 1 drains at a quarter rate, so a step of 40 costs 10.
					slotDelta = lastStep >> 0x02;
				}
				slotBalance[currentSlot] -= slotDelta;
				if (slotBalance[currentSlot] <= 0) {
					slotBalance[currentSlot] = 0;
					settle(-1);
				}
			}
		}

		// Returns before the physics sub-steps and updateMatrices, so nothing moves while a
		// message is shown.
		if (state == STATE_MESSAGE) {
			return;
		}

		if (state == STATE_COMPLETE_RACE) {

			/* wait after reaching the goal */
			if (delayTimer > 0) {
				delayTimer -= lastStep;

				if (delayTimer <= 0) {
					listener.onBalanceCheck();
				}
			}
		}

		// Splits lastStep into sub-steps of 0x32 (50) plus a smaller remainder; 120 becomes 50, 50
		// and 20.
		for (int remaining = lastStep; remaining > 0; ) {
			int step;
			if (remaining >= 0x32) {
				remaining -= step = 0x32;
			} else {
				step = remaining;
				remaining = 0;
			}

			if (timeLeft > 0 && !paused) {
				timeLeft -= step;
			}
			int dt = step;

			physics:
			{
				// Normal driving: simulates the car and turns a crash, overheating or overload
				// into abort codes 1, 2 and 6.
				if (state != STATE_CRASHREQ && state != STATE_RESETREQ
						&& !isMoving()) {
					car.update(dt);
					if (car.crashed) {
						abort(1);
					}
					if (car.overheated) {
						abort(2);
					}
					if (car.isOverloaded()) {
						abort(6);
					}
				} else if (isMoving()) {

					/* interpolate reset position */
					segmentPos += dt;
					// The position is startPos plus the per-unit velocity times the elapsed
					// segmentPos. Integer division in setMoveTarget can lose a remainder, so the
					// final snap to endPos is needed to land exactly.
					if (segmentPos < segmentLen) {
						int ix = velocity.x * segmentPos;
						int iy = velocity.y * segmentPos;
						int iz = velocity.z * segmentPos;
						int cx = startPos.x + ix;
						int cy = startPos.y + iy;
						int cz = startPos.z + iz;
						car.pos.set(cx, cy, cz);
						break physics;
					}

					/* snap to destination */
					car.pos.copyFrom(endPos);
					segmentLen = 0;
					segmentPos = 0;

					/* trigger status change */
					if (state == STATE_CRASHREQ) {
						beginRun(true);
					} else if (state == STATE_RESETREQ) {
						car.restartAt(goalPos.x, goalPos.y);
						listener.setHudValue(0);
					}
					break physics;
				}

				/* check surface tile */
				Vec3 carPos = car.pos;
				int cell = track.cellType(carPos.x, carPos.y);
				int attr = track.cellTint(carPos.x, carPos.y);
				int carX;

				/* remember the last safe position to respawn at */
				if (state != STATE_CRASHREQ
						&& state != STATE_RESETREQ && !isMoving()
						&& cell != 2 && cell != 0xa
						&& track.sampleHeight(carPos.x, carPos.y) > 0
						&& !track.canMoveTo(2,
						carPos.x, carPos.y)
						&& car.settled
						&& (car.onFlat || track.canMoveTo(4,
						carPos.x, carPos.y))) {
					carX = carPos.x;
					int carY = carPos.y;
					Vec3 normal = car.surfaceNormal;

					// Snaps to the cell. A zero normal picks the cell centre; a positive normal,
					// or a negative one when gripLimit is negative, picks the high edge at
					// +0xffff; otherwise the low edge. x = 0x23A000 with normal.x 0 becomes
					// 0x238000.
					carX &= ~0xffff;
					if (normal.x == 0) {
						carX += 0x8000;
					} else if (normal.x > 0 || gripLimit < 0 && normal.x < 0) {
						carX += 0xffff;
					}
					carY &= ~0xffff;
					if (normal.y == 0) {
						carY += 0x8000;
					} else if (normal.y > 0 || gripLimit < 0 && normal.y < 0) {
						carY += 0xffff;
					}

					// Only cells whose x - y lies strictly inside ±(slopeLimit - 0x8000) become
					// respawn points.
					int diagonal = carX - carY;
					if (diagonal < car.getSlopeLimit() - 0x8000
							&& diagonal > 0x8000 - car.getSlopeLimit()) {
						goalPos.set(carX, carY, carPos.z);
					}
				}

				if (state != STATE_CRASHREQ) {

					/* check tile event */
					if (cell == 1
							&& state == STATE_IDLE) {
						int index = stage;
						switch (index) {
							case 1:
								enqueueEvent(0);
								break;
							case 2:
								enqueueEvent(1);
								break;
							case 3:
								if (stateFlags[1] && stateFlags[2]) {
									enqueueEvent(15);
								}
								enqueueEvent(2);
								break;
							case 4:
								enqueueEvent(3);
								break;
							case 5:
								enqueueEvent(4);
								break;
							case 6:
								enqueueEvent(5);
								// Extra events for clearing the whole normal course from stage 1;
								// slotCounts[0] below 1 and below 20 add further events.
								if (startStage == 1 && mode != MODE_ENDLESS) {
									enqueueEvent(6);
									if (slotCounts[0] < 1) {
										enqueueEvent(16);
									}
									if (slotCounts[0] < 20) {
										enqueueEvent(11);
									}
								}
								break;
							case 7:
								enqueueEvent(24);
								break;
							case 8:
								if (!stateFlags[0]) {
									enqueueEvent(39);
								}
								enqueueEvent(25);
								break;
							case 9:
								if (flags[0] < 9) {
									enqueueEvent(41);
								}
								if (flags[0] < 8) {
									enqueueEvent(42);
								}
								enqueueEvent(26);
								break;
							case 10:
								if (flags[0] == 5) {
									enqueueEvent(43);
								}
								if (!stateFlags[0]) {
									enqueueEvent(44);
								}
								enqueueEvent(29);
								break;
							case 11:
								enqueueEvent(30);
								if (startStage == 7 && mode != MODE_ENDLESS) {
									enqueueEvent(31);
									if (slotCounts[0] < 1) {
										enqueueEvent(33);
									}
									if (slotCounts[0] < 20) {
										enqueueEvent(32);
									}
								}
								break;
						}
						// The same completion events for a full endless run that reaches the last
						// mode.
						if (startStage == MapScene.prevMode(1)
								&& mode == MODE_ENDLESS && index == MapScene.lastMode()) {
							enqueueEvent(34);
							if (slotCounts[0] < 1) {
								enqueueEvent(36);
							}
							if (slotCounts[0] < 20) {
								enqueueEvent(35);
							}
						}
						if (slotBalance[currentSlot] < 999) {
							addSlotBalance(999 - slotBalance[currentSlot],
									0);
						}
						settle(attr);
					} else if (cell == 7
							&& car.settled && track.isFlat(carPos.x, carPos.y)) {
						Vec3 forwardVector = FixedMath.obtainVec();
						Vec3 launchPos = track.getObjectPos(attr, forwardVector);

						car.setVelocity(forwardVector.x, forwardVector.y, forwardVector.z);
						car.setTargetDelta(0, 0);
						car.steerPending = true;
						FixedMath.releaseVec(forwardVector);
						setMoveTarget(launchPos.x, launchPos.y,
								launchPos.z + car.halfWidth, 1000);
						car.stunTimer = 0;
						addSlotTime(2000, 1);
						host.playSound(21);

						// On stage 8, the second launch queues event 38.
						if (stage == 8) {
							if (stateFlags[1]) {
								enqueueEvent(38);
							}
							stateFlags[1] = true;
						}
					} else if (cell == 8) {
						track.setKeys(attr);
					} else if (cell == 9 && car.settled
							&& state == STATE_IDLE) {
						track.setKeys(attr);
					} else if (cell == 2
							&& stage == 2) {
						track.setKeys(0);
						flags[1] = 1;
					} else if (cell == 17
							&& car.settled && state == STATE_IDLE) {
						abort(attr);
					}
				}
			}

			// Clears any external force left by moveTowards at the end of each sub-step.
			pushForce.zero();
			car.setExternalForce(pushForce);
			int trackStep = step;
			if (pendingMode == 1) {
				trackStep >>= 0x02;
			}
			track.tick(trackStep);

			// A pending effect whose countdown is -1 (mode 2) never expires here; it waits until
			// rewind gives it a countdown or resetPending clears it.
			if (pendingMode != -1 && countdown > 0) {
				countdown -= step;
				if (countdown <= 0) {
					resetPending();
				}
			}

			// While event 19 is locked, times continuous speed of 0x50000 or more. The first fast
			// step only starts the timer at 0, and dropping below resets it to -1; more than 10000
			// queues event 19.
			if (!host.isUnlocked(19)) {
				int speedNow = car.vel.length();
				if (counters[0] < 0
						&& speedNow >= 0x50000) {
					counters[0] = 0;
				} else if (counters[0] >= 0
						&& speedNow >= 0x50000) {
					counters[0] += step;
					if (counters[0] > 10000) {
						enqueueEvent(19);
					}
				} else if (counters[0] >= 0
						&& speedNow < 0x50000) {
					counters[0] = -1;
				}
			}
			// Stage 2 puzzle: all three switch flags set while idle queue event 22.
			switch (stage) {
				case 2:
					if (state == STATE_IDLE
							&& stateFlags[1]
							&& stateFlags[2]
							&& stateFlags[3]) {
						enqueueEvent(22);
					}
					break;
			}
		}

		car.updateMatrices();
	}

	/**
	 * Plans a straight move from the car's current position that lasts 1000. velocity is the
	 * offset per unit of time, truncated by integer division.
	 */
	private void setMoveTarget(int endX, int endY, int z, int numSlices) {
		int scaledX = endX - car.pos.x;
		int scaledY = endY - car.pos.y;
		int scaledZ = z - car.pos.z;
		velocity.x = scaledX / 1000;
		velocity.y = scaledY / 1000;
		velocity.z = scaledZ / 1000;
		startPos.copyFrom(car.pos);
		endPos.set(endX, endY, z);
		segmentLen = 1000;
		segmentPos = 0;
	}

	public final boolean isMoving() {
		return segmentLen > 0;
	}

	/**
	 * Only in idle, pushes the car when it lies within minDistance of the target. The push is
	 * velocity × (minDistance - len) along the car-to-target offset, so it is stronger the closer
	 * the car is. nitro applies it as an external force instead of replacing the velocity. Returns
	 * true only when a push is applied.
	 */
	public final boolean moveTowards(int targetX, int targetY, int minDistance, int velocity, boolean boost, boolean nitro, int stunTime) {
		targetX -= getCarX();
		targetY -= getCarY();
		if (state == STATE_IDLE
				&& FixedMath.withinRange2(targetX, targetY, minDistance)) {
			// len is the fixed-point distance; dx > 0 repeats the range test with this exact
			// value.
			int distSq = FixedMath.mul(targetX, targetX) + FixedMath.mul(targetY, targetY);
			int len = FixedMath.sqrt(distSq);
			int dx = minDistance - len;
			if (dx > 0) {
				int tnx = targetX = FixedMath.scaleBy(targetX, len);
				int tny = targetY = FixedMath.scaleBy(targetY, len);
				targetX = FixedMath.mul(velocity, dx);
				targetX = FixedMath.mul(tnx, targetX);
				velocity = FixedMath.mul(velocity, dx);
				velocity = FixedMath.mul(tny, velocity);
				if (nitro) {
					pushForce.set(targetX, velocity, 0);
					car.setExternalForce(pushForce);
				} else {
					car.setVelocity(targetX, velocity, 0);
				}
				if (stunTime > 0) {
					car.stun(stunTime);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Rotates inPos by car.rotation into car.tmp, then projects: out.x = x - y, out.y = (x + y)/2
	 * + z, out.z = (x + y)/2, since >> binds looser than +. tmp = (2, 1, 3) gives (1, 4.5, 1.5).
	 * It overwrites car.tmp.
	 */
	public final void transformPoint(Vec3 inPos, Vec3 outPos) {
		VehiclePhysics car = this.car;
		car.tmp.x = FixedMath.mul(inPos.x, car.rotation[0][0]) + FixedMath.mul(inPos.y, car.rotation[0][1]) + FixedMath.mul(inPos.z, car.rotation[0][2]);
		car.tmp.y = FixedMath.mul(inPos.x, car.rotation[1][0]) + FixedMath.mul(inPos.y, car.rotation[1][1]) + FixedMath.mul(inPos.z, car.rotation[1][2]);
		car.tmp.z = FixedMath.mul(inPos.x, car.rotation[2][0]) + FixedMath.mul(inPos.y, car.rotation[2][1]) + FixedMath.mul(inPos.z, car.rotation[2][2]);
		outPos.x = car.tmp.x - car.tmp.y;
		outPos.y = (car.tmp.x + car.tmp.y >> 1) + car.tmp.z;
		outPos.z = car.tmp.x + car.tmp.y >> 1;
	}

	public final int getSlotTime(int slot) {
		return slotTimes[slot];
	}

	/**
	 * Adds to the current slot's score; op 1 also shows message 114 with the amount.
	 */
	public final int addSlotTime(int increment, int op) {
		slotTimes[currentSlot] += increment;
		if (op == 1) {
			listener.showMessage(114, increment);
		}
		return slotTimes[currentSlot];
	}

	public final int getSlotBalance() {
		return slotBalance[currentSlot];
	}

	/**
	 * Adds 5000 to the current slot's balance without a message.
	 */
	public final int grantBonus() {
		return addSlotBalance(5000, 0);
	}

	/**
	 * op 1 shows message 113 with the amount in thousands, so 5000 shows 5.
	 */
	public final int addSlotBalance(int delta, int op) {
		slotBalance[currentSlot] += delta;
		if (op == 1) {
			listener.showMessage(113, delta / 1000);
		}
		return slotBalance[currentSlot];
	}

	public final void updateTimeouts(int max) {
		setTimeouts(max);
	}

	/**
	 * Computes the stage timeout and the balance cap. -1 means 60000; stages up to 6 and level 0
	 * each add 15000, and each retry removes 5000, floored at 0. For example, -1 on stage 3 at
	 * level 1 with two retries gives 65000. bonusLimit is 0 on the first two stages of each mode,
	 * otherwise 60000, plus 15000 at level 0.
	 */
	private void setTimeouts(int max) {
		timeout = max;
		if (timeout == -1) {
			timeout = 60000;
		}
		if (stage <= 6) {
			timeout += 15000;
		}
		if (level == 0) {
			timeout += 15000;
		}
		if (retryCount > 0) {
			timeout -= 5000 * retryCount;
			if (timeout < 0) {
				timeout = 0;
			}
		}

		if (mode == MODE_NORMAL) {
			if (stage == 1
					|| stage == 2) {
				bonusLimit = 0;
			} else {
				bonusLimit = 60000;
			}
		} else if (mode == MODE_NONSTOP) {
			if (stage == 7
					|| stage == 8) {
				bonusLimit = 0;
			} else {
				bonusLimit = 60000;
			}
		} else if (mode == MODE_ENDLESS) {
			if (stage == 1 || stage == 7) {
				bonusLimit = 0;
			} else {
				bonusLimit = 60000;
			}
		} else {
			bonusLimit = 60000;
		}

		if (level == 0 && bonusLimit > 0) {
			bonusLimit += 15000;
		}
	}

	/**
	 * Caps the current slot's balance at bonusLimit; a negative limit disables the cap.
	 */
	public final void clampBalance() {
		if (bonusLimit >= 0
				&& slotBalance[currentSlot] > bonusLimit) {
			slotBalance[currentSlot] = bonusLimit;
		}
	}

	public final int getTimeout() {
		return timeout;
	}

	public final int getStage() {
		return stage;
	}

	public static final int
			MODE_NORMAL = 0,
			MODE_NONSTOP = 1,
			MODE_ENDLESS = 2;

	public final int getMode() {
		return mode;
	}

	public final int getTargetStage() {
		return targetStage;
	}

	public final VehiclePhysics getCar() {
		return car;
	}

	public final Vec3 getCarPosition() {
		return car.getDisplayPos();
	}

	public final int getCarX() {
		return car.pos.x;
	}

	public final int getCarY() {
		return car.pos.y;
	}

	public final int getCarZ() {
		return car.pos.z;
	}

	public final int getDisplayZ() {
		return car.getDisplayPos().z;
	}

	/**
	 * Starts a crash with code op; it is ignored while already crashing or resetting. It counts an
	 * abort for the slot and clears any pending effect. Codes 1, 5 and 6 start the reset move at
	 * once, 4 and 7 only set the HUD, and other codes also show a 30-particle burst. Without
	 * beginRun, the car stays frozen in the crash state until something such as handleEvent calls
	 * it.
	 */
	public final void abort(int op) {
		if (state == STATE_CRASHREQ || state == STATE_RESETREQ) {
			return;
		}

		/* stop BGM */
		host.waitAndStopMusic();

		if (stage == 2 && flags[1] == 1) {
			flags[0] = 0;
		}

		int lastState = state;
		// 0x200 releases every input and zeroes the car's velocity before the state changes.
		updateButtons(0x200, true);
		setState(STATE_CRASHREQ);

		car.stunTimer = 0;

		slotCounts[currentSlot]++;

		if (needsReset) {
			resetPending();
		}

		if (stage == 4) {
			stateFlags[0] = false;
		}

		if (lastState != STATE_CRASHREQ) {
			if (op == 4) {
				listener.setHudValue(4);
				if (stage == 3) {
					stateFlags[0] = false;
				}
			} else {
				if (op != 1 && op != 6) {
					if (op == 5) {
						if (stage == 2) {
							stateFlags[0] = false;
						}
						beginRun(true);
					} else if (op == 7) {
						listener.setHudValue(6);
					} else {
						listener.setHudValue(2);
						Effects effects = track.getEffects();
						int cx = car.pos.x;
						int cy = car.pos.y;
						int cz = car.pos.z;
						int vel = 10 << 16;
						// Each particle flies from the car to a random point up to 10 cells away
						// in x and y, raised by twice that spread plus a random part. Its scale
						// starts at 11 and its lifetime at 1000.
						for (int j = 0; j < 30; j++) {
							int scale = 11 + FixedMath.random(4);
							int spread = vel;
							effects.addInterpolated(0, cx, cy, cz,
									cx + FixedMath.random(spread << 1) - spread,
									cy + FixedMath.random(spread << 1) - spread,
									(cz + FixedMath.random(spread)) + (spread << 1),
									scale, 15, FixedMath.random(1000) + 1000);
						}
					}
				} else {
					beginRun(true);
				}
			}
		}
		// The crash sound is 15 by default, 22 for code 4 and 20 for code 5.
		int sound = 15;
		switch (op) {
			case 4:
				sound = 22;
				break;
			case 5:
				sound = 20;
				break;
		}
		host.playSound(sound);
	}

	/**
	 * Clears the car and all input, enters the reset state and returns the car to goalPos. With
	 * countdown true the car glides there over 1000 and update finishes the restart. With false it
	 * is placed at once, and stage 11 goes straight to idle through handleEvent(0), which also
	 * sets timeLeft to 1000.
	 */
	public final void beginRun(boolean countdown) {
		car.reset();

		updateButtons(0x200, true);

		setState(STATE_RESETREQ);

		if (countdown) {
			setMoveTarget(goalPos.x, goalPos.y, goalPos.z, 1000);
		} else {
			car.restartAt(goalPos.x, goalPos.y);
			if (stage == 11) {
				handleEvent(0);
			} else {
				listener.setHudValue(5);
			}
		}

	}

	/**
	 * Stores the choice in host value 8 and switches the shared static rates accelRate, brakeRate,
	 * steerRate and handbrakeRate, then releases all input.
	 */
	public final void setDifficulty(boolean hardMode) {

		host.setValue(8, hardMode ? 1 : 0);

		if (hardMode) {
			accelRate = 2;
			brakeRate = 8;
			steerRate = 1;
			handbrakeRate = 4;
		} else {
			accelRate = 64;
			brakeRate = 32;
			steerRate = 16;
			handbrakeRate = 128;
		}
		updateButtons(0x0, true);
	}

	public final boolean isHardDifficulty() {
		if (host.getValue(8) == 1) {
			return true;
		}
		return false;
	}

	public final boolean toggleDifficulty() {
		if (host.getValue(8) == 0) {
			setDifficulty(true);
		} else {
			setDifficulty(false);
		}
		return isHardDifficulty();
	}

	/**
	 * -1 selects the default nudge of -73000; setSpeedLimit, setMaxTorque and setGripLimit
	 * likewise treat -1 as their default.
	 */
	public final void applyForce(int strength) {
		if (strength != -1) {
			track.nudge(strength);
		} else {
			track.nudge(-73000);
		}
	}

	public final int getOverloadLimit() {
		return car.overloadLimit;
	}

	public final void setSpeedLimit(int limit) {
		if (limit != -1) {
			car.heatCap = limit;
		} else {
			car.heatCap = 0x480 << 8;
		}
	}

	public final void setMaxTorque(int torque) {
		if (torque != -1) {
			maxTorque = torque;
		} else {
			maxTorque = 0x30d400;
		}
		car.setThrust(maxTorque);
	}

	public final int getThrustLimit() {
		return car.thrustLimit;
	}

	/**
	 * gripLimit also steers respawn snapping in update: a negative value sends negative normals to
	 * the high cell edge too.
	 */
	public final void setGripLimit(int limit) {
		if (limit != -1) {
			gripLimit = limit;
		} else {
			gripLimit = 0x155cc0;
		}
		car.steerCap = gripLimit;
	}

	public final int getGripLimit() {
		return gripLimit;
	}

	public final void setButton(int mask, boolean state) {
		updateButtons(mask, state);
	}

	/* handle key combinations */
	public final void updateButtons(int button, boolean pressed) {

		/* release all input */
		if (button == 0x200 || button == 0) {
			// Buttons 0 and 0x200 clear the mask, the input vector and the target delta; 0x200
			// also stops the car.
			buttonMask = 0;
			inputVector.zero();
			car.setSlopeForce(inputVector);
			if (button == 0x200) {
				car.setVelocity(0, 0, 0);
			}
			car.setTargetDelta(0, 0);
			car.airborne = false;

			/* control */
		} else if (state == STATE_IDLE || state == STATE_RESETREQ
				|| state == STATE_MESSAGE) {

			// Other buttons act only in the idle, reset and message states. The vector is rebuilt
			// from zero on each call, so the 0x100 path sets airborne and adds no direction.
			inputVector.zero();

			if (button == 0x100) {
				car.airborne = pressed;
			} else {
				if (pressed) {
					buttonMask |= button;
				} else {
					buttonMask &= ~button;
				}
				// Bits 0x01/0x04 add ±x, 0x02/0x08 add ±y, and 0x10 to 0x80 add the four
				// diagonals. The sum is normalized before scaling, so holding 0x01 and 0x02 gives
				// (1, 1) scaled to inputForce in total, not per axis.
				if ((buttonMask & 0x01) != 0) {
					inputVector.x += 0x10000;
				}
				if ((buttonMask & 0x04) != 0) {
					inputVector.x -= 0x10000;
				}
				if ((buttonMask & 0x02) != 0) {
					inputVector.y += 0x10000;
				}
				if ((buttonMask & 0x08) != 0) {
					inputVector.y -= 0x10000;
				}
				if ((buttonMask & 0x10) != 0) {
					inputVector.x += 0x10000;
					inputVector.y += 0x10000;
				}
				if ((buttonMask & 0x20) != 0) {
					inputVector.x += 0x10000;
					inputVector.y -= 0x10000;
				}
				if ((buttonMask & 0x40) != 0) {
					inputVector.x -= 0x10000;
					inputVector.y += 0x10000;
				}
				if ((buttonMask & 0x80) != 0) {
					inputVector.x -= 0x10000;
					inputVector.y -= 0x10000;
				}
			}

			car.sliding = false;
			inputVector.normalize();
			inputVector.scale(inputForce);
			car.coasting = false;
			car.setSlopeForce(inputVector);
		} else {
			return;
		}
	}

	public final int getPendingMode() {
		return pendingMode;
	}

	public final int getCountdown() {
		return countdown;
	}

	public final int getPendingValue() {
		return pendingValue;
	}

	/**
	 * Clears the pending effect. The car's recoverMode takes the old stunned value before stunned
	 * and flipped are cleared.
	 */
	private void resetPending() {
		pendingMode = -1;
		countdown = 0;
		pendingValue = 0;
		VehiclePhysics car;
		(car = this.car).recoverMode = false;
		car.recoverMode = car.stunned;
		car.stunned = false;
		car.flipped = false;
		car.recoverTime = 0;
	}

	/**
	 * Starts a timed effect lasting value; it is ignored during a crash. Mode 0 stuns the car with
	 * sound 27, and mode 1 plays sound 28 and slows the balance drain and track ticks in update.
	 * Mode 2 flips the car with no countdown and keeps value in savedValue for rewind.
	 */
	public final void scheduleEvent(int eventMode, int value, int legacy) {
		if (state == STATE_CRASHREQ) {
			return;
		}
		pendingMode = eventMode;
		pendingValue = value;
		countdown = value;
		savedValue = 0;
		needsReset = true;
		if (eventMode == 2) {
			savedValue = value;
			pendingValue = -1;
			countdown = -1;
		}

		VehiclePhysics car;
		(car = this.car).recoverTime = 0;
		switch (eventMode) {
			case 0:
				car.stunned = true;
				break;
			case 2:
				car.flipped = true;
				break;
		}
		switch (eventMode) {
			case 0:
				host.playSound(27);
				break;
			case 1:
				host.playSound(28);
				break;
		}
	}

	/**
	 * True only during a mode 2 effect while the car reports that it is recovering.
	 */
	public final boolean isRaceActive() {
		if (pendingMode != 2) {
			return false;
		} else {
			return car.isRecovering();
		}
	}

	public final int getRecoverTime() {
		return car.recoverTime;
	}

	/**
	 * Replaces any pending effect with mode 3 lasting 1000.
	 */
	public final void retry() {
		resetPending();
		scheduleEvent(3, 1000, 0);
	}

	/**
	 * Restarts the countdown from the value a mode 2 event kept, so update can expire it.
	 */
	public final void rewind() {
		pendingValue = savedValue;
		countdown = savedValue;
		host.playSound(31);
	}

	/**
	 * Half-open rectangle overlap, so rectangles that only touch do not overlap. (0, 0, 10, 10)
	 * and (10, 0, 5, 5) return false because rectX equals x + w.
	 */
	public static boolean overlaps(
			int x, int y, int w, int h,
			int rectX, int rectY, int rectW, int rectH) {

		if (rectX >= x + w || rectY >= y + h
				|| x >= rectX + rectW || y >= rectY + rectH) {
			return false;
		}
		return true;
	}

	/**
	 * Clamps the car point into the closed rectangle to find its nearest point, then tests that
	 * offset against radius; a car inside the rectangle gives a zero offset.
	 */
	public static boolean clampDistance(int rectX, int rectY,
										int rectW, int rectH, int carX, int carY, int radius) {
		int clampedX = carX;
		int clampedY = carY;

		/* find nearest point on rectangle */
		if (carX < rectX) {
			clampedX = rectX;
		} else if (carX > rectX + rectW) {
			clampedX = rectX + rectW;
		}
		if (carY < rectY) {
			clampedY = rectY;
		} else if (carY > rectY + rectH) {
			clampedY = rectY + rectH;
		}
		return FixedMath.withinRange2(clampedX - carX, clampedY - carY, radius);
	}

	public final void clearQueue() {
		for (int i = 0; i < 8; i++) {
			queue[i] = -1;
		}
	}

	public final void setFlagValue(int id, int slot) {
		// Stores slot in flags[0], the value the stage 4, 9 and 10 checks read.
		flags[0] = slot;
	}

	public final int getFlagValue(int id) {
		return flags[0];
	}

	public final void setStateFlag(int idx, boolean value) {
		stateFlags[idx] = value;
	}

	public final boolean isLeadFlagSet(int idx) {
		return stateFlags[0];
	}

	/**
	 * Queues a one-time event and shows it. It is refused in two-slot races, for an event already
	 * unlocked, and after a failed run. The event is unlocked before queueing, so with all eight
	 * entries full it is dropped yet counted as shown, and the state still becomes message.
	 */
	public final boolean enqueueEvent(int eventId) {

		/* disabled in multi-slot races */
		if (slotCount > 1) {
			return false;
		}

		/* each event is shown only once */
		if (host.isUnlocked(eventId)) {
			return false;
		}

		if (state == STATE_COMPLETE_OVER) {
			return false;
		}

		host.unlock(eventId);

		for (int i = 0; i < 8
				; i++) {
			if (queue[i] != -1) {
				continue;
			}
			queue[i] = eventId;
			break;
		}

		/* show the message */
		setState(STATE_MESSAGE);

		return true;
	}

	/**
	 * Removes the shown event by shifting the queue left. A next entry reopens the menu through
	 * the message state, and an empty queue returns to idle.
	 */
	public final void dequeueEvent() {
		for (int i = 0; i < 7; i++) {
			queue[i] = queue[i + 1];
		}
		queue[7] = -1;
		if (queue[0] != -1) {
			setState(STATE_MESSAGE);
		} else {
			setState(STATE_IDLE);
		}
	}

	public final int peekEvent() {
		return queue[0];
	}

	/**
	 * Stage puzzle switches, where mask identifies the switch. On stage 2, hitting switch 2 or 4
	 * twice in a row queues event 20; stage 3 tracks switch order in stateFlags 1 to 5; stage 4
	 * counts hits of switch 1 in flags[0].
	 */
	public final void onSwitchOn(int mask) {

		switch (stage) {

			case 1:
				enqueueEvent(12);
				break;

			case 2:
				if (mask == 1) {
					enqueueEvent(7);
					if (stateFlags[4]) {
						enqueueEvent(13);
					}

					if (stateFlags[0]) {
						enqueueEvent(10);
						break;
					}
				} else if (mask == 2) {

					if (stateFlags[0]) {
						enqueueEvent(10);
					}

					if (flags[0] == mask) {
						enqueueEvent(20);
					}

					flags[0] = mask;
					flags[1] = 0;
					break;
				} else if (mask == 4) {
					if (flags[0] == mask) {
						enqueueEvent(20);
					}
					flags[0] = mask;
					flags[1] = 0;
				}
				break;

			// Flags 1 and 2 feed event 15 at the goal. Switch 64 arms flag 5 only while flag 3 is
			// clear, switch 16 disarms it, and switch 32 queues event 18 when it is armed.
			case 3:
				if (mask == 2) {
					stateFlags[1] = true;
				} else if (mask == 4) {
					stateFlags[2] = true;
				} else if (mask == 8) {
					if (stateFlags[0]) {
						enqueueEvent(9);
					}
				} else if (mask == 16) {
					if (!stateFlags[4]) {
						stateFlags[3] = false;
					}
					stateFlags[5] = false;
				} else if (mask == 32) {
					if (stateFlags[5]) {
						enqueueEvent(18);
					}
					stateFlags[3] = false;
					stateFlags[4] = false;
				} else if (mask == 64) {
					stateFlags[4] = true;
					if (!stateFlags[3]) {
						stateFlags[5] = true;
					}
				} else if (mask == 0x80) {
					stateFlags[3] = true;
					stateFlags[4] = false;
				}
				break;

			case 4:
				if (mask == 1) {
					flags[0]++;
				}
				break;

			case 5:
				if (mask == 4) {
					enqueueEvent(23);
				}
				break;

			case 7:
				enqueueEvent(37);
				break;

			case 9:
				if (!stateFlags[0]) {
					enqueueEvent(40);
				}
				break;
		}
	}

	/**
	 * On stage 4, op 1 after exactly two hits of switch 1 queues event 21.
	 */
	public final void onSwitchOff(int op) {

		switch (stage) {

			case 4:
				if (op == 1 && flags[0] == 2) {
					enqueueEvent(21);
				}
				break;
		}
	}
}
