import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int gameState;
   private static int gameLevel = 1;
   private static int menuIndex;
   private static int menuOffset;
   private static int frameCounter;
   private static int progress = 100;
   private static boolean paused;
   private static int[] titleTextIds;
   private static int[] helpTextIds;
   private static int[] optionTextIds;
   private static int[] menuTextIds;
   private static String statusText;
   private static boolean needsRepaint;
   private static int screenWidth;
   private static int screenHeight;
   private static int pointerX = -5999;
   private static int pointerY = -5999;
   private static byte[] saveData;
   private static final byte[] ZERO_RECORD = new byte[]{0};
   private static char[] inputChars;
   private static long startTime;
   private static String[] appPropertyKeys;
   private static boolean[] flags;
   private static short[][][] levelData;
   private static ByteArrayOutputStream recordBuffer;
   private static RecordStore recordStore;
   private static int musicVolume;
   private static int soundVolume;
   private static Player musicPlayer;
   private static Player soundPlayer;
   private static char[][] extraTexts;
   private static char[][] texts;
   private static StringBuffer textBuffer;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static Random[] randoms;
   private static Image[] fontImages;
   private static String[] fontChars;
   private static int[][] fontGlyphRects;
   private static int[][] fontGlyphMetrics;
   private static short[] fontHeights;
   private static short[] fontSpacing;
   private static boolean[] fontSingleChar;
   private static GameMidlet midlet;
   private static long frameStartTime;
   private static int timeBalance;
   private static Graphics screenGraphics;

   // Waits out the rest of a 50 ms frame and returns the elapsed time as ticks.
   private static int waitForNextFrame() {
      long frameStart = System.currentTimeMillis();
      int delay;
      // timeBalance carries the difference between the planned and the actual sleep, so an
      // overslept frame shortens the next one. Example: with 30 ms already spent and a balance of
      // 0, the sleep is 20 ms; if that sleep takes 25 ms, the balance becomes -5.
      if ((delay = (int)(50L - frameStart + frameStartTime + (long)timeBalance)) > 0) {
         sleepFor(delay);
      } else {
         Thread.yield();
      }

      long now = System.currentTimeMillis();
      int elapsed = (int)(now - frameStartTime);
      // Only the upper bound is capped. A run of late frames can push the balance far below zero.
      if ((timeBalance = (int)((long)delay - (now - frameStart))) > 1000) {
         timeBalance = 1000;
      }

      return elapsedToTicks(elapsed);
   }

   // Closes the store as often as needed until it reports that it is no longer open.
   private static void closeRecordStore(RecordStore store) {
      if (store != null) {
         // Each openRecordStore call must be matched by a close, so closing repeats until the
         // store reports it is not open. Any other exception retries the close.
         for(boolean closed = false; !closed; ) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
               closed = true;
            } catch (Exception e) {
            }
         }
      }
   }

   private static byte[] readRecord(String name) {
      try {
         recordStore = RecordStore.openRecordStore(name, false);
         int nextId = recordStore.getNextRecordID();
         // This reads the last added record, taken to be one below getNextRecordID. The store
         // stays open in recordStore afterwards.
         return recordStore.getRecord(nextId - 1);
      } catch (Exception e) {
         return null;
      }
   }

   private static DataInputStream openRecordInput(String name) {
      byte[] data;
      return (data = readRecord(name)) == null ? null : new DataInputStream(new ByteArrayInputStream(data));
   }

   private static DataOutputStream openRecordOutput(String name, boolean flag) {
      try {
         recordStore = RecordStore.openRecordStore(name, true);
         // An existing store is deleted so it only holds the single record commitRecord adds. It
         // must be closed before deleteRecordStore can succeed.
         if (recordStore.getNumRecords() > 0) {
            closeRecordStore(recordStore);
            RecordStore.deleteRecordStore(name);
            recordStore = RecordStore.openRecordStore(name, true);
         }

         recordBuffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(recordBuffer);
         return out;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Must follow a successful openRecordOutput, since recordBuffer is used directly. An empty
    * buffer adds no record and leaves the store empty. The store is closed either way.
    */
   private static void commitRecord() {
      if (recordBuffer.size() > 0) {
         byte[] data = recordBuffer.toByteArray();

         try {
            recordStore.addRecord(data, 0, data.length);
            recordBuffer.reset();
         } catch (Exception e) {
         }
      }

      recordBuffer = null;
      closeRecordStore(recordStore);
   }

   private static boolean recordExists(String name) {
      boolean exists = false;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(name, false);
         // A store counts as existing only if its last record can be read, so an empty store gives
         // false.
         store.getRecord(store.getNextRecordID() - 1);
         closeRecordStore(store);
         exists = true;
      } catch (Exception e) {
         closeRecordStore(store);
      }

      return exists;
   }

   // The flags select the media type; the top bit marks music rather than a sound effect.
   private static void loadSound(int soundFlags, byte[] data) {
      if (soundFlags != -1 && data != null) {
         try {
            // 16776960 is 0xFFFF00 and masks out the type bits. A type without the 4096 bit is
            // ignored. Types outside the four cases give a null content type.
            int type = soundFlags & 16776960;
            if ((type & 4096) != 0) {
               ByteArrayInputStream in = new ByteArrayInputStream(data);
               String contentType = null;
               switch(type & 16776960) {
               case 4352:
                  contentType = "audio/midi";
                  break;
               case 4608:
                  contentType = "audio/x-wav";
                  break;
               case 4864:
                  contentType = "audio/amr";
                  break;
               case 5120:
                  contentType = "audio/x-smaf";
               }

               Player player = Manager.createPlayer(in, contentType);
               // 100, 200 and 400 are the MMAPI Player states UNREALIZED, REALIZED and STARTED. If
               // realize fails, the player is still unrealized and prefetch is skipped.
               if (player.getState() == 100) {
                  try {
                     player.realize();
                  } catch (Exception e) {
                  }
               }

               if (player.getState() == 200) {
                  try {
                     player.prefetch();
                  } catch (Exception e) {
                  }
               }

               VolumeControl control;
               if ((control = (VolumeControl)((Controllable)player).getControl("VolumeControl")) != null) {
                  // The volume is applied on creation, so each player starts at the level last set
                  // through setVolume.
                  control.setLevel((soundFlags & -2147483648) != 0 ? musicVolume : soundVolume);
               }

               if ((soundFlags & -2147483648) == 0) {
                  soundPlayer = player;
               } else {
                  musicPlayer = player;
               }
            }
         } catch (Exception e) {
         }
      }
   }

   private static void stopAllSounds() {
      stopPlayer(true);
      stopPlayer(false);
   }

   private static void stopPlayer(boolean music) {
      Player player = null;
      if (music) {
         player = musicPlayer;
         musicPlayer = null;
      } else {
         player = soundPlayer;
         soundPlayer = null;
      }

      if (player != null) {
         if (player.getState() == 400) {
            try {
               player.stop();
            } catch (Exception e) {
            }
         }

         try {
            player.close();
         } catch (Exception e) {
         }
      }
   }

   private static void fadeOutMusic() {
      int savedVolume = musicVolume;
      if (musicVolume > 0) {
         // Each step lasts 400 / volume ms, so the fade takes about 400 ms at any level. For
         // example, volume 80 gives 81 steps of 5 ms.
         int stepDelay = 400 / musicVolume;

         for(int level = musicVolume; level >= 0; --level) {
            setVolume(true, level);

            try {
               Thread.sleep((long)stepDelay);
            } catch (Exception e) {
            }
         }
      }

      // During the fade, setVolume left musicVolume at 0. Restoring it lets the next track start
      // at the earlier level.
      musicVolume = savedVolume;
      stopPlayer(true);
   }

   private static void setVolume(boolean music, int level) {
      Controllable player = null;
      if (music) {
         player = (Controllable)musicPlayer;
      } else {
         player = (Controllable)soundPlayer;
      }

      VolumeControl control;
      if (player != null && (control = (VolumeControl)((Controllable)player).getControl("VolumeControl")) != null) {
         control.setLevel(level);
      }

      // The level is recorded even without a player, so loadSound can apply it later.
      if (music) {
         musicVolume = level;
      } else {
         soundVolume = level;
      }
   }

   // Reads the text table: byte codes are mapped to characters through ranges of (first, count, base).
   private static void loadTexts(InputStream in) {
      try {
         // Header fields are 16-bit little-endian.
         int textCount = in.read() & 255 | (in.read() & 255) << 8;
         texts = new char[textCount][];
         int maxLength = in.read() & 255 | (in.read() & 255) << 8;
         // Each range holds a first code (byte), a code count (byte) and a base character
         // (16-bit).
         int rangeCount = in.read() * 3;
         int[] ranges = new int[rangeCount];

         for(int i = 0; i < rangeCount; i += 3) {
            ranges[i] = in.read() & 255;
            ranges[i + 1] = in.read() & 255;
            ranges[i + 2] = in.read() & 255 | (in.read() & 255) << 8;
         }

         // Two bytes are ignored, then a 16-bit count of two-byte entries is skipped.
         in.read();
         in.read();
         int skipCount = (in.read() & 255 | (in.read() & 255) << 8) << 1;

         for(int i = 0; i < skipCount; ++i) {
            in.read();
         }

         char[] buffer = new char[maxLength];

         for(int textIndex = 0; textIndex < texts.length; ++textIndex) {
            int length = 0;
            int code;

            // 255 ends a text. At end of stream read returns -1, which also masks to 255.
            while((code = in.read() & 255) != 255) {
               int range = 0;

               // A code uses the first range where first <= code < first + count. For example,
               // range (1, 26, 97) maps code 3 to character 99. A code outside every range, or a
               // text longer than maxLength, throws and leaves the later entries null.
               while(range < ranges.length && (code < ranges[range] || code >= ranges[range] + ranges[range + 1])) {
                  range += 3;
               }

               buffer[length] = (char)(code - ranges[range] + ranges[range + 2]);
               ++length;
            }

            texts[textIndex] = new char[length];
            System.arraycopy(buffer, 0, texts[textIndex], 0, length);
         }

         in.close();
      } catch (Exception e) {
      }
   }

   // -2 takes the buffered text, -3 and below read an application property.
   private static char[] getText(int id) {
      if (id == -2) {
         int length = textBuffer.length();
         char[] chars = new char[length];
         textBuffer.getChars(0, length, chars, 0);
         // Reading clears the buffer, so each -2 request consumes it.
         textBuffer.setLength(0);
         return chars;
      } else if (id <= -3) {
         // Property ids count down from -3, so -3 reads appPropertyKeys[0]. A missing property
         // gives an empty array.
         String key = appPropertyKeys[-id - 3];
         String value;
         if ((value = ((MIDlet)midlet).getAppProperty(key)) == null) {
            value = "";
         }

         return value.toCharArray();
      } else if (id >= texts.length) {
         return extraTexts[id - texts.length];
      } else {
         // An id of -1 gives an empty array.
         return id >= 0 && id < texts.length ? texts[id] : new char[0];
      }
   }

   private static void setClipSafe(Graphics g, int x, int y, int width, int height) {
      // A negative origin is moved to 0 and the size shrinks by the same amount, so the right and
      // bottom edges stay put. The size never goes below 0.
      if (x < 0) {
         width += x;
         x = 0;
      }

      if (y < 0) {
         height += y;
         y = 0;
      }

      if (width < 0) {
         width = 0;
      }

      if (height < 0) {
         height = 0;
      }

      g.setClip(x, y, width, height);
   }

   private static void saveClip(Graphics g) {
      clipX = g.getClipX();
      clipY = g.getClipY();
      clipWidth = g.getClipWidth();
      clipHeight = clipHeightOf(g);
   }

   private static void setBaseClip(Graphics g, int x, int y, int width, int height) {
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
      setClipSafe(g, x, y, width, height);
   }

   // Clips to the intersection of the given rectangle and the saved base clip.
   private static void intersectClip(Graphics g, int x, int y, int width, int height) {
      int left = clipX > x ? clipX : x;
      int top = clipY > y ? clipY : y;
      int right = clipX + clipWidth < x + width ? clipX + clipWidth : x + width;
      int bottom = clipY + clipHeight < y + height ? clipY + clipHeight : y + height;
      setClipSafe(g, left, top, right - left, bottom - top);
   }

   private static int clipHeightOf(Graphics g) {
      int height;
      // A clip height of exactly 144 is read back as 208, here and in every saved clip state.
      return (height = g.getClipHeight()) == 144 ? 208 : height;
   }

   private static int[] saveClipState(Graphics g) {
      // Entries 0-3 hold the current Graphics clip. Entries 4-7 hold the base clip that
      // intersectClip uses.
      int[] state = new int[8];
      state[0] = g.getClipX();
      state[1] = g.getClipY();
      state[2] = g.getClipWidth();
      state[3] = clipHeightOf(g);
      state[4] = clipX;
      state[5] = clipY;
      state[6] = clipWidth;
      state[7] = clipHeight;
      return state;
   }

   private static void restoreClipState(Graphics g, int[] state) {
      // The base clip is restored first because setBaseClip also sets the Graphics clip. The
      // second call then replaces it.
      setBaseClip(g, state[4], state[5], state[6], state[7]);
      setClipSafe(g, state[0], state[1], state[2], state[3]);
   }

   private static int clampToZero(int value, int other) {
      return value >= 0 ? value : 0;
   }

   private static int minimum(int first, int second) {
      return first <= second ? first : second;
   }

   // Returns a random number in [0, bound).
   private static int random(int bound) {
      long bits = 4294967295L & (long)randoms[0].nextInt();
      // Scaling the unsigned 32-bit value by bound keeps the result non-negative for bound >= 0.
      // For example, 2147483648 * 10 >> 32 = 5.
      return (int)(bits * (long)bound >> 32);
   }

   private static void collectGarbage() {
      for(int i = 0; i < 4; ++i) {
         System.gc();
      }

   }

   private static void loadFont(int font, Image image, byte[] data) {
      fontImages[font] = image;
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

      try {
         // Fields are big-endian, as DataInputStream reads them. Bit 0 of the flags means one
         // character per glyph. The spacing holds the space width in its high byte and a signed
         // gap in its low byte.
         short glyphCount = in.readShort();
         byte fontFlags = in.readByte();
         fontSingleChar[font] = (fontFlags & 1) == 1;
         fontSpacing[font] = in.readShort();
         fontHeights[font] = in.readShort();
         int[] metrics = fontGlyphMetrics[font] = new int[glyphCount];
         // Without the single-character flag, each glyph owns two consecutive characters, so
         // indexOf >> 1 finds the glyph from either one.
         int shift = fontSingleChar[font] ? 0 : 1;
         char[] chars = new char[glyphCount << shift];
         int[] rects = fontGlyphRects[font] = new int[glyphCount];

         for(int i = 0; i < glyphCount; ++i) {
            chars[i << shift] = in.readChar();
            if (shift > 0) {
               chars[(i << shift) + 1] = in.readChar();
            }

            // rect packs the image x, image y, width and height, high byte first. metrics packs
            // the x offset, y offset, advance width and cell height. Glyphs must therefore start
            // within 256 pixels of the image origin.
            rects[i] = in.readInt();
            metrics[i] = in.readInt();
         }

         fontChars[font] = String.valueOf(chars);
         in.close();
      } catch (Exception e) {
      }
   }

   private static int textWidth(int font, char[] chars, int offset, int length) {
      int width = 0;
      String glyphChars = fontChars[font];
      int[] metrics = fontGlyphMetrics[font];
      int spaceWidth = fontSpacing[font] >>> 8;
      byte charGap = (byte)fontSpacing[font];
      int pairedChars = !fontSingleChar[font] ? 1 : 0;
      int end = offset + length;
      int shift = pairedChars != 0 ? 1 : 0;

      for(int i = offset; i < end; ++i) {
         char c = chars[i];
         int glyph;
         if ((glyph = glyphChars.indexOf(c) >> shift) >= 0) {
            width += (metrics[glyph] >>> 8 & 255) + charGap;
         } else if (c == ' ') {
            width += spaceWidth + charGap;
         }
      }

      // The gap after the last character is removed, so an empty run returns -charGap. Characters
      // that are neither in the font nor a space add nothing.
      return width - charGap;
   }

   private static int charWidth(int font, char c, boolean flag) {
      int width = 0;
      String glyphChars = fontChars[font];
      int[] metrics = fontGlyphMetrics[font];
      int spaceWidth = fontSpacing[font] >>> 8;
      byte charGap = (byte)fontSpacing[font];
      int shift = !fontSingleChar[font] ? 1 : 0;
      int glyph = glyphChars.indexOf(c) >> shift;
      if (glyph >= 0) {
         width += (metrics[glyph] >>> 8 & 255) + charGap;
      } else if (c == ' ') {
         width += spaceWidth + charGap;
      }

      // Unlike textWidth, this includes the trailing gap.
      return width;
   }

   private static int fontLineHeight(int font) {
      // For example, 0x0C02 gives 12 - 2 = 10.
      return (fontHeights[font] >>> 8) - (fontHeights[font] & 255);
   }

   private static int fontBaseline(int font) {
      return fontHeights[font] & 255;
   }

   private static void drawText(int font, char[] chars, int offset, int length, int x, int y) {
      if (length > 0) {
         Graphics g = screenGraphics;
         String glyphChars = fontChars[font];
         int[] rects = fontGlyphRects[font];
         int[] metrics = fontGlyphMetrics[font];
         int spaceWidth = fontSpacing[font] >>> 8;
         byte charGap = (byte)fontSpacing[font];
         Image image = fontImages[font];
         int pairedChars = !fontSingleChar[font] ? 1 : 0;
         int end = offset + length;
         int shift = pairedChars != 0 ? 1 : 0;
         int[] savedClip = saveClipState(g);

         for(int i = offset; i < end; ++i) {
            char c = chars[i];
            int glyph;
            if ((glyph = glyphChars.indexOf(c) >> shift) >= 0) {
               int rect = rects[glyph];
               int metric = metrics[glyph];
               int offsetX = metric >>> 24;
               int offsetY = metric >>> 16 & 255;
               int imageX = x - (rect >>> 24) + offsetX;
               int imageY = y - (rect >>> 16 & 255) + offsetY;
               int glyphWidth = rect >>> 8 & 255;
               int glyphHeight = rect & 255;
               int cellWidth = metric >>> 8 & 255;
               int cellHeight = metric & 255;
               int glyphX = x + offsetX;
               int glyphY = y + offsetY;
               // The whole font image is drawn, offset so the glyph lands at glyphX, glyphY.
               // Clipping to the glyph within the base clip hides the rest. A glyph with zero
               // width or height only advances x.
               intersectClip(g, x, y, cellWidth, cellHeight);
               if (glyphWidth > 0 && glyphHeight > 0) {
                  intersectClip(g, glyphX, glyphY, glyphWidth, glyphHeight);
                  g.drawImage(image, imageX, imageY, 0);
               }

               x += cellWidth + charGap;
            } else if (c == ' ') {
               x += spaceWidth + charGap;
            }
         }

         restoreClipState(g, savedClip);
      }
   }

   private static int stringWidth(int font, String text) {
      char[] chars = text.toCharArray();
      return textWidth(font, chars, 0, chars.length);
   }

   private static void drawString(int font, String text, int x, int y) {
      char[] chars = text.toCharArray();
      drawText(font, chars, 0, chars.length, x, y);
   }

   // Splits the text into lines; the result has a 16-entry header followed by one entry per line
   // holding (start << 16) + length, with 32768 added for a line that had to be cut short.
   private static int[] layoutText(char[] chars, char separator, int maxWidth, int maxHeight, int font, int anchor, boolean flag) {
      setLoadingState(4);
      int lineLength = chars.length;
      int lineCount = 0;
      int widest = 0;
      // At most 100 lines are laid out, and text beyond that is dropped.
      int[] lines = new int[100];
      int narrowWidth;
      // Using the width of 'i' gives the most characters a line could hold. If 'i' has no width, 2
      // is used.
      if ((narrowWidth = charWidth(font, 'i', true)) <= 0) {
         narrowWidth = 2;
      }

      int maxChars = Math.max(maxWidth / narrowWidth, 1);
      int start = 0;
      int total = chars.length;

      for(; lineLength >= 0 && lineCount < 100; ++lineCount) {
         int width = 0;
         lineLength = Math.min(maxChars, total - start);
         int fitLength = -1;
         int textEnd = -1;
         int breakAt = -1;
         int newlineAt = -1;
         int spaceAt = -1;
         int truncated = 0;
         if (lineLength <= 0) {
            break;
         }

         for(int i = 0; i < lineLength && textEnd == -1 && newlineAt == -1; ++i) {
            if (width <= maxWidth) {
               fitLength = i + 1;
            } else if (spaceAt >= 0) {
               break;
            }

            char c;
            // A backslash forces a break, and '~' and '_' mark break points. '|' becomes a space
            // in the caller's array, which this call modifies.
            if ((c = chars[start + i]) == ' ') {
               spaceAt = i;
            } else if (newlineAt == -1 && c == '\\') {
               newlineAt = i;
            } else if (breakAt == -1 && c == '~') {
               breakAt = i;
            } else if (breakAt == -1 && c == '_') {
               breakAt = i;
            } else if (textEnd == -1 && i == lineLength - 1 && start + lineLength == chars.length) {
               textEnd = i + 1;
            } else if (c == '|') {
               chars[start + i] = ' ';
               c = ' ';
            }

            width += charWidth(font, c, true);
         }

         // Later checks win: a break marker beats the end of text, which beats a backslash, which
         // beats the last space.
         if (spaceAt > -1) {
            lineLength = spaceAt;
         }

         if (newlineAt > -1) {
            lineLength = newlineAt;
         }

         if (textEnd > -1) {
            lineLength = textEnd;
         }

         if (breakAt > -1) {
            lineLength = breakAt;
         }

         // skip drops the character the line ended on. A cut-short line keeps that character and
         // loses three more.
         int skip = 1;
         if (fitLength < lineLength) {
            lineLength = fitLength - 3;
            skip = 0;
            truncated = 1;
         }

         int lineWidth;
         if ((lineWidth = textWidth(font, chars, start, lineLength)) > widest) {
            widest = lineWidth;
         }

         // For example, start 40 and length 12 give 2621452, or 2654220 when cut short. Lengths
         // must stay below 32768.
         lines[lineCount] = (start << 16) + lineLength + (truncated != 0 ? 32768 : 0);
         start += lineLength + skip;
      }

      int[] layout = new int[lineCount + 16];
      int lineHeight = fontLineHeight(font) + 2;
      int visibleLines = maxHeight / lineHeight;
      // Header slots are: 0 line count, 1 visible lines, 5 widest line, 6 total height, 11 and 12
      // the quotient and remainder of visible height over line count, 13 font.
      layout[0] = lineCount;
      layout[15] = 2;
      layout[1] = visibleLines;
      layout[3] = -1;
      layout[4] = 0;
      layout[5] = widest;
      layout[6] = lineCount * lineHeight;
      if (lineCount > 0) {
         layout[11] = visibleLines * lineHeight / lineCount;
         layout[12] = visibleLines * lineHeight % lineCount;
      }

      layout[10] = -1;
      layout[9] = 0;
      layout[13] = font;
      System.arraycopy(lines, 0, layout, 16, lineCount);
      layout[8] = 0;

      // Slot 8 keeps the largest value layoutStep leaves in slot 7.
      while(!isLayoutDone(layout)) {
         layoutStep(chars, layout);
         if (layout[8] < layout[7]) {
            layout[8] = layout[7];
         }
      }

      layoutStep(chars, layout);
      setLoadingState(-1);
      return layout;
   }

   private static void advanceLayout(char[] chars, int[] layout) {
      // Only a positive target in slot 3 starts stepping. The layout is reset and stepped until
      // slot 4 reaches the target and slot 3 is set again.
      if (layout[3] > 0) {
         int target = layout[3];
         layout[3] = -1;
         layout[4] = 0;

         while(layout[4] < target || layout[3] == -1) {
            layoutStep(chars, layout);
         }
      }
   }

   static {
      titleTextIds = new int[]{254, 255, 256};
      helpTextIds = new int[]{15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
      optionTextIds = new int[]{262, 266, 261, 267, 264, 263, 269, 268, 265};
      menuTextIds = new int[]{271, 272, 273, 274};
   }
}
