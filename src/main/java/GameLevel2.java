import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class GameLevel2 {
   public static Vector hazards = null;
   public static Vector pickups = null;
   public static SlotManager player = null;
   private static int[] defaultSlots = new int[]{68, 248, 248, 258};
   static int[] slots = new int[defaultSlots.length];
   static int level = -1;
   static int levelProgress = 0;
   static int maxLevel = 0;
   static int lives = 0;
   static int trackLength;
   static int[] trackPoints;
   static int[] specialSegments;
   private static boolean freshStart;
   private static int kindTwoCount;
   private static int kindZeroCount;
   private static int kindSevenCount;
   private static int kindThreeCount;
   private static int kindOneCount;
   static int[] comboCounts = new int[40];
   static int[] collectCounts = new int[40];
   static int levelCount = 0;
   static boolean levelPending = false;
   private static boolean comboActive = false;
   static Actor2 head;
   private Vector runnerPool = new Vector();
   static long shakeUntil;
   static long gapTimer;
   private static long lastTick;
   static boolean paused = false;
   static boolean repaint = false;
   static int topBarHeight = 0;
   static int bottomBarTop = 400;
   private long lastSpawnTime;
   private long effectEndTime;
   long[] hazardTimers;
   byte[] hazardTypes;
   private static byte[] hazardPoints = new byte[]{10, 15, 20, 25, 30};
   static long targetScore;
   static boolean timePaused;
   private static int theme;
   static int timeLimit;
   static long startTime;
   static long elapsedTime;
   static int levelType;
   static int keys;
   private long lastSpeedUpTime;
   private int scrollSpeed;
   private int scrollAccum;
   private int scrollDelta;
   private int maxRunners;
   private int velX;
   private int velY;
   private int speed;
   private int pathCount;
   private int specialCount;
   private int maxCount;
   int bonusTarget;
   private int limitCount;
   int messageX;
   int messageY;
   private int hudTimer;
   int flashX;
   int flashY;
   private int flashTimer;
   private int comboMultiplier;
   private static int activeKind;
   static int goalKind;
   static int goalCount;
   static int finishedCount;
   private int maxPosition;
   private int targetKind;
   int hazardCount;
   int[] hazardPositions;
   int[] resetPositions = new int[5];
   int labelWidth;
   public static int score;
   public static int[] stars = new int[40];
   public static int[] highScores = new int[40];
   int[] popupX = new int[5];
   int[] popupY = new int[5];
   private int[] popupTimers = new int[5];
   StringBuffer[] popupTexts = new StringBuffer[5];
   StringBuffer comboText = new StringBuffer();
   String statusText;
   int[][][] particles = new int[3][100][5];
   int[] particleActive = new int[3];
   private GameCanvas3 game;
   public static boolean endless = false;
   public static long savedTime = 0L;
   private static long pauseElapsed = 0L;
   private static long pauseStart;
   private static long pressStart = -1L;
   private static long pressOffset = 0L;
   private static int windDir = 0;
   private static int windTicks = 0;
   private static Actor2 lastRunner = null;
   private static int sceneState;
   private static int[] scrollPos = new int[2];
   private static int[][] scrollPath = new int[4][2];
   private static int scrollIndex = 0;
   private static int scrollSlope = 0;

   private int unit = 1024;

   GameLevel2(GameCanvas3 game) {
      this.game = game;
      this.setup();
   }

   public GameLevel2(GameCanvas3 game, int startLevel, boolean endlessMode) {
      this.game = game;
      endless = true;
      level = startLevel;
      this.setup();
   }

   private void setup() {
      hazards = new Vector();
      pickups = new Vector();
      this.startLevel();
      this.resetLevel();
      GameCanvas3.nextGameMode = 1;
      Actor2.aliveCount = 0;
      Actor2.nonIdleCount = 0;

      for(int i = 0; i < 5; ++i) {
         this.popupTexts[i] = new StringBuffer();
      }

      GameCanvas3.explosionActive = false;
   }

   // Linear interpolation in 10-bit fixed point.
   static final int lerp(int from, int to, long start, long duration, long time) {
      if(time >= duration) {
         return to;
      } else {
         long value = (long)(from << 10) + (long)(to - from) * ((time << 10) / duration);
         return (int)fromFixed(value, 10);
      }
   }

   // Integer square root, bit by bit.
   static final int sqrt(long value) {
      long root = 0L;
      long bit = 32768L;
      long shift = 15L;

      long currentShift;
      do {
         currentShift = shift--;
         long trial;
         if(value >= (trial = ((root << 1) + bit) << (int)currentShift)) {
            root += bit;
            value -= trial;
         }
      } while((bit >>= 1) > 0L);

      return (int)root;
   }

   private static int wrap(int value, int unused) {
      return value < 0?-(-value & 1023):value & 1023;
   }

   static final long fromFixed(long value, int bits) {
      return value < 0L?-(-value >> 10):value >> 10;
   }

   private static long distanceSquared(int x1, int y1, int x2, int y2) {
      return (long)((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
   }

   static final void resetState() {
      level = -1;
      levelProgress = 0;
      maxLevel = 0;
      lives = 6;
      score = 0;

      for(int i = 0; i < 40; ++i) {
         comboCounts[i] = 0;
      }

      for(int i = 0; i < 40; ++i) {
         collectCounts[i] = 0;
      }

      for(int i = 0; i < 40; ++i) {
         stars[i] = 0;
      }

      for(int i = 0; i < 40; ++i) {
         highScores[i] = 0;
      }

      levelCount = 0;

      for(int i = 0; i < 60; ++i) {
         Splash.buffer[i] = 0;
      }

      restoreSlots();
   }

   private static void restoreSlots() {
      for(int i = 0; i < defaultSlots.length; ++i) {
         slots[i] = defaultSlots[i];
      }

   }

   public static void loadProgress() {
      try {
         DataInputStream stream;
         if((stream = Mid.readRecordStore("gdbbc2")) != null) {
            level = stream.readInt();
            levelProgress = stream.readInt();
            maxLevel = stream.readInt();
            lives = stream.readInt();

            int i;
            for(i = 0; i < 40; ++i) {
               stars[i] = stream.readInt();
            }

            for(i = 0; i < 40; ++i) {
               highScores[i] = stream.readInt();
            }

            for(i = 0; i < 40; ++i) {
               comboCounts[i] = stream.readInt();
            }

            for(i = 0; i < 40; ++i) {
               collectCounts[i] = stream.readInt();
            }

            levelCount = stream.readInt();

            for(i = 0; i < 60; ++i) {
               Splash.buffer[i] = (byte)stream.readInt();
            }

            for(i = 0; i < slots.length; ++i) {
               slots[i] = stream.readInt();
            }

         } else {
            level = -1;
            levelProgress = 0;
            maxLevel = 0;
            lives = 6;

            int i;
            for(i = 0; i < 40; ++i) {
               stars[i] = 0;
            }

            for(i = 0; i < 40; ++i) {
               highScores[i] = 0;
            }

            for(i = 0; i < 40; ++i) {
               comboCounts[i] = 0;
            }

            for(i = 0; i < 40; ++i) {
               collectCounts[i] = 0;
            }

            levelCount = 0;

            for(i = 0; i < 60; ++i) {
               Splash.buffer[i] = 0;
            }

            restoreSlots();
            saveProgress();
         }
      } catch (Exception e) {
         level = -1;
         levelProgress = 0;
         maxLevel = 0;
         lives = 6;
         score = 0;

         int i;
         for(i = 0; i < 40; ++i) {
            stars[i] = 0;
         }

         for(i = 0; i < 40; ++i) {
            highScores[i] = 0;
         }

         for(i = 0; i < 40; ++i) {
            comboCounts[i] = 0;
         }

         for(i = 0; i < 40; ++i) {
            collectCounts[i] = 0;
         }

         levelCount = 0;

         for(i = 0; i < 60; ++i) {
            Splash.buffer[i] = 0;
         }

         restoreSlots();
         saveProgress();
      }
   }

   static final void saveProgress() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(level);
         if(!endless && level > levelProgress) {
            levelProgress = level;
         }

         out.writeInt(levelProgress);
         if(levelProgress > maxLevel) {
            maxLevel = levelProgress;
         }

         out.writeInt(maxLevel);
         out.writeInt(lives);

         int i;
         for(i = 0; i < 40; ++i) {
            out.writeInt(stars[i]);
         }

         for(i = 0; i < 40; ++i) {
            out.writeInt(highScores[i]);
         }

         for(i = 0; i < 40; ++i) {
            out.writeInt(comboCounts[i]);
         }

         for(i = 0; i < 40; ++i) {
            out.writeInt(collectCounts[i]);
         }

         out.writeInt(levelCount);

         for(i = 0; i < 60; ++i) {
            out.writeInt(Splash.buffer[i]);
         }

         for(i = 0; i < slots.length; ++i) {
            out.writeInt(slots[i]);
         }

         Mid.writeRecordStore("gdbbc2", bytes);
         out.close();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void loadLevel(int index) {
      GameCanvas3.loading = true;
      GameCanvas3.loadTotal = 50;
      GameCanvas3.loadProgress = 0;
      Mid.gameCanvas.repaintIfActive();
      GameCanvas3.fireSprite = null;
      GameCanvas3.flowerSprite = null;
      GameCanvas3.speederSprite = null;
      GameCanvas3.switchSprite = null;
      GameCanvas3.fadeSprite = null;
      GameCanvas3.teleportSprite = null;
      GameCanvas3.effectSprite = null;
      SlotManager.launchSide = LevelTable.table[index];
      if(SlotManager.launchSide == 4) {
         GameCanvas3.effectSprite = new Sprite(GameCanvas3.loadBytes("Leaves.ajo"), -1, true);
         SubdirResourceLoader.getInstance();
      }

      resetTrack();
      GameCanvas3.startTimestamp = 0L;
      GameCanvas3.dialogText = null;
      this.maxCount = 20;
      this.bonusTarget = 0;
      this.limitCount = -1;
      Mid.gameCanvas.repaintIfActive();

      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(GameCanvas3.loadBytes((new StringBuffer("level")).append(index).append(".dat").toString()));
         DataInputStream in;
         theme = (in = new DataInputStream(bytes)).readByte();
         levelType = in.readByte();
         GameCanvas3.levelTitle = (new StringBuffer(GameCanvas3.languageStrings[43])).append(" ").append(index + 1).toString();
         Mid.gameCanvas.repaintIfActive();
         switch(levelType) {
         case 0:
            goalKind = in.readByte();
            goalCount = in.readInt();
            GameCanvas3.dialogText = GameCanvas3.formatMessage(52, goalCount, GameCanvas3.languageStrings[61 + goalKind]);
            GameCanvas3.effectCounter = 9;
            break;
         case 1:
            int seconds = in.readInt();
            timeLimit = seconds << 10;
            GameCanvas3.dialogText = GameCanvas3.formatMessage(50, seconds, null);
            GameCanvas3.effectCounter = 11;
            break;
         case 2:
            this.limitCount = in.readInt();
            if(this.maxCount > this.limitCount) {
               this.maxCount = this.limitCount;
            }

            GameCanvas3.dialogText = GameCanvas3.languageStrings[51];
            GameCanvas3.effectCounter = 10;
            break;
         case 3:
            this.bonusTarget = in.readInt();
            GameCanvas3.dialogText = GameCanvas3.formatMessage(53, this.bonusTarget, null);
            GameCanvas3.effectCounter = 9;
         }

         // Level files use a 176 wide layout; coordinates are scaled to the 240x400 screen.
         this.pathCount = in.readShort();
         trackPoints = new int[this.pathCount << 1];

         for(int i = 0; i < trackPoints.length; i += 2) {
            trackPoints[i] = in.readShort() * 240 / 176;
            trackPoints[i + 1] = (in.readShort() - 24) * 376 / 184 + 24;
         }

         this.specialCount = in.readShort();
         if(this.specialCount > 0) {
            GameCanvas3.teleportSprite = new Sprite(GameCanvas3.loadBytes("Teleport.ajo"), -1, true);
            SubdirResourceLoader.getInstance();
         }

         specialSegments = new int[this.specialCount];

         for(int i = 0; i < specialSegments.length; ++i) {
            specialSegments[i] = in.readShort();
         }

         Mid.gameCanvas.repaintIfActive();
         this.hazardCount = in.readShort();
         this.hazardPositions = new int[this.hazardCount << 1];
         this.hazardTimers = new long[this.hazardCount];
         this.hazardTypes = new byte[this.hazardCount];
         int item = 0;
         int offset = 0;

         while(item < this.hazardCount) {
            this.hazardPositions[offset] = in.readShort() * 240 / 176;
            this.hazardPositions[offset + 1] = (in.readShort() - 24) * 376 / 184 + 24;
            ++item;
            offset += 2;
         }

         GameCanvas3.timerFlag = false;
         GameCanvas3.darkTile[0] = -1;
         short objectCount = in.readShort();

         for(int n = 0; n < objectCount; ++n) {
            short kind = in.readShort();
            int x1 = in.readShort() * 240 / 176;
            int y1 = (in.readShort() - 24) * 376 / 184 + 24;
            int x2 = in.readShort() * 240 / 176;
            int y2 = (in.readShort() - 24) * 376 / 184 + 24;
            int x3 = in.readShort() * 240 / 176;
            int y3 = (in.readShort() - 24) * 376 / 184 + 24;
            short param = in.readShort();
            Walker walker = null;
            switch(kind) {
            case 1:
               if(GameCanvas3.fireSprite == null) {
                  GameCanvas3.fireSprite = new Sprite(GameCanvas3.loadBytes("Obs_fire.ajo"), -1, true);
                  SubdirResourceLoader.getInstance();
               }

               walker = new Walker(kind, x1, y1, x2, y2, x3, y3, param, GameCanvas3.fireSprite);
               break;
            case 4:
               if(GameCanvas3.fireSprite == null) {
                  GameCanvas3.fireSprite = new Sprite(GameCanvas3.loadBytes("Obs_fire.ajo"), -1, true);
                  SubdirResourceLoader.getInstance();
               }

               walker = new Walker(kind, x1, y1, x2, y2, x3, y3, param, GameCanvas3.fireSprite);
               break;
            case 8:
               if(GameCanvas3.flowerSprite == null) {
                  GameCanvas3.flowerSprite = new Sprite(GameCanvas3.loadBytes("CC_flower.ajo"), -1, true);
                  SubdirResourceLoader.getInstance();
               }

               walker = new Walker(kind, x1, y1, x2, y2, x3, y3, param, GameCanvas3.flowerSprite);
               break;
            case 9:
               if(GameCanvas3.speederSprite == null) {
                  GameCanvas3.speederSprite = new Sprite(GameCanvas3.loadBytes("Speeder_Ice.ajo"), -1, true);
                  SubdirResourceLoader.getInstance();
               }

               walker = new Walker(kind, x1, y1, x2, y2, x3, y3, param, GameCanvas3.speederSprite);
               break;
            case 10:
               if(GameCanvas3.switchSprite == null) {
                  GameCanvas3.switchSprite = new Sprite(GameCanvas3.loadBytes("switch.ajo"), -1, true);
                  SubdirResourceLoader.getInstance();
               }

               walker = new Walker(kind, x1, y1, x2, y2, x3, y3, param, GameCanvas3.switchSprite);
               GameCanvas3.timerFlag = false;
               GameCanvas3.startTimestamp = GameCanvas3.gameTime + 2000L;
               break;
            case 11:
               if(GameCanvas3.fadeSprite == null) {
                  GameCanvas3.fadeSprite = new Sprite(GameCanvas3.loadBytes("Fade.ajo"), -1, true);
                  SubdirResourceLoader.getInstance();
               }

               walker = new Walker(kind, x1, y1, x2, y2, x3, y3, param, GameCanvas3.fadeSprite);
            }

            if(walker != null) {
               if(walker.kind == 11) {
                  pickups.addElement(walker);
               }

               hazards.addElement(walker);
            }

            Mid.gameCanvas.repaintIfActive();
         }

         in.close();
         bytes.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      trackLength = (this.pathCount - 1) * 14;
      this.maxRunners = trackLength / 19 + 2;
      this.scrollSpeed = (10 + (index >> 3)) * 30;
      this.lastSpeedUpTime = startTime;
      GameCanvas3.loadProgress = GameCanvas3.loadTotal;
      Mid.gameCanvas.repaintIfActive();
      GameCanvas3.loading = false;
   }

   public static void resetTrack() {
      int i;
      for(i = 0; i < GameCanvas3.particleData.length; ++i) {
         GameCanvas3.particleData[i] = -1;
      }

      for(i = 0; i < GameCanvas3.effectData.length; ++i) {
         GameCanvas3.effectData[i] = -1;
      }

      windDir = 0;
      windTicks = 0;
      GameCanvas3.timerFlag = false;
      activeKind = -1;
      pressStart = -1L;
      pressOffset = 0L;
   }

   private void startLevel() {
      score = 0;
      kindTwoCount = 0;
      kindZeroCount = 0;
      kindSevenCount = 0;
      kindThreeCount = 0;
      kindOneCount = 0;

      for(int i = 0; i < this.runnerPool.size(); ++i) {
         ((Actor2)this.runnerPool.elementAt(i)).remove();
      }

      this.runnerPool.removeAllElements();
      if(levelPending) {
         freshStart = true;
         GameCanvas3.dialogText = "";
         GameCanvas3.levelTitle = "";
         if(!endless) {
            ++level;
         }

         saveProgress();
         hazards.removeAllElements();
         pickups.removeAllElements();
         this.loadLevel(level);
         resetPlayer();
         levelPending = false;
         if(this.runnerPool.capacity() < this.maxRunners) {
            int missing = this.maxRunners - this.runnerPool.size();

            for(int i = 0; i < missing; ++i) {
               Actor2 runner = new Actor2(6, 0, 0, player.targetX, player.targetY, -1);
               this.runnerPool.insertElementAt(runner, 0);
            }
         }
      }

      for(int i = 0; i < this.hazardCount; ++i) {
         this.hazardTimers[i] = 0L;
         this.hazardTypes[i] = 0;
      }

      targetScore = score + this.bonusTarget;
      finishedCount = 0;
      this.scrollAccum = 0;
      Actor2.nonIdleCount = 0;
      Actor2.aliveCount = 0;
      this.speed = 1200;
      head = null;
      activeKind = -1;
      this.comboMultiplier = 1;
      this.messageY = 0;
      this.hudTimer = 0;
      this.flashY = 0;
      this.flashTimer = 0;

      for(int i = 0; i < this.popupY.length; ++i) {
         this.popupY[i] = 0;
         this.popupTimers[i] = 0;
      }

      this.labelWidth = 0;

      for(int i = 0; i < 3; ++i) {
         this.particleActive[i] = -1;
      }

      GameCanvas3.backgroundBitmap = null;
      GameCanvas3.backgroundBitmap = GameCanvas3.loadImage((GameCanvas3.backgroundName = (new StringBuffer("bg_")).append(theme + 1).append(".png")).toString());
      this.resetLevel();
      if(endless) {
         GameCanvas3.nextGameMode = 1;
         GameCanvas3.gameMode = 1;
      } else {
         GameCanvas3.gameMode = 8;
         GameCanvas3.nextGameMode = 8;
      }

      lastTick = GameCanvas3.gameTime;
      topBarHeight = 0;
      bottomBarTop = 400;
   }

   private void spawnParticles(int x, int y, int kind) {
      for(int group = 0; group < this.particles.length; ++group) {
         if(this.particleActive[group] == -1) {
            int[][] burst = this.particles[group];

            for(int i = 0; i < burst.length; ++i) {
               burst[i][0] = x << 10;
               burst[i][1] = y << 10;
               burst[i][2] = (int)fromFixed((long)(GameCanvas3.randomGenerator.nextInt() % 1024 * 1000 * 30), 10);
               burst[i][3] = (int)fromFixed((long)(GameCanvas3.randomGenerator.nextInt() % 1024 * 1000 * 30), 10);
               burst[i][4] = 500;
            }

            this.particleActive[group] = 1;
            return;
         }
      }

   }

   static final void resetPlayer() {
      if(player == null) {
         player = new SlotManager();
      }

      player.reset();
      keys = 0;
   }

   // Removes a runner that left the track; reaching the end fails the level unless paused.
   private boolean withinBounds(Actor2 runner, int index) {
      if(GameCanvas3.nextGameMode == 5) {
         return true;
      }

      if(index < 0) {
         runner.remove();
         return false;
      }

      if(index >= trackLength) {
         if(!GameCanvas3.invincible) {
            GameCanvas3.nextGameMode = 5;
            GameCanvas3.keyHandler.reset();
            setScene(6);
            this.game.playMusic(GameCanvas3.musicLoseId, 0, false);
         } else {
            runner.remove();
         }

         return false;
      }

      return true;
   }

   // Starts pulling the runners behind a gap back together when the lanes match.
   private static void chainRunners(Actor2 runner, Actor2 previous, int reach) {
      if(runner.state != 5 && runner.nextState != 5 && runner.state != 6 && runner.nextState != 6) {
         if(previous != null && (previous.lane == runner.lane || previous.lane == -1 || runner.lane == -1)
                 && (previous.prev == null || previous.prev != null && previous.prev.state != 5 && previous.prev.nextState != 5)) {
            runner.setNextState(3);
            pressStart = System.currentTimeMillis();
            Actor2.rollClip = 1;
            int lastIndex = runner.getPathIndex();

            while((runner = runner.next) != null && runner.state != 5) {
               if(runner.nextState == 5) {
                  return;
               }

               int index;
               if(Math.abs((index = runner.getPathIndex()) - lastIndex) > reach + 19 + 2) {
                  return;
               }

               runner.setNextState(4);
               lastIndex = index;
            }

            return;
         }

         runner.setNextState(2);
      }
   }

   // Marks a runner as removed and applies the pickup it carries.
   private int popRunner(Actor2 runner, boolean collect) {
      int overlay = -1;
      runner.state = 5;
      runner.setNextState(5);
      runner.popAnim.reset();
      if(collect && runner.overlayId != -1) {
         switch(overlay = runner.overlayId) {
         case 0:
            activeKind = overlay;
            this.effectEndTime = GameCanvas3.gameTime + 10000L;
            this.statusText = GameCanvas3.languageStrings[55];
            this.messageX = this.centerText(this.statusText, runner.screenX, true);
            this.messageY = runner.screenY;
            if(!endless) {
               ++collectCounts[level];
               ++kindZeroCount;
               if(kindZeroCount == 5) {
                  Splash.trigger(174);
               }
            }
            break;
         case 1:
            this.statusText = GameCanvas3.languageStrings[56];
            this.messageX = this.centerText(this.statusText, runner.screenX, true);
            this.messageY = runner.screenY;
            if(lives < 9) {
               ++lives;
            }

            if(!endless) {
               ++collectCounts[level];
               ++kindOneCount;
               if(kindOneCount == 5) {
                  Splash.trigger(177);
               }
            }
            break;
         case 2:
            activeKind = overlay;
            this.effectEndTime = GameCanvas3.gameTime + 10000L;
            this.statusText = GameCanvas3.languageStrings[57];
            this.messageX = this.centerText(this.statusText, runner.screenX, true);
            this.messageY = runner.screenY;
            if(!endless) {
               ++collectCounts[level];
               ++kindTwoCount;
               if(kindTwoCount == 5) {
                  Splash.trigger(173);
               }
            }
            break;
         case 3:
            player.choice = -1;
            if(!endless) {
               ++collectCounts[level];
               ++kindThreeCount;
               if(kindThreeCount == 5) {
                  Splash.trigger(176);
               }
            }
            break;
         case 4:
            if(this.comboMultiplier < 2) {
               this.comboMultiplier = 2;
            }

            if(!endless) {
               ++collectCounts[level];
            }
            break;
         case 5:
            if(this.comboMultiplier < 3) {
               this.comboMultiplier = 3;
            }

            if(!endless) {
               ++collectCounts[level];
            }
            break;
         case 6:
            if(this.comboMultiplier < 4) {
               this.comboMultiplier = 4;
            }

            if(!endless) {
               ++collectCounts[level];
            }
            break;
         case 7:
            this.statusText = GameCanvas3.languageStrings[58];
            this.messageX = this.centerText(this.statusText, runner.screenX, true);
            this.messageY = runner.screenY;
            player.choice = -2;
            if(!endless) {
               ++collectCounts[level];
               ++kindSevenCount;
               if(kindSevenCount == 5) {
                  Splash.trigger(175);
               }
            }
            break;
         case 8:
            this.statusText = GameCanvas3.languageStrings[59];
            this.messageX = this.centerText(this.statusText, runner.screenX, true);
            this.messageY = runner.screenY;
            player.choice = -3;
            if(!endless) {
               ++collectCounts[level];
            }
            break;
         default:
            break;
         }
      }

      if(runner.lane == goalKind) {
         ++finishedCount;
      }

      return overlay;
   }

   // Returns the left edge that keeps the text around centerX inside the 240 pixel screen.
   private int centerText(String text, int centerX, boolean multiLine) {
      if(multiLine) {
         short[][] lines;
         short width = (lines = GameCanvas3.menuFont.wrapLines(text.toCharArray(), 240))[0][ScrollingFont.lineWidthIndex];

         for(int i = 1; i < lines.length; ++i) {
            short lineWidth;
            if((lineWidth = lines[i][ScrollingFont.lineWidthIndex]) > width) {
               width = lineWidth;
            }
         }

         this.labelWidth = width;
         int left;
         if((left = centerX - (width >> 1)) < 0) {
            return 0;
         }

         if(width > 239 - left) {
            return 239 - width;
         }

         return left;
      } else {
         short[][] lines;
         short width;
         int half = (width = (lines = GameCanvas3.menuFont.wrapLines(text.toCharArray(), Integer.MAX_VALUE))[0][ScrollingFont.lineWidthIndex]) >> 1;
         if(centerX - half < 0) {
            return half;
         }

         if(width > 239 - centerX - half) {
            return 239 - half;
         }

         return centerX;
      }
   }

   private int freePopupSlot() {
      int lowest = this.popupY[0];
      int slot = 0;

      for(int i = 1; i < 5 && lowest > 0; ++i) {
         int y;
         if((y = this.popupY[i]) < lowest) {
            lowest = y;
            slot = i;
         }
      }

      return slot;
   }

   private static int chainMultiplier(int position) {
      return position < 3?1:1 << position - 2;
   }

   private static void addScore(int points) {
      if((score += points) > 999999) {
         score = 999999;
      }

   }

   private void handleRunnerKind(Actor2 runner, boolean combo) {
      Actor2 cursor;
      switch(runner.lane) {
      case -3:
         cursor = head;

         while(cursor != null) {
            if((cursor == runner || cursor.lane == targetKind) && cursor.state != 5 && cursor.nextState != 5) {
               this.popRunner(cursor, false);
            }

            cursor = cursor.next;
         }

         shakeUntil = GameCanvas3.gameTime + 1000L;
         gapTimer = GameCanvas3.gameTime + 750L;
         resetScroll();
         setScene(8);
         break;
      case -2:
         cursor = head;

         while(cursor != null) {
            if(distanceSquared(runner.screenX, runner.screenY, cursor.screenX, cursor.screenY) < 1600L && cursor.state != 5 && cursor.nextState != 5) {
               this.popRunner(cursor, false);
            }

            cursor = cursor.next;
         }

         shakeUntil = GameCanvas3.gameTime + 1000L;
         GameCanvas3.explosionActive = true;
         GameCanvas3.explosionX = runner.screenX;
         GameCanvas3.explosionY = runner.screenY;
         this.comboText.delete(0, this.comboText.length());
         this.comboText.append(GameCanvas3.languageStrings[60]);
         this.flashX = this.centerText(this.comboText.toString(), runner.screenX, false);
         this.flashY = runner.screenY;
         break;
      case -1:
         if((cursor = runner.next) != null) {
            runner.lane = cursor.lane;
            if(this.chainCombo(runner, combo)) {
               return;
            }
         }

         if((cursor = runner.prev) != null) {
            runner.lane = cursor.lane;
            if(this.chainCombo(runner, combo)) {
               return;
            }
         }

         runner.lane = -1;
         break;
      default:
         this.chainCombo(runner, combo);
      }

   }

   // Distance along the track, minus the length skipped by teleport segments in between.
   private static int adjustForObstacles(int index, int otherIndex) {
      int distance = index - otherIndex;
      int segment = index / 14 << 1;
      int otherSegment;
      if((otherSegment = otherIndex / 14 << 1) >= 0 && segment < trackPoints.length - 2) {
         for(int i = 0; i < specialSegments.length; ++i) {
            if(segment >= specialSegments[i] && otherSegment <= specialSegments[i]) {
               distance -= 14;
            }
         }

         return distance;
      } else {
         return distance;
      }
   }

   // Removes the group around the runner when at least three neighbours share its lane.
   private boolean chainCombo(Actor2 runner, boolean combo) {
      int matches = 1;
      int lane = runner.lane;
      int previousIndex = runner.getPathIndex();
      int tolerance = Math.abs(this.scrollDelta) + 9 + 5;
      Actor2 cursor = runner;
      int index;
      for(; (cursor = cursor.next) != null && (cursor.lane == lane || cursor.lane == -1) && adjustForObstacles(index = cursor.getPathIndex(), previousIndex) <= tolerance + 19 && matches < 3; ++matches, previousIndex = index) {
      }

      cursor = runner;
      previousIndex = runner.getPathIndex();
      for(; (cursor = cursor.prev) != null && (cursor.lane == lane || cursor.lane == -1) && adjustForObstacles(previousIndex, index = cursor.getPathIndex()) <= tolerance + 19 && matches < 3; ++matches, previousIndex = index) {
      }

      if(matches >= 3) {
         Actor2 forward = runner;
         Actor2 backward = runner;
         int matchLane = runner.lane;
         int points = 0;
         int count = 0;
         if(!combo) {
            this.comboMultiplier = 1;
         } else {
            comboActive = true;
            ++this.comboMultiplier;
            if(!endless) {
               ++comboCounts[level];
               if(comboCounts[level] == 2) {
                  Splash.trigger(164);
               } else if(comboCounts[level] == 4) {
                  Splash.trigger(165);
               } else if(comboCounts[level] == 6) {
                  Splash.trigger(166);
               } else if(comboCounts[level] == 10) {
                  Splash.trigger(167);
               }
            }
         }

         while((forward = forward.next) != null && (forward.lane == matchLane || forward.lane == -1)) {
            this.popRunner(forward, true);
            points += chainMultiplier(count++);
         }

         if(forward != null && forward.state == 4) {
            forward.state = 0;
         }

         while((backward = backward.prev) != null && (backward.lane == matchLane || backward.lane == -1)) {
            this.popRunner(backward, true);
            points += chainMultiplier(count++);
         }

         this.popRunner(runner, true);
         int gained = (points + chainMultiplier(count)) * this.comboMultiplier;
         addScore(gained);
         int slot = this.freePopupSlot();
         StringBuffer text;
         (text = this.popupTexts[slot]).delete(0, text.length());
         text.append(gained);
         this.popupX[slot] = this.centerText(text.toString(), runner.screenX, false);
         this.popupY[slot] = runner.screenY;
         if(this.comboMultiplier > 1) {
            this.comboText.delete(0, this.comboText.length());
            this.comboText.append("x").append(this.comboMultiplier);
            this.flashX = this.popupX[slot];
            this.flashY = this.popupY[slot];
            this.spawnParticles(this.flashX, this.flashY, 1);
         }

         if(comboActive) {
            setScene(8);
            comboActive = false;
         }

         if(activeKind == 0) {
            for(Actor2 member = head; member != null; member = member.next) {
               if(member.state != 5 && member.nextState != 5) {
                  member.state = 8;
                  member.deadline = this.effectEndTime;
                  member.animState = 0;
               }
            }

            return true;
         }

         return true;
      } else {
         return false;
      }
   }

   private int findFreeRunner() {
      for(int i = 0; i < this.runnerPool.size(); ++i) {
         if(((Actor2)this.runnerPool.elementAt(i)).state == 6) {
            return i;
         }
      }

      return -1;
   }

   private void spawnRandom() {
      if(head != null) {
         boolean sameLane;
         switch(level / 5) {
         case 0:
            sameLane = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 100 <= 30;
            break;
         case 1:
            sameLane = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 100 <= 25;
            break;
         case 2:
            sameLane = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 100 <= 20;
            break;
         case 3:
            sameLane = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 100 <= 19;
            break;
         case 4:
            sameLane = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 100 <= 18;
            break;
         case 5:
            sameLane = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 100 <= 17;
            break;
         case 6:
            sameLane = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 100 <= 16;
            break;
         default:
            sameLane = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 100 <= 15;
         }

         if(sameLane) {
            this.spawnRunner(head.lane);
            return;
         }
      }

      int variants = runnerVariants();
      this.spawnRunner(Math.abs(GameCanvas3.randomGenerator.nextInt() % variants));
   }

   public static int runnerVariants() {
      int variants = 6;
      if(!endless) {
         if(level <= 2) {
            variants -= 2;
         } else if(level <= 5) {
            --variants;
         }
      }

      return variants;
   }

   private void spawnRunner(int lane) {
      if(Actor2.aliveCount < this.maxRunners - 1 && (endless || this.limitCount == -1 || Actor2.nonIdleCount < this.limitCount)) {
         int overlay = -1;
         int roll;
         if(Math.abs(GameCanvas3.randomGenerator.nextInt() % 100) <= 5) {
            if((roll = Math.abs(GameCanvas3.randomGenerator.nextInt() % 100)) < 17) {
               overlay = 2;
            } else if(roll < 34) {
               overlay = 0;
            } else if(roll <= 38 || roll >= 40) {
               if(roll < 53) {
                  overlay = 4;
               } else if(roll < 60) {
                  overlay = 5;
               } else if(roll < 65) {
                  overlay = 6;
               } else if(roll < 80) {
                  overlay = 3;
               } else if(roll < 82) {
                  overlay = 7;
               } else {
                  overlay = 8;
               }
            } else if(!endless) {
               overlay = 1;
            }
         }

         int free;
         Actor2 runner;
         if((free = this.findFreeRunner()) == -1) {
            runner = new Actor2(0, lane, 0, 0, 0, overlay);
            this.runnerPool.insertElementAt(runner, 0);
         } else {
            (runner = (Actor2)this.runnerPool.elementAt(free)).init(0, lane, 0, 0, 0, overlay);
         }

         if(head != null) {
            head.prev = runner;
            runner.next = head;
         }

         head = runner;
         this.lastSpawnTime = GameCanvas3.gameTime;
      }
   }

   static void startPause() {
      if(GameCanvas3.screenState == 2 && !timePaused) {
         pauseStart = System.currentTimeMillis();
         savedTime = GameCanvas3.gameTime;
         if(GameCanvas3.screenState != 1) {
            GameCanvas3.screenState = 1;
            Mid.gameCanvas.setScreen((byte)7, (byte)1);
         }

         timePaused = true;
      }

   }

   static final void resumeTimer() {
      if(timePaused) {
         timePaused = false;
         keys = 0;
         pauseElapsed = System.currentTimeMillis() - pauseStart;
         GameCanvas3.gameTime = savedTime;
         GameCanvas3.screenState = 2;
         GameCanvas3.gameMode = 2;
         GameCanvas3.nextGameMode = 2;
      }

   }

   final void handleInput() {
      int handled = 0;

      while(GameCanvas3.keyHandler.hasKeys) {
         if(++handled <= 3) {
            char key = GameCanvas3.keyHandler.readChar();
            switch(GameCanvas3.keyHandler.eventType) {
            case 0:
               if(GameCanvas3.gameMode == 3) {
                  if(key != 2 && key != '5') {
                     continue;
                  }

                  while(head != null) {
                     head.remove();
                  }

                  for(int position = this.resetPositions[this.resetPositions.length - 1]; position < trackLength; ++position) {
                     if(position >= this.maxPosition + 38) {
                        this.maxPosition = position;
                        addScore(10);
                     }
                  }

                  Splash.trigger(163);
                  GameCanvas3.nextGameMode = 4;
                  continue;
               }

               if(GameCanvas3.gameMode == 5) {
                  if(key != 2 && key != '5') {
                     continue;
                  }

                  while(head != null) {
                     head.remove();
                  }

                  continue;
               }

               if(GameCanvas3.gameMode == 8) {
                  if(key != 2 && key != '5' || !paused) {
                     continue;
                  }

                  GameCanvas3.nextGameMode = 1;
                  GameCanvas3.gameMode = 1;
                  paused = false;
                  repaint = true;
                  continue;
               }

               if(GameCanvas3.nextGameMode == 4) {
                  if(key != 0 && key != '5' && key != 2) {
                     continue;
                  }

                  if(level != 9 && level != 19 && level != 29) {
                     if(level >= 39) {
                        GameCanvas3.nextGameMode = 6;
                        continue;
                     }

                     levelPending = true;
                     repaint = true;
                     GameCanvas3.nextGameMode = 1;
                     continue;
                  }

                  levelProgress = level + 1;
                  saveProgress();
                  Mid.gameCanvas.unloadLevel();
                  this.resetLevel();
                  Mid.gameCanvas.loadAssets();
                  GameCanvas3.screenState = 1;
                  Mid.gameCanvas.setScreen((byte)11, (byte)5);
                  GameCanvas3.selectedItem = levelProgress / 10;
                  GameCanvas3.resetStage();
                  GameCanvas3.selectStage(GameCanvas3.selectedItem);
                  continue;
               }

               switch(key) {
               case '\u0001':
                  keys &= -2;
                  keys &= -3;
                  keys &= -5;
                  keys &= -9;
                  keys &= -17;
                  keys &= -33;
                  keys &= -1025;
                  keys &= -2049;
                  startPause();
                  break;
               case '\u0002':
               case '5':
                  keys |= 16;
                  keys &= -5;
                  keys &= -9;
                  keys &= -3;
                  keys &= -2;
                  break;
               case '\u0003':
               case '4':
                  keys |= 8;
                  keys &= -3;
                  keys &= -5;
                  break;
               case '\u0004':
               case '6':
                  keys |= 2;
                  keys &= -9;
                  keys &= -5;
                  break;
               case '\u0005':
               case '2':
                  keys |= 1;
                  keys &= -5;
                  break;
               case '\u0006':
               case '8':
                  keys |= 4;
                  keys &= -2;
                  break;
               case '0':
                  keys |= 32;
                  break;
               case '1':
                  if(GameCanvas3.cheatActivated) {
                     GameCanvas3.soundOn = !GameCanvas3.soundOn;
                  }
                  break;
               case '7':
                  if(GameCanvas3.cheatActivated) {
                     GameCanvas3.nextGameMode = 3;
                     this.game.playMusic(GameCanvas3.musicWinId, 0, false);
                  }
                  break;
               case '9':
                  if(GameCanvas3.cheatActivated) {
                     GameCanvas3.nextGameMode = 5;
                     setScene(6);
                  }
                  break;
               case '#':
                  keys |= 1024;
                  if(GameCanvas3.cheatActivated) {
                     player.choice = player.randomChoice();
                     player.nextSlot = player.randomChoice();
                  }
                  break;
               case '*':
                  keys |= 2048;
                  if(GameCanvas3.cheatActivated) {
                     GameCanvas3.invincible = true;
                  }
               }

               continue;
            case 1:
               switch(key) {
               case '\u0002':
               case '5':
                  keys &= -17;
                  break;
               case '\u0003':
               case '4':
                  keys &= -9;
                  break;
               case '\u0004':
               case '6':
                  keys &= -3;
                  break;
               case '\u0005':
               case '2':
                  keys &= -2;
                  break;
               case '\u0006':
               case '8':
                  keys &= -5;
                  break;
               case '1':
                  keys &= -2;
                  keys &= -9;
                  break;
               case '3':
                  keys &= -2;
                  keys &= -3;
                  break;
               case '7':
                  keys &= -5;
                  keys &= -9;
                  break;
               case '9':
                  keys &= -5;
                  keys &= -3;
                  break;
               case '0':
                  keys &= -33;
                  break;
               case '#':
                  keys &= -1025;
                  break;
               case '*':
                  keys &= -2049;
               }

               continue;
            default:
               continue;
            }
         }

         GameCanvas3.keyHandler.reset();
         break;
      }

      for(int bit = 1; bit <= 2048; bit <<= 1) {
         if((keys & bit) != 0) {
            switch(bit) {
            case 1:
               if(SlotManager.launchSide != 0 && SlotManager.launchSide != 4) {
                  this.velY = -9000;
               }
               break;
            case 2:
               if(SlotManager.launchSide != 2) {
                  this.velX = 6000;
               }
               break;
            case 4:
               if(SlotManager.launchSide != 3) {
                  this.velY = 9000;
               }
               break;
            case 8:
               if(SlotManager.launchSide != 1) {
                  this.velX = -6000;
               }
            }
         }
      }

   }

   private void checkHazards() {
      int count = hazards.size();
      Walker walker = null;

      for(int i = 0; i < count; ++i) {
         if((walker = (Walker)hazards.elementAt(i)).kind == 1 && player.phase != 1 && touchesPlayer(walker)) {
            player.phase = 1;
            return;
         }

         if(walker.kind == 8) {
            if(touchesPlayer(walker)) {
               player.choice = walker.timer;
               walker.frame = walker.timer + 6;
            } else {
               walker.frame = walker.timer;
            }
         } else if(walker.kind == 9 && touchesPlayer(walker)) {
            player.speedFactor = 5000;
         } else if(walker.kind == 10 && touchesPlayer(walker)) {
            if(GameCanvas3.timerFlag) {
               GameCanvas3.startTimestamp = GameCanvas3.gameTime;
            }

            GameCanvas3.timerFlag = false;
         }
      }

   }

   private static boolean touchesPlayer(Walker walker) {
      return boxesOverlap(player.ballAnim, player.targetX, player.targetY,
              Actor2.rollClip, walker.anim, walker.posX, walker.posY, walker.frame);
   }

   public static boolean boxesOverlap(TimedRenderer firstRenderer, int firstX, int firstY, int firstPhase,
                                      TimedRenderer secondRenderer, int secondX, int secondY, int secondPhase) {
      // Frame boxes hold x offset, y offset, width and height.
      short[] firstBox = firstRenderer.getFrame(System.currentTimeMillis(), firstPhase, true);
      short[] secondBox = secondRenderer.getFrame(System.currentTimeMillis(), secondPhase, true);

      return rectsOverlap(
              firstX + firstBox[0],  firstY + firstBox[1],  firstBox[2],  firstBox[3],
              secondX + secondBox[0], secondY + secondBox[1], secondBox[2], secondBox[3]
      );
   }

   public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
                               int x2, int y2, int w2, int h2) {
      // Zero-size boxes never collide
      if (w1 == 0 || h1 == 0 || w2 == 0 || h2 == 0) {
         return false;
      }

      boolean separated =
              (y2 + h2 < y1) ||          // second box is above the first
                      (y2 > y1 + h1) ||          // second box is below the first
                      (x2 + w2 < x1) ||          // second box is left of the first
                      (x2 > x1 + w1);            // second box is right of the first

      return !separated;
   }

   private void updatePlayer() {
      if(player.phase != 0) {
         return;
      }

      int stepX = (int)fromFixed((long)this.velX, 10);
      int stepY = (int)fromFixed((long)this.velY, 10);
      if(SlotManager.launchSide != 0) {
         if(SlotManager.launchSide == 1) {
            this.velX += this.speed * player.speedFactor / 1000;
         } else if(SlotManager.launchSide == 2) {
            this.velX -= this.speed * player.speedFactor / 1000;
         } else if(SlotManager.launchSide == 3) {
            this.velY -= this.speed * player.speedFactor / 1000;
         } else if(SlotManager.launchSide == 4) {
            // Wind pushes sideways in phases over the tick cycle.
            if(windTicks >= 550 && windTicks < 700) {
               int divisor;
               if((divisor = (700 - windTicks) / 100) == 0) {
                  divisor = 1;
               }

               this.velX += this.speed * player.speedFactor / 500 / divisor;
            } else if(windTicks >= 700 && windTicks < 1000) {
               this.velX += this.speed * player.speedFactor / 500;
            } else if(windTicks >= 1000 && windTicks < 1100) {
               int divisor;
               if((divisor = (windTicks - 1000) * 5 / 100) == 0) {
                  divisor = 1;
               }

               this.velX += this.speed * player.speedFactor / 500 / divisor;
            } else if(windTicks >= 1550 && windTicks < 1700) {
               int divisor;
               if((divisor = (1700 - windTicks) / 100) == 0) {
                  divisor = 1;
               }

               this.velX -= this.speed * player.speedFactor / 500 / divisor;
            } else if(windTicks >= 1700 && windTicks < 2000) {
               this.velX -= this.speed * player.speedFactor / 500;
            } else if(windTicks >= 2000 && windTicks < 2100) {
               int divisor;
               if((divisor = (windTicks - 2000) * 5 / 100) == 0) {
                  divisor = 1;
               }

               this.velX -= this.speed * player.speedFactor / 500 / divisor;
            }

            this.velY += this.speed * player.speedFactor / 1000;
         }
      } else {
         this.velY += this.speed * player.speedFactor / 1000;
      }

      if(stepX != 0) {
         this.velX %= 1024;
         player.targetX += stepX;
         if(SlotManager.launchSide != 0 && SlotManager.launchSide != 3 && SlotManager.launchSide != 4) {
            if(SlotManager.launchSide == 1 && player.targetX >= 248 || SlotManager.launchSide == 2 && player.targetX <= -9) {
               resetPlayer();
            }
         } else if(player.targetX < 9) {
            player.targetX = 9;
            this.velX = 0;
         } else if(player.targetX >= 230) {
            player.targetX = 230;
            this.velX = 0;
         }
      }

      if(stepY != 0) {
         this.velY = wrap(this.velY, 1024);
         player.targetY += stepY;
         if(SlotManager.launchSide != 1 && SlotManager.launchSide != 2) {
            if(SlotManager.launchSide == 0 && player.targetY >= 408 || SlotManager.launchSide == 3 && player.targetY <= 45 || SlotManager.launchSide == 4 && player.targetY >= 408) {
               resetPlayer();
            }
         } else if(player.targetY < 45) {
            player.targetY = 45;
            this.velY = 0;
         } else if(player.targetY >= 390) {
            player.targetY = 390;
            this.velY = 0;
         }
      }

      Actor2 closest = null;
      long best = Long.MAX_VALUE;

      for(Actor2 runner = head; runner != null; runner = runner.next) {
         if(runner.state != 5 && runner.nextState != 5) {
            int runnerX = runner.screenX;
            int runnerY = runner.screenY;
            long distance;
            if((distance = distanceSquared(player.targetX, player.targetY, runnerX, runnerY)) < 361L && best > distance) {
               closest = runner;
               best = distance;
            }
         }
      }

      if(closest != null) {
         this.targetKind = closest.lane;
         int insertIndex = closest.getPathIndex() + 9;
         int behindIndex = closest.getPathIndex() - 9;
         if(insertIndex < trackLength) {
            if(behindIndex > 0) {
               int fraction = (insertIndex % 14 << 10) / 14;
               int segment = insertIndex / 14 << 1;
               int aheadX = lerp(trackPoints[segment], trackPoints[segment + 2], 0L, 1024L, (long)fraction);
               int aheadY = lerp(trackPoints[segment + 1], trackPoints[segment + 3], 0L, 1024L, (long)fraction);
               int behindFraction = (behindIndex % 14 << 10) / 14;
               int behindSegment = behindIndex / 14 << 1;
               int behindX = lerp(trackPoints[behindSegment], trackPoints[behindSegment + 2], 0L, 1024L, (long)behindFraction);
               int behindY = lerp(trackPoints[behindSegment + 1], trackPoints[behindSegment + 3], 0L, 1024L, (long)behindFraction);
               if(distanceSquared(player.targetX, player.targetY, aheadX, aheadY) > distanceSquared(player.targetX, player.targetY, behindX, behindY)) {
                  insertIndex = behindIndex;
               }
            }
         } else {
            insertIndex = behindIndex;
         }

         int lane = player.choice;
         if(Actor2.aliveCount < this.maxRunners) {
            int free;
            Actor2 added;
            if((free = this.findFreeRunner()) == -1) {
               added = new Actor2(1, lane, insertIndex, player.targetX, player.targetY, -1);
               this.runnerPool.insertElementAt(added, 0);
            } else {
               (added = (Actor2)this.runnerPool.elementAt(free)).init(1, lane, insertIndex, player.targetX, player.targetY, -1);
            }

            Actor2 cursor;
            if((cursor = head) == null) {
               head = added;
            } else if(cursor.getPathIndex() >= insertIndex) {
               added.next = cursor;
               cursor.prev = added;
               head = added;
            } else {
               for(; cursor.next != null && cursor.next.getPathIndex() < insertIndex; cursor = cursor.next) {
               }

               added.next = cursor.next;
               if(cursor.next != null) {
                  cursor.next.prev = added;
               }

               added.prev = cursor;
               cursor.next = added;
            }
         }

         resetPlayer();
      }

      for(int i = 0; i < this.hazardCount; ++i) {
         if(this.hazardTimers[i] >= GameCanvas3.gameTime) {
            int offset = i << 1;
            short[] box = GameCanvas3.itemSprite.frames[GameCanvas3.itemSprite.frameAt(this.hazardTypes[i], 0L, true)];
            if(rectsOverlap(player.targetX - 9, player.targetY - 9, 19, 19,
                    this.hazardPositions[offset] + box[0],
                    this.hazardPositions[offset + 1] + box[1],
                    box[2], box[3])) {
               this.hazardTimers[i] = 0L;
               addScore(hazardPoints[this.hazardTypes[i]]);
               int slot = this.freePopupSlot();
               StringBuffer text;
               (text = this.popupTexts[slot]).delete(0, text.length());
               text.append((new StringBuffer()).append(hazardPoints[this.hazardTypes[i]]).toString());
               this.popupX[slot] = this.centerText(text.toString(), this.hazardPositions[offset], false);
               this.popupY[slot] = this.hazardPositions[offset + 1];
               this.spawnParticles(this.hazardPositions[offset], this.hazardPositions[offset + 1], 1);
               player.phase = 1;
            }
         }
      }

      this.checkHazards();
   }

   // Moves a freshly inserted runner towards its place on the track and pushes the next one aside.
   private int moveRunner(Actor2 runner, int index) {
      int startX = runner.screenX;
      int startY = runner.screenY;
      int target = index + 19;
      Actor2 previous = runner.prev;
      if(this.withinBounds(runner, target)) {
         int fraction = (target % 14 << 10) / 14;
         int segment = target / 14 << 1;
         int pathX = lerp(trackPoints[segment], trackPoints[segment + 2], 0L, 1024L, (long)fraction);
         int pathY = lerp(trackPoints[segment + 1], trackPoints[segment + 3], 0L, 1024L, (long)fraction);
         boolean teleport = false;

         for(int i = 0; i < specialSegments.length; ++i) {
            if(specialSegments[i] == segment) {
               teleport = true;
               break;
            }
         }

         int dx = pathX - startX;
         int dy = pathY - startY;
         runner.setPathIndex(target);
         if(runner.stateTime > this.lastSpawnTime && (Math.abs(dx) > 9 || Math.abs(dy) > 9)) {
            if(!teleport) {
               if(dx > 3) {
                  dx = 3;
               } else if(dx < -3) {
                  dx = -3;
               }

               if(dy > 3) {
                  dy = 3;
               } else if(dy < -3) {
                  dy = -3;
               }
            }

            runner.screenX += dx;
            runner.screenY += dy;
            if(previous != null && Math.abs(target - previous.getPathIndex()) <= 28) {
               previous.updatePosition();
               int offsetX = runner.screenX - previous.screenX;
               int offsetY = runner.screenY - previous.screenY;
               long distance = distanceSquared(runner.screenX, runner.screenY, previous.screenX, previous.screenY);
               int pushedX = 0;
               int pushedY = 0;
               if(distance < 361L) {
                  int length;
                  if((length = sqrt((long)(offsetX * offsetX + offsetY * offsetY))) == 0) {
                     length = 1;
                  }

                  pushedX = previous.screenX + offsetX * 19 / length;
                  pushedY = previous.screenY + offsetY * 19 / length;
                  offsetX = pushedX - previous.screenX;
                  offsetY = pushedY - previous.screenY;
               }

               int segmentX = trackPoints[segment + 2] - trackPoints[segment];
               int segmentY = trackPoints[segment + 3] - trackPoints[segment + 1];
               int along = (offsetX * segmentX + offsetY * segmentY) / sqrt((long)(segmentX * segmentX + segmentY * segmentY));
               if(distance < 361L && along > 0) {
                  runner.screenX = pushedX;
                  runner.screenY = pushedY;
                  runner.setPathIndex(index + along);
               }
            }

            Actor2 next;
            if((next = runner.next) != null) {
               next.updatePosition();
               if(distanceSquared(runner.screenX, runner.screenY, next.screenX, next.screenY) < 361L) {
                  if(next.getPathIndex() < runner.getPathIndex()) {
                     next.setPathIndex(runner.getPathIndex() - 1);
                  }

                  do {
                     next.setPathIndex(next.getPathIndex() + 1);
                     if(next.getPathIndex() >= trackLength) {
                        break;
                     }

                     next.updatePosition();
                  } while(distanceSquared(runner.screenX, runner.screenY, next.screenX, next.screenY) < 361L);

                  next.setPathIndex(next.getPathIndex() - 1);
                  return next.getPathIndex() - 19;
               }
            }
         } else {
            if(previous != null && Math.abs(target - previous.getPathIndex()) <= 28) {
               runner.setNextState(0);
            } else {
               runner.setNextState(2);
            }

            this.handleRunnerKind(runner, false);
         }

         return runner.getPathIndex();
      } else {
         return target;
      }
   }

   private static void updateRunners() {
      for(Actor2 runner = head; runner != null; runner = runner.next) {
         runner.update();
      }

   }

   private void updateTimers() {
      if(this.messageY > 0) {
         this.hudTimer += 650;
         if(this.hudTimer > 1024) {
            this.hudTimer = wrap(this.hudTimer, 1024);
            --this.messageY;
         }
      }

      for(int i = 0; i < 5; ++i) {
         if(this.popupY[i] > 0) {
            this.popupTimers[i] += 1905;
            if(this.popupTimers[i] > 1024) {
               this.popupTimers[i] = wrap(this.popupTimers[i], 1024);
               --this.popupY[i];
            }
         }
      }

      if(this.flashY > 0) {
         this.flashTimer += 800;
         if(this.flashTimer > 1024) {
            this.flashTimer = wrap(this.flashTimer, 1024);
            --this.flashY;
         }
      }

   }

   final void update() {
      if(!timePaused) {
         frame: {
            switch(GameCanvas3.gameMode) {
            case 1:
               startTime = GameCanvas3.gameTime;
               if(Actor2.nonIdleCount < this.maxCount) {
                  if(this.lastSpawnTime <= GameCanvas3.gameTime) {
                     this.spawnRandom();
                  }
                  break;
               }

               GameCanvas3.nextGameMode = 2;
               GameCanvas3.gameMode = 2;
               if(GameCanvas3.startTimestamp != 0L) {
                  GameCanvas3.startTimestamp = GameCanvas3.gameTime - 500L;
               }

               if(level == 0) {
                  playDialog(0, true);
               } else if(level == 7) {
                  playDialog(3, true);
               }
               break;
            case 3:
               setScene(5);
               if(head == null) {
                  int step = this.resetPositions.length;

                  for(int i = 0; i < this.resetPositions.length; ++i) {
                     if(this.resetPositions[i] < trackLength) {
                        this.resetPositions[i] += step;
                     }

                     --step;
                  }

                  int last;
                  if((last = this.resetPositions[this.resetPositions.length - 1]) >= trackLength) {
                     int rising = 0;

                     for(int i = 1; i < this.popupY.length; ++i) {
                        if(this.popupY[i] > this.popupY[i - 1]) {
                           rising = i;
                        }
                     }

                     if(rising <= 0) {
                        Splash.trigger(163);
                        GameCanvas3.nextGameMode = 4;
                     }
                  } else if(last >= this.maxPosition + 38) {
                     this.maxPosition = last;
                     addScore(10);
                     int fraction = (last % 14 << 10) / 14;
                     int segment = last / 14 << 1;
                     int x = 0 + lerp(trackPoints[segment], trackPoints[segment + 2], 0L, 1024L, (long)fraction);
                     int y = 0 + lerp(trackPoints[segment + 1], trackPoints[segment + 3], 0L, 1024L, (long)fraction);
                     int slot = this.freePopupSlot();
                     StringBuffer text;
                     (text = this.popupTexts[slot]).delete(0, text.length());
                     text.append("10");
                     this.popupX[slot] = this.centerText(text.toString(), x, false);
                     this.popupY[slot] = y;
                  }
               } else {
                  Actor2 runner;
                  for(runner = head; runner != null && runner.nextState != 6; runner = runner.next) {
                  }

                  if(runner == null && head.nextState != 5) {
                     head.setNextState(5);
                     head.popAnim.reset();
                  }

                  updateRunners();
               }

               this.updateTimers();
               break frame;
            case 4:
               break frame;
            case 5:
               if(head != null) {
                  Actor2 runner;
                  for(runner = head; runner != null && runner.lane == 6; runner = runner.next) {
                  }

                  if(runner != null) {
                     runner.lane = 6;
                     break frame;
                  }

                  Actor2 falling = head;

                  for(int drop = 10; falling != null && drop > 0; --drop, falling = falling.next) {
                     falling.screenY += drop;
                     if(falling.screenY >= 418) {
                        falling.remove();
                     }
                  }

                  if(head == null) {
                     shakeUntil = GameCanvas3.gameTime + 2000L;
                  }
                  break frame;
               }

               if(endless) {
                  if(score > highScores[level]) {
                     highScores[level] = score;
                  }

                  if(shakeUntil <= GameCanvas3.gameTime) {
                     saveProgress();
                     Mid.gameCanvas.unloadLevel();
                     this.resetLevel();
                     Mid.gameCanvas.loadAssets();
                     GameCanvas3.screenState = 1;
                     Mid.gameCanvas.setScreen((byte)11, (byte)5);
                     return;
                  }
                  break frame;
               }

               if(shakeUntil <= GameCanvas3.gameTime) {
                  if(!GameCanvas3.cheatActivated) {
                     --lives;
                  }

                  if(lives <= 0) {
                     if(level != 0) {
                        levelPending = true;
                     }

                     // Game over sends the player back to the first level of the current group of ten.
                     switch(level /= 10) {
                     case 0:
                        level = 0;
                        break;
                     case 1:
                        level = 10;
                        break;
                     case 2:
                        level = 20;
                        break;
                     case 3:
                        level = 30;
                     }

                     for(int i = level; i < 40; ++i) {
                        comboCounts[i] = 0;
                     }

                     for(int i = level; i < 40; ++i) {
                        collectCounts[i] = 0;
                     }

                     for(int i = level; i < 40; ++i) {
                        stars[i] = 0;
                     }

                     levelProgress = level;
                     --level;
                     lives = 6;
                     score = 0;
                     if(PageView.run(1, 1, GameCanvas3.languageStrings[245].toCharArray(), GameCanvas3.languageStrings[244].toCharArray(), GameCanvas3.menuFont, this.game, 3) == 1) {
                        saveProgress();
                        GameCanvas3.getMidiPlayer().stopAll();
                        levelPending = true;
                        this.setup();
                        repaint = true;
                     } else {
                        saveProgress();
                        GameCanvas3.screenState = 1;
                        Mid.gameCanvas.unloadLevel();
                        Mid.gameCanvas.loadAssets();
                        Mid.gameCanvas.setScreen((byte)0, (byte)1);
                     }
                  } else {
                     freshStart = false;
                     startTime = GameCanvas3.gameTime;
                     GameCanvas3.nextGameMode = 1;
                     repaint = true;
                     resetTrack();
                     if(GameCanvas3.startTimestamp != 0L) {
                        GameCanvas3.startTimestamp = GameCanvas3.gameTime - 500L;
                     }

                     resetPlayer();
                  }

                  this.resetLevel();
               }
               break frame;
            case 6:
               endless = false;
               saveProgress();
               this.game.playCutscene("cg2.ajo");
               break frame;
            case 8:
               if(lastTick < GameCanvas3.gameTime) {
                  paused = true;
                  if(topBarHeight < 66) {
                     topBarHeight += 2;
                  }

                  if(bottomBarTop > 334) {
                     bottomBarTop -= 2;
                  }
               }

               if(lastTick + 3000L < GameCanvas3.gameTime) {
                  paused = false;
                  GameCanvas3.nextGameMode = 1;
                  GameCanvas3.gameMode = 1;
               }
               break frame;
            default:
               break;
            }

            if(activeKind != -1 && (this.effectEndTime < GameCanvas3.gameTime || Actor2.aliveCount <= 1)) {
               activeKind = -1;
               Actor2.rollClip = 0;
            }

            if(endless) {
               // Endless mode speeds up every 30 seconds.
               long bonus = (GameCanvas3.gameTime - this.lastSpeedUpTime) / 30000L * 30L;
               this.scrollSpeed = (int)((long)this.scrollSpeed + bonus);
               if(bonus > 0L) {
                  this.lastSpeedUpTime = GameCanvas3.gameTime;
               }
            }

            int hazardTotal = hazards.size();

            for(int i = 0; i < hazardTotal; ++i) {
               ((Walker)hazards.elementAt(i)).tick();
            }

            this.updateTimers();
            Actor2 runner = head;
            Actor2.rollClip = 0;
            chain: {
               if(runner != null) {
                  if(runner.getPathIndex() >= 19 && activeKind != 2) {
                     this.spawnRandom();
                     runner = head;
                  }

                  if(pressStart != -1L) {
                     if(pauseElapsed != 0L) {
                        pressStart += pauseElapsed;
                        pauseElapsed = 0L;
                     }

                     long held = System.currentTimeMillis() - pressStart;
                     long travel = (5000L * held + 1500L * held * held / 2000L) / 1000L;
                     pressOffset = (int)fromFixed((long)this.scrollAccum - travel - 1024L, 10);
                  } else if(pauseElapsed != 0L) {
                     pauseElapsed = 0L;
                  }

                  if(activeKind == 2) {
                     Actor2.rollClip = 1;
                     this.scrollAccum -= this.scrollSpeed;
                  } else if(pressStart == -1L && pressOffset < 0L) {
                     this.scrollAccum = (int)((long)this.scrollAccum + (pressOffset << 10));
                     ++pressOffset;
                  } else if(activeKind != 0) {
                     this.scrollAccum += this.scrollSpeed;
                  }

                  this.scrollDelta = (int)fromFixed((long)this.scrollAccum, 10);
                  if(this.scrollDelta != 0) {
                     this.scrollAccum = wrap(this.scrollAccum, 1024);
                     runner.setPathIndex(runner.getPathIndex() + this.scrollDelta);
                     if(runner.state == 1) {
                        runner.stateTime = GameCanvas3.gameTime + 60L;
                        this.moveRunner(runner, runner.getPathIndex() - 19);
                     }

                     while(!this.withinBounds(runner, runner.getPathIndex())) {
                        if((runner = head) == null) {
                           this.spawnRandom();
                           break chain;
                        }

                        runner.setPathIndex(runner.getPathIndex() + this.scrollDelta);
                     }
                  }

                  this.maxPosition = runner.getPathIndex();
                  int previousIndex = runner.getPathIndex();
                  boolean stalled = false;

                  while((runner = runner.next) != null) {
                     int index = runner.getPathIndex();
                     if(runner.getPathIndex() > this.maxPosition) {
                        this.maxPosition = runner.getPathIndex();
                     }

                     int reach = Math.abs(this.scrollDelta) + 9;
                     int limit = reach + 3;
                     // A gap exists when this runner is too far from the one before it.
                     boolean gap = false;
                     if(index - previousIndex > limit + 19) {
                        gap = true;
                        int segment;
                        if((segment = index / 14 << 1) >= 0 && segment < trackPoints.length - 2) {
                           for(int i = 0; i < specialSegments.length; ++i) {
                              if(specialSegments[i] == segment - 2) {
                                 gap = index - previousIndex - 14 > limit + 19;
                                 break;
                              }
                           }
                        }
                     }

                     if(gap) {
                        switch(runner.state) {
                        case 0:
                        case 2:
                           chainRunners(runner, runner.prev, reach);
                           if(runner.state == 2) {
                              stalled = true;
                           }

                           previousIndex = runner.getPathIndex();
                           break;
                        case 1: {
                           int target = previousIndex;
                           Actor2 next;
                           if((next = runner.next) != null) {
                              target = next.getPathIndex() - 38;
                           }

                           runner.stateTime = GameCanvas3.gameTime + 120L;
                           previousIndex = this.moveRunner(runner, target);
                           break;
                        }
                        case 3:
                           runner.setPathIndex(runner.getPathIndex() + (int)pressOffset);
                           this.scrollDelta = this.scrollDelta < pressOffset?this.scrollDelta:(int)pressOffset;
                           if(runner.getPathIndex() < previousIndex + 19) {
                              runner.setPathIndex(previousIndex + 19);
                           }

                           previousIndex = runner.getPathIndex();
                           if(pressStart == -1L) {
                              chainRunners(runner, runner.prev, reach);
                           }
                           break;
                        case 4:
                           runner.setPathIndex(previousIndex + 19);
                           previousIndex = runner.getPathIndex();
                           break;
                        case 5:
                        case 6:
                           break;
                        case 7:
                           chainRunners(runner, runner.prev, reach);
                           runner.setPathIndex(previousIndex + 19);
                           this.scrollDelta = this.scrollDelta < pressOffset?this.scrollDelta:(int)pressOffset;
                           if(runner.getPathIndex() < previousIndex + 19) {
                              runner.setPathIndex(previousIndex + 19);
                           }

                           previousIndex = runner.getPathIndex();
                           if(pressOffset >= 0L) {
                              runner.setNextState(0);
                           }
                           break;
                        default:
                           previousIndex = runner.getPathIndex();
                        }
                     } else {
                        switch(runner.state) {
                        case 1:
                           runner.stateTime = GameCanvas3.gameTime + 120L;
                           previousIndex = this.moveRunner(runner, previousIndex);
                           break;
                        case 3: {
                           for(Actor2 member = runner; member != null && (member.state == 4 || member.state == 3) && member.nextState != 5
                                   && member.nextState != 6; member = member.next) {
                              member.setNextState(7);
                              pressStart = -1L;
                              Actor2.rollClip = 0;
                           }

                           Actor2 before;
                           if((before = runner.prev).nextState != 5 && before.state != 5) {
                              this.handleRunnerKind(runner, true);
                           }

                           runner.setPathIndex(previousIndex + 19);
                           previousIndex = runner.getPathIndex();
                           break;
                        }
                        case 5:
                        case 6:
                           break;
                        case 7:
                           runner.setPathIndex(previousIndex + 19);
                           this.scrollDelta = this.scrollDelta < pressOffset?this.scrollDelta:(int)pressOffset;
                           if(runner.getPathIndex() < previousIndex + 19) {
                              runner.setPathIndex(previousIndex + 19);
                           }

                           previousIndex = runner.getPathIndex();
                           if(pressOffset >= 0L) {
                              runner.setNextState(0);
                           }
                           break;
                        default:
                           if(runner.prev != null && runner.prev.screenX > -19 && runner.prev.screenX < 258 && runner.prev.screenY > -19
                                   && runner.prev.screenY < 418) {
                              runner.savedIndex = runner.getPathIndex();
                              long spacing = sqrt(distanceSquared(runner.screenX, runner.screenY, runner.prev.screenX, runner.prev.screenY));
                              runner.setPathIndex(previousIndex + 19);
                              runner.updatePosition();
                              int lastX;
                              int lastY;
                              do {
                                 long distance = sqrt(distanceSquared(runner.screenX, runner.screenY, runner.prev.screenX, runner.prev.screenY));
                                 if(19L - distance <= 1L) {
                                    break;
                                 }

                                 long step = 19L - distance > 1L?1L:19L - distance;
                                 runner.setPathIndex(runner.getPathIndex() + (int)step);
                                 lastX = runner.screenX;
                                 lastY = runner.screenY;
                                 runner.updatePosition();
                              } while(lastX != runner.screenX || lastY != runner.screenY);

                              if(!stalled && (pressStart != -1L || pressStart == -1L && pressOffset >= 0L)) {
                                 if(Actor2.rollClip == 0 && this.scrollDelta >= 0) {
                                    if(spacing - 19L < 1L) {
                                       if(runner.getPathIndex() < runner.savedIndex + this.scrollDelta) {
                                          runner.setPathIndex(runner.savedIndex + this.scrollDelta);
                                       }
                                    } else if(runner.getPathIndex() < runner.savedIndex) {
                                       runner.setPathIndex(runner.savedIndex);
                                    }
                                 } else if(Actor2.rollClip == 1) {
                                    if(spacing - 19L > 0L) {
                                       if(runner.getPathIndex() > runner.savedIndex + this.scrollDelta) {
                                          runner.setPathIndex(runner.savedIndex + this.scrollDelta);
                                       }
                                    } else if(runner.getPathIndex() > runner.savedIndex) {
                                       runner.setPathIndex(runner.savedIndex);
                                    }
                                 }
                              }

                              runner.updatePosition();
                              previousIndex = runner.getPathIndex();
                              break;
                           }

                           runner.setPathIndex(previousIndex + 19);
                           previousIndex = runner.getPathIndex();
                        }
                     }

                     this.withinBounds(runner, runner.getPathIndex());
                  }
               } else {
                  this.spawnRandom();
                  this.maxPosition = 0;
               }
            }

            this.updatePlayer();
            updateRunners();
            player.update();

            for(int group = 0; group < this.particles.length; ++group) {
               int kind;
               if((kind = this.particleActive[group]) != -1) {
                  int[][] burst = this.particles[group];
                  boolean finished = true;

                  for(int i = 0; i < burst.length; ++i) {
                     if(burst[i][4] > 0) {
                        burst[i][4] -= 30;
                        if(burst[i][4] > 0) {
                           finished = false;
                           switch(kind) {
                           case 0:
                              break;
                           default:
                              burst[i][0] += burst[i][2];
                              burst[i][1] += burst[i][3];
                           }
                        }
                     }
                  }

                  if(finished) {
                     this.particleActive[group] = -1;
                  }
               }
            }

            if(this.hazardCount > 0 && GameCanvas3.randomGenerator.nextInt() % 1000 >= 999) {
               int pick = Math.abs(GameCanvas3.randomGenerator.nextInt() % this.hazardCount);
               if(this.hazardTimers[pick] < GameCanvas3.gameTime) {
                  this.hazardTimers[pick] = GameCanvas3.gameTime + 30000L;
                  this.hazardTypes[pick] = (byte)(Math.abs(GameCanvas3.randomGenerator.nextInt()) % 5);
               }
            }

            if(SlotManager.launchSide == 1 || SlotManager.launchSide == 2 || SlotManager.launchSide == 3) {
               // Background particles: x, y, speed, type and phase per entry.
               for(int i = 0; i < GameCanvas3.particleData.length; i += 5) {
                  if(GameCanvas3.particleData[i] != -1 && GameCanvas3.particleData[i] >= -10240 && GameCanvas3.particleData[i] <= 256000 && GameCanvas3.particleData[i + 1] >= -10240) {
                     if(SlotManager.launchSide != 0) {
                        if(SlotManager.launchSide == 1) {
                           GameCanvas3.particleData[i] += GameCanvas3.particleData[i + 2];
                        } else if(SlotManager.launchSide == 2) {
                           GameCanvas3.particleData[i] -= GameCanvas3.particleData[i + 2];
                        } else if(SlotManager.launchSide == 3) {
                           GameCanvas3.particleData[i + 1] -= GameCanvas3.particleData[i + 2];
                        }
                     }
                  } else {
                     if(GameCanvas3.particleData[i] == -1) {
                        GameCanvas3.particleData[i] = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 240 << 10;
                        GameCanvas3.particleData[i + 1] = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 400 << 10;
                     } else if(SlotManager.launchSide == 1) {
                        GameCanvas3.particleData[i] = -10240;
                        GameCanvas3.particleData[i + 1] = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 400 << 10;
                     } else if(SlotManager.launchSide == 2) {
                        GameCanvas3.particleData[i] = 256000;
                        GameCanvas3.particleData[i + 1] = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 400 << 10;
                     } else if(SlotManager.launchSide == 3) {
                        GameCanvas3.particleData[i] = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 240 << 10;
                        GameCanvas3.particleData[i + 1] = 419840;
                     }

                     GameCanvas3.particleData[i + 2] = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 1024 + 2048;
                     GameCanvas3.particleData[i + 3] = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 4;
                     GameCanvas3.particleData[i + 4] = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 10000;
                  }
               }
            } else if(SlotManager.launchSide == 4) {
               if(++windTicks >= 0 && windTicks < 500) {
                  windDir = -1536;
               } else if(windTicks >= 500 && windTicks < 1000) {
                  windDir = 6144;
               } else if(windTicks >= 1000 && windTicks < 1500) {
                  windDir = 1536;
               } else if(windTicks >= 1500 && windTicks < 2000) {
                  windDir = -6144;
               } else if(windTicks >= 2100) {
                  windDir = -2048;
                  windTicks = 0;
               }

               // Leaves: x, y, x speed, unused, phase, mass and flutter counter per entry.
               for(int i = 0; i < GameCanvas3.effectData.length; i += 7) {
                  if(GameCanvas3.effectData[i] != -1 && GameCanvas3.effectData[i + 1] <= 419840) {
                     GameCanvas3.effectData[i] += GameCanvas3.effectData[i + 2];
                     if(GameCanvas3.effectData[i + 6] < 0) {
                        int lift = GameCanvas3.effectData[i + 6] < -10?-10:GameCanvas3.effectData[i + 6];
                        GameCanvas3.effectData[i + 1] += Math.abs(GameCanvas3.randomGenerator.nextInt()) % 20 * lift;
                        ++GameCanvas3.effectData[i + 6];
                        if(GameCanvas3.effectData[i + 6] >= 0) {
                           GameCanvas3.effectData[i + 6] = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 100 - 20;
                           if(GameCanvas3.effectData[i + 6] < 0) {
                              GameCanvas3.effectData[i + 6] -= 10;
                           }
                        }
                     } else {
                        int fall = GameCanvas3.effectData[i + 6] > 20?20:GameCanvas3.effectData[i + 6];
                        GameCanvas3.effectData[i + 1] += (Math.abs(GameCanvas3.randomGenerator.nextInt()) % 70 + 10) * fall;
                        --GameCanvas3.effectData[i + 6];
                        if(GameCanvas3.effectData[i + 6] < 0) {
                           GameCanvas3.effectData[i + 6] = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 100 - 20;
                        }
                     }

                     int push = (windDir - GameCanvas3.effectData[i + 2] << 10) / GameCanvas3.effectData[i + 5];
                     GameCanvas3.effectData[i + 2] += push;
                     if(GameCanvas3.effectData[i + 2] > 0) {
                        GameCanvas3.effectData[i + 2] -= (this.unit << 10) / GameCanvas3.effectData[i + 5];
                        if(GameCanvas3.effectData[i + 2] < 0) {
                           GameCanvas3.effectData[i + 2] = 0;
                        }
                     } else if(GameCanvas3.effectData[i + 2] < 0) {
                        GameCanvas3.effectData[i + 2] += (this.unit << 10) / GameCanvas3.effectData[i + 5];
                        if(GameCanvas3.effectData[i + 2] > 0) {
                           GameCanvas3.effectData[i + 2] = 0;
                        }
                     }
                  } else {
                     if(GameCanvas3.effectData[i] == -1) {
                        GameCanvas3.effectData[i] = (Math.abs(GameCanvas3.randomGenerator.nextInt()) % 240 << 12) - 491520;
                        GameCanvas3.effectData[i + 1] = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 400 << 10;
                     } else {
                        GameCanvas3.effectData[i] = (Math.abs(GameCanvas3.randomGenerator.nextInt()) % 240 << 12) - 245760 - 122880;
                        GameCanvas3.effectData[i + 1] = -10240;
                     }

                     GameCanvas3.effectData[i + 2] = 0;
                     GameCanvas3.effectData[i + 3] = 0;
                     GameCanvas3.effectData[i + 4] = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 10000;
                     GameCanvas3.effectData[i + 5] = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 512000 + 10240;
                     GameCanvas3.effectData[i + 6] = Math.abs(GameCanvas3.randomGenerator.nextInt()) % 100 - 20;
                     if(GameCanvas3.effectData[i + 6] < 0) {
                        GameCanvas3.effectData[i + 6] -= 10;
                     }
                  }
               }
            }

            if(!endless) {
               if(level >= 0) {
                  switch(GameCanvas3.gameMode) {
                  case 2:
                     switch(levelType) {
                     case 0:
                        if(finishedCount >= goalCount) {
                           GameCanvas3.nextGameMode = 3;
                           this.game.playMusic(GameCanvas3.musicWinId, 0, false);
                           elapsedTime = GameCanvas3.gameTime - startTime;
                           if(freshStart) {
                              Splash.trigger(123 + level);
                           }
                        }
                        break;
                     case 1:
                        if(startTime + (long)timeLimit <= GameCanvas3.gameTime) {
                           GameCanvas3.nextGameMode = 3;
                           this.game.playMusic(GameCanvas3.musicWinId, 0, false);
                           elapsedTime = GameCanvas3.gameTime - startTime;
                           if(freshStart) {
                              Splash.trigger(123 + level);
                           }
                        }
                        break;
                     case 2:
                        if(Actor2.nonIdleCount == this.limitCount && Actor2.aliveCount <= 0) {
                           GameCanvas3.nextGameMode = 3;
                           this.game.playMusic(GameCanvas3.musicWinId, 0, false);
                           elapsedTime = GameCanvas3.gameTime - startTime;
                           if(freshStart) {
                              Splash.trigger(123 + level);
                           }
                        }
                        break;
                     case 3:
                        if(score >= targetScore) {
                           GameCanvas3.nextGameMode = 3;
                           this.game.playMusic(GameCanvas3.musicWinId, 0, false);
                           elapsedTime = GameCanvas3.gameTime - startTime;
                           if(freshStart) {
                              Splash.trigger(123 + level);
                           }
                        }
                     }
                  }
               }
            }

            if(endless) {
               if(score > 500) {
                  Splash.trigger(178);
               }

               if(score > 1500) {
                  Splash.trigger(179);
               }

               if(score > 3000) {
                  Splash.trigger(180);
               }

               if(score > 5000) {
                  Splash.trigger(181);
               }
            } else {
               if(score > 100) {
                  Splash.trigger(168);
               }

               if(score > 500) {
                  Splash.trigger(169);
               }

               if(score > 1000) {
                  Splash.trigger(170);
               }

               if(score > 2500) {
                  Splash.trigger(171);
               }

               if(score > 5000) {
                  Splash.trigger(172);
               }
            }
         }

         switch(sceneState) {
         case 5:
         case 7:
         case 9:
            break;
         case 6:
            if(GameCanvas3.heroRenderer.isFinished()) {
               setScene(7);
            }
            break;
         case 8:
            if(GameCanvas3.heroRenderer.isFinished()) {
               setScene(0);
            }
            break;
         default:
            if(head != null) {
               Actor2 tail;
               for(tail = head; tail.next != null; tail = tail.next) {
               }

               lastRunner = tail;
               // Scene follows how far along the track the last runner is, in percent.
               int progress;
               if((progress = (tail.getPathIndex() + 1) * 100 / trackLength) <= 100 && progress > 90) {
                  setScene(4);
                  break;
               }

               if(progress <= 90 && progress > 80) {
                  setScene(3);
                  break;
               }

               if(progress <= 80 && progress > 70) {
                  setScene(2);
                  break;
               }

               if(progress <= 70 && progress > 50) {
                  setScene(1);
                  break;
               }

               if(progress > 50) {
                  break;
               }
            }

            setScene(0);
         }

         if(GameCanvas3.gameMode != GameCanvas3.nextGameMode) {
            GameCanvas3.keyHandler.reset();
            GameCanvas3.lastGameMode = GameCanvas3.gameMode;
            switch(GameCanvas3.gameMode = GameCanvas3.nextGameMode) {
            case 1:
               this.startLevel();
               return;
            case 3:
               this.messageY = 0;
               this.flashY = 0;

               for(int i = 0; i < this.resetPositions.length; ++i) {
                  this.resetPositions[i] = this.maxPosition;
               }

               return;
            case 4:
               slots[2] = -1;
            }
         }
      }
   }

   public final void paint(Graphics graphics) {
      switch(GameCanvas3.gameMode) {
      case 3:
         paintPath(graphics, true);
         return;
      case 5:
         paintPath(graphics, false);
         if(endless) {
            graphics.setClip(0, 0, 240, 400);
            GameCanvas3.menuFont.drawText(graphics, (new StringBuffer(String.valueOf(GameCanvas3.languageStrings[18]))).append(" ").append(score).toString(), 120, 200, 3);
            if(score > highScores[level]) {
               GameCanvas3.menuFont.drawText(graphics, "NEW SCORE", 120, 200 + GameCanvas3.menuFont.height + GameCanvas3.menuFont.spacing, 3);
            }
         }
         break;
      default:
         paintPath(graphics, true);
         long now = GameCanvas3.gameTime;
         if(GameCanvas3.timerFlag || now - GameCanvas3.startTimestamp > 100L && now - GameCanvas3.startTimestamp < 200L || now - GameCanvas3.startTimestamp > 300L && now - GameCanvas3.startTimestamp < 400L) {
            if(GameCanvas3.darkTile[0] != -1) {
               for(int x = 0; x < 240; x += 16) {
                  for(int y = 0; y < 400; y += 16) {
                     graphics.drawRGB(GameCanvas3.darkTile, 0, 16, x, y, 16, 16, true);
                  }
               }
            }

            GameCanvas3.drawFrontLayer(graphics);
            GameCanvas3.drawBackLayer(graphics);
         }

         if(!endless && slots[1] != -1) {
            GameCanvas3.hintArrowSprite.drawFrameAt(graphics, 0, GameCanvas3.gameTime, player.targetX, player.targetY, 0, true);
         }

         player.draw(graphics);
         GameCanvas3.drawPickups(graphics);
      }

   }

   private static void paintPath(Graphics graphics, boolean active) {
      int x;
      int y;
      for(int i = 0; i < specialSegments.length; ++i) {
         x = 0 + lerp(trackPoints[specialSegments[i]], trackPoints[specialSegments[i] + 2], 0L, 1024L, 0L);
         y = 0 + lerp(trackPoints[specialSegments[i] + 1], trackPoints[specialSegments[i] + 3], 0L, 1024L, 0L);
         GameCanvas3.teleportSprite.drawFrameAt(graphics, 0, System.currentTimeMillis(), x, y, 0, true);
         x = 0 + lerp(trackPoints[specialSegments[i] + 2], trackPoints[specialSegments[i] + 4], 0L, 1024L, 0L);
         y = 0 + lerp(trackPoints[specialSegments[i] + 3], trackPoints[specialSegments[i] + 5], 0L, 1024L, 0L);
         GameCanvas3.teleportSprite.drawFrameAt(graphics, 0, System.currentTimeMillis(), x, y, 0, true);
      }

      for(Actor2 runner = head; runner != null; runner = runner.next) {
         runner.draw(graphics, active);
      }

   }

   private void resetLevel() {
      setScene(0);
      shakeUntil = -10000L;
      gapTimer = -10000L;
      resetScroll();
      if(this.hazardTimers != null) {
         for(int i = 0; i < this.hazardCount; ++i) {
            this.hazardTimers[i] = -10000L;
         }
      }

      keys = 0;
   }

   private static void setScene(int scene) {
      if(sceneState != scene) {
         sceneState = scene;
         if(GameCanvas3.heroRenderer != null) {
            GameCanvas3.heroRenderer.reset();
         }
      }

   }

   static void paintHero(Graphics graphics) {
      int x = trackPoints[trackPoints.length - 2];
      int y = trackPoints[trackPoints.length - 1];
      switch(sceneState) {
      case 6:
      case 8:
         GameCanvas3.heroRenderer.renderAt(graphics, sceneState, GameCanvas3.gameTime, x, y, 0, false);
         return;
      default:
         GameCanvas3.heroRenderer.renderAt(graphics, sceneState, GameCanvas3.gameTime, x, y, 0, true);
      }
   }

   public static void playDialog(int slot, boolean unused) {
      if(!endless) {
         if(slots[slot] != -1) {
            PageView.run(0, 3, GameCanvas3.languageStrings[slots[slot]].toCharArray(), GameCanvas3.languageStrings[253].toCharArray(), GameCanvas3.tinyFont, Mid.gameCanvas, 1);
         }

         slots[slot] = -1;
      }

   }

   private static void resetScroll() {
      if(GameCanvas3.heroSprite != null) {
         scrollPos[0] = trackPoints[trackPoints.length - 2];
         scrollPos[1] = trackPoints[trackPoints.length - 1];
         scrollPath[0][0] = scrollPos[0];
         scrollPath[0][1] = scrollPos[1];
         if(scrollPos[0] > 120) {
            scrollPath[1][0] = 10;
         } else {
            scrollPath[1][0] = 140;
         }

         scrollPath[1][1] = scrollPos[1];
         scrollPath[2][0] = scrollPos[0];
         scrollPath[2][1] = scrollPos[1] + 200;
         scrollPath[3][0] = scrollPath[1][0];
         scrollPath[3][1] = scrollPos[1] + 200;
         scrollSlope = (scrollPath[1][1] - scrollPos[1]) / (scrollPath[1][0] - scrollPos[0]);
         scrollIndex = 1;
      } else {
         scrollPos[1] = 0;
         scrollPos[0] = 0;
         scrollIndex = 1;
      }

   }

   static void updateScroll() {
      int from = scrollIndex - 1;
      int to;
      if((to = scrollIndex) == 4) {
         to = 0;
      }

      if(scrollPath[to][0] > scrollPath[from][0]) {
         scrollPos[0] += 24;
         scrollPos[1] = scrollPath[from][1] + (scrollPos[0] - scrollPath[from][0]) * scrollSlope;
         if(scrollPos[0] >= scrollPath[to][0] && scrollIndex < 4) {
            ++scrollIndex;
            if(scrollIndex == 4) {
               scrollSlope = (scrollPath[0][1] - scrollPath[scrollIndex - 1][1]) / (scrollPath[0][0] - scrollPath[scrollIndex - 1][0]);
            } else if(scrollIndex < 4) {
               scrollSlope = (scrollPath[scrollIndex][1] - scrollPath[scrollIndex - 1][1]) / (scrollPath[scrollIndex][0] - scrollPath[scrollIndex - 1][0]);
            }
         }
      } else {
         scrollPos[0] -= 24;
         scrollPos[1] = scrollPath[from][1] + (scrollPos[0] - scrollPath[from][0]) * scrollSlope;
         if(scrollPos[0] <= scrollPath[to][0] && scrollIndex < 4) {
            ++scrollIndex;
            if(scrollIndex == 4) {
               scrollSlope = (scrollPath[0][1] - scrollPath[scrollIndex - 1][1]) / (scrollPath[0][0] - scrollPath[scrollIndex - 1][0]);
            } else if(scrollIndex < 4) {
               scrollSlope = (scrollPath[scrollIndex][1] - scrollPath[scrollIndex - 1][1]) / (scrollPath[scrollIndex][0] - scrollPath[scrollIndex - 1][0]);
            }
         }
      }

   }

   static void paintScroll(Graphics graphics) {
      GameCanvas3.heroSprite.drawFrameAt(graphics, 9, GameCanvas3.gameTime, scrollPos[0], scrollPos[1], 0, true);
   }

}
