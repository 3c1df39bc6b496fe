/*
 * Runs the menu screens of a MIDP game on one Canvas. paint draws the screen chosen by screenMode
 * from the untyped param array: an item list, scrolling text, a table drawn by settings, a grid of
 * selectable characters, a progress bar or a slideshow. run is started by showNotify on a worker
 * thread; it plays the in-transition, animates scrolling labels every 200 ms while running is
 * true, plays the out-transition and calls settings.showScreen. Fades and tints draw into a static
 * offscreen image shared by all instances, blend it into argb0, and use repaintAndWait to wait for
 * each painted frame. Loader modes run on a second canvas and call a hook that fills a Gauge,
 * which the loading screen polls. Helpers encode, measure, wrap and draw glyph-image or
 * system-font text, play sounds, match typed key sequences and build palette PNG images in memory.
 */
package com.jalderia.bsmenu2midp2.sony;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * The empty methods further down are hooks: initGame, drawGame, startNewGame, loadNextLevel,
 * saveGame, loadGame, canGoBack, onSaveBegin, onSaveEnd and onToggle. The menu code calls them on
 * settings.canvas, so the canvas placed there supplies the game behaviour, while this class
 * supplies the menus, the effects and the text handling.
 */
public class MenuCanvas extends Canvas implements Runnable, PlayerListener {

  public Command exitCommand = new Command("", Command.SCREEN, 0);
  public Command levelEndCommand = new Command("", Command.SCREEN, 0);
  /**
   * Selects the branch that paint, run and keyPressed take. The default of 2 makes showNotify
   * start no worker thread, and it lets softKeyCode act as a back key.
   */
  public int screenMode = 2;
  /**
   * This is the key code treated as back in mode 2. onKeyPressed also lets the FIRE action trigger
   * any button whose key code is -6, the same value as this default.
   */
  public int softKeyCode = -6;
  /**
   * Holds the per-screen content and is cast differently in each mode. In mode 9, for example, [0]
   * is the background image, [1] the item strings, [2] the selection holder, [3] the button rows
   * and [4] the per-item scroll state. The layouts are noted at the branches in paint and run.
   */
  public Object param;
  /**
   * It is static, so every canvas, including the loader canvases made in run, reaches the same
   * MenuMidlet.
   */
  public static MenuMidlet settings;
  public CommandListener listener;
  public int score;
  public boolean paused;
  public String[] menuItems;
  /**
   * These buffers are static and shared by all canvases. argb0 holds the pixels that paint shows
   * during a fade or tint, and argb1 holds the saved earlier screen that a fade blends from.
   * image, with its Graphics g0, is the offscreen frame that every branch draws into when fadeType
   * is 1 or 2.
   */
  public static int[] argb0;
  public static int[] argb1;
  public static Image image;
  public static Graphics g0;
  public Thread thread;
  public boolean running;
  /**
   * Counts the run calls in progress on this instance. showNotify starts a new worker only while
   * the count is zero, so a repeated showNotify after run has begun starts no second loop.
   */
  public int threadCount;
  /**
   * repaintAndWait sets this flag and the end of paint clears it. The worker thread polls it to
   * learn that the frame it asked for has been painted.
   */
  public boolean paintPending;
  /**
   * Runs from 0 to 1000 during a fade. Any value below 1000 makes paint show the blended argb0
   * instead of image, which is why fadeOut resets it to 1000 when it finishes.
   */
  public int fadeLevel;
  /**
   * tintColor is the RGB target of the tint. tintLevel runs from 0 to 1000 like fadeLevel; 1000
   * means no tint, and any value below 1000 makes paint show argb0.
   */
  public int tintColor;
  public int tintLevel;
  /**
   * These offsets are added to every drawn position, so the slide transitions can move a whole
   * screen. The resting position is 0,0.
   */
  public int slideX;
  public int slideY;
  public boolean soundEnabled;
  /**
   * isBusy stays true from the start of a sound until playerUpdate sees that sound end or stop.
   * closeWhenDone tells playerUpdate whether to close that player afterwards.
   */
  public boolean isBusy;
  public boolean closeWhenDone;
  public boolean vibrateEnabled;
  /**
   * keyPatterns holds the key-code sequences to watch for. recentKeys holds the latest presses and
   * is sized to the longest pattern, and patternPtr counts how many presses it holds.
   */
  public int[][] keyPatterns;
  public int[] recentKeys;
  public int patternPtr;
  public Random rand = new Random();
  /**
   * CRC-32 lookup table for crc32. It is built on the first call and kept for every later call.
   */
  private static long[] crcTable;

  public MenuCanvas() {
  }

  /**
   * run uses this constructor to make the loader canvas of a loading screen, passing the loader
   * mode and the Gauge that the loader should fill.
   */
  public MenuCanvas(final int screenMode, final Object param) {
    this.screenMode = screenMode;
    this.param = param;
  }

  public void ensureBuffers() {
    // create the buffers used by the fade and tint effects
    if (MenuMidlet.fadeType == 1 || MenuMidlet.fadeType == 2) {
      // The offscreen image and argb0 are made again whenever the canvas size differs from the
      // image size. This keeps each pixel array exactly width times height, which the getRGB and
      // drawRGB calls in paint and in the blend loops rely on.
      if (image == null || getWidth() != image.getWidth()
          || getHeight() != image.getHeight()) {
        image = Image.createImage(getWidth(), getHeight());
        g0 = image.getGraphics();
        argb0 = new int[getWidth() * getHeight()];
      }
    }

    // argb1, the saved screen, is needed only for fades. It is only ever grown, so a larger array
    // left from an earlier size is kept.
    if (MenuMidlet.fadeType == 1 && (argb1 == null || argb1.length < getWidth() * getHeight())) {
      argb1 = new int[getWidth() * getHeight()];
    }
  }

  /**
   * Matches the shared buffers to the new size before the next paint reads them.
   */
  public void sizeChanged(final int w, final int h) {
    super.sizeChanged(w, h);
    ensureBuffers();
  }

  public void showNotify() {
    // Mode 2 starts no worker. Other modes start run only when threadCount shows no run in
    // progress, and they set running first so the loops in run and the input handling in
    // keyPressed are active.
    if (screenMode != 2 && threadCount == 0) {
      thread = new Thread(this);
      running = true;
      thread.start();
    }
  }

  public void hideNotify() {
  }

  public void initGame(Gauge gauge) {
  }

  /**
   * The base version draws nothing. run and paint call it on settings.canvas with the offscreen
   * Graphics g0, so the game canvas's frame can be shown behind a menu or saved as a fade source.
   */
  public void drawGame(final Graphics g) {
  }

