import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

final class GameLevel {
    static int level;
    static int lives;
    static int trackLength;
    static int[] trackPoints;
    static boolean levelPending;
    private static boolean chainActive;
    static Actor head;
    private Vector nodePool = new Vector();
    static long auxDeadline;
    static long deadline;
    static long secondDeadline;
    private static long phaseStart;
    static boolean transitionFlag;
    static int topBarHeight;
    static int bottomBarTop;
    private long lastSpawnTime;
    private long chainEffectUntil;
    long[] spawnDeadlines;
    static long scoreGoal;
    static boolean paused;
    private static int bgIndex;
    static int timeLimit;
    static long levelStartTime;
    static int levelType;
    int inputFlags;
    private int steerSpeed;
    private int startOffset;
    private int steerVelocity;
    private int steerDelta;
    private int maxNodes;
    private int typeMask;
    int currentSlot;
    int nextSlot;
    int aimX;
    int aimY;
    private int tiltVelocity;
    private int tiltAngle;
    private int tiltStep;
    private int segmentCount;
    private int spawnLimit;
    int bonusValue;
    int maxHits;
    private int chainEffect;
    int messageX;
    int messageY;
    private int boostPhase;
    int popupX;
    int popupY;
    private int burstPhase;
    private int comboMultiplier;
    static int targetKind;
    static int targetCount;
    static int matchCount;
    private int farthestPos;
    private int lastType;
    int pickupCount;
    int[] pickupPoints;
    int[] laneEnds;
    int labelWidth;
    public static int score;
    int[] popupXs;
    int[] popupYs;
    private int[] popupDecay;
    StringBuffer[] popupBuffers;
    StringBuffer scratchBuffer;
    String label;
    int[][][] particles;
    int[] particleModes;
    private static long pausedAt;
    private static Actor lastActor;

    static {
        int[] table = new int[91];
        table[1] = 17;
        table[2] = 34;
        table[3] = 53;
        table[4] = 70;
        table[5] = 89;
        table[6] = 106;
        table[7] = 123;
        table[8] = 142;
        table[9] = 159;
        table[10] = 177;
        table[11] = 194;
        table[12] = 211;
        table[13] = 229;
        table[14] = 246;
        table[15] = 264;
        table[16] = 281;
        table[17] = 299;
        table[18] = 316;
        table[19] = 332;
        table[20] = 350;
        table[21] = 366;
        table[22] = 382;
        table[23] = 399;
        table[24] = 415;
        table[25] = 432;
        table[26] = 448;
        table[27] = 463;
        table[28] = 480;
        table[29] = 495;
        table[30] = 510;
        table[31] = 527;
        table[32] = 541;
        table[33] = 557;
        table[34] = 572;
        table[35] = 586;
        table[36] = 601;
        table[37] = 615;
        table[38] = 629;
        table[39] = 644;
        table[40] = 657;
        table[41] = 671;
        table[42] = 685;
        table[43] = 697;
        table[44] = 710;
        table[45] = 723;
        table[46] = 736;
        table[47] = 748;
        table[48] = 760;
        table[49] = 772;
        table[50] = 784;
        table[51] = 795;
        table[52] = 806;
        table[53] = 817;
        table[54] = 828;
        table[55] = 838;
        table[56] = 848;
        table[57] = 858;
        table[58] = 868;
        table[59] = 877;
        table[60] = 886;
        table[61] = 894;
        table[62] = 903;
        table[63] = 912;
        table[64] = 919;
        table[65] = 927;
        table[66] = 934;
        table[67] = 942;
        table[68] = 949;
        table[69] = 955;
        table[70] = 961;
        table[71] = 967;
        table[72] = 973;
        table[73] = 978;
        table[74] = 984;
        table[75] = 988;
        table[76] = 993;
        table[77] = 997;
        table[78] = 1001;
        table[79] = 1004;
        table[80] = 1007;
        table[81] = 1010;
        table[82] = 1013;
        table[83] = 1015;
        table[84] = 1017;
        table[85] = 1019;
        table[86] = 1020;
        table[87] = 1021;
        table[88] = 1022;
        table[89] = 1022;
        table[90] = 1024;
        chainActive = false;
        transitionFlag = false;
        topBarHeight = 0;
        bottomBarTop = 400;
        lastActor = null;
    }

    GameLevel() {
        this.laneEnds = new int[5];
        this.popupXs = new int[5];
        this.popupYs = new int[5];
        this.popupDecay = new int[5];
        this.scratchBuffer = new StringBuffer();
        this.popupBuffers = new StringBuffer[5];
        this.particles = new int[3][100][5];
        this.particleModes = new int[3];
        this.resetAll();
    }

    private void resetAll() {
        this.setupLevel();
        GameCanvas2.resetGame();
        GameCanvas2.mode = 1;
        Actor.activeCount = 0;
        Actor.nonSpecialCount = 0;
        int n = 0;

        while (true) {
            if (n >= 5) {
                break;
            }

            this.popupBuffers[n] = new StringBuffer();
            ++n;
        }
    }

    // Interpolates in fixed point with 10 fractional bits; origin is not used.
    static final int lerp(int startVal, int endVal, long origin, long span, long pos) {
        if (pos >= span) {
            return endVal;
        }

        return (int) fromFixed((startVal << 10) + (endVal - startVal) * ((pos << 10) / span), 10);
    }

    // Integer square root, one binary digit per step.
    static final int sqrt(long value) {
        long root = 0L;

        for (int i = 15; i >= 0; i--) {
            long testVal = (root << 1) + (1 << i);
            long testValShifted = testVal << i;
            if (value >= testValShifted) {
                root += (1 << i);
                value -= (testValShifted);
            }
        }
        return (int) root;
    }

    // Keeps the 10 fractional bits, preserving the sign.
    private static int wrap(int value, int adjust) {
        if (value >= 0) {
            return value & (1024 - 1);
        } else {
            return -((-value) & (1024 - 1));
        }
    }

    // Drops the 10 fractional bits, rounding toward zero; the shift argument is not used.
    static final long fromFixed(long value, int shift) {
        if (value >= 0) {
            return value >> 10;
        } else {
            return -((-value) >> 10);
        }
    }

    private static long distanceSquared(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return (dx * dx) + (dy * dy);
    }

    static final void resetProgress() {
        level = -1;
        lives = 3;
        score = 0;
    }

    public static void loadProgress() {
        try {
            DataInputStream in;

            if ((in = Mid.readRecordStore("gd")) != null) {
                level = in.readInt();
                lives = in.readInt();
                score = in.readInt();
            } else {
                level = -1;
                lives = 3;
                score = 0;
                saveProgress();
            }
        } catch (Exception e) {
            level = -1;
            lives = 3;
            score = 0;
            saveProgress();
        }
    }

