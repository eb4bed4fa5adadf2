/*
 * Runs one in-game screen as a state machine held in `state`: loading (1 and 2), a board with a
 * countdown before the race (3 to 5), the live race (6), round results (7 and 8), a bare board (9)
 * and name entry for the score table (10). The host calls start once, then update, draw and the
 * key handlers each frame. enterState does each state's entry work, update advances loading steps
 * and timers, and draw paints the map board plus a dialog for the state. Race logic lives in the
 * RaceController session: this class turns key bits into session buttons, copies balance and slot
 * times into cached text through updateDisplays, and sets soft keys through GameMenu. newGame,
 * continueGame and restart record a pending mode that state 2 reads to start, resume or replay a
 * run, and a confirm key then enters that mode's state.
 */
package unnamed;

import java.io.IOException;

/**
 * Holds all per-screen state; every public entry point dispatches on `state`, so the same call
 * does different work depending on the current state.
 */
public final class GameScreen {
    private GameEngine host;
    private RaceController session;
    private int frameTime;
    private int width;
    private int height;
    private int maxHeaderWidth;
    /**
     * Current screen state: -1 until start, then 0 to 10 as set by enterState; update, draw,
     * onKeyDown and onKeyUp all switch on it.
     */
    private int state;
    /**
     * 1 hides the second time box and the second-slot handling; above 1 enables them. It comes
     * from host value 10 on newGame or from the session on continue.
     */
    private int playerCount;
    /**
     * Set to 3 by newGame, 4 by continueGame and 5 by restart and the state-7 advance; read on
     * entry to state 2, and entered as a state when the player confirms after loading.
     */
    private int pendingMode;
    private Font font;
    private Font numberFont;
    private Font headerFont;
    private int slotCount;
    /**
     * Up to 10 board positions filled by dealSlots; 10 is the largest entry of slotCounts.
     */
    private Vec3[] slotPositions;
    /**
     * Reused output for session.transformPoint in drawBoard, so no Vec3 is created per marker per
     * frame.
     */
    private Vec3 scratchPoint;
    /**
     * Last balance value written into balanceText; -1 forces updateDisplays to rebuild the text.
     */
    private int shownBalance;
    private Image balanceText;
    /**
     * Cached time values used by updateText; entering state 2 in mode 3 or 4 sets them to -1 so
     * the next updateDisplays rebuilds both strings.
     */
    private int player1Time;
    private Image player1TimeText;
    private int player2Time;
    private Image player2TimeText;
    /**
     * Seconds left in the pre-race countdown, reduced in steps of 5; a negative value means the
     * countdown is over and confirm is accepted.
     */
    private int timeLeft;
    /**
     * Milliseconds until the next countdown step; the starting -1 keeps the countdown idle until
     * states 3 to 5 set it to 250.
     */
    private int timerTicks;
    /**
     * Milliseconds before the result prompt shows in states 7 and 8; confirm counts only once this
     * is below zero.
     */
    private int delayTimer;
    /**
     * Loading step counter, 0 to 3 in state 1 and 0 to 17 in state 2; plus frameOffset it feeds
     * host.setProgress.
     */
    private int frameIndex;
    private int frameOffset;
    /**
     * Created in the second state-1 loading step and null before it.
     */
    MapScene map;
    private Image[] textBuffers;
    /**
     * Built by openMenu and used by the message view in state 6.
     */
    private Animator menuPanel;
    private Rect panelRect;
    private Image2 logo;
    /**
     * Slot count for each layout index 0 to 5; dealSlots adds up the earlier entries to find where
     * a layout starts in slotCoordinates.
     */
    public static final int[] slotCounts = {8, 6, 6, 8, 10, 6};
    /**
     * Packed x, y, z triples for all layouts in order: 44 slots in total, so 132 values.
     */
    public static final int[] slotCoordinates = {
        0, 0, 22000, 0, 0, -22000, 0, 22000, 0, 0, -22000,
        0, 0, 22000, 22000, 0, 22000, -22000, 0, -22000, -22000, 0,
        -22000, 22000, 0, 12000, 22000, 0, -12000, 22000, 0, 8000, -22000,
        0, -8000, -22000, 0, -22000, -12000, 0, 22000, -12000, 0, 0,
        22000, 0, 0, -22000, 0, 22000, 0, 0, -22000, 0, 22000,
        0, 0, -22000, 0, 0, 0, 8000, -22000, 0, -8000, -22000,
        0, 8000, 22000, 0, -8000, 22000, 0, -22000, 8000, 0, -22000,
        -8000, 0, 22000, 8000, 0, 22000, -8000, 0, 0, 0, 0,
        8000, -30000, 0, -8000, -30000, 0, 0, -15000, 0, 21928, 21980,
        0, 29980, 8071, 0, 12990, 7500, 0, -21928, 21980, 0, -29980,
        8071, 0, -12990, 7500, 0, 0, 22000, 0, 11000, 0, 0,
        -11000, 0, 0, 22000, -22000, 0, -22000, -22000, 0, 0, -22000
    };
    /**
     * Marker colours; drawBoard indexes them by a host value chosen by the current slot.
     */
    public static final int[] slotColors = { -2443776, -2443776, -11842741, -11842741, -11842741, -11842741, -2443776, -2443776, -2443776, -2443776, -11842741, -2443776, -11842741, -11842741, -11842741, -2443776, -2443776, -2443776 };
    private Rect overlayRect;
    private Image messageText;
    /**
     * Milliseconds left to show messageText; -1 means no message.
     */
    private int messageTimer;
    /**
     * Created on entering state 10 and holds the name being typed.
     */
    private TextInput textEditor;

    /**
     * Only allocates buffers and sets defaults. The session, the slot vectors and the text buffers
     * come from start, so start has to run before the other methods.
     */
    public GameScreen(GameEngine engine) {
        this.slotPositions = new Vec3[10];
        this.scratchPoint = new Vec3(0, 0);
        this.shownBalance = 0;
        this.balanceText = new Image(8);
        this.player1Time = 0;
        this.player1TimeText = new Image(16);
        this.player2Time = 0;
        this.player2TimeText = new Image(16);
        this.timeLeft = 0;
        this.timerTicks = -1;
        this.delayTimer = 0;
        this.map = null;
        this.textBuffers = new Image[4];
        this.panelRect = new Rect();
        this.overlayRect = new Rect();
        this.messageTimer = -1;
        this.host = engine;
        // -1 matches no case, so update and draw do nothing until start calls enterState(0).
        this.state = -1;
    }

    /**
     * Stores the session and screen size, enters state 0 and fills the board. The Vec3 entries
     * must exist before dealSlots(4) writes into them; layout 4 has 10 slots, the largest count,
     * so every entry gets a value.
     */
    public final void start(RaceController session, int width, int height) {
        this.session = session;
        this.width = width;
        this.height = height;
        this.enterState(0);
        for (int i = 0; i < 10; ++i) {
            this.slotPositions[i] = new Vec3(0, 0);
        }
        for (int i = 0; i < 4; ++i) {
            this.textBuffers[i] = new Image(256);
        }
        this.dealSlots(4);
    }

