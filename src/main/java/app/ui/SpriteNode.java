package app.ui;

import javax.microedition.lcdui.Graphics;

public final class SpriteNode
{
  public static int activeCount = 0;
  public static int allCount = 0;
  public int posX;
  public int posY;
  public int frame;
  public int pathIndex;
  public int state;
  public int initialState;
  public int imageIndex;
  public long expireTime;
  public long startTime;
  public SpriteNode prev;
  public SpriteNode next;
  
  public SpriteNode(int stateCode, int xPos, int trackPos, int yPos, int frameIdx, int imageIdx)
  {
    init(stateCode, xPos, trackPos, yPos, frameIdx, imageIdx);
  }
  
  public final void init(int stateCode, int xPos, int trackPos, int yPos, int frameIdx, int imageIdx)
  {
    this.state = stateCode;
    this.initialState = stateCode;
    this.posX = xPos;
    this.pathIndex = trackPos;
    this.posY = yPos;
    this.frame = frameIdx;
    this.imageIndex = imageIdx;
    if (this.state != 6)
    {
      allCount += 1;
      if (this.state != 1) {
        activeCount += 1;
      }
    }
  }
  
  public final void updatePosition()
  {
    if (this.pathIndex >= BubbleGame.trackLength - 1)
    {
      this.posY = BubbleGame.pathCoords[(BubbleGame.pathCoords.length - 2)];
      this.frame = BubbleGame.pathCoords[(BubbleGame.pathCoords.length - 1)];
    }
    else
    {
      // 11 steps between two path points, interpolated in 1/1024 units
      int seg = this.pathIndex / 11 << 1;
      int t = (this.pathIndex % 11 << 10) / 11;
      this.posY = BubbleGame.interpolate(BubbleGame.pathCoords[seg], BubbleGame.pathCoords[(seg + 2)], 0L, 1024L, t);
      this.frame = BubbleGame.interpolate(BubbleGame.pathCoords[(seg + 1)], BubbleGame.pathCoords[(seg + 3)], 0L, 1024L, t);
    }
  }
  
  public final void draw(Graphics g, boolean animate)
  {
    if ((this.state != 1) && (animate)) {
      updatePosition();
    }
    long age = GameCanvas.nowMillis - this.startTime;
    switch (this.state)
    {
    case 5: 
      byte explosionFrame = 6;
      if ((this.posX >= 0) && (this.posX < GameCanvas.explosionFrameCount - 1)) {
        explosionFrame = (byte)this.posX;
      }
      GameCanvas.explosionSprites.currentFrame = explosionFrame;
      GameCanvas.explosionSprites.drawFrame(g, 0, age, this.posY, this.frame, (byte)0, false);
      break;
    default: 
      drawFrame(g, this.posY, this.frame, this.posX);
      if (this.imageIndex != -1) {
        GameCanvas.bubblesSprites.drawFrame(g, this.imageIndex, GameCanvas.nowMillis, this.posY, this.frame, (byte)0, true);
      }
      break;
    }
  }
  
  public static final void drawFrame(Graphics g, int x, int y, int imageIndex)
  {
    switch (imageIndex)
    {
    case -1: 
      GameCanvas.bomSprites.drawPart(g, 0, x, y, (byte)0);
      
      break;
    case -2: 
      GameCanvas.bomSprites.drawFrame(g, 1, GameCanvas.nowMillis, x, y, (byte)0, true);
      
      break;
    case -3: 
      GameCanvas.bomSprites.drawFrame(g, 2, GameCanvas.nowMillis, x, y, (byte)0, true);
      
      break;
    default: 
      g.drawImage(GameCanvas.frameImages[imageIndex], x, y, 3);
    }
  }
  
  public final void unlink()
  {
    if (this.state == 6) {
      return;
    }
    if ((this.prev != null) && (this.prev.state != 6)) {
      this.prev.next = this.next;
    }
    if ((this.next != null) && (this.next.state != 6)) {
      this.next.prev = this.prev;
    }
    if (BubbleGame.headBubble == this) {
      BubbleGame.headBubble = (((this.next != null) && (this.next.state != 6)) ? this.next : (this.prev != null) && (this.prev.state != 6) ? this.prev : null);
    }
    allCount -= 1;
    
    this.next = null;
    this.prev = null;
    
    this.state = 6;
  }
  
  public final void updateState()
  {
    if ((this.state == this.initialState) && (this.expireTime > GameCanvas.nowMillis)) {
      return;
    }
    switch (this.state)
    {
    case 5: 
      if (this.expireTime <= GameCanvas.nowMillis)
      {
        this.initialState = 6;
        unlink();
      }
      break;
    }
    if ((this.state == 5) && (this.initialState != 6)) {
      return;
    }
    this.state = this.initialState;
    switch (this.state)
    {
    case 5: 
      this.expireTime = (GameCanvas.nowMillis + GameCanvas.explosionSprites.sequenceDurations[0] * 10);
      this.startTime = GameCanvas.nowMillis;
      break;
    case 6: 
      unlink();
      break;
    }
  }
}