    static final void saveProgress() {
        try {
            ByteArrayOutputStream out;
            DataOutputStream dataOut;
            dataOut = new DataOutputStream((out = new ByteArrayOutputStream()));
            dataOut.writeInt(level);
            dataOut.writeInt(lives);
            dataOut.writeInt(score);
            Mid.writeRecordStore("gd", out);

            dataOut.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupLevel() {
        Actor node;
        int i;

        for (i = 0; i < this.nodePool.size(); ++i) {
            node = (Actor) this.nodePool.elementAt(i);
            node.unlink();
        }

        if (levelPending) {
            GameCanvas2.footnote = "";
            GameCanvas2.headline = "";
            ++level;
            saveProgress();

            int levelIndex = level;

            GameCanvas2.loading = true;
            GameCanvas2.loadTotal = 5;

            GameCanvas2.loadStep = 0;
            Mid.menuCanvas.flushFrame();
            GameCanvas2.footnote = null;

            this.spawnLimit = 20;
            this.bonusValue = 0;
            this.maxHits = -1;

            DataInputStream dataIn;
            ByteArrayInputStream byteIn;

            try {
                byteIn = new ByteArrayInputStream(GameCanvas2.readAssetBytes(new StringBuffer("level").append(levelIndex).append(".dat").toString()));
                dataIn = new DataInputStream(byteIn);
                bgIndex = dataIn.readByte();

                levelType = dataIn.readByte();
                GameCanvas2.headline = new StringBuffer(GameCanvas2.strings[41]).append(" ").append(levelIndex + 1).toString();
                Mid.menuCanvas.flushFrame();
                switch (levelType) {
                    case 0: {
                        targetKind = dataIn.readByte();
                        targetCount = dataIn.readInt();

                        GameCanvas2.footnote = GameCanvas2.formatMessage(51, targetCount, GameCanvas2.strings[60 + targetKind]);
                        GameCanvas2.bombFrame = 9;
                        break;
                    }
                    case 1: {
                        int seconds;
                        timeLimit = (seconds = dataIn.readInt()) << 10;

                        GameCanvas2.footnote = GameCanvas2.formatMessage(49, seconds, null);
                        GameCanvas2.bombFrame = 11;
                        break;
                    }
                    case 2: {
                        this.maxHits = dataIn.readInt();
                        if (this.spawnLimit > this.maxHits) {
                            this.spawnLimit = this.maxHits;
                        }
                        GameCanvas2.footnote = GameCanvas2.strings[50];
                        GameCanvas2.bombFrame = 10;
                        break;
                    }
                    case 3: {
                        this.bonusValue = dataIn.readInt();
                        GameCanvas2.footnote = GameCanvas2.formatMessage(52, this.bonusValue, null);
                        GameCanvas2.bombFrame = 9;
                        break;
                    }
                    default:
                        break;
                }

                this.segmentCount = dataIn.readShort();
                trackPoints = new int[this.segmentCount << 1];

                for (int j = 0; j < trackPoints.length; j += 2) {
                    trackPoints[j] = dataIn.readShort() * 240 / 176;
                    trackPoints[j + 1] = (dataIn.readShort() - 24) * 376 / 184 + 24;
                }

                Mid.menuCanvas.flushFrame();

                this.pickupCount = dataIn.readShort();
                this.pickupPoints = new int[this.pickupCount << 1];
                this.spawnDeadlines = new long[this.pickupCount];

                for (i = 0; i < this.pickupCount; ++i) {
                    this.pickupPoints[i << 1] = dataIn.readShort() * 240 / 176;
                    this.pickupPoints[(i << 1) + 1] = dataIn.readShort() * 400 / 208;
                }

                dataIn.close();
                byteIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            trackLength = (this.segmentCount - 1) * 14;
            this.maxNodes = trackLength / 19 + 2;
            this.steerSpeed = (10 + (levelIndex >> 3)) * 30;

            GameCanvas2.loadStep = GameCanvas2.loadTotal;
            Mid.menuCanvas.flushFrame();
            GameCanvas2.loading = false;
            levelPending = false;

            if (this.nodePool.capacity() < this.maxNodes) {
                int missing = this.maxNodes - this.nodePool.size();
                for (i = 0; i < missing; ++i) {
                    node = new Actor(6, 0, 0, this.aimX, this.aimY, -1);
                    this.nodePool.insertElementAt(node, 0);
                }
            }
        }

        for (i = 0; i < this.pickupCount; ++i) {
            this.spawnDeadlines[i] = 0L;
        }

        scoreGoal = score + bonusValue;
        matchCount = 0;
        this.startOffset = -(this.steerSpeed << 5);
        this.steerVelocity = 0;
        Actor.nonSpecialCount = 0;
        Actor.activeCount = 0;
        this.tiltStep = 900;
        this.resetAim();

        head = null;

        chainEffect = -1;
        comboMultiplier = 1;
        messageY = 0;
        boostPhase = 0;
        popupY = 0;
        burstPhase = 0;
        for (i = 0; i < popupYs.length; ++i) {
            popupYs[i] = 0;
            popupDecay[i] = 0;
        }

        labelWidth = 0;
        for (i = 0; i < 3; ++i) {
            particleModes[i] = -1;
        }

        GameCanvas2.background = null;
        GameCanvas2.background = GameCanvas2.loadImageAsset((GameCanvas2.backgroundName = new StringBuffer("").append(bgIndex + 1).append(".png")).toString());

        GameCanvas2.resetGame();
        GameCanvas2.gameState = 6;
        GameCanvas2.mode = 6;
        phaseStart = GameCanvas2.frameClock;
        topBarHeight = 0;
        bottomBarTop = 400;
    }

    private void spawnParticles(int startX, int startY, int type) {
        int i;
        int j;

        for (i = 0; i < this.particles.length; ++i) {
            if (this.particleModes[i] == -1) {
                int life;
                final int[][] cluster = this.particles[i];

                switch (type) {
                    case 0:
                        life = 1000;
                        break;
                    default:
                        life = 500;
                        break;
                }
                for (j = 0; j < cluster.length; ++j) {
                    cluster[j][0] = startX << 10;
                    cluster[j][1] = startY << 10;
                    cluster[j][2] = (int) fromFixed(GameCanvas2.random.nextInt() % 1024 * 1000 * 30, 10);
                    cluster[j][3] = (int) fromFixed(GameCanvas2.random.nextInt() % 1024 * 1000 * 30, 10);
                    cluster[j][4] = life;
                }

                this.particleModes[i] = type;
                break;
            }
        }
    }

    private void resetAim() {
        this.aimY = 15;
        this.aimX = 119;
        this.typeMask = 0;
        Actor node = head;

        while (node != null) {
            if (this.typeMask == 63) {
                break;
            }

            this.typeMask |= (1 << node.variant);
            node = node.next;
        }

        if (isAllowedSlot(this.nextSlot)) {
            this.currentSlot = this.nextSlot;
        } else {
            this.currentSlot = this.pickSlot();
        }
        this.nextSlot = this.pickSlot();
    }

    private static boolean withinBounds(Actor actor, int frame) {
        boolean inBounds;

        if (frame < 0) {
            inBounds = false;
            actor.unlink();
        } else {
            inBounds = true;
            if (frame >= GameLevel.trackLength) {
                inBounds = false;
                if (!GameCanvas2.touchEnabled) {
                    GameCanvas2.mode = 4;
                    GameCanvas2.textInput.reset();
                    GameCanvas2.setState(5);
                } else {
                    actor.unlink();
                }
            }
        }

        return inBounds;
    }

    private int applyRunnerEvent(final Actor actor, final boolean collect) {
        int overlay = -1;

        actor.setNextState(5);
        if (collect && actor.overlayId != -1) {
            switch (overlay = actor.overlayId) {
                case 0: {
                    this.chainEffect = overlay;
                    this.chainEffectUntil = GameCanvas2.frameClock + 10000L;
                    this.label = GameCanvas2.strings[54];
                    this.messageX = this.centerText(this.label, actor.drawX, true);
                    this.messageY = actor.drawY;
                    break;
                }
                case 1: {
                    this.label = GameCanvas2.strings[55];
                    this.messageX = this.centerText(this.label, actor.drawX, true);
                    this.messageY = actor.drawY;
                    if (GameLevel.lives < 9) {
                        ++GameLevel.lives;
                        break;
                    }
                    break;
                }
                case 2: {
                    this.chainEffect = overlay;
                    this.chainEffectUntil = GameCanvas2.frameClock + 10000L;
                    this.label = GameCanvas2.strings[56];
                    this.messageX = this.centerText(this.label, actor.drawX, true);
                    this.messageY = actor.drawY;
                    break;
                }
                case 3: {
                    this.currentSlot = -1;
                    break;
                }
                case 4: {
                    if (this.comboMultiplier < 2) {
                        this.comboMultiplier = 2;
                        break;
                    }
                    break;
                }
                case 5: {
                    if (this.comboMultiplier < 3) {
                        this.comboMultiplier = 3;
                        break;
                    }
                    break;
                }
                case 6: {
                    if (this.comboMultiplier < 4) {
                        this.comboMultiplier = 4;
                        break;
                    }
                    break;
                }
                case 7: {
                    this.label = GameCanvas2.strings[57];
                    this.messageX = this.centerText(this.label, actor.drawX, true);
                    this.messageY = actor.drawY;
                    this.currentSlot = -2;
                    break;
                }
                case 8: {
                    this.label = GameCanvas2.strings[58];
                    this.messageX = this.centerText(this.label, actor.drawX, true);
                    this.messageY = actor.drawY;
                    this.currentSlot = -3;
                    break;
                }
                default:
                    break;
            }
        }

        if (actor.variant == targetKind) {
            ++matchCount;
        }

        return overlay;
    }

    private int centerText(final String text, final int anchorX, final boolean wrapped) {
        if (wrapped) {
            final short[][] wrapLines = GameCanvas2.font.wrapLines(text.toCharArray(), 240);
            int maxWidth = wrapLines[0][BitmapFont.lineWidthIndex];
            int i = 1;

            while (i < wrapLines.length) {
                final int lineWidth = wrapLines[i][BitmapFont.lineWidthIndex];
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }
                ++i;
            }

            this.labelWidth = maxWidth;
            final int left;
            if ((left = anchorX - (maxWidth >> 1)) < 0) {
                return 0;
            }
            if (maxWidth > 239 - left) {
                return 239 - maxWidth;
            }
            return left;

        } else {
            final short[][] wrapLines = GameCanvas2.font.wrapLines(text.toCharArray(), Integer.MAX_VALUE);
            final int width = wrapLines[0][BitmapFont.lineWidthIndex];
            final int halfWidth = width >> 1;
            if (anchorX - halfWidth < 0) {
                return halfWidth;
            }
            if (width > 239 - anchorX + halfWidth) {
                return 239 - halfWidth;
            }
            return anchorX;
        }
    }

    private int weakestPopup() {
        int minVal = this.popupYs[0];
        int minIndex = 0;
        for (int i = 1; i < 5 && minVal > 0; ++i) {
            final int value;
            if ((value = this.popupYs[i]) < minVal) {
                minVal = value;
                minIndex = i;
            }
        }
        return minIndex;
    }

    private static int comboBonus(final int n) {
        if (n < 3) {
            return 1;
        }
        return 1 << n - 2;
    }

    private static void addScore(final int n) {
        GameLevel.score += n;
        if (GameLevel.score > 999999) {
            GameLevel.score = 999999;
        }
    }

    private void handleRunnerKind(final Actor actor, final boolean chained) {
        Actor actor2 = null;

        switch (actor.variant) {
            case -1: {
                if ((actor2 = actor.next) != null) {
                    actor.variant = actor2.variant;
                    if (chainCombo(actor, chained)) {
                        break;
                    }
                }
                if ((actor2 = actor.prev) != null) {
                    actor.variant = actor2.variant;
                    if (chainCombo(actor, chained)) {
                        break;
                    }
                }
                actor.variant = -1;
                break;
            }
            case -2: {
                actor2 = head;
                while (actor2 != null) {
                    if (distanceSquared(actor.drawX, actor.drawY, actor2.drawX, actor2.drawY) < 1600L && actor2.state != 5 && actor2.nextState != 5) {
                        applyRunnerEvent(actor2, false);
                    }
                    actor2 = actor2.next;
                }
                deadline = GameCanvas2.frameClock + 1000L;
                spawnParticles(actor.drawX, actor.drawY, 0);
                scratchBuffer.delete(0, scratchBuffer.length());
                scratchBuffer.append(GameCanvas2.strings[59]);
                popupX = centerText(scratchBuffer.toString(), actor.drawX, false);
                popupY = actor.drawY;
                break;
            }
            case -3: {
                actor2 = head;
                while (actor2 != null) {
                    if ((actor2 == actor || actor2.variant == lastType) && actor2.state != 5 && actor2.nextState != 5) {
                        applyRunnerEvent(actor2, false);
                    }
                    actor2 = actor2.next;
                }
                deadline = GameCanvas2.frameClock + 1000L;
                secondDeadline = GameCanvas2.frameClock + 750L;
                GameCanvas2.startRingEffect();
                break;
            }
            default: {
                chainCombo(actor, chained);
                break;
            }
        }
    }

    private boolean chainCombo(final Actor actor, final boolean chained) {
        Actor actor2;
        int count;
        int otherFrame;
        count = 1;
        final int variant = actor.variant;
        int frame = actor.frame;
        actor2 = actor;

        while ((actor2 = actor2.next) != null && (actor2.variant == variant || actor2.variant == -1)
                && (otherFrame = actor2.frame) - frame <= 28 && count < 3) {
            ++count;
            frame = otherFrame;
        }

        actor2 = actor;
        frame = actor.frame;

        while ((actor2 = actor2.prev) != null && (actor2.variant == variant || actor2.variant == -1)
                && frame - (otherFrame = actor2.frame) <= 28 && count < 3) {
            ++count;
            frame = otherFrame;
        }

        if (count >= 3) {
            int total = 0;
            int chainLength = 0;

            if (!chained) {
                comboMultiplier = 1;
            } else {
                chainActive = true;
                ++comboMultiplier;
            }

            actor2 = actor;
            while ((actor2 = actor2.next) != null && (actor2.variant == variant || actor2.variant == -1)
                    && actor2.frame - actor2.prev.frame <= 28) {
                applyRunnerEvent(actor2, true);
                total += comboBonus(chainLength);
                ++chainLength;
            }

            actor2 = actor;
            while ((actor2 = actor2.prev) != null && (actor2.variant == variant || actor2.variant == -1)
                    && actor2.next.frame - actor2.frame <= 28) {
                applyRunnerEvent(actor2, true);
                total += comboBonus(chainLength);
                ++chainLength;
            }

            applyRunnerEvent(actor, true);
            final int points = (total + comboBonus(chainLength)) * comboMultiplier;
            addScore(points);
            final int weakestPopup = weakestPopup();
            final StringBuffer buffer = popupBuffers[weakestPopup];
            buffer.delete(0, buffer.length());
            buffer.append(points);
            popupXs[weakestPopup] = centerText(buffer.toString(), actor.drawX, false);
            popupYs[weakestPopup] = actor.drawY;
            if (comboMultiplier > 1) {
                scratchBuffer.delete(0, this.scratchBuffer.length());
                scratchBuffer.append("x").append(comboMultiplier);
                popupX = popupXs[weakestPopup];
                popupY = popupYs[weakestPopup];
                spawnParticles(popupX, popupY, 1);
            }
            if (chainActive) {
                GameCanvas2.setState(6);
                chainActive = false;
            }

            return true;
        }

        return false;
    }

    private int findFreeActor() {
        Actor node;
        int n = 0;

        while (n < this.nodePool.size()) {
            node = (Actor) this.nodePool.elementAt(n);
            if (node.state == 6) {
                return n;
            }
            ++n;
        }
        return -1;
    }

    private void spawnRandom() {
        int n;

        if (head != null && GameCanvas2.random.nextInt() % (level + 3) == 0) {
            spawnRunner(head.variant);
        } else {
            n = GameCanvas2.colorCount - 1;
            if (level > 2) {
                if (level <= 5) {
                    --n;
                }
            } else {
                n -= 2;
            }
            spawnRunner(Math.abs(GameCanvas2.random.nextInt() % n));
        }
    }

    private void spawnRunner(int variant) {
        if (Actor.activeCount >= this.maxNodes - 1 || (this.maxHits != -1 && Actor.nonSpecialCount >= this.maxHits)) {
            return;
        }

        int overlay = -1;
        int roll;
        if (Math.abs(GameCanvas2.random.nextInt() % 100) <= 5) {
            if ((roll = Math.abs(GameCanvas2.random.nextInt() % 100)) < 17) {
                overlay = 2;
            } else if (roll < 34) {
                overlay = 0;
            } else if (roll < 40) {
                overlay = 1;
            } else if (roll < 53) {
                overlay = 4;
            } else if (roll < 60) {
                overlay = 5;
            } else if (roll < 65) {
                overlay = 6;
            } else if (roll < 80) {
                overlay = 3;
            } else if (roll < 82) {
                overlay = 7;
            } else {
                overlay = 8;
            }
        }

        int freeIndex;
        Actor actor;
        if ((freeIndex = this.findFreeActor()) == -1) {
            actor = new Actor(0, variant, 0, 0, 0, overlay);
            this.nodePool.insertElementAt(actor, 0);
        } else {
            actor = (Actor) this.nodePool.elementAt(freeIndex);
            actor.configure(0, variant, 0, 0, 0, overlay);
        }

        if (head != null) {
            head.prev = actor;
            actor.next = head;
        }
        head = actor;

        this.lastSpawnTime = GameCanvas2.frameClock;
    }

    static void pauseForMenu() {
        if (GameCanvas2.screenState == 2 && !paused) {
            pausedAt = GameCanvas2.frameClock;
            if (GameCanvas2.screenState != 1) {
                GameCanvas2.screenState = 1;
                Mid.menuCanvas.pushScreen((byte) 7, (byte) 1);
            }
            paused = true;
            GameCanvas2.fastMode = true;
        }
    }

    static final void resumeFromMenu() {
        if (paused) {
            paused = false;
            GameCanvas2.frameClock = pausedAt;
            GameCanvas2.screenState = 2;
            GameCanvas2.gameState = 2;
            GameCanvas2.mode = 2;
        }
    }

    final void handleInput() {
        char key;
        int count = 0;

        // At most three queued events per frame; the rest are dropped.
        while (GameCanvas2.textInput.hasKeys) {
            if (++count > 3) {
                GameCanvas2.textInput.reset();
                break;
            }
            key = GameCanvas2.textInput.readChar();

            switch (GameCanvas2.textInput.eventType) {
                case 0: {
                    if (GameCanvas2.gameState == 3) {
                        if (key != '\u0002' && key != '5') {
                            continue;
                        }

                        while (head != null) {
                            head.unlink();
                        }
                        for (int j = laneEnds[laneEnds.length - 1]; j < trackLength; j++) {
                            if (j >= farthestPos + 38) {
                                farthestPos = j;
                                addScore(10);
                            }
                        }
                        if (level >= 39) {
                            GameCanvas2.mode = 5;
                        } else if (level != 9 && level != 19 && level != 29) {
                            levelPending = true;
                            GameCanvas2.mode = 1;
                        } else {
                            levelPending = true;
                            GameCanvas2.mode = 7;
                        }
                        continue;
                    } else if (GameCanvas2.gameState == 4) {
                        if (key != '\u0002' && key != '5') {
                            continue;
                        }
                        while (head != null) {
                            head.unlink();
                        }
                        continue;
                    } else if (GameCanvas2.gameState == 6) {
                        if ((key == '\u0002' || key == '5') && transitionFlag) {
                            GameCanvas2.mode = 1;
                            GameCanvas2.gameState = 1;
                            transitionFlag = false;
                        }
                        continue;
                    } else if (GameCanvas2.gameState == 5) {
                        if (key != '\u0002' && key != '5') {
                            continue;
                        }

                        GameCanvas2.unloadDialogAssets();
                        Mid.menuCanvas.loadGameAssets();
                        level = -1;
                        levelPending = true;
                        setupLevel();
                        continue;
                    } else if (GameCanvas2.gameState == 7) {
                        if (key != '\u0002' && key != '5') {
                            continue;
                        }
                        GameCanvas2.unloadTextDialog();
                        Mid.menuCanvas.loadGameAssets();
                        levelPending = true;
                        setupLevel();
                        continue;
                    } else {
                        switch (key) {
                            case '\u0001':
                                this.inputFlags &= 0xFFFFFFFE;
                                this.inputFlags &= 0xFFFFFFFD;
                                this.inputFlags &= 0xFFFFFFFB;
                                this.inputFlags &= 0xFFFFFFF7;
                                this.inputFlags &= 0xFFFFFFEF;
                                this.inputFlags &= 0xFFFFFFDF;
                                this.inputFlags &= 0xFFFFFBFF;
                                this.inputFlags &= 0xFFFFF7FF;
                                pauseForMenu();
                                continue;

                            case '\u0002':
                            case '5':
                                this.inputFlags |= 0x10;
                                this.inputFlags &= 0xFFFFFFFB;
                                this.inputFlags &= 0xFFFFFFF7;
                                this.inputFlags &= 0xFFFFFFFD;
                                this.inputFlags &= 0xFFFFFFFE;
                                continue;

                            case '\u0003':
                            case '4':
                                this.inputFlags |= 0x8;
                                this.inputFlags &= 0xFFFFFFFD;
                                this.inputFlags &= 0xFFFFFFFB;
                                continue;

                            case '\u0004':
                            case '6':
                                this.inputFlags |= 0x2;
                                this.inputFlags &= 0xFFFFFFF7;
                                this.inputFlags &= 0xFFFFFFFB;
                                continue;

                            case '\u0005':
                            case '2':
                                this.inputFlags |= 0x1;
                                this.inputFlags &= 0xFFFFFFFB;
                                continue;

                            case '\u0006':
                            case '8':
                                this.inputFlags |= 0x4;
                                this.inputFlags &= 0xFFFFFFFE;
                                continue;

                            case '#':
                                this.inputFlags |= 0x400;
                                if (GameCanvas2.cheatActivated) {
                                    this.currentSlot = pickSlot();
                                    this.nextSlot = pickSlot();
                                }
                                continue;

                            case '*':
                                this.inputFlags |= 0x800;
                                if (GameCanvas2.cheatActivated) {
                                    GameCanvas2.touchEnabled = true;
                                }
                                continue;

                            case '0':
                                this.inputFlags |= 0x20;
                                continue;

                            case '1':
                                this.inputFlags |= 0x1;
                                this.inputFlags |= 0x8;
                                this.inputFlags &= 0xFFFFFFFB;
                                this.inputFlags &= 0xFFFFFFFD;
                                if (GameCanvas2.cheatActivated) {
                                    --this.steerSpeed;
                                }
                                continue;

                            case '3':
                                this.inputFlags |= 0x1;
                                this.inputFlags |= 0x2;
                                this.inputFlags &= 0xFFFFFFFB;
                                this.inputFlags &= 0xFFFFFFF7;
                                if (GameCanvas2.cheatActivated) {
                                    ++this.steerSpeed;
                                }
                                continue;

                            case '7':
                                this.inputFlags |= 0x4;
                                this.inputFlags |= 0x8;
                                this.inputFlags &= 0xFFFFFFFE;
                                this.inputFlags &= 0xFFFFFFFD;
                                if (GameCanvas2.cheatActivated) {
                                    GameCanvas2.mode = 3;
                                }
                                continue;

                            case '9':
                                this.inputFlags |= 0x4;
                                this.inputFlags |= 0x2;
                                this.inputFlags &= 0xFFFFFFFE;
                                this.inputFlags &= 0xFFFFFFF7;
                                if (GameCanvas2.cheatActivated) {
                                    GameCanvas2.mode = 4;
                                    GameCanvas2.setState(5);
                                }
                                continue;

                            default:
                                continue;
                        }
                    }
                }
                case 1: {
                    switch (key) {
                        case '\u0002':
                        case '5':
                            this.inputFlags &= 0xFFFFFFEF;
                            continue;
                        case '\u0003':
                        case '4':
                            this.inputFlags &= 0xFFFFFFF7;
                            continue;
                        case '\u0004':
                        case '6':
                            this.inputFlags &= 0xFFFFFFFD;
                            continue;
                        case '\u0005':
                        case '2':
                            this.inputFlags &= 0xFFFFFFFE;
                            continue;
                        case '\u0006':
                        case '8':
                            this.inputFlags &= 0xFFFFFFFB;
                            continue;
                        case '#':
                            this.inputFlags &= 0xFFFFFBFF;
                            continue;
                        case '*':
                            this.inputFlags &= 0xFFFFF7FF;
                            continue;
                        case '0':
                            this.inputFlags &= 0xFFFFFFDF;
                            continue;
                        case '1':
                            this.inputFlags &= 0xFFFFFFFE;
                            this.inputFlags &= 0xFFFFFFF7;
                            continue;
                        case '3':
                            this.inputFlags &= 0xFFFFFFFE;
                            this.inputFlags &= 0xFFFFFFFD;
                            continue;
                        case '7':
                            this.inputFlags &= 0xFFFFFFFB;
                            this.inputFlags &= 0xFFFFFFF7;
                            continue;
                        case '9':
                            this.inputFlags &= 0xFFFFFFFB;
                            this.inputFlags &= 0xFFFFFFFD;
                            continue;
                        default:
                            continue;
                    }
                }
                default:
                    continue;
            }
        }

        for (int i = 1; i <= 2048; i <<= 1) {
            if ((this.inputFlags & i) != 0x0) {
                switch (i) {
                    case 2: {
                        this.tiltVelocity = 6000;
                        break;
                    }
                    case 4: {
                        this.tiltAngle = 9000;
                        break;
                    }
                    case 8: {
                        this.tiltVelocity = -6000;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    private boolean isAllowedSlot(int slot) {
        if (slot != -3) {
            if (slot != -2) {
                if (slot != -1) {
                    if ((1 << slot & typeMask) == 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private int pickSlot() {
        int colorCount;
        int slot;
        int tries = 0;

        colorCount = GameCanvas2.colorCount - 1;

        if (level > 2) {
            if (level <= 5) {
                --colorCount;
            }
        } else {
            colorCount -= 2;
        }

        do {
            slot = Math.abs(GameCanvas2.random.nextInt() % colorCount);
            if (++tries >= 10) {
                break;
            }
        } while (!isAllowedSlot(slot));

        return slot;
    }

    private void updatePickups() {
        long distance;
        int moveX;
        int moveY;

        moveX = (int) fromFixed(this.tiltVelocity, 10);
        moveY = (int) fromFixed(this.tiltAngle, 10);
        this.tiltAngle += this.tiltStep;

        if (moveX != 0) {
            this.tiltVelocity %= 1024;
            this.aimX += moveX;
            if (this.aimX < 9) {
                this.aimX = 9;
                this.tiltVelocity = 0;
            } else if (this.aimX >= 230) {
                this.aimX = 230;
                this.tiltVelocity = 0;
            }
        }

        if (moveY != 0) {
            this.tiltAngle = wrap(this.tiltAngle, 1024);
            this.aimY += moveY;
            if (this.aimY >= 399) {
                this.resetAim();
            }
        }

        Actor nearest = null;
        long nearestDistance = Long.MAX_VALUE;

        for (Actor actor2 = head; actor2 != null; actor2 = actor2.next) {
            if (actor2.state != 5 && actor2.nextState != 5) {
                if ((distance = distanceSquared(this.aimX, this.aimY, actor2.drawX, actor2.drawY)) < 361L && nearestDistance > distance) {
                    nearest = actor2;
                    nearestDistance = distance;
                }
            }
        }

        if (nearest != null) {
            this.lastType = nearest.variant;
            int markerPos = nearest.frame + 9;
            final int behindPos = nearest.frame - 9;

            if (markerPos < trackLength) {
                if (behindPos > 0) {
                    final int aheadFrac = (markerPos % 14 << 10) / 14;
                    int index = markerPos / 14 << 1;
                    final int ax = lerp(trackPoints[index], trackPoints[index + 2], 0L, 1024L, aheadFrac);
                    final int ay = lerp(trackPoints[index + 1], trackPoints[index + 3], 0L, 1024L, aheadFrac);

                    final int behindFrac = (behindPos % 14 << 10) / 14;
                    index = behindPos / 14 << 1;
                    final int bx = lerp(trackPoints[index], trackPoints[index + 2], 0L, 1024L, behindFrac);
                    final int by = lerp(trackPoints[index + 1], trackPoints[index + 3], 0L, 1024L, behindFrac);

                    if (distanceSquared(this.aimX, this.aimY, ax, ay) > distanceSquared(this.aimX, this.aimY, bx, by)) {
                        markerPos = behindPos;
                    }
                }
            } else {
                markerPos = behindPos;
            }

            if (Actor.activeCount < this.maxNodes) {
                int freeIndex;
                Actor shot;
                if ((freeIndex = this.findFreeActor()) == -1) {
                    shot = new Actor(1, this.currentSlot, markerPos, this.aimX, this.aimY, -1);
                    this.nodePool.insertElementAt(shot, 0);
                } else {
                    shot = (Actor) this.nodePool.elementAt(freeIndex);
                    shot.configure(1, this.currentSlot, markerPos, this.aimX, this.aimY, -1);
                }

                // Insert the shot into the frame-ordered list.
                Actor actor;
                if ((actor = head) == null) {
                    head = shot;
                } else if (actor.frame >= markerPos) {
                    shot.next = actor;
                    actor.prev = shot;
                    head = shot;
                } else {
                    while (actor.next != null && actor.next.frame < markerPos) {
                        actor = actor.next;
                    }
                    shot.next = actor.next;
                    if (actor.next != null) {
                        actor.next.prev = shot;
                    }
                    shot.prev = actor;
                    actor.next = shot;
                }
            }

            this.resetAim();
        }

        for (int i = 0; i < pickupCount; ++i) {
            if (spawnDeadlines[i] < GameCanvas2.frameClock) continue;
            int point = i << 1;
            if (distanceSquared(this.aimX, this.aimY, pickupPoints[point], pickupPoints[point + 1]) < 484L) {
                spawnDeadlines[i] = 0L;
                addScore(25);
                final int slot = this.weakestPopup();
                final StringBuffer buffer = this.popupBuffers[slot];
                buffer.delete(0, buffer.length());
                buffer.append("25");
                this.popupXs[slot] = this.centerText(buffer.toString(), this.pickupPoints[point], false);
                this.popupYs[slot] = this.pickupPoints[point + 1];
                this.spawnParticles(this.pickupPoints[point], this.pickupPoints[point + 1], 1);
            }
        }
    }

    private int stepRunner(final Actor actor, final int baseFrame) {
        final int drawX = actor.drawX;
        final int drawY = actor.drawY;
        final int targetFrame = baseFrame + 19;
        final Actor prev = actor.prev;

        if (withinBounds(actor, targetFrame)) {
            final int step = (targetFrame % 14 << 10) / 14;
            final int index = targetFrame / 14 << 1;
            final int targetX = lerp(trackPoints[index], trackPoints[index + 2], 0L, 1024L, step);
            final int targetY = lerp(trackPoints[index + 1], trackPoints[index + 3], 0L, 1024L, step);

            int dx = targetX - drawX;
            int dy = targetY - drawY;
            actor.frame = targetFrame;

            if (actor.expireTime > lastSpawnTime && (Math.abs(dx) > 9 || Math.abs(dy) > 9)) {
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
                actor.drawX += dx;
                actor.drawY += dy;

                if (prev != null && Math.abs(targetFrame - prev.frame) <= 28) {
                    prev.updatePosition();
                    int relX = actor.drawX - prev.drawX;
                    int relY = actor.drawY - prev.drawY;
                    final long gapSq = distanceSquared(actor.drawX, actor.drawY, prev.drawX, prev.drawY);
                    int snapX = 0;
                    int snapY = 0;
                    if (gapSq < 361L) {
                        int length;
                        if ((length = sqrt(relX * relX + relY * relY)) == 0) {
                            length = 1;
                        }
                        snapX = prev.drawX + relX * 19 / length;
                        snapY = prev.drawY + relY * 19 / length;
                        relX = snapX - prev.drawX;
                        relY = snapY - prev.drawY;
                    }
                    final int segX = trackPoints[index + 2] - trackPoints[index];
                    final int segY = trackPoints[index + 3] - trackPoints[index + 1];
                    final int along = (relX * segX + relY * segY) / sqrt(segX * segX + segY * segY);
                    if (gapSq < 361L && along > 0) {
                        actor.drawX = snapX;
                        actor.drawY = snapY;
                        actor.frame = baseFrame + along;
                    }
                }

                Actor next;
                if ((next = actor.next) != null) {
                    next.updatePosition();
                    if (distanceSquared(actor.drawX, actor.drawY, next.drawX, next.drawY) < 361L) {
                        if (next.frame < actor.frame) {
                            next.frame = actor.frame - 1;
                        }

                        while (true) {
                            next.frame++;

                            if (next.frame >= trackLength) {
                                break;
                            }

                            next.updatePosition();
                            if (distanceSquared(actor.drawX, actor.drawY, next.drawX, next.drawY) < 361L) continue;
                            break;
                        }

                        next.frame--;
                        return next.frame - 19;
                    }
                }
            } else {
                if (prev != null && Math.abs(targetFrame - prev.frame) <= 28) {
                    actor.setNextState(0);
                } else {
                    actor.setNextState(2);
                }
                this.handleRunnerKind(actor, false);
            }
            return actor.frame;
        }
        return targetFrame;
    }

    private static void tickAll() {
        Actor node;
        node = head;
        while (node != null) {
            node.tick();
            node = node.next;
        }
    }

    private void updateTimers() {
        if (this.messageY > 0) {
            this.boostPhase += 650;
            if (boostPhase > 1024) {
                this.boostPhase = wrap(boostPhase, 1024);
                --this.messageY;
            }
        }

        for (int i = 0; i < 5; ++i) {
            if (popupYs[i] > 0) {
                popupDecay[i] += 1905;
                if (popupDecay[i] > 1024) {
                    popupDecay[i] = wrap(popupDecay[i], 1024);
                    --popupYs[i];
                }
            }
        }

        if (popupY > 0) {
            burstPhase += 800;
            if (burstPhase > 1024) {
                burstPhase = wrap(burstPhase, 1024);
                --popupY;
            }
        }
    }

    final void update() {
        if (paused) {
            return;
        }

        gameplay: {
            switch (GameCanvas2.gameState) {
                case 1: {
                    if (levelType == 1) {
                        levelStartTime = GameCanvas2.frameClock;
                    }
                    if (Actor.nonSpecialCount < this.spawnLimit) {
                        if (lastSpawnTime <= GameCanvas2.frameClock) {
                            this.spawnRandom();
                        }
                        break;
                    }
                    GameCanvas2.mode = 2;
                    GameCanvas2.gameState = 2;
                    break;
                }

                case 3: {
                    GameCanvas2.setState(4);
                    if (head == null) {
                        int advance = laneEnds.length;
                        for (int lane = 0; lane < laneEnds.length; ++lane) {
                            if (laneEnds[lane] < trackLength) {
                                laneEnds[lane] += advance;
                            }
                            --advance;
                        }
                        int lastLane;
                        if ((lastLane = laneEnds[laneEnds.length - 1]) >= trackLength) {
                            int rising = 0;
                            for (int i = 1; i < popupYs.length; ++i) {
                                if (popupYs[i] > popupYs[i - 1]) {
                                    rising = i;
                                }
                            }
                            if (rising <= 0) {
                                if (level >= 39) {
                                    GameCanvas2.mode = 5;
                                } else if (level != 9 && level != 19 && level != 29) {
                                    levelPending = true;
                                    GameCanvas2.mode = 1;
                                } else {
                                    levelPending = true;
                                    GameCanvas2.mode = 7;
                                }
                            }
                        } else if (lastLane >= farthestPos + 38) {
                            farthestPos = lastLane;
                            addScore(10);

                            final int fraction = (lastLane % 14 << 10) / 14;
                            final int index = lastLane / 14 << 1;
                            final int bonusX = lerp(trackPoints[index], trackPoints[index + 2], 0L, 1024L, fraction);
                            final int bonusY = lerp(trackPoints[index + 1], trackPoints[index + 3], 0L, 1024L, fraction);
                            final int slot = this.weakestPopup();
                            final StringBuffer buffer = popupBuffers[slot];
                            buffer.delete(0, buffer.length());
                            buffer.append("10");

                            popupXs[slot] = centerText(buffer.toString(), bonusX, false);
                            popupYs[slot] = bonusY;
                        }
                    } else {
                        Actor actor;
                        for (actor = head; actor != null && actor.nextState != 6; actor = actor.next) {}
                        if (actor == null && head.nextState != 5) {
                            head.setNextState(5);
                        }
                        tickAll();
                    }
                    updateTimers();
                    break gameplay;
                }

                case 4: {
                    if (head != null) {
                        Actor actor;
                        for (actor = head; actor != null && actor.variant == GameCanvas2.colorCount - 1; actor = actor.next) {}
                        if (actor != null) {
                            actor.variant = GameCanvas2.colorCount - 1;
                            break gameplay;
                        }
                        Actor falling = head;
                        for (int drop = 10; falling != null && drop > 0; drop--, falling = falling.next) {
                            falling.drawY += drop;
                            if (falling.drawY >= 418) {
                                falling.unlink();
                            }
                        }
                        if (head == null) {
                            deadline = GameCanvas2.frameClock + 2000L;
                        }
                        break gameplay;
                    }
                    if (deadline <= GameCanvas2.frameClock) {
                        if (!GameCanvas2.cheatActivated) {
                            --lives;
                        }
                        if (lives <= 0) {
                            if (level != 0) {
                                levelPending = true;
                            }
                            resetProgress();
                            saveProgress();
                            GameCanvas2.screenState = 1;
                            Mid.menuCanvas.unloadGameAssets();
                            Mid.menuCanvas.loadMenuAssets();
                            Mid.menuCanvas.pushScreen((byte) 0, (byte) 1);
                        } else {
                            if (levelType == 1) {
                                levelStartTime = GameCanvas2.frameClock;
                            }
                            GameCanvas2.mode = 1;
                        }
                        GameCanvas2.resetGame();
                    }
                    break gameplay;
                }

                case 5:
                case 7: {
                    GameCanvas2.angleOffset += 3;
                    break gameplay;
                }

                case 6: {
                    if (phaseStart + 2000L < GameCanvas2.frameClock) {
                        transitionFlag = true;
                        if (topBarHeight < 66) {
                            topBarHeight += 2;
                        }
                        if (bottomBarTop > 334) {
                            bottomBarTop -= 2;
                        }
                    }
                    if (phaseStart + 5000L < GameCanvas2.frameClock) {
                        transitionFlag = false;
                        GameCanvas2.mode = 1;
                        GameCanvas2.gameState = 1;
                    }
                    break gameplay;
                }

                default:
                    break;
            }

            if (chainEffect != -1 && (chainEffectUntil < GameCanvas2.frameClock || Actor.activeCount <= 1)) {
                chainEffect = -1;
            }

            updateTimers();

            chain: {
                Actor actor;
                if ((actor = head) != null) {
                    if (actor.frame >= 19) {
                        spawnRandom();
                        actor = head;
                    }
                    final int drift = (int) fromFixed(steerVelocity + startOffset, 10);
                    if (chainEffect == 2) {
                        steerVelocity -= steerSpeed;
                    } else if (chainEffect != 0) {
                        steerVelocity += steerSpeed;
                    }

                    steerDelta = (int) fromFixed(steerVelocity, 10);

                    if (steerDelta != 0) {
                        steerVelocity = wrap(steerVelocity, 1024);
                        actor.frame += steerDelta;
                        if (actor.state == 1) {
                            actor.expireTime = GameCanvas2.frameClock + 120L;
                            stepRunner(actor, actor.frame - 19);
                        }
                        while (!withinBounds(actor, actor.frame)) {
                            if ((actor = head) == null) {
                                spawnRandom();
                                break chain;
                            }
                            actor.frame += steerDelta;
                        }
                    }

                    farthestPos = actor.frame;
                    int prevFrame = actor.frame;
                    while ((actor = actor.next) != null) {
                        final int frame = actor.frame;
                        if (actor.frame > farthestPos) {
                            farthestPos = actor.frame;
                        }
                        if (Math.abs(frame - prevFrame) > 28) {
                            switch (actor.state) {
                                case 0:
                                case 2: {
                                    final Actor prev = actor.prev;
                                    Actor runner = actor;
                                    if (actor.state != 5 && runner.nextState != 5 && runner.state != 6 && runner.nextState != 6) {
                                        if (prev != null && (prev.variant == runner.variant || prev.variant == -1 || runner.variant == -1)
                                                && (prev.prev == null || prev.prev != null && prev.prev.state != 5 && prev.prev.nextState != 5)) {
                                            runner.setNextState(3);
                                            int nextFrame;
                                            for (int lastFrame = runner.frame; (runner = runner.next) != null && runner.state != 5 && runner.nextState != 5
                                                    && Math.abs((nextFrame = runner.frame) - lastFrame) <= 28; lastFrame = nextFrame) {
                                                runner.setNextState(4);
                                            }
                                            prevFrame = actor.frame;
                                            break;
                                        }
                                        runner.setNextState(2);
                                    }
                                    prevFrame = actor.frame;
                                    break;
                                }
                                case 1: {
                                    int base = prevFrame;
                                    Actor next;
                                    if ((next = actor.next) != null) {
                                        base = next.frame - 38;
                                    }
                                    actor.expireTime = GameCanvas2.frameClock + 120L;
                                    prevFrame = stepRunner(actor, base);
                                    break;
                                }
                                case 3: {
                                    actor.frame += drift;
                                    if (actor.frame < prevFrame + 19) {
                                        actor.frame = prevFrame + 19;
                                    }
                                    prevFrame = actor.frame;
                                    break;
                                }
                                case 4: {
                                    actor.frame = prevFrame + 19;
                                    prevFrame = actor.frame;
                                    break;
                                }
                                default: {
                                    prevFrame = actor.frame;
                                    break;
                                }
                            }
                        } else {
                            switch (actor.state) {
                                case 1: {
                                    actor.expireTime = GameCanvas2.frameClock + 60L;
                                    prevFrame = stepRunner(actor, prevFrame);
                                    break;
                                }
                                case 3: {
                                    for (Actor follower = actor; follower != null && (follower.state == 4 || follower.state == 3) && follower.nextState != 5 && follower.nextState != 6; follower = follower.next) {
                                        follower.setNextState(0);
                                    }
                                    final Actor prev = actor.prev;
                                    if (prev.nextState != 5 && prev.state != 5) {
                                        handleRunnerKind(actor, true);
                                    }
                                    actor.frame = prevFrame + 19;
                                    prevFrame = actor.frame;
                                    break;
                                }
                                default: {
                                    actor.frame = prevFrame + 19;
                                    prevFrame = actor.frame;
                                    break;
                                }
                            }
                        }

                        withinBounds(actor, actor.frame);
                    }
                } else {
                    spawnRandom();
                    farthestPos = 0;
                }
            }

            updatePickups();
            tickAll();

            for (int i = 0; i < particles.length; i++) {
                final int kind = particleModes[i];
                if (kind != -1) {
                    final int[][] group = particles[i];
                    int finished = 1;
                    for (int j = 0; j < group.length; ++j) {
                        if (group[j][4] > 0) {
                            group[j][4] -= 30;
                            if (group[j][4] > 0) {
                                finished = 0;
                                switch (kind) {
                                    case 0:
                                        break;
                                    default:
                                        group[j][0] += group[j][2];
                                        group[j][1] += group[j][3];
                                        break;
                                }
                            }
                        }
                    }

                    if (finished != 0) {
                        particleModes[i] = -1;
                    }
                }
            }

            if (pickupCount > 0 && GameCanvas2.random.nextInt() % 1000 >= 999) {
                final int pick = Math.abs(GameCanvas2.random.nextInt() % pickupCount);
                if (spawnDeadlines[pick] < GameCanvas2.frameClock) {
                    spawnDeadlines[pick] = GameCanvas2.frameClock + 30000L;
                }
            }

            if (level >= 0) {
                switch (GameCanvas2.gameState) {
                    case 2: {
                        switch (levelType) {
                            case 0: {
                                if (matchCount >= targetCount) {
                                    GameCanvas2.mode = 3;
                                }
                                break;
                            }
                            case 1: {
                                if (levelStartTime + timeLimit <= GameCanvas2.frameClock) {
                                    GameCanvas2.mode = 3;
                                }
                                break;
                            }
                            case 2: {
                                if (Actor.nonSpecialCount == maxHits && Actor.activeCount <= 0) {
                                    GameCanvas2.mode = 3;
                                }
                                break;
                            }
                            case 3: {
                                if (score >= scoreGoal) {
                                    GameCanvas2.mode = 3;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        if (GameCanvas2.phase != 5 && GameCanvas2.gameState != 3 && GameCanvas2.phase != 6) {
            if (head != null) {
                Actor last;
                for (last = head; last.next != null; last = last.next) {}

                GameLevel.lastActor = last;

                final int progress = (last.frame + 1) * 100 / trackLength;

                if (progress <= 100 && progress > 90) {
                    GameCanvas2.setState(7);
                } else if (progress <= 90 && progress > 80) {
                    GameCanvas2.setState(3);
                } else if (progress <= 80 && progress > 70) {
                    GameCanvas2.setState(2);
                } else if (progress <= 70 && progress > 50) {
                    GameCanvas2.setState(1);
                } else if (progress <= 50) {
                    GameCanvas2.setState(0);
                }
            } else {
                GameCanvas2.setState(0);
            }
        } else if (GameCanvas2.phase == 6 && GameCanvas2.stateStart + 500L < GameCanvas2.frameClock) {
            GameCanvas2.phase = 0;
            GameCanvas2.firstEntry = true;
        } else if (GameCanvas2.phase == 5 && GameCanvas2.lastSwitch + 390L < GameCanvas2.frameClock) {
            GameCanvas2.offsetA += 280 * GameCanvas2.accumulator;
            GameCanvas2.offsetB += 340 * GameCanvas2.accumulator;
            if ((GameCanvas2.offsetC += 220 * GameCanvas2.accumulator) >> 10 > 399) {
                GameCanvas2.bubbleOffset += 200 * GameCanvas2.accumulator;
            }
        }

        if (GameCanvas2.gameState != GameCanvas2.mode) {
            GameCanvas2.textInput.reset();
            switch (GameCanvas2.gameState = GameCanvas2.mode) {
                case 1: {
                    setupLevel();
                    return;
                }
                case 3: {
                    messageY = 0;
                    popupY = 0;
                    for (int lane = 0; lane < laneEnds.length; lane++) {
                        laneEnds[lane] = farthestPos;
                    }
                    return;
                }
                case 5: {
                    Mid.menuCanvas.unloadGameAssets();
                    Mid.menuCanvas.loadDialogAssets();
                    GameCanvas2.endingStart = GameCanvas2.frameClock;
                    break;
                }
                case 7: {
                    Mid.menuCanvas.loadTextDialog(level / 10);
                    return;
                }
                default:
                    break;
            }
        }
    }
}