    /**
     * Frees the map, the panel and the editor. The map is only created in the second state-1
     * loading step, so release expects loading to have reached that point.
     */
    public final void release() {
        this.map.unload();
        this.map.release();
        this.menuPanel = null;
        this.textEditor = null;
        FixedMath.releaseMemory();
    }

    /**
     * The second soft key is 10, or 11 when the session is on hard difficulty. It is sent on
     * entering state 6 and after a difficulty toggle, so the label follows the setting.
     */
    private void sendKeyState() {
        GameMenu.setSoftKeys(42, 10 + (this.session.isHardDifficulty() ? 1 : 0));
    }

    /**
     * Runs the entry work for newState. The loop lets state 10 re-enter itself after a slot swap
     * without recursion; every other branch returns after one pass.
     */
    public final void enterState(int newState) {
        while (true) {
            final int oldState = this.state;
            this.state = newState;
            switch (this.state) {
                case 3:
                case 4:
                case 5: {
                    int level;
                    // The music track equals the stage number, capped at 13: stage 15 gives 13 and
                    // stage 5 gives 5.
                    if ((level = 1 + this.session.getStage() - 1) >= 14) {
                        level = 13;
                    }
                    this.host.playMusic(level);
                    // The board layout comes from host value 3 for slot 0 and host value 4 for any
                    // other slot.
                    if (this.session.getCurrentSlot() == 0) {
                        this.dealSlots(this.host.getValue(3));
                    } else {
                        this.dealSlots(this.host.getValue(4));
                    }
                    this.session.clampBalance();
                    // The timeout in milliseconds becomes whole seconds, and the first countdown
                    // step fires 250 ms later through updateDisplays.
                    this.timeLeft = this.session.getTimeout() / 1000;
                    this.timerTicks = 250;
                    GameMenu.setSoftKeys(42, -1);
                    return;
                }
                case 10: {
                    // Name entry is offered only if the current slot's time earns a place in this
                    // level's table. If it does not, a non-zero slot swaps and the loop retries
                    // state 10 for the other slot; slot 0 queues host input 2, 9 instead.
                    if (GameEngine.findScoreSlot(this.computeLevel(), this.session.getSlotTime(this.session.getCurrentSlot())) == -1) {
                        if (this.session.getCurrentSlot() != 0) {
                            this.session.swapSlot();
                            newState = 10;
                            continue;
                        }
                        this.host.queueInput(2, 9);
                        return;
                    } else {
                        // The text box is 100 pixels wide and one font line tall, centred on
                        // screen: with width 240, height 320 and font height 12 it sits at x 70, y
                        // 154. The rect goes back to the pool once the TextInput is built.
                        final Rect box = FixedMath.obtainRect(this.width - 100 >> 1, this.height - this.font.getHeight() >> 1, 100, this.font.getHeight());
                        this.textEditor = new TextInput(this.font, new Image(""), box);
                        FixedMath.recycleRect(box);
                        GameMenu.setSoftKeys(42, -1);
                        return;
                    }
                }
                case 2: {
                    // Coming from state 1 the progress continues from 3 out of 20 (goal 17 + 3),
                    // so loading reads as one bar. From any other state it restarts at 0 out of 17
                    // and the HUD is laid out again, because state 1 did not run.
                    this.frameOffset = ((oldState == 1) ? 3 : 0);
                    this.host.setGoal(17 + this.frameOffset);
                    if (this.frameOffset == 0) {
                        this.host.layoutHud();
                    }
                    this.frameIndex = 0;
                    // Mode 4 resumes a saved game: it loads, moves the session to its next slot
                    // and takes the player count from the session. Setting the caches to -1 makes
                    // updateDisplays rebuild every text buffer.
                    if (this.pendingMode == 4) {
                        this.host.loadGame();
                        this.session.advanceSlot();
                        this.playerCount = this.session.getSlotCount();
                        this.shownBalance = -1;
                        this.player1Time = -1;
                        this.player2Time = -1;
                        this.updateDisplays();
                        return;
                    }
                    // Mode 3 starts a new run. Host value 9 equal to 1 adds 6 to the course index
                    // and is also passed to session.start; course 2 with that value starts course
                    // 8.
                    if (this.pendingMode == 3) {
                        int course = this.host.getValue(0);
                        if (this.host.getValue(9) == 1) {
                            course += 6;
                        }
                        this.session.setLevel(this.host.getValue(11));
                        this.session.start(0, this.playerCount, course, this.host.getValue(9));
                        this.shownBalance = -1;
                        this.player1Time = -1;
                        this.player2Time = -1;
                        this.updateDisplays();
                        return;
                    }
                }
                // Mode 5 and any other mode fall through from case 2 to here and do no further
                // setup.
                case 9: {
                    return;
                }
                // Loading starts with a 20-step progress goal; its first three steps run in the
                // state-1 branch of update.
                case 1: {
                    this.host.setGoal(20);
                    this.host.layoutHud();
                    this.frameOffset = 0;
                    this.frameIndex = 0;
                    return;
                }
                case 6: {
                    this.sendKeyState();
                    return;
                }
                // Both result states wait 2000 ms before the prompt shows and confirm is accepted.
                case 7:
                case 8: {
                    this.delayTimer = 2000;
                    GameMenu.setSoftKeys(42, -1);
                    return;
                }
                case 0: {
                    return;
                }
            }
            return;
        }
    }

    /**
     * Records a new run for playerCount players. Before state 2 nothing more happens here: state 1
     * enters state 2 itself and reads pendingMode at that point.
     */
    public final void newGame() {
        this.playerCount = this.host.getValue(10);
        this.pendingMode = 3;
        if (this.state >= 2) {
            this.enterState(2);
        }
    }

    /**
     * Same deferral as newGame: the resume happens when state 2 is next entered.
     */
    public final void continueGame() {
        this.pendingMode = 4;
        if (this.state >= 2) {
            this.enterState(2);
        }
    }

    /**
     * Restarts the round, saves with true, then reloads through state 2 in mode 5; after loading,
     * confirm enters state 5.
     */
    public final void restart() {
        this.session.restartRound();
        this.pendingMode = 5;
        this.host.saveGame(true);
        this.enterState(2);
    }

    /**
     * Picks the result screen from the session's target stage. Zero or more goes to state 7,
     * saving with true only when the target is above zero; a negative target goes to state 8 with
     * a save flagged false.
     */
    public final void onBalanceCheck() {
        if (this.session.getTargetStage() >= 0) {
            if (this.session.getTargetStage() > 0) {
                this.host.saveGame(true);
            } else {
                this.host.saveGame(false);
            }
            this.enterState(7);
        } else {
            this.host.saveGame(false);
            this.enterState(8);
        }
    }

