/*
 * Drives the front-end screens through two levels of state: a top-level state (splash sequence,
 * main menu, state-3 menu, first-run language picker) and a sub-state that decides what the one
 * shared ListMenu holds and what is painted around it. handleKey first turns soft keys into action
 * codes, then sends input to the confirmation overlay when it is open, otherwise to the list or to
 * the current sub-state. handleCommand maps item ids to enterSubState, setState, showDialog or
 * engine calls. enterSubState rebuilds and measures the list and sets the panel sizes and fade
 * rectangles that paint later reads. All state is static, so init must run first; update and paint
 * return early until it has.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;

/**
 * Front-end menu controller: splash screens, main and pause menus, option screens,
 * high score lists and the modal confirmation overlay.
 */
public final class GameMenu {
	/**
	 * Together with a controller that reports a purchase, this decides whether the root list gets
	 * entry 5, which opens sub-state 1.
	 */
	private static boolean tutorialEnabled = true;
	/**
	 * Top-level state: 0 shows dialog 0 on a cleared screen, 1 runs the splash screens, 2 is the
	 * main menu, 3 is a menu whose root list is sub-state 5, and 5 is the language picker. It is
	 * -1 until setState is called.
	 */
	private static int state;
	/**
	 * Chooses which list enterSubState builds. handleKey, paint and drawFrame all branch on it.
	 */
	private static int subState;
	/**
	 * Sub-state that was active before the last enterSubState call. Leaving root list 0 or 5 for a
	 * panel starts the panel fade-in.
	 */
	private static int prevSubState;
	/**
	 * Set from screen.isUnlocked for the entry browsed in sub-state 8. When true, that screen
	 * shows altWeaponImage instead of weaponImage.
	 */
	private static boolean altFlag = false;
	/**
	 * High score table shown in sub-state 9. It starts at 0 when the table is opened, and commands
	 * 901 and 902 step it with FixedMath.wrap over 3 tables.
	 */
	public static int selectedLevel;
	/**
	 * Remaining time of the current splash screen.
	 */
	private static int timer;
	/**
	 * Index of the splash screen being shown.
	 */
	private static int stage;
	/**
	 * Current active soft key labels.
	 */
	private static int softKeyLeft = -1;
	/**
	 * paintSoftKeys draws this label in the bottom-left corner and softKeyLeft in the bottom-right
	 * corner; a negative value hides it. mapKeyAction reads it for every soft key code except 64.
	 */
	private static int softKeyRight = -1;
	/**
	 * Labels saved by showDialog. They are put back when the overlay closes through select or
	 * back.
	 */
	private static int prevLeftKey = -1;
	private static int prevRightKey = -1;
	/**
	 * Snapshot taken by saveSoftKeys. Command 100 re-applies it after swapping labels 10 and 11 to
	 * match the current difficulty.
	 */
	private static int snapLeftKey = -1;
	private static int snapRightKey = -1;
	/**
	 * Built once in setState as a HudLayer. It owns sub-state 1 completely: its input, its
	 * drawing, and when it stops being active.
	 */
	private static PurchaseMenu menuController;
	/**
	 * Guards the loadImages/release pair so images are loaded or dropped only once per cycle.
	 */
	private static boolean resourcesLoaded = false;
	private static boolean initialized = false;
	/**
	 * Height of titleImage, or 0 when there is none. setState uses it to place the content band.
	 */
	private static int titleHeight;
	/**
	 * Height of the soft key bar image, read once in init. Layout and the overlay keep this strip
	 * at the bottom of the screen free.
	 */
	private static int panelHeight;
	/**
	 * contentHeight and contentTop describe the vertical band between the title and the soft key
	 * bar. Lists are anchored at its middle and panels are centred in it.
	 */
	private static int contentHeight;
	private static int contentTop;
	/**
	 * Five font lines. This is the height of the description text box in sub-state 8.
	 */
	private static int scrollRange;
	/**
	 * The single list reused by every sub-state. enterSubState resets it and refills it each time.
	 */
	private static ListMenu menu = new ListMenu();
	/**
	 * Image of the current splash stage. In state 2 it is drawn as the background when it is not
	 * null.
	 */
	private static Image2 splashImage;
	/**
	 * Strip tiled across the top of the state-2 screen. paint reloads it lazily when it has been
	 * released.
	 */
	private static Image2 tileImage;
	private static Image2 titleImage;
	/**
	 * Soft key bar background image.
	 */
	private static Image2 softKeyImage;
	/**
	 * Only its size is used here. It defines the frame drawn behind root list 0 in state 2.
	 */
	private static Image2 iconImage;
	private static Image2 weaponImage;
	private static Image2 altWeaponImage;
	/**
	 * Picture for the colour held in setting 1. It is reloaded whenever that setting changes.
	 */
	private static Image2 bonusImage;
	/**
	 * Shared sprite. Frames 0 and 1 are the arrows, 2 is the cursor, 3 and 4 are the list scroll
	 * icons, and 8 to 12 are soft key icons.
	 */
	private static Sprite buttonSprite;
	/**
	 * Border sprite used by drawFrame. Frames 0, 2, 4 and 6 are the corners, 1 and 5 the top and
	 * bottom edges, 7 and 3 the left and right edges.
	 */
	private static Sprite frameSprite;
	/**
	 * Replaces frameSprite in drawFrame when the root list's selected entry has 5 in its second
	 * data word.
	 */
	private static Sprite altFrameSprite;
	/**
	 * Scrolling text view of the current sub-state.
	 */
	private static Animator animation;
	/**
	 * Region for the scrolling texts of sub-states 3 and 4. setState computes it, and
	 * enterSubState only shrinks it temporarily.
	 */
	private static Rect textArea = new Rect();
	/**
	 * Game engine reference for value queries and settings.
	 */
	private static GameEngine screen;
	/**
	 * Font 0 of the engine. It renders all list, title, overlay and soft key text.
	 */
	private static Font font;
	/**
	 * Heading drawn above a panel. Some sub-states fill it in place through getText(id,
	 * titleText); others replace the reference.
	 */
	private static Image titleText = new Image();
	/**
	 * While true, handleKey gives every key to the overlay and nothing reaches the list
	 * underneath.
	 */
	private static boolean overlayVisible = false;
	/**
	 * showOverlay fixes its size. paint recomputes its position on every frame so that it can
	 * slide.
	 */
	private static Rect overlayRect = new Rect();
	/**
	 * Title text of the overlay dialog.
	 */
	private static Animator overlayTitle;
	/**
	 * Texts of the two overlay options. They are always texts 70 and 71.
	 */
	private static Image overlayText1 = new Image();
	private static Image overlayText2 = new Image();
	/**
	 * Number of options shown, from 0 to 2. Up and down only move the cursor when it is 2.
	 */
	private static int overlayCount;
	/**
	 * Command id of the first option.
	 */
	private static int overlayOption1;
	/**
	 * Command id of the second option.
	 */
	private static int overlayOption2;
	/**
	 * Currently highlighted option (0-1).
	 */
	private static int overlaySelected;
	/**
	 * Command id run when the overlay is closed with back, or -1.
	 */
	private static int overlayBackOption;
	/**
	 * Y position of the option texts inside the overlay.
	 */
	private static int overlayY;
	/**
	 * Space above the list inside the panel.
	 */
	private static int headerHeight;
	/**
	 * Space below the list inside the panel. It grows for sub-states that draw extra content
	 * there.
	 */
	private static int bottomPad;
	/**
	 * True for sub-states drawn as a framed panel with a heading. The root lists leave it false.
	 */
	private static boolean menuActive;
	/**
	 * Whether the list is drawn inside the panel. Text-only panels (sub-states 3, 4 and 8) turn it
	 * off.
	 */
	private static boolean showBox;
	/**
	 * Milliseconds left of a 250 ms frame morph, or negative when idle. update subtracts the
	 * elapsed time until it goes below zero.
	 */
	private static int fadeTime = -1;
	/**
	 * 0 grows the panel out of the last root frame, 1 grows the root frame back out of the last
	 * panel, and -1 means no morph.
	 */
	private static int fadeDirection = -1;
	/**
	 * Slide-in time left for the overlay dialog.
	 */
	private static int overlayTimer;
	/**
	 * fadeFromRect is the panel rectangle recorded on each frame; fadeToRect is the root frame
	 * rectangle recorded on each frame. Each one is the starting shape of the morph in the
	 * opposite direction.
	 */
	private static Rect fadeFromRect = new Rect();
	private static Rect fadeToRect = new Rect();

	/**
	 * Only resets the top-level state. init calls it before setting state again itself.
	 */
	public GameMenu() {
		state = -1;
	}

	/**
	 * Sets active soft key labels.
	 *
	 * @param leftKey  left soft key code, or -2 to preserve current setting.
	 * @param rightKey right soft key code, or -2 to preserve current setting.
	 */
	public static void setSoftKeys(int leftKey, int rightKey) {
		applySoftKeys(leftKey, rightKey);
	}

	/**
	 * Updates the active soft key labels, skipping values equal to -2 (preserve current).
	 *
	 * @param leftKey  left soft key code, or -2 to preserve current setting.
	 * @param rightKey right soft key code, or -2 to preserve current setting.
	 */
	private static void applySoftKeys(int leftKey, int rightKey) {
		if (leftKey != -2) {
			softKeyLeft = leftKey;
		}
		if (rightKey != -2) {
			softKeyRight = rightKey;
		}
	}