  public void paint(final Graphics g) {

    // without fade or tint effects draw straight to the screen
    if (MenuMidlet.fadeType != 1 && MenuMidlet.fadeType != 2) {
      // With no fade or tint there is no offscreen image, so every branch draws straight to the
      // screen Graphics. Otherwise g0 stays the Graphics of the shared image, and the copy at the
      // end of paint puts that image on screen.
      g0 = g;
    }

    // list screen
    if (screenMode == 9) {
      // While settings.pendingAction is 9, the list screen shows the game canvas's drawing instead
      // of the menu.
      if (settings.pendingAction == 9) {
        settings.canvas.drawGame(g0);
      } else {
        g0.setColor(settings.backColor);
        g0.fillRect(0, 0, getWidth(), getHeight());

        if (((Object[])param)[0] != null) {
          g0.drawImage((Image)((Object[])param)[0], getWidth() / 2,
              getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        String text;
        // single row with left and right indicators
        if (settings.orientation == 1) {
          // The mode 9 param holds the item strings at [1], the selected index at [2][0], and at
          // [4][i] item i's scroll state as {offset, text width, base x, step}. The clip leaves
          // room for the two arrow images, each as wide as border[0], and is one line tall, so a
          // scrolling item is cut off at the arrows.
          g0.setClip(slideX + settings.border[0].getWidth(),
              slideY + settings.menuOffset,
              getWidth() - settings.border[0].getWidth() * 2,
              settings.lineHeight);

          text = ((String[])((Object[])param)[1])
              [((int[])((Object[])param)[2])[0]];

          drawText(g0, text,
              settings.glyph,
              slideX + ((int[][])((Object[])param)[4])
              [((int[])((Object[])param)[2])[0]][2] +
              ((int[][])((Object[])param)[4])
              [((int[])((Object[])param)[2])[0]][0],
              slideY + settings.menuOffset, Graphics.TOP | Graphics.LEFT);

          // restore regular clipping area
          g0.setClip(0, 0, getWidth(), getHeight());

          // draw left and right indicators
          if (((int[])((Object[])param)[2])[0] > 0)
            g0.drawImage(settings.border[2],
                slideX, slideY + settings.menuOffset,
                Graphics.TOP | Graphics.LEFT);
          // The right arrow is anchored by its right edge at slideX + getWidth(), and it is shown
          // only while a later item exists.
          if (((int[])((Object[])param)[2])[0] <
              ((String[])((Object[])param)[1]).length - 1) {
            g0.drawImage(settings.border[3],
                slideX + getWidth(),
                slideY + settings.menuOffset,
                Graphics.TOP | Graphics.RIGHT);
          }
        }

        // selected row between the previous and the next row
        if (settings.orientation == 2) {
          // draw the previous row
          if (((int[])((Object[])param)[2])[0] > 0) {

            // fontColor affects only system-font text; in glyph mode the dimmed look comes from
            // the dimGlyph images. The old colour is put back afterwards so the selected row is
            // drawn normally.
            int backup = settings.fontColor;
            // draw the previous row dimmed
            settings.fontColor = settings.dimColor;
            drawText(g0,
                ((String[])((Object[])param)[1])[((int[])((Object[])param)[2])[0] - 1], settings.dimGlyph,
                slideX + ((int[][])((Object[])param)[4])
                [((int[])((Object[])param)[2])[0] - 1][2] +
                ((int[][])((Object[])param)[4])
                [((int[])((Object[])param)[2])[0] - 1][0],
                slideY + settings.menuOffset,
                Graphics.TOP | Graphics.LEFT);
            settings.fontColor = backup;
          }

          // draw the selected row

          drawText(g0, ((String[])((Object[])param)[1])[((int[])((Object[])param)[2])[0]],
              settings.glyph,
              slideX + ((int[][])((Object[])param)[4])
              [((int[])((Object[])param)[2])[0]][2] +
              ((int[][])((Object[])param)[4])
              [((int[])((Object[])param)[2])[0]][0],
              slideY + settings.menuOffset + settings.lineHeight + settings.lineSpace,
              Graphics.TOP | Graphics.LEFT);

          if (((int[])((Object[])param)[2])[0] <
              ((String[])((Object[])param)[1]).length - 1) {

            int backup = settings.fontColor;
            // draw the next row dimmed
            settings.fontColor = settings.dimColor;
            drawText(g0,
                ((String[])((Object[])param)[1])[((int[])((Object[])param)[2])[0] + 1], settings.dimGlyph,
                slideX + ((int[][])((Object[])param)[4])
                [((int[])((Object[])param)[2])[0] + 1][2] +
                ((int[][])((Object[])param)[4])
                [((int[])((Object[])param)[2])[0] + 1][0],
                slideY + settings.menuOffset + settings.lineHeight * 2 +
                settings.lineSpace * 2, Graphics.TOP | Graphics.LEFT);
            settings.fontColor = backup;
          }

          // draw up and down indicators
          if (((int[])((Object[])param)[2])[0] > 0)
            g0.drawImage(settings.border[0],
                slideX + getWidth() / 2,
                slideY + settings.menuOffset - settings.border[0].getHeight(),
                Graphics.TOP | Graphics.HCENTER);
          // The three rows sit one line plus lineSpace apart, starting at menuOffset. The up arrow
          // sits just above the first row and the down arrow just below the third row, and each is
          // drawn only when an item exists in that direction.
          if (((int[])((Object[])param)[2])[0] <
              ((String[])((Object[])param)[1]).length - 1) {
            g0.drawImage(settings.border[1],
                slideX + getWidth() / 2,
                slideY + settings.menuOffset + settings.lineHeight * 3 +
                settings.lineSpace * 2,
                Graphics.TOP | Graphics.HCENTER);
          }
        }

        drawButtons(g0);
      }
    }

    if (screenMode == 3) {

      // The content of mode 3 is drawn entirely by settings.drawScoreTable; this canvas adds only
      // the buttons.
      settings.drawScoreTable(g0);

      drawButtons(g0);
    }

    // scrollable text screen

    if (screenMode == 10) {

      // The mode 10 param holds the background at [0], the title at [1], the body at [2] and the
      // buttons at [3]. [4] holds {body y offset (0 or negative), body height, title scroll
      // offset, title width, title base x, title step}.
      g0.setColor(settings.backColor);
      g0.fillRect(0, 0, getWidth(), getHeight());

      if (((Object[])param)[0] != null) {
        g0.drawImage((Image)((Object[])param)[0], getWidth() / 2, getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
      }

      drawText(g0, (String)((Object[])param)[1], settings.glyph,
              slideX + ((int[])((Object[])param)[4])[4] +
              ((int[])((Object[])param)[4])[2], slideY, Graphics.TOP | Graphics.LEFT);

      // The up arrow is shown whenever the body has been scrolled down at all.
      if (((int[])((Object[])param)[4])[0] < 0) {
        g0.drawImage(settings.border[0],
                    slideX + getWidth() / 2,
                    slideY + settings.lineHeight,
                    Graphics.TOP | Graphics.HCENTER);
      }
      // The down arrow is shown while more of the body lies below the viewport. The viewport
      // height is the screen height minus two lines, one lineSpace and two arrow heights. For
      // example, height 320, lineHeight 16, lineSpace 4 and 8-pixel arrows give 268, so a
      // 400-pixel body shows the arrow until the offset reaches -132.
      if (-((int[])((Object[])param)[4])[0] < ((int[])((Object[])param)[4])[1] -
          (getHeight() - settings.lineHeight * 2 - settings.lineSpace - settings.border[0].getHeight() * 2)) {
        g0.drawImage(settings.border[1],
                    slideX + getWidth() / 2,
                    slideY + getHeight() - settings.lineHeight - settings.lineSpace -
                    settings.border[1].getHeight(), Graphics.TOP | Graphics.HCENTER);
      }

      // The body is clipped to that viewport, which starts below the title and the top arrow, so
      // lines scrolled out of view are cut off. drawText also skips the lines that lie above the
      // clip.
      g0.setClip(slideX,
                slideY + settings.lineHeight + settings.border[0].getHeight(),
                getWidth(),
                getHeight() - settings.lineHeight * 2 - settings.lineSpace -
                settings.border[0].getHeight() * 2);

      drawText(g0, (String)((Object[])param)[2], settings.glyph,
              slideX + getWidth() / 2,
              slideY + settings.lineHeight + settings.border[0].getHeight() +
                  ((int[])((Object[])param)[4])[0], Graphics.TOP | Graphics.HCENTER);

      drawButtons(g0);
    }

    // draw textbox

    if (screenMode == 11) {

      // The mode 11 param holds the background at [0], the title at [1], the text drawn above the
      // buttons at [2] and the buttons at [3]. [4] holds the title's {offset, width, base x,
      // step}. While pendingAction is 9 the game is drawn instead.
      if (settings.pendingAction != 9) {
        g0.setColor(settings.backColor);
        g0.fillRect(0, 0, getWidth(), getHeight());

        if (((Object[])param)[0] != null) {
          g0.drawImage((Image)((Object[])param)[0], getWidth() / 2,
                      getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        drawText(g0, (String)((Object[])param)[1], settings.glyph,
                slideX + ((int[])((Object[])param)[4])[2] +
                ((int[])((Object[])param)[4])[0], slideY, Graphics.TOP | Graphics.LEFT);

        // draw boxes
        int numBoxes = getWidth() / settings.boxWidth;
        // numRow is the item count divided by the boxes per row, rounded up. For example, width
        // 176 and boxWidth 16 give 11 boxes per row; 40 glyphs then give 3 rows, and because 33 is
        // not 40, the count becomes 4 rows.
        int numRow;
        if (settings.useChars == false) {
          numRow = settings.glyph.length / numBoxes;
          if (numRow * numBoxes != settings.glyph.length)
            numRow++;
        } else {
          numRow = settings.chars.length / numBoxes;
          if (numRow * numBoxes != settings.chars.length)
            numRow++;
        }
        // calculate box position
        int x = (getWidth() - numBoxes * settings.boxWidth) / 2;
        // y centres the grid between the title line and the bottom text and buttons. When the grid
        // is taller than that area, y falls above the title area, and the checks below correct it.
        int y = settings.lineHeight + settings.lineSpace +
            (getHeight() - settings.lineHeight * 3 - settings.lineSpace * 3
             - numRow * settings.lineHeight) / 2;

        // These are the row and column of the selected item. For example, with 11 boxes per row,
        // charNum 25 gives row 2 and column 3.
        int yy = settings.charNum / numBoxes;
        int xx = settings.charNum - numBoxes * yy;

        // keep the selected box inside the visible area
        if (y < settings.lineHeight + settings.lineSpace)
          y = settings.lineHeight + settings.lineSpace +
              (settings.boxes.getHeight() - settings.lineHeight) / 2;
        // When the selected row's box would reach past the lower limit, two lines and two spaces
        // above the bottom, the grid moves up just enough for that row to end at the limit. This
        // scrolls a long grid to follow the selection.
        if (y + yy * settings.lineHeight + settings.lineHeight / 2 +
            settings.boxes.getHeight() / 2 >
            getHeight() - settings.lineHeight * 2 - settings.lineSpace * 2) {
          y = getHeight() - settings.lineHeight * 2 - settings.lineSpace * 2 - (
              yy * settings.lineHeight + settings.lineHeight / 2 +
              settings.boxes.getHeight() / 2);
        }

        // The clip covers the area between the title and the bottom text, so rows moved out of
        // view are cut off.
        g0.setClip(slideX, slideY + settings.lineHeight +
                  settings.lineSpace, getWidth(),
                  getHeight() - settings.lineHeight * 3 - settings.lineSpace * 3);

        // count walks the items row by row, and cells past the last item are left empty.
        int count = 0;
        for (int j = 0; j < numRow; j++) {
          for (int i = 0; i < numBoxes; i++) {
            if (settings.useChars == false && count < settings.glyph.length) {
              g0.drawImage(settings.glyph[count],
                          slideX + x + i * settings.boxWidth + settings.boxWidth / 2,
                          slideY + y + j * settings.lineHeight, Graphics.TOP | Graphics.HCENTER);
            } else if (settings.useChars && count < settings.chars.length) {
              g0.drawChar(settings.chars[count],
                          slideX + x + i * settings.boxWidth + settings.boxWidth / 2,
                          slideY + y + j * settings.lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
            count++;
          }
        }

        // Glyph mode marks the selection with the boxes image centred on the cell, while font mode
        // draws a rectangle framing the cell.
        if (settings.useChars == false) {
          g0.drawImage(settings.boxes,
                     slideX + x + xx * settings.boxWidth +
                     settings.boxWidth / 2,
                     slideY + y + yy * settings.lineHeight + settings.lineHeight / 2,
                     Graphics.VCENTER | Graphics.HCENTER);
        } else {
          g0.drawRect(slideX + x + xx * settings.boxWidth + settings.boxWidth / 2 -
                      settings.boxWidth / 2 - 1,
                      slideY + y + yy * settings.lineHeight + settings.lineHeight / 2 -
                      settings.lineHeight / 2 - 1,
                      settings.boxWidth + 1,
                      settings.lineHeight + 1);

        }

        drawButtons(g0);

        drawText(g0, (String)((Object[])param)[2], settings.glyph,
                slideX + getWidth() / 2, slideY + getHeight() -
                settings.lineHeight * 2 - settings.lineSpace, Graphics.TOP | Graphics.HCENTER);
      } else {
        settings.canvas.drawGame(g0);
      }
    }

    // draw progress bar

    if (screenMode == 12) {

      // The mode 12 param holds the Gauge being filled at [0] and {loader mode, next screen mode}
      // at [1]. Once settings.screenMode is 9, the game canvas is drawn instead of the bar.
      if (settings.screenMode == 9) {
        settings.canvas.drawGame(g0);
      } else {
        settings.paintProgressBar(g0, ((Gauge) ((Object[])param)[0]).getValue());
      }
    }

    // draw slideshow

    if (screenMode == 1) {
      // The mode 1 param holds the frames of each slide at [0] and the background colour of each
      // slide at [1]. [2] holds {slide index, delay in ms, frame index, skip flag}.
      g0.setColor(((int[])((Object[])param)[1])
                 [((int[])((Object[])param)[2])[0]]);
      g0.fillRect(0, 0, getWidth(), getHeight());


      // Dropping the previous slide's image at the same frame index lets it be garbage collected
      // before the new image loads.
      if (((int[])((Object[])param)[2])[0] > 0) {
        ((Image[][]) ((Object[])param)[0])
        [((int[])((Object[])param)[2])[0] - 1][((int[])((Object[])param)[2])[2]] = null;
      }

      // Frame slots are loaded lazily. paint loads the base name with .png, while run loads later
      // frames as name_j.png, and a failed load leaves the slot null.
      if (((Image[][]) ((Object[])param)[0])
          [((int[])((Object[])param)[2])[0]][((int[])((Object[])param)[2])[2]] == null) {
        try {
          ((Image[][]) ((Object[])param)[0])
          [((int[])((Object[])param)[2])[0]][((int[])((Object[])param)[2])[2]] =
              Image.createImage(settings.animationPrefixes[((int[])((Object[])param)[2])[0]] + ".png");
        } catch (IOException e) {}

      }
      g0.drawImage(((Image[][]) ((Object[])param)[0])
                    [((int[])((Object[])param)[2])[0]][((int[])((Object[])param)[2])[2]],
                    slideX + getWidth() / 2, slideY + getHeight() / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
    }

    // buffer image is filled, now copy it onscreen with the current effect level
    if (MenuMidlet.fadeType == 1 && fadeLevel < 1000) {
      // During a fade or tint the screen shows argb0. blendWithSaved or tintFrame filled argb0
      // from image as it stood before this paint, so the effect on screen trails the fresh frame
      // by one paint.
      g.drawRGB(argb0, 0, getWidth(), 0, 0, getWidth(), getHeight(), false);
    } else if (MenuMidlet.fadeType == 2 && tintLevel < 1000) {
      g.drawRGB(argb0, 0, getWidth(), 0, 0, getWidth(), getHeight(), false);
    } else {
      // draw screen as is
      if (image != null)
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // signal repaintAndWait that the frame is done
    paintPending = false;
  }

  /**
   * Each row of param[3] is {label, int state, Command}, where the state holds {key code, scroll
   * offset, text width, x, step}. Each label is clipped to a box three sevenths of the screen wide
   * on the bottom line and drawn shifted by its scroll offset.
   */
  public void drawButtons(final Graphics g) {
    int y = slideY + getHeight() - settings.lineHeight;
    for (int i = 0; i < ((Object[][])((Object[])param)[3]).length; i++) {
      g.setClip(slideX +
                ((int[])((Object[][])((Object[])param)[3])[i][1])[3], y, getWidth() / 7 * 3,
                settings.lineHeight);
      drawText(g, (String) ((Object[][])((Object[])param)[3])[i][0], settings.glyph,
              slideX +
              ((int[])((Object[][])((Object[])param)[3])[i][1])[3] +
              ((int[])((Object[][])((Object[])param)[3])[i][1])[1], y,
              Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, getWidth(), getHeight());
    }
  }

  /**
   * Moves each button label by its step three times per call and reverses it at either end,
   * meaning offset 0 or offset plus text width equal to the box width. The ends are tested for
   * equality, so the step must land exactly on both. For example, box 72, text 90 and step -2 run
   * 0, -2, ... -18 and back. A step of 0 leaves the label still.
   */
  public void updateScrolling() {
    // update text scrolling for buttons

    for (int i = 0; i < ((Object[][])((Object[])param)[3]).length; i++) {
      for (int j = 0; j < 3; j++) {
        if (((int[])((Object[][])((Object[])param)[3])[i][1])[4] != 0) {
          ((int[])((Object[][])((Object[])param)[3])[i][1])[1] +=
              ((int[])((Object[][])((Object[])param)[3])[i][1])[4];
          if (((int[])((Object[][])((Object[])param)[3])[i][1])[1] == 0 ||
               ((int[])((Object[][])((Object[])param)[3])[i][1])[1] +
              ((int[])((Object[][])((Object[])param)[3])[i][1])[2] ==
              getWidth() / 7 * 3) {
            ((int[])((Object[][])((Object[])param)[3])[i][1])[4] =
                - ((int[])((Object[][])((Object[])param)[3])[i][1])[4];
          }
        }
      }
    }
  }

  /**
   * Reads the current offscreen frame into argb0 and mixes each pixel with argb1 as saved +
   * (current - saved) * fadeLevel / 1000, using a 16.16 fixed-point fraction. For example,
   * fadeLevel 500 gives 32768, so a saved red of 0 and a current red of 200 give 100. The result
   * carries no alpha bits, which paint's drawRGB without alpha ignores.
   */
  public void blendWithSaved() {
    image.getRGB(argb0, 0, getWidth(), 0, 0, getWidth(), getHeight());
    // blend current screen with saved screen according to fade level

    int fadeBlend = (fadeLevel << 16) / 1000;
    for (int i = 0; i < argb0.length; i++) {
      int r = (argb1[i] >> 16) & 255;
      int g = (argb1[i] >> 8) & 255;
      int b = (argb1[i]) & 255;
      argb0[i] = (r + (((((argb0[i] >> 16) & 255) - r) * fadeBlend) >> 16)) << 16 |
          (g + (((((argb0[i] >> 8) & 255) - g) * fadeBlend) >> 16)) << 8 |
          (b + (((((argb0[i]) & 255) - b) * fadeBlend) >> 16));
    }
  }

  /**
   * Advances fadeLevel by the milliseconds each frame took, so the fade lasts about one second
   * whatever the frame rate. argb1 must already hold the screen to fade from.
   */
  public void fadeIn() {
    // fade in from saved screen using blending

    fadeLevel = 0;
    while (fadeLevel < 1000) {
      long timeStart = System.currentTimeMillis();
      blendWithSaved();
      repaintAndWait();
      fadeLevel += (int) (System.currentTimeMillis() - timeStart);
    }
  }

  /**
   * Runs the same blend from 1000 down to 0, ending on the saved screen. It then sets fadeLevel
   * back to 1000 so later paints draw image directly.
   */
  public void fadeOut() {
    // fade out to saved screen using blending

    fadeLevel = 1000;

    while (fadeLevel > 0) {
      long timeStart = System.currentTimeMillis();
      blendWithSaved();
      repaintAndWait();
      fadeLevel -= (int) (System.currentTimeMillis() - timeStart);
    }
    fadeLevel = 1000;
  }

  /**
   * The weight toward tintColor is (1000 - tintLevel) / 1000 in 16.16 fixed point. For example,
   * tintLevel 750 gives 16384, so a red of 100 moving toward a target of 200 becomes 125.
   * tintLevel 1000 leaves the frame unchanged.
   */
  public void tintFrame() {

    int r = (tintColor >> 16) & 255;
    int g = (tintColor >> 8) & 255;
    int b = (tintColor) & 255;

    image.getRGB(argb0, 0, getWidth(), 0, 0, getWidth(), getHeight());
    // blend red and green towards the tint color according to tint level, blue is kept

    int fadeBlend = ((1000 - tintLevel) << 16) / 1000;
    for (int i = 0; i < argb0.length; i++) {
      int r0 = (argb0[i] >> 16) & 255;
      int g0 = (argb0[i] >> 8) & 255;
      int b0 = (argb0[i]) & 255;
      argb0[i] = (r0 + (((r - r0) * fadeBlend) >> 16)) << 16 |
          (g0 + (((g - g0) * fadeBlend) >> 16)) << 8 |
          (argb0[i] & 255);
    }

  }

  /**
   * Starts fully tinted at level 0 and clears the tint over about 1000 ms of frame time.
   */
  public void tintIn() {
    tintLevel = 0;

    while (tintLevel < 1000) {
      long timeStart = System.currentTimeMillis();

      tintFrame();
      repaintAndWait();

      tintLevel += (int) (System.currentTimeMillis() - timeStart);

    }

  }

  /**
   * Goes from clear to fully tinted, then resets tintLevel to 1000 so paint stops showing argb0
   * and the next tintIn starts from its own 0.
   */
  public void tintOut() {
    tintLevel = 1000;

    while (tintLevel > 0) {
      long timeStart = System.currentTimeMillis();

      tintFrame();
      repaintAndWait();

      tintLevel -= (int) (System.currentTimeMillis() - timeStart);
    }
    tintLevel = 1000;

  }

  /**
   * slide stays within 1 to 999 and changes by max times each frame's milliseconds, so max -1
   * counts down to slide in and max 1 counts up to slide out. The offset is the height times
   * (slide/1000) squared in 16.16 fixed point, times sign and max. For example, slide 500 on a
   * 320-high screen gives 0.25, which is 80 pixels.
   */
  public void slideVertical(int slide, final int max,
                            final int sign) {
    long time;
    while (slide > 0 && slide < 1000) {
      time = System.currentTimeMillis();
      final long y = (slide << 16) / 1000;

      slideY = sign * max * (getHeight() * (int) (y * y / 65536L) >> 16);
      repaintAndWait();

      slide += max * (int) (System.currentTimeMillis() - time);
    }
  }

  /**
   * Horizontal counterpart of slideVertical; it scales by the width and writes slideX.
   */
  public void slideHorizontal(int slide, final int max,
                              final int sign) {
    long time;
    while (slide > 0 && slide < 1000) {
      time = System.currentTimeMillis();
      final long x = (slide << 16) / 1000;

      slideX = sign * max * (getWidth() * (int) (x * x / 65536L) >> 16);
      repaintAndWait();

      slide += max * (int) (System.currentTimeMillis() - time);

    }
  }

  /**
   * Each direction starts almost a full screen away, at slide 999, and eases back. A randomInt
   * result outside 0 to 3 skips the slide. The offsets are zeroed afterwards because the loop
   * stops before reaching exactly 0.
   */
  public void slideInRandom() {
    // slide in from a random edge

    slideX = 0;
    slideY = 0;

    switch (randomInt(4)) {
      case 0: //up
        slideVertical(999, -1, -1);
        break;
      case 1: //down
        slideVertical(999, -1, 1);
        break;
      case 2: //left
        slideHorizontal(999, -1, -1);
        break;
      case 3: //right
        slideHorizontal(999, -1, 1);
        break;
      default:
        break;
    }
    slideX = 0;
    slideY = 0;
  }

  /**
   * Slides the screen off toward a random edge, then parks both offsets a full screen away, so
   * later paints of this canvas leave its content out of view.
   */
  public void slideOutRandom() {
    // slide off to a random edge

    switch (randomInt(4)) {
      case 0: //up
        slideVertical(1, 1, -1);
        break;
      case 1: //down
        slideVertical(1, 1, 1);
        break;
      case 2: //left
        slideHorizontal(1, 1, -1);
        break;
      case 3: //right
        slideHorizontal(1, 1, 1);
        break;
      default:
        break;
    }
    slideX = getWidth();
    slideY = getHeight();

  }

  /**
   * Blocks the calling thread until paint() clears paintPending, so each effect frame is shown
   * before the next level is computed. Polls every 16 ms. An interrupt ends the wait early.
   */
  public void repaintAndWait() {
    // repaint current screen

    paintPending = true;
    repaint();

    // wait for paint to complete

    try {
      // Within this class, only run reaches this method, on the worker thread. paint runs on the
      // display's thread, and it clears the flag that ends this loop.
      while (paintPending) {
        Thread.sleep(16L);
      }
    } catch (final InterruptedException _ex) {}

  }

  /**
   * The worker body takes one branch per screenMode. It then runs a shared title-scroll loop for
   * modes 3, 10 and 11, the out-transitions, and the loader hooks for modes 4 to 8 and 13. Every
   * non-loader mode finally hands off to settings.showScreen.
   */
  public void run() {
    threadCount++;

    // loading screen with gauge
    if (screenMode == 12) {

      if (MenuMidlet.fadeType == 1) {
        fadeIn();
      }
      if (MenuMidlet.fadeType == 2) {
        // With tint and loader mode 5, the screen is first tinted out while settings.screenMode
        // briefly holds the next mode; paint draws the game during this when that next mode is 9.
        // settings.screenMode is then 0 while the bar is shown.
        if (((int[])((Object[])param)[1])[0] == 5) {
          settings.screenMode = ((int[])((Object[])param)[1])[1];
          tintOut();
          settings.screenMode = 0;
        }
        tintIn();
      }
      // start load thread
      new Thread(new MenuCanvas(((int[])((Object[])param)[1])[0],
              ((Object[])param)[0])).start();

      // The loader runs on its own canvas and thread and reports progress through the Gauge. This
      // loop repaints every 200 ms and stops once the gauge reads 100. Modes 6, 7 and 13 set that
      // value in run, while for modes 4, 5 and 8 the called hook must reach 100, or the loop never
      // ends.
      while (running) {
        repaint();

        try {
          Thread.sleep(200L);
        } catch (final InterruptedException _ex) {}
        if (((Gauge) ((Object[])param)[0]).getValue() == 100) {
          running = false;

        }
      }
      repaint();

      try {
        Thread.sleep(200L);
      } catch (final InterruptedException _ex) {}

      // When fading into the game screen (next mode 9), the game is drawn into the offscreen image
      // and saved as argb1, so fadeOut ends on the game frame.
      if (MenuMidlet.fadeType == 1 && ((int[])((Object[])param)[1])[1] == 9) {
        settings.canvas.drawGame(g0);
        image.getRGB(argb1, 0, getWidth(), 0, 0, getWidth(), getHeight());
        fadeOut();
      }
      if (MenuMidlet.fadeType == 2) {
        tintOut();

        // The bar is tinted out. For the game screen, settings.screenMode is switched first so
        // paint draws the game while it is tinted back in.
        if (((int[])((Object[])param)[1])[1] == 9) {
          settings.screenMode = ((int[])((Object[])param)[1])[1];
          tintIn();
        }
      }

      settings.screenMode = ((int[])((Object[])param)[1])[1];
    }

    // slideshow with art and display time
    if (screenMode == 1) {
      // cycle through and display arts
      for (int i = 0; i < ((Image[][]) ((Object[])param)[0]).length; i++) {

        ((int[])((Object[])param)[2])[0] = i;
        ((int[])((Object[])param)[2])[2] = 0;
        ((int[])((Object[])param)[2])[3] = 0;
        // Resetting the frame index and the skip flag for each slide, and then painting once,
        // makes paint load the slide's first image before the in-transition reads the offscreen
        // frame.
        repaintAndWait();

        if (MenuMidlet.fadeType == 1) {
          fadeIn();
        }
        if (MenuMidlet.fadeType == 2) {
          tintIn();
        }
        if (MenuMidlet.fadeType == 3) {
          slideInRandom();
        }

        // The frame loop covers every frame after the first. An IOException from a missing frame
        // image ends this slide's animation and moves on to its delay.
        try {
          // cycle through animation frames
          for (int j = 0;
               j < ((Image[][]) ((Object[])param)[0])
               [((int[])((Object[])param)[2])[0]].length - 1; j++) {
            // a key press skips to the last frame

            if (((int[])((Object[])param)[2])[3] == 1) {
              // A key press sets the skip flag to 1, which moves j and the frame index to the last
              // frame and loads that frame if needed. The loop then ends after j++.
              j = ((Image[][]) ((Object[])param)[0])
                  [((int[])((Object[])param)[2])[0]].length - 1;
              ((int[])((Object[])param)[2])[2] = j;

              if (((Image[][]) ((Object[])param)[0])
                  [((int[])((Object[])param)[2])[0]][((int[])((Object[])param)[2])[2]] == null) {
                ((Image[][]) ((Object[])param)[0])
                [((int[])((Object[])param)[2])[0]][((int[])((Object[])param)[2])[2]] =
                    Image.createImage(settings.animationPrefixes[i] + "_" +
                                      j + ".png");
              }
            } else {
              // release the current frame and load the next one

              final long timeStart = System.currentTimeMillis();

              ((Image[][]) ((Object[])param)[0])
              [((int[])((Object[])param)[2])[0]][((int[])((Object[])param)[2])[2]] = null;

              // The current frame is released and the collector asked to run before the next image
              // loads, so a slide keeps only its current frame slot filled.
              System.gc();
              ((int[])((Object[])param)[2])[2]++;
              if (((Image[][]) ((Object[])param)[0])
                  [((int[])((Object[])param)[2])[0]][((int[])((Object[])param)[2])[2]] == null) {
                ((Image[][]) ((Object[])param)[0])
                [((int[])((Object[])param)[2])[0]][((int[])((Object[])param)[2])[2]] =
                    Image.createImage(settings.animationPrefixes[i] + "_" + (j + 1) +
                                      ".png");

              }
              repaintAndWait();

              // sleep thread for remaining time between updates

              int duration = 200 - (int) (System.currentTimeMillis() - timeStart);

              // Frames are paced at 200 ms: the load and paint time is subtracted, and a negative
              // remainder becomes a 1 ms sleep. For example, 150 ms of work leaves a 50 ms sleep.
              if (duration < 0) {
                duration = 1;
              }

              try {
                Thread.sleep(duration);
              } catch (final InterruptedException _ex) {}
            }
          }
        } catch (final IOException e) {}
        repaint();

        // sleep thread for slideshow delay
        try {
          // param[2][1] is how long each slide stays up after its animation.
          Thread.sleep(((int[])((Object[])param)[2])[1]);
        } catch (final InterruptedException _ex) {}

        // transition out, not on last image
        if (i < ((Image[][]) ((Object[])param)[0]).length - 1) {
          // With fades, the last frame is saved into argb1 so the next slide's fadeIn blends from
          // it. No out-transition follows the final slide.
          if (MenuMidlet.fadeType == 1) {
            // store current screen in temporary buffer
            image.getRGB(argb1, 0, getWidth(), 0, 0, getWidth(), getHeight());
          }
          if (MenuMidlet.fadeType == 2) {
            tintOut();
          }
          if (MenuMidlet.fadeType == 3) {
            slideOutRandom();
          }
        }
      }

      // The next screen is mode 1. If option items exist and the record "d" cannot be read or has
      // no first byte, the next screen is mode 11 instead.
      settings.screenMode = 1;

      // check that the stored record can be read
      if (settings.optionItems != null) {
        try {
          DataInputStream in =
              new DataInputStream(new ByteArrayInputStream(settings.readRecord("d")));
          in.readByte();
          in.close();
        } catch (Exception e) {

          settings.screenMode = 11;
        }
      }
    }

    // index into param of the scrolled values, -1 for no scrolling
    int offset = -1;
    // start is the index of the scroll offset inside the chosen int array; the text width sits at
    // start + 1 and the step at start + 3.
    int start = 0;

    if (screenMode == 9) {

      if (MenuMidlet.fadeType == 2) {
        // Restores tintLevel after tintOut so the tintIn check below still sees the previous
        // level.
        final int backup = tintLevel;
        tintOut();
        tintLevel = backup;
      }

      // A pending action 9 is consumed here: the images are reloaded and the mid logo becomes the
      // list background.
      if (settings.pendingAction == 9) {
        settings.clearPendingAction();
        settings.loadImages();
        ((Object[])param)[0] = settings.logoMid;
      }

      if (MenuMidlet.fadeType == 1) {
        fadeIn();
      }
      if (MenuMidlet.fadeType == 2 && tintLevel == 0) {
        tintIn();
      }
      // Fade type 2 slides the screen in as well as tinting it.
      if (MenuMidlet.fadeType == 2 || MenuMidlet.fadeType == 3) {
        slideInRandom();
      }


      // The scroll bounds match the clip that paint uses: in the single-row layout, the widths of
      // the two arrows are removed.
      int width = getWidth();
      if (settings.orientation == 1)
        width -= settings.border[0].getWidth() * 2;

      // scroll text until key action
      while (running) {
        // Every item's text scrolls, not just the selected one, three steps per 200 ms tick. Each
        // reverses at offset 0 or when offset plus text width equals width. Nothing in this loop
        // clears running, so the loop ends only when other code clears it.
        for (int i = 0; i < ((String[]) ((Object[])param)[1]).length; i++) {
          for (int j = 0; j < 3; j++) {
            if (((int[][]) ((Object[])param)[4])[i][start + 3] != 0) {
              ((int[][]) ((Object[])param)[4])[i][0] += ((int[][]) ((Object[])param)[4])[i][3];
              if (((int[][]) ((Object[])param)[4])[i][0] == 0 ||
                  ((int[][]) ((Object[])param)[4])[i][0] +
                  ((int[][]) ((Object[])param)[4])[i][1] == width) {
                ((int[][]) ((Object[])param)[4])[i][3] =
                    - ((int[][]) ((Object[])param)[4])[i][3];
              }
            }
          }
        }

        // update button text scrolling
        updateScrolling();
        repaint();

        try {
          Thread.sleep(200L);
        } catch (final InterruptedException _ex) {}
      }

    }

    if (screenMode == 3) {
      if (MenuMidlet.fadeType == 1) {
        fadeIn();
      }
      if (MenuMidlet.fadeType == 2 || MenuMidlet.fadeType == 3) {
        slideInRandom();
      }

      // Mode 3 scrolls param[2] from index 0, with the width at [1] and the step at [3].
      offset = 2;
    }

    if (screenMode == 10) {
      if (MenuMidlet.fadeType == 1) {
        fadeIn();
      }
      if (MenuMidlet.fadeType == 2 || MenuMidlet.fadeType == 3) {
        slideInRandom();
      }

      // Mode 10 scrolls the title values stored from index 2 of param[4].
      offset = 4;
      start = 2;
    }

    // textbox screen

    if (screenMode == 11) {
      // Mode 11 always consumes the pending action and reloads the images, using logoInput as the
      // background. With tint, a pending action 9 is tinted out first.
      if (settings.pendingAction == 9) {
        if (MenuMidlet.fadeType == 2) {
          tintOut();
        }
      }
      settings.clearPendingAction();

      // reload objects
      settings.loadImages();
      ((Object[])param)[0] = settings.logoInput;

      if (MenuMidlet.fadeType == 1) {
        fadeIn();
      }
      if (MenuMidlet.fadeType == 2) {
        tintIn();
      }
      if (MenuMidlet.fadeType == 3) {
        slideInRandom();
      }

      offset = 4;
      start = 0;
    }

    // scroll title text until key action
    while (offset != -1 && running) {
      // The title scroll shared by modes 3, 10 and 11 bounces against the full screen width rather
      // than a button box. An offset of -1 skips this loop.
      for (int j = 0; j < 3; j++) {
        if (((int[]) ((Object[])param)[offset])[start + 3] != 0) {
          ((int[]) ((Object[])param)[offset])[start] +=
              ((int[]) ((Object[])param)[offset])[start + 3];
          if (((int[]) ((Object[])param)[offset])[start] == 0 ||
               ((int[]) ((Object[])param)[offset])[start] +
               ((int[]) ((Object[])param)[offset])[start + 1] ==
               getWidth()) {
            ((int[]) ((Object[])param)[offset])[start + 3] =
                - ((int[]) ((Object[])param)[offset])[start + 3];
          }
        }
      }

      // update button text scrolling
      updateScrolling();
      repaint();

      try {
        Thread.sleep(200L);
      } catch (final InterruptedException _ex) {}
    }

    if (screenMode == 9) {

      // Before the list is left for pending action 2, the game is drawn and saved in argb1, so
      // fadeOut ends on the game frame.
      if (MenuMidlet.fadeType == 1 && settings.pendingAction == 2) {
        settings.canvas.drawGame(g0);
        image.getRGB(argb1, 0, getWidth(), 0, 0, getWidth(), getHeight());
        fadeOut();
      }

      if (MenuMidlet.fadeType == 2 && settings.screenMode == 7) {
        tintOut();
      }
      if (MenuMidlet.fadeType == 2 || MenuMidlet.fadeType == 3) {
        slideOutRandom();
      }
    }

    if (screenMode == 3 || screenMode == 10 || screenMode == 11) {

      if (MenuMidlet.fadeType == 2 || MenuMidlet.fadeType == 3) {
        slideOutRandom();
      }
    }

    // background tasks driven by a gauge
    if (screenMode == 4) {
      // In the loader modes, param is the Gauge itself rather than an array.
      settings.canvas.startNewGame(settings.difficulty, (Gauge) param);
    }
    if (screenMode == 5) {
      settings.canvas.loadNextLevel((Gauge) param);
    }
    if (screenMode == 6) {
      try {
        settings.canvas.loadGame(settings.readRecord("s"), (Gauge) param);
      } catch (Exception e) {
        // If restoring fails, the store is deleted and its key removed from the main menu, so
        // later loads do not try it again, and the loading ends.
        try {
          RecordStore.deleteRecordStore("s");
        } catch (Exception ex) {}
        settings.mainMenuItems = settings.removeItem(settings.mainMenuItems, settings.itemKeys[1]);
        ((Gauge) param).setValue(100);
      }
    }
    if (screenMode == 7) {
      settings.canvas.onSaveBegin();

      // The bytes from saveGame go to record store "s". On a successful write, the entry
      // itemKeys[1] is added at the top of the main menu unless it is already there. The gauge
      // reaches 100 whether or not the write succeeded.
      if (settings.writeRecord("s",
                            settings.canvas.saveGame((Gauge) param)) == true
          && settings.indexOfItem(settings.mainMenuItems, settings.itemKeys[1]) == -1) {
        // add the entry if it is new
        settings.mainMenuItems = settings.insertItem(settings.mainMenuItems, settings.itemKeys[1], 0);
      }
      ((Gauge) param).setValue(100);
      settings.canvas.onSaveEnd();
    }
    if (screenMode == 8) {
      settings.runGaugeTask((Gauge) param);
    }
    if (screenMode == 13) {
      settings.loadResources((Gauge) param);
      ((Gauge) param).setValue(100);
    }

    threadCount--;

    // With fades, the last frame of this screen is saved into argb1 for the next screen's fadeIn.
    if (MenuMidlet.fadeType == 1)
      image.getRGB(argb1, 0, getWidth(), 0, 0, getWidth(), getHeight());

    // move to next screen
    if (screenMode != 4 && screenMode != 5 && screenMode != 6 &&
        screenMode != 7 && screenMode != 8 && screenMode != 13) {
      // Loader canvases only fill their Gauge. Every other mode passes control to
      // settings.showScreen and then clears the pending action.
      settings.showScreen();
      settings.clearPendingAction();
    }
  }

  /**
   * Returns true after dispatching the Command of the first button whose key code equals code, or
   * of a button with key -6 when code maps to FIRE; keyPressed then skips its own navigation. An
   * exception while checking one button, such as getGameAction rejecting an invalid code, moves on
   * to the next button.
   */
  public boolean onKeyPressed(final int code) {
    for (int i = 0; i < ((Object[][]) ((Object[])param)[3]).length; i++) {
      try {
        // actions using softkey codes

        if (code ==
            ((int[]) ((Object[][]) ((Object[])param)[3])[i][1])[0] ||
            (getGameAction(code) == Canvas.FIRE &&
             ((int[]) ((Object[][]) ((Object[])param)[3])[i][1])[0] == -6)) {

          settings.commandAction((Command) ((Object[][]) ((Object[])param)[3])[i][2], this);
          return true;
        }
      } catch (Exception _ex) {}
    }
    return false;
  }

  public void keyPressed(final int keyCode) {
    // Screen input is handled only while the worker loop is running. The back key for mode 2,
    // further down, is checked regardless.
    if (running) {
      // In the slideshow, any key sets the skip flag that run checks between frames.
      if (screenMode == 1) {
        ((int[])((Object[])param)[2])[3] = 1;
      }

      if (screenMode == 9 || screenMode == 10 || screenMode == 3 ||
          screenMode == 11) {
        final boolean keyEventCheck = onKeyPressed(keyCode);

        // move selection
        if (screenMode == 9 && keyEventCheck == false) {
          if (settings.orientation == 1 && (getGameAction(keyCode) == Canvas.LEFT
                                    || keyCode == Canvas.KEY_NUM4) ||
              settings.orientation == 2 && (getGameAction(keyCode) == Canvas.UP
                                    || keyCode == Canvas.KEY_NUM2)) {
            // The selection stops at the first and last items instead of wrapping around.
            if (((int[])((Object[])param)[2])[0] > 0) {
              ((int[])((Object[])param)[2])[0]--;
            }
          }

          if (settings.orientation == 1 && (getGameAction(keyCode) == Canvas.RIGHT ||
                                    keyCode == Canvas.KEY_NUM6) ||
              settings.orientation == 2 && (getGameAction(keyCode) == Canvas.DOWN
                                    || keyCode == Canvas.KEY_NUM8)) {
            if (((int[])((Object[])param)[2])[0] <
                ((String[])((Object[])param)[1]).length - 1) {
              ((int[])((Object[])param)[2])[0]++;
            }
          }
        }
        // scroll text up

        if (screenMode == 10 && keyEventCheck == false) {
          // Each scroll moves by one line plus lineSpace and uses the same bounds as the arrows in
          // paint.
          if (getGameAction(keyCode) == Canvas.UP ||
              keyCode == Canvas.KEY_NUM2) {
            if (((int[])((Object[])param)[4])[0] < 0) {
              ((int[])((Object[])param)[4])[0] += settings.lineHeight + settings.lineSpace;
            }

          }
          // scroll text down
          if (getGameAction(keyCode) == Canvas.DOWN ||
              keyCode == Canvas.KEY_NUM8) {
            if (- ((int[])((Object[])param)[4])[0] < ((int[])((Object[])param)[4])[1] -
                (getHeight() - settings.lineHeight * 2 - settings.lineSpace - settings.border[0].getHeight() * 2)) {
              ((int[])((Object[])param)[4])[0] -= settings.lineHeight + settings.lineSpace;
            }
          }

        }

        // move select box

        if (screenMode == 11 && keyEventCheck == false) {
          // UP and DOWN move by a whole row of boxes, the screen width divided by boxWidth, and
          // only when the target stays inside the item list. LEFT and RIGHT step by one and run on
          // across row ends. For example, with 11 per row, charNum 25 goes to 14 on UP, and to 36
          // on DOWN when at least 37 items exist.
          if (getGameAction(keyCode) == Canvas.UP ||
              keyCode == Canvas.KEY_NUM2) {
            if (settings.charNum - getWidth() / settings.boxWidth >= 0) {
              settings.charNum -= getWidth() / settings.boxWidth;
            }
          }
          if (getGameAction(keyCode) == Canvas.DOWN ||
              keyCode == Canvas.KEY_NUM8) {
            if (settings.charNum + getWidth() / settings.boxWidth <
                (settings.useChars ? settings.chars.length : settings.glyph.length)) {
              settings.charNum += getWidth() / settings.boxWidth;
            }
          }
          if (getGameAction(keyCode) == Canvas.LEFT ||
              keyCode == Canvas.KEY_NUM4) {
            if (settings.charNum > 0) {
              settings.charNum--;
            }
          }
          if (getGameAction(keyCode) == Canvas.RIGHT ||
              keyCode == Canvas.KEY_NUM6) {
            if (settings.charNum + 1 <
                (settings.useChars ? settings.chars.length : settings.glyph.length)) {
              settings.charNum++;
            }

          }

        }

      }
    }

    // submenu back button code
    if (screenMode == 2 && keyCode == softKeyCode && canGoBack() == true) {
      // With fades, fadeLevel 0 makes paint show argb0, and both buffers are loaded with the game
      // frame. The game stays on screen, and argb1 holds the frame that a following fadeIn blends
      // from.
      if (MenuMidlet.fadeType == 1) {
        fadeLevel = 0;
        drawGame(g0);

        // store current screen in temporary buffers
        image.getRGB(argb1, 0, getWidth(), 0, 0, getWidth(), getHeight());
        image.getRGB(argb0, 0, getWidth(), 0, 0, getWidth(), getHeight());

      }
      settings.screenMode = 2;
      settings.showScreen();
    }
  }

  public void startNewGame(final int step, final Gauge gauge) {
  }

  public void loadNextLevel(final Gauge gauge) {
  }

  /**
   * The base version returns null, and run mode 7 passes the result straight to writeRecord.
   */
  public byte[] saveGame(final Gauge gauge) {
    return null;
  }

  public void loadGame(final byte[] data, final Gauge gauge) throws Exception {}

  /**
   * The base canvas never allows the mode 2 back key; a canvas that overrides this method enables
   * it.
   */
  public boolean canGoBack() {
    return false;
  }

  public void onSaveBegin() {}

  public void onSaveEnd() {}

  public void playSound(final Object data) {
    Player player = null;
    try {
      // isBusy blocks overlapping sounds until playerUpdate reports the end or stop, so it is set
      // before the start. A failure clears it so later sounds can still play.
      if (soundEnabled && isBusy == false) {
        isBusy = true;
        // A String names a resource path taken from the root. Names ending in .wav play as wave
        // audio and all other names as MIDI.
        if (data instanceof String) {
          closeWhenDone = true;
          if (((String)data).endsWith(".wav")) {
            // Players made from resources here are closed when they finish or fail to start.
            // Players passed in are kept (closeWhenDone false) for reuse.
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + ((String)data)),
                                        "audio/x-wav");
          } else {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + ((String)data)),
                                        "audio/midi");
          }
          player.addPlayerListener(this);
          player.start();
        } else if (data instanceof Player) {
          closeWhenDone = false;
          ((Player) data).removePlayerListener(this);
          ((Player) data).addPlayerListener(this);
          ((Player) data).start();
        }
      }
    } catch (final Exception _ex) {
      if (player != null) {
        player.close();
      }
      isBusy = false;
    }
  }

  /**
   * Events other than end of media and stop are ignored. On those two events, players made from
   * resource names are closed and isBusy is cleared, so playSound accepts the next sound.
   */
  public synchronized void playerUpdate(final Player player, final String event,
                                        final Object data) {

    if (event == PlayerListener.END_OF_MEDIA ||
        event == PlayerListener.STOPPED) {
      if (closeWhenDone == true) {

        player.close();
      }
      isBusy = false;
    }
  }

  public void vibrate(final int type, final int length,
                               final boolean override) {

    try {
      // vibrate if it's on or override

      if (vibrateEnabled || override == true) {
        settings.display.vibrate(length);
      }
    } catch (final Exception _ex) {}
  }

  public void onToggle(final boolean type) {}

  /**
   * In glyph mode, each character becomes the index of the first set in sets whose string contains
   * it, stored as a char. A space becomes (char) -1 and CR or LF becomes (char) -2, so CR LF gives
   * two breaks. For example, sets "AB" and "CD" turn "BC A" into 0, 1, space, 0. If any character
   * is in no set, settings.useChars is switched on, nothing here switches it back, and the raw
   * text is returned.
   */
  public String encodeText(final String text0, final String[] sets) {
    String text = "";
    if (settings.useChars == false) {

      // convert text into glyph indices

      for (int i = 0; i < text0.length(); i++) {
        char ch = text0.charAt(i);
        if (ch == ' ') {
          text += ((char) -1);
        } else if (ch == '\n' || ch == '\r') {
          text += ((char) -2);
        } else {
          boolean fallback = true;

          // find the glyph set containing the char

          char index = 0;

          while (index < sets.length) {
            if (sets[index].indexOf(ch) != -1) {
              fallback = false;
              break;
            }
            index++;
          }

          // character not found in any set, use the system font

          if (fallback == false) {
            text += index;
          } else {
            settings.useChars = true;
          }
        }
      }
      if (settings.useChars)
        text = text0;
    } else {
      // use raw text
      text = text0;

    }
    return text;
  }

  /**
   * In glyph mode, glyph widths are separated by glyphGap, the last glyph adds 1, and a space adds
   * space. The result is the width of the widest line. In font mode it is the widest line split on
   * '\n'.
   */
  public int measureText(String text) {

    int width = 0;
    if (settings.useChars == false) {

      int outerWidth = 0;

      for (int i = 0; i < text.length(); i++) {

        // Glyph text holds glyph indices. For example, widths 5 and 6 with glyphGap 2 measure 5 +
        // 2 + 6 + 1 = 14. The +1 applies only to the last character of the whole text, so a line
        // that ends at a break adds glyphGap instead.
        if (text.charAt(i) == ((char) -1)) {

          // measure space

          width += settings.space;
        } else if (text.charAt(i) == ((char) -2)) {

          // take account of widest line if theres more than one

          outerWidth = Math.max(outerWidth, width);

          width = 0;
        } else {
          // measure image character

          width += settings.glyph[text.charAt(i)].getWidth() + (i < text.length() - 1 ? settings.glyphGap : 1);
        }
      }
      width = Math.max(outerWidth, width);
    } else {
      // Text without a newline is measured in one call. Otherwise width starts at 0, and each line
      // is measured as it is cut off.
      width = text.indexOf("\n") == -1 ? settings.font.stringWidth(text) : 0;

      // measure text with newlines, keeping the widest line
      while (text.indexOf("\n") != -1) {
        width = Math.max(width, settings.font.stringWidth(text.substring(0, text.indexOf("\n"))));

        text = text.substring(text.indexOf("\n") + 1);
      }

      // include whatever is left
      width = Math.max(width, settings.font.stringWidth(text));
    }
    return width;
  }

  /**
   * Returns the width of one glyph or font character without the gap; wrapLines adds glyphGap
   * between characters itself.
   */
  public int measureChar(final char ch) {
    return settings.useChars == false ? settings.glyph[ch].getWidth() : settings.font.charWidth(ch);
  }

  /**
   * n newline characters mean n + 1 lines, giving (n + 1) * lineHeight + n * lineSpace. For
   * example, two breaks with lineHeight 10 and lineSpace 2 give 34.
   */
  public int countLineHeight(final String text) {
    int lines = settings.useChars ? settings.font.getHeight() : settings.lineHeight;
    int height = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == settings.newline) {
        height++;

      }
    }

    return (height + 1) * settings.lineHeight + height * settings.lineSpace;
  }

  /**
   * In glyph mode, the text holds glyph indices, with (char) -1 for a space and (char) -2 for a
   * line break. x is adjusted per line for RIGHT and HCENTER, and each glyph is then drawn
   * anchored at its left edge. Alignment widths come from measureText, which reads settings.glyph,
   * while drawing uses images.
   */
  public void drawText(final Graphics g, final String text0, final Image[] images,
                       final int x0, final int y0, final int anchor) {
    String text = text0;
    int y = y0;
    int x = x0;

    // For BOTTOM, y moves up by every line except the last, so the last line ends at y0.
    if ((anchor & Graphics.BOTTOM) > 0)
      y -= countLineHeight(text) - settings.lineHeight;

    if (settings.useChars == false) {

      // skip lines above the clipping area
      while (y < g.getClipY() &&
             y + settings.lineHeight < g.getClipY()) {
        // Whole lines lying above the clip are dropped from the text before drawing. If no break
        // remains, the text becomes empty and nothing is drawn.
        y += settings.lineHeight + settings.lineSpace;

        if (text.indexOf(((char) -2)) != -1)
          text = text.substring(text.indexOf(((char) -2)) + 1);
        else
          text = "";
      }

      int start = x;

      // right aligned text

      if ((anchor & Graphics.RIGHT) > 0) {
        // Alignment uses only the width of the first line; each later line is realigned when its
        // break is reached.
        x -= text.indexOf(((char) -2)) == -1 ? measureText(text) :
            measureText(text.substring(0,
                                       text.indexOf(((char) -2))));
      }

      // centered text
      if ((anchor & Graphics.HCENTER) > 0) {
        x -= text.indexOf(((char) -2)) == -1 ? measureText(text) / 2 :
            measureText(text.substring(0,
                                       text.indexOf(((char) -2)))) / 2;
      }

      int i = 0;
      while (i < text.length()) {
        char ch = text.charAt(i);

        // skip spaces

        while (ch == ((char) -1)) {
          // Spaces only advance x, and text that ends in spaces returns early.
          x += settings.space;
          i++;

          if (i >= text.length()) {
            return;
          }
          ch = text.charAt(i);
        }

        // move to the next line

        while (ch == ((char) -2)) {
          // At a break, x returns to the unaligned start and is shifted by the next line's width.
          // Drawing stops once y passes the bottom edge of the clip.
          x = start;

          // right aligned text

          if ((anchor & Graphics.RIGHT) > 0) {

            x -= text.substring(i + 1).indexOf(((char) -2)) == -1 ?
                measureText(text.substring(i + 1)) :
                measureText(text.substring(i + 1,
                    i + 1 + text.substring(i + 1).indexOf((char) -2)));
          }

          // centered text
          if ((anchor & Graphics.HCENTER) > 0) {

            x -= text.substring(i + 1).indexOf(((char) -2)) == -1 ?

                measureText(text.substring(i + 1)) / 2 :
                measureText(text.substring(i + 1, i + 1 + text.substring(i + 1).indexOf((char) -2))) / 2;
          }

          y += settings.lineHeight + settings.lineSpace;

          // stop below the clipping area
          if (y > g.getClipY() + g.getClipHeight()) {
            return;
          }

          i++;

          if (i >= text.length()) {
            return;
          }
          ch = text.charAt(i);
        }

        // A glyph is drawn when its left or right edge lies strictly inside the horizontal span of
        // the clip. Other glyphs are skipped but still advance x.
        if (x > g.getClipX() &&
            x < g.getClipX() + g.getClipWidth() ||
            x + images[ch].getWidth() > g.getClipX() &&
            x + images[ch].getWidth() < g.getClipX() + g.getClipWidth()) {
          // Horizontal alignment is already included in x, so only the vertical anchor bits are
          // kept, combined with LEFT.
          g.drawImage(images[ch], x, y,
                      anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER) | Graphics.LEFT);
        }

        x += images[ch].getWidth() + settings.glyphGap;

        i++;
      }

    } else { // system font text

      // Font mode ignores images and draws each '\n'-separated line with the caller's anchor,
      // stepping lineHeight plus lineSpace per line.
      g.setColor(settings.fontColor);
      g.setFont(settings.font);

      while (text.indexOf("\n") != -1) {
        g.drawString(text.substring(0, text.indexOf("\n")), x, y, anchor);

        text = text.substring(text.indexOf("\n") + 1);

        y += settings.lineHeight + settings.lineSpace;
      }
      g.drawString(text, x, y, anchor);

    }

  }

  /**
   * wordSeparator separates words and newline separates lines. Words are packed onto lines up to
   * boxwidth. A word wider than boxwidth is cut character by character, with cutMarker marking
   * each cut.
   */
  public String wrapLines(final String text0, final int boxwidth) {
    String text = "";

    int x = 0;

    // The added separator makes the last word end in a separator like every other word, so the
    // loop below handles it the same way.
    String text2 = text0 + settings.wordSeparator;

    // parse words, breaking them into chunks where they don't fit

    while (text2.indexOf(settings.wordSeparator) != -1) {
      // Each pass takes the word before the next separator, and exactly one character is skipped
      // after it.
      String text3 = text2.substring(0, text2.indexOf(settings.wordSeparator));
      text2 = text2.substring(text2.indexOf(settings.wordSeparator) + 1);

      // parse the lines of the word
      while (text3.indexOf(settings.newline) != -1) {
        // Each part of the word before an embedded newline ends a line. A part that fits after x
        // is appended with its newline, a part wider than boxwidth is cut, and any other part
        // starts a fresh line. x is then reset to 0.
        final String line = text3.substring(0, text3.indexOf(settings.newline));
        final int linewidth = measureText(line);
        text3 = text3.substring(text3.indexOf(settings.newline) + 1,
                                text3.length());

        if (x + (x > 0 ? settings.space : 0) + linewidth <= boxwidth) {
          text += (x > 0 ? "" + settings.wordSeparator : "") + line + settings.newline;

        } else if (linewidth > boxwidth) {
          if (text.length() > 0)
            text += settings.newline;
          int snipX = 0;
          for (int i = 0;
               i < line.length(); i++) {

            // break the word where it doesn't fit

            if (snipX + (snipX > 0 ? settings.glyphGap : 0) + measureChar(line.charAt(i)) <=
                boxwidth) {
              text += line.charAt(i);

              snipX += (snipX > 0 ? settings.glyphGap : 0) + measureChar(line.charAt(i));
            } else {

              // The last kept character is replaced by the cutMarker. i -= 2 and the loop's i++
              // then retry from that character, so it starts the next line. For example, a cut at
              // i=5 resumes at 4.
              text = text.substring(0, text.length() - 1) + settings.cutMarker + settings.newline;
              snipX = 0;
              i -= 2;

            }
          }

          text += settings.newline;

        } else {
          text += settings.newline + line + settings.newline;

        }

        x = 0;
      }

      final int linewidth = measureText(text3);

      // x is the width used on the current line, and a word joins it with one space's width when x
      // > 0. For example, boxwidth 40, x 30 and space 4 with a 10-wide word give 44, so the word
      // starts a new line and x becomes 10.
      if (x + (x > 0 ? settings.space : 0) + linewidth <= boxwidth) {
        text += (x > 0 ? "" + settings.wordSeparator : "") + text3;

        x += (x > 0 ? settings.space : 0) + linewidth;
      } else if (linewidth <= boxwidth) {
        text += settings.newline + text3;

        x = linewidth;
      } else {

        // A word too wide for any line starts on a new line and is cut character by character,
        // each kept character adding glyphGap after the first. x ends as the width of the last
        // piece.
        if (text.length() > 0)
          text += settings.newline;

        x = 0;
        for (int i = 0;
             i < text3.length(); i++) {

          // break the word where it doesn't fit

          if (x + (x > 0 ? settings.glyphGap : 0) + measureChar(text3.charAt(i)) <=
              boxwidth) {
            text += text3.charAt(i);

            x += (x > 0 ? settings.glyphGap : 0) + measureChar(text3.charAt(i));
          } else {

            // This is the same cut as in the newline branch: the last kept character becomes
            // cutMarker and is retried on the next line.
            text = text.substring(0, text.length() - 1) + settings.cutMarker + settings.newline;
            x = 0;
            i -= 2;
          }
        }

      }

    }
    return text;
  }

  /**
   * Grows the pattern table by one entry per call. recentKeys is enlarged when a longer pattern
   * arrives and is never shrunk.
   */
  public void addPattern(final int[] row) {

    // add a key sequence to the patterns to match

    if (keyPatterns != null) {
      // The table is copied into an array one entry longer, and the rows are kept by reference.
      final int[][] temp = new int[keyPatterns.length + 1][];
      for (int i = 0; i < keyPatterns.length; i++)
        temp[i] = keyPatterns[i];
      temp[keyPatterns.length] = row;
      keyPatterns = temp;
    } else {
      keyPatterns = new int[1][];
      keyPatterns[0] = row;
      recentKeys = new int[keyPatterns[0].length];

    }

    // A longer pattern replaces recentKeys with a new, longer array whose entries start at zero.
    if (row.length > recentKeys.length)
      recentKeys = new int[row.length];

  }

  /**
   * Each character maps to the keypad digit that carries it: digits map to themselves, letters map
   * in the groups abc to 2 through wxyz to 9 in either case, and * and # map to their keys. Any
   * other character leaves a code of 0. For example, "Ab1" gives KEY_NUM2, KEY_NUM2, KEY_NUM1.
   */
  public void toKeyCodes(final String row) {

    // map the characters to phone keypad codes

    final int[] codes = new int[row.length()];
    for (int i = 0; i < codes.length; i++) {

      if (row.charAt(i) == '0')
        codes[i] = Canvas.KEY_NUM0;
      if (row.charAt(i) == '1')
        codes[i] = Canvas.KEY_NUM1;
      if ((row.charAt(i) == '2' ||
            row.charAt(i) >= 'a' && row.charAt(i) <= 'c' ||
            row.charAt(i) >= 'A' && row.charAt(i) <= 'C'))
        codes[i] = Canvas.KEY_NUM2;
      if ((row.charAt(i) == '3' ||
            row.charAt(i) >= 'd' && row.charAt(i) <= 'f' ||
            row.charAt(i) >= 'D' && row.charAt(i) <= 'F'))
        codes[i] = Canvas.KEY_NUM3;
      if ((row.charAt(i) == '4' ||
            row.charAt(i) >= 'g' && row.charAt(i) <= 'i' ||
            row.charAt(i) >= 'G' && row.charAt(i) <= 'I'))
        codes[i] = Canvas.KEY_NUM4;
      if ((row.charAt(i) == '5' ||
            row.charAt(i) >= 'j' && row.charAt(i) <= 'l' ||
            row.charAt(i) >= 'J' && row.charAt(i) <= 'L'))
        codes[i] = Canvas.KEY_NUM5;

      if ((row.charAt(i) == '6' ||
            row.charAt(i) >= 'm' && row.charAt(i) <= 'o' ||
            row.charAt(i) >= 'M' && row.charAt(i) <= 'O'))
        codes[i] = Canvas.KEY_NUM6;
      if ((row.charAt(i) == '7' ||
            row.charAt(i) >= 'p' && row.charAt(i) <= 's' ||
            row.charAt(i) >= 'P' && row.charAt(i) <= 'S'))
        codes[i] = Canvas.KEY_NUM7;
      if ((row.charAt(i) == '8' ||
            row.charAt(i) >= 't' && row.charAt(i) <= 'v' ||
            row.charAt(i) >= 'T' && row.charAt(i) <= 'V'))
        codes[i] = Canvas.KEY_NUM8;
      if ((row.charAt(i) == '9' ||
            row.charAt(i) >= 'w' && row.charAt(i) <= 'z' ||
            row.charAt(i) >= 'W' && row.charAt(i) <= 'Z'))
        codes[i] = Canvas.KEY_NUM9;

      if (row.charAt(i) == '*')
        codes[i] = Canvas.KEY_STAR;

      if (row.charAt(i) == '#')
        codes[i] = Canvas.KEY_POUND;
    }

    addPattern(codes);
  }

  /**
   * recentKeys is a sliding window of the latest keys, sized to the longest pattern. A pattern
   * matches when enough keys are held and they equal the pattern from index 0. Requires at least
   * one addPattern call before paused is set.
   */
  public int matchKeySequence(final int keyCode) {
    // compares the recent key presses with the stored patterns

    int query = -1;

    // Keys are recorded only while paused is true.
    if (paused == true) {
      recentKeys[patternPtr++] = keyCode;

      for (int i = 0; i < keyPatterns.length; i++) {
        // Only patterns no longer than the number of keys held are compared, and always against
        // recentKeys from index 0.
        if (keyPatterns[i].length <= patternPtr) {

          query = i;

          for (int j = 0; j < keyPatterns[i].length; j++) {
            if (keyPatterns[i][j] != recentKeys[j]) {
              query = -1;
            }
          }
          // A match empties the window, turns sound and vibration off and calls showNotify on the
          // game canvas.
          if (query != -1) {
            patternPtr = 0;
            settings.setSoundAndVibration(false, false);
            settings.canvas.showNotify();
          }
        }
      }
      // When the window is full, the oldest key is shifted out so the next key lands in the last
      // slot. For example, a 3-key window holding 1, 2, 3 with no match becomes 2, 3, and the next
      // key fills slot 2.
      if (patternPtr == recentKeys.length) {
        patternPtr--;

        for (int i = 0; i < recentKeys.length - 1; i++) {
          recentKeys[i] = recentKeys[i + 1];
        }
      }
    }
    return query; // index of the matched pattern or -1
  }

  public int randomInt(final int range) {

    long rnd = rand.nextInt();

    if (rnd < 0)
      rnd = -(rnd + 1);

    // Negative values map onto 0 to Integer.MAX_VALUE through -(rnd + 1), which cannot overflow,
    // and the result is rnd divided by MAX_VALUE / range; range must be positive. For example,
    // range 4 gives an interval of 536870911, so nearly all values land in 0 to 3, while the top
    // four inputs give 4, which the slide switches send to their default.
    long interval = Integer.MAX_VALUE / range;

    return (int) rnd / (int) interval;
  }

  /**
   * Works in place on the raw image layout that encodePngImage reads: byte 7 is the palette entry
   * count, and the RGB triples start at byte 8. value is a percentage; each channel moves by
   * value% of itself, is clamped to 0..255, and the same array is returned. For example, value -50
   * turns 200 into 100, and value 25 turns 200 into 250.
   */
  public static byte[] adjustBrightness(final byte[] palette, final int value) {
    // adjust palette brightness by a percentage
    int bytes = palette[7];
    if (bytes < 0)
      bytes += 256;
    if (value < 0) {

      for (int i = 0; i < bytes * 3; i++) {
        int num = palette[8 + i];
        if (num < 0)
          num += 256;
        num -= ((-value << 16) / 100 * num >> 16);


        if (num < 0)
          num = 0;
        palette[8 + i] = (byte) num;
      }
    } else {
      for (int i = 0; i < bytes * 3; i++) {
        int num = palette[8 + i];
        if (num < 0)
          num += 256;
        num += ((value << 16) / 100 * num >> 16);
        if (num > 255)
          num = 255;
        palette[8 + i] = (byte) num;
      }
    }
    return palette;
  }

  /**
   * Input layout: bytes 2-3 are the width and 4-5 the height, both big-endian. Byte 6 packs a
   * transparency flag in bit 7, the bit depth in bits 3-6 and the colour type in bits 0-2. Byte 7
   * is the palette entry count, followed by 3 bytes per entry and then w bytes per pixel row. The
   * PNG is assembled in one array and handed to Image.createImage.
   */
  public static Image encodePngImage(final byte[] param) {

    // build a palette PNG from raw indexed image data

    final int w = (param[2] & 0xFF) << 8 |
                  (param[3] & 0xFF);
    final int h = (param[4] & 0xFF) << 8 |
                  (param[5] & 0xFF);

    // pixel data plus one filter byte per row
    final int dataLen = h * w + h * w / w;

    // The size is 33 bytes for the signature and header chunk, 12 + 3n for the palette, 13 for the
    // optional transparency chunk, 12 + 11 + dataLen for the pixel chunk and 12 for the end chunk.
    // The 11 is 2 zlib header bytes, 5 stored-block header bytes and 4 Adler-32 bytes. For
    // example, 16 by 16 pixels with 4 colours and no transparency give dataLen 272 and a total of
    // 364.
    final int len = 41 +
              (param[7] < 0 ? param[7] + 256 : (int) param[7]) * 3 + 4 + //colors
              ((param[6] & 0x80) > 0 ? 13 : 0) + //transparency
              12 +
              11 + dataLen +
              12; //footer

    final byte[] data = new byte[len];
    int cursor = 0;
    data[cursor++] = -119;
    data[cursor++] = 80;
    data[cursor++] = 78;
    data[cursor++] = 71;
    data[cursor++] = 13;
    data[cursor++] = 10;
    data[cursor++] = 26;
    data[cursor++] = 10; //image signature (8 bytes)

    //header chunk

    data[cursor++] = 0;
    data[cursor++] = 0;
    data[cursor++] = 0;
    data[cursor++] = 13; // chunk length
    data[cursor++] = 73;
    data[cursor++] = 72;
    data[cursor++] = 68;
    data[cursor++] = 82; //chunk type ("IHDR")
    data[cursor++] = (byte) (w >> 24); // width
    data[cursor++] = (byte) (w >> 16);
    data[cursor++] = (byte) (w >> 8);
    data[cursor++] = (byte) (w);
    data[cursor++] = (byte) (h >> 24); //height
    data[cursor++] = (byte) (h >> 16);
    data[cursor++] = (byte) (h >> 8);
    data[cursor++] = (byte) (h);
    data[cursor++] = (byte) ((param[6] >> 3) & 0x0F); //bit depth
    data[cursor++] = (byte) (param[6] & 0x07); //color type
    // The three method bytes keep the 0 they have in a new array.
    cursor += 3; //compression, filter and interlace methods
    // chunkStart is the offset of the current chunk's type field, where each CRC begins; the CRC
    // covers the type and the data but not the length. 12 is the 8 signature bytes plus the 4
    // length bytes.
    int chunkStart = 12;
    int crc = crc32(data, chunkStart, cursor);
    data[cursor++] = (byte) (crc >> 24); //chunk checksum
    data[cursor++] = (byte) (crc >> 16);
    data[cursor++] = (byte) (crc >> 8);
    data[cursor++] = (byte) (crc);
    // Adding 25 moves past the header chunk's type, its 13 data bytes, its CRC and the next length
    // field, to offset 37.
    chunkStart += 25;

    //palette chunk

    int bpc = param[7];
    if (bpc < 0)
      bpc += 256;

    data[cursor++] = (byte) (bpc * 3 >> 24); // chunk length
    data[cursor++] = (byte) (bpc * 3 >> 16);
    data[cursor++] = (byte) (bpc * 3 >> 8);
    data[cursor++] = (byte) (bpc * 3);
    data[cursor++] = 80; //chunk type ("PLTE")
    data[cursor++] = 76;
    data[cursor++] = 84;
    data[cursor++] = 69;

    System.arraycopy(param, 8, data, cursor, bpc * 3);
    cursor += bpc * 3;
    crc = crc32(data, chunkStart, cursor);

    data[cursor++] = (byte) (crc >> 24); //chunk checksum
    data[cursor++] = (byte) (crc >> 16);
    data[cursor++] = (byte) (crc >> 8);
    data[cursor++] = (byte) (crc);
    // Adding 12 + 3n moves past the palette's type, data and CRC and the next chunk's length
    // field.
    chunkStart += 12 + bpc * 3;

    //transparency chunk, first palette entry is transparent

    if ((param[6] & 0x80) > 0) {
      // The three high length bytes stay 0, and the single data byte, left at 0, gives palette
      // entry 0 an alpha of 0. The later step of 13 moves past the type, the data byte, the CRC
      // and the next length field.
      cursor += 3;
      data[cursor++] = 1; //chunk length
      data[cursor++] = 116; //chunk type ("tRNS")
      data[cursor++] = 82;
      data[cursor++] = 78;
      data[cursor++] = 83;
      cursor++;
      crc = crc32(data, chunkStart, cursor);
      data[cursor++] = (byte) (crc >> 24); //chunk checksum
      data[cursor++] = (byte) (crc >> 16);
      data[cursor++] = (byte) (crc >> 8);
      data[cursor++] = (byte) (crc);
      chunkStart += 13;
    }

    //pixel chunk as a stored zlib block
    data[cursor++] = (byte) (11 + dataLen >> 24); // chunk length
    data[cursor++] = (byte) (11 + dataLen >> 16);
    data[cursor++] = (byte) (11 + dataLen >> 8);
    data[cursor++] = (byte) (11 + dataLen);
    data[cursor++] = 73; // chunk type ("IDAT")
    data[cursor++] = 68;
    data[cursor++] = 65;
    data[cursor++] = 84;
    data[cursor++] = 120; // zlib header
    data[cursor++] = -38;
    data[cursor++] = 1; // final stored block
    // The stored-block header holds the length in little-endian order followed by its ones'
    // complement. Only 16 bits are written, so dataLen must stay at or below 65535.
    data[cursor++] = (byte) (dataLen & 0xff);
    data[cursor++] = (byte) (dataLen >> 8 & 0xff);
    data[cursor++] = (byte) ((dataLen ^ 0xff) & 0xff);
    data[cursor++] = (byte) ((dataLen >> 8 ^ 0xff) & 0xff);
    // Skipping one byte leaves each row's filter byte at 0, meaning no filter. Every row copy then
    // advances w + 1, and the final decrement takes back the extra step after the last row. For
    // example, w 2 and h 2 give filter, 2 pixels, filter, 2 pixels: 6 bytes.
    cursor++;
    for (int row = 0; row < h; row++) {
      System.arraycopy(param, 8 + bpc * 3 + row * w, data, cursor, w);
      cursor += w + 1;
    }
    cursor--;

    // adler32 checksum of the pixel data
    int sum1 = 1;
    int sum2 = 0;
    // Adler-32 runs over the dataLen bytes just written, filter bytes included, and is stored
    // big-endian after them.
    for (int i = cursor - dataLen; i < cursor; i++) {
      sum1 = (sum1 + (data[i] & 0xff)) % 65521;
      sum2 = (sum2 + sum1) % 65521;
    }
    int adler = (sum2 << 16) + sum1;
    data[cursor++] = (byte) (adler >> 24 & 0xff);
    data[cursor++] = (byte) (adler >> 16 & 0xff);
    data[cursor++] = (byte) (adler >> 8 & 0xff);
    data[cursor++] = (byte) (adler & 0xff);
    crc = crc32(data, chunkStart, cursor);
    data[cursor++] = (byte) (crc >> 24); //chunk checksum
    data[cursor++] = (byte) (crc >> 16);
    data[cursor++] = (byte) (crc >> 8);
    data[cursor++] = (byte) (crc);

    //end chunk
    cursor += 4;
    data[cursor++] = 73; // chunk type ("IEND")
    data[cursor++] = 69;
    data[cursor++] = 78;
    data[cursor++] = 68;
    // The end chunk carries no data, so its CRC is a constant written directly, and its length
    // bytes before the type were left at 0.
    data[cursor++] = -82;
    data[cursor++] = 66;
    data[cursor++] = 96;
    data[cursor++] = -126;

    return Image.createImage(data, 0, data.length);
  }

  /**
   * Computes the reflected CRC-32 over data[start..end) with a table built once from polynomial
   * 0xedb88320. Values are kept in longs and masked to 8 bits per lookup, so sign extension of the
   * data bytes cannot spread. The final XOR and cast give the int that the chunk writer stores
   * big-endian.
   */
  private static int crc32(final byte[] data, final int start, final int end) {
    if (crcTable == null) {
      crcTable = new long[256];
      for (int n = 0; n < 256; n++) {
        long c = n;
        for (int k = 0; k < 8; k++) {
          if ((c & 1L) == 1L) {
            c = 0xedb88320L ^ c >> 1;
          } else {
            c >>= 1;
          }
        }
        crcTable[n] = c;
      }
    }
    long crc = 0xffffffffL;
    for (int i = start; i < end; i++) {
      crc = crcTable[(int) ((crc ^ data[i]) & 0xffL)] ^ crc >> 8;
    }
    return (int) (crc ^ 0xffffffffL);
  }

}
