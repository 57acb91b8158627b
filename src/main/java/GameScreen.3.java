import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas: menus, scene images, animations and sound.
 */
public final class GameScreen extends GameCanvas implements Runnable {

	private static int defaultFontIndex = 0;
	private static int font = 1;
	private static int[] fontHeights = null;
	private static int layoutLeft = 0;
	private static int layoutTop = 0;
	private static int layoutWidth = 0;
	private static int layoutHeight = 0;
	private static String appPropertyValue;
	private static boolean linkRequested = false;
	private static int pendingScreen = -1;
	private static int currentMode = -1;
	private static int menuIdIndex = -1;
	private static boolean hasContinue;
	private static Image backgroundImage = null;
	private static Image backgroundOverlay = null;
	private static int currentLevelBGImage = -1;
	private static long startTime;
	private static int elapsedTicks = 20;
	private static int itemLimit = 100;
	private static boolean timeOn = false;
	private static byte[][] imageData;
	private static Image[] images;
	private static boolean busy = false;
	private static int menuIndex = -1;
	private static long idleTimer = 0L;
	private static short frameCount;
	private static short animationFrame;
	private static short currentFrameDuration;
	private static short labelStartC;
	private static long frameTime;
	private static short[][] cellImageIds;
	private static short[] frameDelays;
	private static short[][] cellOffsetX;
	private static short[][] cellOffsetY;
	private static int[] menuIds = {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
	private static int[] softKeyCodes = {271, 272, 273, 274};
	private static int currentLevel;
	private static int loadedLevel;
	private static int keyHeld2 = -5999;
	private static int keyPressedPrev = -5999;
	private static byte[] byteBuffer;
	private static short lastKey = -1;
	private static int pendingAction = -1;
	private static int titleFrame = -1;
	private static int musicState = -1;
	private static int currentSfx = -1;
	private static int[] soundIds = {4352, 4353, -1, 4355, 4356, -1, 4358, 4359, 4360, 4361, 4362, 4363, 4364, 4365,
			-2147479282};
	private static byte[][] imageParts = new byte[5][];
	private static byte[] imageBytes = null;
	private static int titleTextId;
	private static int hintTextId;
	private static boolean hintsShown;
	private static boolean musicEnabled;
	private static int settingsLevel;
	private static String[] stringTable;
	private static long bestScore;
	private static long elapsedMillis;
	private static byte[] animKinds;
	private static short[][][] animFrames;
	private static short[][] frameOffsets;
	private static short[][][] animEvents;
	private static short[][][] animTriggers;
	private static long elapsedBase;
	private static long lastSpawn;
	private static long lastGrant;
	private static long lastReward;
	private static int eventsB;
	private static int currentTick;
	private static boolean hasAlert;
	private static boolean hasNotice;
	private static boolean hasBanner;
	private static boolean hasPrompt;
	private static long firstPlay;
	private static long lastPlay;
	private static long bestTime2;
	private static long timeDStart;
	private static char[][] itemNames;
	private static short[] menuTypes;
	private static int[] itemColors2;
	private static byte[] itemKinds;
	private static short[] itemFlags;
	private static int[] itemRanges;
	private static int[] itemActions;
	private static int itemCount2;
	private static boolean initialized;
	private static boolean helpFlag;
	private static boolean musicActive;
	private static int musicVolume;
	private static int sfxVolume;
	private static Player musicPlayer;
	private static Player sfxPlayer;
	private static volatile Thread gameThread;
	private static boolean exited;

	private static final int MAIN_MENU_LEVEL = 0;
	private static final int SETTINGS_LEVEL = 1;
	private static final int YES_NO_LEVEL = 2;
	private static final int EXIT_LEVEL = 3;

	/**
	 * Example: 90061000 ms gives s=90061, minutes=1501, h=25, days=1; with showHours that is
	 * "25:01" (hours are not wrapped into days, seconds are not shown), without it "1 01:01".
	 */
	private static String formatTime(long ms, boolean showHours) {
		long s = ms / 1000L;
		long minutes = s / 60L;
		long h = minutes / 60L;
		int days = (int) (h / 24L);
		s = s % 60L;
		minutes = minutes % 60L;
		if (!showHours) {
			// Hours wrap at 24 only when the days count is shown in front of them.
			h = h % 24L;
		}
		String t = String.valueOf(s);
		if (t.length() == 1) {
			t = "0" + t;
		}
		String m = String.valueOf(minutes);
		if (m.length() == 1) {
			m = "0" + m;
		}
		String hh = String.valueOf(h);
		if (hh.length() == 1) {
			hh = "0" + hh;
		}
		// Without hours only: days, hours and minutes with a blinking separator.
		return !showHours ?
				days
						+ " "
						+ hh
						+ (s % 2 == 0 ? String.valueOf('\u00ac') : ":")
						+ m :
				hh + ":" + m;
	}

	/**
	 * Backslash-separated text; each doubled backslash marks an empty field between groups.
	 * getCompletionTier() must return 0..3 to index softKeyCodes.
	 */
	private static String buf() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getText(36));
		buffer.append("\\\\");
		buffer.append(getText(218));
		buffer.append("\\");
		buffer.append(getText(softKeyCodes[getCompletionTier()]));
		buffer.append("\\\\");
		buffer.append(getText(220));
		buffer.append("\\");
		// Each total adds the time since its start stamp only while its flag is set, so a stopped
		// timer shows just its stored sum.
		buffer.append(formatTime(lastSpawn + (hasNotice ? currentTime() - lastPlay : 0L), true));
		buffer.append("\\");
		buffer.append(getText(221));
		buffer.append("\\");
		buffer.append(formatTime(lastGrant + (hasBanner ? currentTime() - bestTime2 : 0L), true));
		buffer.append("\\");
		buffer.append(getText(222));
		buffer.append("\\");
		buffer.append(formatTime(lastReward + (hasPrompt ? currentTime() - timeDStart : 0L), true));
		buffer.append("\\");
		buffer.append(getText(219));
		buffer.append("\\");
		buffer.append(formatTime(elapsedBase + (hasAlert ? currentTime() - firstPlay : 0L), true));
		buffer.append("\\");
		buffer.append(getText(223));
		buffer.append("\\");
		// Integer division drops the remainder, so 1999 shows as 1.
		buffer.append(eventsB / 1000);
		buffer.append("\\");
		buffer.append(getText(224));
		buffer.append("\\");
		buffer.append(currentTick / 1000);
		return buffer.toString();
	}

	private static void loadLevel(int levelIndex, boolean setLabelStart) {
		// Kept before the fields are overwritten, so the old cell images can be compared with the
		// new ones below.
		short[][] prevAnimFrames = cellImageIds;
		if (setLabelStart) {
			labelStartC = (short) levelIndex;
		}
		currentFrameDuration = (short) animKinds[levelIndex];
		cellImageIds = animFrames[levelIndex];
		frameDelays = frameOffsets[levelIndex];
		cellOffsetX = animEvents[levelIndex];
		cellOffsetY = animTriggers[levelIndex];
		frameCount = (short) cellImageIds.length;
		animationFrame = 0;
		frameTime = System.currentTimeMillis();
		boolean freed = false;
		// Reloading the same index restarts the animation but leaves its images alone.
		if (levelIndex != loadedLevel) {
			// Drop the images that the new animation no longer uses.
			for (int i = 0; i < prevAnimFrames.length; i++) {
				for (int j = 0; j < prevAnimFrames[i].length; j++) {
					boolean found = false;
					for (int m = 0; !found && m < cellImageIds.length; m++) {
						for (int n = 0; !found && n < cellImageIds[m].length; n++) {
							if (prevAnimFrames[i][j] == cellImageIds[m][n]) {
								found = true;
							}
						}
					}
					if (!found) {
						freed = true;
						images[prevAnimFrames[i][j]] = null;
					}
				}
			}
			// Old images are freed and collected before the new ones are decoded, so both sets are
			// never held at once.
			if (freed) {
				System.gc();
			}
			// Images shared with the old animation were kept above, so only missing ones are
			// decoded here.
			for (int i = 0; i < cellImageIds.length; i++) {
				for (int j = 0; j < cellImageIds[i].length; j++) {
					if (images[cellImageIds[i][j]] == null) {
						getImage(cellImageIds[i][j]);
					}
				}
			}
			loadedLevel = levelIndex;
		}
	}

	private static void resetState() {
		menuIndex = -1;
		idleTimer = 0L;
		lastKey = -1;
		titleFrame = -1;
		loadLevel(0, true);
		resetGameState(false);
	}

	/**
	 * Returns the index of the chosen item, 0 for the first. currentMode is restored afterwards,
	 * so callers see their own mode again.
	 */
	private static int runMenuChoice(char[] s, boolean contMode) {
		int old = currentMode;
		currentMode = 7;
		initMenu(0);
		setDialogText(s, 1, 0);
		addMenuItem(0, getText(titleTextId), 17, true);
		addMenuItem(1, getText(hintTextId), 16, false);
		setFrameImages(loadImageFromParts(1), loadImageFromParts(0));
		int defaultItem = -1;
		// In this mode the second item starts selected.
		if (contMode) {
			setScrollHints(64, 63);
			defaultItem = 1;
		} else {
			setScrollHints(64, -1);
		}
		int n = runMenu(defaultItem);
		currentMode = old;
		return n;
	}

	private static void runMainMenu() {
		try {
			int level = MAIN_MENU_LEVEL;
			boolean quit = false;
			int defaultItem = 0;
			boolean hasResume = false;
			int oldMenu = 0;
			do {
				initMenu(0);
				if (level == MAIN_MENU_LEVEL) {
					if (hasSavedGame()) {
						addMenuItem(0, getText(2), 23, defaultItem == 0);
						hasResume = true;
					}
					// Without a saved game, item 1 is always selected.
					addMenuItem(1, getText(3), 24, !hasResume || defaultItem == 1);
					// The item appears only when the property is set and not empty.
					if (appPropertyValue != null && appPropertyValue.length() > 0) {
						addMenuItem(2, getText(257), 25, defaultItem == 2);
					}
					addMenuItem(3, getText(4), 26, defaultItem == 3);
					addMenuItem(4, getText(5), 27, defaultItem == 4);
					addMenuItem(5, getText(6), 28, defaultItem == 5);
					addMenuItem(9, getText(7), 29, defaultItem == 9);
					setScrollHints(64, 63);
					oldMenu = 9;
				}
				if (level == SETTINGS_LEVEL) {
					// The two settings entries are filled in directly.
					char[] firstLabel = getText(30);
					int style = musicEnabled ? 17 : 16;
					menuTypes[itemCount2] = 0;
					itemColors2[itemCount2] = style;
					itemNames[itemCount2] = firstLabel;
					itemKinds[itemCount2] = 1;
					itemFlags[itemCount2] = 0;
					itemActions[itemCount2] = 0;
					itemCount2++;
					initialized = false;
					char[] secondLabel = getText(31);
					menuTypes[itemCount2] = 1;
					itemColors2[itemCount2] = 22;
					itemNames[itemCount2] = secondLabel;
					itemKinds[itemCount2] = 2;
					itemFlags[itemCount2] = 0;
					// Only the upper 16 bits are set: 100 << 16 is 6553600.
					itemRanges[itemCount2] = 100 << 16;
					itemActions[itemCount2] = 1;
					itemCount2++;
					initialized = false;
					setItemsHidden(1, musicEnabled);
					addMenuItem(-1, getText(32), 18, false);
					oldMenu = -1;
					setScrollHints(64, 63);
				}
				if (level == YES_NO_LEVEL) {
					addMenuItem(0, getText(8), 17, true);
					addMenuItem(-1, getText(32), 18, false);
					setScrollHints(64, 63);
					oldMenu = -1;
				}
				if (level == EXIT_LEVEL) {
					addMenuItem(0, getText(9), 17, true);
					addMenuItem(-1, getText(32), 18, false);
					setScrollHints(64, 63);
					oldMenu = -1;
				}
				setFrameImages(loadImageFromParts(3), loadImageFromParts(2));
				int selectedItem = runMenu(oldMenu);
				switch (level) {
					case MAIN_MENU_LEVEL: {
						switch (selectedItem) {
							case 0: {
								setPendingScreen(6);
								quit = true;
								break;
							}
							case 1: {
								if (hasResume) {
									openDialog(11, 0);
									currentMode = 1;
									defaultItem = 1;
									level = YES_NO_LEVEL;
								} else {
									defaultItem = 1;
									hasContinue = runMenuChoice(getText(14), false) == 0;
									if (hasContinue) {
										menuIdIndex = 0;
										loadSceneImage(2);
										resetState();
										setPendingScreen(8);
									} else {
										setPendingScreen(3);
										resetState();
									}
									quit = true;
								}
								break;
							}
							case 2: {
								if (runMenuChoice(getText(309), true) == 0) {
									quit = true;
									gameThread = null;
									linkRequested = true;
								} else {
									defaultItem = 2;
									linkRequested = false;
								}
								break;
							}
							case 3: {
								defaultItem = 3;
								level = SETTINGS_LEVEL;
								break;
							}
							case 4: {
								defaultItem = 4;
								openDialog(13, -1);
								currentMode = 1;
								break;
							}
							case 5: {
								defaultItem = 5;
								openDialog(12, -1);
								currentMode = 1;
								break;
							}
							case 9: {
								currentMode = 1;
								defaultItem = 1;
								level = EXIT_LEVEL;
								break;
							}
						}
						break;
					}
					case SETTINGS_LEVEL: {
						switch (selectedItem) {
							case -1: {
								// Back to main menu, saving the settings.
								level = MAIN_MENU_LEVEL;
								try {
									// Field order must match whatever reads "config": boolean,
									// byte, long, long.
									DataOutputStream os = openRecordOutput("config", false);
									os.writeBoolean(musicEnabled);
									os.writeByte(settingsLevel);
									os.writeLong(bestScore);
									os.writeLong(elapsedMillis);
									flushRecordOutput();
								} catch (Exception ignored) {
								}
								break;
							}
						}
						break;
					}
					case YES_NO_LEVEL: {
						switch (selectedItem) {
							case -1: {
								level = MAIN_MENU_LEVEL;
								break;
							}
							case 0: {
								defaultItem = 1;
								busy = false;
								hasContinue = runMenuChoice(getText(14), false) == 0;
								if (hasContinue) {
									menuIdIndex = 0;
									loadSceneImage(2);
									resetState();
									setPendingScreen(8);
								} else {
									setPendingScreen(3);
									resetState();
								}
								quit = true;
								break;
							}
						}
						break;
					}
					case EXIT_LEVEL: {
						switch (selectedItem) {
							case -1: {
								level = MAIN_MENU_LEVEL;
								break;
							}
							case 0: {
								quit = true;
								// Players are stopped before the exit flag is set.
								stopAllPlayers();
								exited = true;
								break;
							}
						}
						break;
					}
				}
			} while (!quit);
		} catch (Exception ignored) {
		}
	}

	/**
	 * -1 clears the background; 1 and 2 load a PNG, 0 loads two images from one file.
	 */
	private static void loadSceneImage(int v) {
		if (v == -1) {
			backgroundImage = null;
			currentLevelBGImage = v;
		} else if (v != currentLevelBGImage) {
			String str = "";
			if (v == 0) {
				backgroundImage = loadImage("/l.bin", 0, 0, 0);
				backgroundOverlay = loadImage("/l.bin", 1, 0, 0);
				// Returns before currentLevelBGImage is set, so every call with 0 loads both
				// images again.
				return;
			}
			switch (v) {
				case 1:
					str = "/splash.png";
					break;
				case 2:
					str = "/scene.png";
					break;
			}
			// The old image is released and collected first, so two full-screen images are not in
			// memory together.
			backgroundImage = null;
			runGc();
			backgroundImage = loadImage(str, -1, 0, 0);
			currentLevelBGImage = v;
		}
	}

	/**
	 * Record layout: int length, then that many bytes. Inside those bytes: short start animation,
	 * int payload length, then the payload at offset 6 (2 + 4).
	 */
	private static byte[] readGameData() {
		try {
			DataInputStream dataInputStream = openRecordInput("game");
			int len = dataInputStream.readInt();
			byteBuffer = new byte[len];
			for (int i = 0; i < byteBuffer.length; i++) {
				byteBuffer[i] = (byte) dataInputStream.read();
			}
			dataInputStream.close();
		} catch (Exception ignored) {
			byteBuffer = null;
		}
		int len = 0;
		try {
			// Header: starting animation (short) and payload length (int).
			ByteArrayInputStream bais = new ByteArrayInputStream(byteBuffer);
			DataInputStream dataInputStream;
			dataInputStream = new DataInputStream(bais);
			loadLevel(dataInputStream.readShort(), true);
			len = dataInputStream.readInt();
			dataInputStream.close();
			bais.close();
		} catch (Exception ignored) {
		}
		byte[] array = new byte[len];
		System.arraycopy(byteBuffer, 6, array, 0, len);
		return array;
	}

	/**
	 * Both selectors keep menuIdIndex within menuIds and return false at the ends, leaving it
	 * unchanged.
	 */
	private static boolean selectPrevious() {
		if (menuIdIndex > 0) {
			menuIdIndex--;
			return true;
		}
		return false;
	}

	private static boolean selectNext() {
		if (menuIdIndex < menuIds.length - 1) {
			menuIdIndex++;
			return true;
		}
		return false;
	}

	/**
	 * Example: 1234 takes 1000, 100, 100, 10, 10, 10, then four 1s, 10 steps in all. The
	 * comparisons are strict, so 1000 takes 500 first, not 1000. Negative input leaves itemLimit
	 * at 0.
	 */
	private static void setTargetTicks(int ticks) {
		if (currentMode != 6) {
			return;
		}
		if (ticks == 0) {
			setPendingScreen(3);
			return;
		}
		// Number of steps needed to count the value down in decreasing units.
		int nPic = 0;
		while (ticks > 0) {
			if (ticks > 1000) {
				ticks -= 1000;
			} else if (ticks > 500) {
				ticks -= 500;
			} else if (ticks > 100) {
				ticks -= 100;
			} else if (ticks > 50) {
				ticks -= 50;
			} else if (ticks > 10) {
				ticks -= 10;
			} else if (ticks > 5) {
				ticks -= 5;
			} else {
				ticks--;
			}
			nPic++;
		}
		itemLimit = nPic;
	}

	private static void updateAnimation() {
		if (currentMode != 6) {
			return;
		}
		elapsedTicks++;
		// The frame is drawn before the limit check, so the last step is still shown.
		renderScreen();
		if (elapsedTicks >= itemLimit) {
			setPendingScreen(3);
		}
	}

	/**
	 * -3 selects music, -2 fades out, -1 only forgets the current sound; any other value plays
	 * sound track - 1.
	 */
	private static void playTrack(int track) {
		switch (track) {
			case -3: {
				currentSfx = -1;
				// Clearing musicState forces playMusic to apply the mode again even when it is
				// unchanged.
				musicState = -1;
				playMusic(0);
				playSound(14);
				setPlayerVolume(true, settingsLevel);
				return;
			}
			case -2: {
				fadeOutAndStop();
				currentSfx = -1;
				return;
			}
			case -1: {
				currentSfx = -1;
				return;
			}
		}
		currentSfx = -1;
		musicState = -1;
		playMusic(1);
		playSound(track - 1);
		setPlayerVolume(false, settingsLevel);
	}

	/**
	 * Decoded on first use and cached. On failure the slot stays null, so the next call tries
	 * again.
	 */
	private static Image getImage(int ind) {
		if (images[ind] == null) {
			try {
				images[ind] = Image.createImage(imageData[ind], 0, imageData[ind].length);
			} catch (Exception ex) {
				return null;
			}
		}
		return images[ind];
	}

	private static int getLineHeight() {
		return 32 + fontHeights[0] + 6;
	}

	/**
	 * Example: with a font height of 14, item 3 gives 4 + 22 + 2 * (18 + 3) = 68. Rows are never
	 * shorter than 18 pixels.
	 */
	private static int getItemTop(int item) {
		int top = 4;
		if (item > 1) {
			top += 22;
		} else {
			top = 4 + fontHeights[font];
		}
		item--;
		int rowHeight = fontHeights[font];
		if (18 > fontHeights[font]) {
			rowHeight = 18;
		}
		return top + item * (rowHeight + 3);
	}

	private static void unloadLevelImages(int screen, int keyCode) {
		// Only screen 1 with key code 6 or 8 frees slots 22 to 29.
		if (screen == 1 && keyCode == 6 || screen == 1 && keyCode == 8) {
			images[24] = null;
			images[25] = null;
			images[26] = null;
			images[22] = null;
			images[27] = null;
			images[28] = null;
			images[29] = null;
			images[23] = null;
			images[23] = null;
			images[23] = null;
			System.gc();
		}
	}

	/**
	 * Indices below 14 always restart. 14 and above are skipped while the same one is current, so
	 * a running track is not restarted.
	 */
	private static void playSound(int aud) {
		if (aud < 14) {
			currentSfx = -1;
		} else {
			if (aud == currentSfx) {
				return;
			}
			currentSfx = aud;
		}
		// Checked after currentSfx is updated, so -1 still clears the current sound.
		if (aud == -1) {
			return;
		}
		try {
			int id = soundIds[aud];
			// Entries of -1 in soundIds have no sound.
			if (id != -1) {
				try {
					// The high bit marks music, which needs music on; effects need sound on.
					if (id < 0) {
						if (!musicActive) {
							return;
						}
					} else if (!helpFlag) {
						return;
					}
					// Only one player sounds at a time.
					stopAllPlayers();
					byte[] audio;
					if ((id & 0x80000000) != 0) {
						audio = readResource("/music", -1);
					} else {
						// The low byte selects the entry in the effects file.
						int resourceIndex = id & 0xff;
						audio = readResource("/sfx.bin", resourceIndex);
					}
					if (audio == null) {
						return;
					}
					playMedia(id, audio);
					// Adjust volume and start.
					if ((id & 0x1000) != 0) {
						boolean isMusic = (id & 0x80000000) != 0;
						Player player;
						if (isMusic) {
							player = musicPlayer;
							// Music loops until stopped.
							player.setLoopCount(-1);
						} else {
							player = sfxPlayer;
						}
						VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
						if (vol != null) {
							vol.setLevel(isMusic ? musicVolume : sfxVolume);
						}
						player.start();
						vol = (VolumeControl) player.getControl("VolumeControl");
						if (vol != null) {
							vol.setLevel(isMusic ? musicVolume : sfxVolume);
						}
					}
				} catch (Exception ignored) {
				}
			}
		} catch (Exception ex) {
		}
	}

	private static void playMusic(int n) {
		// Acts only when the state changes.
		if (musicState != n) {
			musicState = n;
			switch (n) {
				case 0: {
					musicActive = musicEnabled;
					if (musicEnabled) {
						// With music on, effects are off; with it off, effects follow hintsShown.
						helpFlag = false;
						playSound(14);
					} else {
						helpFlag = hintsShown;
					}
					return;
				}
				case 1: {
					helpFlag = hintsShown;
					// When effects are on in state 1, music is turned off and a running long sound
					// is faded out.
					if (hintsShown) {
						musicActive = false;
						if (currentSfx >= 0) {
							fadeOutAndStop();
						}
						currentSfx = -1;
					} else {
						musicActive = musicEnabled;
					}
					return;
				}
			}
		}
	}

	private static Image loadImageFromParts(int partIndex) {
		// A new stream over imageBytes on each call, so every part is read from the start of the
		// data.
		DataInputStream chip = new DataInputStream(new ByteArrayInputStream(imageBytes));
		byte[] bytes = null;
		try {
			bytes = loadFrames(chip, imageParts[partIndex]);
		} catch (IOException ioe) {
		}
		return Image.createImage(bytes, 0, bytes.length);
	}

}
