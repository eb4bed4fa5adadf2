/*
 * Runs the game's top-level state machine. Each update runs one loading step, the game scene or
 * the menu, and each draw paints the same state into an off-screen Canvas2. Key events go to the
 * scene, the menu or the error dialog. Menu changes requested from outside are queued and applied
 * at the start of the next update. The engine also keeps the shared high-score tables, sixteen
 * setting values and the unlock flags, all written to one record, while the race board's state and
 * a saved-game flag go to a second record. Music and sound requests are mapped to audio ids and
 * gated by settings and a repeat timer.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;

public final class GameEngine implements GameLifecycle, Screen
{
   /**
    * Opaque black in ARGB, used to clear the loading screen and the background of paintScreen.
    */
   private static final int BACKGROUND_BLACK = 0xFF000000;
   /**
    * The sizes of the settings and unlock arrays also fix the layout of the settings record, so
    * changing either changes what saveSettings writes and what loading step 8 reads.
    */
   private static final int SETTING_COUNT = 16;
   private static final int UNLOCK_COUNT = 45;
   private static final String SETTINGS_FILE = "settings.dat";
   /**
    * The signature and version open the settings record, and loading accepts the record only when
    * both match.
    */
   private static final int SETTINGS_SIGNATURE = 783264714;
   private static final int SETTING_VERSION = 33;
   private static final String GAME_FILE = "savegamemm.dat";
   /**
    * If either value differs from what a stored game record holds, loadGame returns false and the
    * board keeps its current state.
    */
   private static final int GAME_SIGNATURE = 1296438215;
   private static final int GAME_VERSION = 163;
   private static final int STATE_LOADING = 0;
   private static final int STATE_PLAY = 1;
   private static final int STATE_MENU = 2;
   private static final int STATE_ERROR = -2;
   /**
    * These are GameMenu states. While either is shown, the game scene is kept alive and drawn
    * under the menu.
    */
   private static final int MENU_PAUSE = 3;
   private static final int MENU_DIALOG = 4;
   private GameCanvas canvas;
   private AudioBase player;
   private Canvas2 buffer;
   private GameScreen scene;
   private RaceController board;
   private int screenWidth;
   private int screenHeight;
   /**
    * The value is -1 until start sets STATE_LOADING. No case in update or draw handles -1, so
    * nothing runs before start.
    */
   private int state = -1;
   /**
    * A key press sets this in the error state, so the next release of any key other than 1 or 2
    * calls handleExit(0).
    */
   private boolean exitRequested = false;
   private Animator dialog;
   /**
    * Milliseconds during which key presses and releases are ignored. refresh sets 500 and each
    * update subtracts the frame delta.
    */
   private int cooldown = 0;
   public static boolean cheatsEnabled = false; 
   /**
    * One queued menu request. pendingState is always STATE_MENU when queued, and -1 in either
    * argument means that part is left unchanged.
    */
   private boolean inputPending = false;
   private int pendingState = -1;
   private int pendingArg1 = -1;
   private int pendingArg2 = -1;
   /**
    * Appended after the message text that logError writes into the dialog.
    */
   private Image playerName = new Image(""); 
   /**
    * The index of the next step runInitStep will run. It is also copied into progress for the
    * loading bar.
    */
   private int initStep = 0;
   /**
    * lastTime holds the timestamp of the previous update. firstFrame forces a 1 ms delta on the
    * first update after start, pause or stop, so the gap is not played as elapsed time.
    */
   private long lastTime = -1;
   private boolean firstFrame = true;
   /**
    * This is set on every menu frame, and resume writes the settings only when it is set.
    */
   private static boolean settingsDirty = false;
   private Brush currentPainter = null;
   private Font[] fonts = new Font[3]; 
   /**
    * Four levels of ten slots each, sorted highest first within a level. For example, level 2 slot
    * 3 is index 23. The arrays are static so the static getText and score methods can reach them.
    */
   private static final int SCORES_DISPLAY = 40;
   private static final int SCORES_PER_LEVEL = 10;
   private static final int[] scoreValues = new int[SCORES_DISPLAY];
   private static final Image[] scoreNames = new Image[SCORES_DISPLAY];
   /**
    * Indices read here include 8 (difficulty), 12 (whether background audio plays), 13 (fade
    * before stopping) and 14 (language slot).
    */
   private int[] values = new int[SETTING_COUNT];
   private boolean[] unlocked = new boolean[UNLOCK_COUNT];
   private boolean savedFlag = false;
   private boolean skipIntro = false; 
   /**
    * goal and progress set how much of the bar drawBar fills. start sets goal to 10.
    */
   private int goal; 
   private int progress; 
   private int tipTextId;
   public Animator summaryView;
   private Sprite loadingBar;
   /**
    * currentMusic is the audio id of the track being played, or -1 once a sound effect was
    * requested. lastSound and timer suppress repeats of the same sound within 500 ms.
    */
   private int currentMusic = -1;
   private int lastSound = -1;
   private int timer = -1;

   /**
    * Blocks key input for the next 500 ms of update deltas.
    */
   public final void refresh() {
      cooldown = 500;
   }
   
   
   public GameEngine(GameCanvas canvas) {
      this.canvas = canvas;
      FixedMath.init();
   }
   
   
   
   /**
    * Screen size is read once here. The buffer starts with a null target, and draw binds it to the
    * first painter it receives.
    */
   public final void start() {
      
      FixedMath.setMemoryReserve(200000);
      
      FixedMath.setRandomSeed((int)System.currentTimeMillis());
      
      screenWidth = canvas.getWidth();
      screenHeight = canvas.getHeight();
      
      buffer = new Canvas2(null, screenWidth, screenHeight);
      
      
      state = STATE_LOADING;
      
      
      goal = 10;
      
      // Cheats turn on only when the returned text, trimmed, is exactly "on". A null or any other
      // value turns them off.
      String cheats = SDKMIDlet.a("Enable-Cheats");
      if(cheats != null && cheats.trim().equals("on")) {
         cheatsEnabled = true;
         
         skipIntro = false;
      }
      else {
         cheatsEnabled = false;
      }
   }
   
   
   
   
   
   /**
    * Writes the settings record if a menu frame has run, then stops the audio player.
    */
   public final void resume() {
      if(settingsDirty) {
         saveSettings();
      }
      
      stopPlayback();
   }
   
   
   /**
    * Releasing board button 0 keeps a held button from staying pressed while paused. firstFrame
    * makes the next update use a 1 ms delta.
    */
   public final void pause() {
      if(board != null) {
         board.setButton(0, false);
      }
      
      firstFrame = true;
   }
   
   
   
   
   /**
    * The scene is aborted only while playing with no queued input. Any throwable is swallowed so
    * that restartMusic still runs, and restartMusic does nothing when currentMusic is -1.
    */
   public final void stop() {
      try
      {
         if(state == STATE_PLAY && !inputPending) {
            
            scene.abort();
         }
      } catch(Throwable t) {
         
      }
      
      firstFrame = true;
      restartMusic();
   }
   
   
   
   
   
   
   
   /**
    * arg1 is a GameMenu state and arg2 is a dialog or sub-state id. The next update applies the
    * request, and -1 skips that part.
    */
   public final void queueInput(int arg1, int arg2) {
      inputPending = true;
      pendingState = STATE_MENU;
      pendingArg1 = arg1;
      pendingArg2 = arg2;
   }
   
   
   
   
   /**
    * Entering play releases the menu and entering the menu releases the scene, except when the
    * menu is in its pause or dialog state, where the scene must survive to be drawn underneath.
    * The gc calls then ask the VM to collect whatever was released.
    */
   public final void setState(int newState) {
      state = newState;
      
      
      switch(state) {
      case STATE_PLAY: 
         if(GameMenu.getState() != MENU_DIALOG && GameMenu.getState() != MENU_PAUSE) {
            GameMenu.release();
         }
         break;
      case STATE_MENU:
         
         
         if(GameMenu.getState() != MENU_DIALOG && GameMenu.getState() != MENU_PAUSE) {
            scene.release(); 
         }
         break;
      }
      
      
      
      
      
      
      System.gc();
      System.gc();
   }
   
   
   
   
   /**
    * Builds "message|playerName" and places it in the dialog. It does nothing before loading step
    * 6 creates the dialog, and it swallows its own throwables so an error report cannot raise a
    * new error.
    */
   private void logError(String message) {
      if(dialog != null) {
         Image text = new Image(message);
         
         
         
         
         
         if(dialog != null) {
            try
            {
               Image line = new Image("");
               
               
               
               
               line = line.append(text).append("|");
               
               line = line.append(playerName);
               
               dialog.setText(line);
            }
            catch (Throwable t)
            {
               
               
               
            }
         }
      }
   }
   
   
   
   
   public final void quit() {
      handleExit(0);
   }
   
   
   
   /**
    * Code 0 comes from quit and from the error screen, 1 from a caught Throwable and 2 from
    * OutOfMemoryError. Code 0, a missing dialog or an error while already in STATE_ERROR calls
    * SDKMIDlet.c(), so a failing error screen cannot loop back into itself.
    */
   private void handleExit(int key) {
      
      if ((key == 0) || (dialog == null) || (state == STATE_ERROR))
      {
         
         SDKMIDlet.c();
      }
      else
      {
         // an error shows the message dialog before quitting
         setState(STATE_ERROR);
      }
   }
   
   
   
   
   /**
    * Runs one loading step per call. The post-increment makes step 10 the last, because it leaves
    * STATE_LOADING. Steps depend on earlier ones: the scene and board must exist before
    * scene.start, and the board before loadGame. The method returns true on every path.
    */
   private boolean runInitStep() throws IOException {
      
      FixedMath.advanceLoading();
      
      switch(initStep++) {
      case 0:
         // The gauge sprite drawn by drawBar. draw checks it for null because the loading screen
         // is painted before this step runs.
         loadingBar = FixedMath.loadGauge(28, -1, 29, false);
         
         break;
      case 1:
         
         scene = new GameScreen(this);
         
         break;
      case 2:
         
         board = new RaceController(this);
         
         break;
      case 3:
         
         scene.start(board, screenWidth, screenHeight);
         
         break;
      case 4:
         board.setListener(scene);
         
         break;
      case 5:
         DrawUtil.loadData(FixedMath.loadResource(0));
         
         break;
      case 6:
         fonts[0] = new Font(0);
         fonts[0].load(0x01, 0x02);
         fonts[1] = new Font(1);
         fonts[1].load(0x03, 0x04);
         
         fonts[2] = new Font(2);
         fonts[2].load(0x05, 0x06);
         Image message = new Image("No Error"); 
         Rect area = new Rect(screenWidth, screenHeight);
         
         // Until this dialog exists, logError does nothing and handleExit takes the quitting
         // branch.
         dialog = new Animator();
         
         dialog.init(fonts[0], message, area, 0);
         
         break;
      case 7:
         DrawUtil.load(1);
         
         
         break;
      case 8:
         // Defaults are set first, so a missing, mismatched or truncated settings record leaves
         // them in place.
         resetScores();
         
         clearUnlocks();
         
         resetDefaults(false);
         
         
         DataInputStream inputStream = null;
         try
         {
            byte[] data = FixedMath.readRecord(SETTINGS_FILE, 1);
            if (data != null)
            {
               inputStream = new DataInputStream(new ByteArrayInputStream(data));
               
               int sig = inputStream.readInt();
               int ver = inputStream.readInt();
               
               // a file of another format is ignored and the defaults stay
               if ((sig == SETTINGS_SIGNATURE) && (ver == SETTING_VERSION))
               {
                  for (int i = 0; i < SCORES_DISPLAY; i++)
                  {
                     scoreValues[i] = inputStream.readInt();
                     
                     // Each name is stored as a length byte followed by that many bytes. For
                     // example, "---" is stored as 3 and then three bytes.
                     int len = inputStream.readByte();
                     byte[] name = new byte[len];
                     for (int j = 0; j < len; j++)
                     {
                        name[j] = inputStream.readByte();
                     }
                     // The default-charset String constructor mirrors the getBytes call used when
                     // saving.
                     scoreNames[i] = new Image(new String(name));
                  }
                  
                  for (int i = 0; i < SETTING_COUNT; i++)
                  {
                     values[i] = inputStream.readInt();
                  }
                  
                  for (int i = 0; i < UNLOCK_COUNT; i++)
                  {
                     unlocked[i] = inputStream.readBoolean();
                  }
               }
            }
         }
         catch (IOException ex)
         {
            
            
         }
         finally
         {
            FixedMath.closeInput(inputStream);
         }
         
         
         // Needs the board from step 2. The result is ignored because savedFlag already records
         // whether a game was restored.
         loadGame();
         
         
         // Difficulty is on when setting 8 is 1, which is the default.
         board.setDifficulty(values[8] == 1);
         
         break;
      case 9:
         GameMenu.init(this);
         
         // When no slot matches the stored value, the menu opens in state 5. Otherwise the slot
         // replaces setting 14 and is saved immediately, since delayedSave is false.
         int slot = DrawUtil.findIndex(values[14]);
         if (slot < 0)
         {
            GameMenu.setState(5);
            
         }
         else
         {
            setValueInternal(14, slot, false);
            DrawUtil.setLanguage(slot);
            
            GameMenu.setState(0);
         }
         break;
      case 10:
         player = AudioBase.getInstance();
         player.init(this);
         player.open();
         player.preload(35);
         
         // Assigned directly rather than through setState, so no scene or menu release happens on
         // the first menu frame.
         state = STATE_MENU;
         break;
         
         
      }
      
      
      // progress counts the steps run, measured against goal 10 from start.
      progress = initStep;
       
      
      
      return true;
   }
   
   
   
   
   public final void update(long now) {
      
      // The first update sees lastTime -1. Clamping keeps a stall or a clock jump from giving a
      // huge or negative step: for example, 2500 becomes 1000 and -30 becomes 0.
      int elapsed = (int) ((int) now - lastTime);
      
      lastTime = now;
      int delta = FixedMath.clamp(elapsed, 0, 1000);
      if (firstFrame) {
         delta = 1;
         firstFrame = false;
      }
      
      FixedMath.onFrame();
      
      
      
      if (inputPending)
      {
         if (pendingState == STATE_MENU)
         {
            // The request applies when already in the menu, or when it asks for the pause or
            // dialog state, which can open over a running scene. For example, queueInput(3, -1)
            // during play sets the pause state and then STATE_MENU, and the scene stays alive.
            if ((state == STATE_MENU) || (pendingArg1 == MENU_DIALOG) || (pendingArg1 == MENU_PAUSE))
            {
               
               if(pendingArg1 != -1) {
                  
                  GameMenu.setState(pendingArg1);
               }
               if (pendingArg2 != -1)
               {
                  
                  try
                  {
                     // The second argument means a dialog id in the dialog state and a sub-state
                     // id otherwise. An IOException is ignored so the request is still cleared.
                     if (GameMenu.getState() == MENU_DIALOG)
                     {
                        GameMenu.showDialog(pendingArg2);
                     }
                     else
                     {
                        GameMenu.enterSubState(pendingArg2);
                     }
                  }
                  catch (IOException ex)
                  {
                     
                     
                  }
               }
               
               
               
               
               setState(pendingState);
            }
            else
            {
               // switch first; the queued input is applied on a later frame
               setState(STATE_MENU);
               return;
            }
         }
         
         // Cleared only after a request was applied. The early return above leaves the flag set,
         // so the request is retried on the next frame.
         inputPending = false;
      }
      
      // Both counters keep falling in every state. They are only ever compared against zero, so
      // negative values are harmless.
      timer -= delta;
      cooldown -= delta;
      
      
      try {
         
         switch(state) {
         case STATE_LOADING: { 
             // Only one step runs per frame, so the loading bar is repainted between steps.
             runInitStep();
            break;
         }
         case STATE_PLAY: 
            if(scene != null) {
               scene.update(delta);
            }
            break;
         case STATE_MENU:
            
            // Marks the settings for saving on the next resume.
            settingsDirty = true;
            
            GameMenu.update(delta);
            break;
         }
         
         
         
      }  catch (OutOfMemoryError e) {
         // OutOfMemoryError is caught separately so handleExit receives code 2 instead of 1.
         logError("run " + e.getClass().getName() + " " + e.getMessage() );
         handleExit(2);
      }  catch (Throwable e) {
         logError("run " + e.getClass().getName() + " " + e.getMessage() );
         handleExit(1);
         
      }
      
      
      
      
   }
   
   
   
   
   public final void draw(Brush painter) {
      // Skips painting while a request is queued, so a frame between the queued change and its
      // application is not drawn.
      if(inputPending) {
         return;
      }
      
      try {
         
         // The buffer is rebound only when a different painter object arrives.
         if(painter != currentPainter) {
            
            buffer.setTarget(painter, screenWidth, screenHeight);
            
            currentPainter = painter;
         }
         
         
         switch(state) {
         case STATE_ERROR: {
            
            
            
            buffer.fillRect(null, 0);
            dialog.paint(buffer); 
            break;
         }
         case STATE_LOADING: 
            buffer.fillRect(null, BACKGROUND_BLACK);
            if (loadingBar != null)
            {
               // loading bar, centred vertically
               loadingBar.setFrame(0);
               // Because >> binds more loosely than -, the y is (screenHeight - bar height) >> 1.
               // For example, a 320 px screen and a 16 px bar give 152.
               drawBar(buffer, screenHeight - loadingBar.bounds.height >> 1);
            }
            break;
         case STATE_PLAY:
            if(scene != null) {
               scene.draw(buffer);
            }
            break;
         case STATE_MENU:
            
            // In the pause and dialog states the frozen scene is painted first and the menu on top
            // of it.
            if (GameMenu.getState() == MENU_DIALOG || GameMenu.getState() == MENU_PAUSE)
            {
               scene.draw(buffer);
            }
            
            GameMenu.paint(buffer);
            break;
         }
         
         
      } catch (OutOfMemoryError e) {
         logError("run " + e.getClass().getName() + " " + e.getMessage() );
         handleExit(2);
      } catch (Throwable e) {
         logError("run " + e.getClass().getName() + " " + e.getMessage() );
         handleExit(1);
         
      }
      
      
      
      
   }
   
   
   
   
   
   /**
    * While the cooldown is positive, both presses and releases are dropped.
    */
   public final void onKeyPressed(int key) {
      
      if(cooldown > 0) {
         return;
      }
      
      
      
      
      try {
         if(state == STATE_PLAY && scene != null) {
            
            scene.onKeyDown(key);
         }
         else if(state == STATE_ERROR) {
            
            // Only recorded here. The exit itself happens on the matching key release, so the
            // release of the key that opened the error screen does not quit.
            exitRequested = true;
            
         }
         
         
         
      } catch (OutOfMemoryError e) {
         logError("run " + e.getClass().getName() + " " + e.getMessage() );
         handleExit(2);
      } catch (Throwable e) {
         logError("run " + e.getClass().getName() + " " + e.getMessage() );
         handleExit(1);
         
      }
   }
   
   
   
   
   public final void onKeyReleased(int key) {
      
      if(cooldown > 0) {
         return;
      }
      
      
      try {
         if (state == STATE_PLAY && scene != null)
         {
            scene.onKeyUp(key);
         }
         else if (state == STATE_MENU)
         {
            // The menu receives keys on release only, never on press.
            GameMenu.handleKey(key);
         }
         else if (state == STATE_ERROR)
         {
            
            
            // Keys 1 and 2 go to the dialog's soft key. Any other key quits, but only after a
            // press was seen in the error state.
            if (key == 1 && dialog != null)
            {
               
               dialog.onSoftKey();
               
            }
            else if (key == 2 && dialog != null)
            {
               dialog.onSoftKey();
               
            }
            else if (exitRequested)
            {
               handleExit(0);
            }
            
            
            
            
         }
         
         
         
         
         
         
      } catch (OutOfMemoryError e) {
         logError("run " + e.getClass().getName() + " " + e.getMessage() );
         handleExit(2);
      } catch (Throwable e) {
         logError("run " + e.getClass().getName() + " " + e.getMessage() );
         handleExit(1);
         
      }
   }
   
   
   
   
   public final int getScreenWidth() {
      return screenWidth;
   }
   
   
   
   
   public final int getScreenHeight() {
      return screenHeight;
   }
   
   
   
   
   /**
    * Returns null when the resource cannot be read, so callers must check the result.
    */
   public final byte[] readResource(int index) {
      try {
         return FixedMath.loadResource(index);
      } catch(IOException e) {
         return null;
      }
      
      
      
      
   }
   
   
   
   
   public final GameScreen getGameScene() {
      return scene;
   }
   
   
   
   public final RaceController getBoard() {
      return board;
   }
   
   
   
   /**
    * Valid indices are 0 to 2, matching the three fonts made in loading step 6.
    */
   public final Font getFont(int index) {
      return fonts[index];
   }
   
   
   
   /**
    * Negative indices encode other sources. Below -4092 gives a score value as text (-6140 is
    * score 0, -6101 is score 39). From -4092 to -2049 gives a score name (-4092 is name 0). From
    * -2048 to -1 gives system text -index-1 (-1 is text 0). Non-negative indices load text
    * directly.
    */
   public static Image getText(int index) {
      if (index < 0)
      {
         
         if (index < -4092)
         {
            
            return new Image().append(scoreValues[index + 6140]); 
         }
         
         
         else if (index < -2048)
         {
            
            return scoreNames[index + 4092];
         }
         else
         {
            
            return DrawUtil.getSystemText(-index - 1, null);
         }
      }
      else
      {
         return DrawUtil.loadImage(index, null);
      }
   }
   
   
   
   
   
   
   public static Image getText(int index, Image append) {
      return DrawUtil.loadImage(index, append); 
   }
   
   
   
   public static void playTone(int note, int duration, int volume) throws IOException
   {
      // Any exception from the tone is swallowed.
      try { Manager.playTone(note, duration, volume); } catch(Exception e) {}
   }
   
   
   
   /**
    * Returns the first slot whose score is strictly below the new one, so a tie ranks below the
    * existing entry. For example, level 1 holding 90, 80, 70… with a score of 75 gives offset 10
    * and slot 2. It returns -1 when no slot is lower.
    */
   public static int findScoreSlot(int level, int score)
   {
      int offset = SCORES_PER_LEVEL * level;
      for (int i = 0; i < SCORES_PER_LEVEL; i++)
      {
         if (score > scoreValues[offset + i])
         {
            
            return i;
         }
      }
      
      
      return -1;
   }
   
   
   
   
   
   
   public static int getScore(int level, int slot)
   {
      return scoreValues[(level * SCORES_PER_LEVEL) + slot];
   }
   
   
   
   
   public final void insertScore(int level, int score, Image name)
   {
      
      int slot = findScoreSlot(level, score);
      if (slot < 0)
      {
         return; 
      }

      
      int offset = level * SCORES_PER_LEVEL;
      
      // Shifts entries one place down from the bottom, so the old tenth entry is dropped. In the
      // example above, slots 2 to 8 move to 3 to 9 before slot 2 receives 75.
      for (int i = SCORES_PER_LEVEL - 1; i > slot; i--)
      {
         
         scoreValues[offset + i] = scoreValues[offset + i - 1];
         
         
         scoreNames[offset + i] = scoreNames[offset + i - 1];
         
      }

      
      scoreValues[offset + slot] = score;
      
      
      scoreNames[offset + slot] = name;
      
      saveSettings(); 
   }
   
   
   
   /**
    * Zero scores mean any positive score can enter a table. The settings record is not written
    * here.
    */
   public static void resetScores()
   {
      for (int i = 0; i < SCORES_DISPLAY; i++)
      {
         
         
         
         scoreValues[i] = 0; 
         
         scoreNames[i] = new Image("---");
         
      }
   }
   
   
   
   
   public final int getValue(int index) {
      return values[index];
   }
   
   
   
   
   public final void setValue(int index, int value) {
      setValueInternal(index, value, false);
   }

   
   
   /**
    * The recursion passes delayedSave down unchanged. For example, setting index 3 to 5 stores
    * (5+3)%6 = 2 in slot 4, and setting index 1 to 12 stores (12+9)%18 = 3 in slot 2. With
    * delayedSave false, both the inner and the outer call write the record.
    */
   private void setValueInternal(int index, int value, boolean delayedSave) {
      
      values[index] = value;
      // settings 3 and 1 keep a dependent value in slots 4 and 2
      if (index == 3)
      {
         setValueInternal(4, (value + 3) % 6, delayedSave);
         
      }
      else if (index == 1)
      {
         setValueInternal(2, (value + 9) % 18, delayedSave);
         
      }
      
      
      if(!delayedSave) {
         saveSettings();
      }
      
   }
   
   
   
   
   
   
   /**
    * Uses delayed saves, so slots 2 and 4 become 9 and 3 through the linkage without writing
    * anything. When latest is true, a game record is written with the saved-game flag false.
    */
   public final void resetDefaults(boolean latest) {
      
      
      values[0] = 1;
      
      setValueInternal(1, 0, true); 
      setValueInternal(3, 0, true); 
      values[5] = 1;
      values[6] = 1;
      values[7] = 1;
      values[8] = 1;
      values[9] = 2;
      values[10] = 1;
      values[11] = 0;
      values[13] = 1;
      values[12] = 1;
      values[14] = -1;
      values[15] = 1;

      
      
      
      
      if(latest) {
         saveGame(false);
      }
   }
   
   
   
   
   public final boolean isUnlocked(int index) {
      return unlocked[index];
   }
   
   
   
   
   /**
    * Writes the record at once. clearUnlocks, by contrast, only changes memory.
    */
   public final void unlock(int index) {
      unlocked[index] = true;
      
      saveSettings();
   }
   
   
   public final void clearUnlocks() {
      for(int i = 0; i < UNLOCK_COUNT; i++) {
         unlocked[i] = false;
      }
   }
   
   
   /**
    * The layout is signature, version, then 40 entries of (int score, byte length, name bytes),
    * then 16 ints and 45 booleans. This is the same order loading step 8 reads back. If an
    * IOException occurs, nothing is written.
    */
   public final void saveSettings() {
      DataOutputStream outputStream = null;
      try
      {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         outputStream = new DataOutputStream(byteStream);
         
         outputStream.writeInt(SETTINGS_SIGNATURE);
         outputStream.writeInt(SETTING_VERSION);
         
         for(int i = 0; i < SCORES_DISPLAY; i++) {
            outputStream.writeInt(scoreValues[i]);
            byte[] name = scoreNames[i].toString().getBytes();
            byte len = (byte)name.length;
            outputStream.writeByte(len);
            for(int j = 0; j < len; j++) {
               outputStream.writeByte(name[j]);
            }
         }
         
         for(int i = 0; i < SETTING_COUNT; i++) {
            outputStream.writeInt(values[i]);
         }
         
         for(int i = 0; i < UNLOCK_COUNT; i++) {
            outputStream.writeBoolean(unlocked[i]);
         }
         
         FixedMath.writeRecord(SETTINGS_FILE, 1, byteStream.toByteArray() );
      }
      catch (IOException ex)
      {
         
      }
      finally
      {
         FixedMath.closeOutput(outputStream);
      }
   }
   
   
   
   
   /**
    * board.writeState must write exactly what board.readState reads in loadGame. savedFlag becomes
    * inProgress, unless writing fails, in which case it becomes false.
    */
   public final void saveGame(final boolean inProgress) {
      DataOutputStream outputStream = null;
      try
      {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         outputStream = new DataOutputStream(byteStream);
         
         outputStream.writeInt(GAME_SIGNATURE);
         outputStream.writeInt(GAME_VERSION);
         board.writeState(outputStream);
         
         savedFlag = inProgress;
         outputStream.writeBoolean(savedFlag);
         
         FixedMath.writeRecord(GAME_FILE, 1, byteStream.toByteArray() );
      }
      catch (IOException ex)
      {
         savedFlag = false;
      }
      finally
      {
         FixedMath.closeOutput(outputStream);
      }
   }
   
   
   
   
   
   /**
    * Returns true only when the record exists, both header values match and the board state reads
    * fully. Every other path leaves savedFlag false. The version is read only if the signature
    * matched.
    */
   public final boolean loadGame() {
      savedFlag = false;
      DataInputStream inputStream = null;
      try
      {
         byte[] data = FixedMath.readRecord(GAME_FILE, 1);
         if (data != null)
         {
            inputStream = new DataInputStream(new ByteArrayInputStream(data) );
            
            
            
            if ((inputStream.readInt() != GAME_SIGNATURE) || (inputStream.readInt() != GAME_VERSION))
            {
               return false;
            }
            
            board.readState(inputStream);
            
            savedFlag = inputStream.readBoolean();
         }
         else
         {
            return false;
         }
      }
      catch (IOException ex)
      {
         
         savedFlag = false;
         return false;
      }
      finally
      {
         FixedMath.closeInput(inputStream);
      }
      return true;
   }
   
   
   
   
   public final boolean hasSavedGame() {
      return savedFlag;
   }
   
   
   
   
   public final boolean isSkipIntro() {
      return skipIntro;
   }
   
   
   
   
   public final void setSkipIntro(boolean skipIntro) {
      this.skipIntro = skipIntro;
   }
   
   
   
   
   
   public final void setGoal(int goal) {
      this.goal = goal;
   }
   
   
   
   
   
   public final void setProgress(int progress) {
      this.progress = progress;
   }
   
   
   
   
   
   /**
    * Picks one of eight consecutive tip texts. The summary area is the screen height minus the
    * menu panel, one font line and the bar, each plus a 10 px gap.
    */
   public final void layoutHud() {
      
      tipTextId = 167 + FixedMath.random(8); 
      
      Rect area = FixedMath.obtainRect();
      area.set(0, 0, screenWidth, screenHeight);
      area.height -= GameMenu.getPanelHeight() + 10;
      area.height -= fonts[0].getHeight() + 10;
      loadingBar.setFrame(0);
      area.height -= loadingBar.bounds.height + 10;
      summaryView = new Animator(fonts[0], getText(tipTextId).concat(getText(110)), area, GameMenu.getButtonSprite(), 1);
      FixedMath.recycleRect(area);
      GameMenu.setSoftKeys(-1, 76);
      
   }
   
   
   
   /**
    * Draws the left cap (frame 3 once progress is above 0, else frame 0) and the right cap (frame
    * 5 once progress reaches the goal, else frame 2). It then tiles frame 1 between them and frame
    * 4 over the filled share, each clipped. For example, a 240 px screen with 16 px frames gives
    * leftX 26, rightX 214 and 16 tiles, and progress 5 of 10 fills 94 px.
    */
   private void drawBar(Canvas2 canvas, int y) {
      loadingBar.setFrame(progress > 0 ? 3 : 0);
      int rightX = screenWidth - 10 - loadingBar.bounds.width;
      loadingBar.draw(canvas, 10, y);
      loadingBar.setFrame(progress >= goal ? 5 : 2);
      loadingBar.draw(canvas, rightX, y);
      int leftX = 10 + loadingBar.bounds.width;
      
      
      loadingBar.setFrame(1);
      Rect clip = FixedMath.obtainRect();
      clip.set(leftX, y, rightX - leftX, loadingBar.bounds.height);
      canvas.clipRect(clip);
      int x = leftX;
      // Enough tiles to cover the full screen width, so the clip, not the count, sets where the
      // run ends.
      int count = (screenWidth / loadingBar.bounds.width) + 1;
      for (int i = 0; i < count; i++)
      {
         loadingBar.draw(canvas, x, y);
         x += loadingBar.bounds.width;
      }
      canvas.restoreClip();
      
      // the filled part covers the share progress / goal
      clip.width = clip.width * progress / goal;
      canvas.clipRect(clip);
      x = clip.x;
      FixedMath.recycleRect(clip);
      loadingBar.setFrame(4);
      for (int i = 0; i < count; i++)
      {
         loadingBar.draw(canvas, x, y);
         x += loadingBar.bounds.width;
      }
      canvas.restoreClip();
   }
  
   
   
   
   
   /**
    * Stacks parts from the bottom: the menu panel plus 10, the bar plus 10, a text line shown only
    * when progress has reached the goal, and the summary centred in the space left above.
    */
   public final void paintScreen(Canvas2 canvas)
   {
      
      
      boolean raceFinished = (progress >= goal);
      
      
      
      canvas.fillRect(null, BACKGROUND_BLACK);
      if(raceFinished) {
         
         GameMenu.paintSoftKeys(canvas);
      }
      
      
      int bottom = 0;
      bottom += (GameMenu.getPanelHeight() + 10);
      loadingBar.setFrame(0);
      drawBar(canvas, screenHeight - bottom - loadingBar.bounds.height);
      bottom += (loadingBar.bounds.height + 10);
      
      
      if(raceFinished) {
         fonts[0].drawCentered(canvas, getText(2), screenWidth >> 1, screenHeight - bottom - fonts[0].getHeight());
      }
      
      
      
      
      bottom += fonts[0].getHeight();
      
      
      if(summaryView != null) {
         // Shifting by >> applies to the whole difference, centring the summary in the height
         // above the stacked parts. translate is undone right after painting.
         int top = screenHeight - bottom - summaryView.bounds.height >> 1;
         canvas.translate(0, top);
         summaryView.paint(canvas);
         canvas.translate(0, -top);
      }
   }
   
   
   
   
   /**
    * The fade runs only when setting 13 is 1, and the caller is then blocked for 500 ms.
    */
   public final void waitAndStopMusic() {
      if(player != null) {
         if(values[13] == 1) {
            player.fadeOut(); 
            
            try { Thread.sleep(500); } catch(Throwable e) {}
         }
      }
   }
   
   
   
   /**
    * Tracks 0 to 13 map to consecutive audio ids, for example 3 gives 2631. Any other value stops
    * playback and leaves no track current. lastSound is reset so the next playSound is not
    * suppressed.
    */
   public final void playMusic(int track) {
      if(track >= 0 && track < 14) {
         
         track += 2628; 
      }
      else {
         track = -1;
         stopPlayback();
      }
      
      currentMusic = track;
      lastSound = -1;
      playSoundEffect(track, -1, true); 
   }
   
   
   
   private void restartMusic() {
      
      playSoundEffect(currentMusic, -1, true);
      
   }
   
   
   
   /**
    * Ids 14 to 33 map to consecutive audio ids, for example 14 gives 2629. Other ids play nothing
    * but still start the 500 ms repeat window.
    */
   public final void playSound(int id) {
      if(timer > 0 && lastSound == id) {
         return;
      }
      
      currentMusic = -1;
      lastSound = id;
      timer = 500;
      
      int sound;
      
      
      if(id >= 14 && id < 34) {
         sound = id + 2629 - 14;
      }
      else {
         sound = -1;
      }
      
      playSoundEffect(sound, 1, false); 
      
   }
   
   
   /**
    * Negative ids play nothing. Effects do not reach the player: any non-negative effect id plays
    * one fixed tone through Manager. Background tracks play only when setting 12 is 1.
    */
   private void playSoundEffect(int sound, int volume, boolean background) {
      if(sound < 0) {
         return;
         
         
         
      }
      
      
      if(!background) {
         try {
            Manager.playTone(67, 400, 100); 
         } catch(Exception e) {}
         
         return;
      }
      
      
      
      
      player.setVolume(volume);
      if(player != null) {
         
         if(values[12] == 1) {
            player.play(sound);
         }
      }
   }
   
   
   
   
   
   
   public final void stopPlayback() {
      if(player != null) {
         player.stop();
      }
   }
   
   
   
   
   
   /**
    * Stops the player only when the last requested sound was id 16.
    */
   public final void stopEffect() {
      
      
      if(lastSound == 16) {
         
         stopPlayback();
      }
   }
   
   
   
   /**
    * Replays the current track if there is one, otherwise plays sound 14. Because playSound clears
    * currentMusic, any sound played earlier makes this play sound 14.
    */
   public final void confirm() {
      if(currentMusic != -1) {
         
         restartMusic();
      }
      else {
         
         playSound(14); 
      }
   }
   
}