	/**
	 * Renders the soft key bar at the bottom corners, as an icon where one exists
	 * and as text otherwise.
	 *
	 * @param canvas drawing surface.
	 */
	public static void paintSoftKeys(Canvas2 canvas) {
		// rightX puts the right-hand bar image flush with the screen edge, and midColX is the
		// centre of the left one. Text is centred 3 px below the bar's vertical middle.
		int rightX = screen.getScreenWidth() - softKeyImage.getWidth();
		int rowY = screen.getScreenHeight() - softKeyImage.getHeight();
		int midColX = softKeyImage.getWidth() >> 1;
		int centerY = (softKeyImage.getHeight() >> 1) + rowY + 3;

		// The icon for softKeyRight goes into the left corner and the icon for softKeyLeft into
		// the right corner, matching where each label is drawn.
		int leftIconIdx = toIconIndex(softKeyRight);
		int rightIconIdx = toIconIndex(softKeyLeft);

		if (softKeyRight >= 0) {
			canvas.drawImage(softKeyImage, 0, rowY);
			if (leftIconIdx == -1) {
				// Text fallback
				font.drawCentered(canvas, GameEngine.getText(softKeyRight), midColX, centerY);
			} else {
				buttonSprite.setFrame(leftIconIdx);
				// The icon is centred in the bar image; since >> binds after -, the shift halves
				// the difference. For example, a bar 40 wide and an icon 16 wide give x = 12.
				buttonSprite.draw(canvas,
						softKeyImage.getWidth() - buttonSprite.bounds.width >> 1,
						rowY + (softKeyImage.getHeight() - buttonSprite.bounds.height >> 1));
			}
		}

		if (softKeyLeft >= 0) {
			canvas.drawImage(softKeyImage, rightX, rowY, Integer.MIN_VALUE);
			if (rightIconIdx == -1) {
				// Text fallback
				font.drawCentered(canvas, GameEngine.getText(softKeyLeft), midColX + rightX, centerY);
			} else {
				buttonSprite.setFrame(rightIconIdx);
				buttonSprite.draw(canvas,
						rightX + (softKeyImage.getWidth() - buttonSprite.bounds.width >> 1),
						rowY + (softKeyImage.getHeight() - buttonSprite.bounds.height >> 1));
			}
		}
	}

	/**
	 * Maps a soft key code to its sprite frame.
	 *
	 * @param key soft key code.
	 * @return sprite frame index, or -1 for keys drawn as text.
	 */
	private static int toIconIndex(int key) {
		// Labels 76 and 79 share icon 11, and 77 and 78 share icon 12. Any other label is drawn as
		// text.
		switch (key) {
		case 10:
			return 9;
		case 11:
			return 8;
		case 42:
			return 10;
		case 76:
		case 79:
			return 11;
		case 77:
		case 78:
			return 12;
		default:
			return -1;
		}
	}

	/**
	 * Returns the screen height occupied by the soft key bar.
	 */
	public static int getPanelHeight() {
		return softKeyImage.getHeight();
	}

	/**
	 * Maps a soft key press to the action of the label it currently shows.
	 *
	 * @param keyCode 64 for one soft key, anything else for the other.
	 * @return action code, or -1.
	 */
	public static int mapKeyAction(int keyCode) {
		// Code 64 reads softKeyLeft and any other code reads softKeyRight. Labels 10 and 11 give
		// 123. Labels 42, 77 and 78 give 524288, which handleKey treats as back. Label 76 gives
		// 16, which is select. Label 79 first selects item 1004 and then returns 16, so that entry
		// runs.
		int key = softKeyRight;
		if (keyCode == 64) {
			key = softKeyLeft;
		}
		switch (key) {
		case 10:
		case 11:
			return 123;
		case 42:
			return 524288;
		case 76:
			return 16;
		case 77:
		case 78:
			return 524288;
		case 79:
			menu.selectById(1004);
			return 16;
		default:
			return -1;
		}
	}

	/**
	 * Initializes the menu system once.
	 *
	 * @param engine game engine instance.
	 */
	public static void init(GameEngine engine) throws IOException {
		// Later calls return at once, so sprites, images and list storage are created only once.
		if (initialized) {
			return;
		}
		new GameMenu();
		screen = engine;
		state = -1;
		prevSubState = -1;
		subState = -1;
		font = screen.getFont(0);
		buttonSprite = FixedMath.loadGauge(19, -1, 20, false);
		frameSprite = FixedMath.loadGauge(21, -1, 22, false);
		altFrameSprite = FixedMath.loadGauge(23, -1, 24, false);
		// The soft key image and panelHeight must be ready before any layout, because setState
		// subtracts panelHeight.
		panelHeight = (softKeyImage = FixedMath.loadImage(17, false)).getHeight();
		GameMenu.loadImages();
		ListMenu listMenu = menu;
		// Storage for 20 items: 7 ints of data per item (140) and 5 ints of bounds per item (100).
		// The layout code indexes them as i * 7 and i * 5.
		listMenu.itemData = new int[140];
		listMenu.itemBounds = new int[100];
		listMenu.capacity = 20;
		listMenu.images = new Image[20];
		listMenu.layoutValid = false;
		menu.listener = engine;
		menu.layoutValid = false;
		menu.iconRenderer = buttonSprite;
		menu.layoutValid = false;
		initialized = true;
	}

	/**
	 * Loads the menu image resources on first call.
	 *
	 * @throws IOException if resource loading fails.
	 */
	private static void loadImages() throws IOException {
		// Splash and tile images are not loaded here; setState and paint load them.
		if (resourcesLoaded) {
			return;
		}
		titleImage = FixedMath.loadImage(11, false);
		iconImage = FixedMath.loadImage(16, false);
		weaponImage = FixedMath.loadImage(25, false);
		altWeaponImage = FixedMath.loadImage(26, false);
		GameMenu.loadBonusImage();
		resourcesLoaded = true;
	}

	/**
	 * Releases all loaded menu image resources. Safe to call if already released.
	 */
	public static void release() {
		// This also drops the splash and tile images. loadImages reloads only the title, icon,
		// weapon and bonus images, and paint reloads the tile image lazily.
		if (!resourcesLoaded) {
			return;
		}
		splashImage = null;
		tileImage = null;
		titleImage = null;
		iconImage = null;
		weaponImage = null;
		altWeaponImage = null;
		bonusImage = null;
		resourcesLoaded = false;
		FixedMath.releaseMemory();
	}

