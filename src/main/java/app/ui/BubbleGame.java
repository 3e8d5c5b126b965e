package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import z.playw.bubbles.Mid;

public final class BubbleGame
{
    public static int level;
    public static int lives;
    public static int pathLength;
    public static int[] pathPoints;
    public static boolean loadNextLevel;
    public static boolean comboActive;
    public static BubbleSprite headBubble;
    public Vector bubbles = new Vector();
    public static long bombFlashUntil;
    public static long effectUntil;
    public static long stateStartTime;
    public static boolean introReady;
    public static boolean introDone;
    public static int bannerOffset;
    public static int bannerY;
    public long lastSpawnTime;
    public long powerUpUntil;
    public long[] bonusSpotTimes;
    public static long targetScore;
    public static boolean paused;
    public static int backgroundIndex;
    public static int timeLimit;
    public static long timerStart;
    public static int goalType;
    public int keyState;
    public int chainSpeed;
    public int pushOffset;
    public int chainProgress;
    public int chainStep;
    public int maxBubbles;
    public int colorMask;
    public int shotColor;
    public int nextColor;
    public int shotX;
    public int shotY;
    public int shotSpeedX;
    public int shotSpeedY;
    public int shotGravity;
    public int pathPointCount;
    public int spawnLimit;
    public int bonusScore;
    public int bubbleLimit;
    public int activePowerUp;
    public int messageX;
    public int messageY;
    public int messageStep;
    public int multiplierX;
    public int multiplierY;
    public int multiplierStep;
    public int multiplier;
    public static int goalColor;
    public static int goalCount;
    public static int goalProgress;
    public int frontPos;
    public int bombColor;
    public int bombFlashColor;
    public int bonusSpotCount;
    public int[] bonusSpots;
    public int[] sweepPositions = new int[5];
    public int messageWidth;
    public static int score;
    public int[] scoreTextX = new int[5];
    public int[] scoreTextY = new int[5];
    public int[] scoreTextStep = new int[5];
    public StringBuffer[] scoreTexts = new StringBuffer[5];
    public StringBuffer multiplierText = new StringBuffer();
    public String message;
    public int[][][] particles = new int[3][100][5];
    public int[] particleTypes = new int[3];
    public static long pauseTime;
    public static BubbleSprite tailBubble;

    static {
        int[] sineTable = {0, 17, 34, 53, 70, 89, 106, 123, 142, 159, 177, 194, 211, 229, 246, 264, 281, 299, 316, 332, 350,
                366, 382, 399, 415, 432, 448, 463, 480, 495, 510, 527, 541, 557, 572, 586, 601, 615, 629, 644, 657, 671,
                685, 697, 710, 723, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 894, 903,
                912, 919, 927, 934, 942, 949, 955, 961, 967, 973, 978, 984, 988, 993, 997, 1001, 1004, 1007, 1010, 1013,
                1015, 1017, 1019, 1020, 1021, 1022, 1022, 1024};
        comboActive = false;
        introReady = false;
        introDone = false;
        bannerOffset = 0;
        bannerY = 208;
        tailBubble = null;
    }

    public BubbleGame() {
        init();
    }

    private void init() {
        startLevel();
        GameCanvas.resetView();
        GameCanvas.nextState = 1;
        BubbleSprite.activeCount = 0;
        BubbleSprite.spawnedCount = 0;
        for (int i = 0; i < 5; i++) {
            scoreTexts[i] = new StringBuffer();
        }
    }

    // Linear interpolation in 10-bit fixed point between from and to.
    public static final int interpolate(int from, int to, long start, long end, long current) {
        if (current >= end) {
            return to;
        }
        return (int) shiftSigned((from << 10) + (to - from) * (((current - start) << 10) / (end - start)), 10);
    }

    // Integer square root.
    public static final int sqrt(long value) {
        long root = 0L;
        long bit = 32768L;
        long shift = 15L;
        do {
            long currentShift = shift;
            shift = currentShift - 1L;
            long trial = (root << 1) + bit << (int) currentShift;
            if (value >= trial) {
                root += bit;
                value -= trial;
            }
        } while ((bit >>= 1) > 0L);
        return (int) root;
    }

    // Remainder by a power of two, keeping the sign of the value.
    private static int wrap(int value, int modulus) {
        if (value < 0) {
            return -(-value & modulus - 1);
        }
        return value & modulus - 1;
    }

    // Right shift that rounds toward zero.
    public static final long shiftSigned(long value, int bits) {
        if (value < 0L) {
            return -(-value >> bits);
        }
        return value >> bits;
    }

