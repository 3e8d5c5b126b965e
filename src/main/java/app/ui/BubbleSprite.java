/*
 * Keeps one bubble on the track and links it into a doubly linked chain that starts at
 * BubbleGame.headBubble. Its position comes from pathPos along BubbleGame.pathPoints. update moves
 * state towards nextState: state 5 is an explosion held until moveUntil, and state 6 marks a
 * sprite taken out of the chain. The two static counters are shared by all sprites; reset raises
 * them and remove lowers activeCount.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class BubbleSprite
{
  /**
   * Raised by each reset into a state other than 1 or 6; drawStatus shows it against bubbleLimit
   * for goal type 2.
   */
  public static int spawnedCount = 0;
  public static int activeCount = 0;
  public int color;
  public int x;
  public int y;
  public int pathPos;
  public int state;
  public int nextState;
  public int powerUp;
  public long moveUntil;
  public long startTime;
  public BubbleSprite prev;
  public BubbleSprite next;
  
  public BubbleSprite(int state, int color, int pathPos, int x, int y, int powerUp)
  {
    reset(state, color, pathPos, x, y, powerUp);
  }
  
  /**
   * Counts the sprite as active unless it starts in state 6, and as spawned unless it also starts
   * in state 1.
   */
  public final void reset(int state, int color, int pathPos, int x, int y, int powerUp)
  {
    this.state = state;
    this.nextState = state;
    this.color = color;
    this.pathPos = pathPos;
    this.x = x;
    this.y = y;
    this.powerUp = powerUp;
    if (this.state != 6)
    {
      activeCount += 1;
      if (this.state != 1) {
        spawnedCount += 1;
      }
    }
  }
  
  public final void updatePosition()
  {
    if (this.pathPos >= BubbleGame.pathLength - 1)
    {
      this.x = BubbleGame.pathPoints[(BubbleGame.pathPoints.length - 2)];
      this.y = BubbleGame.pathPoints[(BubbleGame.pathPoints.length - 1)];
    }
    else
    {
      // 11 steps between two path points, interpolated in 1/1024 units
      int seg = this.pathPos / 11 << 1;
      // Example: pathPos 25 gives seg (25/11)<<1 = 4, the x of the third point, and t = (3<<10)/11
      // = 279, about a quarter of the way to the next point.
      int t = (this.pathPos % 11 << 10) / 11;
      this.x = BubbleGame.interpolate(BubbleGame.pathPoints[seg], BubbleGame.pathPoints[(seg + 2)], 0L, 1024L, t);
      this.y = BubbleGame.interpolate(BubbleGame.pathPoints[(seg + 1)], BubbleGame.pathPoints[(seg + 3)], 0L, 1024L, t);
    }
  }
  
  public final void draw(Graphics g, boolean animate)
  {
    if ((this.state != 1) && (animate)) {
      updatePosition();
    }
    long age = GameCanvas.now - this.startTime;
    switch (this.state)
    {
    case 5: 
      byte explosionFrame = 6;
      // Explosion colours outside 0 to explosionFrameCount-2 fall back to frame 6, and the age
      // since startTime drives the animation.
      if ((this.color >= 0) && (this.color < GameCanvas.explosionFrameCount - 1)) {
        explosionFrame = (byte)this.color;
      }
      GameCanvas.explosionSprites.currentFrame = explosionFrame;
      GameCanvas.explosionSprites.drawFrame(g, 0, age, this.x, this.y, (byte)0, false);
      break;
    default: 
      drawFrame(g, this.x, this.y, this.color);
      if (this.powerUp != -1) {
        GameCanvas.bubblesSprites.drawFrame(g, this.powerUp, GameCanvas.now, this.x, this.y, (byte)0, true);
      }
      break;
    }
  }
  
  public static final void drawFrame(Graphics g, int x, int y, int color)
  {
    // Negative colours are drawn from bomSprites: -1 is a still part, and -2 and -3 are animated
    // frames. Any other value must index frameImages.
    switch (color)
    {
    case -1: 
      GameCanvas.bomSprites.drawPart(g, 0, x, y, (byte)0);
      
      break;
    case -2: 
      GameCanvas.bomSprites.drawFrame(g, 1, GameCanvas.now, x, y, (byte)0, true);
      
      break;
    case -3: 
      GameCanvas.bomSprites.drawFrame(g, 2, GameCanvas.now, x, y, (byte)0, true);
      
      break;
    default: 
      g.drawImage(GameCanvas.frameImages[color], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
  }
  
  public final void remove()
  {
    // A second call does nothing, so activeCount drops only once per sprite. Neighbours already in
    // state 6 are not relinked, and the head moves to the next live neighbour, else the previous
    // one, else null.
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
    activeCount -= 1;
    
    this.next = null;
    this.prev = null;
    
    this.state = 6;
  }
  
  public final void update()
  {
    if ((this.state == this.nextState) && (this.moveUntil > GameCanvas.now)) {
      return;
    }
    switch (this.state)
    {
    case 5: 
      if (this.moveUntil <= GameCanvas.now)
      {
        this.nextState = 6;
        remove();
      }
      break;
    }
    // An exploding sprite holds state 5 until its timer ends or nextState is 6; entering state 5
    // starts a timer of the first sequence timing times ten.
    if ((this.state == 5) && (this.nextState != 6)) {
      return;
    }
    this.state = this.nextState;
    switch (this.state)
    {
    case 5: 
      this.moveUntil = (GameCanvas.now + GameCanvas.explosionSprites.sequenceTiming[0] * 10);
      this.startTime = GameCanvas.now;
      break;
    case 6: 
      remove();
      break;
    }
  }
}
