package app.ui;

import org.microemu.app.Headless;

import z.playw.bubbles.Mid;

// Starts the real MIDlet in-process in MicroEmulator's headless host and drives it with keys.
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    static void start(String... jadArguments) {
        String[] args = new String[5 + jadArguments.length];
        String[] fixed = {"--usesystemclassloader", "--resizableDevice", "176", "208"};
        System.arraycopy(fixed, 0, args, 0, 4);
        System.arraycopy(jadArguments, 0, args, 4, jadArguments.length);
        args[args.length - 1] = "z.playw.bubbles.Mid";
        Headless.main(args);
        waitFor("the main menu", () -> Mid.gameCanvas != null && GameCanvas.mode == 1 && !GameCanvas.loading
                && GameCanvas.menuEntries != null && Mid.gameCanvas.overlay == null, 20000);
    }

    static void press(int keyCode) {
        Mid.gameCanvas.keyPressed(keyCode);
        Mid.gameCanvas.keyReleased(keyCode);
        pause(120);
    }

    // picks the menu entry that shows texts[id]
    static void choose(int id) {
        int index = -1;
        for (int i = 0; i < GameCanvas.menuEntries.length; i++) {
            if (GameCanvas.menuEntries[i].action == id) {
                index = i;
            }
        }
        if (index < 0) {
            throw new AssertionError("no menu entry " + id);
        }
        while (GameCanvas.selectedIndex != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
