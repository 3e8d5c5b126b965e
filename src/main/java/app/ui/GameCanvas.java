/*
 * Runs the whole application on one full-screen canvas. load reads texts, font, images, sprites
 * and sounds while painting a progress bar. runLoop then opens the main menu and advances the
 * shared clock now in fixed 30 ms ticks, calling playStep in mode 2 or menuKeys in mode 1 and
 * repainting after any tick. Menus are built from keyTables rows, and select dispatches their
 * actions to TextEntryView screens, to portal requests run on a RequestTask thread, or to a new
 * BubbleGame. Most state is static so that BubbleGame, BubbleSprite and the views can read it.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.bubbles.Mid;

public final class GameCanvas extends Canvas
{
  public static final class MenuEntry
  {
    public int action;
    public String text;

    public MenuEntry(int action, String text)
    {
      this.action = action;
      this.text = text;
    }
  }

  // clock and loop
  public static long now = 0L;
  /**
   * Wall-clock baseline of elapsedTicks, reset by each call; pendingTicks holds the ms not yet
   * turned into 30 ms ticks of now.
   */
  public static long loopStartMillis;
  public static int pendingTicks;
  public static boolean frameDue;
  public static boolean running;
  public static Random random = new Random();
  public static int speedScale = 30;
  public static long levelPlayTime;
  // game view
  public static int state;
  public static int nextState;
  public static int mode;
  public static boolean invincible;
  public static int colorCount = 7;
  public static int[][] bubbleColors = {{0xE03030}, {0xE0D030}, {0x3060E0}, {0x30C040}, {0xA040D0}, {0xF08020}, {0x808080}};
  /**
   * One image per colour index from 0 to colorCount-1, filled by load; BubbleSprite.drawFrame uses
   * it for non-negative colours.
   */
  public static Image[] frameImages;
  public static Sprite bomSprites;
  public static Sprite bubblesSprites;
  public static Sprite explosionSprites;
  public static int explosionFrameCount;
  public static Image blueBubbleImage;
  public static Image background;
  public static StringBuffer backgroundName;
  public static boolean loading;
  public static int loadSteps;
  public static int loadStep;
  public static String levelTitle;
  public static String goalText;
  public static int goalIcon;
  public static int creditsScroll;
  public static int overlayState;
  public static long overlayStart;
  public static boolean overlayFinished;
  public static int dropLeft;
  public static int dropRight;
  public static int dropCenter;
  public static int dropExtra;
  // text
  public static String[] texts;
  public static BitmapFont font;
  public static MultiTapKeypad keypad;
  // menus: row 0 main menu, row 5 options, row 7 pause
  public static short[][] keyTables = {{1, 66, 12, 13, 2, 3, 4, 5}, null, null, null, null, {9, 76}, null, {7, 2, 3, 8}};
  public static MenuEntry[] menuEntries;
  public static int selectedIndex;
  // views
  public TextEntryView overlay;
  public static String[][] scoreEntries = new String[0][];
  public static int visibleEntries;
  public static String[] otherScores;
  public static boolean continueSelected;

  BubbleGame game;
  /**
   * playSound skips a slot holding -1; load fills slot i from the resource i.mid.
   */
  private static byte[] soundIds = {-1, -1, -1, -1, -1, -1, -1, -1};
  private static int lastSound = -1;
  private int screen;
  private int parentScreen;
  private String pageText = "";
  /**
   * Panel geometry set by layout: bounds is x, y, width, height, and rowHeights gives each row's
   * height, with the last one reused for later rows.
   */
  private int[] panelBounds;
  private int[] panelRows;
  private int panelFirstRow;
  private int panelGap;
  private boolean panelFramed;
  private int panelStep;

  public GameCanvas()
  {
    setFullScreenMode(true);
    running = true;
  }

  /**
   * Returns the ms since the previous call and makes the current time the new baseline, so each
   * elapsed ms is counted once.
   */
  public static long elapsedTicks()
  {
    long time = System.currentTimeMillis();
    long elapsed = time - loopStartMillis;
    loopStartMillis = time;
    return elapsed;
  }

  public final void runLoop()
  {
    load();
    // When Mid.configured is set, a stats payload is written and sent as request type 0 before the
    // menu; if writing fails, whatever was written is still sent.
    if (Mid.configured)
    {
      // the stats upload to the portal
      ByteArrayOutputStream payload = new ByteArrayOutputStream();
      try
      {
        RequestTask.writeStats(new DataOutputStream(payload));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      runTask(0, payload);
    }
    changeScreen(0, 1);
    // The baseline is reset here so the time spent loading and sending is not replayed as a burst
    // of ticks.
    loopStartMillis = System.currentTimeMillis();
    pendingTicks = 0;
    while (running)
    {
      frameDue = false;
      // fixed 30 ms steps, then a repaint if any step ran
      pendingTicks += (int)elapsedTicks();
      // Example: 70 ms pending runs two ticks and carries 10 ms. Exactly 30 ms waits for the next
      // pass, since the test is strict.
      while ((pendingTicks > 30) && (running))
      {
        frameDue = true;
        now += 30L;
        if (mode == 2) {
          playStep();
        } else if (mode == 1) {
          menuKeys();
        }
        pendingTicks -= 30;
      }
      if (frameDue) {
        repaintNow();
      }
      try
      {
        Thread.sleep(5L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  }

  private void load()
  {
    // Each of the five steps below raises loadStep and repaints, so paint draws the bar at step/5.
    loading = true;
    loadSteps = 5;
    loadStep = 0;
    repaintNow();
    try
    {
      texts = split(new String(loadResource("texts.txt"), "UTF-8"), '\n');
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // In each line the two characters backslash and n become a line break and carriage returns are
    // dropped, so A\nB followed by \r becomes one entry of two lines.
    for (int i = 0; i < texts.length; i++)
    {
      StringBuffer entry = new StringBuffer();
      for (int j = 0; j < texts[i].length(); j++)
      {
        char c = texts[i].charAt(j);
        if ((c == '\\') && (j + 1 < texts[i].length()) && (texts[i].charAt(j + 1) == 'n'))
        {
          entry.append('\n');
          j++;
        }
        else if (c != '\r')
        {
          entry.append(c);
        }
      }
      texts[i] = entry.toString();
    }
    // Entry 11 is handed to the keypad, so texts must load before it.
    keypad = new MultiTapKeypad(texts[11]);
    font = BitmapFont.fromBytes(loadResource("font.bin"));
    loadStep++;
    repaintNow();
    frameImages = new Image[colorCount];
    for (int i = 0; i < colorCount; i++) {
      frameImages[i] = loadImage("bubble" + i + ".png");
    }
    blueBubbleImage = frameImages[2];
    loadStep++;
    repaintNow();
    bomSprites = new Sprite(loadResource("bom.bin"), 0);
    bubblesSprites = new Sprite(loadResource("bubbles.bin"), 0);
    explosionSprites = new Sprite(loadResource("explosion.bin"), 1024, false);
    explosionFrameCount = explosionSprites.frameCount;
    loadStep++;
    repaintNow();
    for (int i = 0; i < soundIds.length; i++) {
      soundIds[i] = SoundPlayer.getInstance().loadSound(i + ".mid");
    }
    loadStep++;
    repaintNow();
    // Settings and stats load after every resource, and loading is cleared only after this step.
    Mid.loadSettings();
    RequestTask.loadStats();
    loadStep++;
    loading = false;
  }

  private void playStep()
  {
    game.handleInput();
    game.update();
    // Play time grows in 30 ms steps, and only in states 1 and 2.
    if ((state == 1) || (state == 2)) {
      levelPlayTime += 30L;
    }
    keepRecords();
    // Drops are in 1/1024 pixels. Once the title drop passes the 208-pixel screen, the curtain
    // moves from state 5 to 6 and overlayStart notes the time.
    if ((overlayState == 5) && (dropExtra >> 10 > 207))
    {
      overlayState = 6;
      overlayStart = now;
    }
  }

  // the furthest level reached and the best score, kept in the settings record
  private static void keepRecords()
  {
    // Saving happens only on an improvement, and the max keeps the other record. Example: level 3
    // over a saved 2, with score 500 under a best of 900, stores level 3 and keeps 900.
    if ((BubbleGame.level > Mid.savedLevel) || (BubbleGame.score > Mid.bestScore))
    {
      Mid.savedLevel = Math.max(Mid.savedLevel, BubbleGame.level);
      Mid.bestScore = Math.max(Mid.bestScore, BubbleGame.score);
      Mid.saveSettings();
    }
  }

  protected void keyPressed(int keyCode)
  {
    keypad.pressKey(keyCode);
  }

  protected void keyReleased(int keyCode)
  {
    keypad.releaseKey(keyCode);
  }

  public void hideNotify()
  {
    // Called when the canvas leaves the screen; it pauses the game.
    BubbleGame.pause();
  }

  public final void repaintNow()
  {
    repaint();
    // serviceRepaints blocks until paint has run, so each load step is shown before the next one
    // starts.
    serviceRepaints();
  }

  public static void resetView()
  {
    creditsScroll = 0;
  }

  // text

  public static String[] split(String text, char ch)
  {
    // Keeps empty parts: a,,b gives a, an empty string and b. A trailing delimiter yields a
    // trailing empty part, and text without ch gives one part.
    Vector parts = new Vector();
    int start = 0;
    int end;
    while ((end = text.indexOf(ch, start)) != -1)
    {
      parts.addElement(text.substring(start, end));
      start = end + 1;
    }
    parts.addElement(text.substring(start));
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  // texts[id] with %d replaced by number and %s by text
  public static String formatText(int id, int number, String text)
  {
    String source = texts[id];
    StringBuffer result = new StringBuffer();
    // Each %d and %s is replaced wherever it appears. A % followed by anything else stays as it
    // is, and a null text is appended as null.
    for (int i = 0; i < source.length(); i++)
    {
      char c = source.charAt(i);
      if ((c == '%') && (i + 1 < source.length()) && (source.charAt(i + 1) == 'd'))
      {
        result.append(number);
        i++;
      }
      else if ((c == '%') && (i + 1 < source.length()) && (source.charAt(i + 1) == 's'))
      {
        result.append(text);
        i++;
      }
      else
      {
        result.append(c);
      }
    }
    return result.toString();
  }

  // resources and sound

  public static byte[] loadResource(String name)
  {
    try
    {
      // A missing resource makes getResourceAsStream return null; that failure, like any read
      // error, is caught and the method returns null.
      InputStream in = GameCanvas.class.getResourceAsStream("/" + name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int count;
      while ((count = in.read(buffer)) > 0) {
        out.write(buffer, 0, count);
      }
      in.close();
      return out.toByteArray();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static Image loadImage(String name)
  {
    try
    {
      return Image.createImage("/" + name);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  // a tune already playing is not restarted
  public static void playSound(int id)
  {
    // Sound needs both musicOn and soundEnabled. stopMusic clears lastSound, after which the same
    // id can play again.
    if ((!Mid.musicOn) || (!Mid.soundEnabled) || (soundIds[id] == -1) || (id == lastSound)) {
      return;
    }
    lastSound = id;
    SoundPlayer.getInstance().play(soundIds[id]);
  }

  public final void stopMusic()
  {
    SoundPlayer.getInstance().stopAll();
    lastSound = -1;
  }

  public final void stopSounds()
  {
    stopMusic();
  }

  // menus and screens

  public final void changeScreen(int screen, int flag)
  {
    this.screen = screen;
    // Each call rebuilds menuEntries from the row, resets the selection to the first entry and
    // switches the loop to menu keys.
    short[] row = keyTables[screen];
    menuEntries = new MenuEntry[row.length];
    for (int i = 0; i < row.length; i++) {
      menuEntries[i] = new MenuEntry(row[i], texts[(row[i] == 9) && (!Mid.musicOn) ? 10 : row[i]]);
    }
    selectedIndex = 0;
    mode = 1;
  }

  private void menuKeys()
  {
    // Keys are drained one at a time and only keyType 0 counts. Selecting or going back returns at
    // once, leaving further keys queued for the next tick.
    while (keypad.hasKeys)
    {
      char key = keypad.readKey();
      if (keypad.keyType != 0) {
        continue;
      }
      switch (key)
      {
      case '\005':
      case '2':
        // Adding length minus one wraps upward: with eight entries, index 0 moves to 7.
        selectedIndex = (selectedIndex + menuEntries.length - 1) % menuEntries.length;
        break;
      case '\006':
      case '8':
        selectedIndex = (selectedIndex + 1) % menuEntries.length;
        break;
      case '\000':
      case '\002':
      case '5':
        select(menuEntries[selectedIndex].action);
        return;
      // Back leaves the options screen for the screen it was opened from and closes the pause menu
      // by resuming; on other screens it only stops reading keys.
      case '\001':
        if (this.screen == 5) {
          changeScreen(this.parentScreen, 1);
        } else if (this.screen == 7) {
          BubbleGame.resume();
        }
        return;
      }
    }
  }

  private void select(int action)
  {
    switch (action)
    {
    case 1:
      // The saved level is lowered by one, with -1 as its floor, before startGame sets
      // loadNextLevel; startNextLevel uses the same level-minus-one rule.
      BubbleGame.loadProgress();
      BubbleGame.level = Math.max(BubbleGame.level, 0) - 1;
      startGame();
      break;
    case 66:
      // The level select view replaces menuEntries with its 40 level rows, so the menu is rebuilt
      // if the view returns without starting play.
      TextEntryView.runView(5, 1, " ".toCharArray(), texts[66].toCharArray(), font, this, 4);
      if (mode == 1) {
        changeScreen(this.screen, 1);
      }
      break;
    case 12:
      try
      {
        Mid.instance.platformRequest(Mid.gwUrl);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      break;
    case 13:
      highScores();
      break;
    case 76:
      signIn();
      break;
    case 2:
      // The current screen is kept so that back from options returns there.
      this.parentScreen = this.screen;
      changeScreen(5, 1);
      break;
    case 3:
      TextEntryView.runView(6, 1, texts[14].toCharArray(), texts[3].toCharArray(), font, this, 4);
      break;
    case 4:
      showScreen(15);
      break;
    case 5:
      // A view result of 1 confirms and ends the while loop in runLoop.
      if (TextEntryView.runView(1, 1, texts[6].toCharArray(), texts[5].toCharArray(), font, this, 3) == 1) {
        running = false;
      }
      break;
    case 9:
      // The toggle is saved at once, and options are rebuilt so action 9 shows its other label.
      Mid.musicOn = !Mid.musicOn;
      Mid.saveSettings();
      if (!Mid.musicOn) {
        stopMusic();
      }
      changeScreen(5, 1);
      break;
    case 7:
      BubbleGame.resume();
      break;
    case 8:
      // Quitting to the menu clears the pause flag and stops sound before the main menu is built.
      BubbleGame.paused = false;
      stopSounds();
      changeScreen(0, 1);
      break;
    }
  }

  public final void showScreen(int id)
  {
    // Screen 15 fills its %s with Mid.appVersion; any other screen gets Mid.gwUrl.
    TextEntryView.runView(0, 1, formatText(id, 0, id == 15 ? Mid.appVersion : Mid.gwUrl).toCharArray(), " ".toCharArray(), font, this, 4);
  }

  // the portal

  // runs a request while a wait view is up; a failed one shows its error
  private RequestTask runTask(int type, ByteArrayOutputStream payload)
  {
    RequestTask task = new RequestTask(type, payload);
    Thread thread = new Thread(task);
    thread.start();
    try
    {
      // The wait view is given the request thread, and the result code is read after the view
      // returns.
      TextEntryView.showAndWait(texts[35].toCharArray(), " ".toCharArray(), font, thread, this);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    if (task.resultCode != 0) {
      // The error shown is the first response byte when a response stream exists, else resultCode;
      // reading it consumes that byte.
      TextEntryView.runView(0, 1, formatText(36, task.responseStream == null ? task.resultCode : (byte)task.responseStream.read(), null).toCharArray(), " ".toCharArray(), font, this, 5);
    }
    return task;
  }

  // name and password to the portal; its userId and token are kept in the user record
  private boolean signIn()
  {
    String name = TextEntryView.inputText(texts[32].toCharArray(), texts[34].toCharArray(), font, this, 12, 12);
    // An empty name or password cancels before any request is made.
    if (name.length() == 0) {
      return false;
    }
    String password = TextEntryView.inputMaskedText(texts[33].toCharArray(), texts[34].toCharArray(), font, this, 12, 12);
    if (password.length() == 0) {
      return false;
    }
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    try
    {
      // The payload is the name and then the password, each length-prefixed, sent as request type
      // 2; the reply is read as userId and then token, in that order.
      payload.write(Mid.toLengthPrefixed(name));
      payload.write(Mid.toLengthPrefixed(password));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    RequestTask task = runTask(2, payload);
    if (task.resultCode != 0) {
      return false;
    }
    Mid.userId = Mid.readStringFromStream(task.responseStream);
    Mid.token = Mid.readStringFromStream(task.responseStream);
    Mid.lastSaveTime = System.currentTimeMillis();
    Mid.saveUserData();
    return true;
  }

  // sends the best score and shows the table: the top five and the player's own row when not among them
  private void highScores()
  {
    // Without a userId a sign-in runs first, and a failed or cancelled one ends here.
    if ((Mid.userId.length() == 0) && (!signIn())) {
      return;
    }
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    try
    {
      // Request type 3 carries bestScore as a 4-byte int. The reply is a count byte followed by
      // that many pairs of a name and an int score.
      new DataOutputStream(payload).writeInt(Mid.bestScore);
      RequestTask task = runTask(3, payload);
      if (task.resultCode != 0) {
        return;
      }
      DataInputStream in = new DataInputStream(task.responseStream);
      scoreEntries = new String[in.readByte()][];
      for (int i = 0; i < scoreEntries.length; i++) {
        scoreEntries[i] = new String[] { Mid.readString(in), String.valueOf(in.readInt()) };
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    // More than five rows switch to the seven-row layout that panelRowText draws. Six entries give
    // 7 and three give 3.
    visibleEntries = scoreEntries.length <= 5 ? scoreEntries.length : 7;
    TextEntryView.runView(4, 1, " ".toCharArray(), texts[13].toCharArray(), font, this, 4);
  }

  // game flow

  private void startGame()
  {
    // overlayState 5 starts the curtain drop from zero, and playStep moves it on to state 6.
    overlayState = 5;
    overlayFinished = false;
    dropLeft = 0;
    dropRight = 0;
    dropCenter = 0;
    dropExtra = 0;
    BubbleGame.paused = false;
    BubbleGame.loadNextLevel = true;
    this.game = new BubbleGame();
    prepareGame();
  }

  public final void prepareGame()
  {
    // Mode 2 makes runLoop call playStep, and flushing the keypad keeps the menu key that started
    // play from reaching the game.
    mode = 2;
    creditsScroll = 0;
    keypad.flush();
  }

  // chapter 0, 1 or 2: after levels 10, 20 and 30
  public final void showChapter(int chapter)
  {
    this.pageText = texts[20 + chapter];
  }

  public final void showEnding()
  {
    this.pageText = texts[23];
  }

  // in full mode the standing: score, lives and best score
  public static void finishChapter()
  {
    if (Mid.fullMode)
    {
      // The three lines become the rows of the standing view, mode 7, which panelRowText reads
      // through otherScores.
      otherScores = new String[] { texts[26] + " " + BubbleGame.score, texts[27] + " " + BubbleGame.lives, texts[37] + " " + Mid.bestScore };
      TextEntryView.runView(7, 1, " ".toCharArray(), texts[39].toCharArray(), font, Mid.gameCanvas, 4);
    }
  }

  public static void finishGame()
  {
    // Records are kept before resetProgress clears the run, so the final score and level still
    // count.
    keepRecords();
    BubbleGame.resetProgress();
  }

  // panels of TextEntryView: high scores (mode 4), level select (mode 5), standing (mode 7)

  public final void layout(int[] bounds, int[] rowHeights, int firstRow, boolean wrap, int rowGap, boolean framed)
  {
    // A step of 1 moves one row per scroll; the level select overload overrides it.
    this.panelBounds = bounds;
    this.panelRows = rowHeights;
    this.panelFirstRow = firstRow;
    this.panelGap = rowGap;
    this.panelFramed = framed;
    this.panelStep = 1;
  }

  // the level select: one entry a level, selectable up to Mid.savedLevel; selection -1 starts at the furthest
  public final void layout(int[] bounds, int[] rowHeights, int firstRow, boolean wrap, int rowGap, boolean framed, int step, int selection)
  {
    layout(bounds, rowHeights, firstRow, wrap, rowGap, framed);
    this.panelStep = step;
    menuEntries = new MenuEntry[40];
    for (int i = 0; i < menuEntries.length; i++) {
      // Example with savedLevel 2: entries 0 to 2 carry their index as action, while entry 3
      // carries -1 and its label gains texts[38] after a dash.
      menuEntries[i] = new MenuEntry(i <= Mid.savedLevel ? i : -1, texts[41] + " " + (i + 1) + (i <= Mid.savedLevel ? "" : " - " + texts[38]));
    }
    selectedIndex = selection < 0 ? Math.max(Mid.savedLevel, 0) : selection;
    keepSelectionVisible();
  }

  private int panelRowCount(int viewMode)
  {
    switch (viewMode)
    {
    case 4:
      // High scores take their row count from the height table set by layout, the level select
      // from its entries, and any other view from the standing lines.
      return this.panelRows.length;
    case 5:
      return menuEntries.length;
    default:
      return otherScores.length;
    }
  }

  private int panelVisibleRows()
  {
    // Counts rows of the first row's height plus the gap: 150 pixels of 20-pixel rows with a gap
    // of 5 show 6.
    return this.panelBounds[3] / (this.panelRows[0] + this.panelGap);
  }

  private void keepSelectionVisible()
  {
    int visible = panelVisibleRows();
    // Scrolls only as far as needed: with 6 visible, first row 0 and selection 8, the first row
    // becomes 3.
    if (selectedIndex < this.panelFirstRow) {
      this.panelFirstRow = selectedIndex;
    } else if (selectedIndex >= this.panelFirstRow + visible) {
      this.panelFirstRow = selectedIndex - visible + 1;
    }
  }

  // 1 up, 0 down: moves the selection (level select) or scrolls the rows
  public final void setScrollDir(int dir)
  {
    int move = dir == 1 ? -this.panelStep : this.panelStep;
    if (this.overlay.mode == 5)
    {
      selectedIndex = Math.max(0, Math.min(menuEntries.length - 1, selectedIndex + move));
      keepSelectionVisible();
    }
    else
    {
      // The max is applied last, so with fewer rows than fit, the first row stays 0.
      this.panelFirstRow = Math.max(0, Math.min(panelRowCount(this.overlay.mode) - panelVisibleRows(), this.panelFirstRow + move));
    }
  }

  public final boolean startNextLevel()
  {
    // Outside play, choosing a level resets progress and starts a new game; during play only the
    // level and loadNextLevel change.
    boolean fresh = mode != 2;
    if (fresh) {
      BubbleGame.resetProgress();
    }
    // The level is set one below the chosen entry's action, as in the continue action of select.
    BubbleGame.level = menuEntries[selectedIndex].action - 1;
    BubbleGame.loadNextLevel = true;
    if (fresh) {
      startGame();
    }
    return true;
  }


  private String panelRowText(int row, int viewMode)
  {
    switch (viewMode)
    {
    case 4:
      // Seven height entries mean the top five, a blank row and the player's own row, which is the
      // sixth entry and carries no rank.
      if (this.panelRows.length == 7)
      {
        // five rows, a gap, the player's own row
        if (row == 5) {
          return "";
        }
        if (row == 6) {
          return scoreEntries.length > 5 ? scoreEntries[5][0] + "  " + scoreEntries[5][1] : "";
        }
      }
      // Rows past the entries show a dash; row 0 holding name and 123 reads 1. name  123.
      return row < scoreEntries.length ? (row + 1) + ". " + scoreEntries[row][0] + "  " + scoreEntries[row][1] : "-";
    case 5:
      return menuEntries[row].text;
    default:
      return otherScores[row];
    }
  }

  public final void drawPanel(Graphics g)
  {
    TextEntryView view = this.overlay;
    if (view == null) {
      return;
    }
    int[] b = this.panelBounds;
    // Drawing is clipped to the panel. Rows start at panelFirstRow and stop once one would begin
    // below the panel's bottom edge.
    g.setClip(b[0], b[1], b[2], b[3]);
    int y = b[1];
    int count = panelRowCount(view.mode);
    for (int row = this.panelFirstRow; (row < count) && (y < b[1] + b[3]); row++)
    {
      // Rows beyond the height table reuse its last height.
      int height = this.panelRows[Math.min(row, this.panelRows.length - 1)];
      if (this.panelFramed)
      {
        g.setColor((view.mode == 5) && (row == selectedIndex) ? 0xFFE060 : 0x6080C0);
        g.drawRect(b[0] + 4, y + 1, b[2] - 9, height - 3);
      }
      // Text is centred across the panel and placed vertically in its row at (height - cellHeight)
      // >> 1.
      font.drawText(g, panelRowText(row, view.mode), b[0] + (b[2] >> 1), y + (height - font.cellHeight >> 1), 17);
      y += height + this.panelGap;
    }
    // The clip goes back to the full 176 by 208 screen for the rest of paint.
    g.setClip(0, 0, 176, 208);
  }

  // drawing

  // the backdrop of framed views
  public static void drawScreen(Graphics g)
  {
    g.setColor(0x102040);
    g.fillRect(0, 0, 176, 208);
    g.setColor(0x6080C0);
    g.drawRect(1, 1, 173, 205);
  }

  // soft-key labels: 1 OK on the left; 2 No, 4 Back or 8 Clear on the right
  public static void drawScreen(Graphics g, int flags)
  {
    g.setColor(0);
    g.fillRect(0, 195, 176, 13);
    if ((flags & 1) != 0) {
      font.drawText(g, texts[16], 2, 195, 20);
    }
    // The right label takes the first set flag among 2, 4 and 8, so flags 5 give OK and Back.
    int right = (flags & 2) != 0 ? 17 : (flags & 4) != 0 ? 18 : (flags & 8) != 0 ? 19 : -1;
    if (right != -1) {
      font.drawText(g, texts[right], 174, 195, 24);
    }
  }

  protected void paint(Graphics g)
  {
    g.setClip(0, 0, 176, 208);
    if (this.overlay != null)
    {
      // An open view owns the whole screen.
      this.overlay.paint(g);
      return;
    }
    if ((loading) || (font == null))
    {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.setColor(0x6080C0);
      g.drawRect(37, 99, 101, 9);
      // Example: step 2 of 5 fills 40 of the 100 pixels, and a zero step count draws an empty bar.
      g.fillRect(38, 100, loadSteps == 0 ? 0 : 100 * loadStep / loadSteps, 8);
      return;
    }
    if (mode == 2) {
      drawGame(g);
    } else {
      drawMenu(g);
    }
  }

  private void drawMenu(Graphics g)
  {
    drawScreen(g);
    for (int i = 0; i < menuEntries.length; i++)
    {
      int y = 40 + i * 18;
      if (i == selectedIndex)
      {
        g.setColor(0x3050A0);
        g.fillRect(20, y - 2, 136, 16);
      }
      font.drawText(g, menuEntries[i].text, 88, y, 17);
    }
    // The main menu shows only OK; other screens show OK and Back.
    drawScreen(g, this.screen == 0 ? 1 : 5);
  }

  private void drawGame(Graphics g)
  {
    BubbleGame game = this.game;
    if (background != null)
    {
      g.drawImage(background, 0, 0, 20);
    }
    else
    {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
    }
    // States 5 and 7 show a text page instead of the playfield.
    if ((state == 5) || (state == 7))
    {
      drawPage(g);
      return;
    }
    g.setColor(0xFFFFFF);
    // A spot's ring shows until its time has passed; bonusSpots holds x,y pairs.
    for (int i = 0; i < game.bonusSpotCount; i++) {
      if (game.bonusSpotTimes[i] >= now) {
        g.drawArc(game.bonusSpots[i << 1] - 6, game.bonusSpots[(i << 1) + 1] - 6, 12, 12, 0, 360);
      }
    }
    for (BubbleSprite bubble = BubbleGame.headBubble; bubble != null; bubble = bubble.next) {
      // Bubbles follow the chain from headBubble, and they stop moving in state 4.
      bubble.draw(g, state != 4);
    }
    if ((state == 1) || (state == 2)) {
      BubbleSprite.drawFrame(g, game.shotX, game.shotY, game.shotColor);
    }
    // Particle positions are in 1/1024 pixels. A slot of type -1 is skipped, and only particles
    // with p[4] above zero are drawn.
    for (int slot = 0; slot < game.particles.length; slot++) {
      if (game.particleTypes[slot] != -1) {
        for (int i = 0; i < game.particles[slot].length; i++)
        {
          int[] p = game.particles[slot][i];
          if (p[4] > 0)
          {
            g.setColor(0xFFFFFF);
            if (game.particleTypes[slot] == 0)
            {
              // the blast ring of a fireball, growing to its reach of 30
              int r = (1000 - p[4]) * 30 / 1000;
              g.drawArc((p[0] >> 10) - r, (p[1] >> 10) - r, r << 1, r << 1, 0, 360);
              // A type 0 slot draws one ring from its first live particle and skips the rest; for
              // example, p[4] of 400 gives a radius of 18.
              break;
            }
            g.fillRect(p[0] >> 10, p[1] >> 10, 2, 2);
          }
        }
      }
    }
    for (int i = 0; i < 5; i++) {
      if (game.scoreTextY[i] > 0) {
        font.drawText(g, game.scoreTexts[i].toString(), game.scoreTextX[i], game.scoreTextY[i], 17);
      }
    }
    if (game.multiplierY > 0) {
      font.drawText(g, game.multiplierText.toString(), game.multiplierX, game.multiplierY, 17);
    }
    if ((game.messageY > 0) && (game.message != null)) {
      font.drawText(g, game.message, game.messageX, game.messageY, 20);
    }
    drawStatus(g, game);
    // The bomb flash is a 3-pixel border around the playfield, above the status bar.
    if (BubbleGame.bombFlashUntil > now)
    {
      g.setColor(game.bombFlashColor);
      g.fillRect(0, 0, 176, 3);
      g.fillRect(0, 193, 176, 3);
      g.fillRect(0, 0, 3, 196);
      g.fillRect(173, 0, 3, 196);
    }
    if (state == 6)
    {
      // the intro banner: title sliding in from the top, goal in the middle, "press fire" rising from below
      g.setColor(0);
      g.fillRect(0, BubbleGame.bannerOffset - 34, 176, 34);
      g.fillRect(0, BubbleGame.bannerY, 176, 34);
      g.fillRect(8, 76, 160, 52);
      font.drawText(g, levelTitle, 88, BubbleGame.bannerOffset - 24, 17);
      font.drawText(g, texts[31], 88, BubbleGame.bannerY + 10, 17);
      bubblesSprites.drawFrame(g, goalIcon, now, 22, 102, true);
      if (goalText != null) {
        font.wrapAndDraw(g, goalText, 34, 78, 130, 48, 3);
      }
    }
    else if ((state == 3) || (state == 4))
    {
      // States 3 and 4 show texts[29] or texts[30] in a box above the prompt of texts[31].
      g.setColor(0);
      g.fillRect(8, 80, 160, 40);
      font.drawText(g, texts[state == 3 ? 29 : 30], 88, 84, 17);
      font.drawText(g, texts[31], 88, 102, 17);
    }
    if ((overlayState == 5) || (overlayState == 6))
    {
      // the curtains fall when a game is entered from the menu
      g.setColor(0x401010);
      // Each column's drop is in 1/1024 pixels and is clamped to the screen height; the title
      // follows dropExtra but stops at 98.
      g.fillRect(0, 0, 59, Math.min(dropLeft >> 10, 208));
      g.fillRect(59, 0, 58, Math.min(dropCenter >> 10, 208));
      g.fillRect(117, 0, 59, Math.min(dropRight >> 10, 208));
      if ((dropExtra > 0) && (levelTitle != null)) {
        font.drawText(g, levelTitle, 88, Math.min(dropExtra >> 10, 98), 17);
      }
    }
  }

  // score, level, goal progress, lives and the next colour
  private void drawStatus(Graphics g, BubbleGame game)
  {
    g.setColor(0);
    g.fillRect(0, 196, 176, 12);
    font.drawText(g, String.valueOf(BubbleGame.score), 2, 196, 20);
    font.drawText(g, "L" + (BubbleGame.level + 1), 46, 196, 20);
    bubblesSprites.drawFrame(g, goalIcon, now, 78, 202, true);
    String progress;
    switch (BubbleGame.goalType)
    {
    case 0:
      progress = BubbleGame.goalProgress + "/" + BubbleGame.goalCount;
      break;
    case 1:
      // Time left in now units, divided by 1024 and never below 0: 5120 remaining shows 5.
      progress = String.valueOf(Math.max(0L, BubbleGame.timerStart + BubbleGame.timeLimit - now) / 1024L);
      break;
    case 2:
      // spawnedCount from BubbleSprite is shown against the level's bubbleLimit.
      progress = BubbleSprite.spawnedCount + "/" + game.bubbleLimit;
      break;
    default:
      progress = String.valueOf(BubbleGame.targetScore);
    }
    font.drawText(g, progress, 86, 196, 20);
    font.drawText(g, "x" + BubbleGame.lives, 150, 196, 24);
    BubbleSprite.drawFrame(g, 166, 202, game.nextColor);
  }

  // chapter and ending: scrolling text
  private void drawPage(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    char[] chars = this.pageText.toCharArray();
    short[][] lines = font.wrapText(chars, 160);
    // Text starts at the bottom edge and rises one pixel per 3 of creditsScroll, stopping at 20; a
    // creditsScroll of 300 puts it at 108.
    font.drawLines(g, chars, lines, 8, Math.max(208 - creditsScroll / 3, 20), 160, 1, 0, lines.length);
    if (state == 7) {
      // The heading's %d is level / 10 + 1, so level 19 gives 2.
      font.drawText(g, formatText(40, BubbleGame.level / 10 + 1, null), 88, 2, 17);
    }
    font.drawText(g, texts[31], 88, 195, 17);
  }
}