	/**
	 * Handles a key press, resolving the soft keys (32, 64) to the action of their label.
	 *
	 * @param keyCode key code.
	 */
	public static void handleKey(int keyCode) throws IOException {
		// Only the soft key codes 32 and 64 are translated; all other codes are used as they come.
		// Paired codes such as 1 and 512, or 2 and 32768, act the same everywhere below.
		int action = keyCode;
		if (keyCode == 32 || keyCode == 64) {
			action = GameMenu.mapKeyAction(keyCode);
		}
		// The overlay consumes every key while shown, including ones it ignores. 1/512 moves to
		// the first option, 2/32768 moves to the second, 16/4096 selects, and 524288 goes back.
		if (overlayVisible) {
			switch (action) {
			case 1:
			case 512:
				handleOverlayAction(2);
				return;
			case 2:
			case 32768:
				handleOverlayAction(1);
				return;
			case 16:
			case 4096:
				handleOverlayAction(0);
				return;
			case 524288:
				handleOverlayAction(5);
				return;
			default:
				return;
			}
		}
		switch (state) {
		case 1: {
			// update clears the splash animation at each stage change, so on splash screens the
			// null check normally skips this.
			if (animation != null) {
				switch (action) {
				case 1:
				case 512:
					animation.scrollUp();
					break;
				case 2:
				case 32768:
					animation.scrollDown();
					break;
				default:
					break;
				}
			}
			break;
		}
		case 2:
		case 3:
		case 5: {
			// The raw keyCode, not the mapped action, goes to the controller. When the controller
			// returns 1, the menu returns to the root list with entry 5 selected, the same exit
			// update takes.
			if (subState == 1) {
				if (menuController.isActive() && menuController.handleCode(keyCode) == 1) {
					menuController.open();
					Font.reset();
					GameMenu.enterSubState(0);
					menu.selectById(5);
				}
				break;
			}
			// Text screens only scroll. The back code performs list action 5.
			if (subState == 3 || subState == 4) {
				switch (action) {
				case 1:
				case 512:
					animation.scrollUp();
					break;
				case 2:
				case 32768:
					animation.scrollDown();
					break;
				case 524288:
					menu.perform(5);
					break;
				default:
					break;
				}
				break;
			}
			// In list mode 2, codes 4/2048 and 8/8192 step the list with the same actions 2 and 1
			// that the vertical codes use in other lists.
			if (menu.mode == 2) {
				switch (action) {
				case 4:
				case 2048:
					menu.perform(2);
					break;
				case 8:
				case 8192:
					menu.perform(1);
					break;
				case 16:
				case 4096:
					menu.perform(0);
					break;
				case 524288:
					menu.perform(5);
					break;
				default:
					break;
				}
				break;
			}
			// On the high score screen the vertical codes perform list actions 6 and 7. The
			// horizontal codes call handleCommand directly: 902 shows the previous table and 901
			// the next.
			if (subState == 9) {
				switch (action) {
				case 1:
				case 512:
					menu.perform(6);
					break;
				case 2:
				case 32768:
					menu.perform(7);
					break;
				case 4:
				case 2048:
					GameMenu.handleCommand(0, 902, 0);
					break;
				case 8:
				case 8192:
					GameMenu.handleCommand(0, 901, 0);
					break;
				case 524288:
					menu.perform(5);
					break;
				default:
					break;
				}
				break;
			}
			// Default list handling. In sub-state 8 moving the selection also scrolls the
			// description text.
			switch (action) {
			case 1:
			case 512: {
				menu.perform(2);
				if (subState != 8) break;
				animation.scrollUp();
				break;
			}
			case 2:
			case 32768: {
				menu.perform(1);
				if (subState != 8) break;
				animation.scrollDown();
				break;
			}
			case 4:
			case 2048: {
				menu.perform(4);
				break;
			}
			case 8:
			case 8192: {
				menu.perform(3);
				break;
			}
			case 16:
			case 4096: {
				menu.perform(0);
				break;
			}
			case 524288:
				menu.perform(5);
				break;
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Advances timers, the splash sequence and the sub-menu controller.
	 *
	 * @param elapsed time passed since the last call.
	 */
	public static void update(long elapsed) throws IOException {
		// Example: fadeTime 250 with steps of 100 ms becomes 150, then 50, then -50. At -50 the
		// direction is cleared, and the guard skips every later frame.
		if (!initialized) {
			return;
		}
		if (fadeTime >= 0 && (fadeTime = (int) (fadeTime - elapsed)) < 0) {
			fadeDirection = -1;
		}
		// overlayTimer counts the overlay slide-in. handleOverlayAction ignores input until it
		// reaches 0 or less.
		if (overlayTimer > 0) {
			overlayTimer = (int) (overlayTimer - elapsed);
		}
		switch (state) {
		case 1: {
			// Each splash lasts 3200 ms. setState loads stage 0 as image 7, and this step loads 8
			// and 9 for stages 1 and 2. Reaching stage 3 switches to the main menu.
			if ((timer = (int) (timer - elapsed)) <= 0) {
				++stage;
				splashImage = null;
				animation = null;
				if (stage == 3) {
					GameMenu.setState(2);
					return;
				}
				timer = 3200;
				splashImage = FixedMath.loadImage(7 + stage, false);
				return;
			}
			break;
		}
		case 2:
		case 3: {
			// While the controller is active it runs its own input every frame. Once it stops, the
			// root list comes back with entry 5 selected.
			if (subState == 1) {
				if (menuController != null && menuController.isActive()) {
					menuController.handleInput();
					return;
				}
				Font.reset();
				GameMenu.enterSubState(0);
				menu.selectById(5);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Sets the minimum list width used by the panel screens.
	 */
	private static void updateMenuLayout() {
		// Example: a 176 px screen gives a minimum list width of 176 - 28 = 148.
		menu.setMinWidth(screen.getScreenWidth() - 16 - 8 - 4);
	}

	/**
	 * Paints the current menu screen, the soft key bar and the overlay dialog.
	 *
	 * @param canvas drawing surface.
	 */
	public static void paint(Canvas2 canvas) {
		if (!initialized) {
			return;
		}
		switch (state) {
		case 0: {
			// State 0 clears the screen; dialog 0 from setState appears through the overlay code
			// at the end of this method.
			canvas.fillRect(null, 0);
			break;
		}
		case 1: {
			// The clear colour changes from stage 2 on, and the splash image is centred on the
			// screen.
			canvas.fillRect(null, stage < 2 ? -1 : -16777216);
			if (splashImage != null) {
				canvas.drawImage(splashImage, screen.getScreenWidth() - splashImage.getWidth() >> 1,
						screen.getScreenHeight() - splashImage.getHeight() >> 1);
			}
			break;
		}
		case 2:
		case 3: {
			// The controller draws the whole screen. The early return also skips the soft keys and
			// the overlay.
			if (subState == 1) {
				menuController.draw(canvas.graphics);
				return;
			}
			// Outside a panel, state 3 frames the list 2 px inside the list's bounds.
			if (state == 3) {
				if (!menuActive) {
					Rect boxRect = FixedMath.obtainRect();
					boxRect.inflate(menu.bounds, -2, -2);
					// Layout leaves the list bounds at (-2w, -2h). While the box is still above
					// -16, the list is painted once and paint runs again from the start. That
					// inner call then draws the soft keys and the overlay.
					if (boxRect.y < -16) {
						menu.paint(canvas);
						GameMenu.paint(canvas);
						FixedMath.recycleRect(boxRect);
						return;
					}
					fadeToRect.set(boxRect);
					if (fadeTime > 0 && fadeDirection == 1) {
						// The root frame grows back from the last panel. Example: fadeFromRect.x
						// 8, target 40, fadeTime 125 gives (8*125 + 40*125)/250 = 24.
						boxRect.x = (fadeFromRect.x * fadeTime + boxRect.x * (250 - fadeTime)) / 250;
						boxRect.y = (fadeFromRect.y * fadeTime + boxRect.y * (250 - fadeTime)) / 250;
						boxRect.width = (fadeFromRect.width * fadeTime + boxRect.width * (250 - fadeTime)) / 250;
						boxRect.height = (fadeFromRect.height * fadeTime + boxRect.height * (250 - fadeTime)) / 250;
					}
					GameMenu.drawFrame(canvas, boxRect);
					menu.paint(canvas);
					FixedMath.recycleRect(boxRect);
				}
			} else {
				// State 2 background: the splash image is centred horizontally and sits on the
				// bottom edge; without it the screen is cleared.
				if (splashImage != null) {
					canvas.drawImage(splashImage, screen.getScreenWidth() - splashImage.getWidth() >> 1,
							screen.getScreenHeight() - splashImage.getHeight());
				} else {
					canvas.fillRect(null, 0);
				}
				try {
					if (tileImage == null) {
						GameMenu.loadImages();
						tileImage = FixedMath.loadImage(10, false);
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				int tileWidth = tileImage.getWidth();
				// The first tile starts left of 0 so the row is centred. For example, a 176 px
				// screen and a 40 px tile give 176 % 40 = 16, half of that is 8, and the tiles
				// start at -32, 8, 48 and so on.
				for (int tx = -(tileWidth - (screen.getScreenWidth() % tileWidth >> 1)); tx < screen
						.getScreenWidth(); tx += tileWidth) {
					canvas.drawImage(tileImage, tx, 0);
				}
				if (titleImage != null) {
					canvas.drawImage(titleImage, screen.getScreenWidth() - titleImage.getWidth() >> 1, 2);
				}
			}
			// The panel height is the header, plus the list height when the list is shown (-1
			// before layout), plus bottomPad.
			if (menuActive) {
				Rect animRect = FixedMath.obtainRect();
				int totalH = headerHeight + (showBox ? (menu.layoutValid ? menu.height : -1) : 0) + bottomPad;
				int bottomAlignedY = contentTop + contentHeight - totalH;
				int contentY;
				// In state 2 a panel that fits is centred in the content band. Example: contentTop
				// 30, contentHeight 150, totalH 100 gives 80 - 25 = 55. Otherwise the panel is
				// bottom-aligned in the band, or centred above the soft key bar if that would
				// leave y at 0 or less, and always centred above the bar in state 3.
				if (state == 2 && totalH < contentHeight) {
					contentY = bottomAlignedY - (contentHeight - totalH >> 1);
				} else if ((contentY = contentTop + contentHeight - totalH) <= 0 || state == 3) {
					contentY = screen.getScreenHeight() - totalH - panelHeight >> 1;
				}
				int innerY = contentY + 8;
				// The panel keeps an 8 px margin on both sides and its heading starts 8 px below
				// its top.
				animRect.set(8, contentY, screen.getScreenWidth() - 16, totalH);
				boolean clipped = false;
				// Saved on every frame so that a later return to a root list can morph back from
				// this shape.
				fadeFromRect.set(animRect);
				// Growing out of the last root frame (fadeToRect). Drawing is clipped to the
				// growing rectangle until the clip is restored after the sub-state content.
				if (fadeTime > 0 && fadeDirection == 0) {
					clipped = true;
					Rect fadeRect = FixedMath.obtainRect();
					fadeRect.set(animRect);
					fadeRect.x = (fadeToRect.x * fadeTime + fadeRect.x * (250 - fadeTime)) / 250;
					fadeRect.y = (fadeToRect.y * fadeTime + fadeRect.y * (250 - fadeTime)) / 250;
					fadeRect.width = (fadeToRect.width * fadeTime + fadeRect.width * (250 - fadeTime)) / 250;
					fadeRect.height = (fadeToRect.height * fadeTime + fadeRect.height * (250 - fadeTime)) / 250;
					GameMenu.drawFrame(canvas, fadeRect);
					canvas.clipRect(fadeRect);
					FixedMath.recycleRect(fadeRect);
				} else {
					GameMenu.drawFrame(canvas, animRect);
				}
				if (titleText != null) {
					int lineSrcX = animRect.x + 7;
					int lineLength = animRect.width - 14;
					int titleH = font.getHeight();
					int fromColor = -9201480;
					int toColor = -15576954;
					// Vertical colour gradient behind the title
					if (titleH >= 1) {
						int iR = fromColor & 0xff0000;
						int iG = fromColor << 8 & 0xff0000;
						int iB = fromColor << 16 & 0xff0000;
						int stepR = ((toColor & 0xff0000) - iR) / titleH;
						int stepG = ((toColor << 8 & 0xff0000) - iG) / titleH;
						int stepB = ((toColor << 16 & 0xff0000) - iB) / titleH;
						for (int row = 0; row < titleH; ++row) {
							canvas.drawLine(lineSrcX, innerY + row, lineSrcX + lineLength, innerY + row,
									0xff000000 | iR & 0xff0000 | iG >> 8 & 0xff00 | iB >> 16 & 0xff);
							iR += stepR;
							iG += stepG;
							iB += stepB;
						}
					}
					font.drawCentered(canvas, titleText, screen.getScreenWidth() >> 1, innerY);
					// Content below the heading starts 7 px under the title line.
					innerY += font.getHeight() + 7;
				}
				if (showBox) {
					// The list is centred horizontally and starts headerHeight below the panel
					// top.
					menu.paint(canvas, screen.getScreenWidth() - menu.bounds.width >> 1, animRect.y + headerHeight);
				}
				switch (subState) {
				case 3:
				case 4: {
					// The text is shifted so that its own bounds.y lands on innerY, then the shift
					// is undone.
					int animationY = animation.bounds.y;
					canvas.translate(0, -animationY + innerY);
					animation.paint(canvas);
					canvas.translate(0, -innerY + animationY);
					break;
				}
				case 8: {
					Image2 iconImg = weaponImage;
					if (altFlag) {
						iconImg = altWeaponImage;
					}
					canvas.drawImage(iconImg, screen.getScreenWidth() - iconImg.getWidth() >> 1, innerY);
					int textY = innerY + (iconImg.getHeight() + 7);
					// Mirrored arrow buttons painted symmetrically around vertical center
					buttonSprite.setFrame(0);
					// The arrows are centred vertically on the picture, since arrowY works out to
					// innerY + (imageH - buttonH)/2. Example: screen 176, picture 64, button 8
					// gives left x (176-64-8)>>2 = 26 and mirrored right x 176-26-8 = 142.
					int arrowY = textY - 7 - (iconImg.getHeight() + buttonSprite.bounds.height >> 1);
					int arrowLeftX = screen.getScreenWidth() - iconImg.getWidth() - buttonSprite.bounds.width >> 2;
					buttonSprite.draw(canvas, arrowLeftX, arrowY);
					buttonSprite.setFrame(1);
					buttonSprite.draw(canvas, screen.getScreenWidth() - arrowLeftX - buttonSprite.bounds.width, arrowY);
					// The description text is centred horizontally and centred vertically in the
					// bottomPad area below the picture.
					animRect.x = screen.getScreenWidth() - animation.bounds.width >> 1;
					animRect.y = textY + (bottomPad - animation.bounds.height >> 1);
					canvas.translate(animRect.x, animRect.y);
					animation.paint(canvas);
					canvas.translate(-animRect.x, -animRect.y);
					break;
				}
				case 9: {
					buttonSprite.setFrame(0);
					// innerY has already moved past the title, so selY goes back to the title line
					// and centres the button on it. The two arrows sit 7 px outside each end of
					// the title text.
					int selY = innerY - (7 + font.getHeight() - (font.getHeight() - buttonSprite.bounds.height >> 1));
					int leftBtnX = (screen.getScreenWidth() - font.stringWidth(titleText) >> 1) - buttonSprite.bounds.width - 7;
					buttonSprite.draw(canvas, leftBtnX, selY);
					buttonSprite.setFrame(1);
					buttonSprite.draw(canvas, (screen.getScreenWidth() + font.stringWidth(titleText) >> 1) + 7, selY);
					break;
				}
				case 11: {
					int bonusY = innerY + (7 + menu.bounds.height);
					animRect.x = screen.getScreenWidth() - bonusImage.getWidth() >> 1;
					animRect.y = bonusY;
					canvas.drawImage(bonusImage, animRect.x, animRect.y);
					// Setting 3 chooses the layout. The first slot of that layout is the sum of
					// the slot counts of all earlier layouts; for example, counts {4, 6, …} and
					// layout 1 give slot 4, which is index 12 in the table of three ints per slot.
					int layout = screen.getValue(3);
					int firstSlot = 0;
					int slotCount = GameScreen.slotCounts[layout];
					for (int level = 0; level < layout; ++level) {
						firstSlot += GameScreen.slotCounts[level];
					}
					int coordIndex = firstSlot * 3;
					for (int slot = 0; slot < slotCount; ++slot) {
						Image2 starImage = bonusImage;
						int starX = animRect.x;
						int starY = animRect.y;
						int xi = GameScreen.slotCoordinates[coordIndex + 1];
						int yi = GameScreen.slotCoordinates[coordIndex + 2];
						Rect starRect = FixedMath.obtainRect();
						// The slot's second and third ints are scaled by FixedMath.mul. y is
						// negated so positive values go up the screen, and the result is scaled by
						// half the image size and shifted down 16 bits from the image centre.
						int dx = FixedMath.mul(xi, 98304);
						int dy = FixedMath.mul(yi, -98304);
						int offsetX = dx * (starImage.getWidth() >> 1) >> 16;
						int offsetY = dy * (starImage.getHeight() >> 1) >> 16;
						// The -1 centres the 3x3 dot on the computed point. Its colour comes from
						// the same setting 1 that picks bonusImage.
						starRect.set(offsetX + (starX + (starImage.getWidth() >> 1)) - 1,
								offsetY + (starY + (starImage.getHeight() >> 1)) - 1, 3, 3);
						canvas.fillRect(starRect, GameScreen.slotColors[screen.getValue(1)]);
						FixedMath.recycleRect(starRect);
						coordIndex += 3;
					}
					break;
				}
				default:
					break;
				}
				// Undoes the clip that the fade-in set.
				if (clipped) {
					canvas.restoreClip();
				}
				FixedMath.recycleRect(animRect);
				break;
			}
			// Root list 0 in state 2 gets a frame the size of iconImage, centred in the content
			// band. That frame morphs back from the last panel after a return.
			if (subState == 0) {
				int centerX = screen.getScreenWidth() >> 1;
				int centerY = contentTop + (contentHeight >> 1);
				Rect iconRect = FixedMath.obtainRect();
				iconRect.set(centerX - (iconImage.getWidth() >> 1), centerY - (iconImage.getHeight() >> 1),
						iconImage.getWidth(), iconImage.getHeight());
				fadeToRect.set(iconRect);
				if (fadeTime > 0 && fadeDirection == 1) {
					iconRect.x = (fadeFromRect.x * fadeTime + iconRect.x * (250 - fadeTime)) / 250;
					iconRect.y = (fadeFromRect.y * fadeTime + iconRect.y * (250 - fadeTime)) / 250;
					iconRect.width = (fadeFromRect.width * fadeTime + iconRect.width * (250 - fadeTime)) / 250;
					iconRect.height = (fadeFromRect.height * fadeTime + iconRect.height * (250 - fadeTime)) / 250;
				}
				GameMenu.drawFrame(canvas, iconRect);
				FixedMath.recycleRect(iconRect);
				menu.paint(canvas);
				break;
			}
			menu.paint(canvas);
			break;
		}
		case 5: {
			// The language picker frames the list inset by its padding horizontally and its
			// spacing vertically.
			canvas.fillRect(null, 0);
			Rect items = FixedMath.obtainRect();
			items.inflate(menu.bounds, -menu.padding, -menu.spacing);
			drawFrame(canvas, items);
			FixedMath.recycleRect(items);
			menu.paint(canvas);
			break;
		}
		default:
			break;
		}
		GameMenu.paintSoftKeys(canvas);
		// Confirmation dialog, sliding in from the right while overlayTimer runs
		if (overlayVisible) {
			// The box is centred above the soft key bar. While overlayTimer runs, it is shifted
			// left by screenWidth * timer / 250; for example, 125 ms left on a 176 px screen gives
			// 88 px.
			overlayRect.x = screen.getScreenWidth() - overlayRect.width >> 1;
			overlayRect.y = screen.getScreenHeight() - panelHeight - overlayRect.height >> 1;
			if (overlayTimer > 0) {
				overlayRect.x -= screen.getScreenWidth() * overlayTimer / 250;
			}
			// The border is drawn once offset by (1, 1) and once in place. The 2 px inset gradient
			// is filled, and inflating back restores overlayRect for the next frame.
			canvas.translate(1, 1);
			canvas.drawRect(overlayRect, -11382470);
			canvas.translate(-1, -1);
			canvas.drawRect(overlayRect, -6494977);
			overlayRect.inflate(overlayRect, -2, -2);
			canvas.drawGradient(overlayRect, -7571118, -15451511, 2);
			overlayRect.inflate(overlayRect, 2, 2);
			int lx = overlayRect.x;
			int ly = overlayRect.y;
			// Title and options are drawn relative to the box's top-left corner.
			canvas.translate(lx, ly);
			if (overlayTitle != null) {
				overlayTitle.paint(canvas);
			}
			buttonSprite.setFrame(2);
			// The cursor is centred on the text line and sits 1 px left of the option. The first
			// option shows a cursor only when there are two options.
			int cursorDy = font.getHeight() - buttonSprite.bounds.height >> 1;
			if (overlayCount > 0) {
				int o1x = overlayRect.width - font.stringWidth(overlayText1) >> 1;
				int o1y = overlayY;
				font.drawText(canvas, overlayText1, o1x, o1y);
				if (overlaySelected == 0 && overlayCount > 1) {
					buttonSprite.draw(canvas, o1x - buttonSprite.bounds.width - 1, o1y + cursorDy);
				}
			}
			if (overlayCount > 1) {
				int o2x = overlayRect.width - font.stringWidth(overlayText2) >> 1;
				int o2y = overlayY + font.getHeight() + 1;
				font.drawText(canvas, overlayText2, o2x, o2y);
				if (overlaySelected == 1) {
					buttonSprite.draw(canvas, o2x - buttonSprite.bounds.width - 1, o2y + cursorDy);
				}
			}
			canvas.translate(-lx, -ly);
		}
	}

	/**
	 * Limits the chosen value of setting 0 to the maximum allowed by the current mode.
	 *
	 * @param resetToFirst whether to reset to the first value instead of clamping.
	 */
	private static void clampCourse(boolean resetToFirst) {
		// The maximum comes from setting 5 + mode. List index is always the setting minus one.
		// When the value overflows, it wraps to 1 if resetToFirst is set or the last list action
		// was 3; otherwise it clamps. Example: max 4 and value 5 give list index 3 and value 4.
		int maxValue = screen.getValue(5 + screen.getValue(9));
		if (screen.getValue(0) <= maxValue) {
			return;
		}
		if (resetToFirst || menu.lastAction == 3) {
			menu.updateValue(1002, 0);
			screen.setValue(0, 1);
			return;
		}
		menu.updateValue(1002, maxValue - 1);
		screen.setValue(0, maxValue);
	}

	/**
	 * Handles a menu callback.
	 *
	 * @param command callback kind (0 = item chosen, 2/3 = focus moved, 4 = value changed,
	 *                6/7 = value increased/decreased).
	 * @param code    item id.
	 * @param value   item value.
	 * @throws IOException if resource loading fails.
	 */
	public static void handleCommand(int command, int code, int value) throws IOException {
		switch (command) {
		case 0: {
			switch (code) {
			// Continues the current game and leaves the menus.
			case 0: {
				screen.setState(1);
				screen.getGameScene().continueGame();
				return;
			}
			case 1: {
				// With a save present, dialog 9 asks first; its first option 66436 reaches the
				// shared new-game code. Without a save, this break reaches that code directly.
				if (screen.hasSavedGame()) {
					GameMenu.showDialog(9);
					return;
				}
				break;
			}
			case 2: {
				GameMenu.enterSubState(10);
				return;
			}
			case 3: {
				GameMenu.enterSubState(11);
				return;
			}
			// The high score screen always opens on the first table.
			case 4:
			case 102: {
				selectedLevel = 0;
				GameMenu.enterSubState(9);
				return;
			}
			case 5: {
				GameMenu.enterSubState(1);
				return;
			}
			case 6:
			case 101: {
				GameMenu.enterSubState(2);
				return;
			}
			case 7: {
				GameMenu.enterSubState(8);
				return;
			}
			case 8:
			case 103: {
				GameMenu.enterSubState(3);
				return;
			}
			case 9: {
				GameMenu.enterSubState(4);
				return;
			}
			case 10: {
				GameMenu.showDialog(2);
				return;
			}
			case 100: {
				// The play label is 11 on hard difficulty and 10 otherwise. Any snapshot label
				// holding the other value is swapped before the snapshot is applied. Example: hard
				// difficulty turns a saved 10 into 11.
				int newPlayType = 10 + (screen.getBoard().isHardDifficulty() ? 1 : 0);
				int otherPlayType = newPlayType == 10 ? 11 : 10;
				if (snapLeftKey == otherPlayType) {
					snapLeftKey = newPlayType;
				}
				if (snapRightKey == otherPlayType) {
					snapRightKey = newPlayType;
				}
				GameMenu.applySoftKeys(snapLeftKey, snapRightKey);
				screen.setState(1);
				return;
			}
			case 104: {
				GameMenu.showDialog(8);
				return;
			}
			case 204: {
				GameMenu.showDialog(3);
				return;
			}
			case 205: {
				GameMenu.showDialog(4);
				return;
			}
			case 206: {
				GameMenu.showDialog(5);
				return;
			}
			case 207: {
				GameMenu.enterSubState(0);
				menu.selectById(6);
				return;
			}
			case 208: {
				enterSubState(12);
				return;
			}
			case 300: {
				GameMenu.enterSubState(0);
				menu.selectById(8);
				return;
			}
			case 400: {
				GameMenu.enterSubState(0);
				menu.selectById(9);
				return;
			}
			case 600: {
				GameMenu.enterSubState(0);
				return;
			}
			case 801: {
				GameMenu.enterSubState(0);
				menu.selectById(7);
				return;
			}
			case 901: {
				// The table is rebuilt from scratch with the new index, which also resets the
				// list.
				selectedLevel = FixedMath.wrap(selectedLevel + 1, 3);
				GameMenu.enterSubState(9);
				return;
			}
			case 902: {
				selectedLevel = FixedMath.wrap(selectedLevel - 1, 3);
				GameMenu.enterSubState(9);
				return;
			}
			case 903: {
				GameMenu.enterSubState(0);
				menu.selectById(4);
				return;
			}
			// With a save, dialog 1 asks first; its first option 65636 starts a new game. Without
			// a save, the case runs straight on into 65636.
			case 1004:
				if (screen.hasSavedGame()) {
					GameMenu.showDialog(1);
					return;
				}
				// no saved game: start a new one right away
			case 65636: {
				screen.setState(1);
				screen.getGameScene().newGame();
				return;
			}
			case 1005: {
				GameMenu.enterSubState(0);
				menu.selectById(2);
				return;
			}
			case 1100: {
				GameMenu.enterSubState(0);
				menu.selectById(3);
				return;
			}
			case 1200: {
				GameMenu.enterSubState(2);
				menu.selectById(208);
				return;
			}
			case 1201:
			case 1202:
			case 1203:
			case 1204:
			case 1205: {
				// Codes 1201 to 1205 give languages 0 to 4. In the first-run picker (state 5) the
				// choice leads to dialog 0; elsewhere it returns to the options list with the
				// language entry selected.
				int language = code - 1201;
				screen.setValue(14, language);
				DrawUtil.setLanguage(language);
				if (state == 5) {
					GameMenu.setState(0);
					return;
				}
				GameMenu.enterSubState(2);
				menu.selectById(208);
				return;
			}
			// 65536 and 65537 are the two options of dialog 0. They store 1 or 0 in setting 12,
			// then both start the splash sequence, because 65537 runs on into 65538.
			case 65536: {
				screen.setValue(12, 1);
				GameMenu.setState(1);
				return;
			}
			case 65537: {
				screen.setValue(12, 0);
			}
			case 65538: {
				GameMenu.setState(1);
				return;
			}
			// The first options of dialogs 2, 3, 4 and 5 quit, clear unlocks, reset scores and
			// reset defaults. The three resets are saved right away.
			case 65736: {
				screen.quit();
				return;
			}
			case 65836: {
				screen.clearUnlocks();
				screen.saveSettings();
				return;
			}
			case 65936: {
				GameEngine.resetScores();
				screen.saveSettings();
				return;
			}
			case 66036: {
				screen.resetDefaults(true);
				screen.saveSettings();
				return;
			}
			case 66136: {
				screen.getGameScene().restart();
				screen.setState(1);
				return;
			}
			case 66137:
			case 66138: {
				screen.getGameScene().enterState(10);
				screen.setState(1);
				return;
			}
			// The first option of dialog 8 leaves the game: it clears the queue, releases the
			// scene and returns to the main menu.
			case 66336: {
				screen.getBoard().clearQueue();
				screen.getGameScene().release();
				GameMenu.setState(2);
				screen.refresh();
				return;
			}
			case 66436: {
				break;
			}
			// Any other id returns here, including the second and back options of most dialogs.
			// handleOverlayAction then just closes the overlay.
			default: {
				return;
			}
			}
			screen.setState(1);
			screen.getGameScene().newGame();
			return;
		}
		case 1: {
			return;
		}
		case 2:
		case 3: {
			// Focus moves on the game setup list: on entry 1002 the value arrows are hidden when
			// the mode allows only one value, and any other entry shows them again.
			if (subState == 10) {
				if (code == 1002) {
					if (screen.getValue(5 + screen.getValue(9)) == 1) {
						menu.setDecIncIcons(-1, -1);
					}
					return;
				}
				menu.setDecIncIcons(0, 1);
				return;
			}
			// In the options list, entries 204, 205 and 208 also show label 76 on the second soft
			// key; the remaining entries show only label 77.
			if (subState == 2) {
				switch (code) {
				case 204:
				case 205:
				case 208: {
					GameMenu.applySoftKeys(77, 76);
					return;
				}
				default: {
					GameMenu.applySoftKeys(77, -1);
					return;
				}
				}
			}
			break;
		}
		case 4: {
			switch (code) {
			case 200: {
				screen.getBoard().setDifficulty(value != 0);
				break;
			}
			case 202: {
				// Settings 12 and 13 are stored inverted to the list value, because the list is
				// built with 1 - setting.
				screen.setValue(12, 1 - value);
				if (value == 1) {
					screen.stopPlayback();
					break;
				}
				screen.confirm();
				break;
			}
			case 203: {
				screen.setValue(13, 1 - value);
				if (value == 0) {
					screen.waitAndStopMusic();
				}
				break;
			}
			case 800: {
				// Values 27 and 28 are skipped by repeating the last list action, so browsing
				// steps over them. Other values show text value + 116.
				if (value != 27 && value != 28) {
					animation.setText(GameEngine.getText(value + 116));
					altFlag = screen.isUnlocked(value);
					break;
				}
				menu.perform(menu.lastAction);
				break;
			}
			case 1000: {
				screen.setValue(9, value);
				// A new mode can lower the maximum, so an overflowing value goes back to the first
				// one.
				GameMenu.clampCourse(true);
				break;
			}
			case 1001: {
				// Entries 1001 and 1002 show their setting minus one, so the value is shifted back
				// up by one here.
				screen.setValue(10, value + 1);
				break;
			}
			case 1002: {
				screen.setValue(0, value + 1);
				GameMenu.clampCourse(false);
				break;
			}
			case 1003: {
				screen.setValue(11, value);
				break;
			}
			default:
				break;
			}
			// Cheat entries are built as 0 = on, so value 0 enables them. The normal codes above
			// have already been handled.
			if (GameEngine.cheatsEnabled) {
				switch (code) {
				case 105: {
					screen.getBoard().setAlternateMode(value == 0);
					return;
				}
				case 106: {
					screen.setSkipIntro(value == 0);
					break;
				}
				default:
					break;
				}
				return;
			}
			break;
		}
		case 6: {
			switch (code) {
			case 1101: {
				// Increase on the bonus screen: the layout (setting 3) wraps over 5 values and the
				// colour (setting 1) over 17. A colour change reloads the picture.
				screen.setValue(3, FixedMath.wrap(screen.getValue(3) + 1, 5));
				return;
			}
			case 1102: {
				screen.setValue(1, FixedMath.wrap(screen.getValue(1) + 1, 17));
				GameMenu.loadBonusImage();
				break;
			}
			default:
				break;
			}
			return;
		}
		case 7: {
			switch (code) {
			case 1101: {
				screen.setValue(3, FixedMath.wrap(screen.getValue(3) - 1, 5));
				return;
			}
			case 1102: {
				screen.setValue(1, FixedMath.wrap(screen.getValue(1) - 1, 17));
				GameMenu.loadBonusImage();
				return;
			}
			default:
				return;
			}
		}
		default:
			break;
		}
	}

	/**
	 * Gets current menu state.
	 */
	public static int getState() {
		return state;
	}

	/**
	 * Transitions the menu to a new top-level state and initializes it.
	 *
	 * @param newState target state.
	 */
	public static void setState(int newState) {
		// Any running morph and the panel flag are cleared before the new state is set up.
		state = newState;
		fadeDirection = -1;
		menuActive = false;
		try {
			switch (state) {
			case 0: {
				// Neither soft key has a label while dialog 0 is shown.
				GameMenu.applySoftKeys(-1, -1);
				GameMenu.showDialog(0);
				return;
			}
			case 1: {
				timer = 3200;
				stage = 0;
				splashImage = FixedMath.loadImage(7, false);
				return;
			}
			case 2: {
				GameMenu.loadImages();
				tileImage = FixedMath.loadImage(10, false);
				screen.playMusic(0);
				break;
			}
			case 3: {
				break;
			}
			case 5: {
				// The picker uses the whole screen height minus 4 and skips the shared layout
				// below.
				contentHeight = screen.getScreenHeight() - 4;
				GameMenu.enterSubState(12);
				return;
			}
			default:
				return;
			}
			if (titleImage != null) {
				titleHeight = titleImage.getHeight();
			} else {
				titleHeight = 0;
			}
			// Example: screen height 208, title 40, bar 20 give a band of height 141 starting at
			// 44. Without a title the bar is subtracted twice, giving 161 starting at 4.
			contentHeight = screen.getScreenHeight() - titleHeight - panelHeight - 3 - 4;
			contentTop = titleHeight + 2 + 2;
			if (titleHeight == 0) {
				contentHeight -= panelHeight;
			}
			scrollRange = font.getHeight() * 5;
			menu.setMaxSize(screen.getScreenWidth() - 4, contentHeight);
			// The text box is screen width - 24 and centred; for example, a 176 px screen gives
			// width 152 at x 12.
			textArea.set(4, contentTop - titleHeight + (panelHeight >> 1), screen.getScreenWidth() - 8,
					contentHeight + titleHeight - panelHeight);
			int boxW = screen.getScreenWidth() - 4 - 16 - 4;
			textArea.x = screen.getScreenWidth() - boxW >> 1;
			textArea.width = boxW;
			// Built only once. Resource 18 feeds it, and it gets five copies of the font, with
			// slot 2 sharing slot 1's copy.
			if (menuController == null) {
				DrawUtil.load(2);
				menuController = new HudLayer(screen.getScreenWidth(), screen.getScreenHeight());
				byte[] data = FixedMath.loadResource(18);
				menuController.loadData(data);
				Object[] fonts = new Object[5];
				for (int i = 0; i < 5; ++i) {
					fonts[i] = font.duplicate();
				}
				fonts[2] = fonts[1];
				menuController.setImages(fonts);
			}
			if (state == 2) {
				GameMenu.enterSubState(0);
				return;
			}
			GameMenu.enterSubState(5);
			return;
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Transitions to a new sub-state, fills the list and lays it out.
	 *
	 * @param newSubState target sub-state.
	 * @throws IOException if resource loading fails.
	 */
	public static void enterSubState(int newSubState) throws IOException {
		// Records whether a panel was showing, so that a return to a root list can morph back from
		// it.
		boolean previousModal = menuActive;
		// State 3 has root list 5 instead of 0, so every return to 0 lands there.
		if (state == 3 && newSubState == 0) {
			newSubState = 5;
		}
		prevSubState = subState;
		subState = newSubState;
		// The list is reset and given default icons, anchor, sizes, padding and labels 77/76. Each
		// sub-state then overrides what it needs.
		menu.reset();
		menu.setCursorIcons(2, -1);
		menu.setDecIncIcons(0, 1);
		menu.scrollUpIcon = 3;
		menu.scrollDownIcon = 4;
		menu.setAlignment(0);
		menu.setLooping(false);
		menu.setAnchor(screen.getScreenWidth() >> 1, contentTop + (contentHeight >> 1));
		menu.setMinWidth(0);
		menu.setMaxSize(screen.getScreenWidth() - 4, contentHeight);
		GameMenu.applySoftKeys(77, 76);
		menuActive = false;
		menu.setPadding(2, 2, 2);
		// Changing the renderer makes the measured sizes stale, so the layout must be redone.
		if (menu.renderer != font || menu.selectedRenderer != font) {
			menu.layoutValid = false;
		}
		menu.renderer = font;
		menu.selectedRenderer = font;
		switch (subState) {
		case 0: {
			menu.setAlignment(2);
			menu.setLooping(true);
			menu.setLayoutMode(1);
			// The continue entry appears only when a save exists, and entry 5 only when the
			// purchase check passes.
			if (screen.hasSavedGame()) {
				menu.addItemAt(0, 13);
			}
			menu.addItemAt(1, 14);
			menu.addItemAt(2, 16);
			menu.addItemAt(3, 17);
			menu.addItemAt(4, 18);
			if (menuController != null && menuController.hasPurchase() && tutorialEnabled) {
				menu.addItemAt(5, 19);
			}
			menu.addItemAt(6, 20);
			menu.addItemAt(7, 21);
			menu.addItemAt(8, 22);
			menu.addItemAt(9, 23);
			menu.addItemAt(10, 24);
			// pendingSelect holds an id that handleCommand treats as leaving this list; here that
			// is 10, which opens dialog 2.
			menu.pendingSelect = 10;
			GameMenu.applySoftKeys(78, 76);
			// Coming back from a panel starts the 250 ms morph from the panel to the root frame.
			if (previousModal) {
				fadeTime = 250;
				fadeDirection = 1;
			}
			break;
		}
		case 1: {
			menuController.open();
			break;
		}
		case 2: {
			menuActive = true;
			GameMenu.updateMenuLayout();
			menu.setLayoutMode(0);
			int difficulty = screen.getBoard().isHardDifficulty() ? 1 : 0;
			menu.addItem(4, 200, 51, 10, 2, difficulty, 0);
			menu.addItem(4, 202, 52, 70, 2, 1 - screen.getValue(12), 0);
			menu.addItem(4, 203, 53, 70, 2, 1 - screen.getValue(13), 0);
			// The language entry is offered only from the main menu.
			if (state == 2) {
				menu.addItemAt(208, 56);
			}
			menu.addItemAt(204, 54);
			menu.addItemAt(205, 55);
			menu.addItemAt(206, 58);
			menu.pendingSelect = 207;
			GameMenu.applySoftKeys(77, -1);
			GameEngine.getText(50, titleText);
			break;
		}
		case 3:
		case 4: {
			menuActive = true;
			// The text box is shrunk by one and a half lines while the Animator is built and then
			// restored, so textArea keeps the value setState gave it. Example: a 12 px font gives
			// 18 px.
			int lineHeight = font.getHeight();
			int offset = lineHeight + (lineHeight >> 1);
			textArea.y += offset;
			textArea.height -= offset;
			if (subState == 3) {
				animation = new Animator(font, GameMenu.buildLabel(), textArea, buttonSprite, 0);
				titleText = GameEngine.getText(22);
			} else {
				animation = new Animator(font, GameEngine.getText(96).replace(SDKMIDlet.a("MIDlet-Version")),
						textArea, buttonSprite, 0);
				titleText = GameEngine.getText(23);
			}
			textArea.y -= offset;
			textArea.height += offset;
			menu.pendingSelect = subState == 3 ? 300 : 400;
			GameMenu.applySoftKeys(77, -1);
			break;
		}
		case 5: {
			menu.setLayoutMode(1);
			menu.setAnchor(screen.getScreenWidth() >> 1, screen.getScreenHeight() >> 1);
			menu.addItemAt(100, 43);
			menu.addItemAt(101, 20);
			menu.addItemAt(102, 18);
			menu.addItemAt(103, 22);
			if (GameEngine.cheatsEnabled) {
				menu.addItem(4, 105, 59, 70, 2, screen.getBoard().isAlternateMode() ? 0 : 1, 0);
				menu.addItem(4, 106, 60, 70, 2, screen.isSkipIntro() ? 0 : 1, 0);
			}
			menu.addItemAt(104, 62);
			menu.pendingSelect = 100;
			if (previousModal) {
				fadeTime = 250;
				fadeDirection = 1;
			}
			break;
		}
		case 6:
		case 7: {
			menu.addItemAt(600, 94);
			if (subState == 6) {
				menu.addItemAt(600, 95);
			}
			menu.setCursorIcons(-1, -1);
			menu.pendingSelect = 600;
			GameMenu.applySoftKeys(-1, 76);
			break;
		}
		case 8: {
			menuActive = true;
			Rect animRect = FixedMath.obtainRect();
			// The description box is screen width - 40 by five lines. Calling handleCommand with
			// value 0 fills it and altFlag for the first entry.
			animRect.set(0, 0, screen.getScreenWidth() - 40, scrollRange);
			animation = new Animator(font, GameEngine.getText(116), animRect, buttonSprite, 1);
			FixedMath.recycleRect(animRect);
			menu.addItem(5, 800, 43, 0, 45, 0, 0);
			menu.pendingSelect = 801;
			GameMenu.applySoftKeys(77, -1);
			GameEngine.getText(49, titleText);
			GameMenu.handleCommand(4, 800, 0);
			break;
		}
		case 9: {
			menuActive = true;
			GameMenu.updateMenuLayout();
			int levelIdx = selectedLevel;
			menu.setCursorIcons(-1, -1);
			menu.setDecIncIcons(-1, -1);
			for (int k = 0; k < 10; ++k) {
				// One row per rank, ten rows in all. The label id is -4092 + table * 10 + row; for
				// example, table 1, row 3 gives -4079.
				int labelId = -4092 + levelIdx * 10 + k;
				int score = GameEngine.getScore(levelIdx, k);
				menu.addItem(5, 900, labelId, score, 1, 0, 0);
			}
			GameEngine.getText(levelIdx + 45, titleText);
			menu.pendingSelect = 903;
			GameMenu.applySoftKeys(77, -1);
			break;
		}
		case 10: {
			menuActive = true;
			GameMenu.updateMenuLayout();
			menu.setLayoutMode(0);
			// The entries start at the current settings; 1001 and 1002 show their setting minus
			// one.
			menu.addItem(4, 1000, 26, 31, 3, screen.getValue(9), 0);
			menu.addItem(5, 1001, 27, 1, 2, screen.getValue(10) - 1, 0);
			menu.addItem(5, 1002, 28, 1, 13, screen.getValue(0) - 1, 0);
			menu.addItem(4, 1003, 29, 36, 2, screen.getValue(11), 0);
			menu.addItemAt(1004, 30);
			menu.pendingSelect = 1005;
			GameMenu.applySoftKeys(77, 79);
			GameEngine.getText(25, titleText);
			break;
		}
		case 11: {
			menuActive = true;
			menu.setLayoutMode(0);
			menu.setCursorIcons(0, 1);
			menu.addItemAt(1101, 40);
			menu.addItemAt(1102, 41);
			menu.pendingSelect = 1100;
			applySoftKeys(77, -1);
			GameEngine.getText(17, titleText);
			break;
		}
		case 12: {
			menuActive = true;
			// In the first-run picker there is no left label and the padding is wider. The current
			// language (setting 14) is preselected.
			menu.addItemAt(1201, -1);
			menu.addItemAt(1202, -2);
			menu.addItemAt(1203, -3);
			menu.addItemAt(1204, -4);
			menu.addItemAt(1205, -5);
			GameMenu.applySoftKeys(state == 5 ? -1 : 77, 76);
			if (state != 5) {
				menu.pendingSelect = 1200;
			} else {
				menu.setPadding(6, 6, 6);
			}
			titleText = GameEngine.getText(57);
			menu.selectById(1201 + screen.getValue(14));
			break;
		}
		default:
			break;
		}
		// Measure and position every list item
		if (!menu.layoutValid && (menu.renderer != null && menu.selectedRenderer != null)) {
			menu.measureIcons();
			int totalHeight = 0;
			int widestItem = 0;
			int tallestItem = 0;
			int boundsIndex = 0;
			boolean hasValues = false;
			for (int i = 0; i < menu.count; ++i) {
				int itemHeight;
				if (i >= 0 && i < menu.count) {
					menu.measureIcons();
					int fontHeight = 0;
					if (menu.renderer != null) {
						fontHeight = menu.renderer.getHeight();
					}
					// Types 1 to 5 are one font line high; type 0 and unknown types take no space.
					switch (menu.itemData[i * 7]) {
					case 0:
						itemHeight = 0;
						break;
					case 1:
					case 2:
						itemHeight = Math.max(0, fontHeight);
						break;
					case 3:
					case 4:
					case 5:
						itemHeight = Math.max(0, fontHeight);
						break;
					default:
						itemHeight = 0;
						break;
					}
				} else {
					itemHeight = 0;
				}
				int itemWidth;
				measure: {
					if (i >= 0 && i < menu.count) {
						menu.measureIcons();
						int textWidth = 0;
						int arrowsWidth = 0;
						switch (menu.itemData[i * 7]) {
						case 0:
							itemWidth = 0;
							break measure;
						case 1:
						// Plain entries are the text width plus the icons on both sides and twice
						// the padding. Mode 2 uses the value arrow icons as those side icons.
						case 2: {
							int margins;
							if (menu.mode == 2) {
								margins = menu.decIconWidth + menu.incIconWidth + (menu.padding << 1);
							} else {
								margins = menu.prevIconWidth + menu.nextIconWidth + (menu.padding << 1);
							}
							if (menu.renderer != null) {
								textWidth = menu.renderer.stringWidth(menu.images[i]);
							}
							itemWidth = textWidth + margins;
							break measure;
						}
						case 3:
							break;
						case 4:
						case 5:
							arrowsWidth = menu.decIconWidth + menu.incIconWidth + (menu.padding << 1);
							break;
						default:
							itemWidth = 0;
							break measure;
						}
						// Value entries are the label plus gap plus the widest value, plus cursor
						// margins; types 4 and 5 also add the value arrows. Example: label 60, gap
						// 4, values 30 and 40 give 64 + 44 = 108 before margins.
						int margins = arrowsWidth + (menu.prevIconWidth + menu.nextIconWidth + (menu.padding << 1));
						if (menu.renderer != null) {
							int labelWidth = menu.renderer.stringWidth(GameEngine.getText(menu.itemData[i * 7 + 2]))
									+ menu.gap;
							int firstValueText = menu.itemData[i * 7 + 3];
							int widestValue = -1;
							for (int v = 0; v < menu.itemData[i * 7 + 4]; v++) {
								int valueWidth;
								if (menu.itemData[i * 7] == 5) {
									valueWidth = menu.renderer.stringWidth(menu.getImageByValue(i, v)) + menu.gap;
								} else {
									valueWidth = menu.renderer.stringWidth(GameEngine.getText(firstValueText + v))
											+ menu.gap;
								}
								if (widestValue < valueWidth) {
									widestValue = valueWidth;
								}
							}
							textWidth = labelWidth + widestValue;
						}
						itemWidth = textWidth + margins;
					} else {
						itemWidth = 0;
					}
				}
				if (itemWidth > widestItem) {
					widestItem = itemWidth;
				}
				if (itemHeight > tallestItem) {
					tallestItem = itemHeight;
				}
				int itemType;
				if ((itemType = menu.itemData[i * 7]) == 4 || itemType == 5) {
					hasValues = true;
				}
				menu.itemBounds[boundsIndex + 3] = itemWidth;
				menu.itemBounds[boundsIndex + 4] = itemHeight;
				// In mode 2 all entries share y 0 and the list is as tall as its tallest entry;
				// otherwise entries are stacked with spacing.
				if (menu.mode == 2) {
					menu.itemBounds[boundsIndex + 1] = 0;
				} else {
					menu.itemBounds[boundsIndex + 1] = totalHeight;
				}
				menu.itemBounds[boundsIndex] = 0;
				totalHeight += itemHeight + menu.spacing;
				boundsIndex += 5;
			}
			// Drops the spacing after the last entry. Example: three entries of 12 with spacing 2
			// give 42.
			if (totalHeight > 0) {
				totalHeight -= menu.spacing;
			}
			menu.width = FixedMath.clamp(widestItem, menu.minWidth, menu.maxWidth);
			if (menu.mode == 2) {
				menu.height = tallestItem;
			} else {
				menu.height = totalHeight;
			}
			menu.height = FixedMath.clamp(menu.height, 0, menu.maxHeight);
			int arrowWidth = 0;
			// A list taller than its limit scrolls. Lists with value entries are laid out narrower
			// by the scroll arrow width, and that width is added back afterwards for the arrow
			// column.
			if (menu.mode != 2 && menu.height < totalHeight) {
				menu.focused = true;
				if (menu.iconRenderer != null) {
					if (menu.scrollUpIcon >= 0) {
						menu.iconRenderer.setFrame(menu.scrollUpIcon);
						arrowWidth = menu.iconRenderer.bounds.width;
					}
					if (menu.scrollDownIcon >= 0) {
						menu.iconRenderer.setFrame(menu.scrollDownIcon);
						if (menu.iconRenderer.bounds.width > arrowWidth) {
							arrowWidth = menu.iconRenderer.bounds.width;
						}
					}
				}
				if (hasValues) {
					menu.width -= arrowWidth;
				}
			} else {
				menu.focused = false;
			}
			if (menu.focused) {
				// Cut the visible height at the top of the item the limit falls into
				for (int i = 0; i < menu.count; ++i) {
					int itemTop;
					int itemBottom = (itemTop = menu.itemBounds[i * 5 + 1]) + menu.itemBounds[i * 5 + 4];
					if (menu.maxHeight <= itemBottom && menu.maxHeight >= itemTop) {
						menu.height = menu.maxHeight = menu.itemBounds[i * 5 + 1] - menu.spacing;
						break;
					}
				}
			}
			// Horizontal placement: mode 2 centres entries. Types 1 and 2 follow style 0 (centre),
			// 1 (left) or 2 (right). Value entries span the full width, with the value column
			// placed just left of the value arrows.
			for (int i = 0; i < menu.count; ++i) {
				menu.itemBounds[i * 5 + 2] = -1;
				if (menu.mode == 2) {
					int xOffset = menu.width - menu.itemBounds[i * 5 + 3] >> 1;
					menu.itemBounds[i * 5] = xOffset;
				} else {
					switch (menu.itemData[i * 7]) {
					case 1:
					case 2: {
						if (menu.style == 0) {
							int xOffset = menu.width - menu.itemBounds[i * 5 + 3] >> 1;
							if (menu.mode == 1) {}
							menu.itemBounds[i * 5] = xOffset;
							break;
						}
						if (menu.style == 1) {
							if (menu.mode == 1) {
								menu.itemBounds[i * 5] = 0;
								break;
							}
							menu.itemBounds[i * 5] = 0;
							break;
						}
						if (menu.style == 2) {
							menu.itemBounds[i * 5] = menu.width - menu.itemBounds[i * 5 + 3];
						}
						break;
					}
					case 3:
					case 4:
					case 5: {
						menu.itemBounds[i * 5 + 3] = menu.width;
						menu.itemBounds[i * 5] = 0;
						if (menu.itemData[i * 7] == 5) {
							menu.itemBounds[i * 5 + 2] = menu.width - menu.renderer.stringWidth(menu.getItemImage(i))
									- (menu.decIconWidth + menu.incIconWidth + (menu.padding << 1));
							break;
						}
						menu.itemBounds[i * 5 + 2] = menu.width
								- menu.renderer.stringWidth(GameEngine.getText(menu.itemData[i * 7 + 3] + menu.itemData[i * 7 + 5]))
								- (menu.decIconWidth + menu.incIconWidth + (menu.padding << 1));
						break;
					}
					default:
						break;
					}
				}
			}
			if (menu.focused) {
				menu.width += arrowWidth;
			}
			if (menu.focused) {
				// The scroll range is the hidden height, from the full stacked height minus the
				// visible height.
				menu.scrollLimit = totalHeight - menu.height;
			}
			if (menu.selected == -1) {
				menu.selected = 0;
			}
			menu.layoutValid = true;
			menu.ready = true;
			// Bounds start off-screen at twice the negative size. paint checks for this before
			// framing the list in state 3.
			menu.bounds.set(-menu.width << 1, -menu.height << 1, menu.width, menu.height);
		}
		// The panel has 8 px above and below, plus a title line and 7 px when there is a heading.
		// Example: a 12 px font gives a header of 27. Text and picture screens grow bottomPad or
		// the header instead of showing the list.
		if (menuActive) {
			showBox = true;
			bottomPad = 8;
			headerHeight = 8;
			if (titleText != null) {
				headerHeight += 7 + font.getHeight();
			}
			switch (subState) {
			case 3:
			case 4: {
				showBox = false;
				bottomPad += animation.bounds.height;
				break;
			}
			case 8: {
				showBox = false;
				headerHeight += altWeaponImage.getHeight() + 7;
				bottomPad += font.getHeight() * 5;
				break;
			}
			case 11: {
				bottomPad += bonusImage.getHeight() + 7;
				break;
			}
			default:
				break;
			}
			if (prevSubState == 0 || prevSubState == 5) {
				fadeTime = 250;
				fadeDirection = 0;
			}
		}
	}

	/**
	 * Opens one of the confirmation dialogs.
	 *
	 * @param type dialog kind.
	 */
	public static void showDialog(int type) {
		// Saves the labels so that closing the dialog can restore the screen underneath.
		prevLeftKey = softKeyLeft;
		prevRightKey = softKeyRight;
		switch (type) {
		case 0: {
			// Each dialog picks a title text and three command ids: the first option, the second
			// option and back. Dialog 0 has no back option.
			GameMenu.showOverlay(8, -1, 70, 71, 65536, 65537, -1);
			break;
		}
		case 1: {
			GameMenu.showOverlay(63, -1, 70, 71, 65636, 65637, 65638);
			break;
		}
		case 2: {
			GameMenu.showOverlay(64, -1, 70, 71, 65736, 65737, 65738);
			break;
		}
		case 3: {
			GameMenu.showOverlay(65, -1, 70, 71, 65836, 65837, 65838);
			break;
		}
		case 4: {
			GameMenu.showOverlay(66, -1, 70, 71, 65936, 65937, 65938);
			break;
		}
		case 5: {
			GameMenu.showOverlay(67, -1, 70, 71, 66036, 66037, 66038);
			break;
		}
		case 6: {
			GameMenu.showOverlay(68, -1, 70, 71, 66136, 66137, 66138);
			break;
		}
		case 8: {
			GameMenu.showOverlay(69, -1, 70, 71, 66336, 66337, 66338);
			break;
		}
		case 9: {
			GameMenu.showOverlay(63, -1, 70, 71, 66436, 66437, 66438);
			break;
		}
		default:
			break;
		}
		// The left label appears only when the dialog accepts back.
		GameMenu.applySoftKeys(overlayBackOption >= 0 ? 77 : -1, 76);
	}

	/**
	 * Sets up and shows the confirmation overlay.
	 *
	 * @param titleTextId   title text id (-1 for no title).
	 * @param textId        not used.
	 * @param firstLabelId  not used; the first option label is text 70.
	 * @param secondLabelId not used; the second option label is text 71.
	 * @param firstOption   command id of the first option (-1 to hide it).
	 * @param secondOption  command id of the second option (-1 to hide it).
	 * @param backOption    command id run on back (-1 if back is disabled).
	 */
	private static void showOverlay(int titleTextId, int textId, int firstLabelId, int secondLabelId,
			int firstOption, int secondOption, int backOption) {
		// boxH starts at the usable height, and each part subtracts its own height, so bh - boxH
		// is the content height. The title wraps inside a box that is screen width - 8 wide.
		int bh = screen.getScreenHeight() - 8;
		Rect r;
		int boxH = (r = FixedMath.obtainRect(2, 2, screen.getScreenWidth() - 8, bh)).height;
		int contentWidth = 0;
		if (titleTextId >= 0) {
			Rect titleBounds;
			int titleH = (titleBounds = (overlayTitle = new Animator(font, GameEngine.getText(titleTextId), r)).bounds).height + 1;
			boxH -= titleH;
			r.y += titleH;
			r.height -= titleH;
			contentWidth = Math.max(0, titleBounds.width);
		}
		FixedMath.recycleRect(r);
		boxH -= 4;
		// The options start under the title plus 4 px. Example: a title of 24 px plus 1 gives
		// overlayY 29, and with two 12 px options the height is 29 + 26 + 4 = 59.
		overlayY = bh - boxH;
		overlayOption1 = firstOption;
		overlayOption2 = secondOption;
		overlayBackOption = backOption;
		buttonSprite.setFrame(2);
		overlayCount = 0;
		if (overlayOption1 >= 0) {
			overlayText1 = GameEngine.getText(70, overlayText1);
			boxH -= font.getHeight() + 1;
			contentWidth = Math.max(contentWidth, font.stringWidth(overlayText1) + buttonSprite.bounds.width);
			++overlayCount;
		}
		if (overlayOption2 >= 0) {
			overlayText2 = GameEngine.getText(71, overlayText2);
			boxH -= font.getHeight() + 1;
			contentWidth = Math.max(contentWidth, font.stringWidth(overlayText2) + buttonSprite.bounds.width);
			++overlayCount;
		}
		// The width is the widest of the title and each option text plus the cursor, plus 4.
		overlayRect.width = contentWidth + 4;
		overlayRect.height = bh - boxH + 4;
		// The cursor starts on the last option, so on the second when there are two, or -1 when
		// there are none. The 250 ms slide also blocks input.
		overlaySelected = overlayCount < 1 ? -1 : overlayCount - 1;
		overlayVisible = true;
		overlayTimer = 250;
	}

	/**
	 * Processes an action on the overlay. Action 0=select, 1=down, 2=up, 5=back.
	 * Up and down only apply when two options are shown.
	 *
	 * @param action action code.
	 * @throws IOException if the chosen command needs resource loading.
	 */
	private static void handleOverlayAction(int action) throws IOException {
		// Input is ignored until the slide-in has finished.
		if (overlayTimer > 0) {
			return;
		}
		switch (action) {
		case 0: {
			// The saved labels are restored before the command runs, so a command that sets its
			// own labels is not overwritten. The overlay is hidden after the command returns.
			GameMenu.applySoftKeys(prevLeftKey, prevRightKey);
			int commandId = -1;
			if (overlaySelected == 1) {
				commandId = overlayOption2;
			} else if (overlaySelected == 0) {
				commandId = overlayOption1;
			}
			GameMenu.handleCommand(0, commandId, -1);
			overlayVisible = false;
			return;
		}
		case 1: {
			if (overlayCount == 2) {
				overlaySelected = 1;
				return;
			}
			break;
		}
		case 2: {
			if (overlayCount == 2) {
				overlaySelected = 0;
				return;
			}
			break;
		}
		case 5: {
			// Back does nothing when the dialog has no back option.
			if (overlayBackOption >= 0) {
				GameMenu.applySoftKeys(prevLeftKey, prevRightKey);
				GameMenu.handleCommand(0, overlayBackOption, -1);
				overlayVisible = false;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Loads the bonus image for the colour chosen in setting 1.
	 *
	 * @throws IOException if resource loading fails.
	 */
	private static void loadBonusImage() throws IOException {
		// The colour index from setting 1 selects entry 2610 + colour of resource 27.
		bonusImage = FixedMath.loadImage(27, 2610 + screen.getValue(1), false);
	}

	/**
	 * Draws a filled box with a tiled sprite border around the given rectangle.
	 */
	private static void drawFrame(Canvas2 canvas, Rect boxRect) {
		Sprite savedFrame = frameSprite;
		int fillColor = -16759939;
		// Root list 0 uses the other border and fill colour while its selected entry has 5 in its
		// second data word.
		if (subState == 0 && (!menu.layoutValid ? -1 : menu.itemData[menu.selected * 7 + 1]) == 5) {
			frameSprite = altFrameSprite;
			fillColor = -2600164;
		}
		frameSprite.setFrame(0);
		int cx = frameSprite.bounds.width;
		int cy = frameSprite.bounds.height;
		// The fill covers the box grown by one corner size on each side; the corners are then
		// drawn inside the box.
		boxRect.inflate(boxRect, cx, cy);
		canvas.fillRect(boxRect, fillColor);
		boxRect.inflate(boxRect, -cx, -cy);
		frameSprite.draw(canvas, boxRect.x, boxRect.y);
		frameSprite.setFrame(2);
		frameSprite.draw(canvas, boxRect.x + boxRect.width - cx, boxRect.y);
		frameSprite.setFrame(4);
		frameSprite.draw(canvas, boxRect.x + boxRect.width - cx, boxRect.y + boxRect.height - cy);
		frameSprite.setFrame(6);
		frameSprite.draw(canvas, boxRect.x, boxRect.y + boxRect.height - cy);
		frameSprite.setFrame(5);
		int edgeTileW = frameSprite.bounds.width;
		int edgeTileH = frameSprite.bounds.height;
		// The top and bottom edges are tiled between the corners. The clip trims the last partial
		// tile.
		boxRect.x += cx;
		boxRect.width -= cx << 1;
		canvas.clipRect(boxRect);
		for (int tx = 0; tx < boxRect.width; ++tx) {
			frameSprite.setFrame(1);
			frameSprite.draw(canvas, boxRect.x + tx * edgeTileW, boxRect.y);
			frameSprite.setFrame(5);
			frameSprite.draw(canvas, boxRect.x + tx * edgeTileW, boxRect.y + boxRect.height - edgeTileH);
		}
		canvas.restoreClip();
		frameSprite.setFrame(3);
		int vertTileW = frameSprite.bounds.width;
		int vertTileH = frameSprite.bounds.height;
		// The left and right edges are tiled between the top and bottom corners. The box and
		// frameSprite are restored afterwards, because callers reuse both.
		boxRect.x -= cx;
		boxRect.width += cx << 1;
		boxRect.y += cy;
		boxRect.height -= cy << 1;
		canvas.clipRect(boxRect);
		for (int ty = 0; ty < boxRect.height; ++ty) {
			frameSprite.setFrame(7);
			frameSprite.draw(canvas, boxRect.x, boxRect.y + ty * vertTileH);
			frameSprite.setFrame(3);
			frameSprite.draw(canvas, boxRect.x + boxRect.width - vertTileW, boxRect.y + ty * vertTileH);
		}
		boxRect.y -= cy;
		boxRect.height += cy << 1;
		frameSprite = savedFrame;
		canvas.restoreClip();
	}

	/**
	 * Returns the shared button sprite.
	 *
	 * @return button sprite instance.
	 */
	public static Sprite getButtonSprite() {
		return buttonSprite;
	}

	/**
	 * Saves current soft key labels as a snapshot.
	 */
	public static void saveSoftKeys() {
		// Command 100 reads this snapshot back when it resumes play.
		snapLeftKey = softKeyLeft;
		snapRightKey = softKeyRight;
	}

	/**
	 * Builds the text shown in sub-state 3 from several formatted game texts.
	 */
	private static Image buildLabel() {
		// Texts 111, 109, 110 and 112 are formatted into text 98. That result, texts 103 to 105,
		// and text 102 in slot 5 are then formatted into text 97. Slot 4 keeps the value it got in
		// the loop.
		Image[] parts = new Image[6];
		for (int i = 0; i < 6; ++i) {
			parts[i] = new Image("");
		}
		parts[0] = GameEngine.getText(111);
		parts[1] = GameEngine.getText(109);
		parts[2] = GameEngine.getText(110);
		parts[3] = GameEngine.getText(112);
		parts[0] = GameEngine.getText(98).format(parts);
		parts[1] = new Image("");
		parts[2] = new Image("");
		parts[3] = new Image("");
		parts[1] = GameEngine.getText(103);
		parts[2] = GameEngine.getText(104);
		parts[3] = GameEngine.getText(105);
		parts[5] = GameEngine.getText(102);
		return GameEngine.getText(97).format(parts);
	}

	/**
	 * Gives package code the engine set by init. It is null before init.
	 */
	static GameEngine getScreen() {
		return screen;
	}

}