    public final void setHudValue(final int value) {
        this.map.setTarget(value);
    }

    /**
     * Advances one frame. frameTime is stored first because updateDisplays reads it to run every
     * timer.
     */
    public final void update(int elapsed) throws IOException {
        this.frameTime = elapsed;
        switch (this.state) {
            case 9: {
                return;
            }
            // State 0 lasts one update and only moves into loading.
            case 0: {
                this.enterState(1);
                return;
            }
            case 2: {
                // One session.beginStage step per update, 17 in total; after that, state 2 waits
                // for a confirm key in onKeyUp.
                if (this.frameIndex < 17) {
                    this.session.beginStage(this.frameIndex);
                    ++this.frameIndex;
                    return;
                }
                break;
            }
            case 1: {
                // Loading is split over three updates, one chunk per frame: fonts, then the map,
                // then the logo.
                if (this.frameIndex < 3) {
                    switch (this.frameIndex) {
                        case 0: {
                            this.font = this.host.getFont(0);
                            this.numberFont = this.host.getFont(1);
                            this.headerFont = this.host.getFont(2);
                            // Measures seven copies of each digit in headerFont and keeps the
                            // widest, the length updateText produces, so drawBoard can size the
                            // time boxes. player1TimeText is used as scratch here.
                            int widest = -1;
                            for (int digit = 0; digit <= 9; ++digit) {
                                this.player1TimeText.setLength(0);
                                for (int i = 0; i < 7; ++i) {
                                    this.player1TimeText = this.player1TimeText.append(digit);
                                }
                                widest = Math.max(this.headerFont.stringWidth(this.player1TimeText), widest);
                            }
                            this.maxHeaderWidth = widest;
                            break;
                        }
                        case 1: {
                            // The session is given the map only after the map has loaded.
                            this.map = new MapScene(this.host);
                            this.map.load();
                            this.session.setTrack(this.map);
                            break;
                        }
                        case 2: {
                            // The logo is loaded once and kept, since release does not clear it.
                            if (this.logo == null) {
                                this.logo = FixedMath.loadImage(2573, false);
                                break;
                            }
                            break;
                        }
                    }
                    ++this.frameIndex;
                    return;
                }
                // After the third step, loading continues in state 2.
                this.enterState(2);
                return;
            }
            case 3:
            case 4:
            case 5: {
                this.updateDisplays();
                return;
            }
            case 6: {
                // Pointer events from the map are handled once their delay has run out.
                // pointerMode is reset to -1 before dispatch so the same event is not sent again
                // next frame; event 2 also sets the map target to 3.
                this.session.update(this.frameTime);
                if (this.map.pointerTimeLeft <= 0 && this.map.pointerMode != -1) {
                    int event = this.map.pointerMode;
                    this.map.pointerMode = -1;
                    this.session.handleEvent(event);
                    if (event == 2) {
                        this.setHudValue(3);
                    }
                }
                this.updateDisplays();
                return;
            }
            case 10: {
                final TextInput textEditor = this.textEditor;
                // The caret shows in the first 512 ms of each 1024 ms period (bit 9 of the
                // millisecond count), and stays on while a multi-tap character is pending (lastKey
                // not -1).
                final boolean showCaret = ((FixedMath.toMillis(textEditor.blinkTime) >> 9 & 0x1) == 0x0 || textEditor.lastKey != -1) ? true : false;
                textEditor.showCaret = showCaret;
                // After more than 1000 ms without another press, a pending multi-tap character is
                // committed: the cursor moves past it if there is room, and lastKey and
                // repeatCount reset so the next press starts a new character.
                if (FixedMath.toMillis(textEditor.pressTime) > 1000 & textEditor.lastKey != -1) {
                    if (textEditor.cursor < textEditor.text.capacity() && textEditor.cursor < textEditor.text.length()) {
                        textEditor.moveCursor(1);
                    }
                    textEditor.lastKey = -1;
                    textEditor.repeatCount = 0;
                }
                break;
            }
            case 7:
            case 8: {
                this.updateDisplays();
                break;
            }
        }
    }

    /**
     * Refreshes the text caches and ticks every timer by frameTime. Only changed values are
     * reformatted, so most frames do no string work.
     */
    private void updateDisplays() {
        int displayValue;
        if ((displayValue = FixedMath.toDisplayValue(this.session.getSlotBalance())) != this.shownBalance) {
            this.shownBalance = displayValue;
            this.balanceText.setLength(0);
            // Pads to at least two digits. A value of 7 becomes "07"; the loop runs at most once
            // because i is set to 1 after the first zero, and 42 gets no padding.
            for (int i = 10; this.shownBalance / i == 0 && i > 1; i = 1) {
                this.balanceText.append("0");
            }
            this.balanceText.append(this.shownBalance);
        }
        // Each 250 ms countdown step takes 5 from timeLeft and grants a bonus while the result
        // stays non-negative. With timeLeft 12 the steps give 7 and 2, two bonuses, then -3, after
        // which timerTicks is not reloaded.
        if (this.timerTicks >= 0) {
            this.timerTicks -= this.frameTime;
            if (this.timerTicks <= 0) {
                this.timeLeft -= 5;
                if (this.timeLeft >= 0) {
                    this.timerTicks = 250;
                    this.session.grantBonus();
                }
            }
        }
        // delayTimer stops being reduced once it is negative, and that negative value is what the
        // result screens test.
        if (this.delayTimer >= 0) {
            this.delayTimer -= this.frameTime;
        }
        // Player 2's text is kept up to date only with two or more players.
        this.player1Time = updateText(this.session.getSlotTime(0), this.player1Time, this.player1TimeText);
        if (this.playerCount > 1) {
            this.player2Time = updateText(this.session.getSlotTime(1), this.player2Time, this.player2TimeText);
        }
        if (this.messageTimer >= 0) {
            this.messageTimer -= this.frameTime;
        }
    }

    /**
     * Writes value as zero-padded seven-digit text into sb when it differs from cachedValue, and
     * returns the value now shown; negative values count as 0. For 345 it adds four zeros (for
     * 1000000 down to 1000), stops at 100 and gives "0000345"; 0 gives "0000000".
     */
    private static int updateText(int value, int cachedValue, final Image sb) {
        if (value < 0) {
            value = 0;
        }
        if (value != cachedValue) {
            cachedValue = value;
            sb.setLength(0);
            int i = 1000000;
            while (cachedValue / i == 0 && i > 1) {
                sb.append("0");
                i /= 10;
            }
            sb.append(cachedValue);
        }
        return cachedValue;
    }

