/*
 * Multi-tap keypad that turns key events into queued key characters, or in text mode into typed
 * text. pressKey and releaseKey convert each key code to a character: digit, star and pound keys
 * through mapDigitKey, other keys through Mid.mapKeyCode. The character is then put in a ring
 * buffer that readKey drains one entry at a time. In text mode, digit presses go to appendTapChar
 * instead, which edits the shared text buffer; other mapped presses are still queued and releases
 * are dropped. setTextMode switches between the two paths and sets the length cap that
 * appendTapChar enforces.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;

import z.playw.bubbles.Mid;

public final class MultiTapKeypad
{
  /**
   * keyTypes and keyChars form parallel ring buffers of 60 slots: enqueue fills them and readKey
   * drains them. Type 0 marks a press and type 1 marks a release.
   */
  private byte[] keyTypes;
  private char[] keyChars;
  /**
   * Equal read and write positions alone do not mean the buffer is empty; hasKeys tells an empty
   * buffer from one whose write position has wrapped round to the read position.
   */
  private short readPos;
  private short writePos;
  public byte keyType;
  public char keyChar;
  private char[][] keyMap;
  private boolean textMode = false;
  public StringBuffer text;
  private int lastDigitIndex = -1;
  public boolean pressEnabled = true;
  public boolean releaseEnabled = true;
  private int maxLength = 0;
  private int tapIndex = 0;
  private long lastTapTime;
  public boolean hasKeys = false;
  
  public MultiTapKeypad(String keyMapText)
  {
    setKeyMap(keyMapText);
  }
  
  private void setKeyMap(String keyMapText)
  {
    char[][] temp = new char[10][];
    
    // The first ten '^'-separated pieces give the letters cycled by keys 0 to 9. Star and pound
    // map to digits 10 and 11, which have no slot here, so appendTapChar ignores them.
    String[] chars = GameCanvas.split(keyMapText, '^');
    
    for (int i = 0; i < temp.length; i++)
    {
      String s = chars[i];
      if (s != null)
      {
        temp[i] = new char[s.length()];
        for (int j = 0; j < s.length(); j++) {
          temp[i][j] = s.charAt(j);
        }
      }
      else
      {
        // A missing piece becomes an empty array, and appendTapChar skips taps on that key.
        temp[i] = new char[0];
      }
    }
    init(temp, 60);
    
    this.textMode = false;
    this.tapIndex = 0;
    this.text = null;
  }
  
  public final synchronized void flush()
  {
    this.readPos = this.writePos;
    this.hasKeys = false;
  }
  
  private void init(char[][] keyMap, int bufferSize)
  {
    this.keyMap = keyMap;
    
    this.writePos = 0;
    this.readPos = 0;
    
    this.keyTypes = new byte[bufferSize];
    this.keyChars = new char[bufferSize];
    this.hasKeys = false;
  }
  
  public final synchronized char readKey()
  {
    if (!this.hasKeys) {
      // '\b' is the result when nothing is queued; pressKey and releaseKey also use it to mean an
      // unmapped key that is not queued.
      return '\b';
    }
    this.keyType = this.keyTypes[this.readPos];
    this.keyChar = this.keyChars[this.readPos];
    
    advance();
    return this.keyChar;
  }
  
  public final synchronized void pressKey(int c)
  {
    if (!this.pressEnabled) {
      return;
    }
    if (this.textMode)
    {
      multiTapKey(c);
      return;
    }
    char keyChar = '\b';
    int digit = mapDigitKey(c);
    if (digit != -1) {
      // The string is indexed by mapDigitKey's result, so KEY_STAR gives 10 and becomes '*', and
      // KEY_NUM7 gives 7 and becomes '7'.
      keyChar = "0123456789*#".charAt(digit);
    } else {
      keyChar = Mid.mapKeyCode(c);
    }
    if (keyChar != '\b') {
      enqueue((byte)0, keyChar);
    }
  }
  
  public final synchronized void releaseKey(int c)
  {
    if (!this.releaseEnabled) {
      return;
    }
    if (this.textMode) {
      return;
    }
    char keyChar = '\b';
    int digit = mapDigitKey(c);
    if (digit != -1) {
      keyChar = "0123456789*#".charAt(digit);
    } else {
      keyChar = Mid.mapKeyCode(c);
    }
    if (keyChar != '\b') {
      enqueue((byte)1, keyChar);
    }
  }
  
  private synchronized void multiTapKey(int c)
  {
    int digit = mapDigitKey(c);
    if (digit != -1)
    {
      appendTapChar(digit);
      return;
    }
    char keyChar = Mid.mapKeyCode(c);
    if (keyChar != '\b') {
      enqueue((byte)0, keyChar);
    }
  }
  
  private void appendTapChar(int digit)
  {
    long now = System.currentTimeMillis();
    if ((digit < 0) || (digit >= this.keyMap.length)) {
      return;
    }
    if (this.keyMap[digit].length <= 0) {
      return;
    }
    // repeated tap on the same key within a second cycles its characters
    if ((digit == this.lastDigitIndex) && (this.lastTapTime + 1000L > now) && (this.keyMap[digit].length > 1))
    {
      deleteLastChar();
      // With a key mapped to "abc", a first tap appends 'a'. A second tap within a second deletes
      // it and appends 'b', a third gives 'c', and a fourth wraps round to 'a'.
      this.tapIndex = (++this.tapIndex % this.keyMap[digit].length);
    }
    else
    {
      this.tapIndex = 0;
      // When the text is full, the last character is dropped so the new one replaces it: with a
      // cap of 3, "abc" followed by a tap of 'd' becomes "abd".
      if (this.text.length() >= this.maxLength) {
        this.text.deleteCharAt(this.maxLength - 1);
      }
    }
    this.text.append(this.keyMap[digit][this.tapIndex]);
    this.lastTapTime = now;
    this.lastDigitIndex = digit;
  }
  
  private static int mapDigitKey(int c)
  {
    switch (c)
    {
    case Canvas.KEY_NUM0: 
      return 0;
    case Canvas.KEY_NUM1: 
      return 1;
    case Canvas.KEY_NUM2: 
      return 2;
    case Canvas.KEY_NUM3: 
      return 3;
    case Canvas.KEY_NUM4: 
      return 4;
    case Canvas.KEY_NUM5: 
      return 5;
    case Canvas.KEY_NUM6: 
      return 6;
    case Canvas.KEY_NUM7: 
      return 7;
    case Canvas.KEY_NUM8: 
      return 8;
    case Canvas.KEY_NUM9: 
      return 9;
    case Canvas.KEY_STAR: 
      return 10;
    case Canvas.KEY_POUND: 
      return 11;
    }
    return -1;
  }
  
  private void deleteLastChar()
  {
    if (this.text.length() > 0) {
      this.text.deleteCharAt(this.text.length() - 1);
    }
  }
  
  private void enqueue(byte keyType, char keyChar)
  {
    this.keyTypes[this.writePos] = keyType;
    this.keyChars[this.writePos] = keyChar;
    this.writePos++;
    if (this.writePos == this.keyChars.length) {
      this.writePos = 0;
    }
    this.hasKeys = true;
  }
  
  private void advance()
  {
    this.readPos++;
    if (this.readPos == this.keyChars.length) {
      this.readPos = 0;
    }
    // hasKeys is recomputed after every read, so it turns false once the reader catches up with
    // the writer.
    this.hasKeys = (this.readPos != this.writePos);
  }
  
  public final void setTextMode(boolean text, int maxLength)
  {
    this.textMode = text;
    this.maxLength = maxLength;
    // Switching text mode off keeps the buffer, so its contents can still be read after entry
    // ends.
    if (this.textMode) {
      this.text = new StringBuffer();
    }
  }
}
