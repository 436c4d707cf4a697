import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas {
	// Touch regions, 6 ints each: x, y, w, h, key, item (-1: the key is held while pressed)
	private static int[] hitRegions = new int[96];
	private static int pressedRegion = -1;
	private static EventQueue pointerHandler = new EventQueue();
	private static boolean touchHeld = false;
	private static int touchX;
	private static int touchY;
	private static int heldKey = -1;
	private static boolean heldDown = false;

	static {
		for (int index = 0; index < hitRegions.length; index++) {
			hitRegions[index] = -1;
		}
	}

	public static boolean running = false;
	public static boolean restarting;
	// string ids of each menu's items: 0 main, 5 help, 7 pause
	public static short[][] menuItems = { { 1, 2, 5, 66, 12, 13, 3, 4 }, {}, {}, {}, {},
			{ 6, 10, 11, 76 }, {}, { 8, 5, 9 } };
	public static long frameClock = 0L;
	public static Sprite bomSprites;
	public static Sprite bubbleSprites;
	public static Sprite explosionSprites;
	private static Sprite creatureSprite;
	public static Image[] ballImages;
	public static int colorCount = 7;
	public static Image blueBubble;
	private static Image pickupImage;
	private static Image menuImage;
	public static InputScreen popup = null;
	public static InputScreen overlay = null;
	public static KeyQueue textInput = new KeyQueue(
			"0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9^*^#");
	public static long lastTimeMs;
	public static boolean frameRendered = false;
	public static boolean repaintPending = false;
	public static boolean needsRedraw = false;
	public static int accumulator;
	public static String[] strings;
	public static BitmapFont font;
	public static int mode = 0;
	public static int gameState = 0;
	public static int phase = 0;
	public static long stateStart;
	public static long lastSwitch;
	public static boolean firstEntry;
	public static int offsetA;
	public static int offsetB;
	public static int offsetC;
	public static int bubbleOffset;
	public static int screenState = 0;
	public static boolean fastMode;
	public static boolean cheatActivated = false;
	public static boolean touchEnabled = false;
	public static Random random = new Random(System.currentTimeMillis());
	public static String footnote;
	public static String headline;
	public static boolean loading = false;
	public static int loadTotal = 0;
	public static int loadStep = 0;
	public static int bombFrame;
	public static Image background;
	public static StringBuffer backgroundName;
	public static int angleOffset;
	public static long endingStart;
	private static long effectStart;
	private static GameLevel gameLevel;
	private static int chapter;
	private static int currentScreen = 0;
	private static short[] currentItems = {};
	private static int selectedItem = 0;
	private static byte screenFlags = 0;
	private static byte[] stackScreens = new byte[4];
	private static byte[] stackFlags = new byte[4];
	private static byte[] stackSelections = new byte[4];
	private static int stackTop = -1;
	private static int prevScreenState = -1;
	private static int prevGameState = -1;
	private static StringBuffer textBuffer = new StringBuffer();
	private int cheatProgress = 0;
	private char[] cheatCode = { '9', '7', '1', '0', '3' };

	public GameCanvas2(boolean active) {
		super.setFullScreenMode(true);
		if (active) {
			screenState = 0;
			gameState = 0;
			mode = 0;
		}
	}

	public static String[] splitString(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int found;
		while ((found = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, found));
			start = found + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	static String formatMessage(int index, int count, String value) {
		return GameCanvas3.replaceAll(GameCanvas3.replaceAll(strings[index], "$0", Integer.toString(count)), "$1", String.valueOf(value));
	}

	private static String[] readLanguageLines(String fileName) {
		try {
			byte[] bytes = readAssetBytes(fileName);
			Vector vector = new Vector();
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			ByteArrayOutputStream lineStream = new ByteArrayOutputStream();
			int read;
			while ((read = stream.read()) != -1) {
				if (read != 10) {
					lineStream.write(read);
				} else {
					vector.addElement(new String(lineStream.toByteArray(), "UTF-8"));
					lineStream.reset();
				}
			}
			if (lineStream.size() > 0) {
				vector.addElement(new String(lineStream.toByteArray(), "UTF-8"));
			}
			String[] lines = new String[vector.size()];
			for (int index = 0; index < lines.length; index++) {
				lines[index] = GameCanvas3.replaceAll((String) vector.elementAt(index), "^", "\n");
				if (lines[index].endsWith("\r")) {
					lines[index] = lines[index].substring(0, lines[index].length() - 1);
				}
			}
			return lines;
		} catch (Exception e) {
			return null;
		}
	}

	private static void selectLanguage() {
		String code = "en";
		if (Mid.languageIndex >= 0) {
			code = Mid.languageCodes[Mid.languageIndex];
		}
		strings = readLanguageLines(new StringBuffer("lang").append(code).append(".dat").toString());
	}

	static final byte[] readAssetBytes(String name) {
		byte[] bytes = null;
		for (int attempt = 0; attempt < 10; attempt++) {
			try {
				bytes = ResourceLoader.getInstance().readResource(name);
				break;
			} catch (Error | Exception e) {
				GameCanvas3.collectGarbage();
			}
		}
		return bytes;
	}

	static final Image loadImageAsset(String name) {
		Image image = null;
		for (int attempt = 0; attempt < 10; attempt++) {
			try {
				image = ResourceLoader.loadImage(name);
				break;
			} catch (Error | Exception e) {
				GameCanvas3.collectGarbage();
			}
		}
		return image;
	}

	public final void flushFrame() {
		if (loading) {
			repaint();
			serviceRepaints();
			loadStep++;
		}
	}

	private static Image[] loadBalls() {
		Image[] images = new Image[colorCount];
		for (int index = 0; index < colorCount; index++) {
			images[index] = loadImageAsset(new StringBuffer("ball").append(index).append(".png").toString());
		}
		return images;
	}

	public final void loadMenuAssets() {
		if (menuImage == null) {
			menuImage = loadImageAsset("menu_bg.png");
		}
		if (blueBubble == null) {
			blueBubble = loadImageAsset("blueBubble.png");
		}
		if (bubbleSprites == null) {
			bubbleSprites = new Sprite(readAssetBytes("bubbles.ajo"), -1, true);
		}
	}

	private static void releaseMenu() {
		menuImage = null;
		System.gc();
	}

	public final void loadGameAssets() {
		loading = true;
		loadTotal = 6;
		loadStep = 0;
		flushFrame();
		ballImages = loadBalls();
		flushFrame();
		bomSprites = new Sprite(readAssetBytes("bom.ajo"), -1, true);
		flushFrame();
		explosionSprites = new Sprite(readAssetBytes("explosion.ajo"), -1, true);
		flushFrame();
		creatureSprite = new Sprite(readAssetBytes("creature.ajo"), -1, true);
		pickupImage = loadImageAsset("pickup.png");
		flushFrame();
		loadStep = loadTotal;
		flushFrame();
		loading = false;
	}

	public final void unloadGameAssets() {
		ballImages = null;
		bomSprites = null;
		explosionSprites = null;
		creatureSprite = null;
		pickupImage = null;
		background = null;
		System.gc();
	}

	public final void loadDialogAssets() {
		menuImage = loadImageAsset("menu_bg.png");
		ballImages = loadBalls();
		angleOffset = 0;
	}

	static void unloadDialogAssets() {
		menuImage = null;
		ballImages = null;
		System.gc();
	}

	public final void loadTextDialog(int index) {
		chapter = index;
		unloadGameAssets();
		loadDialogAssets();
		endingStart = frameClock;
	}

	static void unloadTextDialog() {
		unloadDialogAssets();
	}

	static void startRingEffect() {
		effectStart = frameClock;
	}

	static void setState(int state) {
		if (phase != state) {
			phase = state;
			stateStart = frameClock;
			if (state == 5) {
				lastSwitch = frameClock;
				offsetA = 0;
				offsetB = 0;
				offsetC = 0;
				bubbleOffset = 0;
			}
		}
	}

	static void resetGame() {
		phase = 0;
		stateStart = frameClock;
		lastSwitch = frameClock;
		firstEntry = false;
		offsetA = 0;
		offsetB = 0;
		offsetC = 0;
		bubbleOffset = 0;
	}

	static boolean isWiderThan(int width, int height) {
		return width >= height;
	}

	static long measureFrameDelta() {
		long now = System.currentTimeMillis();
		long delta = now - lastTimeMs;
		lastTimeMs = now;
		if (delta < 60L) {
			return delta;
		}
		return 60L;
	}

	public final void showPortraitPrompt() {
		if (overlay == null) {
			InputScreen.runPrompt(9, 0, strings[21].toCharArray(), "".toCharArray(), font, this, -1);
		}
	}

	public final void hideNotify() {
		if (textInput != null) {
			textInput.reset();
		}
		pointerHandler.reset();
		touchHeld = false;
		if (screenState == 2 && gameLevel != null && (gameState == 1 || gameState == 2)) {
			GameLevel.pauseForMenu();
		}
	}

	public final void keyPressed(int keyCode) {
		textInput.pressKey(keyCode);
	}

	public final void keyReleased(int keyCode) {
		textInput.releaseKey(keyCode);
	}

	public final void pointerPressed(int x, int y) {
		pointerHandler.enqueueDown(x, y);
	}

	public final void pointerReleased(int x, int y) {
		pointerHandler.enqueueUp(x, y);
	}

	public final void pointerDragged(int x, int y) {
		pointerHandler.enqueueMove(x, y);
	}

	// ---- menus ----

	public final void pushScreen(byte screen, byte flags) {
		if ((flags & 4) == 4) {
			stackTop++;
			stackScreens[stackTop] = (byte) currentScreen;
			stackFlags[stackTop] = screenFlags;
			stackSelections[stackTop] = (byte) selectedItem;
		} else {
			stackTop = -1;
		}
		selectedItem = 0;
		currentScreen = screen;
		currentItems = menuItems[screen];
		screenFlags = flags;
		needsRedraw = true;
	}

	private void popScreen() {
		currentScreen = stackScreens[stackTop];
		currentItems = menuItems[currentScreen];
		screenFlags = stackFlags[stackTop];
		selectedItem = stackSelections[stackTop];
		stackTop--;
		needsRedraw = true;
	}

	private static int menuTop() {
		return currentScreen == 0 ? 150 : 25;
	}

	private static int rowHeight() {
		return font.height + 15;
	}

	// y of the centre of the first row
	private static int listY() {
		int top = menuTop();
		return top + (380 - top - currentItems.length * rowHeight() >> 1) + (rowHeight() >> 1);
	}

	private void handleMenuKeys() {
		while (textInput.hasKeys && screenState == 1) {
			char key = textInput.readChar();
			if (textInput.eventType != 0) {
				continue;
			}
			if (!cheatActivated && Mid.cheatsEnabled) {
				if (key == cheatCode[cheatProgress]) {
					if (++cheatProgress == cheatCode.length) {
						cheatActivated = true;
						cheatProgress = 0;
					}
				} else {
					cheatProgress = 0;
				}
			}
			switch (key) {
			case '\0':
			case '\u0002':
			case '5':
				selectItem(currentItems[selectedItem]);
				break;
			case '\u0001':
				if (stackTop >= 0) {
					popScreen();
				}
				break;
			case '\u0005':
			case '2':
				if (selectedItem > 0) {
					selectedItem--;
				}
				break;
			case '\u0006':
			case '8':
				if (selectedItem < currentItems.length - 1) {
					selectedItem++;
				}
				break;
			default:
				break;
			}
		}
	}

	private int page(int pageMode, int textId, int titleId, int command) {
		return InputScreen.showPrompt(pageMode, 1, strings[textId].toCharArray(),
				strings[titleId].toCharArray(), font, this, command);
	}

	private void selectItem(int item) {
		switch (item) {
		case 1:
			startGame(true);
			break;
		case 2:
			if (GameLevel.level < 0 || page(1, 19, 2, 3) == 1) {
				startGame(false);
			}
			break;
		case 3:
			InputScreen.showPrompt(0, 1, formatMessage(17, 0, Mid.version).toCharArray(),
					strings[3].toCharArray(), font, this, 5);
			break;
		case 4:
			if (page(1, 18, 4, 3) == 1) {
				running = false;
			}
			break;
		case 5:
			pushScreen((byte) 5, (byte) 5);
			break;
		case 6:
			page(0, 14, 6, 5);
			break;
		case 10:
			page(6, 15, 10, 4);
			break;
		case 11:
			page(0, 16, 11, 5);
			break;
		case 76:
			page(0, 77, 76, 5);
			break;
		case 66:
			page(7, 67, 66, 4);
			break;
		case 12:
			page(5, 68, 12, 4);
			break;
		case 13:
			try {
				Mid.instance.platformRequest(Mid.redirectUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 8:
			GameLevel.resumeFromMenu();
			break;
		case 9:
			if (page(1, 20, 9, 3) == 1) {
				quitToMenu();
			}
			break;
		default:
			break;
		}
	}

	private void startGame(boolean resume) {
		if (resume) {
			GameLevel.loadProgress();
		}
		if (resume && GameLevel.level >= 0) {
			GameLevel.level--;
		} else {
			GameLevel.resetProgress();
			GameLevel.saveProgress();
		}
		GameLevel.levelPending = true;
		GameLevel.paused = false;
		releaseMenu();
		loadGameAssets();
		gameLevel = new GameLevel();
		screenState = 2;
		textInput.reset();
	}

	private void quitToMenu() {
		GameLevel.paused = false;
		unloadGameAssets();
		loadMenuAssets();
		gameLevel = null;
		screenState = 1;
		pushScreen((byte) 0, (byte) 1);
	}

	// ---- touch ----

	private static void addRegion(int x, int y, int w, int h, int key, int item) {
		for (int index = 0; index < hitRegions.length; index += 6) {
			if (hitRegions[index + 4] == -1) {
				hitRegions[index] = x;
				hitRegions[index + 1] = y;
				hitRegions[index + 2] = w;
				hitRegions[index + 3] = h;
				hitRegions[index + 4] = key;
				hitRegions[index + 5] = item;
				return;
			}
		}
	}

	private static void addSoftKeyRegions(int flags) {
		if ((flags & 1) == 1) {
			addRegion(0, 380, 80, 20, 0, -1);
		}
		if ((flags & 14) != 0) {
			addRegion(160, 380, 80, 20, 1, -1);
		}
	}

	// rebuilds the touch regions of what is on screen
	static void rebuildTouchRegions() {
		for (int index = 0; index < hitRegions.length; index++) {
			hitRegions[index] = -1;
		}
		pressedRegion = -1;
		if (overlay != null) {
			return;
		}
		if (popup != null) {
			addSoftKeyRegions(popup.command);
			if (popup.scrollable) {
				addRegion(0, popup.headerHeight, 240, 60, 5, -1);
				addRegion(0, 320, 240, 60, 6, -1);
			}
			return;
		}
		switch (screenState) {
		case 1: {
			addSoftKeyRegions(screenFlags);
			int y = listY() - (rowHeight() >> 1);
			for (int index = 0; index < currentItems.length; index++) {
				addRegion(20, y, 200, rowHeight(), 2, index);
				y += rowHeight();
			}
			break;
		}
		case 2:
			if (gameState == 1 || gameState == 2) {
				addRegion(180, 370, 60, 30, 1, -1);
				// the falling ball follows the finger
				addRegion(0, 24, 240, 376, 256, -1);
			} else {
				addRegion(0, 0, 240, 400, 2, -1);
			}
			break;
		default:
			break;
		}
	}

	private static int findRegion(int x, int y) {
		for (int index = 0; index < hitRegions.length; index += 6) {
			if (hitRegions[index + 4] != -1 && x >= hitRegions[index] && x < hitRegions[index] + hitRegions[index + 2]
					&& y >= hitRegions[index + 1] && y < hitRegions[index + 1] + hitRegions[index + 3]) {
				return index;
			}
		}
		return -1;
	}

	public final void processPointerEvents() {
		if (needsRedraw) {
			rebuildTouchRegions();
			needsRedraw = false;
		}
		while (pointerHandler.hasEvents) {
			pointerHandler.next();
			int x = pointerHandler.x;
			int y = pointerHandler.y;
			switch (pointerHandler.type) {
			case 0: {
				int region = findRegion(x, y);
				pressedRegion = region;
				if (region == -1) {
					break;
				}
				if (hitRegions[region + 4] == 256) {
					touchHeld = true;
					touchX = x;
					touchY = y;
				} else if (hitRegions[region + 5] >= 0) {
					selectedItem = hitRegions[region + 5];
				} else {
					textInput.push((byte) 0, (char) hitRegions[region + 4]);
				}
				break;
			}
			case 1: {
				int region = pressedRegion;
				pressedRegion = -1;
				if (region == -1 || hitRegions[region + 4] == -1) {
					break;
				}
				if (hitRegions[region + 4] == 256) {
					touchHeld = false;
				} else if (hitRegions[region + 5] >= 0) {
					if (findRegion(x, y) == region) {
						textInput.push((byte) 0, '\u0002');
						textInput.push((byte) 1, '\u0002');
					}
				} else {
					textInput.push((byte) 1, (char) hitRegions[region + 4]);
				}
				break;
			}
			case 2:
				if (touchHeld) {
					touchX = x;
					touchY = y;
				}
				break;
			default:
				break;
			}
		}
		steer();
	}

	// turns the held touch point into left/right/down key events
	private static void steer() {
		int wanted = -1;
		boolean down = false;
		GameLevel gl = gameLevel;
		if (touchHeld && popup == null && screenState == 2 && gl != null && (gameState == 1 || gameState == 2)) {
			if (touchX < gl.aimX - 3) {
				wanted = 3;
			} else if (touchX > gl.aimX + 3) {
				wanted = 4;
			}
			down = touchY > gl.aimY + 60 && Math.abs(touchX - gl.aimX) <= 8;
		}
		if (wanted != heldKey) {
			if (heldKey != -1) {
				textInput.push((byte) 1, (char) heldKey);
			}
			if (wanted != -1) {
				textInput.push((byte) 0, (char) wanted);
			}
			heldKey = wanted;
		} else if (down != heldDown) {
			textInput.push(down ? (byte) 0 : (byte) 1, '\u0006');
			heldDown = down;
		}
	}

	// ---- main loop ----

	public final void runLoop() {
		textInput.reset();
		pointerHandler.reset();
		accumulator = 0;
		running = true;
		loadStartAssets();
		lastTimeMs = System.currentTimeMillis();
		while (running) {
			frameRendered = false;
			accumulator = (int) (accumulator + measureFrameDelta());
			// fixed 30 ms logic steps
			while (accumulator > 30 && running) {
				tick();
				accumulator -= 30;
			}
			if (frameRendered) {
				repaintPending = true;
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		textInput.reset();
		pointerHandler.reset();
	}

	// strings, font, menu graphics and the saved progress, then the main menu
	final void loadStartAssets() {
		loading = true;
		loadTotal = 4;
		loadStep = 0;
		flushFrame();
		selectLanguage();
		flushFrame();
		font = BitmapFont.load(readAssetBytes("font.bin"));
		flushFrame();
		loadMenuAssets();
		GameLevel.loadProgress();
		loadStep = loadTotal;
		flushFrame();
		loading = false;
		screenState = 1;
		pushScreen((byte) 0, (byte) 1);
		textInput.reset();
	}

	// one 30 ms step
	final void tick() {
		frameRendered = true;
		if (isWiderThan(getWidth(), getHeight())) {
			showPortraitPrompt();
		}
		processPointerEvents();
		frameClock += 30L;
		switch (screenState) {
		case 1:
			handleMenuKeys();
			break;
		case 2:
			gameLevel.handleInput();
			gameLevel.update();
			if (firstEntry) {
				firstEntry = false;
				stateStart = frameClock;
			}
			break;
		default:
			break;
		}
		if (screenState != prevScreenState || gameState != prevGameState || needsRedraw) {
			rebuildTouchRegions();
			prevScreenState = screenState;
			prevGameState = gameState;
			needsRedraw = false;
		}
	}

	// ---- painting ----

	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, getWidth(), getHeight());
		if (!running) {
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		if (loading) {
			drawLoading(graphics);
			return;
		}
		if (overlay != null) {
			overlay.paint(graphics);
			return;
		}
		if (popup != null) {
			popup.paint(graphics);
			return;
		}
		switch (screenState) {
		case 1:
			drawMenu(graphics);
			return;
		case 2:
			drawGame(graphics);
			return;
		}
	}

	private static void drawLoading(Graphics graphics) {
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 400);
		if (font != null) {
			if (headline != null) {
				font.drawWrapped(graphics, headline, 0, 150, 240, 30, 3);
			}
			if (footnote != null) {
				font.drawWrapped(graphics, footnote, 10, 190, 220, 60, 3);
			}
		}
		graphics.setColor(-26368);
		graphics.fillRect(4, 394, 232, 4);
		graphics.setColor(-16777216);
		graphics.fillRect(5, 395, 230, 2);
		graphics.setColor(-26368);
		if (loadTotal > 0) {
			int step = loadStep > loadTotal ? loadTotal : loadStep;
			graphics.fillRect(5, 395, step * 230 / loadTotal, 2);
		}
	}

	public static void drawBackdrop(Graphics graphics) {
		graphics.setClip(0, 0, 240, 400);
		if (menuImage != null) {
			graphics.drawImage(menuImage, 0, 0, 20);
		} else if (background != null) {
			graphics.drawImage(background, 0, 0, 20);
		} else {
			graphics.setColor(1059912);
			graphics.fillRect(0, 0, 240, 400);
		}
	}

	public static void drawSoftKeyBar(Graphics graphics, int flags) {
		graphics.setClip(0, 0, 240, 400);
		graphics.setColor(1855075);
		graphics.fillRect(0, 380, 240, 20);
		graphics.setColor(-1521393);
		graphics.drawLine(0, 380, 240, 380);
		if ((flags & 1) == 1) {
			font.drawText(graphics, strings[(flags & 2) == 2 ? 40 : popup != null ? 42 : 36], 3, 390, 6);
		}
		if ((flags & 2) == 2) {
			font.drawText(graphics, strings[37], 237, 390, 10);
		} else if ((flags & 4) == 4) {
			font.drawText(graphics, strings[38], 237, 390, 10);
		} else if ((flags & 8) == 8) {
			font.drawText(graphics, strings[39], 237, 390, 10);
		}
	}

	private static void drawMenu(Graphics graphics) {
		drawBackdrop(graphics);
		if (currentScreen == 0) {
			font.drawWrapped(graphics, strings[0], 0, 60, 240, 40, 3);
		} else {
			graphics.setColor(1855075);
			graphics.fillRect(0, 0, 240, 25);
			graphics.setColor(-1521393);
			graphics.drawLine(0, 25, 240, 25);
			font.drawWrapped(graphics, strings[currentScreen], 0, 0, 240, 25, 3);
		}
		if (cheatActivated) {
			font.drawText(graphics, ".", 2, 2, 20);
		}
		int rowHeight = rowHeight();
		int y = listY();
		graphics.setColor(1855075);
		graphics.fillRoundRect(16, y - (rowHeight >> 1) - 4, 208, currentItems.length * rowHeight + 8, 16, 16);
		for (int index = 0; index < currentItems.length; index++) {
			if (index == selectedItem) {
				graphics.setColor(-1521393);
				graphics.fillRoundRect(24, y - (rowHeight >> 1) + 2, 192, rowHeight - 4, 12, 12);
				graphics.setColor(1855075);
				graphics.fillRoundRect(26, y - (rowHeight >> 1) + 4, 188, rowHeight - 8, 10, 10);
			}
			font.drawText(graphics, strings[currentItems[index]], 120, y, 3);
			y += rowHeight;
		}
		drawSoftKeyBar(graphics, screenFlags);
	}

	private static void drawGame(Graphics graphics) {
		GameLevel gl = gameLevel;
		graphics.setClip(0, 0, 240, 400);
		switch (gameState) {
		case 5:
			drawEnding(graphics, strings[25], formatMessage(26, GameLevel.score, null));
			return;
		case 7:
			drawEnding(graphics, formatMessage(30, chapter + 1, null), strings[27 + chapter]);
			return;
		default:
			break;
		}
		int shakeX = 0;
		int shakeY = 0;
		// bomb and colour clear shake the playfield (state 4 reuses deadline as its wait)
		if (gameState == 2 && GameLevel.deadline >= frameClock) {
			shakeX = random.nextInt() % 3;
			shakeY = random.nextInt() % 3;
		}
		graphics.translate(shakeX, shakeY);
		drawTrack(graphics);
		drawPickups(graphics, gl);
		for (Actor actor = GameLevel.head; actor != null; actor = actor.next) {
			actor.render(graphics, gameState != 4);
		}
		drawTrackEnd(graphics);
		if (gameState == 1 || gameState == 2) {
			Actor.drawIcon(graphics, gl.aimX, gl.aimY, gl.currentSlot);
		}
		if (gameState == 3 && GameLevel.head == null) {
			for (int index = 0; index < gl.laneEnds.length; index++) {
				int progress = gl.laneEnds[index];
				if (progress < GameLevel.trackLength) {
					int t = (progress % 14 << 10) / 14;
					int slot = progress / 14 << 1;
					Actor.drawIcon(graphics,
							GameLevel.lerp(GameLevel.trackPoints[slot], GameLevel.trackPoints[slot + 2], 0L, 1024L, t),
							GameLevel.lerp(GameLevel.trackPoints[slot + 1], GameLevel.trackPoints[slot + 3], 0L, 1024L, t),
							index);
				}
			}
		}
		drawParticles(graphics, gl);
		if (GameLevel.secondDeadline >= frameClock) {
			// colour clear: rings spreading from the centre
			int radius = (int) ((frameClock - effectStart) * 300L / 750L);
			graphics.setColor(16777215);
			graphics.drawArc(120 - radius, 200 - radius, radius << 1, radius << 1, 0, 360);
			graphics.setColor(16776960);
			graphics.drawArc(120 - (radius >> 1), 200 - (radius >> 1), radius, radius, 0, 360);
		}
		drawMessages(graphics, gl);
		graphics.translate(-shakeX, -shakeY);
		drawHud(graphics, gl);
		switch (gameState) {
		case 1:
		case 2:
			font.drawText(graphics, strings[35], 237, 390, 10);
			break;
		case 3:
			if ((frameClock / 500L & 1L) == 0L) {
				font.drawWrapped(graphics, strings[22], 10, 170, 220, 60, 3);
			}
			break;
		case 4:
			if (GameLevel.lives <= 1 && !cheatActivated) {
				font.drawWrapped(graphics, strings[23], 10, 170, 220, 60, 3);
			}
			break;
		case 6:
			drawIntro(graphics);
			break;
		default:
			break;
		}
	}

	private static void drawTrack(Graphics graphics) {
		if (background != null) {
			graphics.drawImage(background, 0, 0, 20);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 400);
		}
		int[] points = GameLevel.trackPoints;
		for (int pass = 0; pass < 2; pass++) {
			int width = pass == 0 ? 12 : 8;
			graphics.setColor(pass == 0 ? 3158064 : 7368816);
			for (int i = 0; i + 3 < points.length; i += 2) {
				for (int off = -(width >> 1); off <= width >> 1; off++) {
					graphics.drawLine(points[i] + off, points[i + 1], points[i + 2] + off, points[i + 3]);
					graphics.drawLine(points[i], points[i + 1] + off, points[i + 2], points[i + 3] + off);
				}
			}
		}
	}

	private static void drawTrackEnd(Graphics graphics) {
		int[] points = GameLevel.trackPoints;
		int x = points[points.length - 2];
		int y = points[points.length - 1];
		graphics.setColor(0);
		graphics.fillArc(x - 12, y - 12, 24, 24, 0, 360);
		// the creature stays whole on screen
		x = Math.min(Math.max(x, 20), 220);
		y = Math.min(Math.max(y, 44), 380);
		if (phase == 5) {
			// the creature drops off while two grey balls fly out and a bubble rises
			int fall = offsetC >> 10;
			creatureSprite.drawFrameAt(graphics, 5, frameClock - stateStart, x, y + fall, 0, true);
			graphics.drawImage(ballImages[colorCount - 1], x - (offsetA >> 10), y - (offsetA >> 11), 3);
			graphics.drawImage(ballImages[colorCount - 1], x + (offsetB >> 10), y - (offsetB >> 11), 3);
			if (bubbleOffset > 0) {
				int r = 20;
				graphics.setColor(16777215);
				graphics.drawArc(x - r, 400 - (bubbleOffset >> 10) - r, r << 1, r << 1, 0, 360);
			}
			return;
		}
		creatureSprite.drawFrameAt(graphics, phase, frameClock - stateStart, x, y, 0, true);
	}

	private static void drawPickups(Graphics graphics, GameLevel gl) {
		for (int index = 0; index < gl.pickupCount; index++) {
			long until = gl.spawnDeadlines[index];
			// blinks during the last five seconds
			if (until >= frameClock && (until - 5000L >= frameClock || (frameClock / 250L & 1L) == 0L)) {
				graphics.drawImage(pickupImage, gl.pickupPoints[index << 1], gl.pickupPoints[(index << 1) + 1], 3);
			}
		}
	}

	private static void drawParticles(Graphics graphics, GameLevel gl) {
		for (int index = 0; index < gl.particles.length; index++) {
			int kind = gl.particleModes[index];
			if (kind == -1) {
				continue;
			}
			int[][] group = gl.particles[index];
			for (int j = 0; j < group.length; j++) {
				int[] particle = group[j];
				int life = particle[4];
				if (life <= 0) {
					continue;
				}
				int posX = (int) GameLevel.fromFixed(particle[0], 10);
				int posY = (int) GameLevel.fromFixed(particle[1], 10);
				if (kind == 0) {
					if (j > 10) {
						break;
					}
					// jagged lightning along the velocity
					int vx = particle[2];
					int vy = particle[3];
					int length = GameLevel.sqrt((long) vx * vx + (long) vy * vy);
					if (length == 0) {
						continue;
					}
					int px = posX;
					int py = posY;
					int offset = 0;
					int color = 24831;
					for (int k = 0; k < 3; k++) {
						if (offset != 40) {
							offset = Math.abs(random.nextInt() % (40 - offset));
						}
						color += 12288;
						graphics.setColor(color);
						int nx = (int) (px + (long) offset * vx / length + random.nextInt() % 10);
						int ny = (int) (py + (long) offset * vy / length + random.nextInt() % 10);
						graphics.drawLine(px, py, nx, ny);
						px = nx;
						py = ny;
					}
				} else if (posX > 0 && posX < 239 && posY > 0 && posY < 399) {
					graphics.setColor(GameLevel.lerp(16776960, 16711680, 0L, 500L, 500 - life));
					graphics.drawLine(posX, posY, posX + (int) GameLevel.fromFixed(particle[2], 10),
							posY + (int) GameLevel.fromFixed(particle[3], 10));
				}
			}
		}
	}

	private static void drawMessages(Graphics graphics, GameLevel gl) {
		if (gl.messageY > 0) {
			font.drawWrapped(graphics, gl.label, gl.messageX + (gl.labelWidth >> 1) - 120, gl.messageY, 240, 400, 17);
		}
		for (int index = 0; index < 5; index++) {
			if (gl.popupYs[index] > 0) {
				font.drawText(graphics, gl.popupBuffers[index].toString(), gl.popupXs[index], gl.popupYs[index], 33);
			}
		}
		if (gl.popupY > 0) {
			font.drawText(graphics, gl.scratchBuffer.toString(), gl.popupX, gl.popupY, 33);
		}
	}

	private static void drawHud(Graphics graphics, GameLevel gl) {
		graphics.setClip(0, 0, 240, 400);
		graphics.setColor(1855075);
		graphics.fillRect(0, 0, 240, 24);
		graphics.setColor(-1521393);
		graphics.drawLine(0, 24, 240, 24);
		bubbleSprites.drawFrameAt(graphics, 1, frameClock, 12, 12, 0, true);
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append("x").append(GameLevel.lives);
		font.drawText(graphics, textBuffer.toString(), 24, 12, 6);
		bubbleSprites.drawFrameAt(graphics, bombFrame, frameClock, 58, 12, 0, true);
		int goal = -1;
		switch (GameLevel.levelType) {
		case 0:
			goal = GameLevel.targetCount - GameLevel.matchCount;
			Actor.drawIcon(graphics, 120, 12, GameLevel.targetKind);
			break;
		case 1:
			if (gameState == 1 || gameState == 2) {
				goal = (int) (GameLevel.timeLimit - (frameClock - GameLevel.levelStartTime)) >> 10;
			} else if (gameState == 6) {
				goal = GameLevel.timeLimit >> 10;
			} else {
				goal = 0;
			}
			break;
		case 2:
			goal = gl.maxHits - Actor.nonSpecialCount + Actor.activeCount;
			break;
		case 3:
			goal = (int) (GameLevel.scoreGoal - GameLevel.score);
			break;
		default:
			break;
		}
		if (goal < 0) {
			goal = 0;
		}
		font.drawText(graphics, Integer.toString(goal), 70, 12, 6);
		textBuffer.delete(0, textBuffer.length());
		for (int divisor = 100000; divisor > 1 && GameLevel.score < divisor; divisor /= 10) {
			textBuffer.append("0");
		}
		textBuffer.append(GameLevel.score);
		font.drawText(graphics, textBuffer.toString(), 210, 12, 10);
		if (gameState == 1 || gameState == 2) {
			Actor.drawIcon(graphics, 228, 12, gl.nextSlot);
		}
	}

	private static void drawIntro(Graphics graphics) {
		graphics.setClip(0, 0, 240, 400);
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, GameLevel.topBarHeight);
		graphics.fillRect(0, GameLevel.bottomBarTop, 240, 400 - GameLevel.bottomBarTop);
		graphics.setColor(1855075);
		graphics.fillRoundRect(16, 130, 208, 130, 16, 16);
		graphics.setColor(-1521393);
		graphics.drawRoundRect(16, 130, 208, 130, 16, 16);
		if (headline != null) {
			font.drawWrapped(graphics, headline, 16, 136, 208, 24, 3);
		}
		bubbleSprites.drawFrameAt(graphics, bombFrame, frameClock, 120, 180, 0, true);
		if (footnote != null) {
			font.drawWrapped(graphics, footnote, 24, 198, 192, 56, 3);
		}
		if (GameLevel.transitionFlag && (frameClock / 500L & 1L) == 0L) {
			font.drawWrapped(graphics, strings[24], 0, GameLevel.bottomBarTop, 240, 400 - GameLevel.bottomBarTop, 3);
		}
	}

	// game-complete and chapter screens: title, text and a ring of balls turning with angleOffset
	private static void drawEnding(Graphics graphics, String title, String text) {
		drawBackdrop(graphics);
		graphics.setColor(1855075);
		graphics.fillRect(0, 0, 240, 25);
		graphics.setColor(-1521393);
		graphics.drawLine(0, 25, 240, 25);
		font.drawWrapped(graphics, title, 0, 0, 240, 25, 3);
		font.drawWrapped(graphics, text, 10, 40, 220, 200, 3);
		if (ballImages != null) {
			for (int k = 0; k < colorCount - 1; k++) {
				double angle = Math.toRadians(angleOffset + k * 60);
				graphics.drawImage(ballImages[k], 120 + (int) (50.0 * Math.cos(angle)),
						300 + (int) (50.0 * Math.sin(angle)), 3);
			}
		}
		if (frameClock - endingStart > 1000L && (frameClock / 500L & 1L) == 0L) {
			font.drawWrapped(graphics, strings[24], 0, 370, 240, 30, 3);
		}
	}
}
