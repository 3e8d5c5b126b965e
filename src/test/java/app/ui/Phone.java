package app.ui;

import org.microemu.app.Headless;

import z.playw.bubbles.Mid;

// Starts the real MIDlet in-process in MicroEmulator's headless host and drives it with keys.
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    // a JAD of the given properties, for --propertiesjad
    static String jad(String properties) {
        try {
            java.io.File file = java.io.File.createTempFile("bubbles", ".jad");
            file.deleteOnExit();
            java.nio.file.Files.write(file.toPath(), ("MIDlet-1: Bubbles, , z.playw.bubbles.Mid\nMIDlet-Version: 1.0.0\n" + properties).getBytes("UTF-8"));
            return file.getPath();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    // ends the MIDlet through the main menu's Exit, then calls className.method() in a class space of its
    // own, as a new start of the phone would find the classes, and returns what it returns
    static Object restart(String className, String method) {
        choose(5);
        press(FIRE);
        waitFor("the MIDlet to end", () -> !GameCanvas.running, 5000);
        try {
            // Surefire puts the test class path in its own property; java.class.path is the
            // fallback.
            String[] path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(java.io.File.pathSeparator);
            java.net.URL[] urls = new java.net.URL[path.length];
            for (int i = 0; i < path.length; i++) {
                urls[i] = new java.io.File(path[i]).toURI().toURL();
            }
            // The platform loader is the parent rather than this loader, so the app's classes and
            // their statics load anew instead of being shared with the ended MIDlet.
            ClassLoader fresh = new java.net.URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
            return fresh.loadClass(className).getMethod(method).invoke(null);
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static void start(String... jadArguments) {
        // Each start replaces the keypad. A changed keypad is how a new start is told apart from a
        // main menu left up by an earlier one.
        MultiTapKeypad before = GameCanvas.keypad;
        // The array holds the four fixed options, then the JAD options, then the MIDlet class
        // last, which makes 5 slots plus the JAD options.
        String[] args = new String[5 + jadArguments.length];
        String[] fixed = {"--usesystemclassloader", "--resizableDevice", "176", "208"};
        System.arraycopy(fixed, 0, args, 0, 4);
        System.arraycopy(jadArguments, 0, args, 4, jadArguments.length);
        args[args.length - 1] = "z.playw.bubbles.Mid";
        Headless.main(args);
        waitFor("the main menu", () -> GameCanvas.keypad != before && GameCanvas.mode == 1 && !GameCanvas.loading
                && GameCanvas.menuEntries != null && Mid.gameCanvas.overlay == null, 20000);
        pause(200);
    }

    // from the main menu into the play of the saved level
    static void play() {
        choose(1);
        waitFor("the intro banner", () -> GameCanvas.state == 6 && BubbleGame.introReady, 10000);
        press(FIRE);
        waitFor("the chain rolled in", () -> GameCanvas.state == 2, 10000);
    }

    // from a level in play or in its intro back to the main menu
    static void quit() {
        waitFor("the intro to end", () -> GameCanvas.state != 6 || BubbleGame.introReady, 10000);
        if (GameCanvas.state == 6) {
            press(FIRE);
        }
        waitFor("the play", () -> GameCanvas.state == 2, 10000);
        press(RIGHT_SOFT);
        choose(8);
    }

    static void press(int keyCode) {
        Mid.gameCanvas.keyPressed(keyCode);
        Mid.gameCanvas.keyReleased(keyCode);
        // This gives the game thread time to act on the key before the next one.
        pause(120);
    }

    // picks the menu entry that shows texts[id]
    static void choose(int id) {
        int index = -1;
        for (int i = 0; i < GameCanvas.menuEntries.length; i++) {
            if (GameCanvas.menuEntries[i].action == id) {
                // If several entries match, the last one wins.
                index = i;
            }
        }
        if (index < 0) {
            throw new AssertionError("no menu entry " + id);
        }
        // At most one DOWN per entry. If the index is never reached, FIRE takes whatever is
        // selected.
        for (int i = 0; i < GameCanvas.menuEntries.length && GameCanvas.selectedIndex != index; i++) {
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

    // until a TextEntryView of the given mode is up
    static void waitForView(int mode) {
        waitFor("view " + mode, () -> Mid.gameCanvas.overlay != null && Mid.gameCanvas.overlay.mode == mode, 5000);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
