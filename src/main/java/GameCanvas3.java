import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas3 extends Canvas {
	// Touch regions, 11 ints each: x, y, w, h, action, enabled, item, arg, -1, value, -1
	private static int[] hitRegions = new int[165];
	private static int[] selectedRegion;

	static {
		(selectedRegion = new int[11])[4] = -1;
		for (int index = 0; index < hitRegions.length; index++) {
			hitRegions[index] = -1;
		}
	}

	private static int barHeight = 20;
	public static boolean needsRedraw = false;
	public static PageView popup = null;
	public static byte screenState = 0;
	private static byte prevScreenState = 0;
	private static byte currentScreen = 0;
	private static byte prevCurrentScreen = 0;
	public static byte gameMode = 0;
	public static byte lastGameMode = 0;
	public static byte nextGameMode = 0;
	private int[] arcRadii = new int[2];
	private int[] arcRadiiSecond = new int[2];
	private static int glowColor = -16711936;
	private static int[][] glowBuffers = new int[2][];
	private static int[] glowPixels;
	private static Image zedImage;
	private static int glowX;
	private static int glowY;
	private static int frameHeight;
	private static int frameWidth = 126;
	private static long effectStartTime;
	private static int introPhase = 0;
	private static int fadeColor = -16777216;
	private static int arcColor = -6951677;
	private static int glowCenterX = 65;
	private static int glowCenterY = 34;
	private static Image splashImage;
	private static Image backgroundImage;
	private static Image titleImage;
	public static String[] languageStrings;
	public static KeyQueue keyHandler = new KeyQueue(
			"0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00c3\u20186^PQRS7^TUV8^WXYZ9^*^#");
	private static EventQueue pointerHandler = new EventQueue();
	private static Sprite menuSprite;
	public static Sprite arrowSprite;
	public static String enterMusicFile = "Enter.mid";
	public static String mainMusicFile = "m_music.mid";
	private static int musicEnterId;
	private static int musicMainId;
	private static boolean musicLoaded = false;
	public static String worldMusicA = "world13.mid";
	public static String worldMusicB = "world24.mid";
	public static String winMusicFile = "Win.mid";
	public static String loseMusicFile = "Lose.mid";
	private static int musicWorldId;
	public static int musicWinId;
	public static int musicLoseId;
	private static boolean musicLevelLoaded = false;
	public static Sprite ballSprite;
	public static Sprite fireSprite;
	public static Sprite teleportSprite;
	public static Sprite flowerSprite;
	public static Sprite speederSprite;
	public static Sprite switchSprite;
	public static Sprite fadeSprite;
	private static byte screenFlags = 0;
	private static short[][] screenItems = { { 1, 246, 2, 9, 5, 19, 20 },
			{ 22, 21 }, { 3, 4 }, { 24, 25 }, Mid.indexTable, { 28, 29, 120, 243 },
			{ 26, 27 }, { 34, 121, 3, 35 }, { 24, 25 }, { 6, 10 },
			{ 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134,
					135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146,
					147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158,
					159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170,
					171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181 },
			{ 12, 13, 14, 15 }, { 76, 77, 78, 79, 80, 81, 82, 83, 84, 85 },
			{ 86, 87, 88, 89, 90, 91, 92, 93, 94, 95 },
			{ 96, 97, 98, 99, 100, 101, 102, 103, 104, 105 },
			{ 106, 107, 108, 109, 110, 111, 112, 113, 114, 115 } };
	private static short[] currentItems;
	private static int firstVisibleItem = 0;
	private static int lastVisibleItem = 0;
	public static int selectedItem = 0;
	private byte[] stackScreens = new byte[4];
	private byte[] stackFlags = new byte[4];
	private byte[] stackSelections = new byte[4];
	private int stackTop = -1;
	private static int headerHeight = 20;
	private static int visibleCount;
	private static int contentTop = 0 + headerHeight;
	private static int contentHeight = 400 - contentTop - 20;
	private static int listY;
	private static int rowSpacing = 15;
	private int defaultGap = rowSpacing;
	public static int arrowHeight;
	public static int loadProgress = 0;
	public static int loadTotal = 0;
	public static boolean loading = false;
	private static GameLevel2 gameLevel;
	private static StringBuffer textBuffer = new StringBuffer();
	private int offsetX = 0;
	private int offsetY = 0;
	static Random randomGenerator = new Random(System.currentTimeMillis());
	static Image backgroundBitmap;
	private int lastPlayerX;
	private int lastPlayerY;
	public static boolean invincible;
	public static String dialogText;
	public static String levelTitle;
	public static boolean timerFlag = false;
	public static long startTimestamp = 0L;
	public static int[] darkTile = new int[256];
	private static int waycoinX = 0;
	private static int waycoinY = 0;
	private static int bobFrame = 0;
	static StringBuffer backgroundName;
	public static ScrollingFont menuFont;
	public static ScrollingFont smallMenuFont;
	public static ScrollingFont tinyFont;
	public static Sprite bonusSprite;
	private boolean assetsLoaded = false;
	public static Sprite heroSprite;
	public static TimedRenderer heroRenderer;
	private static Sprite waycoinSprite;
	public static Sprite itemSprite;
	public static Sprite breakSprite;
	private static Sprite explosionSprite;
	private static TimedRenderer explosionPlayer;
	public static boolean explosionActive;
	public static int explosionX;
	public static int explosionY;
	public static Sprite freezeSprite;
	private static Sprite flatSprite;
	private static Sprite stageSprite;
	private static TimedRenderer stagePlayer;
	private static Sprite dialogSprite;
	public static Sprite starSprite;
	public static Sprite achievementSprite;
	public static Sprite hintArrowSprite;
	private static Sprite uiSprite;
	private static ScrollingFont bigFont;
	private static ScrollingFont smallFont;
	public static Sprite changerSprite;
	public static Sprite bombSprite;
	public static Sprite bombBallSprite;
	public static Sprite effectSprite;
	public static int[] particleData = new int[50];
	public static int[] effectData = new int[350];
	public static int effectCounter;
	private boolean levelLoaded = false;
	private Sprite introSprite;
	private TimedRenderer introPlayer;
	private Sprite frameSprite;
	private boolean paused = false;
	private boolean pendingResume = false;
	private boolean loadingLevel = false;
	private static ResourceEntry[] dialogPages = null;
	private static int dialogIndex = 0;
	private static String dialogTitle = "";
	private boolean drawReady = false;
	private static int stageAnimation = -1;
	private static int currentStage = 0;
	private static int previousStage = 0;
	private static int[][] worldStageTable = { new int[1], { 1, 4 }, { 5, 8, 11 },
			{ 13, 16, 19, 22 } };
	private static int[] paletteColors = { 6248821, 7104387, 7630731, 8222872 };
	public static long gameTime = 0L;
	private static long transitionDeadline = 0L;
	private static boolean pendingTransition = false;
	private static int lastPointerY = 0;
	private static int pointerDownCount = 0;
	private static String currentLevelFile;
	private static int introStep = 0;
	private int cheatProgress = 0;
	public static boolean cheatActivated = false;
	private char[] cheatCode = { '9', '7', '1', '0', '3' };
	public static boolean soundOn = false;
	public static boolean running = false;
	public static boolean frameDrawn = false;
	private static long lastSoundCheck = 0L;
	private static long totalElapsed = 0L;
	public static long lastFrameTime;
	public static int frameAccumulator;
	public static boolean extraFlag;

	public final void rebuildHitRegions() {
		clearHitRegions();
		if (popup != null) {
			switch (popup.mode) {
			case 10:
				addRegion(0, smallMenuFont.height + 2, 60, popup.contentY, 3, 1,
						-1, -1, -1, -1, -1);
				addRegion(180, smallMenuFont.height + 2, 60, popup.contentY, 4, 1,
						-1, -1, -1, -1, -1);
				break;
			default:
				break;
			}

			addSoftKeyRegions();
			if (popup.scrollable) {
				addRegion(
						120 - (arrowSprite.getWidth(0) >> 1) - 25,
						popup.headerHeight,
						60,
						popup.contentY,
						5, 1, -1, -1, -1, -1, -1);
				addRegion(
						120 - (arrowSprite.getWidth(0) >> 1) - 25,
						popup.headerHeight + popup.contentHeight - popup.contentY,
						60,
						popup.contentY,
						6, 1, -1, -1, -1, -1, -1);
			}
			return;
		}
		switch (screenState) {
		case 1: {
			switch (currentScreen) {
			case 0:
				addRegion(
						230 - arrowSprite.getWidth(0) - 25,
						headerHeight + 2 - 25,
						arrowSprite.getWidth(0) + 50,
						arrowSprite.getHeight(0) + 50,
						5, 1, -1, -1, -1, -1, -1);
				addRegion(
						230 - arrowSprite.getWidth(0) - 25,
						174 + (menuSprite.getHeight(0) - 6)
								- arrowSprite.getHeight(0) - 25,
						arrowSprite.getWidth(0) + 50,
						arrowSprite.getHeight(0) + 50,
						6, 1, -1, -1, -1, -1, -1);
				break;
			case 10:
				addRegion(120 - (arrowSprite.getWidth(0) >> 1) - 25,
						headerHeight - 25, arrowSprite.getWidth(0) + 50,
						arrowSprite.getHeight(0) + 25, 5, 1, -1,
						-1, -1, -1, -1);
				addRegion(120 - (arrowSprite.getWidth(0) >> 1) - 25, 255,
						arrowSprite.getWidth(0) + 50,
						arrowSprite.getHeight(0) + 25, 6, 1,
						-1, -1, -1, -1, -1);
				break;
			case 11:
				addRegion(0, smallMenuFont.height + 2, 60, 200
						- smallMenuFont.height + 2, 3, 1, -1, -1, -1, -1, -1);
				addRegion(180, smallMenuFont.height + 2, 60, 200
						- smallMenuFont.height + 2, 4, 1, -1, -1, -1, -1, -1);
				break;
			case 12:
			case 13:
			case 14:
			case 15:
				addRegion(120 - (arrowSprite.getWidth(0) >> 1) - 25,
						headerHeight - 25, arrowSprite.getWidth(0) + 50,
						arrowSprite.getHeight(0) + 25, 5, 1, -1,
						-1, -1, -1, -1);
				addRegion(120 - (arrowSprite.getWidth(0) >> 1) - 25, 380
						- arrowSprite.getHeight(0) - 25, arrowSprite.getWidth(0)
						+ 50, arrowSprite.getHeight(0) + 25, 6, 1,
						-1, -1, -1, -1, -1);
				break;
			default:
				break;
			}
			addSoftKeyRegions();
			int lineHeight = menuFont.height;
			int y = listY - menuFont.height / 2;
			if (popup == null) {
				for (int index = firstVisibleItem; index <= lastVisibleItem; index++) {
					if (currentScreen == 4) {
						int width = menuFont.measureWidth(Mid.languageNames[currentItems[index]]
								.toCharArray()) + 12;
						addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 27, 1,
								index, -1, -1, currentItems[index], -1);
					} else {
						int width = menuFont.measureWidth(languageStrings[currentItems[index]]
								.toCharArray()) + 12;
						switch (currentItems[index]) {
						case 1:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 18,
									1, index, 5, -1, -1, -1);
							break;
						case 2:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 8, 1, 2,
									5, -1, -1, -1);
							break;
						case 3:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 9, 1, 2,
									5, -1, -1, -1);
							break;
						case 4:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 8, 1, 4,
									5, -1, -1, -1);
							break;
						case 5:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 8, 1, 5,
									5, -1, -1, -1);
							break;
						case 6:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 37,
									1, index, -1, -1, -1, -1);
							break;
						case 9:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 36, 1,
									index, -1, -1, -1, -1);
							break;
						case 10:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 38, 1,
									index, -1, -1, -1, -1);
							break;
						case 17:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 23, 1,
									index, -1, -1, -1, -1);
							break;
						case 19:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 15, 1,
									index, -1, -1, -1, -1);
							break;
						case 20:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 26, 1,
									index, -1, -1, -1, -1);
							break;
						case 21:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 19, 1,
									index, -1, -1, -1, -1);
							break;
						case 22:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 20, 1,
									index, -1, -1, -1, -1);
							break;
						case 24:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 10,
									1, index, -1, -1, -1, -1);
							break;
						case 25:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 11,
									1, index, -1, -1, -1, -1);
							break;
						case 26:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 16,
									1, index, -1, -1, -1, -1);
							break;
						case 27:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 17,
									1, index, -1, -1, -1, -1);
							break;
						case 28:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 12,
									1, index, -1, -1, -1, -1);
							break;
						case 29:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 13,
									1, index, -1, -1, -1, -1);
							break;
						case 34:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 21,
									1, index, -1, -1, -1, -1);
							break;
						case 35:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 22,
									1, index, -1, -1, -1, -1);
							break;
						case 76:
						case 77:
						case 78:
						case 79:
						case 80:
						case 81:
						case 82:
						case 83:
						case 84:
						case 85:
						case 86:
						case 87:
						case 88:
						case 89:
						case 90:
						case 91:
						case 92:
						case 93:
						case 94:
						case 95:
						case 96:
						case 97:
						case 98:
						case 99:
						case 100:
						case 101:
						case 102:
						case 103:
						case 104:
						case 105:
						case 106:
						case 107:
						case 108:
						case 109:
						case 110:
						case 111:
						case 112:
						case 113:
						case 114:
						case 115:
							if (GameLevel2.endless) {
								if (currentItems[index] - 76 <= GameLevel2.maxLevel) {
									addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12,
											2, 1, index, -1, -1, -1, -1);
								}
								break;
							}
							if (currentItems[index] - 76 <= GameLevel2.levelProgress) {
								addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12,
										2, 1, index, -1, -1, -1, -1);
							}
							break;
						case 120:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 14,
									1, 2, 5, -1, -1, -1);
							break;
						case 121:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12, 140,
									1, index, -1, -1, -1, -1);
							break;
						case 122:
						case 123:
						case 124:
						case 125:
						case 126:
						case 127:
						case 128:
						case 129:
						case 130:
						case 131:
						case 132:
						case 133:
						case 134:
						case 135:
						case 136:
						case 137:
						case 138:
						case 139:
						case 140:
						case 141:
						case 142:
						case 143:
						case 144:
						case 145:
						case 146:
						case 147:
						case 148:
						case 149:
						case 150:
						case 151:
						case 152:
						case 153:
						case 154:
						case 155:
						case 156:
						case 157:
						case 158:
						case 159:
						case 160:
						case 161:
						case 162:
						case 163:
						case 164:
						case 165:
						case 166:
						case 167:
						case 168:
						case 169:
						case 170:
						case 171:
						case 172:
						case 173:
						case 174:
						case 175:
						case 176:
						case 177:
						case 178:
						case 179:
						case 180:
						case 181:
							addRegion(
									120 - (width >> 1),
									y - 6,
									width,
									lineHeight + 12,
									currentItems[index] - 122 + 39,
									1, index, -1, -1, -1, -1);
							break;
						case 243:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12,
									99, 1, index, -1, -1, -1, -1);
							break;
						case 246:
							addRegion(120 - (width >> 1), y - 6, width, lineHeight + 12,
									35, 1, index, 5, -1, -1, -1);
							break;
						default:
							System.out.println("Regi\u00c3\u00b3n sin registrar: " + currentItems[index]);
							break;
						}
					}
					y += lineHeight + rowSpacing;
				}
				return;
			}
			return;
		}
		case 2:
			switch (gameMode) {
			case 3:
			case 5:
			case 6:
			case 7:
				addFullScreenRegion();
				break;
			case 4:
				addLeftSoftKeyRegion();
				break;
			default:
				addPlayfieldRegions();
				break;
			}
			addPlayfieldRegions();
			return;
		case 3:
			addFullScreenRegion();
			return;
		case 4:
			addLeftSoftKeyRegion();
			addRightSoftKeyRegion();
			break;
		case 5:
			addLeftSoftKeyRegion();
			addRightSoftKeyRegion();
			return;
		default:
			break;
		}
	}

	private static void addRightSoftKeyRegion() {
		addRegion(180, 400 - barHeight, 60, barHeight, 1, 1, -1, -1, -1, -1, -1);
	}

	private static void addLeftSoftKeyRegion() {
		addRegion(0, 400 - barHeight, 60, barHeight, 0, 1, -1, -1, -1, -1, -1);
	}

	private static void addFullScreenRegion() {
		addRegion(0, 0, 240, 400, 2, 1, -1, -1, -1, -1, -1);
	}

	private static void addSoftKeyRegions() {
		if (popup == null) {
			if ((screenFlags & 1) == 1) {
				addLeftSoftKeyRegion();
			}
			if ((screenFlags & 4) == 4 || (screenFlags & 2) == 2 || (screenFlags & 8) == 8) {
				addRightSoftKeyRegion();
				return;
			}
		} else {
			if ((popup.menuFlags & 1) == 1) {
				addLeftSoftKeyRegion();
			}
			if ((popup.menuFlags & 4) == 4 || (popup.menuFlags & 2) == 2 || (popup.menuFlags & 8) == 8) {
				addRightSoftKeyRegion();
			}
		}
	}

	private static void addPlayfieldRegions() {
		addRegion(240 - barHeight, 400 - barHeight, barHeight, barHeight, 1, 1, -1, -1, -1, -1, -1);
		addRegion(0, 0, 240, 400 - barHeight, 141, 1, -1, -1, -1, -1, -1);
	}

	static String formatMessage(int index, int count, String value) {
		return replaceAll(replaceAll(languageStrings[index], "$0", Integer.toString(count)), "$1", value);
	}

	public static void drawPanel(Graphics graphics, int y, int height) {
		graphics.setColor(16711680);
		graphics.drawLine(0, y, 240, y);
		graphics.drawLine(0, y + height, 240, y + height);
		graphics.setColor(16777215);
		graphics.fillRect(0, y + 1, 240, 2);
		graphics.fillRect(0, y + height - 2, 240, 2);
		graphics.setColor(10900402);
		graphics.fillRect(0, y + 3, 240, 10);
		graphics.fillRect(0, y + height - 2 - 10, 240, 10);
		graphics.setColor(8339340);
		graphics.fillRect(0, y + 3 + 10, 240, height - 1 - 4 - 20);
	}

	public static void drawBackLayer(Graphics graphics) {
		int size = GameLevel2.hazards.size();
		for (int index = 0; index < size; index++) {
			Walker walker;
			if ((walker = (Walker) GameLevel2.hazards.elementAt(index)).kind < 11
					&& (walker.kind < 5 || walker.kind > 7)) {
				walker.draw(graphics);
			}
		}
	}

	public static void drawFrontLayer(Graphics graphics) {
		int size = GameLevel2.hazards.size();
		for (int index = 0; index < size; index++) {
			Walker walker;
			if ((walker = (Walker) GameLevel2.hazards.elementAt(index)).kind > 11
					|| walker.kind >= 5 && walker.kind <= 7) {
				walker.draw(graphics);
			}
		}
	}

	public static void drawPickups(Graphics graphics) {
		int size = GameLevel2.pickups.size();
		for (int index = 0; index < size; index++) {
			((Walker) GameLevel2.pickups.elementAt(index)).draw(graphics);
		}
	}

	private static void drawTrack(Graphics graphics) {
		if (backgroundBitmap != null) {
			graphics.drawImage(backgroundBitmap, 0, 0, 20);
		}
		drawFrontLayer(graphics);
		for (int i = GameLevel2.trackPoints.length - 2; i >= 0; i -= 2) {
			waycoinX = 0 + GameLevel2.trackPoints[i];
			waycoinY = 0 + GameLevel2.trackPoints[i + 1];
			waycoinSprite.drawFrameAt(graphics, 0, gameTime, waycoinX, waycoinY, 0, true);
		}
		bobFrame = (bobFrame + 1) % 5;
	}

	private static void drawTopHud(Graphics graphics) {
		graphics.setClip(0, 0, 240, 100);
		if (GameLevel2.endless) {
			try {
				uiSprite.drawFrameAt(graphics, 23, gameTime, 5, 0, 0, true);
			} catch (Exception e) {
			}
		} else {
			switch (GameLevel2.levelType) {
			case 0:
				uiSprite.drawFrameAt(graphics, GameLevel2.goalKind + 2, gameTime, 5, 0, 0, true);
				break;
			case 1:
				uiSprite.drawFrameAt(graphics, 8, gameTime, 5, 0, 0, true);
				break;
			case 2:
				uiSprite.drawFrameAt(graphics, 1, gameTime, 5, 0, 0, true);
				break;
			case 3:
				uiSprite.drawFrameAt(graphics, 9, gameTime, 5, 0, 0, true);
				break;
			default:
				break;
			}
		}
		if (!GameLevel2.endless) {
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append("*");
			textBuffer.append(GameLevel2.lives);
			smallFont.drawText(graphics, textBuffer.toString(), 97, 39, 40);
		}
		graphics.setClip(0, 0, 240, 400);
	}

	private static void drawTrackEnd(Graphics graphics) {
		int x = GameLevel2.trackPoints[GameLevel2.trackPoints.length - 2];
		int y = GameLevel2.trackPoints[GameLevel2.trackPoints.length - 1];
		flatSprite.drawFrameAt(graphics, 0, gameTime, x
				- (flatSprite.getWidth(0) >> 1), y - 8, 0, true);
	}

	private static void drawGoalCounter(Graphics graphics) {
		if (GameLevel2.endless) {
			return;
		}
		switch (GameLevel2.levelType) {
		case 0: {
			String text;
			if (GameLevel2.goalCount - GameLevel2.finishedCount > 0) {
				text = Integer.toString(GameLevel2.goalCount
						- GameLevel2.finishedCount);
			} else {
				text = Integer.toString(0);
			}
			smallFont.drawText(graphics, text, 45, 27, 40);
			return;
		}
		case 1: {
			String text;
			if (0L < GameLevel2.timeLimit
					- (gameTime - GameLevel2.startTime)) {
				text = Integer.toString(GameLevel2.timeLimit - (int) (gameTime - GameLevel2.startTime) >> 10);
			} else {
				text = Integer.toString(0);
			}
			if (gameMode != 5) {
				smallFont.drawText(graphics, text, 47, 22, 9);
			}
			break;
		}
		case 3: {
			String text;
			if (GameLevel2.targetScore - GameLevel2.score > 0L) {
				text = Integer.toString((int) (GameLevel2.targetScore - GameLevel2.score));
			} else {
				text = Integer.toString(0);
			}
			smallFont.drawText(graphics, text, 43, 22, 9);
			return;
		}
		default:
			break;
		}
	}

	private static void drawArrowHint(Graphics graphics) {
		if (GameLevel2.endless) {
			return;
		}
		if (GameLevel2.slots[1] == -1 && GameLevel2.slots[2] != -1) {
			hintArrowSprite.drawFrameAt(graphics, 1, gameTime, 37, 62, 0, true);
		}
	}

	private static void drawScore(Graphics graphics) {
		textBuffer.delete(0, textBuffer.length());
		int divisor = 100000;
		if (GameLevel2.score != 0) {
			while (GameLevel2.score / divisor == 0) {
				divisor /= 10;
				textBuffer.append("0");
			}
			textBuffer.append(GameLevel2.score);
		} else {
			textBuffer.append("000000");
		}
		bigFont.drawText(graphics, textBuffer.toString(), 238, 39, 40);
	}

	private static void drawItems(Graphics graphics) {
		for (int index = 0; index < gameLevel.hazardCount; index++) {
			// blinks during the last five seconds
			if (gameLevel.hazardTimers[index] >= gameTime
					&& (gameLevel.hazardTimers[index] - 5000L >= gameTime || (gameTime / 500L & 1L) == 1L)) {
				int slot = index << 1;
				int posX = gameLevel.hazardPositions[slot];
				int posY = gameLevel.hazardPositions[slot + 1];
				itemSprite.drawFrameAt(graphics, gameLevel.hazardTypes[index], gameTime, posX, posY, 0, true);
			}
		}
	}

	private static void drawParticles(Graphics graphics) {
		for (int index = 0; index < gameLevel.particles.length; index++) {
			if (gameLevel.particleActive[index] != -1) {
				if (gameLevel.particleActive[index] == 0) {
					GameLevel2.fromFixed(gameLevel.particles[0][0][0], 10);
					GameLevel2.fromFixed(gameLevel.particles[0][0][1], 10);
				}
				int[][] group = gameLevel.particles[index];
				for (int j = 0; j < group.length; j++) {
					int[] particle;
					int life;
					if ((life = (particle = group[j])[4]) > 0) {
						int posX = (int) GameLevel2.fromFixed(particle[0], 10);
						int posY = (int) GameLevel2.fromFixed(particle[1], 10);
						if (posX > 0 && posX < 239 && posY > 0 && posY < 399) {
							switch (gameLevel.particleActive[index]) {
							case 0: {
								if (j > 10) {
									return;
								}
								int px = posX;
								int py = posY;
								int vx = particle[2];
								int vy = particle[3];
								int length = GameLevel2.sqrt(vx * vx + vy * vy);
								int offset = 0;
								int color = 24831;
								if (length != 0) {
									// jagged lightning segments along the velocity
									for (int k = 0; k < 3; k++) {
										if (offset != 40) {
											offset = Math.abs(randomGenerator.nextInt() % (40 - offset));
										}
										color += 12288;
										graphics.setColor(color);
										int dx = 0;
										int dy = 0;
										int rx;
										while ((rx = randomGenerator.nextInt() % 10) == 0) {
										}
										int ry;
										while ((ry = randomGenerator.nextInt() % 10) == 0) {
										}
										int nx = px + offset * vx / length + rx;
										int ny = py + offset * vy / length + ry;
										graphics.drawLine(px, py, nx, ny);
										px = nx;
										py = ny;
									}
								}
								break;
							}
							default:
								graphics.setColor(GameLevel2.lerp(16776960, 16711680, 0L, 500L, 500 - life));
								graphics.drawLine(posX, posY,
										posX + (int) GameLevel2.fromFixed(particle[2], 10),
										posY + (int) GameLevel2.fromFixed(particle[3], 10));
								break;
							}
						}
					}
				}
			}
		}
	}

	private static void drawMessages(Graphics graphics) {
		graphics.setClip(0, 0, 240, 400);
		if (gameLevel.messageY > 0) {
			menuFont.drawWrapped(graphics, gameLevel.statusText,
					gameLevel.messageX, gameLevel.messageY, gameLevel.labelWidth, 400, 17);
		}
		for (int index = 0; index < 5; index++) {
			int x = gameLevel.popupX[index];
			int y;
			if ((y = gameLevel.popupY[index]) > 0 && (y > 100 || (400 / y & 1) == 1)) {
				menuFont.drawText(graphics, gameLevel.popupTexts[index].toString(), x, y, 33);
			}
		}
		if (gameLevel.flashY > 0) {
			menuFont.drawText(graphics, gameLevel.comboText.toString(),
					gameLevel.flashX, gameLevel.flashY, 33);
		}
	}

	public GameCanvas3() {
		super.setFullScreenMode(true);
		gameMode = 0;
		screenState = 0;
		currentScreen = 0;
	}

	public final void repaintIfActive() {
		if (loading) {
			repaint();
			serviceRepaints();
			loadProgress++;
		}
	}

	private void loadIntro() {
		keyHandler.reset();
		loading = true;
		loadTotal = 3;
		loadProgress = 0;
		repaintIfActive();
		SubdirResourceLoader.getInstance();
		splashImage = SubdirResourceLoader.loadImage("splash.png");
		repaintIfActive();
		if (languageStrings == null) {
			languageStrings = readLanguageLines("langen.dat");
		}
		repaintIfActive();
		loading = false;
	}

	public static MidiPlayer getMidiPlayer() {
		return MidiPlayer.getInstance();
	}

	public final void loadAssets() {
		keyHandler.reset();
		if (assetsLoaded) {
			return;
		}
		loading = true;
		loadTotal = 6;
		loadProgress = 0;
		repaintIfActive();
		String[] names = { enterMusicFile, mainMusicFile, "UI_flat.ajo", "splash_bg.png", "title.png" };
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		SubdirResourceLoader.getInstance();
		backgroundImage = SubdirResourceLoader.loadImage("splash_bg.png");
		repaintIfActive();
		SubdirResourceLoader.getInstance();
		titleImage = SubdirResourceLoader.loadImage("title.png");
		repaintIfActive();
		stageSprite = new Sprite(loadBytes("UI_flat.ajo"), -1, true);
		stagePlayer = new TimedRenderer(stageSprite);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		if (!musicLoaded) {
			MidiPlayer.getInstance();
			musicMainId = MidiPlayer.indexOf(mainMusicFile);
			musicLoaded = true;
		}
		lastSoundCheck = 0L;
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		fireSprite = new Sprite(loadBytes("Obs_fire.ajo"), -1, true);
		flowerSprite = new Sprite(loadBytes("CC_flower.ajo"), -1, true);
		speederSprite = new Sprite(loadBytes("Speeder_Ice.ajo"), -1, true);
		repaintIfActive();
		switchSprite = new Sprite(loadBytes("switch.ajo"), -1, true);
		fadeSprite = new Sprite(loadBytes("Fade.ajo"), -1, true);
		teleportSprite = new Sprite(loadBytes("Teleport.ajo"), -1, true);
		repaintIfActive();
		GameLevel2.loadProgress();
		repaintIfActive();
		loadProgress = loadTotal;
		repaintIfActive();
		assetsLoaded = true;
		loading = false;
	}

	private void releaseMenu() {
		backgroundImage = null;
		if (assetsLoaded) {
			MidiPlayer.getInstance().stopAll();
			MidiPlayer.getInstance();
			MidiPlayer.init();
			musicLoaded = false;
			musicLevelLoaded = false;
		}
		stageSprite = null;
		stagePlayer = null;
		titleImage = null;
		fireSprite = null;
		flowerSprite = null;
		speederSprite = null;
		switchSprite = null;
		fadeSprite = null;
		teleportSprite = null;
		System.gc();
		assetsLoaded = false;
	}

	private void clearIntroState() {
		frameSprite = null;
		introSprite = null;
		introPlayer = null;
	}

	private void loadLevel(int level) {
		loadingLevel = true;
		clearHitRegions();
		keyHandler.reset();
		if (levelLoaded) {
			return;
		}
		loading = true;
		loadTotal = 20;
		loadProgress = 0;
		repaintIfActive();
		String[] names = {
				"hero.ajo",
				"waycoins.ajo",
				"effect_break.ajo",
				"Ball_C_Changer.ajo",
				"Ball_C_Bomb.ajo",
				"Ball_Bomb.ajo",
				worldMusicA,
				worldMusicB,
				"Obs_fire.ajo",
				"effect_explosion.ajo",
				"effect_freeze.ajo",
				"effect_star.ajo",
				"UI.ajo",
				"UI_font_big.ajo",
				"UI_font_small.ajo",
				"flat_1.ajo",
				"flat_2.ajo",
				"flat_3.ajo",
				"flat_4.ajo",
				"Dialog.ajo",
				"Arrow_1.ajo"
		};
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		hintArrowSprite = new Sprite(loadBytes("Arrow_1.ajo"), -1, true);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		dialogSprite = new Sprite(loadBytes("Dialog.ajo"), -1, true);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		if (level <= 9) {
			flatSprite = new Sprite(loadBytes("flat_1.ajo"), -1, true);
			SubdirResourceLoader.getInstance();
		} else if (level <= 19) {
			flatSprite = new Sprite(loadBytes("flat_2.ajo"), -1, true);
			SubdirResourceLoader.getInstance();
		} else if (level <= 29) {
			flatSprite = new Sprite(loadBytes("flat_3.ajo"), -1, true);
			SubdirResourceLoader.getInstance();
		} else {
			flatSprite = new Sprite(loadBytes("flat_4.ajo"), -1, true);
			SubdirResourceLoader.getInstance();
		}
		repaintIfActive();
		heroSprite = new Sprite(loadBytes("hero.ajo"), -1, true);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		heroRenderer = new TimedRenderer(heroSprite);
		waycoinSprite = new Sprite(loadBytes("waycoins.ajo"), -1, true);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		itemSprite = new Sprite(loadBytes("items.ajo"), -1, true);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		breakSprite = new Sprite(loadBytes("effect_break.ajo"), -1, true);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		freezeSprite = new Sprite(loadBytes("effect_freeze.ajo"), -1, true);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		explosionSprite = new Sprite(loadBytes("effect_explosion.ajo"), -1, true);
		SubdirResourceLoader.getInstance();
		explosionPlayer = new TimedRenderer(explosionSprite);
		repaintIfActive();
		uiSprite = new Sprite(loadBytes("UI.ajo"), -1, true);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		changerSprite = new Sprite(loadBytes("Ball_C_Changer.ajo"), -1, true);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		bombSprite = new Sprite(loadBytes("Ball_C_Bomb.ajo"), -1, true);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		bombBallSprite = new Sprite(loadBytes("Ball_Bomb.ajo"), -1, true);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		starSprite = new Sprite(loadBytes("effect_star.ajo"), -1, true);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		bigFont = new ScrollingFont(loadBytes("UI_font_big.ajo"), -1);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		smallFont = new ScrollingFont(loadBytes("UI_font_small.ajo"), -1);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		if (!musicLevelLoaded) {
			if (level / 10 % 2 == 0) {
				MidiPlayer.getInstance();
				musicWorldId = MidiPlayer.indexOf(worldMusicA);
			} else {
				MidiPlayer.getInstance();
				musicWorldId = MidiPlayer.indexOf(worldMusicB);
			}
			MidiPlayer.getInstance();
			musicWinId = MidiPlayer.indexOf(winMusicFile);
			MidiPlayer.getInstance();
			musicLoseId = MidiPlayer.indexOf(loseMusicFile);
			musicLevelLoaded = true;
		}
		lastSoundCheck = 0L;
		SubdirResourceLoader.getInstance();
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		loadProgress = loadTotal;
		repaintIfActive();
		levelLoaded = true;
		loading = false;
		loadingLevel = false;
	}

	public final void unloadLevel() {
		if (gameLevel != null) {
			GameLevel2.player = null;
		}
		flatSprite = null;
		heroSprite = null;
		heroRenderer = null;
		waycoinSprite = null;
		itemSprite = null;
		breakSprite = null;
		uiSprite = null;
		hintArrowSprite = null;
		effectSprite = null;
		if (levelLoaded) {
			MidiPlayer.getInstance().stopAll();
			MidiPlayer.getInstance();
			MidiPlayer.init();
			musicLoaded = false;
			musicLevelLoaded = false;
		}
		explosionSprite = null;
		explosionPlayer = null;
		freezeSprite = null;
		changerSprite = null;
		bombSprite = null;
		bombBallSprite = null;
		fireSprite = null;
		flowerSprite = null;
		speederSprite = null;
		switchSprite = null;
		fadeSprite = null;
		teleportSprite = null;
		dialogSprite = null;
		bigFont = null;
		smallFont = null;
		System.gc();
		levelLoaded = false;
	}

	private static void selectLanguage(int languageIndex, boolean save) {
		if (save) {
			Mid.languageIndex = languageIndex;
			Mid.saveUserDataV2();
		}
		languageStrings = readLanguageLines("lang"
				+ Mid.languageCodes[Mid.languageIndex] + ".dat");
	}

	public static final String replaceAll(String text, String search,
			String replacement) {
		if (text.length() == 0) {
			return text;
		}
		int length;
		if ((length = search.length()) == 0) {
			return text;
		}
		StringBuffer buffer = new StringBuffer();
		for (int found = text.indexOf(search); found != -1; found = (text = text
				.substring(found + length)).indexOf(search)) {
			if (found != 0) {
				buffer.append(text
						.substring(0, found - length + search.length())
						+ replacement);
			} else {
				buffer.append(replacement);
			}
		}
		buffer.append(text);
		return buffer.toString();
	}

	private static String[] readLanguageLines(String fileName) {
		try {
			byte[] bytes = SubdirResourceLoader.getInstance().readResource(fileName);
			Vector vector = new Vector();
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			ByteArrayOutputStream lineStream = new ByteArrayOutputStream();
			int read;
			while ((read = stream.read()) != -1) {
				if (read != 10) {
					lineStream.write(read);
				}
				if (read == 10) {
					vector.addElement(new String(lineStream.toByteArray(), "UTF-8"));
					lineStream.reset();
				}
			}
			if (lineStream.size() > 0) {
				vector.addElement(new String(lineStream.toByteArray(), "UTF-8"));
			}
			String[] lines = new String[vector.size()];
			for (int index = 0; index < vector.size(); index++) {
				lines[index] = (String) vector.elementAt(index);
				lines[index] = replaceAll(lines[index], "^", "\n");
				if (lines[index].endsWith("\r")) {
					lines[index] = lines[index].substring(0,
							lines[index].length() - 1);
				}
			}
			return lines;
		} catch (Exception e) {
			return null;
		}
	}

	public static final byte[] loadBytes(String name) {
		byte[] bytes = null;
		for (int attempt = 0; attempt < 10; attempt++) {
			try {
				bytes = SubdirResourceLoader.getInstance().readResource(name);
				break;
			} catch (Error | Exception e) {
				collectGarbage();
				continue;
			}
		}
		return bytes;
	}

	static final Image loadImage(String name) {
		Image image = null;
		for (int attempt = 0; attempt < 10; attempt++) {
			try {
				SubdirResourceLoader.getInstance();
				image = SubdirResourceLoader.loadImage(name);
				break;
			} catch (Error | Exception e) {
				collectGarbage();
				continue;
			}
		}
		return image;
	}

	static void collectGarbage() {
		System.gc();
		try {
			Thread.sleep(50L);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public final void showNotify() {
		paused = false;
		if (keyHandler != null) {
			keyHandler.reset();
		}
		if (Mid.gameCanvas != null && gameLevel != null && gameMode == 2) {
			GameLevel2.startPause();
		}
		pointerHandler.reset();
		lastSoundCheck = 0L;
	}

	public final void hideNotify() {
		paused = true;
		if (loadingLevel) {
			pendingResume = true;
		}
		MidiPlayer.getInstance().stopAll();
		if (keyHandler != null) {
			keyHandler.reset();
		}
		if (Mid.gameCanvas != null && gameLevel != null && gameMode == 2) {
			GameLevel2.startPause();
		}
		if (popup != null) {
			popup.pendingAction = -1;
		}
		pointerHandler.reset();
	}

	public final void paint(Graphics graphics) {
		if (!running) {
			graphics.setColor(-16777216);
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, 240, 400);
			return;
		}
		if (loading) {
			MidiPlayer.getInstance().stopAll();
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, 240, 400);
			graphics.setColor(-26368);
			graphics.fillRect(4, 394, 232, 4);
			graphics.setColor(-16777216);
			graphics.fillRect(5, 395, 230, 2);
			graphics.setColor(-26368);
			graphics.fillRect(5, 395, loadProgress * 230 / loadTotal, 2);
			return;
		}
		if (popup != null) {
			popup.paint(graphics);
			return;
		}
		switch (screenState) {
		case 0: {
			drawReady = false;
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 400);
			switch (introPhase) {
			case 1:
			case 5:
				graphics.drawImage(zedImage, glowX, glowY, 20);
				graphics.drawRGB(glowPixels, 0, frameWidth, glowX, glowY,
						frameWidth, frameHeight, true);
				break;
			case 2:
				graphics.drawImage(zedImage, glowX, glowY, 20);
				break;
			case 3:
				graphics.drawImage(zedImage, glowX, glowY, 20);
				drawRing(graphics, 0, gameTime, 0);
				if (gameTime - effectStartTime < 150L) {
					graphics.drawRGB(glowBuffers[0], 0, 70, glowX + glowCenterX
							- 35, glowY + glowCenterY - 35, 70, 70, true);
				}
				if (gameTime - effectStartTime > 150L) {
					drawRing(graphics, 1, gameTime - 150L, -10);
					if (gameTime - 150L - effectStartTime < 100L) {
						graphics.drawRGB(glowBuffers[1], 0, 70, glowX + glowCenterX
								- 35, glowY + glowCenterY - 35, 70, 70, true);
					}
				}
				break;
			case 4:
				graphics.drawImage(zedImage, glowX, glowY, 20);
				break;
			default:
				break;
			}
			drawReady = true;
			return;
		}
		case 1: {
			drawBackdrop(graphics);
			if (cheatActivated) {
				menuFont.drawWrapped(graphics, ".", 0, 0 + headerHeight, 240, headerHeight, 3);
			}
			if (currentScreen != 0) {
				if (currentScreen != 12 && currentScreen != 13
						&& currentScreen != 14 && currentScreen != 15) {
					graphics.setClip(0, 0, 240, 400);
					graphics.setColor(1855075);
					graphics.fillRect(0, 0, 240, headerHeight);
					graphics.setColor(-1521393);
					graphics.drawLine(0, headerHeight, 240, headerHeight);
					smallMenuFont.drawWrapped(graphics, languageStrings[currentScreen], 0, 0, 240, headerHeight, 3);
				} else {
					graphics.setClip(0, 0, 240, 400);
					graphics.setColor(1855075);
					graphics.fillRect(0, 0, 240, headerHeight);
					graphics.setColor(-1521393);
					graphics.drawLine(0, headerHeight, 240, headerHeight);
					smallMenuFont.drawWrapped(graphics, languageStrings[257], 0, 0, 240, headerHeight, 3);
				}
			}
			int lineY = listY;
			if (currentScreen != 11) {
				for (int index = firstVisibleItem; index <= lastVisibleItem; index++) {
					if (index == selectedItem) {
						if (currentScreen == 4) {
							menuFont.wrapLines(Mid.languageNames[index].toCharArray(), 240);
						} else {
							menuFont.wrapLines(languageStrings[currentItems[index]].toCharArray(), 240);
						}
						int frameIndex = selectedItem;
						menuSprite.drawFrameAt(graphics, frameIndex % 6 + 1, gameTime,
								(240 - menuSprite.getWidth(1)) / 2,
								lineY - (menuSprite.getHeight(1) >> 1), 0, true);
						ballSprite.slot = (byte) (frameIndex % 6);
						ballSprite.drawFrameAt(graphics, 0, gameTime,
								(240 - menuSprite.getWidth(1)) / 2 + ballSprite.getWidth(0) / 2 + 1,
								lineY + 1, 0, true);
					}
					graphics.setClip(0, 0, 240, 400);
					if (currentScreen == 4) {
						menuFont.drawText(graphics, Mid.languageNames[index], 120, lineY, 3);
					} else if (currentScreen != 12 && currentScreen != 13
							&& currentScreen != 14 && currentScreen != 15) {
						if (currentScreen == 10) {
							if (Splash.buffer[index] == 2) {
								menuFont.setPhase(0);
							} else {
								menuFont.setPhase(1);
							}
							menuFont.drawText(graphics, languageStrings[currentItems[index]], 120, lineY, 3);
						} else {
							menuFont.drawText(graphics, languageStrings[currentItems[index]], 120, lineY, 3);
						}
					} else if (GameLevel2.endless) {
						if (currentItems[index] - 76 <= GameLevel2.maxLevel) {
							menuFont.setPhase(0);
						} else {
							menuFont.setPhase(1);
						}
						menuFont.drawText(graphics, languageStrings[currentItems[index]], 120, lineY, 3);
					} else {
						if (currentItems[index] - 76 <= GameLevel2.levelProgress) {
							menuFont.setPhase(0);
						} else {
							menuFont.setPhase(1);
						}
						menuFont.drawText(graphics, languageStrings[currentItems[index]], 120, lineY, 3);
					}
					lineY += menuFont.height + rowSpacing;
				}
			} else {
				menuFont.drawText(graphics, languageStrings[12 + selectedItem],
						120, 200 - menuFont.getHeight() - menuFont.spacing, 17);
				if (stageAnimation != -1) {
					stagePlayer.render(graphics, stageAnimation, gameTime, 120, 133, false);
					if (stagePlayer.isFinished()) {
						stageAnimation = -1;
						stageSprite.drawFrameAt(graphics, currentStage, gameTime, 120, 133, 0, true);
					}
				} else {
					stageSprite.drawFrameAt(graphics, currentStage, gameTime, 120, 133, 0, true);
				}
				tinyFont.drawScrolling(graphics, languageStrings[249 + selectedItem].toCharArray(),
						0, 213, 240, 140, 3);
				arrowSprite.drawFrameAt(graphics, 3, gameTime, 30,
						133 - (stageSprite.getHeight(0) >> 1), 0, true);
				arrowSprite.drawFrameAt(graphics, 2, gameTime, 210,
						133 - (stageSprite.getHeight(0) >> 1), 0, true);
			}
			if (selectedItem > 0
					&& (firstVisibleItem != 0 || lastVisibleItem != currentItems.length - 1)) {
				if (currentScreen == 0) {
					arrowSprite.drawFrameAt(graphics, 1, gameTime, 230 - arrowSprite.getWidth(0),
							headerHeight + 2, 0, true);
				} else {
					arrowSprite.drawFrameAt(graphics, 1, gameTime, 120 - (arrowSprite.getWidth(0) >> 1),
							headerHeight, 0, true);
				}
			}
			int length = currentItems.length;
			if (selectedItem < length - 1
					&& (firstVisibleItem != 0 || lastVisibleItem != currentItems.length - 1)) {
				if (currentScreen == 0) {
					arrowSprite.drawFrameAt(graphics, 0, gameTime, 230 - arrowSprite.getWidth(0),
							174 + (menuSprite.getHeight(0) - 6), 0, true);
				} else if (currentScreen == 10) {
					arrowSprite.drawFrameAt(graphics, 0, gameTime,
							120 - (arrowSprite.getWidth(0) >> 1), 280, 0, true);
				} else {
					arrowSprite.drawFrameAt(graphics, 0, gameTime,
							120 - (arrowSprite.getWidth(0) >> 1), 380, 0, true);
				}
			}
			drawFooter(graphics, screenFlags);
			if (currentScreen == 10) {
				drawPanel(graphics, 280, 100);
				tinyFont.drawWrapped(graphics, languageStrings[182 + selectedItem], 0, 280, 240, 100, 3);
			}
			return;
		}
		case 2: {
			if (graphics.getTranslateX() != 0 || graphics.getTranslateY() != 0) {
				graphics.translate(-offsetX, -offsetY);
			}
			switch (gameMode) {
			case 3:
				drawTrack(graphics);
				drawTopHud(graphics);
				drawTrackEnd(graphics);
				drawGoalCounter(graphics);
				drawScore(graphics);
				drawArrowHint(graphics);
				if (gameLevel != null) {
					GameLevel2.paintHero(graphics);
				}
				drawMessages(graphics);
				if (gameLevel != null) {
					gameLevel.paint(graphics);
				}
				if (GameLevel2.head == null) {
					for (int index = 0; index < gameLevel.resetPositions.length; index++) {
						int progress;
						if ((progress = gameLevel.resetPositions[index]) < GameLevel2.trackLength) {
							int t = (progress % 14 << 10) / 14;
							int slot = progress / 14 << 1;
							int px = 0 + GameLevel2.lerp(GameLevel2.trackPoints[slot],
									GameLevel2.trackPoints[slot + 2], 0L, 1024L, t);
							int py = 0 + GameLevel2.lerp(GameLevel2.trackPoints[slot + 1],
									GameLevel2.trackPoints[slot + 3], 0L, 1024L, t);
							breakSprite.drawFrameAt(graphics, 0, gameTime, px, py, 0, true);
						}
					}
				}
				if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
					menuFont.drawWrapped(graphics, languageStrings[45], 10, 50, 220, 114, 3);
				}
				break;
			case 4: {
				graphics.setClip(0, 0, 240, 400);
				graphics.drawImage(backgroundBitmap, 0, 0, 20);
				graphics.setClip(0, 0, 240, 400);
				graphics.setColor(1855075);
				graphics.fillRect(0, 0, 240, smallMenuFont.height + 2);
				graphics.setColor(-1521393);
				graphics.drawLine(0, smallMenuFont.height + 2, 240, smallMenuFont.height + 2);
				drawFooter(graphics, 16);
				drawPanel(graphics, 100, 200);
				smallMenuFont.drawWrapped(graphics, languageStrings[18], 0, 0, 240, smallMenuFont.height + 2, 3);
				tinyFont.drawText(graphics, languageStrings[116], 24,
						100 + (tinyFont.height + tinyFont.spacing << 1), 36);
				tinyFont.drawText(graphics,
						new StringBuffer(String.valueOf(languageStrings[117])).append(" ")
								.append(GameLevel2.comboCounts[GameLevel2.level]).append(" * 10").toString(),
						24, 100 + (tinyFont.height + tinyFont.spacing) * 3, 36);
				tinyFont.drawText(graphics,
						new StringBuffer(String.valueOf(languageStrings[118])).append(" ")
								.append(GameLevel2.collectCounts[GameLevel2.level]).append(" * 5").toString(),
						24, 100 + (tinyFont.height + tinyFont.spacing << 2), 36);
				tinyFont.drawText(graphics,
						new StringBuffer(String.valueOf(languageStrings[119])).append(" ")
								.append(GameLevel2.elapsedTime / 1000L).append(" ")
								.append(languageStrings[259]).toString(),
						24, 100 + (tinyFont.height + tinyFont.spacing) * 5, 36);
				tinyFont.drawText(graphics, languageStrings[71], 24,
						100 + (tinyFont.height + tinyFont.spacing) * 7, 36);
				GameLevel2.stars[GameLevel2.level] = 0;
				smallFont.drawText(graphics, new StringBuffer().append(GameLevel2.score).toString(),
						216, 100 + (tinyFont.height + tinyFont.spacing << 1), 40);
				GameLevel2.stars[GameLevel2.level] += GameLevel2.score;
				smallFont.drawText(graphics,
						new StringBuffer().append(GameLevel2.comboCounts[GameLevel2.level] * 10).toString(),
						216, 100 + (tinyFont.height + tinyFont.spacing) * 3, 40);
				GameLevel2.stars[GameLevel2.level] += GameLevel2.comboCounts[GameLevel2.level] * 10;
				smallFont.drawText(graphics,
						new StringBuffer().append(GameLevel2.collectCounts[GameLevel2.level] * 5).toString(),
						216, 100 + (tinyFont.height + tinyFont.spacing << 2), 40);
				GameLevel2.stars[GameLevel2.level] += GameLevel2.collectCounts[GameLevel2.level] * 5;
				int bonus;
				if ((bonus = (int) (100L - GameLevel2.elapsedTime / 1000L)) < 0) {
					bonus = 0;
				}
				GameLevel2.stars[GameLevel2.level] += bonus;
				smallFont.drawText(graphics, String.valueOf(bonus), 216,
						100 + (tinyFont.height + tinyFont.spacing << 2), 24);
				bigFont.drawText(graphics,
						new StringBuffer().append(GameLevel2.stars[GameLevel2.level]).toString(),
						216, 100 + (tinyFont.height + tinyFont.spacing) * 7, 40);
				break;
			}
			case 5:
				drawTrack(graphics);
				drawTopHud(graphics);
				drawTrackEnd(graphics);
				drawGoalCounter(graphics);
				drawScore(graphics);
				drawArrowHint(graphics);
				drawItems(graphics);
				if (gameLevel != null) {
					GameLevel2.paintHero(graphics);
					gameLevel.paint(graphics);
				}
				if (GameLevel2.lives <= 1) {
					menuFont.drawWrapped(graphics, languageStrings[44], 10, 50, 220, 114, 3);
				}
				break;
			case 8: {
				graphics.drawImage(backgroundBitmap, 0, 0, 20);
				int boxY = 100 + (menuFont.height >> 1);
				int boxH = (menuFont.spacing << 1) + menuFont.height;
				int boxX = 120 - (dialogSprite.getWidth(0) >> 1) + 2;
				int stripeY = boxY + boxH + (dialogSprite.getOffsetY(0) - 1);
				int stripeW = dialogSprite.getWidth(0) - 4;
				int stripeH = dialogSprite.getHeight(0) - (dialogSprite.getOffsetY(0) - 1);
				int stripeCursor = stripeY;
				// vertical gradient behind the dialog text
				for (int stripe = 0; stripe < 7; stripe++) {
					switch (stripe) {
					case 0:
						graphics.setColor(5517055);
						break;
					case 1:
						graphics.setColor(6631423);
						break;
					case 2:
						graphics.setColor(8073215);
						break;
					case 3:
						graphics.setColor(8990719);
						break;
					case 4:
						graphics.setColor(9908479);
						break;
					case 5:
						graphics.setColor(10957055);
						break;
					case 6:
						graphics.setColor(11546623);
						break;
					default:
						break;
					}
					graphics.fillRect(boxX, stripeCursor, stripeW, stripeH / 7);
					stripeCursor += stripeH / 7;
				}
				int iconY = stripeY + stripeH * 9 / 16;
				dialogSprite.drawFrameAt(graphics, 0, gameTime, 120 - (dialogSprite.getWidth(0) >> 1),
						boxY + boxH, 0, true);
				uiSprite.drawFrameAt(graphics, 10, gameTime, 120 - (uiSprite.getWidth(10) >> 1), iconY, 0, true);
				switch (GameLevel2.levelType) {
				case 0:
					uiSprite.drawFrameAt(graphics, 13 + GameLevel2.goalKind, gameTime,
							120 - (uiSprite.getWidth(10) >> 1), iconY, 0, true);
					break;
				case 1:
					uiSprite.drawFrameAt(graphics, 11, gameTime,
							120 - (uiSprite.getWidth(10) >> 1), iconY, 0, true);
					break;
				case 2:
					uiSprite.drawFrameAt(graphics, 12, gameTime,
							120 - (uiSprite.getWidth(10) >> 1), iconY, 0, true);
					break;
				case 3:
					tinyFont.drawText(graphics,
							new StringBuffer().append(gameLevel.bonusTarget).toString(),
							120, iconY + tinyFont.spacing, 3);
					break;
				default:
					break;
				}
				smallMenuFont.drawWrapped(graphics, levelTitle, 0, boxY, 240, boxH, 3);
				tinyFont.drawWrapped(graphics, dialogText, boxX + 2, stripeY, stripeW - 4,
						tinyFont.getHeight() * 3 + tinyFont.spacing * 3, 3);
				if (GameLevel2.paused) {
					graphics.setColor(-16777216);
					graphics.fillRect(0, 0, 240, GameLevel2.topBarHeight);
					graphics.setColor(-1521393);
					graphics.drawLine(0, GameLevel2.topBarHeight, 240, GameLevel2.topBarHeight);
					graphics.setColor(-16777216);
					graphics.fillRect(0, GameLevel2.bottomBarTop, 240, 400 - GameLevel2.bottomBarTop);
					graphics.setColor(-1521393);
					graphics.drawLine(0, GameLevel2.bottomBarTop, 240, GameLevel2.bottomBarTop);
				}
				break;
			}
			default:
				if (GameLevel2.endless ? GameLevel2.level >= 0 : GameLevel2.level >= 0) {
					if (GameLevel2.shakeUntil >= gameTime) {
						offsetX = randomGenerator.nextInt() % 3;
						offsetY = randomGenerator.nextInt() % 3;
						graphics.translate(offsetX, offsetY);
					}
					drawTrack(graphics);
					drawTopHud(graphics);
					drawTrackEnd(graphics);
					drawGoalCounter(graphics);
					drawScore(graphics);
					drawArrowHint(graphics);
					long now = System.currentTimeMillis();
					for (int index = 0; index < particleData.length; index += 5) {
						if (particleData[index + 3] >= 0) {
							starSprite.drawFrameAt(graphics, particleData[index + 3],
									now - particleData[index + 4],
									particleData[index] >> 10,
									particleData[index + 1] >> 10, 0, true);
						}
					}
					for (int index = 0; index < effectData.length; index += 7) {
						if (effectData[index + 3] >= 0) {
							long frameLength;
							if ((frameLength = effectData[index + 5] >> 17) <= 0L) {
								frameLength = 1L;
							}
							effectSprite.drawFrameAt(graphics, effectData[index + 3],
									(now - effectData[index + 4]) / frameLength,
									effectData[index] >> 10,
									effectData[index + 1] >> 10, 0, true);
						}
					}
					graphics.setClip(0, 0, 240, 400);
					int anchorX = 0;
					int anchorY = 0;
					if (SlotManager.launchSide != 0 && SlotManager.launchSide != 4) {
						if (SlotManager.launchSide == 1) {
							anchorY = 200;
							anchorX = 26;
						} else if (SlotManager.launchSide == 2) {
							anchorY = 200;
							anchorX = 213;
						} else if (SlotManager.launchSide == 3) {
							anchorY = 373;
							anchorX = 120;
						}
					} else {
						anchorY = 26;
						anchorX = 120;
					}
					if (GameLevel2.player.nextSlot < 0) {
						Actor2.drawOverlay(graphics, anchorX, anchorY, GameLevel2.player.nextSlot);
					} else {
						ballSprite.slot = (byte) GameLevel2.player.nextSlot;
						ballSprite.drawFrameAt(graphics, 0, System.currentTimeMillis(), anchorX, anchorY, 0, true);
					}
					drawItems(graphics);
					drawBackLayer(graphics);
					if (GameLevel2.gapTimer >= gameTime) {
						GameLevel2.updateScroll();
						GameLevel2.paintScroll(graphics);
					}
					GameLevel2.paintHero(graphics);
					if (gameLevel != null) {
						gameLevel.paint(graphics);
					}
					if (Math.abs(GameLevel2.player.targetX - lastPlayerX) > 15
							|| GameLevel2.player.targetY - lastPlayerY > 15) {
						lastPlayerX = GameLevel2.player.targetX;
						lastPlayerY = GameLevel2.player.targetY - 10;
					}
					drawParticles(graphics);
					if (explosionActive) {
						explosionPlayer.render(graphics, 0, System.currentTimeMillis(),
								explosionX, explosionY, false);
						if (explosionPlayer.isFinished()) {
							explosionActive = false;
							explosionPlayer.reset();
						}
					}
					drawMessages(graphics);
					if (SlotManager.launchSide != 0 && SlotManager.launchSide != 4) {
						if (SlotManager.launchSide == 1) {
							uiSprite.drawFrameAt(graphics, 20, gameTime, 0, 200, 0, true);
						} else if (SlotManager.launchSide == 2) {
							uiSprite.drawFrameAt(graphics, 21, gameTime, 240, 200, 0, true);
						} else if (SlotManager.launchSide == 3) {
							uiSprite.drawFrameAt(graphics, 22, gameTime, 120, 400, 0, true);
						}
					} else {
						uiSprite.drawFrameAt(graphics, 0, gameTime, 120, 0, 0, true);
					}
					uiSprite.drawFrameAt(graphics, 19, gameTime, 240 - uiSprite.getWidth(20) - 1,
							400 - uiSprite.getHeight(20) - 1, 0, true);
				}
				break;
			}
			Splash.draw(graphics);
			return;
		}
		case 3: {
			if (splashImage != null) {
				graphics.drawImage(splashImage, 0, 0, 0);
				if ((gameTime - GameLevel2.startTime) % 1000L > 500L) {
					graphics.setColor(6370970);
					graphics.fillRect(0, 400 - tinyFont.height * 3 - tinyFont.spacing, 240,
							tinyFont.height + tinyFont.spacing);
					tinyFont.drawWrapped(graphics, languageStrings[268], 0,
							400 - tinyFont.height * 3 - tinyFont.spacing, 240,
							tinyFont.height + tinyFont.spacing, 3);
				}
			}
			return;
		}
		case 4: {
			graphics.setColor(0);
			graphics.setClip(0, 0, 240, 400);
			graphics.fillRect(0, 0, 240, 400);
			frameSprite.drawFrameAt(graphics, 0, gameTime, 120, 230, 0, true);
			int textIndex;
			if (currentLevelFile == "cg1.ajo") {
				textIndex = 260;
			} else {
				textIndex = 264;
			}
			switch (introStep) {
			case 0:
				introSprite.drawFrameAt(graphics, 0, gameTime, 120, 200, 0, true);
				menuFont.drawWrapped(graphics, languageStrings[textIndex], 0, 266, 240, 133, 3);
				break;
			case 1:
				if (!introPlayer.isFinished()) {
					introPlayer.render(graphics, 1, gameTime, 120, 200, false);
					break;
				}
				introSprite.drawFrameAt(graphics, 2, gameTime, 120, 200, 0, true);
				menuFont.drawWrapped(graphics, languageStrings[textIndex + 1], 0, 266, 240, 133, 3);
				break;
			case 2:
				if (!introPlayer.isFinished()) {
					introPlayer.render(graphics, 3, gameTime, 120, 200, false);
					break;
				}
				introSprite.drawFrameAt(graphics, 4, gameTime, 120, 200, 0, true);
				menuFont.drawWrapped(graphics, languageStrings[textIndex + 2], 0, 266, 240, 133, 3);
				break;
			case 3:
				if (!introPlayer.isFinished()) {
					introPlayer.render(graphics, 5, gameTime, 120, 200, false);
					break;
				}
				introSprite.drawFrameAt(graphics, 6, gameTime, 120, 200, 0, true);
				menuFont.drawWrapped(graphics, languageStrings[textIndex + 3], 0, 266, 240, 133, 3);
				break;
			default:
				break;
			}
			frameSprite.drawFrameAt(graphics, 1, gameTime, 120, 200, 0, true);
			screenFlags = 48;
			drawFooter(graphics, screenFlags);
			return;
		}
		case 5: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 400);
			smallMenuFont.drawText(graphics, dialogPages[dialogIndex].title.toUpperCase(), 120, 40, 3);
			int textY = 40 + smallMenuFont.height;
			int textH = 400 - textY - 20;
			if (dialogPages[dialogIndex].icon != null) {
				graphics.drawImage(dialogPages[dialogIndex].icon, 120, 152, 3);
				textY = 240;
				textH = 120;
			}
			menuFont.drawWrapped(graphics, dialogPages[dialogIndex].subtitle.toUpperCase(), 2, textY,
					236, textH, 17);
			drawFooter(graphics, screenFlags);
			break;
		}
		default:
			break;
		}
	}

	public static void resetStage() {
		stageAnimation = -1;
		stagePlayer.reset();
		int world = GameLevel2.levelProgress / 10;
		previousStage = 0;
		currentStage = worldStageTable[world][0];
		tinyFont.resetScroll();
	}

	public static void selectStage(int itemIndex) {
		stagePlayer.reset();
		int world = GameLevel2.levelProgress / 10;
		previousStage = currentStage;
		// 22 and 13 are neighbours on the wrapping fourth world
		if ((currentStage = worldStageTable[world][itemIndex]) == 22 && previousStage == 13) {
			stageAnimation = 12;
		} else if (currentStage == 13 && previousStage == 22) {
			stageAnimation = 23;
		} else if (currentStage > previousStage) {
			stageAnimation = previousStage + 1;
		} else if (currentStage < previousStage) {
			stageAnimation = previousStage - 1;
		}
		tinyFont.resetScroll();
	}

	public static void drawBackdrop(Graphics graphics) {
		int length = paletteColors.length;
		int band = 400 / length / 2;
		int index;
		for (index = 0; index < length; index++) {
			graphics.setColor(paletteColors[index]);
			graphics.fillRect(0, index * band, 240, band);
			graphics.fillRect(0, 400 - (index + 1) * band, 240, band);
		}
		graphics.fillRect(0, (index - 1) * band, 240, band << 1);
		if (popup != null) {
			if (backgroundImage != null && (tinyFont == menuFont || popup.renderer != tinyFont)) {
				graphics.drawImage(backgroundImage, 0, 0, 0);
				return;
			}
		} else {
			if (currentScreen == 7 || currentScreen == 8 || screenState == 2) {
				graphics.drawImage(backgroundBitmap, 0, 0, 20);
				return;
			}
			if (currentScreen == 0) {
				graphics.drawImage(backgroundImage, 0, 0, 0);
				graphics.drawImage(titleImage, 120, 0, 17);
				menuSprite.drawFrameAt(graphics, 0, gameTime, 120, 171, 0, true);
				int x = (240 - menuSprite.getWidth(0)) / 2 + 3;
				int w = menuSprite.getWidth(0) - 6;
				int h = menuSprite.getHeight(0) - 6;
				int y = 174;
				graphics.setClip(x, 174, w, h);
				for (int stripe = 0; stripe < 9; stripe++) {
					switch (stripe) {
					case 0:
						graphics.setColor(3723992);
						break;
					case 1:
						graphics.setColor(2672848);
						break;
					case 2:
						graphics.setColor(2146504);
						break;
					case 3:
						graphics.setColor(1618616);
						break;
					case 4:
						graphics.setColor(1088176);
						break;
					case 5:
						graphics.setColor(1618616);
						break;
					case 6:
						graphics.setColor(2146504);
						break;
					case 7:
						graphics.setColor(2672848);
						break;
					case 8:
						graphics.setColor(3723992);
						break;
					default:
						break;
					}
					graphics.fillRect(x, y, w, h / 9 + 5);
					y += h / 9;
				}
				return;
			}
			if (currentScreen == 11) {
				graphics.drawImage(backgroundImage, 0, 0, 0);
				drawPanel(graphics, 200, 166);
				return;
			}
			graphics.drawImage(backgroundImage, 0, 0, 0);
		}
	}

	public static void drawFooter(Graphics graphics, int flags) {
		graphics.setColor(1855075);
		graphics.fillRect(0, 380, 240, 20);
		graphics.setColor(-1521393);
		graphics.drawLine(0, 380, 240, 380);
		menuFont.setPhase(0);
		if (screenState == 5 && popup == null) {
			menuFont.drawText(graphics, dialogTitle, 238, 390, 10);
		} else if ((flags & 1) == 1) {
			if (popup != null) {
				menuFont.drawText(graphics, languageStrings[36], 2, 390, 6);
			} else if (currentScreen != 12 && currentScreen != 13
					&& currentScreen != 14 && currentScreen != 15) {
				menuFont.drawText(graphics, languageStrings[36], 2, 390, 6);
			} else {
				int row = currentScreen - 12;
				if (GameLevel2.endless) {
					if (selectedItem + row * 10 <= GameLevel2.maxLevel) {
						menuFont.drawText(graphics, languageStrings[36], 2, 390, 6);
					}
				} else if (selectedItem + row * 10 <= GameLevel2.levelProgress) {
					menuFont.drawText(graphics, languageStrings[36], 2, 390, 6);
				}
			}
		} else if ((flags & 0x10) == 16) {
			menuFont.drawText(graphics, languageStrings[254], 2, 390, 6);
		}
		if ((flags & 2) == 2) {
			menuFont.drawText(graphics, languageStrings[37], 238, 390, 10);
			return;
		}
		if ((flags & 4) == 4) {
			menuFont.drawText(graphics, languageStrings[38], 238, 390, 10);
			return;
		}
		if ((flags & 8) == 8) {
			menuFont.drawText(graphics, languageStrings[39], 238, 390, 10);
			return;
		}
		if ((flags & 0x20) == 32) {
			menuFont.drawText(graphics, languageStrings[269], 238, 390, 10);
		}
	}

	private static void markPhase(int phase) {
		effectStartTime = gameTime;
		introPhase++;
	}

	private static void updateGlow(int ring, long time) {
		int intensity = (int) (150L * (time - effectStartTime) / 150L);
		int radius = (int) (35L * (time - effectStartTime) / 150L);
		if (intensity > 255) {
			intensity = 255;
		}
		int color = tintColor(glowColor, intensity);
		int fade = 200 - intensity;
		for (int py = 0; py < 70; py++) {
			for (int px = 0; px < 70; px++) {
				int dist;
				if ((dist = (px - 35) * (px - 35) + (py - 35) * (py - 35)) < radius * radius) {
					int alpha;
					int value;
					if ((value = ((alpha = 255 - dist * 255 / (radius * radius)) + fade) / 2) > 255) {
						value = 255;
					}
					glowBuffers[ring][py * 70 + px] = value << 24 | color & 0xFFFFFF;
				}
			}
		}
	}

	private static void fillGlow(int value) {
		for (int index = 0; index < frameWidth; index++) {
			glowPixels[index] = value;
		}
		for (int row = 1; row < frameHeight; row++) {
			System.arraycopy(glowPixels, 0, glowPixels, row * frameWidth, frameWidth);
		}
	}

	private void openMainMenu() {
		zedImage = null;
		splashImage = null;
		keyHandler.reset();
		screenState = 1;
		setScreen((byte) 0, (byte) 1);
	}

	private void drawRing(Graphics graphics, int ring, long time, int offset) {
		int radius = (int) (320L * (time - effectStartTime) / 400L) + 10 + offset;
		graphics.setColor(tintColor(arcColor, -radius));
		for (int index = 0; index <= 0; index++) {
			graphics.drawArc(glowX + glowCenterX - (arcRadii[ring] >> 1) - 1,
					glowY + glowCenterY - (arcRadii[ring] >> 1) - 1,
					arcRadii[ring] + 2, arcRadii[ring] + 2, 0, 360);
		}
		if (arcRadiiSecond[ring] > 0) {
			int radius2 = (int) (350L * (time - effectStartTime - 150L) / 200L) + 50 + offset;
			graphics.setColor(tintColor(arcColor, -radius2));
			for (int index = 0; index <= 0; index++) {
				graphics.drawArc(glowX + glowCenterX - (arcRadiiSecond[ring] >> 1) - 1,
						glowY + glowCenterY - (arcRadiiSecond[ring] >> 1) - 1,
						arcRadiiSecond[ring] + 2, arcRadiiSecond[ring] + 2, 0, 360);
			}
			return;
		}
	}

	private static int tintColor(int color, int amount) {
		int blue = (color & 0xFF) + amount;
		int green = ((color & 0xFF00) >> 8) + amount;
		int red = ((color & 0xFF0000) >> 16) + amount;
		int alpha = (color & 0xFF000000) >> 24;
		if (blue > 255) {
			blue = 255;
		}
		if (blue < 0) {
			blue = 0;
		}
		if (green > 255) {
			green = 255;
		}
		if (green < 0) {
			green = 0;
		}
		if (red > 255) {
			red = 255;
		}
		if (red < 0) {
			red = 0;
		}
		return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8
				| blue & 0xFF;
	}

	public final void setScreen(byte screen, byte flags) {
		if ((flags & 4) == 4) {
			if (screen == 11) {
				stackTop = 0;
				stackScreens[stackTop] = 0;
				stackFlags[stackTop] = 1;
				stackSelections[stackTop] = 0;
			} else {
				pushScreen();
			}
		} else {
			stackTop = -1;
		}
		selectedItem = 0;
		firstVisibleItem = 0;
		currentScreen = screen;
		currentItems = screenItems[screen];
		screenFlags = flags;
		updateLayout();
	}

	private void popScreen() {
		firstVisibleItem = stackSelections[stackTop] >> 4;
		if ((currentScreen = stackScreens[stackTop]) == 2) {
			selectedItem = 0;
		} else {
			selectedItem = stackSelections[stackTop] & 0xF;
		}
		currentItems = screenItems[stackScreens[stackTop]];
		screenFlags = stackFlags[stackTop];
		updateLayout();
		stackTop--;
	}

	private void updateLayout() {
		if (currentScreen == 0) {
			headerHeight = 171;
		} else if (25 < smallMenuFont.height + 2) {
			headerHeight = smallMenuFont.height + 2;
		} else {
			headerHeight = 25;
		}
		if (currentScreen == 4) {
			rowSpacing = 24;
		} else {
			rowSpacing = defaultGap;
		}
		if (currentScreen == 0) {
			contentTop = headerHeight;
			contentHeight = menuSprite.getHeight(0);
		} else if (currentScreen == 10) {
			contentTop = 0 + headerHeight + arrowHeight;
			contentHeight = 400 - contentTop - 20 - arrowHeight - 100;
		} else {
			contentTop = 0 + headerHeight + arrowHeight;
			contentHeight = 400 - contentTop - 20 - arrowHeight;
		}
		if ((visibleCount = contentHeight / (menuFont.height + rowSpacing)) > currentItems.length) {
			visibleCount = currentItems.length;
		}
		int listHeight = visibleCount * (menuFont.height + rowSpacing) - rowSpacing;
		listY = contentTop + (contentHeight - listHeight >> 1) + menuFont.getHeight() / 2;
		clampLastItem(currentItems.length);
	}

	private void pushScreen() {
		stackTop++;
		stackScreens[stackTop] = currentScreen;
		stackFlags[stackTop] = screenFlags;
		// high nibble: first visible row, low nibble: selected row
		stackSelections[stackTop] = (byte) (firstVisibleItem << 4);
		stackSelections[stackTop] = (byte) (stackSelections[stackTop] | selectedItem & 0xF);
	}

	private static void clampLastItem(int count) {
		if ((lastVisibleItem = firstVisibleItem + visibleCount - 1) > count - 1) {
			lastVisibleItem = count - 1;
		}
	}

	public final void playMusic(int track, int interval, boolean loop) {
		if (Mid.soundEnabled && !paused) {
			if (loop) {
				if (MidiPlayer.getInstance().stopped) {
					MidiPlayer.getInstance().stopAll();
					MidiPlayer.getInstance().play(track, true);
					MidiPlayer.getInstance().stopped = false;
					return;
				}
			} else if (System.currentTimeMillis() - lastSoundCheck > interval) {
				MidiPlayer.getInstance().stopAll();
				MidiPlayer.getInstance().play(track, false);
				lastSoundCheck = System.currentTimeMillis();
			}
		}
	}

	public final void keyPressed(int keyCode) {
		keyHandler.pressKey(keyCode);
	}

	public final void keyReleased(int keyCode) {
		keyHandler.releaseKey(keyCode);
	}

	public final void pointerPressed(int x, int y) {
		pointerHandler.enqueueDown(x, y);
	}

	public final void pointerReleased(int x, int y) {
		if (gameMode == 2) {
			GameLevel2.keys = 0;
		}
		pointerHandler.enqueueUp(x, y);
	}

	public final void pointerDragged(int x, int y) {
		pointerHandler.enqueueMove(x, y);
	}

	private void handleTouch(int x, int y, boolean swipe, byte direction) {
		int found = -1;
		for (int index = 0; index < hitRegions.length && found == -1; index += 11) {
			if (swipe && direction == 0) {
				found = hitRegions[index + 4] == 32 ? index : -1;
			} else if (swipe && direction == 1) {
				found = hitRegions[index + 4] == 33 ? index : -1;
			} else {
				found = x >= hitRegions[index]
						&& x < hitRegions[index] + hitRegions[index + 2]
						&& y >= hitRegions[index + 1]
						&& y < hitRegions[index + 1] + hitRegions[index + 3]
						&& hitRegions[index + 4] != -1
						&& hitRegions[index + 4] != 32
						&& hitRegions[index + 4] != 33 ? index : -1;
			}
		}
		if (found != -1 && hitRegions[found + 5] == 1) {
			for (int copy = 0; copy < selectedRegion.length; copy++) {
				selectedRegion[copy] = hitRegions[found + copy];
			}
			return;
		}
	}

	private static boolean addRegion(int x, int y, int w, int h, int action,
			int enabled, int item, int arg, int reserved, int value, int extra) {
		boolean added = false;
		for (int index = 0; index < hitRegions.length && !added; index += 11) {
			if (hitRegions[index + 4] == -1) {
				added = true;
				hitRegions[index] = x;
				hitRegions[index + 1] = y;
				hitRegions[index + 2] = w;
				hitRegions[index + 3] = h;
				hitRegions[index + 4] = action;
				hitRegions[index + 5] = 1;
				hitRegions[index + 6] = item;
				hitRegions[index + 7] = arg;
				hitRegions[index + 8] = -1;
				hitRegions[index + 9] = value;
				hitRegions[index + 10] = -1;
			}
		}
		return added;
	}

	private static void clearHitRegions() {
		for (int index = 0; index < hitRegions.length; index++) {
			hitRegions[index] = -1;
		}
	}

	private void handleAction(int action, int item, int arg, int value, int extra) {
		if (screenState == 2) {
			switch (action) {
			case 0:
				keyHandler.push((byte) 0, '\0');
				break;
			case 1:
				keyHandler.push((byte) 0, '\u0001');
				break;
			default:
				break;
			}
			keyHandler.push((byte) 1, '\u0006');
			keyHandler.push((byte) 1, '\u0004');
			keyHandler.push((byte) 1, '\u0003');
			return;
		}
		if (item != -1 && action != 8) {
			selectedItem = (byte) item;
			repaint();
			serviceRepaints();
		}
		switch (action) {
		case 0:
			keyHandler.push((byte) 0, '\0');
			return;
		case 1:
			keyHandler.push((byte) 0, '\u0001');
			return;
		case 2:
			keyHandler.push((byte) 0, '\u0002');
			return;
		case 3:
			keyHandler.push((byte) 0, '\u0003');
			return;
		case 4:
			keyHandler.push((byte) 0, '\u0004');
			return;
		case 5:
			if (popup != null) {
				popup.pendingAction = -1;
				return;
			}
			keyHandler.push((byte) 0, '\u0005');
			return;
		case 6:
			if (popup != null) {
				popup.pendingAction = -1;
				return;
			}
			keyHandler.push((byte) 0, '\u0006');
			return;
		case 7:
			keyHandler.push((byte) 0, '\t');
			return;
		case 8:
			setScreen((byte) item, (byte) arg);
			return;
		case 9:
			openSoundSettings();
			return;
		case 10:
			enableSound();
			return;
		case 11:
			disableSound();
			return;
		case 12:
			showAboutPage();
			return;
		case 13:
			showHelpPage();
			return;
		case 14:
			showInstructionsPage();
			return;
		case 15:
			showVersionPage();
			return;
		case 16:
			clearHitRegions();
			return;
		case 17:
			clearHitRegions();
			return;
		case 18:
			clearHitRegions();
			startStory();
			return;
		case 19:
			clearHitRegions();
			confirmNewGame();
			return;
		case 20:
			clearHitRegions();
			startStorySelect();
			return;
		case 21:
			clearHitRegions();
			GameLevel2.resumeTimer();
			return;
		case 22:
			clearHitRegions();
			confirmReturnToMenu();
			return;
		case 23: {
			clearHitRegions();
			pushScreen();
			screenState = 5;
			MidiPlayer.getInstance().stopAll();
			dialogTitle = languageStrings[38];
			loading = true;
			loadProgress = 0;
			loadTotal = 5;
			(dialogPages = new ResourceEntry[1])[0] = new ResourceEntry();
			dialogPages[0].title = languageStrings[17];
			dialogPages[0].subtitle = replaceAll(languageStrings[271], "$MGINFOURL", Mid.infoUrl);
			dialogPages[0].label = Mid.infoUrl;
			repaintIfActive();
			dialogIndex = 0;
			loading = false;
			return;
		}
		case 26:
			clearHitRegions();
			confirmExit();
			return;
		case 27:
			clearHitRegions();
			selectLanguage(value, true);
			if (pendingTransition) {
				pendingTransition = false;
				setScreen((byte) 3, (byte) 0);
				return;
			}
			popScreen();
			return;
		case 28:
			setScreen((byte) 2, (byte) 5);
			break;
		case 32:
			if (popup != null) {
				popup.scrollDown(6);
				return;
			}
			break;
		case 33:
			if (popup != null) {
				popup.scrollUp(6);
				return;
			}
			break;
		case 35:
			addRegion(0, 0, 60, 400, 3, 1, -1, -1, -1, -1, -1);
			addRegion(180, 0, 60, 400, 4, 1, -1, -1, -1, -1, -1);
			startEndlessSelect();
			return;
		case 36:
			setScreen((byte) 9, (byte) 5);
			return;
		case 37:
			showInfoPage();
			return;
		case 38:
			setScreen((byte) 10, (byte) 4);
			return;
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
		case 88:
		case 89:
		case 90:
		case 91:
		case 92:
		case 93:
		case 94:
		case 95:
		case 96:
		case 97:
		case 98:
			selectedItem = action - 39;
			return;
		case 99:
			showTermsPage();
			return;
		case 140:
			confirmResume();
			return;
		default:
			break;
		}
	}

	public final void pollPointer() {
		if (pointerHandler == null) {
			return;
		}
		while (true) {
			if (!pointerHandler.hasEvents) {
				return;
			}
			pointerHandler.next();
			switch (pointerHandler.type) {
			case 0: {
				if (pointerDownCount < 8) {
					handleTouch(pointerHandler.x, pointerHandler.y, false, (byte) 2);
					handlePointerEvent(pointerHandler.type, pointerHandler.x, pointerHandler.y);
				}
				lastPointerY = pointerHandler.y;
				pointerHandler.x = -1;
				pointerHandler.y = -1;
				continue;
			}
			case 1: {
				if (pointerDownCount < 8) {
					handleTouch(pointerHandler.x, pointerHandler.y, false, (byte) 2);
					handlePointerEvent(pointerHandler.type, pointerHandler.x, pointerHandler.y);
				}
				pointerHandler.type = -1;
				lastPointerY = pointerHandler.y;
				pointerHandler.x = -1;
				pointerHandler.y = -1;
				pointerDownCount = 0;
				continue;
			}
			case 2: {
				if (screenState == 1) {
					if (pointerHandler.y > lastPointerY) {
						handleTouch(pointerHandler.x, pointerHandler.y, true, (byte) 1);
					} else if (pointerHandler.y < lastPointerY) {
						handleTouch(pointerHandler.x, pointerHandler.y, true, (byte) 0);
					}
					handlePointerEvent(pointerHandler.type, pointerHandler.x, pointerHandler.y);
					pointerHandler.type = -1;
					pointerDownCount++;
				}
				lastPointerY = pointerHandler.y;
				pointerHandler.x = -1;
				pointerHandler.y = -1;
				continue;
			}
			default:
				continue;
			}
		}
	}

	private void handlePointerEvent(int type, int x, int y) {
		int target = selectedRegion[4];
		switch (type) {
		case 0: {
			if (screenState == 2) {
				if (target == 141) {
					// steer towards the touch point along the dominant axis
					int dx = Math.abs(x - GameLevel2.player.targetX);
					int dy = Math.abs(y - GameLevel2.player.targetY);
					if (dx * 3 / 2 > dy) {
						if (x < GameLevel2.player.targetX) {
							keyHandler.push((byte) 0, '\u0003');
						} else if (x >= GameLevel2.player.targetX) {
							keyHandler.push((byte) 0, '\u0004');
						}
					} else if (y < GameLevel2.player.targetY) {
						keyHandler.push((byte) 0, '\u0005');
					} else if (y >= GameLevel2.player.targetY) {
						keyHandler.push((byte) 0, '\u0006');
					}
				} else if (target == 2) {
					keyHandler.push((byte) 0, '\u0002');
				}
			}
			if (popup != null) {
				switch (target) {
				case 5:
					keyHandler.push((byte) 0, '\u0005');
					return;
				case 6:
					keyHandler.push((byte) 0, '\u0006');
					break;
				default:
					break;
				}
			}
			return;
		}
		case 1:
			if (selectedRegion[4] != -1) {
				selectedRegion[4] = -1;
				handleAction(target, selectedRegion[6], selectedRegion[7], selectedRegion[9], selectedRegion[10]);
				return;
			}
			break;
		case 2:
			if (selectedRegion[10] != -1 && selectedRegion[4] != -1) {
				selectedRegion[4] = -1;
				handleAction(target, selectedRegion[6], selectedRegion[7], selectedRegion[9], selectedRegion[10]);
			}
			break;
		default:
			break;
		}
	}

	private void enableSound() {
		Mid.soundEnabled = true;
		if (stackTop >= 0) {
			popScreen();
			if (screenState != 2 && currentScreen != 8) {
				playMusic(musicMainId, 0, true);
			}
		} else {
			loadIntro();
			keyHandler.reset();
			screenState = 3;
			transitionDeadline = gameTime + 5000L;
			playMusic(musicEnterId, 0, false);
		}
		if (screenState == 2 || currentScreen == 8) {
			playMusic(musicWorldId, 0, false);
		}
	}

	private void disableSound() {
		Mid.soundEnabled = false;
		MidiPlayer.getInstance().stopAll();
		if (stackTop >= 0) {
			popScreen();
			return;
		}
		loadIntro();
		keyHandler.reset();
		screenState = 3;
		transitionDeadline = gameTime + 5000L;
	}

	private void showInfoPage() {
		PageView.run(10, 1, "".toCharArray(), languageStrings[6].toCharArray(), menuFont, this, 4);
	}

	private void showAboutPage() {
		PageView.run(0, 1, languageStrings[30].toCharArray(), languageStrings[28].toCharArray(), menuFont, this, 4);
	}

	private void showInstructionsPage() {
		PageView.run(6, 1, languageStrings[47].toCharArray(), languageStrings[46].toCharArray(), menuFont, this, 4);
	}

	private void showTermsPage() {
		PageView.run(11, 1, languageStrings[242].toCharArray(), languageStrings[243].toCharArray(), menuFont, this, 4);
	}

	private void showHelpPage() {
		PageView.run(0, 1, languageStrings[68].toCharArray(), languageStrings[28].toCharArray(), menuFont, this, 4);
	}

	private void showVersionPage() {
		String text = replaceAll(String.valueOf(languageStrings[33]), "~", Mid.version);
		PageView.run(0, 1, (String.valueOf(String.valueOf(languageStrings[32])) + text).toCharArray(),
				languageStrings[19].toCharArray(), tinyFont, this, 4);
	}

	private void openSoundSettings() {
		if (currentScreen == 7) {
			setScreen((byte) 8, (byte) 5);
			return;
		}
		setScreen((byte) 3, (byte) 5);
	}

	private void startStory() {
		GameLevel2.endless = false;
		if (GameLevel2.level == -1) {
			if (GameLevel2.slots[0] != -1) {
				playCutscene("cg1.ajo");
				return;
			}
			startLevel(GameLevel2.level);
			return;
		}
		setScreen((byte) 1, (byte) 5);
	}

	public final void playCutscene(String fileName) {
		currentLevelFile = fileName;
		introStep = 0;
		MidiPlayer.getInstance().stopAll();
		unloadLevel();
		releaseMenu();
		String levelFile = currentLevelFile;
		clearHitRegions();
		keyHandler.reset();
		loading = true;
		loadTotal = 3;
		loadProgress = 0;
		repaintIfActive();
		introSprite = new Sprite(loadBytes(levelFile), -1, true);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		frameSprite = new Sprite(loadBytes("frame.ajo"), -1, true);
		SubdirResourceLoader.getInstance();
		repaintIfActive();
		introPlayer = new TimedRenderer(introSprite);
		repaintIfActive();
		loadProgress = loadTotal;
		repaintIfActive();
		loading = false;
		screenState = 4;
	}

	private void startEndlessSelect() {
		GameLevel2.endless = true;
		resetStage();
		setScreen((byte) 11, (byte) 5);
	}

	private void confirmNewGame() {
		if (PageView.run(1, 1, languageStrings[23].toCharArray(),
				languageStrings[22].toCharArray(), menuFont, this, 3) == 1) {
			GameLevel2.resetState();
			if (GameLevel2.slots[0] != -1) {
				playCutscene("cg1.ajo");
				return;
			}
			GameLevel2.level = -1;
			startLevel(GameLevel2.level);
		}
	}

	private void startStorySelect() {
		GameLevel2.endless = false;
		resetStage();
		setScreen((byte) 11, (byte) 5);
	}

	private void confirmExit() {
		if (PageView.run(1, 1, languageStrings[42].toCharArray(),
				languageStrings[20].toCharArray(), menuFont, this, 3) == 1) {
			running = false;
			return;
		}
		setScreen((byte) 0, (byte) 1);
	}

	private void confirmReturnToMenu() {
		if (PageView.run(1, 1, languageStrings[256].toCharArray(),
				"".toCharArray(), menuFont, this, 3) == 1) {
			GameLevel2.saveProgress();
			GameLevel2.timePaused = false;
			GameLevel2.endless = false;
			unloadLevel();
			loadAssets();
			screenState = 1;
			stackTop = -1;
			setScreen((byte) 0, (byte) 1);
		}
	}

	private void confirmResume() {
		if (PageView.run(1, 1, languageStrings[255].toCharArray(),
				"".toCharArray(), menuFont, this, 3) == 1 && GameLevel2.timePaused) {
			GameLevel2.timePaused = false;
			gameTime = GameLevel2.savedTime;
			screenState = 2;
			gameMode = 2;
			GameLevel2.startTime = gameTime;
			nextGameMode = 1;
			GameLevel2.resetTrack();
			if (startTimestamp != 0L) {
				startTimestamp = gameTime - 500L;
			}
			GameLevel2.resetPlayer();
		}
	}

	private void startLevel(int level) {
		GameLevel2.level = level;
		MidiPlayer.getInstance().stopAll();
		releaseMenu();
		if (level == -1) {
			GameLevel2.resetState();
			GameLevel2.saveProgress();
		} else {
			GameLevel2.level--;
		}
		loadLevel(level);
		screenState = 2;
		gameMode = 1;
		GameLevel2.levelPending = true;
		gameLevel = new GameLevel2(this);
		clearHitRegions();
	}

	public final void gameLoop() {
		keyHandler.reset();
		pointerHandler.reset();
		lastFrameTime = System.currentTimeMillis();
		frameAccumulator = 0;
		running = true;
		while (running) {
			frameDrawn = false;
			frameAccumulator = (int) (frameAccumulator + frameDelta());
			// fixed 30 ms logic steps
			while (frameAccumulator >= 30 && running) {
				frameDrawn = true;
				if (!paused) {
					gameTime += 30L;
					pollPointer();
					if (keyHandler != null) {
						switch (screenState) {
						case 1:
							while (true) {
								if (!keyHandler.hasKeys) {
									break;
								}
								char key = keyHandler.readChar();
								if (keyHandler.eventType == 1) {
									break;
								}
								if (!cheatActivated && Mid.cheatsEnabled) {
									if (key == cheatCode[cheatProgress]) {
										cheatProgress++;
										if (cheatProgress == cheatCode.length) {
											cheatActivated = true;
											cheatProgress = 0;
											GameLevel2.levelProgress = 39;
										}
									} else {
										cheatProgress = 0;
									}
								}
								switch (key) {
								case '\0':
								case '\u0002':
								case '5': {
									short itemCode = currentItems[selectedItem];
									if (currentScreen == 4) {
										selectLanguage(selectedItem, true);
										if (stackTop < 0) {
											setScreen((byte) 3, (byte) 1);
											continue;
										}
										popScreen();
										continue;
									}
									switch (itemCode) {
									case 1:
										startStory();
										continue;
									case 2:
										setScreen((byte) 2, (byte) 5);
										continue;
									case 3:
										openSoundSettings();
										continue;
									case 4:
										setScreen((byte) 4, (byte) 5);
										continue;
									case 5:
										setScreen((byte) 5, (byte) 5);
										continue;
									case 6:
										showInfoPage();
										continue;
									case 9:
										setScreen((byte) 9, (byte) 5);
										continue;
									case 10:
										setScreen((byte) 10, (byte) 4);
										continue;
									case 12:
										setScreen((byte) 12, (byte) 5);
										continue;
									case 13:
										setScreen((byte) 13, (byte) 5);
										continue;
									case 14:
										setScreen((byte) 14, (byte) 5);
										continue;
									case 15:
										setScreen((byte) 15, (byte) 5);
										continue;
									case 16:
										setScreen((byte) 6, (byte) 5);
										continue;
									case 19:
										showVersionPage();
										continue;
									case 20:
										confirmExit();
										continue;
									case 21:
										confirmNewGame();
										continue;
									case 22:
										startStorySelect();
										continue;
									case 24:
										enableSound();
										continue;
									case 25:
										disableSound();
										continue;
									case 28:
										showAboutPage();
										continue;
									case 29:
										showHelpPage();
										continue;
									case 34:
										GameLevel2.resumeTimer();
										continue;
									case 35:
										confirmReturnToMenu();
										continue;
									case 76:
									case 77:
									case 78:
									case 79:
									case 80:
									case 81:
									case 82:
									case 83:
									case 84:
									case 85:
									case 86:
									case 87:
									case 88:
									case 89:
									case 90:
									case 91:
									case 92:
									case 93:
									case 94:
									case 95:
									case 96:
									case 97:
									case 98:
									case 99:
									case 100:
									case 101:
									case 102:
									case 103:
									case 104:
									case 105:
									case 106:
									case 107:
									case 108:
									case 109:
									case 110:
									case 111:
									case 112:
									case 113:
									case 114:
									case 115:
										if (GameLevel2.endless) {
											if (itemCode - 76 <= GameLevel2.maxLevel) {
												int levelIndex = itemCode - 76;
												MidiPlayer.getInstance().stopAll();
												releaseMenu();
												loadLevel(levelIndex);
												screenState = 2;
												gameMode = 1;
												GameLevel2.levelPending = true;
												gameLevel = new GameLevel2(this, levelIndex, true);
												clearHitRegions();
											}
											continue;
										}
										if (itemCode - 76 <= GameLevel2.levelProgress) {
											startLevel(itemCode - 76);
										}
										continue;
									case 120:
										showInstructionsPage();
										continue;
									case 121:
										confirmResume();
										continue;
									case 243:
										showTermsPage();
										continue;
									case 246:
										startEndlessSelect();
										continue;
									default:
										continue;
									}
								}
								case '\u0001':
									switch (screenState) {
									case 1:
										if (stackTop >= 0) {
											popScreen();
										}
										continue;
									default:
										continue;
									}
								case '\u0003':
								case '4':
									if (currentScreen == 11) {
										int world = GameLevel2.levelProgress / 10;
										if (--selectedItem < 0) {
											if (world == 3) {
												selectedItem = 3;
											} else {
												selectedItem = 0;
											}
										}
										selectStage(selectedItem);
									}
									rebuildHitRegions();
									continue;
								case '\u0004':
								case '6':
									if (currentScreen == 11) {
										int world = GameLevel2.levelProgress / 10;
										if (++selectedItem > world) {
											if (world == 3) {
												selectedItem = 0;
											} else {
												selectedItem = world;
											}
										}
										selectStage(selectedItem);
									}
									rebuildHitRegions();
									continue;
								case '\u0005':
								case '2':
									if (currentScreen != 11) {
										if ((selectedItem = selectedItem - 1 >= 0 ? selectedItem - 1 : 0) <= firstVisibleItem) {
											firstVisibleItem = firstVisibleItem - 1 >= 0 ? firstVisibleItem - 1 : 0;
											clampLastItem(currentItems.length);
										}
										rebuildHitRegions();
										continue;
									}
									break;
								case '\u0006':
								case '8':
									if (currentScreen != 11) {
										int count;
										if ((count = currentItems.length) != 0) {
											selectedItem = selectedItem + 1 < count ? selectedItem + 1 : count - 1;
										}
										if (selectedItem >= lastVisibleItem && count > lastVisibleItem + 1) {
											firstVisibleItem = firstVisibleItem + 1 < count - visibleCount
													? firstVisibleItem + 1
													: count - visibleCount;
											clampLastItem(count);
										}
										rebuildHitRegions();
										continue;
									}
									break;
								default:
									continue;
								}
								break;
							}
							break;
						case 2:
							gameLevel.handleInput();
							break;
						case 3:
							while (true) {
								char key;
								if (!keyHandler.hasKeys || (key = keyHandler.readChar()) == '\u0001') {
									break;
								}
								switch (key) {
								case '\u0002':
								case '5':
									openMainMenu();
									continue;
								default:
									continue;
								}
							}
							break;
						case 4:
							while (true) {
								if (!keyHandler.hasKeys) {
									break;
								}
								char key = keyHandler.readChar();
								if (keyHandler.eventType == 1) {
									break;
								}
								switch (key) {
								case '\u0001':
									if (currentLevelFile == "cg1.ajo") {
										clearIntroState();
										startLevel(GameLevel2.level);
										rebuildHitRegions();
										continue;
									}
									introStep = 3;
								case '\0':
								case '\u0002':
								case '5':
									if (introStep == 3) {
										if (currentLevelFile == "cg1.ajo") {
											clearIntroState();
											startLevel(GameLevel2.level);
										} else {
											PageView.run(0, 1, languageStrings[49].toCharArray(),
													"".toCharArray(), menuFont, this, 1);
											String text = replaceAll(String.valueOf(languageStrings[33]), "~", Mid.version);
											PageView.run(0, 1,
													(String.valueOf(String.valueOf(languageStrings[32])) + text).toCharArray(),
													languageStrings[19].toCharArray(), menuFont, this, 4);
											Mid.gameCanvas.unloadLevel();
											loadAssets();
											resetStage();
											screenState = 1;
											clearIntroState();
											Mid.gameCanvas.setScreen((byte) 11, (byte) 5);
										}
									} else {
										introStep++;
										introPlayer.reset();
									}
									keyHandler.reset();
									rebuildHitRegions();
									continue;
								default:
									continue;
								}
							}
							break;
						case 5:
							while (true) {
								if (!keyHandler.hasKeys) {
									break;
								}
								char key = keyHandler.readChar();
								if (keyHandler.eventType == 1) {
									break;
								}
								switch (key) {
								case '\0':
								case '\u0001':
								case '\u0002':
									screenState = 1;
									popScreen();
									keyHandler.reset();
									continue;
								default:
									continue;
								}
							}
							break;
						default:
							break;
						}
					}
					if (screenState != prevScreenState || currentScreen != prevCurrentScreen
							|| lastGameMode != gameMode || needsRedraw) {
						rebuildHitRegions();
						prevScreenState = screenState;
						prevCurrentScreen = currentScreen;
						lastGameMode = gameMode;
						needsRedraw = false;
					}
					switch (screenState) {
					case 0:
						switch (introPhase) {
						case 0: {
							loading = true;
							loadTotal = 3;
							loadProgress = 0;
							repaintIfActive();
							repaintIfActive();
							if (Mid.showLogo) {
								SubdirResourceLoader.getInstance();
								zedImage = SubdirResourceLoader.loadImage("zed.png");
							} else {
								introPhase = 7;
								break;
							}
							frameWidth = zedImage.getWidth();
							frameHeight = zedImage.getHeight();
							glowX = 120 - (frameWidth >> 1);
							glowY = 200 - (frameHeight >> 1);
							repaintIfActive();
							loading = false;
							glowPixels = new int[frameHeight * frameWidth];
							fillGlow(fadeColor);
							glowBuffers[0] = new int[4900];
							glowBuffers[1] = new int[4900];
							arcRadii[0] = 4;
							arcRadii[1] = 4;
							markPhase(1);
							break;
						}
						case 1:
							if (drawReady && gameTime - effectStartTime < 1000L) {
								int alpha;
								if ((alpha = (int) (255L * (gameTime - effectStartTime) / 1000L)) > 255) {
									alpha = 255;
								}
								fillGlow(255 - alpha << 24 | fadeColor & 0xFFFFFF);
								break;
							}
							if (drawReady && gameTime - effectStartTime > 1000L) {
								markPhase(1);
							}
							break;
						case 2:
							if (drawReady && gameTime - effectStartTime > 100L) {
								markPhase(1);
							}
							break;
						case 3:
							if (drawReady && gameTime - effectStartTime < 550L) {
								if (drawReady && gameTime - effectStartTime < 400L) {
									arcRadii[0] = 4 + (int) (230L * (gameTime - effectStartTime) / 400L);
									if (gameTime - effectStartTime > 150L) {
										arcRadiiSecond[0] = 4
												+ (int) (240L * (gameTime - effectStartTime - 150L) / 250L);
									} else {
										updateGlow(0, gameTime);
									}
								}
								if (drawReady && gameTime - effectStartTime > 150L) {
									arcRadii[1] = 4 + (int) (230L * (gameTime - effectStartTime - 150L) / 400L);
									if (gameTime - 150L - effectStartTime > 150L) {
										arcRadiiSecond[1] = 4
												+ (int) (240L * (gameTime - effectStartTime - 150L - 150L) / 250L);
									} else {
										updateGlow(1, gameTime - 150L);
									}
								}
								break;
							}
							if (drawReady && gameTime - effectStartTime > 400L) {
								markPhase(1);
							}
							break;
						case 4:
							if (drawReady && gameTime - effectStartTime > 1000L) {
								markPhase(1);
							}
							break;
						case 5:
							if (drawReady && gameTime - effectStartTime < 100L) {
								int alpha;
								if ((alpha = (int) (255L * (gameTime - effectStartTime) / 100L)) > 255) {
									alpha = 255;
								}
								fillGlow(alpha << 24 | fadeColor & 0xFFFFFF);
								break;
							}
							if (drawReady && gameTime - effectStartTime > 100L) {
								markPhase(1);
							}
							break;
						case 6:
							if (drawReady && gameTime - effectStartTime > 1000L) {
								markPhase(1);
							}
							break;
						case 7: {
							loading = true;
							loadTotal = 12;
							loadProgress = 0;
							repaintIfActive();
							String[] names = { "BBC2_smallfont240.ajo",
									"BBC2_bigfont240.ajo", "BBC2_Sbigfont240.ajo",
									"Ball_aubergine.ajo", "Bonus_items.ajo",
									mainMusicFile, "achievement_bg.ajo", "UI_menu.ajo" };
							SubdirResourceLoader.getInstance();
							repaintIfActive();
							menuSprite = new Sprite(loadBytes("UI_menu.ajo"), -1, true);
							SubdirResourceLoader.getInstance();
							repaintIfActive();
							achievementSprite = new Sprite(loadBytes("achievement_bg.ajo"), -1, true);
							SubdirResourceLoader.getInstance();
							repaintIfActive();
							ballSprite = new Sprite(loadBytes("Ball_aubergine.ajo"), -1, true);
							SubdirResourceLoader.getInstance();
							repaintIfActive();
							bonusSprite = new Sprite(loadBytes("Bonus_items.ajo"), -1, true);
							SubdirResourceLoader.getInstance();
							repaintIfActive();
							menuFont = new ScrollingFont(loadBytes("BBC2_bigfont240.ajo"), -1);
							SubdirResourceLoader.getInstance();
							repaintIfActive();
							tinyFont = new ScrollingFont(loadBytes("BBC2_smallfont240.ajo"), -1);
							SubdirResourceLoader.getInstance();
							repaintIfActive();
							smallMenuFont = new ScrollingFont(loadBytes("BBC2_Sbigfont240.ajo"), -1);
							SubdirResourceLoader.getInstance();
							repaintIfActive();
							MidiPlayer.getInstance();
							musicEnterId = MidiPlayer.indexOf(enterMusicFile);
							MidiPlayer.getInstance();
							musicMainId = MidiPlayer.indexOf(mainMusicFile);
							musicLoaded = true;
							repaintIfActive();
							arrowSprite = new Sprite(loadBytes("Arrow.ajo"), -1, true);
							SubdirResourceLoader.getInstance();
							repaintIfActive();
							arrowHeight = arrowSprite.getHeight(0) + 3;
							loadProgress = loadTotal;
							repaintIfActive();
							loading = false;
							keyHandler.reset();
							loadAssets();
							if (Mid.languageIndex != -1) {
								selectLanguage(Mid.languageIndex, true);
								setScreen((byte) 3, (byte) 1);
							} else {
								pendingTransition = true;
								Mid.languageIndex = 0;
								selectLanguage(0, false);
								setScreen((byte) 4, (byte) 1);
							}
							keyHandler.reset();
							screenState = 1;
							break;
						}
						default:
							break;
						}
						break;
					case 1:
						if (currentScreen != 7 && !loading) {
							MidiPlayer.getInstance();
							int track = MidiPlayer.getPlayingTrack();
							MidiPlayer.getInstance();
							if (track == -1) {
								lastSoundCheck = 0L;
							}
							playMusic(musicMainId, 23000, true);
							break;
						}
						if (currentScreen == 7 && !loading) {
							MidiPlayer.getInstance().stopAll();
							GameLevel2.repaint = true;
						}
						break;
					case 2:
						if (pendingResume && gameMode == 2) {
							GameLevel2.startPause();
							pendingResume = false;
							break;
						}
						gameLevel.update();
						if (!pendingResume && !loading && gameMode < 3) {
							if (GameLevel2.repaint) {
								playMusic(musicWorldId, 0, true);
								GameLevel2.repaint = false;
								break;
							}
							playMusic(musicWorldId, 22000, true);
						}
						break;
					case 3:
						if (gameTime > transitionDeadline) {
							openMainMenu();
						}
						break;
					default:
						break;
					}
					Splash.update();
				}
				frameAccumulator -= 30;
			}
			if (frameDrawn) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		keyHandler.reset();
		pointerHandler.reset();
	}

	static long frameDelta() {
		long now;
		long delta = (now = System.currentTimeMillis()) - lastFrameTime;
		lastFrameTime = now;
		totalElapsed += delta;
		// a long gap means the device was suspended
		if (delta > 4000L && Mid.gameCanvas != null) {
			Mid.gameCanvas.hideNotify();
			Mid.gameCanvas.showNotify();
		}
		if (delta < 60L) {
			return delta;
		}
		return 60L;
	}
}
