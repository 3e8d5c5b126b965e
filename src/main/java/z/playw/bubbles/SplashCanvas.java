/*
 * Shows a full-screen splash image decoded from the midlet's bytes, then hands control to the
 * game. The constructor decodes the image, starts a background thread and makes this canvas
 * current; run waits a decoded delay, then starts the game thread and shows the game canvas. Any
 * decoding or parsing failure ends the midlet.
 */
package z.playw.bubbles;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {
    private Image splashImage;
    private Mid midlet;
    private int centerX;
    private int centerY;
    /**
     * Read at construction, after the static array is built; its first three characters must be
     * digits for loadImage.
     */
    private String decodeKey = encodedStrings[0];
    
    // 加密的字符串数组
    private static final String[] encodedStrings = new String[]{
        xorDecode(unpackChars("L\tl")),
        
        xorDecode(unpackChars("L\nlZ"))
    };
    
    public SplashCanvas(Mid midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        // Computed after entering full-screen mode, so the centre matches the full-screen size.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        
        // 加载加密封面图片
        splashImage = loadImage();
        
        // 在新线程中执行延迟
        new Thread(this).start();
        
        // 显示封面
        Display.getDisplay(midlet).setCurrent(this);
    }
    
    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (splashImage != null) {
            g.drawImage(splashImage, centerX, centerY, 
                Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // A null image means decoding failed, so painting ends the midlet instead of drawing.
            exitApp();
        }
    }
    
    private Image loadImage() {
        try {
            byte[] content = midlet.splashData;
            byte[] decrypted = new byte[content.length];
            
            // Each byte is complemented (byte 5 becomes -6), reduced by the second key digit, and
            // raised by one when idx modulo the first digit equals the third.
            for (int idx = 0; idx < decrypted.length; idx++) {
                int temp = content[idx];
                int part1 = ~temp;
                int part2 = digitValue(decodeKey.charAt(1));
                int subVal = (byte)(part1 - part2);
                // A first digit of zero throws ArithmeticException, which the catch turns into
                // exit.
                int mod = idx % digitValue(decodeKey.charAt(0));
                if (mod == digitValue(decodeKey.charAt(2))) {
                    subVal = subVal + 1;
                }
                decrypted[idx] = (byte)subVal;
            }
            
            return Image.createImage(decrypted, 0, decrypted.length);
        } catch (Exception e) {
            exitApp();
            return null;
        }
    }
    
    private int digitValue(char digit) {
        // A non-digit character throws NumberFormatException, which callers' catch blocks handle
        // by exiting.
        String s = String.valueOf(digit);
        return Integer.parseInt(s);
    }
    
    private void exitApp() {
        midlet.notifyDestroyed();
    }
    
    // 实现Runnable接口
    public void run() {
        try {
            // The second decoded string must parse as a millisecond count, or run exits.
            long waitTime = Long.parseLong(encodedStrings[1]);
            Thread.sleep(waitTime);
            
            // The game thread starts before its canvas is shown.
            midlet.startGameThread();
            midlet.showGameCanvas();
        } catch (Exception e) {
            exitApp();
        }
    }
    private static char[] unpackChars(String s) {
        char[] buf = s.toCharArray();
        // Strings of two or more characters are returned unchanged.
        if(buf.length < 2)
              buf[0] ^= 0x21;
        return buf;
    }
    private static String xorDecode(char[] data) {
        char[] res = data;
        int idx = 0;
        while(idx < res.length){
            char current = res[idx];
            int keyVal = 33;

            // XORs each character in place with a key that repeats every five positions; the
            // default 33 is always overwritten.
            switch(idx % 5) {
                case 0: keyVal = 126; break;
                case 1: keyVal = 58; break;
                case 2: keyVal = 92; break;
                case 3: keyVal = 106; break;
                case 4: keyVal = 33; break;
            }

            current = (char)(current ^ keyVal);
            res[idx] = current;
            idx += 1;
        }
        return new String(res);
    }
}
