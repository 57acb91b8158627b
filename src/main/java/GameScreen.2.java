import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int iBaseFont = 0;
	private static int iFont = 1;
	private static int[] iFontSize = null;
	private static int clockWidth = 0;
	private static int iNewItem = 0;
	private static int iTempGC = 0;
	private static int iDrawCount = 0;
	private static boolean bModal = false;
	private static int iScreen = -1;
	private static int iFirstUpdate = 0;
	private static int tutorialStep = -1;
	private static boolean bTutorialEnabled;
	private static Image imageBackground = null;
	private static Image imageSplash = null;
	private static long iStartTime;
	private static int iFirstBitmapsLoad = 20;
	private static int iLoadSteps = 100;
	private static boolean bRunning = false;
	private static DataInputStream theFileStream;
	private static int loadedCount;
	private static byte[][] byteImageArray;
	private static Image[] theImageArray;
	private static int animX = 88;
	private static int animY = 104;
	private static boolean bDialogBusy = false;
	private static int iCurrentMenu = -1;
	private static long lastSelectTime = 0L;
	private static short animFrameCount;
	private static short animFrame;
	private static short animLoops;
	private static short animNext;
	private static long animFrameTime;
	private static short[][] animFrameImages;
	private static short[] animFrameDelays;
	private static short[][] animOffsetX;
	private static short[][] animOffsetY;

	private static int[] menuTextIds = {
			-1, 240, 241, 242, 243, 244, 245, 246, 247,
			248, 249, 250, 251, 252, 253
	};

	private static int[] optionTextIds = {
			254, 255, 256
	};

	private static int[] tutorialDialogs = {
			15, 16, 17, 18, 19,
			20, 21, 22, 23, 24,
			25, 26, 27
	};

	private static int cursorID = 0;
	private static Image menuImage;
	private static boolean bMenuFromGame = false;
	private static int barsX = -1;
	private static int scrollOffset;
	private static int scrollSpeed;
	private static Vector messageQueue = new Vector();
	private static int menuCursor = -5999;
	private static int menuSelection = -5999;
	private static short pendingMessage = -1;
	private static int pendingTutorialMessage = -1;
	private static int pendingEventMessage = -1;
	private static int pendingEvent = -1;
	private static boolean bRestart = false;
	private static final byte[] lock = {0};
	private static String[] infoLines;
	private static int[] stats;
	private static int[] prevStats;
	private static short[] imageIds;
	private static short[][][] spriteFrames;
	private static byte itemCount;
	private static long[] amountTimes;
	private static long[] rangeTimes;
	private static long[] levelTimes;
	private static long[] bonusTimes;
	private static int[] recordAmounts;
	private static long currentAmountTime;
	private static long currentRangeTime;
	private static long currentLevelTime;
	private static long currentBonusTime;
	private static int currentAmount;
	private static int saveDelay;
	private static boolean stopDraw;
	private static long lastLoadTime;
	private static int screenWidth;
	private static int screenHeight;
	private static boolean bLoading;
	private static volatile int keyPressed;
	private static volatile int keyAction;

	private static void updateLoading() {
		// splash screens
		if (iScreen == 0) {
			if (System.currentTimeMillis() - iStartTime > 2000L && keyAction != 0) {
				keyAction = 9;
			}
			long elapsed;
			// On the first splash, leave after 3 s with a key or at 5 s. On the second, leave at 3
			// s, or after 0.5 s with a key.
			if ((elapsed = System.currentTimeMillis() - iStartTime) > 3000L && keyAction != 0 || elapsed > 5000L
					|| elapsed > 3000L && iFirstUpdate == 1
					|| elapsed > 500L && iFirstUpdate == 1 && keyAction != 0) {
				if (iFirstUpdate == 0) {
					loadFont(-1);
					imageSplash = null;
					removeGame();
					loadFont(1);
					// Restarts the timer so the second splash gets its own timing.
					iStartTime = System.currentTimeMillis();
					iFirstUpdate++;
				} else if (iFirstUpdate == 1) {
					setPendingScreen(2);
				}
			}
			// Keys are dropped every frame so presses made during the splash do not carry over.
			keyAction = 0;
		}
		// loading the image data in ten steps
		if (iScreen == 2) {
			if (iFirstBitmapsLoad == 0) {
				theFileStream = openResourceStream("/gfxs.dat", -1);
				lastLoadTime = System.currentTimeMillis();
				short count = 0;
				loadedCount = 0;
				try {
					// If the count cannot be read it stays 0, the arrays are empty and every batch
					// is empty.
					count = theFileStream.readShort();
				} catch (IOException ex) {
				}
				theImageArray = new Image[count];
				byteImageArray = new byte[count][];
				iFirstBitmapsLoad++;
				// With 12 steps, steps 1 to 10 read batches and step 11 finishes loading.
				iLoadSteps = 12;
			} else if (iFirstBitmapsLoad < iLoadSteps - 1) {
				// Each batch is the remaining count divided by the steps left, rounded up, so the
				// tenth step takes the rest. With 95 images, step 1 loads 10 (95/10 = 9 remainder
				// 5, plus one) and step 2 loads 10 of the remaining 85.
				int batch = (byteImageArray.length - loadedCount) / (10 - (iFirstBitmapsLoad - 1));
				if ((byteImageArray.length - loadedCount) % (10 - (iFirstBitmapsLoad - 1)) != 0) {
					batch++;
				}
				try {
					for (; batch > 0; batch--) {
						byteImageArray[loadedCount] = readImageBytes(theFileStream, null);
						loadedCount++;
					}
					lastLoadTime = System.currentTimeMillis();
				} catch (Exception ex) {
				}
				iFirstBitmapsLoad++;
			} else if (iFirstBitmapsLoad == iLoadSteps - 1) {
				// The stream is released and a collection is requested before the menu image is
				// fetched.
				theFileStream = null;
				System.gc();
				menuImage = getImage(imageIds[55]);
				bLoading = false;
				setPendingScreen(1);
			}
		}
		// bRunning makes this tick run once only.
		if (iScreen == 6 && !bRunning) {
			tick();
			bRunning = true;
		}
		// tutorial
		if (iScreen == 8) {
			if (tutorialStep != -1 && tutorialStep < tutorialDialogs.length) {
				// Tutorial steps 1 to 8 highlight bars 0 to 7. Other steps use -2, which
				// highlights no bar.
				if (tutorialStep > 0 && tutorialStep < 9) {
					resetScroll();
					iCurrentMenu = tutorialStep - 1;
				} else {
					iCurrentMenu = -2;
				}
				loadDialog(tutorialDialogs[tutorialStep], -1);
				setPendingScreen(8);
			} else {
				setPendingScreen(3);
				endTutorial();
			}
		}
		// menu grid of 3 x 3 entries
		if (iScreen == 10) {
			if (keyAction == 1) {
				if ((cursorID -= 3) < 0) {
					cursorID += 9;
				}
				keyAction = 0;
			}
			if (keyAction == 3) {
				if ((cursorID += 3) > 8) {
					cursorID -= 9;
				}
				keyAction = 0;
			}
			if (keyAction == 2) {
				// Moving right from column 2 wraps to column 0 of the same row: 5 goes to 2, then
				// to 3.
				if (cursorID % 3 == 2) {
					cursorID -= 3;
				}
				if (cursorID != 11) {
					cursorID++;
				}
				keyAction = 0;
			}
			if (keyAction == 4) {
				// Moving left from column 0 wraps to column 2 of the same row: 3 goes to 6, then
				// to 5.
				if (cursorID % 3 == 0) {
					cursorID += 3;
				}
				if (cursorID != 11) {
					cursorID--;
				}
				keyAction = 0;
			}
			if (keyAction == 11) {
				keyAction = 0;
				if (!bMenuFromGame) {
					menuSelection = -5004;
					setPendingScreen(5);
				} else {
					setPendingScreen(3);
				}
			}
			if (keyAction == 10 || keyAction == 9) {
				keyAction = 0;
				showMessage(menuEntryText(cursorID));
				iFirstUpdate = 0;
				iScreen = 10;
			}
		}
		// game
		if (iScreen == 3) {
			if (bRestart) {
				bRestart = false;
				bTutorialEnabled = false;
				pendingTutorialMessage = -1;
				pendingMessage = -1;
				tick();
				resetGame();
				loadDialog(225, 0);
				// iScreen is set to 3 both before and after the screen switch.
				iScreen = 3;
				setPendingScreen(currentGameScreen());
				iScreen = 3;
				try {
					// Messages queued during the previous game are discarded on restart.
					while (messageQueue.size() > 0) {
						messageQueue.removeElementAt(0);
					}
					return;
				} catch (Exception ex) {
					return;
				}
			}
			if (pendingTutorialMessage == -1 && pendingMessage == -1) {
				// If the clock went backwards, restart the frame timer so the delay check cannot
				// stall.
				if (animFrameTime > System.currentTimeMillis()) {
					animFrameTime = System.currentTimeMillis();
				}
				if (animFrameTime + animFrameDelays[animFrame] < System.currentTimeMillis()) {
					animFrameTime = System.currentTimeMillis();
					if (++animFrame == animFrameCount) {
						animFrame = 0;
						// animLoops counts finished passes, and reaching 0 switches to animNext.
						if (--animLoops == 0) {
							playAnimation((int) animNext, true);
						}
					}
				}
			}
			if (pendingEventMessage >= 0) {
				try {
					showItemMessage(pendingEventMessage, -1);
					iScreen = 3;
				} catch (Exception ex) {
				}
				pendingEventMessage = -1;
			}
			if (pendingTutorialMessage >= 0) {
				// The tutorial message is shown in tutorial layout, with iScreen 8 and step 0,
				// only when the tutorial is enabled. It is cleared either way.
				if (bTutorialEnabled) {
					tutorialStep = 0;
					int savedScreen = iScreen;
					iScreen = 8;
					showItemMessage(pendingTutorialMessage, -1);
					iScreen = savedScreen;
					tutorialStep = -1;
				}
				iScreen = 3;
				pendingTutorialMessage = -1;
			}
			// A pending item message goes first. Otherwise at most one queued message is shown per
			// frame, and only when no dialog is busy.
			if (pendingMessage >= 0) {
				short message = pendingMessage;
				pendingMessage = -1;
				try {
					showItemMessage(message, -1);
					iScreen = 3;
				} catch (Exception ex) {
				}
			} else if (!bDialogBusy) {
				try {
					if (messageQueue != null && messageQueue.size() > 0 && (String) messageQueue.firstElement() != null
							&& messageQueue.size() > 0) {
						showMessage((String) messageQueue.firstElement());
						messageQueue.removeElementAt(0);
						iScreen = 3;
					}
				} catch (Exception ex) {
				}
			}
			// The event waits until no dialog is busy.
			if (pendingEvent >= 0 && !bDialogBusy) {
				triggerEvent(pendingEvent);
				pendingEvent = -1;
			}
			if (keyAction == 10 || keyAction == 9) {
				keyAction = 0;
				if (iCurrentMenu != -1) {
					// hasItem is set when stat 15 or 16 equals 1. hasContainer is set when any of
					// stats 17 to 19 is positive.
					int hasItem = stats[15] != 1 && stats[16] != 1 ? 0 : 1;
					int hasContainer = stats[17] <= 0 && stats[18] <= 0 && stats[19] <= 0 ? 0 : 1;
					menuCursor = -1;
					short[] menuCodes = collectActiveCodes(-1);
					short[] menuIndexes = collectActiveIndices(-1);
					// pick the first entry that fits the selected bar
					for (int index = 0; index < menuCodes.length; index++) {
						if (iCurrentMenu == 2 && menuCodes[index] == 37) {
							menuSelection = menuIndexes[index];
							break;
						}
						if (hasContainer != 0 && iCurrentMenu == 3 && menuCodes[index] == 41) {
							menuSelection = menuIndexes[index];
							break;
						}
						if (hasContainer == 0 && iCurrentMenu == 3 && menuCodes[index] == 42) {
							menuSelection = menuIndexes[index];
							break;
						}
						if (iCurrentMenu == 4 && menuCodes[index] == 39) {
							menuSelection = menuIndexes[index];
							break;
						}
						if (iCurrentMenu == 5 && menuCodes[index] == 58) {
							menuSelection = menuIndexes[index];
							break;
						}
						if (hasItem != 0 && iCurrentMenu == 6 && menuCodes[index] == 40) {
							menuSelection = menuIndexes[index];
							break;
						}
						if (hasItem == 0 && iCurrentMenu == 6 && menuCodes[index] == 42) {
							menuSelection = menuIndexes[index];
							break;
						}
						if (iCurrentMenu == 7 && menuCodes[index] == 57) {
							menuSelection = menuIndexes[index];
							break;
						}
					}
				}
				iCurrentMenu = -1;
				setPendingScreen(5);
			}
			if (keyAction == 11) {
				keyAction = 0;
				iCurrentMenu = -1;
				triggerEvent(-2);
				saveState();
				setPendingScreen(1);
			}
			// The selection cycles through -1 to 7, where -1 means no bar is selected.
			if (keyAction == 4 || keyAction == 1) {
				keyAction = 0;
				iCurrentMenu--;
				lastSelectTime = System.currentTimeMillis();
				if (iCurrentMenu == -2) {
					iCurrentMenu = 7;
				}
				resetScroll();
			}
			if (keyAction == 2 || keyAction == 3) {
				keyAction = 0;
				iCurrentMenu++;
				lastSelectTime = System.currentTimeMillis();
				if (iCurrentMenu == 8) {
					iCurrentMenu = -1;
				}
				resetScroll();
			}
			// Key code 35 is '#' and 42 is '*'.
			if (keyPressed == 35) {
				keyPressed = 0;
				setPendingScreen(10);
				bMenuFromGame = true;
			}
			if (keyPressed == 42) {
				keyPressed = 0;
				setPendingScreen(currentGameScreen());
				iScreen = 3;
			}
			// the selection is dropped after 16 seconds
			if (System.currentTimeMillis() - lastSelectTime >= 16000L) {
				iCurrentMenu = -1;
			}
			tick();
			// The save happens when saveDelay drops from 2 to 1. A value of 5 saves on the fourth
			// frame, once, and a value of 1 never saves.
			if (saveDelay > 0) {
				saveDelay--;
			}
			if (saveDelay == 1) {
				saveState();
			}
		}
	}

	private static void drawStatBar(Graphics graphics, int statIndex, int barIndex, boolean inverted) {
		int offset = 0;
		int emptyHeight;
		if (inverted) {
			// Stats run from 0 to 100000 over a 33 pixel bar, and emptyHeight is the unfilled top
			// part. For an inverted stat of 25000, 33 * 75000 / 100000 = 24, leaving 9 pixels
			// filled. 33 * 100000 still fits in an int.
			emptyHeight = 33 * (100000 - stats[statIndex]) / 100000;
		} else {
			emptyHeight = 33 * stats[statIndex] / 100000;
		}
		// The full strip image is drawn at barsX, and the clip reveals only this bar's 22 pixel
		// column below the empty part.
		graphics.setClip(barsX + barIndex * 22, emptyHeight + 10, 22, 33 - emptyHeight);
		graphics.drawImage(getImage(imageIds[58]), barsX, 10, 20);
		if (barIndex == iCurrentMenu && (iScreen == 3 || tutorialStep > -1)) {
			graphics.setClip(barsX + barIndex * 22, 10, 22, 33);
			graphics.drawImage(getImage(imageIds[56]), barsX, 10, 20);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawStatInfo(Graphics graphics) {
		if (iCurrentMenu > -1) {
			int textId = 210;
			int value = stats[0];
			int previous = prevStats[0];
			switch (iCurrentMenu) {
				case 1:
					textId = 211;
					value = stats[1];
					previous = prevStats[1];
					break;
				case 2:
					textId = 212;
					value = stats[3];
					previous = prevStats[3];
					break;
				case 3:
					textId = 213;
					value = 100000 - stats[4];
					previous = 100000 - prevStats[4];
					break;
				case 4:
					textId = 214;
					value = stats[2];
					previous = prevStats[2];
					break;
				case 5:
					textId = 215;
					value = stats[6];
					previous = prevStats[6];
					break;
				case 6:
					textId = 216;
					value = stats[7];
					previous = prevStats[7];
					break;
				case 7:
					textId = 217;
					value = 100000 - stats[8];
					previous = 100000 - prevStats[8];
					break;
				default:
					break;
			}
			// trend arrow
			int arrowChar = 167;
			// The arrow changes only when the value moved more than 5000, which is 5 percentage
			// points, since the previous stats.
			if (value - previous > 5000) {
				arrowChar = 166;
			} else if (value - previous < -5000) {
				arrowChar = 168;
			}
			// 100000 is 100%, so value / 1000 is whole percent, rounded on the next digit. For
			// 45678, 45 becomes 46 because the digit is 6.
			int percent = value / 1000;
			int decimal;
			if ((decimal = value / 100 % 10) >= 5) {
				percent++;
			}
			String text = new StringBuffer().append(new String(getText(textId))).append(" ").append(percent).append("% ")
					.append((char) arrowChar).toString();
			int textLength = textWidth(0, text);
			int maxWidth = screenWidth - 36;
			int boxWidth = textLength + 32 + 4;
			int scroll = 0;
			// text wider than the screen scrolls back and forth
			if (textLength > maxWidth) {
				boxWidth = screenWidth;
				// scrollOffset bounces between -25 and 25 past the overflow. The clamp below holds
				// the text still at both ends, giving a pause of about 25 frames each way.
				if ((scrollOffset += scrollSpeed) > textLength - maxWidth + 25 || scrollOffset <= -25) {
					scrollSpeed = -scrollSpeed;
				}
				scroll = maxOf(minOf(scrollOffset, textLength - maxWidth), 0);
			}
			int boxX;
			// The box starts under the selected bar, 22 pixels per bar. If it would run off the
			// right edge, it is right aligned to that bar's right edge instead.
			if ((boxX = iCurrentMenu * 22) + boxWidth > screenWidth) {
				boxX = (iCurrentMenu + 1) * 22 - boxWidth;
			}
			// Raises a negative boxX to 0.
			for (; boxX < 0; boxX++) {}
			drawFrame(graphics, true, boxX, 45, boxWidth, 32 + iFontSize[0] + 6);
			int[] clip = saveClip(graphics);
			int textX = boxX + 16 + 2;
			setClipArea(graphics, textX, 64, maxWidth, iFontSize[0]);
			drawText(0, text, textX - scroll, 64);
			restoreClip(graphics, clip);
		}
	}

	private static void resetScroll() {
		// Starting at -25 keeps the text unscrolled for about 25 frames before it moves.
		scrollOffset = -25;
		scrollSpeed = 1;
	}

	private static void drawFrame(Graphics graphics, boolean large, int x, int y, int width, int height) {
		int tile = large ? 16 : 7;
		int imageIndex = large ? 52 : 54;
		Image image = getImage(imageIds[imageIndex]);
		// top and bottom edges
		int posX = 0;
		int limitX = width - tile - tile;
		while (posX < limitX) {
			// The last piece snaps to limitX, overlapping the previous one instead of running into
			// the corner. Width 40 with tile 16 gives one piece at x + 8.
			if ((posX += tile) > limitX) {
				posX = limitX;
			}
			graphics.setClip(x + posX, y, tile, tile);
			// The image is a 3 x 3 grid of tile sized pieces. Drawing it one tile to the left
			// under a one tile clip shows the middle column, the edge piece.
			graphics.drawImage(image, x + posX - tile, y, 20);
			graphics.setClip(x + posX, y + height - tile, tile, tile);
			graphics.drawImage(image, x + posX - tile, y + height, 36);
		}
		// left and right edges
		int posY = 0;
		int limitY = height - tile - tile;
		while (posY < limitY) {
			if ((posY += tile) > limitY) {
				posY = limitY;
			}
			graphics.setClip(x, y + posY, tile, tile);
			graphics.drawImage(image, x, y + posY - tile, 20);
			graphics.setClip(x + width - tile, y + posY, tile, tile);
			graphics.drawImage(image, x + width, y + posY - tile, 24);
		}
		// inner area
		int innerWidth = width - tile * 2;
		int innerHeight = height - tile * 2;
		// One extra column and row cover a partial tile, and the clip keeps them inside the inner
		// area.
		for (int column = 0; column < innerWidth / tile + 1; column++) {
			for (int row = 0; row < innerHeight / tile + 1; row++) {
				graphics.setClip(x + tile, y + tile, innerWidth, innerHeight);
				graphics.clipRect(x + (column + 1) * tile, y + (row + 1) * tile, tile, tile);
				graphics.drawImage(image, x + column * tile, y + row * tile, 20);
			}
		}
		// corners
		graphics.setClip(x, y, tile, tile);
		graphics.drawImage(image, x, y, 20);
		graphics.setClip(x + width - tile, y, tile, tile);
		graphics.drawImage(image, x + width, y, 24);
		graphics.setClip(x, y + height - tile, tile, tile);
		graphics.drawImage(image, x, y + height, 36);
		graphics.setClip(x + width - tile, y + height - tile, tile, tile);
		graphics.drawImage(image, x + width, y + height, 40);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawGame(Graphics graphics) {
		if (stopDraw) {
			return;
		}
		graphics.setColor(8272714);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (imageBackground != null) {
			// The shift binds looser than the subtraction, so this is (screen - image) / 2, which
			// centres the image.
			graphics.drawImage(imageBackground, screenWidth - imageBackground.getWidth() >> 1,
					screenHeight - imageBackground.getHeight() >> 1, 0);
		}
		if (barsX == -1) {
			// barsX is worked out on the first draw only, centring the bar strip. It stays fixed
			// while it is not -1.
			barsX = screenWidth - getImage(imageIds[57]).getWidth() >> 1;
		}
		graphics.drawImage(getImage(imageIds[57]), barsX, 10, 20);
		drawStatBar(graphics, 0, 0, true);
		drawStatBar(graphics, 1, 1, true);
		drawStatBar(graphics, 3, 2, true);
		drawStatBar(graphics, 2, 4, true);
		drawStatBar(graphics, 6, 5, false);
		drawStatBar(graphics, 7, 6, false);
		drawStatBar(graphics, 8, 7, false);
		int splitBarIndex = 3;
		// the fourth bar shows two values side by side
		int leftTop = 33 * (100000 - stats[5]) / 100000;
		int rightTop = 33 * stats[4] / 100000;
		int leftFirst = leftTop < rightTop ? 1 : 0;
		for (int pass = 0; pass < 2; pass++) {
			if (leftFirst != 0) {
				graphics.setClip(barsX + 66, leftTop + 10, 11, 33 - leftTop);
				graphics.drawImage(getImage(imageIds[59]), barsX + 66, 10, 20);
			} else {
				graphics.setClip(barsX + 66 + 11, rightTop + 10, 11, 33 - rightTop);
				graphics.drawImage(getImage(imageIds[58]), barsX, 10, 20);
			}
			leftFirst = leftFirst == 0 ? 1 : 0;
		}
		if (3 == iCurrentMenu && (iScreen == 3 || tutorialStep > -1)) {
			graphics.setClip(barsX + 66, 10, 22, 33);
			graphics.drawImage(getImage(imageIds[56]), barsX, 10, 20);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (stats[15] > 0 && stats[12] == 0 && stats[13] != 1) {
			graphics.drawImage(getImage(imageIds[0]), (screenWidth >> 1) + 55, (screenHeight >> 1) + 5, 20);
		}
		if (stats[16] > 0) {
			graphics.drawImage(getImage(imageIds[1]), (screenWidth >> 1) - 120, (screenHeight >> 1) - 50, 20);
		}
		// The animation is hidden while an item message is pending or a dialog is busy.
		if (pendingMessage == -1 && !bDialogBusy) {
			int length = animFrameImages[animFrame].length;
			for (int part = 0; part < length; part++) {
				if (getImage(animFrameImages[animFrame][part]) != null) {
					graphics.drawImage(getImage(animFrameImages[animFrame][part]),
							animX + animOffsetX[animFrame][part], animY + animOffsetY[animFrame][part], 3);
				}
			}
		}
		if (iScreen == 3 || tutorialStep > -1 && tutorialStep < 9) {
			drawStatInfo(graphics);
		}
		if (iScreen == 3 || tutorialStep > 8) {
			// The tutorial shows a zero clock.
			String clock = iScreen == 3 ? formatTime(elapsedTime(), false) : formatTime(0L, false);
			int clockX = screenWidth - clockWidth >> 1;
			int clockY = screenHeight - hudRowOffset(1);
			drawText(iFont, clock, clockX, clockY);
			int moneyY = screenHeight - hudRowOffset(2);
			Image image = getImage(imageIds[60]);
			graphics.drawImage(image, 2, moneyY + (iFontSize[iFont] >> 1), 6);
			// Money is stored in thousandths.
			drawText(iFont, String.valueOf(stats[9] / 1000), 2 + image.getWidth() + 3, moneyY);
			byte items;
			// The item row is drawn only when there are items.
			if ((items = itemCount) > 0) {
				int itemsY = screenHeight - hudRowOffset(3);
				Image itemImage = getImage(imageIds[51]);
				graphics.drawImage(itemImage, 2, itemsY + (iFontSize[iFont] >> 1), 6);
				drawText(iFont, String.valueOf(items), 2 + itemImage.getWidth() + 3, itemsY);
			}
		}
		if (iScreen == 3) {
			graphics.drawImage(getImage(imageIds[61]), 4, screenHeight - 4, 36);
			graphics.drawImage(getImage(imageIds[62]), screenWidth - 4, screenHeight - 4, 40);
		}
	}

	private static void queueMessage(String message) {
		try {
			messageQueue.addElement(message);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void showItemMessage(int textId, int slot) {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(getText(textId));
		// An empty text falls back to the previous id, and that id decides which suffix is added.
		if (buffer.length() == 0) {
			textId--;
			buffer.append(getText(textId));
		}
		if (textId >= 116 && textId <= 117 || textId >= 196 && textId <= 197 || textId >= 194 && textId <= 195
				|| textId >= 200 && textId <= 201 || textId >= 198 && textId <= 199) {
			buffer.append(getText(226));
			// slot -1 shows the current values, and any other slot shows that record.
			buffer.append((slot == -1 ? currentAmount : recordAmounts[slot]) / 1000);
			buffer.append(getText(227));
			buffer.append(getText(228));
			buffer.append(formatTime(slot == -1 ? currentAmountTime : amountTimes[slot], true));
			buffer.append(getText(229));
			showMessage(buffer.toString());
			return;
		}
		if (textId >= 94 && textId <= 95 || textId >= 92 && textId <= 93 || textId >= 188 && textId <= 189
				|| textId >= 190 && textId <= 191 || textId >= 192 && textId <= 193) {
			buffer.append(getText(230));
			buffer.append(formatTime(slot == -1 ? currentRangeTime : rangeTimes[slot], true));
			buffer.append(getText(231));
			showMessage(buffer.toString());
			return;
		}
		if (textId >= 156 && textId <= 157 || textId >= 152 && textId <= 153 || textId >= 182 && textId <= 183
				|| textId >= 184 && textId <= 185 || textId >= 186 && textId <= 187) {
			buffer.append(getText(232));
			buffer.append(formatTime(slot == -1 ? currentLevelTime : levelTimes[slot], true));
			buffer.append(getText(233));
			showMessage(buffer.toString());
			return;
		}
		if (textId >= 67 && textId <= 68) {
			buffer.append(getText(234));
			buffer.append(formatTime(slot == -1 ? currentBonusTime : bonusTimes[slot], true));
			buffer.append(getText(235));
			showMessage(buffer.toString());
			return;
		}
		loadDialog(textId, -1);
	}
}