    private static long distanceSquared(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    public static final void resetProgress() {
        level = -1;
        lives = 3;
        score = 0;
    }

    public static void loadProgress() {
        try {
            DataInputStream stream = Mid.openRecordStream("gd");
            if (stream != null) {
                level = stream.readInt();
                lives = stream.readInt();
                score = stream.readInt();
                return;
            }
            level = -1;
            lives = 3;
            score = 0;
            saveProgress();
        } catch (Exception e) {
            level = -1;
            lives = 3;
            score = 0;
            saveProgress();
        }
    }

    public static final void saveProgress() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            output.writeInt(level);
            output.writeInt(lives);
            output.writeInt(score);
            Mid.writeRecordStream("gd", stream);
            output.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadLevel(int index) {
        GameCanvas.loading = true;
        GameCanvas.loadSteps = 5;
        GameCanvas.loadStep = 0;
        Mid.gameCanvas.repaintNow();
        GameCanvas.goalText = null;
        spawnLimit = 20;
        bonusScore = 0;
        bubbleLimit = -1;
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(GameCanvas.loadResource(new StringBuffer("level").append(index)
                    .append(".dat").toString()));
            DataInputStream input = new DataInputStream(stream);
            backgroundIndex = input.readByte();
            goalType = input.readByte();
            GameCanvas.levelTitle = new StringBuffer(GameCanvas.texts[41]).append(" ").append(index + 1).toString();
            Mid.gameCanvas.repaintNow();
            switch (goalType) {
                case 0:
                    goalColor = input.readByte();
                    goalCount = input.readInt();
                    GameCanvas.goalText = GameCanvas.formatText(51, goalCount, GameCanvas.texts[60 + goalColor]);
                    GameCanvas.goalIcon = 9;
                    break;
                case 1: {
                    int seconds = input.readInt();
                    timeLimit = seconds * 1024;
                    timerStart = GameCanvas.now;
                    GameCanvas.goalText = GameCanvas.formatText(49, seconds, null);
                    GameCanvas.goalIcon = 11;
                    break;
                }
                case 2:
                    bubbleLimit = input.readInt();
                    if (spawnLimit > bubbleLimit) {
                        spawnLimit = bubbleLimit;
                    }
                    GameCanvas.goalText = GameCanvas.texts[50];
                    GameCanvas.goalIcon = 10;
                    break;
                case 3:
                    bonusScore = input.readInt();
                    GameCanvas.goalText = GameCanvas.formatText(52, bonusScore, null);
                    GameCanvas.goalIcon = 9;
                    break;
                default:
                    break;
            }
            pathPointCount = input.readShort();
            pathPoints = new int[pathPointCount << 1];
            for (int i = 0; i < pathPoints.length; i += 2) {
                pathPoints[i] = input.readShort() * 176 / 176;
                pathPoints[i + 1] = (input.readShort() - 24) * 184 / 184 + 24;
            }
            Mid.gameCanvas.repaintNow();
            bonusSpotCount = input.readShort();
            bonusSpots = new int[bonusSpotCount << 1];
            bonusSpotTimes = new long[bonusSpotCount];
            int spot = 0;
            int offset = 0;
            while (spot < bonusSpotCount) {
                bonusSpots[offset] = input.readShort() * 176 / 176;
                bonusSpots[offset + 1] = input.readShort() * 208 / 208;
                spot++;
                offset += 2;
            }
            input.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        pathLength = (pathPointCount - 1) * 11;
        maxBubbles = pathLength / 14 + 2;
        chainSpeed = (8 + (index >> 3)) * 30;
        GameCanvas.loadStep = GameCanvas.loadSteps;
        Mid.gameCanvas.repaintNow();
        GameCanvas.loading = false;
    }

    private void startLevel() {
        for (int i = 0; i < bubbles.size(); i++) {
            ((BubbleSprite) bubbles.elementAt(i)).remove();
        }
        if (loadNextLevel) {
            RequestTask.addStats(GameCanvas.levelPlayTime, 1, 0, 0);
            GameCanvas.levelPlayTime = 0L;
            GameCanvas.goalText = "";
            GameCanvas.levelTitle = "";
            level++;
            saveProgress();
            loadLevel(level);
            loadNextLevel = false;
            if (bubbles.capacity() < maxBubbles) {
                int missing = maxBubbles - bubbles.size();
                for (int i = 0; i < missing; i++) {
                    BubbleSprite sprite = new BubbleSprite(6, 0, 0, shotX, shotY, -1);
                    bubbles.insertElementAt(sprite, 0);
                }
            }
        }
        for (int i = 0; i < bonusSpotCount; i++) {
            bonusSpotTimes[i] = 0L;
        }
        targetScore = score + bonusScore;
        goalProgress = 0;
        pushOffset = -(chainSpeed << 5);
        chainProgress = 0;
        BubbleSprite.spawnedCount = 0;
        BubbleSprite.activeCount = 0;
        shotGravity = 900;
        resetShot();
        headBubble = null;
        activePowerUp = -1;
        multiplier = 1;
        messageY = 0;
        messageStep = 0;
        multiplierY = 0;
        multiplierStep = 0;
        for (int i = 0; i < scoreTextY.length; i++) {
            scoreTextY[i] = 0;
            scoreTextStep[i] = 0;
        }
        messageWidth = 0;
        for (int i = 0; i < 3; i++) {
            particleTypes[i] = -1;
        }
        GameCanvas.background = null;
        GameCanvas.backgroundName = new StringBuffer("").append(backgroundIndex + 1).append(".png");
        GameCanvas.background = GameCanvas.loadImage(GameCanvas.backgroundName.toString());
        GameCanvas.resetView();
        GameCanvas.state = 6;
        GameCanvas.nextState = 6;
        stateStartTime = GameCanvas.now;
        bannerOffset = 0;
        bannerY = 208;
    }

    private void updateBonusSpots() {
        if (bonusSpotCount > 0 && GameCanvas.random.nextInt() % 1000 >= 999) {
            int spot = Math.abs(GameCanvas.random.nextInt() % bonusSpotCount);
            if (bonusSpotTimes[spot] < GameCanvas.now) {
                bonusSpotTimes[spot] = GameCanvas.now + 30000L;
            }
        }
    }

    private void spawnParticles(int x, int y, int type) {
        for (int slot = 0; slot < particles.length; slot++) {
            if (particleTypes[slot] == -1) {
                int[][] group = particles[slot];
                int life;
                switch (type) {
                    case 0:
                        life = 1000;
                        break;
                    default:
                        life = 500;
                        break;
                }
                for (int i = 0; i < group.length; i++) {
                    group[i][0] = x << 10;
                    group[i][1] = y << 10;
                    group[i][2] = (int) shiftSigned(GameCanvas.random.nextInt() % 1024 * 1000 * 30, 10);
                    group[i][3] = (int) shiftSigned(GameCanvas.random.nextInt() % 1024 * 1000 * 30, 10);
                    group[i][4] = life;
                }
                particleTypes[slot] = type;
                return;
            }
        }
    }

    private void updateParticles() {
        for (int slot = 0; slot < particles.length; slot++) {
            int type = particleTypes[slot];
            if (type != -1) {
                int[][] group = particles[slot];
                boolean finished = true;
                for (int i = 0; i < group.length; i++) {
                    if (group[i][4] > 0) {
                        group[i][4] -= 30;
                        if (group[i][4] > 0) {
                            finished = false;
                            switch (type) {
                                case 0:
                                    break;
                                default:
                                    group[i][0] += group[i][2];
                                    group[i][1] += group[i][3];
                                    break;
                            }
                        }
                    }
                }
                if (finished) {
                    particleTypes[slot] = -1;
                }
            }
        }
    }

    private void resetShot() {
        shotY = 9;
        shotX = 88;
        updateColorMask();
        if (isColorAvailable(nextColor)) {
            shotColor = nextColor;
        } else {
            shotColor = randomColor();
        }
        nextColor = randomColor();
    }

    // Removes the sprite before the path start; at the path end the game is lost unless invincible.
    private static boolean checkPosition(BubbleSprite sprite, int pos) {
        if (pos < 0) {
            sprite.remove();
            return false;
        }
        if (pos >= pathLength) {
            if (!GameCanvas.invincible) {
                GameCanvas.nextState = 4;
                GameCanvas.keypad.flush();
                GameCanvas.playSound(5);
            } else {
                sprite.remove();
            }
            return false;
        }
        return true;
    }

    private static void checkGapClosing(BubbleSprite sprite, BubbleSprite previous) {
        if (sprite.state != 5 && sprite.nextState != 5 && sprite.state != 6 && sprite.nextState != 6) {
            if (previous != null && (previous.color == sprite.color || previous.color == -1 || sprite.color == -1)
                    && (previous.prev == null || previous.prev != null && previous.prev.state != 5 && previous.prev.nextState != 5)) {
                sprite.nextState = 3;
                int lastPos = sprite.pathPos;
                while (true) {
                    sprite = sprite.next;
                    if (sprite == null || sprite.state == 5 || sprite.nextState == 5 || Math.abs(sprite.pathPos - lastPos) > 21) {
                        return;
                    }
                    sprite.nextState = 4;
                    lastPos = sprite.pathPos;
                }
            }
            sprite.nextState = 2;
        }
    }

    private int popBubble(BubbleSprite sprite, boolean collectPowerUp) {
        int powerUp = -1;
        sprite.nextState = 5;
        if (collectPowerUp && sprite.powerUp != -1) {
            switch (powerUp = sprite.powerUp) {
                case 0:
                    activePowerUp = powerUp;
                    powerUpUntil = GameCanvas.now + 10000L;
                    message = GameCanvas.texts[54];
                    messageX = centerText(message, sprite.x, true);
                    messageY = sprite.y;
                    break;
                case 1:
                    message = GameCanvas.texts[55];
                    messageX = centerText(message, sprite.x, true);
                    messageY = sprite.y;
                    if (lives < 9) {
                        lives++;
                    }
                    break;
                case 2:
                    activePowerUp = powerUp;
                    powerUpUntil = GameCanvas.now + 10000L;
                    message = GameCanvas.texts[56];
                    messageX = centerText(message, sprite.x, true);
                    messageY = sprite.y;
                    break;
                case 3:
                    shotColor = -1;
                    break;
                case 4:
                    if (multiplier < 2) {
                        multiplier = 2;
                    }
                    break;
                case 5:
                    if (multiplier < 3) {
                        multiplier = 3;
                    }
                    break;
                case 6:
                    if (multiplier < 4) {
                        multiplier = 4;
                    }
                    break;
                case 7:
                    message = GameCanvas.texts[57];
                    messageX = centerText(message, sprite.x, true);
                    messageY = sprite.y;
                    shotColor = -2;
                    break;
                case 8:
                    message = GameCanvas.texts[58];
                    messageX = centerText(message, sprite.x, true);
                    messageY = sprite.y;
                    shotColor = -3;
                    break;
                default:
                    break;
            }
        }
        if (sprite.color == goalColor) {
            goalProgress++;
        }
        return powerUp;
    }

    // Returns the left edge (clamped) or the center (unclamped) for text drawn around x.
    private int centerText(String text, int x, boolean clamp) {
        if (clamp) {
            short[][] lines = GameCanvas.font.wrapText(text.toCharArray(), 176);
            short width = lines[0][BitmapFont.LINE_WIDTH];
            for (int i = 1; i < lines.length; i++) {
                short lineWidth = lines[i][BitmapFont.LINE_WIDTH];
                if (lineWidth > width) {
                    width = lineWidth;
                }
            }
            messageWidth = width;
            int left = x - (width >> 1);
            if (left < 0) {
                return 0;
            }
            if (width > 175 - left) {
                return 175 - width;
            }
            return left;
        }
        short[][] lines = GameCanvas.font.wrapText(text.toCharArray(), Integer.MAX_VALUE);
        short width = lines[0][BitmapFont.LINE_WIDTH];
        int half = width >> 1;
        if (x - half < 0) {
            return half;
        }
        if (half > 175 - x) {
            return 175 - half;
        }
        return x;
    }

    private int freeScoreSlot() {
        int lowest = scoreTextY[0];
        int slot = 0;
        for (int i = 1; i < 5 && lowest > 0; i++) {
            int y = scoreTextY[i];
            if (y < lowest) {
                lowest = y;
                slot = i;
            }
        }
        return slot;
    }

    private static int chainBonus(int index) {
        if (index < 3) {
            return 1;
        }
        return 1 << index - 2;
    }

    private static void addScore(int points) {
        score += points;
        if (score > 999999) {
            score = 999999;
        }
    }

    private void popGroup(BubbleSprite sprite, boolean fromChain) {
        BubbleSprite forward = sprite;
        BubbleSprite backward = sprite;
        int color = sprite.color;
        int points = 0;
        int count = 0;
        if (!fromChain) {
            multiplier = 1;
        } else {
            comboActive = true;
            multiplier = multiplier + 1;
        }
        while ((forward = forward.next) != null && (forward.color == color || forward.color == -1)) {
            popBubble(forward, true);
            points += chainBonus(count++);
        }
        while ((backward = backward.prev) != null && (backward.color == color || backward.color == -1)) {
            popBubble(backward, true);
            points += chainBonus(count++);
        }
        popBubble(sprite, true);
        int total = (points + chainBonus(count)) * multiplier;
        addScore(total);
        int slot = freeScoreSlot();
        StringBuffer buffer = scoreTexts[slot];
        buffer.delete(0, buffer.length());
        buffer.append(total);
        scoreTextX[slot] = centerText(buffer.toString(), sprite.x, false);
        scoreTextY[slot] = sprite.y;
        if (multiplier > 1) {
            multiplierText.delete(0, multiplierText.length());
            multiplierText.append("x").append(multiplier);
            multiplierX = scoreTextX[slot];
            multiplierY = scoreTextY[slot];
            spawnParticles(multiplierX, multiplierY, 1);
        }
        if (comboActive) {
            GameCanvas.playSound(6);
            comboActive = false;
        }
    }

    private void resolveHit(BubbleSprite sprite, boolean fromChain) {
        switch (sprite.color) {
            case -3: {
                // Color bomb: pops every bubble of the hit color.
                BubbleSprite current = headBubble;
                while (current != null) {
                    if ((current == sprite || current.color == bombColor) && current.state != 5 && current.nextState != 5) {
                        popBubble(current, false);
                    }
                    current = current.next;
                }
                effectUntil = GameCanvas.now + 1000L;
                bombFlashUntil = GameCanvas.now + 750L;
                bombFlashColor = GameCanvas.bubbleColors[bombColor < 0 ? GameCanvas.colorCount - 1 : bombColor][0];
                return;
            }
            case -2: {
                // Explosion: pops every bubble within radius 30.
                BubbleSprite current = headBubble;
                while (current != null) {
                    if (distanceSquared(sprite.x, sprite.y, current.x, current.y) < 900L && current.state != 5 && current.nextState != 5) {
                        popBubble(current, false);
                    }
                    current = current.next;
                }
                effectUntil = GameCanvas.now + 1000L;
                spawnParticles(sprite.x, sprite.y, 0);
                multiplierText.delete(0, multiplierText.length());
                multiplierText.append(GameCanvas.texts[59]);
                multiplierX = centerText(multiplierText.toString(), sprite.x, false);
                multiplierY = sprite.y;
                return;
            }
            case -1: {
                // Wildcard: tries the color of each neighbour.
                BubbleSprite next = sprite.next;
                if (next != null) {
                    sprite.color = next.color;
                    if (tryMatch(sprite, fromChain)) {
                        return;
                    }
                }
                BubbleSprite prev = sprite.prev;
                if (prev != null) {
                    sprite.color = prev.color;
                    if (tryMatch(sprite, fromChain)) {
                        return;
                    }
                }
                sprite.color = -1;
                return;
            }
            default:
                tryMatch(sprite, fromChain);
                return;
        }
    }

    private boolean tryMatch(BubbleSprite sprite, boolean fromChain) {
        int count = 1;
        int color = sprite.color;
        int lastPos = sprite.pathPos;
        BubbleSprite current = sprite;
        while ((current = current.next) != null && (current.color == color || current.color == -1)
                && current.pathPos - lastPos <= 21 && count < 3) {
            count++;
            lastPos = current.pathPos;
        }
        current = sprite;
        lastPos = sprite.pathPos;
        while ((current = current.prev) != null && (current.color == color || current.color == -1)
                && lastPos - current.pathPos <= 21 && count < 3) {
            count++;
            lastPos = current.pathPos;
        }
        if (count >= 3) {
            popGroup(sprite, fromChain);
            return true;
        }
        return false;
    }

    private int findFreeBubble() {
        for (int i = 0; i < bubbles.size(); i++) {
            if (((BubbleSprite) bubbles.elementAt(i)).state == 6) {
                return i;
            }
        }
        return -1;
    }

    private void insertBubble(int color, int pos) {
        if (BubbleSprite.activeCount < maxBubbles) {
            int index = findFreeBubble();
            BubbleSprite sprite;
            if (index == -1) {
                sprite = new BubbleSprite(1, color, pos, shotX, shotY, -1);
                bubbles.insertElementAt(sprite, 0);
            } else {
                sprite = (BubbleSprite) bubbles.elementAt(index);
                sprite.reset(1, color, pos, shotX, shotY, -1);
            }
            BubbleSprite current = headBubble;
            if (current == null) {
                headBubble = sprite;
                return;
            }
            if (current.pathPos >= pos) {
                sprite.next = current;
                current.prev = sprite;
                headBubble = sprite;
                return;
            }
            while (current.next != null && current.next.pathPos < pos) {
                current = current.next;
            }
            sprite.next = current.next;
            if (current.next != null) {
                current.next.prev = sprite;
            }
            sprite.prev = current;
            current.next = sprite;
        }
    }

    private void spawnNext() {
        int color;
        if (headBubble != null && GameCanvas.random.nextInt() % (level + 3) == 0) {
            color = headBubble.color;
        } else {
            int range = GameCanvas.colorCount - 1;
            if (level <= 2) {
                range -= 2;
            } else if (level <= 5) {
                range--;
            }
            color = Math.abs(GameCanvas.random.nextInt() % range);
        }
        spawnBubble(color);
    }

    private void spawnBubble(int color) {
        if (BubbleSprite.activeCount < maxBubbles - 1 && (bubbleLimit == -1 || BubbleSprite.spawnedCount < bubbleLimit)) {
            int powerUp = -1;
            if (Math.abs(GameCanvas.random.nextInt() % 100) <= 5) {
                int roll = Math.abs(GameCanvas.random.nextInt() % 100);
                powerUp = roll < 17 ? 2
                        : roll < 34 ? 0
                        : roll < 40 ? 1 : roll < 53 ? 4 : roll < 60 ? 5 : roll < 65 ? 6 : roll < 80 ? 3 : roll < 82 ? 7 : 8;
            }
            int index = findFreeBubble();
            BubbleSprite sprite;
            if (index == -1) {
                sprite = new BubbleSprite(0, color, 0, 0, 0, powerUp);
                bubbles.insertElementAt(sprite, 0);
            } else {
                sprite = (BubbleSprite) bubbles.elementAt(index);
                sprite.reset(0, color, 0, 0, 0, powerUp);
            }
            if (headBubble != null) {
                headBubble.prev = sprite;
                sprite.next = headBubble;
            }
            headBubble = sprite;
            lastSpawnTime = GameCanvas.now;
        }
    }

    public static void pause() {
        if (GameCanvas.mode == 2 && !paused) {
            pauseTime = GameCanvas.now;
            if (GameCanvas.mode != 1) {
                GameCanvas.mode = 1;
                Mid.gameCanvas.changeScreen(7, 1);
            }
            paused = true;
        }
    }

    public static final void resume() {
        if (paused) {
            paused = false;
            GameCanvas.now = pauseTime;
            GameCanvas.mode = 2;
            GameCanvas.state = 2;
            GameCanvas.nextState = 2;
        }
    }

    public final void handleInput() {
        int handled = 0;
        while (GameCanvas.keypad.hasKeys) {
            if (++handled > 3) {
                GameCanvas.keypad.flush();
                break;
            }
            char key = GameCanvas.keypad.readKey();
            switch (GameCanvas.keypad.keyType) {
                case 0:
                    if (GameCanvas.state == 3) {
                        if (key != '\u0002' && key != '5') {
                            continue;
                        }
                        while (headBubble != null) {
                            headBubble.remove();
                        }
                        for (int pos = sweepPositions[sweepPositions.length - 1]; pos < pathLength; pos++) {
                            if (pos >= frontPos + 28) {
                                frontPos = pos;
                                addScore(10);
                            }
                        }
                        byte next;
                        if (level >= 39) {
                            next = 5;
                        } else if (level != 9 && level != 19 && level != 29) {
                            loadNextLevel = true;
                            next = 1;
                        } else {
                            loadNextLevel = true;
                            next = 7;
                        }
                        GameCanvas.nextState = next;
                        continue;
                    }
                    if (GameCanvas.state == 4) {
                        if (key != '\u0002' && key != '5') {
                            continue;
                        }
                        while (headBubble != null) {
                            headBubble.remove();
                        }
                        continue;
                    }
                    if (GameCanvas.state == 6) {
                        if (key != '\u0002' && key != '5' || !introReady) {
                            continue;
                        }
                        GameCanvas.nextState = 1;
                        GameCanvas.state = 1;
                        introReady = false;
                        introDone = true;
                        continue;
                    }
                    if (GameCanvas.state == 5) {
                        if (key != '\u0002' && key != '5') {
                            continue;
                        }
                        GameCanvas.finishGame();
                        Mid.gameCanvas.prepareGame();
                        level = -1;
                        loadNextLevel = true;
                        startLevel();
                        continue;
                    }
                    if (GameCanvas.state == 7) {
                        if (key != '\u0002' && key != '5') {
                            continue;
                        }
                        GameCanvas.finishChapter();
                        Mid.gameCanvas.prepareGame();
                        loadNextLevel = true;
                        startLevel();
                        continue;
                    }
                    switch (key) {
                        case '\u0001':
                            keyState &= ~1;
                            keyState &= ~2;
                            keyState &= ~4;
                            keyState &= ~8;
                            keyState &= ~0x10;
                            keyState &= ~0x20;
                            keyState &= ~0x400;
                            keyState &= ~0x800;
                            pause();
                            continue;
                        case '\u0002':
                        case '5':
                            keyState |= 0x10;
                            continue;
                        case '\u0003':
                        case '4':
                            keyState |= 8;
                            keyState &= ~2;
                            continue;
                        case '\u0004':
                        case '6':
                            keyState |= 2;
                            keyState &= ~8;
                            continue;
                        case '\u0005':
                        case '2':
                            keyState |= 1;
                            keyState &= ~4;
                            continue;
                        case '\u0006':
                        case '8':
                            keyState |= 4;
                            keyState &= ~1;
                            continue;
                        case '#':
                            keyState |= 0x400;
                            if (Mid.debugMode) {
                                shotColor = randomColor();
                                nextColor = randomColor();
                            }
                            continue;
                        case '*':
                            keyState |= 0x800;
                            if (Mid.debugMode) {
                                GameCanvas.invincible = true;
                            }
                            continue;
                        case '0':
                            keyState |= 0x20;
                            continue;
                        case '1':
                            keyState |= 1;
                            keyState |= 8;
                            keyState &= ~4;
                            keyState &= ~2;
                            if (Mid.debugMode) {
                                chainSpeed--;
                            }
                            continue;
                        case '3':
                            keyState |= 1;
                            keyState |= 2;
                            keyState &= ~4;
                            keyState &= ~8;
                            if (Mid.debugMode) {
                                chainSpeed++;
                            }
                            continue;
                        case '7':
                            keyState |= 4;
                            keyState |= 8;
                            keyState &= ~1;
                            keyState &= ~2;
                            if (Mid.debugMode) {
                                GameCanvas.nextState = 3;
                            }
                            continue;
                        case '9':
                            keyState |= 4;
                            keyState |= 2;
                            keyState &= ~1;
                            keyState &= ~8;
                            if (Mid.debugMode) {
                                GameCanvas.nextState = 4;
                                GameCanvas.playSound(5);
                            }
                            continue;
                        default:
                            continue;
                    }
                case 1:
                    switch (key) {
                        case '\u0002':
                        case '5':
                            keyState &= ~0x10;
                            break;
                        case '\u0003':
                        case '4':
                            keyState &= ~8;
                            break;
                        case '\u0004':
                        case '6':
                            keyState &= ~2;
                            break;
                        case '\u0005':
                        case '2':
                            keyState &= ~1;
                            break;
                        case '\u0006':
                        case '8':
                            keyState &= ~4;
                            break;
                        case '#':
                            keyState &= ~0x400;
                            break;
                        case '*':
                            keyState &= ~0x800;
                            break;
                        case '0':
                            keyState &= ~0x20;
                            break;
                        case '1':
                            keyState &= ~1;
                            keyState &= ~8;
                            break;
                        case '3':
                            keyState &= ~1;
                            keyState &= ~2;
                            break;
                        case '7':
                            keyState &= ~4;
                            keyState &= ~8;
                            break;
                        case '9':
                            keyState &= ~4;
                            keyState &= ~2;
                            break;
                        default:
                            continue;
                    }
                    continue;
                default:
                    continue;
            }
        }
        for (int bit = 1; bit <= 2048; bit <<= 1) {
            if ((keyState & bit) != 0) {
                switch (bit) {
                    case 2:
                        shotSpeedX = 6000;
                        break;
                    case 4:
                        shotSpeedY = 9000;
                        break;
                    case 8:
                        shotSpeedX = -6000;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void updateColorMask() {
        colorMask = 0;
        BubbleSprite current = headBubble;
        while (current != null && colorMask != 63) {
            colorMask |= 1 << current.color;
            current = current.next;
        }
    }

    private boolean isColorAvailable(int color) {
        return color == -3 || color == -2 || color == -1 || (1 << color & colorMask) != 0;
    }

    private int randomColor() {
        int range = GameCanvas.colorCount - 1;
        if (level <= 2) {
            range -= 2;
        } else if (level <= 5) {
            range--;
        }
        int attempts = 0;
        int color;
        do {
            color = Math.abs(GameCanvas.random.nextInt() % range);
            attempts++;
        } while (!isColorAvailable(color) && attempts < 10);
        return color;
    }

    private void checkShotCollision() {
        long nearest = Long.MAX_VALUE;
        BubbleSprite hit = null;
        BubbleSprite current = headBubble;
        while (current != null) {
            if (current.state != 5 && current.nextState != 5) {
                long distance = distanceSquared(shotX, shotY, current.x, current.y);
                if (distance < 196L && nearest > distance) {
                    hit = current;
                    nearest = distance;
                }
            }
            current = current.next;
        }
        if (hit != null) {
            bombColor = hit.color;
            int ahead = hit.pathPos + 7;
            int behind = hit.pathPos - 7;
            if (ahead < pathLength) {
                if (behind > 0) {
                    // Insert on the side of the hit bubble closer to the shot.
                    int aheadFraction = (ahead % 11 << 10) / 11;
                    int aheadIndex = ahead / 11 << 1;
                    int aheadX = interpolate(pathPoints[aheadIndex], pathPoints[aheadIndex + 2], 0L, 1024L, aheadFraction);
                    int aheadY = interpolate(pathPoints[aheadIndex + 1], pathPoints[aheadIndex + 3], 0L, 1024L, aheadFraction);
                    int behindFraction = (behind % 11 << 10) / 11;
                    int behindIndex = behind / 11 << 1;
                    int behindX = interpolate(pathPoints[behindIndex], pathPoints[behindIndex + 2], 0L, 1024L, behindFraction);
                    int behindY = interpolate(pathPoints[behindIndex + 1], pathPoints[behindIndex + 3], 0L, 1024L, behindFraction);
                    if (distanceSquared(shotX, shotY, aheadX, aheadY) > distanceSquared(shotX, shotY, behindX, behindY)) {
                        ahead = behind;
                    }
                }
            } else {
                ahead = behind;
            }
            insertBubble(shotColor, ahead);
            resetShot();
        }
        for (int i = 0; i < bonusSpotCount; i++) {
            if (bonusSpotTimes[i] >= GameCanvas.now) {
                int index = i << 1;
                if (distanceSquared(shotX, shotY, bonusSpots[index], bonusSpots[index + 1]) < 144L) {
                    bonusSpotTimes[i] = 0L;
                    addScore(25);
                    int slot = freeScoreSlot();
                    StringBuffer buffer = scoreTexts[slot];
                    buffer.delete(0, buffer.length());
                    buffer.append("25");
                    scoreTextX[slot] = centerText(buffer.toString(), bonusSpots[index], false);
                    scoreTextY[slot] = bonusSpots[index + 1];
                    spawnParticles(bonusSpots[index], bonusSpots[index + 1], 1);
                }
            }
        }
    }

    private void updateShot() {
        int stepX = (int) shiftSigned(shotSpeedX, 10);
        int stepY = (int) shiftSigned(shotSpeedY, 10);
        shotSpeedY += shotGravity;
        if (stepX != 0) {
            shotSpeedX %= 1024;
            shotX += stepX;
            if (shotX < 7) {
                shotX = 7;
                shotSpeedX = 0;
            } else if (shotX >= 168) {
                shotX = 168;
                shotSpeedX = 0;
            }
        }
        if (stepY != 0) {
            shotSpeedY = wrap(shotSpeedY, 1024);
            shotY += stepY;
            if (shotY >= 207) {
                resetShot();
            }
        }
        checkShotCollision();
    }

    // Moves a freshly inserted bubble toward its slot on the path and pushes its neighbours aside.
    private int moveInserted(BubbleSprite sprite, int basePos) {
        int x = sprite.x;
        int y = sprite.y;
        int pos = basePos + 14;
        BubbleSprite prev = sprite.prev;
        if (checkPosition(sprite, pos)) {
            int fraction = (pos % 11 << 10) / 11;
            int index = pos / 11 << 1;
            int targetX = interpolate(pathPoints[index], pathPoints[index + 2], 0L, 1024L, fraction);
            int targetY = interpolate(pathPoints[index + 1], pathPoints[index + 3], 0L, 1024L, fraction);
            int dx = targetX - x;
            int dy = targetY - y;
            sprite.pathPos = pos;
            if (sprite.moveUntil > lastSpawnTime && (Math.abs(dx) > 7 || Math.abs(dy) > 7)) {
                if (dx > 3) {
                    dx = 3;
                } else if (dx < -3) {
                    dx = -3;
                }
                if (dy > 3) {
                    dy = 3;
                } else if (dy < -3) {
                    dy = -3;
                }
                sprite.x += dx;
                sprite.y += dy;
                if (prev != null && Math.abs(pos - prev.pathPos) <= 21) {
                    prev.updatePosition();
                    int offsetX = sprite.x - prev.x;
                    int offsetY = sprite.y - prev.y;
                    long distance = distanceSquared(sprite.x, sprite.y, prev.x, prev.y);
                    int pushedX = 0;
                    int pushedY = 0;
                    if (distance < 196L) {
                        int length = sqrt(offsetX * offsetX + offsetY * offsetY);
                        if (length == 0) {
                            length = 1;
                        }
                        pushedX = prev.x + offsetX * 14 / length;
                        pushedY = prev.y + offsetY * 14 / length;
                        offsetX = pushedX - prev.x;
                        offsetY = pushedY - prev.y;
                    }
                    int segmentX = pathPoints[index + 2] - pathPoints[index];
                    int segmentY = pathPoints[index + 3] - pathPoints[index + 1];
                    int projection = (offsetX * segmentX + offsetY * segmentY) / sqrt(segmentX * segmentX + segmentY * segmentY);
                    if (distance < 196L && projection > 0) {
                        sprite.x = pushedX;
                        sprite.y = pushedY;
                        sprite.pathPos = basePos + projection;
                    }
                }
                BubbleSprite next = sprite.next;
                if (next != null) {
                    next.updatePosition();
                    if (distanceSquared(sprite.x, sprite.y, next.x, next.y) < 196L) {
                        if (next.pathPos < sprite.pathPos) {
                            next.pathPos = sprite.pathPos - 1;
                        }
                        do {
                            next.pathPos++;
                            if (next.pathPos >= pathLength) {
                                break;
                            }
                            next.updatePosition();
                        } while (distanceSquared(sprite.x, sprite.y, next.x, next.y) < 196L);
                        next.pathPos--;
                        return next.pathPos - 14;
                    }
                }
            } else {
                if (prev != null && Math.abs(pos - prev.pathPos) <= 21) {
                    sprite.nextState = 0;
                } else {
                    sprite.nextState = 2;
                }
                resolveHit(sprite, false);
            }
            return sprite.pathPos;
        }
        return pos;
    }

    private void updateChain() {
        BubbleSprite current = headBubble;
        if (current != null) {
            if (current.pathPos >= 14) {
                spawnNext();
                current = headBubble;
            }
            int push = (int) shiftSigned(chainProgress + pushOffset, 10);
            if (activePowerUp == 2) {
                chainProgress = chainProgress - chainSpeed;
            } else if (activePowerUp != 0) {
                chainProgress = chainProgress + chainSpeed;
            }
            chainStep = (int) shiftSigned(chainProgress, 10);
            if (chainStep != 0) {
                chainProgress = wrap(chainProgress, 1024);
                current.pathPos += chainStep;
                if (current.state == 1) {
                    current.moveUntil = GameCanvas.now + 120L;
                    moveInserted(current, current.pathPos - 14);
                }
                while (!checkPosition(current, current.pathPos)) {
                    if ((current = headBubble) == null) {
                        spawnNext();
                        updateShot();
                        return;
                    }
                    current.pathPos += chainStep;
                }
            }
            frontPos = current.pathPos;
            int lastPos = current.pathPos;
            while ((current = current.next) != null) {
                int pos = current.pathPos;
                if (current.pathPos > frontPos) {
                    frontPos = current.pathPos;
                }
                if (Math.abs(pos - lastPos) > 21) {
                    int newPos;
                    switch (current.state) {
                        case 0:
                        case 2:
                            checkGapClosing(current, current.prev);
                            newPos = current.pathPos;
                            break;
                        case 1: {
                            int base = lastPos;
                            BubbleSprite next = current.next;
                            if (next != null) {
                                base = next.pathPos - 28;
                            }
                            current.moveUntil = GameCanvas.now + 120L;
                            newPos = moveInserted(current, base);
                            break;
                        }
                        case 3:
                            current.pathPos += push;
                            if (current.pathPos < lastPos + 14) {
                                current.pathPos = lastPos + 14;
                            }
                            newPos = current.pathPos;
                            break;
                        case 4:
                            current.pathPos = lastPos + 14;
                            newPos = current.pathPos;
                            break;
                        default:
                            newPos = current.pathPos;
                            break;
                    }
                    lastPos = newPos;
                } else {
                    int newPos;
                    switch (current.state) {
                        case 1:
                            current.moveUntil = GameCanvas.now + 60L;
                            newPos = moveInserted(current, lastPos);
                            break;
                        case 3: {
                            BubbleSprite follower = current;
                            while (follower != null && (follower.state == 4 || follower.state == 3)
                                    && follower.nextState != 5 && follower.nextState != 6) {
                                follower.nextState = 0;
                                follower = follower.next;
                            }
                            BubbleSprite prev = current.prev;
                            if (prev.nextState != 5 && prev.state != 5) {
                                resolveHit(current, true);
                            }
                            current.pathPos = lastPos + 14;
                            newPos = current.pathPos;
                            break;
                        }
                        default:
                            current.pathPos = lastPos + 14;
                            newPos = current.pathPos;
                            break;
                    }
                    lastPos = newPos;
                }
                checkPosition(current, current.pathPos);
            }
        } else {
            spawnNext();
            frontPos = 0;
        }
        updateShot();
    }

    private static void updateSprites() {
        BubbleSprite current = headBubble;
        while (current != null) {
            current.update();
            current = current.next;
        }
    }

    private void updateTexts() {
        if (messageY > 0) {
            messageStep += 650;
            if (messageStep > 1024) {
                messageStep = wrap(messageStep, 1024);
                messageY--;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (scoreTextY[i] > 0) {
                scoreTextStep[i] += 1905;
                if (scoreTextStep[i] > 1024) {
                    scoreTextStep[i] = wrap(scoreTextStep[i], 1024);
                    scoreTextY[i]--;
                }
            }
        }
        if (multiplierY > 0) {
            multiplierStep += 800;
            if (multiplierStep > 1024) {
                multiplierStep = wrap(multiplierStep, 1024);
                multiplierY--;
            }
        }
    }

    private static void loseLife() {
        if (!Mid.debugMode) {
            lives--;
        }
        if (lives <= 0) {
            if (level != 0) {
                loadNextLevel = true;
            }
            if (Mid.configured) {
                if (TextEntryView.runView(1, 1, GameCanvas.texts[0].toCharArray(), " ".toCharArray(), GameCanvas.font, Mid.gameCanvas, 3) == 1) {
                    GameCanvas.continueSelected = true;
                    Mid.gameCanvas.stopMusic();
                    Mid.gameCanvas.stopSounds();
                    GameCanvas.mode = 1;
                    Mid.gameCanvas.showScreen(24);
                    resetProgress();
                    saveProgress();
                } else {
                    Mid.gameCanvas.stopMusic();
                    Mid.gameCanvas.stopSounds();
                    resetProgress();
                    saveProgress();
                    GameCanvas.mode = 1;
                }
                Mid.gameCanvas.changeScreen(0, 1);
            } else {
                resetProgress();
                saveProgress();
                GameCanvas.mode = 1;
                Mid.gameCanvas.stopMusic();
                Mid.gameCanvas.stopSounds();
                Mid.gameCanvas.changeScreen(0, 1);
            }
        } else {
            if (goalType == 1) {
                timerStart = GameCanvas.now;
            }
            GameCanvas.nextState = 1;
        }
        GameCanvas.resetView();
    }

    public final void update() {
        if (!paused) {
            stateUpdate: {
                switch (GameCanvas.state) {
                    case 1:
                        if (BubbleSprite.spawnedCount < spawnLimit) {
                            if (lastSpawnTime <= GameCanvas.now) {
                                spawnNext();
                            }
                            break;
                        }
                        GameCanvas.nextState = 2;
                        GameCanvas.state = 2;
                        break;
                    case 3:
                        GameCanvas.playSound(4);
                        if (headBubble != null) {
                            BubbleSprite current = headBubble;
                            while (current != null && current.nextState != 6) {
                                current = current.next;
                            }
                            if (current == null && headBubble.nextState != 5) {
                                headBubble.nextState = 5;
                            }
                            updateSprites();
                        } else {
                            int step = sweepPositions.length;
                            for (int i = 0; i < sweepPositions.length; i++) {
                                if (sweepPositions[i] < pathLength) {
                                    sweepPositions[i] += step;
                                }
                                step--;
                            }
                            int last = sweepPositions[sweepPositions.length - 1];
                            if (last >= pathLength) {
                                int risingText = 0;
                                for (int i = 1; i < scoreTextY.length; i++) {
                                    if (scoreTextY[i] > scoreTextY[i - 1]) {
                                        risingText = i;
                                    }
                                }
                                if (risingText <= 0) {
                                    byte next;
                                    if (level >= 39) {
                                        next = 5;
                                    } else if (level != 9 && level != 19 && level != 29) {
                                        loadNextLevel = true;
                                        next = 1;
                                    } else {
                                        loadNextLevel = true;
                                        next = 7;
                                    }
                                    GameCanvas.nextState = next;
                                }
                            } else if (last >= frontPos + 28) {
                                frontPos = last;
                                addScore(10);
                                int fraction = (last % 11 << 10) / 11;
                                int index = last / 11 << 1;
                                int textX = interpolate(pathPoints[index], pathPoints[index + 2], 0L, 1024L, fraction);
                                int textY = interpolate(pathPoints[index + 1], pathPoints[index + 3], 0L, 1024L, fraction);
                                int slot = freeScoreSlot();
                                StringBuffer buffer = scoreTexts[slot];
                                buffer.delete(0, buffer.length());
                                buffer.append("10");
                                scoreTextX[slot] = centerText(buffer.toString(), textX, false);
                                scoreTextY[slot] = textY;
                            }
                        }
                        updateTexts();
                        break stateUpdate;
                    case 4:
                        if (headBubble != null) {
                            BubbleSprite current = headBubble;
                            while (current != null && current.color == GameCanvas.colorCount - 1) {
                                current = current.next;
                            }
                            if (current != null) {
                                current.color = GameCanvas.colorCount - 1;
                                break stateUpdate;
                            }
                            int drop = 10;
                            BubbleSprite falling = headBubble;
                            while (falling != null && drop > 0) {
                                falling.y += drop;
                                if (falling.y >= 221) {
                                    falling.remove();
                                }
                                drop--;
                                falling = falling.next;
                            }
                            if (headBubble == null) {
                                effectUntil = GameCanvas.now + 2000L;
                            }
                            break stateUpdate;
                        }
                        if (effectUntil <= GameCanvas.now) {
                            loseLife();
                        }
                        break stateUpdate;
                    case 5:
                    case 7:
                        GameCanvas.creditsScroll += 3;
                        break stateUpdate;
                    case 6:
                        if (stateStartTime + 2000L < GameCanvas.now) {
                            introReady = true;
                            if (bannerOffset < 34) {
                                bannerOffset += 2;
                            }
                            if (bannerY > 174) {
                                bannerY -= 2;
                            }
                        }
                        if (stateStartTime + 5000L < GameCanvas.now) {
                            introReady = false;
                            introDone = true;
                            GameCanvas.nextState = 1;
                            GameCanvas.state = 1;
                        }
                        break stateUpdate;
                    default:
                        break;
                }
                if (activePowerUp != -1 && (powerUpUntil < GameCanvas.now || BubbleSprite.activeCount <= 1)) {
                    activePowerUp = -1;
                }
                updateTexts();
                updateChain();
                updateSprites();
                updateParticles();
                updateBonusSpots();
                if (level >= 0 && GameCanvas.state == 2) {
                    boolean goalReached;
                    switch (goalType) {
                        case 0:
                            goalReached = goalProgress >= goalCount;
                            break;
                        case 1:
                            goalReached = timerStart + timeLimit <= GameCanvas.now;
                            break;
                        case 2:
                            goalReached = BubbleSprite.spawnedCount == bubbleLimit && BubbleSprite.activeCount <= 0;
                            break;
                        case 3:
                            goalReached = score >= targetScore;
                            break;
                        default:
                            goalReached = false;
                            break;
                    }
                    if (goalReached) {
                        GameCanvas.nextState = 3;
                    }
                }
            }
            updateDangerSound();
            applyStateChange();
        }
    }

    // Picks a sound by how far the last bubble has advanced along the path.
    private static void updateDangerSound() {
        if (GameCanvas.overlayState != 5 && GameCanvas.state != 3 && GameCanvas.overlayState != 6) {
            if (headBubble != null) {
                BubbleSprite current = headBubble;
                while (current.next != null) {
                    current = current.next;
                }
                tailBubble = current;
                int progress = (tailBubble.pathPos + 1) * 100 / pathLength;
                int danger;
                if (progress <= 100 && progress > 90) {
                    danger = 7;
                } else if (progress <= 90 && progress > 80) {
                    danger = 3;
                } else if (progress <= 80 && progress > 70) {
                    danger = 2;
                } else if (progress <= 70 && progress > 50) {
                    danger = 1;
                } else {
                    if (progress > 50) {
                        return;
                    }
                    danger = 0;
                }
                GameCanvas.playSound(danger);
                return;
            }
            GameCanvas.playSound(0);
            return;
        }
        if (GameCanvas.overlayState == 6 && GameCanvas.overlayStart + 500L < GameCanvas.now) {
            GameCanvas.overlayState = 0;
            GameCanvas.overlayFinished = true;
            return;
        }
        if (GameCanvas.overlayState == 5) {
            GameCanvas.dropLeft += 280 * GameCanvas.speedScale;
            GameCanvas.dropRight += 340 * GameCanvas.speedScale;
            GameCanvas.dropCenter += 220 * GameCanvas.speedScale;
            if (GameCanvas.dropCenter >> 10 > 207) {
                GameCanvas.dropExtra += 200 * GameCanvas.speedScale;
            }
        }
    }

    private void applyStateChange() {
        if (GameCanvas.state != GameCanvas.nextState) {
            GameCanvas.keypad.flush();
            GameCanvas.state = GameCanvas.nextState;
            switch (GameCanvas.state) {
                case 1:
                    startLevel();
                    return;
                case 3:
                    messageY = 0;
                    multiplierY = 0;
                    for (int i = 0; i < sweepPositions.length; i++) {
                        sweepPositions[i] = frontPos;
                    }
                    return;
                case 5:
                    Mid.gameCanvas.stopMusic();
                    Mid.gameCanvas.showEnding();
                    break;
                case 7:
                    Mid.gameCanvas.showChapter(level / 10);
                    return;
                default:
                    break;
            }
        }
    }
}
