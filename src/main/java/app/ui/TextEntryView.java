/*
 * Modal overlay screens on a 176x208 canvas: text pages, yes/no dialogs, text and password entry,
 * and score and level-end panels. Each static entry point builds a view and installs it as the
 * host's overlay. It then either runs runLoop or, for showAndWait, paints once and waits.
 * Afterwards it clears the overlay and returns the answer or the typed text. runLoop advances time
 * in fixed 30-tick steps: each step calls updateState for held scrolling and entry footer flags,
 * then the host repaints, which reaches paint. After each pass it drains the shared
 * GameCanvas.keypad through handleKeys, whose key presses set answer, scroll state and the running
 * flag that ends the loop.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class TextEntryView
{
  private static final int MODE_TEXT_VIEW = 0;
  private static final int MODE_DIALOG = 1;
  private static final int MODE_VIEW = 2;
  private static final int MODE_TEXT_ENTRY = 3;
  private static final int MODE_HIGH_SCORES = 4;
  private static final int MODE_LEVEL_END = 5;
  private static final int MODE_INSTRUCTIONS = 6;
  private static final int MODE_SCORE_PROMPT = 7;
  private static final int MODE_PASSWORD = 8;
  private static final int THEME_BLACK = 0;
  private static final int THEME_GRID = 1;
  private static final int THEME_PANEL = 2;
  private static final int THEME_SCROLL = 6;
  public int answer = 0;
  public int mode = MODE_TEXT_VIEW;
  public BitmapFont font;
  public char[] text = new char[0];
  public short[][] wrappedLines;
  public char[] title = new char[0];
  public GameCanvas host;
  public int marginX = 0;
  public int titleOffset = 0;
  public int width = 0;
  public int bodyHeight = 0;
  public int bodyTop = 0;
  public int scrollBottom = 0;
  public int scrollBarSpan = 0;
  public int scrollBarThickness = 0;
  public int contentX = 0;
  public int contentY = 0;
  public int contentWidth = 0;
  public int contentHeight = 0;
  public int footerY = 0;
  public TextEntryView previousView;
  public int pendingScroll = -1;
  public boolean scrollable = false;
  private boolean running;
  public int scrollOffset = 0;
  public int visibleLines = 0;
  public int theme = 0;
  public int actionFlags;
  public StringBuffer maskedText;
  public long maskTimeout;
  public static int maxLength;
  public boolean overflow = false;
  
  private TextEntryView(int viewMode, int colorTheme, char[] content, char[] titleChars, BitmapFont f, GameCanvas c, int flags)
  {
    int[] boundsArray = null;
    
    this.mode = viewMode;
    this.theme = colorTheme;
    this.text = content;
    this.title = titleChars;
    this.actionFlags = ((byte)flags);
    this.font = f;
    this.host = c;
    
    // The overlay being replaced is kept so that closing from inside handleKeys can put it back.
    this.previousView = this.host.overlay;
    if ((viewMode == MODE_HIGH_SCORES) || (viewMode == MODE_LEVEL_END))
    {
      boundsArray = new int[4];
      boundsArray[0] = 0;
      boundsArray[1] = 13;
      boundsArray[2] = 176;
      boundsArray[3] = 179;
    }
    else if (viewMode == MODE_SCORE_PROMPT)
    {
      boundsArray = new int[4];
      boundsArray[0] = 0;
      boundsArray[1] = 14;
      boundsArray[2] = 176;
      boundsArray[3] = 175;
    }
    switch (colorTheme)
    {
    case THEME_BLACK: 
      this.marginX = 0;
      this.titleOffset = 0;
      break;
    case THEME_GRID: 
    case THEME_PANEL: 
    case THEME_SCROLL: 
      this.marginX = 2;
      this.titleOffset = 13;
    }
    if ((this.mode != MODE_HIGH_SCORES) && (this.mode != MODE_LEVEL_END) && (this.mode != MODE_SCORE_PROMPT))
    {
      // Worked for THEME_GRID: marginX 2 and titleOffset 13 give width 172, bodyHeight 179,
      // bodyTop 15 and scrollBottom 190. The content box then comes to x 4, y 22, width 168 and
      // height 161, leaving room for a 5-pixel arrow above and below.
      this.width = (176 - (this.marginX << 1));
      this.bodyHeight = (208 - this.titleOffset - 16);
      this.bodyTop = (this.titleOffset + 2);
      this.scrollBottom = (this.titleOffset + this.bodyHeight - 2);
      this.scrollBarThickness = 5;
      this.scrollBarSpan = (this.scrollBarThickness * 2);
      this.contentX = (this.marginX + 2);
      this.contentY = (this.bodyTop + this.scrollBarThickness + 2);
      this.contentWidth = (this.width - 4);
      this.contentHeight = (this.bodyHeight - 4 - this.scrollBarThickness * 2 - 4);
      // Text is wrapped a sixteenth narrower than the box, 158 pixels for a 168-pixel box, leaving
      // slack at the right edge.
      this.wrappedLines = f.wrapText(content, this.contentWidth - (this.contentWidth >> 4));
      // No spacing follows the last line: three lines with a 10-pixel cell and 2-pixel spacing
      // take 34 pixels.
      int textHeight = this.wrappedLines.length * (f.cellHeight + f.lineSpacing) - f.lineSpacing;
      this.pendingScroll = -1;
      if (textHeight > this.contentHeight) {
        this.scrollable = true;
      }
      this.visibleLines = (this.contentHeight / (f.cellHeight + f.lineSpacing));
      switch (colorTheme)
      {
      case THEME_PANEL: 
        // centre the text above the input box
        this.contentY += (this.contentHeight - textHeight - 16 - 8 >> 1);
        this.footerY = (this.contentY + textHeight + 8);
        if (this.mode == MODE_PASSWORD)
        {
          this.maskedText = new StringBuffer();
          this.maskTimeout = 50000L;
        }
        break;
      }
      return;
    }
    if (this.mode == MODE_HIGH_SCORES)
    {
      int totalHeight = 0;
      int[] rowHeights;
      // Up to five visible entries give one 36-pixel row per score, with at least as many rows as
      // visibleEntries. Six give six 40-pixel rows. Any other count gives five 26-pixel rows, an
      // 8-pixel spacer and one more 26-pixel row, 164 pixels in all.
      if (GameCanvas.visibleEntries <= 5)
      {
        int entryCount = GameCanvas.scoreEntries.length;
        if (GameCanvas.scoreEntries.length < GameCanvas.visibleEntries) {
          entryCount = GameCanvas.visibleEntries;
        }
        rowHeights = new int[entryCount];
        for (int i = 0; i < entryCount; i++)
        {
          rowHeights[i] = 36;
          totalHeight += 36;
        }
      }
      else if (GameCanvas.visibleEntries == 6)
      {
        rowHeights = new int[6];
        for (int i = 0; i < 6; i++)
        {
          rowHeights[i] = 40;
          totalHeight += 40;
        }
      }
      else
      {
        rowHeights = new int[7];
        for (int i = 0; i < 5; i++)
        {
          rowHeights[i] = 26;
          totalHeight += 26;
        }
        rowHeights[5] = 8;
        rowHeights[6] = 26;
        totalHeight += 8;
        totalHeight += 26;
      }
      // overflow lets the up and down keys scroll the panel. With a bounds height of 179 the limit
      // is 153, so five 36-pixel rows (180) overflow and four (144) do not.
      this.overflow = totalHeight > boundsArray[3] - 26;
      
      this.host.layout(boundsArray, rowHeights, 0, false, 1, false);
    }
    else if (this.mode == MODE_LEVEL_END)
    {
      int[] rowHeights = new int[3];
      for (int i = 0; i < 3; i++) {
        rowHeights[i] = 58;
      }
      this.host.layout(boundsArray, rowHeights, 0, false, 0, true, 1, -1);
    }
    else if ((GameCanvas.otherScores != null) && (GameCanvas.otherScores.length > 0))
    {
      int[] rowHeights = new int[GameCanvas.otherScores.length];
      for (int i = 0; i < GameCanvas.otherScores.length; i++) {
        rowHeights[i] = 26;
      }
      // The score prompt shrinks its panel by 34 pixels, from 175 to 141, and lays out nothing
      // when there are no other scores.
      boundsArray[3] -= 34;
      this.host.layout(boundsArray, rowHeights, 0, false, 0, true);
    }
  }
  
  public final void paint(Graphics g)
  {
    g.setClip(0, 0, 176, 208);
    if (this.theme == THEME_BLACK)
    {
      g.setColor(-16777216);
      g.fillRect(0, 0, 176, 208);
    }
    else
    {
      GameCanvas.drawScreen(g);
    }
    // The 13-pixel title bar matches the titleOffset used by the framed themes.
    if ((this.title != null) && (this.title.length > 0))
    {
      g.setClip(0, 0, 176, 208);
      g.setColor(-12375033);
      g.fillRect(0, 0, 176, 13);
      g.setColor(-1521393);
      g.drawLine(0, 13, 176, 13);
      this.font.wrapAndDrawChars(g, this.title, 0, 0, 176, 13, 3);
    }
    g.setClip(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
    switch (this.mode)
    {
    case MODE_TEXT_VIEW: 
    case MODE_DIALOG: 
    case MODE_VIEW: 
      if (this.scrollable) {
        this.font.drawLines(g, this.text, this.wrappedLines, this.contentX, this.contentY + 2 - this.scrollOffset % (this.font.cellHeight + this.font.lineSpacing), this.contentWidth, 1, this.scrollOffset / (this.font.cellHeight + this.font.lineSpacing), this.visibleLines + 2);
      } else {
        this.font.wrapAndDrawChars(g, this.text, this.contentX, this.contentY, this.contentWidth, this.contentHeight, 3);
      }
      break;
    case MODE_TEXT_ENTRY: 
    case MODE_PASSWORD: 
      this.font.wrapAndDrawChars(g, this.text, this.contentX, this.contentY + (this.font.lineSpacing >> 1), this.contentWidth, this.contentHeight, 17);
      break;
    case MODE_HIGH_SCORES: 
    case MODE_LEVEL_END: 
    case MODE_SCORE_PROMPT: 
      this.host.drawPanel(g);
      break;
    case MODE_INSTRUCTIONS: 
      this.font.drawLinesWithIcons(g, this.text, this.wrappedLines, this.contentX, this.contentY - this.scrollOffset % (this.font.cellHeight + this.font.lineSpacing), this.contentWidth, 1, this.scrollOffset / (this.font.cellHeight + this.font.lineSpacing), this.visibleLines + 2);
    }
    g.setClip(0, 0, 176, 208);
    switch (this.mode)
    {
    case MODE_TEXT_ENTRY: 
      // The 168x16 input box sits at the footerY worked out for THEME_PANEL.
      g.drawRect(4, this.footerY, 167, 15);
      if (GameCanvas.keypad.text.toString().length() > 0) {
        this.font.wrapAndDraw(g, GameCanvas.keypad.text.toString(), 4, this.footerY, this.contentWidth, this.contentHeight, 17);
      }
      break;
    case MODE_PASSWORD: 
      g.drawRect(4, this.footerY, 167, 15);
      
      drawMaskedText(g, GameCanvas.keypad.text.toString());
    }
    if (this.scrollable)
    {
      // up and down arrows above and below the text area
      g.setColor(-16777216);
      // Each pass draws one row of both arrows, 2 pixels narrower than the last. The top arrow's
      // widest row sits lowest, so it points up; the bottom arrow's widest row sits highest, so it
      // points down. For i = 0 the row is 10 pixels wide and starts at x 83.
      for (int i = 0; i < this.scrollBarThickness; i++)
      {
        int lineWidth = this.scrollBarSpan - 2 * i;
        int left = 176 - lineWidth >> 1;
        g.drawLine(left, this.bodyTop + this.scrollBarThickness - i - 1, left + lineWidth - 1, this.bodyTop + this.scrollBarThickness - i - 1);
        g.drawLine(left, this.scrollBottom - this.scrollBarThickness + i, left + lineWidth - 1, this.scrollBottom - this.scrollBarThickness + i);
      }
    }
    // Every mode except MODE_VIEW draws the action bar chosen by actionFlags.
    if (this.mode != MODE_VIEW)
    {
      g.setClip(0, 0, 176, 208);
      GameCanvas.drawScreen(g, this.actionFlags);
    }
  }
  
  public static int runView(int viewMode, int colorTheme, char[] content, char[] titleChars, BitmapFont f, GameCanvas c, int flags)
  {
    // During the loop, handleKeys may reset c.overlay to the previous view or to null through a
    // nested runView. The answer is therefore read from whatever overlay remains, and 0 is
    // returned when none does.
    c.overlay = new TextEntryView(viewMode, colorTheme, content, titleChars, f, c, flags);
    c.overlay.runLoop();
    int returnValue = 0;
    if (c.overlay != null) {
      returnValue = c.overlay.answer;
    }
    c.overlay = null;
    System.gc();
    
    return returnValue;
  }
  
  public static String inputText(char[] description, char[] prompt, BitmapFont f, GameCanvas c, int maxChars, int keypadLength)
  {
    // maxChars is what updateState compares against for the footer flags, while keypadLength caps
    // the keypad buffer itself.
    maxLength = maxChars;
    GameCanvas.keypad.setTextMode(true, keypadLength);
    // Text left over from an earlier entry is cleared so the prompt starts empty.
    if (GameCanvas.keypad.text.length() > 0) {
      GameCanvas.keypad.text.delete(0, GameCanvas.keypad.text.length());
    }
    c.overlay = new TextEntryView(MODE_TEXT_ENTRY, THEME_PANEL, description, prompt, f, c, 4);
    c.overlay.runLoop();
    GameCanvas.keypad.setTextMode(false, 0);
    c.overlay = null;
    System.gc();
    
    // The text is returned however the loop ended, so leaving through a delete on an empty field
    // returns an empty string.
    return GameCanvas.keypad.text.toString();
  }
  
  public static String inputMaskedText(char[] description, char[] prompt, BitmapFont f, GameCanvas c, int maxChars, int keypadLength)
  {
    maxLength = maxChars;
    GameCanvas.keypad.setTextMode(true, keypadLength);
    if (GameCanvas.keypad.text.length() > 0) {
      GameCanvas.keypad.text.delete(0, GameCanvas.keypad.text.length());
    }
    c.overlay = new TextEntryView(MODE_PASSWORD, THEME_PANEL, description, prompt, f, c, 4);
    c.overlay.runLoop();
    GameCanvas.keypad.setTextMode(false, 0);
    c.overlay = null;
    System.gc();
    
    return GameCanvas.keypad.text.toString();
  }
  
  public static void showAndWait(char[] content, char[] titleChars, BitmapFont f, Thread gameThread, GameCanvas c)
    throws Exception
  {
    // This view never runs runLoop. It is painted once, synchronously, and takes no keys while the
    // method blocks until gameThread finishes.
    c.overlay = new TextEntryView(MODE_VIEW, THEME_GRID, content, titleChars, f, c, -1);
    
    c.repaint();
    c.serviceRepaints();
    gameThread.join();
    
    c.overlay = null;
    System.gc();
  }
  
  private void updateState()
  {
    // pendingScroll stays at 1 or 2 while an up or down key is held, so each 30-tick step scrolls
    // another 2 pixels until the release clears it.
    if (this.scrollable) {
      if (this.pendingScroll == 1) {
        scrollUp();
      } else if (this.pendingScroll == 2) {
        scrollDown();
      }
    }
    switch (this.mode)
    {
    case MODE_TEXT_ENTRY: 
    case MODE_PASSWORD: 
      // The footer flags follow the typed length: 4 when empty, 9 once it reaches maxLength, and 8
      // in between.
      if (GameCanvas.keypad.text.length() == 0) {
        this.actionFlags = 4;
      } else if (GameCanvas.keypad.text.length() >= maxLength) {
        this.actionFlags = 9;
      } else if (GameCanvas.keypad.text.length() < maxLength) {
        this.actionFlags = 8;
      }
      break;
    }
  }
  
  private void handleKeys()
  {
    if (GameCanvas.keypad == null) {
      return;
    }
    // The whole queue is drained on each call, and every event first cancels any held scroll.
    while (GameCanvas.keypad.hasKeys)
    {
      this.pendingScroll = -1;
      
      char key = GameCanvas.keypad.readKey();
      switch (GameCanvas.keypad.keyType)
      {
      case 0: 
        switch (key)
        {
        // In text modes digit presses never reach the queue, because the keypad puts them into its
        // text, so '5', '2' and '8' only act here outside text entry.
        case '\000': 
        case '\002': 
        case '5': 
          switch (this.mode)
          {
          case MODE_TEXT_VIEW: 
            // A text page closes on this key only when bit 0 of actionFlags is set.
            if ((this.actionFlags & 0x1) == 1) {
              this.running = false;
            }
            break;
          case MODE_DIALOG: 
            this.answer = 1;
            this.running = false;
            break;
          case MODE_TEXT_ENTRY: 
          case MODE_PASSWORD: 
            this.answer = 1;
            this.running = false;
            break;
          case MODE_LEVEL_END: 
            if (GameCanvas.menuEntries[GameCanvas.selectedIndex].action != -1) {
              // If the next level cannot start, the previous view is restored and a fresh
              // level-end view is run nested inside this call.
              if (this.host.startNextLevel())
              {
                this.running = false;
              }
              else
              {
                this.running = false;
                this.host.overlay = this.previousView;
                
                runView(MODE_LEVEL_END, THEME_GRID, " ".toCharArray(), GameCanvas.texts[66].toCharArray(), GameCanvas.font, this.host, 4);
              }
            }
            break;
          }
          break;
        case '\001': 
          switch (this.mode)
          {
          case MODE_TEXT_VIEW: 
          case MODE_HIGH_SCORES: 
          case MODE_LEVEL_END: 
          case MODE_INSTRUCTIONS: 
            // These modes close on this key only when bit 2 of actionFlags is set, and they put
            // the previous overlay back.
            if ((this.actionFlags & 0x4) == 4)
            {
              this.running = false;
              this.host.overlay = this.previousView;
            }
            break;
          case MODE_DIALOG: 
            this.answer = 2;
            this.running = false;
            break;
          case MODE_TEXT_ENTRY: 
          case MODE_PASSWORD: 
            deleteChar();
            break;
          case MODE_SCORE_PROMPT: 
            if ((this.actionFlags & 0x4) == 4)
            {
              this.running = false;
              this.host.overlay = this.previousView;
              
              runView(MODE_LEVEL_END, THEME_GRID, " ".toCharArray(), GameCanvas.texts[66].toCharArray(), GameCanvas.font, this.host, 4);
            }
            break;
          }
          break;
        case '\005': 
        case '2': 
          if (this.scrollable)
          {
            this.pendingScroll = 1;
            // The press scrolls at once; further steps come from updateState while pendingScroll
            // stays set.
            scrollUp();
          }
          if ((this.mode == MODE_LEVEL_END) || (this.mode == MODE_SCORE_PROMPT)) {
            this.host.setScrollDir(1);
          }
          if ((this.mode == MODE_HIGH_SCORES) && (this.overflow)) {
            this.host.setScrollDir(1);
          }
          break;
        case '\006': 
        case '8': 
          if (this.scrollable)
          {
            this.pendingScroll = 2;
            scrollDown();
          }
          if ((this.mode == MODE_LEVEL_END) || (this.mode == MODE_SCORE_PROMPT)) {
            this.host.setScrollDir(0);
          }
          if ((this.mode == MODE_HIGH_SCORES) && (this.overflow)) {
            this.host.setScrollDir(0);
          }
          break;
        case '\t': 
          deleteChar();
          break;
        }
        break;
      case 1: 
        // A release stops the held scroll.
        this.pendingScroll = -1;
      }
    }
    // The stale key type is overwritten so that later readers of keyType do not see the last event
    // again.
    GameCanvas.keypad.keyType = -100;
  }
  
  private void deleteChar()
  {
    if (GameCanvas.keypad.text.length() > 0) {
      GameCanvas.keypad.text.deleteCharAt(GameCanvas.keypad.text.length() - 1);
    } else {
      // Deleting from an empty field ends the loop with answer still 0, which acts as a cancel.
      this.running = false;
    }
  }
  
  private void scrollDown()
  {
    this.scrollOffset += 2;
    // The limit is the height of the lines that do not fit: 20 lines with 13 visible at 12 pixels
    // each allow at most 84.
    if (this.scrollOffset >= (this.wrappedLines.length - this.visibleLines) * (this.font.cellHeight + this.font.lineSpacing)) {
      this.scrollOffset = ((this.wrappedLines.length - this.visibleLines) * (this.font.cellHeight + this.font.lineSpacing));
    }
    if (this.mode == MODE_LEVEL_END) {
      this.host.setScrollDir(this.pendingScroll);
    }
  }
  
  private void scrollUp()
  {
    this.scrollOffset -= 2;
    if (this.scrollOffset < 0) {
      this.scrollOffset = 0;
    }
    if (this.mode == MODE_LEVEL_END) {
      this.host.setScrollDir(this.pendingScroll);
    }
  }
  
  // shows the last typed character for a short while, the rest as '*'
  private void drawMaskedText(Graphics g, String text)
  {
    // maskedText mirrors the typed length, and all but its last character are '*'.
    int shownLength = this.maskedText.length();
    
    int typedLength = text.length();
    // When a character was deleted, the mask drops its last character as well.
    if (typedLength < shownLength)
    {
      if (this.maskedText.length() > 0) {
        this.maskedText.deleteCharAt(shownLength - 1);
      }
    }
    else if (shownLength + 1 == typedLength)
    {
      // When one character was added, the previous plain character becomes '*', the new one is
      // shown and the countdown restarts.
      if (this.maskedText.length() > 0)
      {
        this.maskedText.deleteCharAt(shownLength - 1);
        this.maskedText.insert(shownLength - 1, '*');
      }
      this.maskedText.append(text.charAt(typedLength - 1));
      this.maskTimeout = 50000L;
    }
    else if (this.maskTimeout < 0L)
    {
      if (this.maskedText.length() > 0)
      {
        this.maskedText.deleteCharAt(shownLength - 1);
        this.maskedText.insert(shownLength - 1, '*');
      }
      this.maskTimeout = 50000L;
    }
    else if ((this.maskedText.length() > 0) && (this.maskedText.charAt(shownLength - 1) != '*'))
    {
      // If a multi-tap cycle changed the last typed character, the shown one follows it and the
      // countdown restarts. Otherwise the countdown drops by 1000 per paint, so from 50000 it goes
      // negative after 51 paints and the character is masked on the next paint.
      if (this.maskedText.charAt(shownLength - 1) != text.charAt(typedLength - 1))
      {
        this.maskedText.deleteCharAt(shownLength - 1);
        this.maskedText.insert(shownLength - 1, text.charAt(typedLength - 1));
        this.maskTimeout = 50000L;
      }
      else
      {
        this.maskTimeout -= 1000L;
      }
    }
    if (this.maskedText.length() > 0) {
      this.font.wrapAndDraw(g, this.maskedText.toString(), 4, this.footerY, this.contentWidth, this.contentHeight, 17);
    }
  }
  
  private void runLoop()
  {
    // Keys pressed before the view opened are discarded, and the flush at the end stops this
    // view's keys from reaching the next screen.
    GameCanvas.keypad.flush();
    
    GameCanvas.loopStartMillis = System.currentTimeMillis();
    GameCanvas.pendingTicks = 0;
    
    this.running = true;
    // The loop also ends when the whole game stops running.
    while ((this.running) && (GameCanvas.running))
    {
      GameCanvas.frameDue = false;
      
      // run fixed 30-tick update steps, then repaint if any step ran
      GameCanvas.pendingTicks += (int)GameCanvas.elapsedTicks();
      while ((GameCanvas.pendingTicks > 30) && (this.running))
      {
        GameCanvas.frameDue = true;
        
        updateState();
        
        GameCanvas.pendingTicks -= 30;
      }
      if (GameCanvas.frameDue)
      {
        this.host.repaint();
        this.host.serviceRepaints();
      }
      try
      {
        Thread.sleep(5L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      // Keys are handled once per pass, after the sleep, so a key pressed mid-pass acts on the
      // next pass.
      handleKeys();
    }
    GameCanvas.keypad.flush();
  }
}