    /**
     * Picks the score table: 3 for the retry-course result, else 2 in endless mode, else 1 after
     * stage 6, else 0. The checks run in that order, so a retry result wins over endless mode.
     */
    private int computeLevel() {
        int level = 0;
        if (this.session.getResultCode() == RaceController.RESULT_RETRY_COURSE) {
            level = 3;
        } else if (this.session.getMode() == RaceController.MODE_ENDLESS) {
            level = 2;
        } else if (this.session.getStage() > 6) {
            level = 1;
        }
        return level;
    }

    /**
     * Only state 6 reacts to presses, and true is returned for every key. Keys 32 and 64 are first
     * remapped through GameMenu.
     */
    public final boolean onKeyDown(int key) {
        if (key == 32 || key == 64) {
            key = GameMenu.mapKeyAction(key);
        }
        switch (this.state) {
            case 6: {
                // Outside the message view each key bit presses one session button. The break
                // after this switch ends case 6, so the message-view keys below are not checked.
                if (this.session.getState() != RaceController.STATE_MESSAGE) {
                    switch (key) {
                        case 1: {
                            this.session.setButton(RaceController.steerRate, true);
                            break;
                        }
                        case 2: {
                            this.session.setButton(RaceController.handbrakeRate, true);
                            break;
                        }
                        case 4: {
                            this.session.setButton(RaceController.accelRate, true);
                            break;
                        }
                        case 8: {
                            this.session.setButton(RaceController.brakeRate, true);
                            break;
                        }
                        case 256: {
                            this.session.setButton(RaceController.playerCount, true);
                            break;
                        }
                        case 512: {
                            this.session.setButton(RaceController.steerRateHard, true);
                            break;
                        }
                        case 1024: {
                            this.session.setButton(RaceController.defaultMode, true);
                            break;
                        }
                        case 2048: {
                            this.session.setButton(RaceController.accelRateHard, true);
                            break;
                        }
                        case 8192: {
                            this.session.setButton(RaceController.brakeRateHard, true);
                            break;
                        }
                        case 16384: {
                            this.session.setButton(RaceController.stepCount, true);
                            break;
                        }
                        case 32768: {
                            this.session.setButton(RaceController.handbrakeRateHard, true);
                            break;
                        }
                        case 65536: {
                            this.session.setButton(RaceController.slotLimit, true);
                            break;
                        }
                        case 131072:
                            // Debug key, active only with cheats on and the host's skip-intro
                            // flag. It advances the stage, wrapping 6 to 0, and settles on it; key
                            // is reused to hold the stage.
                            if (GameEngine.cheatsEnabled && this.host.isSkipIntro()) {
                                if ((key = this.session.getStage()) == 6) {
                                    key = 0;
                                }
                                else {
                                    ++key;
                                }
                                this.session.settle(key);
                                break;
                            }
                            break;
                        case 262144:
                            // Debug key under the same condition: it restores the goal and
                            // restarts the run with true.
                            if (GameEngine.cheatsEnabled && this.host.isSkipIntro()) {
                                this.session.restoreGoal();
                                this.session.beginRun(true);
                                break;
                            }
                            break;
                    }
                    break;
                }
                // In the message view, confirm keys dequeue the session's event, and keys 1 and 2
                // scroll the panel that openMenu must have built.
                if (key == 16 || key == 4096) {
                    this.session.dequeueEvent();
                    break;
                }
                if (key == 1) {
                    this.menuPanel.scrollUp();
                    break;
                }
                if (key == 2) {
                    this.menuPanel.scrollDown();
                    break;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Does nothing before state 3. Otherwise it saves the soft keys, queues host input 3, -1,
     * releases button 0 and refreshes the session's host.
     */
    public final void abort() {
        if (this.state < 3) {
            return;
        }
        GameMenu.saveSoftKeys();
        this.host.queueInput(3, -1);
        this.session.setButton(0, false);
        this.session.getHost().refresh();
    }

    /**
     * Handles key releases by state; true is returned for every key.
     */
    public final boolean onKeyUp(int key) {
        if (key == 32 || key == 64) {
            key = GameMenu.mapKeyAction(key);
        }
        // Key 524288 aborts the screen, except in name entry with text present, where it is
        // handled below as delete.
        if (key == 524288) {
            if (this.state != 10 || this.textEditor.length() == 0) {
                this.abort();
                return true;
            }
        }
        switch (this.state) {
            case 1:
            case 2: {
                // Confirm is ignored until all 17 stage steps are done, then enters the pending
                // mode's state (3, 4 or 5). Other listed keys page the host's summary view.
                if (key == 16 || key == 4096) {
                    if (this.frameIndex >= 17) {
                        this.enterState(this.pendingMode);
                        break;
                    }
                    break;
                } else if (key == 1 || key == 512) {
                    this.host.summaryView.next();
                    break;
                } else if (key == 2 || key == 32768) {
                    this.host.summaryView.previous();
                    break;
                }
                break;
            }
            case 3:
            case 4:
            case 5: {
                // Confirm works only once the countdown is over; it plays sound 18 and starts the
                // race.
                if (this.timeLeft < 0 && (key == 16 || key == 4096)) {
                    this.host.playSound(18);
                    this.enterState(6);
                    break;
                }
                break;
            }
            case 6: {
                // Releases mirror onKeyDown, but several keys go through updateButtons instead of
                // setButton. Key 123 toggles difficulty and refreshes the soft-key label.
                switch (key) {
                    case 1: {
                        this.session.updateButtons(RaceController.steerRate, false);
                        break;
                    }
                    case 2: {
                        this.session.updateButtons(RaceController.handbrakeRate, false);
                        break;
                    }
                    case 4: {
                        this.session.updateButtons(RaceController.accelRate, false);
                        break;
                    }
                    case 8: {
                        this.session.updateButtons(RaceController.brakeRate, false);
                        break;
                    }
                    case 123: {
                        this.session.toggleDifficulty();
                        this.sendKeyState();
                        break;
                    }
                    case 256: {
                        this.session.setButton(RaceController.playerCount, false);
                        break;
                    }
                    case 512: {
                        this.session.updateButtons(RaceController.steerRateHard, false);
                        break;
                    }
                    case 1024: {
                        this.session.setButton(RaceController.defaultMode, false);
                        break;
                    }
                    case 2048: {
                        this.session.updateButtons(RaceController.accelRateHard, false);
                        break;
                    }
                    case 8192: {
                        this.session.updateButtons(RaceController.brakeRateHard, false);
                        break;
                    }
                    case 16384: {
                        this.session.setButton(RaceController.stepCount, false);
                        break;
                    }
                    case 32768: {
                        this.session.updateButtons(RaceController.handbrakeRateHard, false);
                        break;
                    }
                    case 65536: {
                        this.session.setButton(RaceController.slotLimit, false);
                        break;
                    }
                }
                break;
            }
            case 7: {
                // With a positive target stage, confirm moves to the next slot and reloads through
                // state 2 in mode 5. There is no break, so control continues into the state-8
                // checks below.
                if (this.delayTimer < 0 && (key == 16 || key == 4096) && this.session.getTargetStage() > 0) {
                    this.session.nextSlot();
                    this.pendingMode = 5;
                    this.enterState(2);
                }
            }
            case 8: {
                if (this.delayTimer < 0 && (key == 16 || key == 4096)) {
                    // On confirm, a single player with target stage 0 who has not passed stage 6
                    // and is not in endless mode goes to host input 4, 6. Otherwise a target of
                    // zero or less opens name entry.
                    if (this.session.getTargetStage() == 0 && this.session.getStage() <= 6 && this.playerCount == 1 && this.session.getMode() != RaceController.MODE_ENDLESS) {
                        this.host.queueInput(4, 6);
                    } else if (this.session.getTargetStage() <= 0) {
                        this.enterState(10);
                    }
                    break;
                }
                break;
            }
            case 10: {
                // Confirm with a name stores the score for the current slot. With more than one
                // player and a non-zero slot, the slot swaps and state 10 is entered again for the
                // other entry; otherwise the level is recorded in GameMenu and host input 2, 9 is
                // queued. An empty name falls through to the soft-key update below.
                if (key == 16) {
                    if (this.textEditor.length() > 0) {
                        this.host.insertScore(this.computeLevel(), this.session.getSlotTime(this.session.getCurrentSlot()), this.textEditor.text);
                        if (this.playerCount > 1 && this.session.getCurrentSlot() != 0) {
                            this.session.swapSlot();
                            this.enterState(10);
                        } else {
                            GameMenu.selectedLevel = this.computeLevel();
                            this.host.queueInput(2, 9);
                        }
                        break;
                    }
                } else {
                    final TextInput textInput = this.textEditor;
                    final int keyCode = key;
                    FixedMath.clearHold(textInput.pressTime);
                    // Delete first commits a pending multi-tap character by moving past it, so the
                    // character before the cursor is removed. Text then shifts left over it: "ABC"
                    // with cursor 2 becomes "AC" with cursor 1.
                    if (keyCode == 524288) {
                        if (textInput.text.length() > 0) {
                            if (textInput.lastKey != -1) {
                                textInput.moveCursor(1);
                            }
                            textInput.lastKey = -1;
                            textInput.repeatCount = 0;
                            if (textInput.cursor > 0) {
                                // A cursor beyond the end of the text only steps back.
                                if (textInput.text.length() < textInput.cursor) {
                                    textInput.moveCursor(-1);
                                } else {
                                    final int length = textInput.text.length();
                                    for (int i = textInput.cursor - 1; i < length - 1; ++i) {
                                        textInput.text.setCharAt(i, textInput.text.charAt(i + 1));
                                    }
                                    if (length > 0) {
                                        textInput.text.setLength(length - 1);
                                    }
                                    textInput.moveCursor(-1);
                                }
                            }
                        }
                    }
                    // Map keypad bits 128..65536 to a character table slot
                    int slot = -1;
                    // Bit 128 shifted left index times gives the slot: 128 is slot 0, 256 slot 1,
                    // 65536 slot 9. Other values keep slot -1.
                    if (keyCode >= 128 && keyCode <= 65536) {
                        int bit = 128;
                        for (int index = 0; index < 10; ++index) {
                            if (bit == keyCode) {
                                slot = index;
                                break;
                            }
                            bit <<= 1;
                        }
                    }
                    int code = keyCode;
                    // Direct character input arrives offset by 1049810
                    if (code >= 1049810) {
                        code -= 1049810;
                        // Slot -2 marks a finished character that skips multi-tap handling.
                        slot = -2;
                    }
                    // A slot with no characters counts as navigation, so its code goes to the
                    // cursor keys below.
                    if (slot >= 0 && textInput.charTable[slot].length() == 0) {
                        slot = -1;
                    }
                    if (slot == -1) {
                        // Codes 4 and 8 move the cursor left and right and drop any pending
                        // multi-tap state, which commits the pending character where it stands.
                        switch (code) {
                            case 4: {
                                textInput.lastKey = -1;
                                textInput.repeatCount = 0;
                                if (textInput.cursor > 0) {
                                    textInput.moveCursor(-1);
                                    break;
                                }
                                break;
                            }
                            case 8: {
                                textInput.lastKey = -1;
                                textInput.repeatCount = 0;
                                if (textInput.cursor < textInput.text.length()) {
                                    textInput.moveCursor(1);
                                    break;
                                }
                                break;
                            }
                        }
                    } else if (slot == -2) {
                        // Direct characters are inserted at the cursor and advance it while
                        // capacity remains; when the text is full they overwrite the character at
                        // the cursor.
                        textInput.repeatCount = 0;
                        if (textInput.text.length() < textInput.text.capacity()) {
                            textInput.insert(textInput.cursor, (char)code);
                            textInput.moveCursor(1);
                        } else if (textInput.cursor < textInput.text.capacity()) {
                            textInput.text.setCharAt(textInput.cursor, (char)code);
                        }
                        textInput.lastKey = -1;
                    } else {
                        // Multi-tap: pressing the same key again cycles to the next character in
                        // its table. A different key first commits the pending character by moving
                        // right, and a repeatCount of -1 is reset to 0.
                        if (textInput.lastKey == code) {
                            ++textInput.repeatCount;
                        } else if (textInput.cursor < textInput.text.length() && textInput.lastKey != -1) {
                            textInput.moveCursor(1);
                            textInput.repeatCount = 0;
                        } else if (textInput.repeatCount == -1) {
                            textInput.repeatCount = 0;
                        }
                        final int tableLength = textInput.charTable[slot].length();
                        // The character is repeatCount modulo the table length: a 4-character
                        // table pressed five times shows entries 0, 1, 2, 3 and then 0 again.
                        int charIndex = textInput.repeatCount % tableLength;
                        // Text cannot start with a space. At cursor 0 a space entry is skipped to
                        // the next entry; if that is also a space the press is dropped, the
                        // multi-tap state clears and the soft keys refresh before returning.
                        if (textInput.cursor == 0 && textInput.charTable[slot].charAt(charIndex) == ' ') {
                            ++textInput.repeatCount;
                            if (textInput.charTable[slot].charAt(charIndex = textInput.repeatCount % textInput.charTable[slot].length()) == ' ') {
                                textInput.repeatCount = 0;
                                textInput.lastKey = -1;
                                if (this.textEditor.length() > 0) {
                                    GameMenu.setSoftKeys(77, 76);
                                } else {
                                    GameMenu.setSoftKeys(42, -1);
                                }
                                return true;
                            }
                        }
                        // A first press inserts without moving the cursor and records lastKey, so
                        // later presses overwrite the same position. The insert is skipped when
                        // the text is full.
                        if (textInput.repeatCount == 0) {
                            if (textInput.text.length() < textInput.text.capacity()) {
                                textInput.insert(textInput.cursor, textInput.charTable[slot].charAt(charIndex));
                                textInput.lastKey = code;
                            }
                        } else if (textInput.lastKey != -1 && textInput.cursor < textInput.text.capacity()) {
                            textInput.text.setCharAt(textInput.cursor, textInput.charTable[slot].charAt(charIndex));
                        }
                    }
                }
                // The soft keys show whether there is a name to submit: 77 and 76 with text, 42
                // alone when empty.
                if (this.textEditor.length() > 0) {
                    GameMenu.setSoftKeys(77, 76);
                    break;
                }
                GameMenu.setSoftKeys(42, -1);
                break;
            }
        }
        return true;
    }

    /**
     * Draws the centred three-line end-of-round box. In a multi-player game on slot 1, the second
     * line ends in "2" when slot 1's time is greater than slot 0's, and in "1" otherwise.
     */
    private void drawDialog(final Canvas2 canvas2) {
        final Rect dialogRect = FixedMath.obtainRect();
        Image firstLine;
        Image secondLine;
        if (this.playerCount > 1 && this.session.getCurrentSlot() == 1) {
            firstLine = GameEngine.getText(94);
            secondLine = GameEngine.getText(166).concat((this.session.getSlotTime(1) > this.session.getSlotTime(0)) ? "2" : "1");
        } else {
            firstLine = GameEngine.getText(93);
            secondLine = GameEngine.getText(94);
        }
        final Image prompt = GameEngine.getText(2);
        // The width is the widest of the three lines plus 4; the height fits three font lines plus
        // 14 pixels. Since - binds tighter than >>, the centring is (screen - box) / 2: width 240
        // and a box of 100 give x 70.
        dialogRect.set(0, 0, Math.max(Math.max(this.font.stringWidth(firstLine), this.font.stringWidth(secondLine)), this.font.stringWidth(prompt)) + 4, 4 + 2 + this.font.getHeight() * 3 + 8);
        dialogRect.x = this.width - dialogRect.width >> 1;
        dialogRect.y = this.height - dialogRect.height >> 1;
        // The rect grows by 2 on each side for the frame and then shrinks back, so the text is
        // laid out inside the frame's inner area.
        dialogRect.inset(dialogRect, -2, -2);
        canvas2.drawFrame(dialogRect, -1, 0, 2);
        dialogRect.inset(dialogRect, 2, 2);
        final int firstLineY = dialogRect.y + 2;
        final int centerX = this.width >> 1;
        this.font.drawCentered(canvas2, firstLine, centerX, firstLineY);
        final int secondLineY = firstLineY + (this.font.getHeight() + 5);
        this.font.drawCentered(canvas2, secondLine, centerX, secondLineY);
        final int promptY = secondLineY + (this.font.getHeight() + 5);
        // The prompt appears only after the 2000 ms delay, which is when onKeyUp starts accepting
        // confirm.
        if (this.delayTimer < 0) {
            this.font.drawCentered(canvas2, prompt, centerX, promptY);
        }
        FixedMath.recycleRect(dialogRect);
    }

    /**
     * Paints the current state. Each dialog takes a pooled Rect and returns it before leaving.
     */
    public final void draw(final Canvas2 canvas2) {
        switch (this.state) {
            case 0: {
                return;
            }
            case 1:
            case 2: {
                // Progress is frameIndex plus frameOffset, measured against the goal set in
                // enterState.
                this.host.setProgress(frameIndex + frameOffset);
                host.paintScreen(canvas2);
                return;
            }
            case 3:
            case 4:
            case 5: {
                this.drawBoard(canvas2);
                // After the countdown, a box names the slot (slot index + 1) above the confirm
                // prompt.
                if (this.timeLeft < 0) {
                    final Rect dialogRect = FixedMath.obtainRect();
                    final Image title = GameEngine.getText(81).withNumber(this.session.getCurrentSlot() + 1);
                    final Image prompt = GameEngine.getText(2);
                    int max = Math.max(this.font.stringWidth(title), this.font.stringWidth(prompt));
                    // Odd text widths are rounded up to even: 101 becomes 102.
                    if ((max & 0x1) == 0x1) {
                        ++max;
                    }
                    dialogRect.set(0, 0, max + 4, 2 * (this.font.getHeight() + 2) + 5);
                    dialogRect.x = this.width - dialogRect.width >> 1;
                    dialogRect.y = this.height - dialogRect.height >> 1;
                    dialogRect.inset(dialogRect, -2, -2);
                    canvas2.drawFrame(dialogRect, -1, 0, 2);
                    dialogRect.inset(dialogRect, 2, 2);
                    final int top = dialogRect.y + 2;
                    final int centerX = this.width >> 1;
                    this.font.drawCentered(canvas2, title, centerX, top);
                    this.font.drawCentered(canvas2, prompt, centerX, top + (this.font.getHeight() + 5));
                    FixedMath.recycleRect(dialogRect);
                    return;
                }
                final Rect infoRect = FixedMath.obtainRect();
                final Image heading = GameEngine.getText(80);
                final Image stageName = GameEngine.getText(82 + this.session.getStage() - 1);
                final int textWidth = Math.max(this.font.stringWidth(heading), this.font.stringWidth(stageName));
                final Image text = new Image(32);
                // The countdown text has at least two digits: 7 shows as "07" and 12 as "12".
                if (this.timeLeft < 0) {
                    text.append(0);
                    text.append(0);
                } else if (this.timeLeft < 10) {
                    text.append(0);
                    text.append(this.timeLeft);
                } else {
                    text.append(this.timeLeft);
                }
                final int countdownWidth = this.numberFont.stringWidth(text);
                // The box holds the two text lines on the left and the countdown on the right,
                // with 15 pixels between them plus padding. Its height is the larger of the
                // two-line block and the number font.
                infoRect.set(0, 0, textWidth + countdownWidth + 15 + 4, 4 + Math.max(2 * this.font.getHeight() + 10, this.numberFont.getHeight()));
                infoRect.x = this.width - infoRect.width >> 1;
                infoRect.y = this.height - infoRect.height >> 1;
                infoRect.inset(infoRect, -2, -2);
                canvas2.drawFrame(infoRect, -1, 0, 2);
                infoRect.inset(infoRect, 2, 2);
                final int textY = infoRect.y + 2 + 5;
                final int textX = infoRect.x + 2 + 5 + (textWidth >> 1);
                this.font.drawCentered(canvas2, heading, textX, textY);
                this.font.drawCentered(canvas2, stageName, textX, textY + this.font.getHeight());
                this.numberFont.drawNumber(canvas2, text, infoRect.x + infoRect.width - 2 - (countdownWidth >> 1), infoRect.y + (infoRect.height >> 1));
                FixedMath.recycleRect(infoRect);
                return;
            }
            case 6: {
                this.drawBoard(canvas2);
                // The message panel is centred vertically in the screen area above GameMenu's
                // panel. The canvas is translated by offsetY for all panel drawing and translated
                // back afterwards, so panel coordinates start at the y of 0 set in openMenu.
                if (this.session.getState() == RaceController.STATE_MESSAGE) {
                    final int lineHeight = this.font.getHeight();
                    final int offsetY = this.height - GameMenu.getPanelHeight() - this.panelRect.height >> 1;
                    canvas2.translate(0, offsetY);
                    canvas2.drawFrame(this.panelRect, 16777215, 0, 1);
                    canvas2.drawImage(this.logo, this.width - this.logo.getWidth() >> 1, 8);
                    final Image heading = GameEngine.getText(115);
                    this.drawCentered(canvas2, this.font, heading, 8 + (this.logo.getHeight() + (lineHeight >> 1)));
                    this.menuPanel.paint(canvas2);
                    final Image prompt = GameEngine.getText(2);
                    this.drawCentered(canvas2, this.font, prompt, this.panelRect.y + this.panelRect.height - 8 - this.font.getHeight());
                    canvas2.translate(0, -offsetY);
                    return;
                }
                return;
            }
            case 8: {
                this.drawBoard(canvas2);
                this.drawDialog(canvas2);
                return;
            }
            case 7: {
                this.drawBoard(canvas2);
                // A finished session shows the same dialog as state 8; otherwise a four-line
                // result box with the bonus line is drawn.
                if (this.session.isFinished()) {
                    this.drawDialog(canvas2);
                    return;
                }
                final Rect resultRect = FixedMath.obtainRect();
                final Image firstLine = GameEngine.getText(5);
                final Image secondLine = GameEngine.getText(6);
                // The bonus shown is the displayed balance times 100.
                final Image bonusLine = GameEngine.getText(7).concat(FixedMath.toDisplayValue(this.session.getSlotBalance()) * 100);
                final Image prompt = GameEngine.getText(2);
                obtainRectSet: {
                    // Only the first line and the prompt are measured; the width adds 68 pixels to
                    // the wider of the two.
                    resultRect.set(0, 0, Math.max(this.font.stringWidth(firstLine), this.font.stringWidth(prompt)) + 4 + 64, 4 * this.font.getHeight() + 10 + 4);
                }
                resultRect.x = this.width - resultRect.width >> 1;
                resultRect.y = this.height - resultRect.height >> 1;
                resultRect.inset(resultRect, -2, -2);
                canvas2.drawFrame(resultRect, -1, 0, 2);
                resultRect.inset(resultRect, 2, 2);
                final int firstLineY = resultRect.y + 2;
                final int centerX = this.width >> 1;
                this.font.drawCentered(canvas2, firstLine, centerX, firstLineY);
                final int secondLineY = firstLineY + (this.font.getHeight() + 5);
                this.font.drawCentered(canvas2, secondLine, centerX, secondLineY);
                // The bonus line follows the second line without the 5-pixel gap used between the
                // other lines.
                final int bonusY = secondLineY + this.font.getHeight();
                this.font.drawCentered(canvas2, bonusLine, centerX, bonusY);
                final int promptY = bonusY + (this.font.getHeight() + 5);
                if (this.delayTimer < 0) {
                    this.font.drawCentered(canvas2, prompt, centerX, promptY);
                }
                FixedMath.recycleRect(resultRect);
                return;
            }
            case 9: {
                this.drawBoard(canvas2);
                return;
            }
            case 10: {
                this.drawBoard(canvas2);
                final Rect entryRect = FixedMath.obtainRect();
                Image firstLine;
                // With several players, the heading names the slot whose name is being entered.
                if (this.playerCount > 1) {
                    firstLine = GameEngine.getText(81).withNumber(this.session.getCurrentSlot() + 1);
                } else {
                    firstLine = GameEngine.getText(162);
                }
                final Image secondLine = GameEngine.getText(163);
                final int linesWidth = Math.max(this.font.stringWidth(firstLine), this.font.stringWidth(secondLine));
                final Image prompt = GameEngine.getText(2);
                // The height makes room for three text lines, the editor's height and 19 pixels of
                // padding.
                entryRect.set(0, 0, Math.max(this.font.stringWidth(prompt), linesWidth) + 4, 4 + 2 + this.font.getHeight() * 3 + 8 + 5 + this.textEditor.height());
                entryRect.x = this.width - entryRect.width >> 1;
                // The top is derived from half the screen height minus the box height, plus half
                // the editor height and one line plus 7 pixels, rather than centring the box
                // alone.
                entryRect.y = (this.height >> 1) - entryRect.height + (this.textEditor.height() >> 1) + 2 + this.font.getHeight() + 5;
                entryRect.inset(entryRect, -2, -2);
                canvas2.drawFrame(entryRect, -1, 0, 2);
                entryRect.inset(entryRect, 2, 2);
                final int firstLineY = entryRect.y + 2;
                final int centerX = this.width >> 1;
                this.font.drawCentered(canvas2, firstLine, centerX, firstLineY);
                final int secondLineY = firstLineY + (this.font.getHeight() + 5);
                this.font.drawCentered(canvas2, secondLine, centerX, secondLineY);
                // Text field: keep the caret inside the box by scrolling the text
                final TextInput editor = this.textEditor;
                final int textY = editor.bounds.y;
                int textX = editor.bounds.x;
                int textWidth = 0;
                if (editor.text != null) {
                    textWidth = editor.font.stringWidth(editor.text);
                }
                // Align 1 centres the text, align 2 right-aligns it with a 15-pixel margin, and
                // any other value left-aligns it 15 pixels in.
                if (editor.align == 1) {
                    textX += editor.bounds.width - textWidth >> 1;
                } else if (editor.align == 2) {
                    textX += editor.bounds.width - textWidth - 15;
                } else {
                    textX += 15;
                }
                int caretX;
                if (editor.text != null) {
                    // If the caret would land outside the 15-pixel margins, the text shifts
                    // instead. With bounds x 70 and width 100, text at 85 and a caret offset of 90
                    // give a caret of 175, past 155, so the caret is set to 155 and the text
                    // starts at 65.
                    final int caretOffset = editor.font.prefixWidth(editor.text, editor.cursor);
                    if ((caretX = textX + caretOffset) < editor.bounds.x + 15) {
                        textX = (caretX = editor.bounds.x + 15) - caretOffset;
                    } else if (caretX > editor.bounds.x + editor.bounds.width - 15) {
                        textX = (caretX = editor.bounds.x + editor.bounds.width - 15) - caretOffset;
                    }
                    // Text is clipped to the editor's clip rect, and the clip is restored whether
                    // or not clip succeeded.
                    canvas2.save();
                    if (canvas2.clip(editor.clipRect)) {
                        editor.font.drawText(canvas2, editor.text, textX, textY);
                    }
                    canvas2.restoreClip();
                } else {
                    caretX = textX + textWidth;
                }
                if (editor.showCaret) {
                    canvas2.drawLine(caretX, editor.bounds.y + 1, caretX, editor.bounds.y + editor.bounds.height - 2, -1);
                }
                final int promptY = secondLineY + (this.textEditor.height() + this.font.getHeight() + 10);
                // The prompt shows only for a non-empty name, matching onKeyUp, where confirm
                // needs text.
                if (this.textEditor.length() > 0) {
                    this.font.drawCentered(canvas2, prompt, centerX, promptY);
                }
                FixedMath.recycleRect(entryRect);
                return;
            }
        }
    }

    /**
     * Builds the scroll panel for the session's next event; its title text id is 116 plus that
     * event. panelRect first holds the space left under the logo and two text lines, then is
     * replaced by the Animator's own bounds, grown by 4, moved to y 0 and extended by the header
     * height, so the frame drawn in draw encloses the header too.
     */
    public final void openMenu() {
        // The available height is the screen minus GameMenu's panel, the logo, three and a half
        // text lines and 16 pixels of margin.
        int panelHeight = this.height - GameMenu.getPanelHeight() - this.logo.getHeight() - (this.font.getHeight() * 3 + (this.font.getHeight() >> 1));
        panelHeight -= 16;
        this.panelRect.set(12, 8 + (this.font.getHeight() << 1) + this.logo.getHeight(), this.width - 16 - 8, panelHeight);
        final Image title = GameEngine.getText(116 + this.session.peekEvent());
        this.menuPanel = new Animator(this.font, title, this.panelRect, GameMenu.getButtonSprite(), 1);
        this.panelRect.set(this.menuPanel.bounds);
        this.panelRect.inset(this.panelRect, -4, -4);
        final int headerHeight = this.font.getHeight() * 3 + (this.font.getHeight() >> 1) + this.logo.getHeight();
        this.panelRect.y = 0;
        this.panelRect.height += headerHeight;
        this.session.getHost().refresh();
    }

    /**
     * Draws the map with slot markers, then the HUD on top: soft keys, the balance centred at the
     * top, time boxes in the corners and any timed message.
     */
    private void drawBoard(final Canvas2 canvas2) {
        for (int i = 0; i < this.slotCount; ++i) {
            // Each slot position is transformed by the session into scratchPoint and marked on the
            // map, in a colour taken from slotColors by host value 1 + current slot.
            this.session.transformPoint(this.slotPositions[i], this.scratchPoint);
            this.map.setMarker(this.scratchPoint.x, this.scratchPoint.y, GameScreen.slotColors[this.host.getValue(1 + this.session.getCurrentSlot())]);
        }
        this.map.render(canvas2, this.session.getCarPosition());
        GameMenu.paintSoftKeys(canvas2);
        final int valueWidth = this.numberFont.stringWidth(this.balanceText);
        final int valueX = this.width - valueWidth >> 1;
        // The balance sits on a filled strip 2 pixels wider than the text on each side, starting
        // one pixel above the screen.
        this.overlayRect.set(valueX - 2, -1, valueWidth + 4, this.numberFont.getHeight() + 2);
        canvas2.fillRect(this.overlayRect, 0);
        this.numberFont.drawText(canvas2, this.balanceText, valueX, 1);
        final Image timeHeader = GameEngine.getText(4);
        this.overlayRect.set(0, 0, this.headerFont.stringWidth(timeHeader) + 4, 2 * this.headerFont.getHeight() - 2);
        // Each box is at least the widest seven-digit time plus 4, so its size does not change as
        // the digits change.
        if (this.overlayRect.width < this.maxHeaderWidth + 4) {
            this.overlayRect.width = this.maxHeaderWidth + 4;
        }
        canvas2.fillRect(this.overlayRect, -16777216);
        this.headerFont.drawText(canvas2, timeHeader, 2, 0);
        this.headerFont.drawText(canvas2, this.player1TimeText, 2, 0 + (this.headerFont.getHeight() - 2));
        if (this.playerCount > 1) {
            // Player 2's box mirrors player 1's at the right edge, with the text right-aligned 2
            // pixels in.
            this.overlayRect.set(0, 0, this.headerFont.stringWidth(timeHeader) + 4, 2 * this.headerFont.getHeight() - 2);
            if (this.overlayRect.width < this.maxHeaderWidth + 4) {
                this.overlayRect.width = this.maxHeaderWidth + 4;
            }
            this.overlayRect.x = this.width - this.overlayRect.width;
            canvas2.fillRect(this.overlayRect, -16777216);
            this.headerFont.drawText(canvas2, timeHeader, this.width - this.headerFont.stringWidth(timeHeader) - 2, 0);
            this.headerFont.drawText(canvas2, this.player2TimeText, this.width - this.headerFont.stringWidth(this.player2TimeText) - 2, 0 + (this.headerFont.getHeight() - 2));
        }
        // A message appears one text line below the taller of the two HUD fonts, and only while
        // messageTimer is positive.
        final int top = Math.max(this.headerFont.getHeight(), this.numberFont.getHeight());
        if (this.messageTimer > 0 && this.messageText != null) {
            this.drawCentered(canvas2, this.font, this.messageText, top + this.font.getHeight());
        }
    }

    /**
     * Copies a layout's slot positions out of slotCoordinates; layout must be 0 to 5. The start is
     * the sum of the earlier counts: layout 4 begins after 8 + 6 + 6 + 8 = 28 slots, at value 84,
     * and copies 10 triples.
     */
    private void dealSlots(final int layout) {
        this.slotCount = GameScreen.slotCounts[layout];
        int offset = 0;
        for (int i = 0; i < layout; ++i) {
            offset += GameScreen.slotCounts[i];
        }
        int index = offset * 3;
        for (int j = 0; j < this.slotCount; ++j) {
            this.slotPositions[j].set(GameScreen.slotCoordinates[index], GameScreen.slotCoordinates[index + 1], GameScreen.slotCoordinates[index + 2]);
            index += 3;
        }
    }

    /**
     * Centres the text horizontally across the full screen width at the given y.
     */
    private void drawCentered(final Canvas2 canvas2, final Font font, final Image image, final int y) {
        final int stringWidth = font.stringWidth(image);
        font.drawText(canvas2, image, this.width - stringWidth >> 1, y);
    }

    /**
     * The text for the id is followed by value; drawBoard shows it under the HUD for 2000 ms,
     * counted down in updateDisplays.
     */
    public final void showMessage(final int text, final int value) {
        this.messageText = GameEngine.getText(text).concat(value);
        this.messageTimer = 2000;
    }
}
