package com.jalderia.bsmenu2midp2.sony;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Holds the menu state as public fields with no accessors. Any code holding the midlet can read or
 * change them directly.
 *
 * screenMode is the menu state that showScreen() shows: 0 start-up loading, 1 main menu, 2 in-game
 * menu, 3 slideshow, 4 options, 5 high scores, 6 help, 7 new game loading, 8 about, 9 the game, 10
 * difficulty, 11 first-start settings, 12 next level loading, 13 continue loading, 14 saving, 15
 * name entry.
 */
public class MenuMidlet extends MIDlet
  implements CommandListener
{
  /**
   * This is static, so every instance shares it. It starts at 3, while the instance fields start
   * at the language defaults.
   */
  public static int fadeType = 3;
  public int orientation;
  public Display display;
  public MenuCanvas canvas;
  public String[] itemKeys;
  public String[] mainMenuItems;
  public String[] optionItems;
  public String[] pages;
  public String[] pauseMenuItems;
  public String aboutText;
  public Image logoInput;
  public String infoTitle;
  public String infoText;
  public int screenMode;
  public int difficulty;
  public int loaderMode;
  public int pendingAction;
  /**
   * This is declared as Object rather than a media type. Code that uses it must cast, and must
   * check for null before the first assignment.
   */
  public Object scoreMusic;
  public boolean soundOn;
  public boolean vibrationOn;
  public int[] animationFrameCounts;
  public String[] animationPrefixes;
  public Image[][] animationFrames;
  /**
   * The score values and names are kept in two separate arrays. Any change to one must keep the
   * other in step index by index.
   */
  public int[] scores;
  public String[] scoreNames;
  public int localeIndex;
  public int level;
  public String[] localeNames;
  public String[] localeCodes;
  public int menuId;
  public int pageIndex;
  public int charNum;
  public char[] chars;
  public int nameLength;
  public int scoreDigits;
  public int selectedScoreIndex;
  public Image logoMid;
  public Image boxes;
  public Image[] border;
  public Image[] glyph;
  public Image[] dimGlyph;
  public String[] glyphSets;
  public byte lineHeight;
  public byte boxWidth;
  public byte space;
  public byte glyphGap;
  public byte lineSpace;
  public char glyphCount;
  public char wordSeparator;
  public char cutMarker;
  public char newline;
  public boolean useChars;
  public Font font;
  public int backColor;
  public int fontColor;
  public int dimColor;
  public int menuOffset;
  public Command selectCommand;
  public Command addScoreCommand;
  public Command letterCommand;
  public Command deleteCommand;
  public Command backCommand;
  public Command continueCommand;
  public Command nextPageCommand;
  public Command prevPageCommand;
  public Command finishCommand;
  public Command startCommand;
  public Command cancelCommand;
  public Command confirmCommand;
  public Command backToMenuCommand;
  public Command closeCommand;
  public Command pauseCommand;
  public Command exitPauseCommand;
  public boolean preloadFrames;
  public int blinkPhase;
  /** The rows of the difficulty list; the chosen row's index plus one is the game's difficulty. */
  public String[] difficultyItems;
  /** The background colour of each slideshow image. */
  public int[] slideColors;

  /**
   * canvas is the game screen, shown in state 9; every other state is drawn by a MenuCanvas of
   * its own. sound and vibration are the settings until record "d" holds the player's own; colors
   * holds the background colour of each slideshow image.
   */
  public MenuMidlet(MenuCanvas canvas, boolean sound, boolean vibration, int[] colors)
  {
    this.canvas = canvas;
    MenuCanvas.settings = this;
    canvas.listener = this;
    canvas.setFullScreenMode(true);
    soundOn = sound;
    vibrationOn = vibration;
    slideColors = colors;
    backColor = 0xffffff;
    dimColor = 0x808080;
    orientation = 2;
    useChars = true;
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    lineHeight = (byte) font.getHeight();
    lineSpace = 2;
    menuOffset = (canvas.getHeight() - lineHeight * 3 - lineSpace * 2) / 2;
    space = (byte) font.charWidth(' ');
    boxWidth = (byte) (font.charWidth('W') + 4);
    newline = '\n';
    wordSeparator = ' ';
    cutMarker = '-';
    chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    nameLength = 8;
    scoreDigits = 7;
    scores = new int[0];
    scoreNames = new String[0];
  }

  protected void startApp()
  {
    if (display == null) {
      display = Display.getDisplay(this);
      showScreen();
    } else if (screenMode == 9) {
      canvas.showNotify();
    }
  }

  /** An interrupted game comes back paused, with its loop stopped until the in-game menu. */
  protected void pauseApp()
  {
    if (screenMode == 9) {
      canvas.paused = true;
      canvas.hideNotify();
    }
  }

  protected void destroyApp(boolean unconditional)
  {
    canvas.hideNotify();
  }

  /** Makes a new MenuCanvas of the given mode current, full screen. */
  public void show(int mode, Object param)
  {
    MenuCanvas menu = new MenuCanvas(mode, param);
    menu.setFullScreenMode(true);
    menu.ensureBuffers();
    menu.listener = this;
    display.setCurrent(menu);
  }

  /** {offset, width, base x, step} of a text in a box: centred if it fits, else bouncing. */
  public int[] scrollRow(String text, int width, int x)
  {
    int w = canvas.measureText(text);
    return w > width ? new int[] {0, w, x, -1} : new int[] {0, w, x + (width - w) / 2, 0};
  }

  /** One soft-key button: {label, {key code, offset, text width, x, step}, command}. */
  public Object[] button(Command c, int keyCode, int x)
  {
    int[] row = scrollRow(c.getLabel(), canvas.getWidth() / 7 * 3, 0);
    return new Object[] {c.getLabel(), new int[] {keyCode, row[2], row[1], x, row[3]}, c};
  }

  /** The right soft-key button. */
  public Object[] rightButton(Command c)
  {
    return button(c, -7, canvas.getWidth() - canvas.getWidth() / 7 * 3);
  }

  public void showList(String[] rows, Command left, Command right)
  {
    int[][] scroll = new int[rows.length][];
    for (int i = 0; i < rows.length; i++)
      scroll[i] = scrollRow(rows[i], canvas.getWidth(), 0);
    // FIRE acts as the left button
    show(9, new Object[] {logoMid, rows, new int[1], new Object[][] {button(left, -6, 0),
        rightButton(right)}, scroll});
  }

  public void showText(String title, String text, Object[][] buttons)
  {
    text = canvas.wrapLines(text, canvas.getWidth() - 4);
    int[] t = scrollRow(title, canvas.getWidth(), 0);
    show(10, new Object[] {logoMid, title, text, buttons,
        new int[] {0, canvas.countLineHeight(text), 0, t[1], t[2], t[3]}});
  }

  public void showLoading(int loader, int next)
  {
    loaderMode = loader;
    show(12, new Object[] {new Gauge(null, false, 100, 0), new int[] {loader, next}});
  }

  /** The option rows, each showing its setting's state. */
  public String[] optionRows()
  {
    return new String[] {optionItems[soundOn ? 0 : 1], optionItems[vibrationOn ? 2 : 3]};
  }

  /** Builds the screen of the current state (screenMode) and makes it current. */
  public void showScreen()
  {
    switch (screenMode) {
      case 0:
        showLoading(13, 3);
        break;
      case 1:
        showList(mainMenuItems, selectCommand, closeCommand);
        break;
      case 2:
        pendingAction = 9;
        showList(pauseMenuItems, selectCommand, backCommand);
        break;
      case 3:
        animationFrames = new Image[animationPrefixes.length][];
        for (int i = 0; i < animationPrefixes.length; i++)
          animationFrames[i] = new Image[animationFrameCounts[i]];
        show(1, new Object[] {animationFrames, slideColors, new int[] {0, 1500, 0, 0}});
        break;
      case 4:
        showList(optionRows(), selectCommand, backCommand);
        break;
      case 5:
        show(3, new Object[] {null, itemKeys[3], scrollRow(itemKeys[3], canvas.getWidth(), 0),
            new Object[][] {rightButton(backCommand)}});
        break;
      case 6:
        showText(itemKeys[4], pages[pageIndex], new Object[][] {button(nextPageCommand, -6, 0),
            rightButton(backCommand),
            button(prevPageCommand, canvas.getKeyCode(Canvas.LEFT), canvas.getWidth() / 7 * 2)});
        break;
      case 7:
        showLoading(4, 9);
        break;
      case 8:
        showText(itemKeys[5], aboutText, new Object[][] {rightButton(backCommand)});
        break;
      case 9:
        // A saved game that could not be read took its Continue row along: back to the menu.
        if (loaderMode == 6 && indexOfItem(mainMenuItems, itemKeys[1]) == -1) {
          screenMode = 1;
          showScreen();
          break;
        }
        canvas.paused = false;
        setSoundAndVibration(soundOn, vibrationOn);
        display.setCurrent(canvas);
        break;
      case 10:
        showList(difficultyItems, selectCommand, backCommand);
        break;
      case 11:
        showList(optionRows(), selectCommand, confirmCommand);
        break;
      case 12:
        showLoading(5, 9);
        break;
      case 13:
        showLoading(6, 9);
        break;
      case 14:
        showLoading(7, 1);
        break;
      case 15:
        show(11, new Object[] {logoInput, infoTitle, "", new Object[][] {button(letterCommand, -6, 0),
            rightButton(confirmCommand), button(deleteCommand, Canvas.KEY_STAR, canvas.getWidth() / 7 * 2)},
            scrollRow(infoTitle, canvas.getWidth(), 0)});
        break;
    }
  }

  public void commandAction(Command c, Displayable d)
  {
    if (d == canvas) {
      // The game: levelEndCommand when a level has ended (the next one loads, or the won or lost
      // screen shows), exitCommand when a key leaves the won or lost screen.
      if (screenMode != 9)
        return;
      if (c == canvas.levelEndCommand) {
        screenMode = 12;
      } else {
        pendingAction = 9;
        selectedScoreIndex = -1;
        int rank = scoreRank(canvas.score);
        screenMode = rank < 5 ? 15 : 1;
        if (rank == 0)
          canvas.playSound(scoreMusic);
      }
      showScreen();
      return;
    }
    MenuCanvas menu = (MenuCanvas) d;
    Object[] p = (Object[]) menu.param;
    int next = screenMode;
    if (c == closeCommand) {
      destroyApp(true);
      notifyDestroyed();
      return;
    }
    if (c == selectCommand) {
      int row = ((int[]) p[2])[0];
      String item = ((String[]) p[1])[row];
      if (screenMode == 1) {
        switch (indexOfItem(itemKeys, item)) {
          case 0: next = 10; break;
          case 1: next = 13; break;
          case 2: next = 4; break;
          case 3: next = 5; break;
          case 4: pageIndex = 0; next = 6; break;
          case 5: next = 8; break;
          case 6: commandAction(closeCommand, d); return;
        }
      } else if (screenMode == 2) {
        if (row == 0) {
          pendingAction = 2;
          next = 9;
        } else {
          next = row == 1 ? 14 : 1;
        }
      } else if (screenMode == 10) {
        difficulty = row + 1;
        next = 7;
      } else {
        // Options: the selected row flips its setting in place.
        if (row == 0)
          soundOn = !soundOn;
        else
          vibrationOn = !vibrationOn;
        ((String[]) p[1])[row] = optionRows()[row];
        ((int[][]) p[4])[row] = scrollRow(((String[]) p[1])[row], canvas.getWidth(), 0);
        setSoundAndVibration(soundOn, vibrationOn);
        return;
      }
    } else if (c == backCommand || c == confirmCommand && screenMode == 11) {
      next = screenMode == 2 ? 9 : 1;
      if (screenMode == 2)
        pendingAction = 2;
      if (screenMode == 4 || screenMode == 11)
        writeRecord("d", new byte[] {(byte) (soundOn ? 1 : 0), (byte) (vibrationOn ? 1 : 0)});
    } else if (c == confirmCommand) {
      String name = ((String) p[2]).trim();
      if (name.length() > 0)
        addScore(name, canvas.score);
      next = 5;
    } else if (c == nextPageCommand || c == prevPageCommand) {
      int page = pageIndex + (c == nextPageCommand ? 1 : -1);
      if (page < 0 || page >= pages.length)
        return;
      pageIndex = page;
    } else if (c == letterCommand) {
      if (((String) p[2]).length() < nameLength)
        p[2] = (String) p[2] + chars[charNum];
      return;
    } else if (c == deleteCommand) {
      if (((String) p[2]).length() > 0)
        p[2] = ((String) p[2]).substring(0, ((String) p[2]).length() - 1);
      return;
    }
    screenMode = next;
    menu.running = false;
  }

  /** Where a score would enter the table, 0 for the best; the table's length if it would not. */
  public int scoreRank(int score)
  {
    int i = 0;
    while (i < scores.length && scores[i] >= score)
      i++;
    return score > 0 && i < 5 ? i : 5;
  }

  /** Enters a score in the table (at most five rows, higher first), marks it and stores it. */
  public void addScore(String name, int score)
  {
    selectedScoreIndex = scoreRank(score);
    if (selectedScoreIndex == 5)
      return;
    int[] s = new int[Math.min(scores.length + 1, 5)];
    String[] n = new String[s.length];
    for (int i = 0, j = 0; i < s.length; i++) {
      boolean here = i == selectedScoreIndex;
      s[i] = here ? score : scores[j];
      n[i] = here ? name : scoreNames[j++];
    }
    scores = s;
    scoreNames = n;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(scores.length);
      for (int i = 0; i < scores.length; i++) {
        out.writeUTF(scoreNames[i]);
        out.writeInt(scores[i]);
      }
      writeRecord("h", bytes.toByteArray());
    } catch (IOException e) {}
  }

  /** Reads the stored high-score table; an unreadable record leaves the table empty. */
  public void readScores()
  {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("h")));
      int[] s = new int[in.readByte()];
      String[] n = new String[s.length];
      for (int i = 0; i < s.length; i++) {
        n[i] = in.readUTF();
        s[i] = in.readInt();
      }
      scores = s;
      scoreNames = n;
    } catch (Exception e) {}
  }

  /** The high-score table (mode 3): the title, then a row per score, the new one in colour. */
  public void drawScoreTable(Graphics g)
  {
    MenuCanvas menu = (MenuCanvas) display.getCurrent();
    int[] t = (int[]) ((Object[]) menu.param)[2];
    g.setColor(backColor);
    g.fillRect(0, 0, menu.getWidth(), menu.getHeight());
    menu.drawText(g, itemKeys[3], glyph, menu.slideX + t[2] + t[0], menu.slideY,
        Graphics.TOP | Graphics.LEFT);
    int backup = fontColor;
    for (int i = 0; i < scores.length; i++) {
      int y = menu.slideY + (lineHeight + lineSpace) * (i + 2);
      fontColor = i == selectedScoreIndex ? backup : dimColor;
      menu.drawText(g, scoreNames[i], glyph, menu.slideX + 8, y, Graphics.TOP | Graphics.LEFT);
      String digits = "" + scores[i];
      while (digits.length() < scoreDigits)
        digits = "0" + digits;
      menu.drawText(g, digits, glyph, menu.slideX + menu.getWidth() - 8, y,
          Graphics.TOP | Graphics.RIGHT);
    }
    fontColor = backup;
  }

  /** The loading bar of mode 12, value 0 to 100. A game draws its own by overriding this. */
  public void paintProgressBar(Graphics g, int value)
  {
    g.setColor(backColor);
    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    g.setColor(dimColor);
    g.fillRect(10, canvas.getHeight() / 2, (canvas.getWidth() - 20) * value / 100, lineHeight);
  }

  /** Called once the texts are loaded, to prepare the game's own texts. */
  public void prepareTexts(Gauge gauge)
  {
  }

  /** The start-up loader (mode 13): texts, images, the game's set-up, settings and saves. */
  public void loadResources(Gauge gauge)
  {
    try {
      String[][] texts = readTexts("/texts.txt");
      itemKeys = texts[0];
      selectCommand = new Command(texts[1][0], Command.OK, 1);
      backCommand = new Command(texts[1][1], Command.BACK, 1);
      closeCommand = new Command(texts[1][2], Command.EXIT, 1);
      nextPageCommand = new Command(texts[1][3], Command.SCREEN, 1);
      prevPageCommand = new Command(texts[1][4], Command.SCREEN, 1);
      letterCommand = new Command(texts[1][5], Command.ITEM, 1);
      deleteCommand = new Command(texts[1][6], Command.ITEM, 1);
      confirmCommand = new Command(texts[1][7], Command.OK, 1);
      optionItems = texts[2];
      pauseMenuItems = texts[3];
      difficultyItems = texts[4];
      canvas.menuItems = texts[5];
      pages = texts[6];
      aboutText = texts[7][0];
      infoTitle = texts[7][1];
      animationPrefixes = new String[texts[8].length];
      animationFrameCounts = new int[animationPrefixes.length];
      for (int i = 0; i < animationPrefixes.length; i++) {
        animationPrefixes[i] = texts[8][i].substring(0, texts[8][i].indexOf(' '));
        animationFrameCounts[i] = Integer.parseInt(texts[8][i].substring(animationPrefixes[i].length() + 1));
      }
    } catch (IOException e) {}
    gauge.setValue(20);
    loadImages();
    gauge.setValue(40);
    canvas.initGame(gauge);
    gauge.setValue(60);
    try {
      byte[] d = readRecord("d");
      soundOn = d[0] != 0;
      vibrationOn = d[1] != 0;
    } catch (Exception e) {}
    setSoundAndVibration(soundOn, vibrationOn);
    mainMenuItems = removeItem(itemKeys, itemKeys[1]);
    if (readRecord("s") != null)
      mainMenuItems = insertItem(mainMenuItems, itemKeys[1], 0);
    readScores();
    gauge.setValue(80);
    prepareTexts(gauge);
  }

  /** Reads a text resource: groups of lines split by "--" lines, '|' standing for a new line. */
  public String[][] readTexts(String name) throws IOException
  {
    InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(name), "UTF-8");
    Vector groups = new Vector();
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    for (int ch = in.read(); ch != -1; ch = in.read()) {
      if (ch == '|')
        line.append('\n');
      else if (ch != '\n' && ch != '\r')
        line.append((char) ch);
      else if (ch == '\n' && line.toString().equals("--")) {
        String[] group = new String[lines.size()];
        lines.copyInto(group);
        groups.addElement(group);
        lines.removeAllElements();
        line.setLength(0);
      } else if (ch == '\n') {
        lines.addElement(line.toString());
        line.setLength(0);
      }
    }
    in.close();
    String[][] result = new String[groups.size()][];
    groups.copyInto(result);
    return result;
  }

  /** The menu art: list and text box backgrounds, the four arrows and the selection box. */
  public void loadImages()
  {
    try {
      logoMid = Image.createImage("/menu.png");
      logoInput = Image.createImage("/input.png");
      boxes = Image.createImage("/box.png");
      border = new Image[] {Image.createImage("/up.png"), Image.createImage("/down.png"),
          Image.createImage("/left.png"), Image.createImage("/right.png")};
    } catch (IOException e) {}
  }

  /** Clears pendingAction once the screen it was meant for has acted on it. */
  public void clearPendingAction()
  {
    pendingAction = 0;
  }

  /** A background task of mode 8; the framework's own has nothing to do. */
  public void runGaugeTask(Gauge gauge)
  {
    gauge.setValue(100);
  }

  /** Carries the sound and vibration settings to the game canvas. */
  public void setSoundAndVibration(boolean sound, boolean vibrate)
  {
    canvas.soundEnabled = sound;
    canvas.vibrateEnabled = vibrate;
  }

  /** The first record of a record store, or null if there is none. */
  public byte[] readRecord(String name)
  {
    try {
      RecordStore store = RecordStore.openRecordStore(name, false);
      try {
        return store.getRecord(1);
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      return null;
    }
  }

  /** Stores data as the first record of a record store; false if that fails. */
  public boolean writeRecord(String name, byte[] data)
  {
    try {
      RecordStore store = RecordStore.openRecordStore(name, true);
      try {
        if (store.getNumRecords() == 0)
          store.addRecord(data, 0, data.length);
        else
          store.setRecord(1, data, 0, data.length);
      } finally {
        store.closeRecordStore();
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public int indexOfItem(String[] items, String item)
  {
    for (int i = 0; i < items.length; i++) {
      if (items[i].equals(item))
        return i;
    }
    return -1;
  }

  public String[] insertItem(String[] items, String item, int index)
  {
    String[] result = new String[items.length + 1];
    System.arraycopy(items, 0, result, 0, index);
    result[index] = item;
    System.arraycopy(items, index, result, index + 1, items.length - index);
    return result;
  }

  public String[] removeItem(String[] items, String item)
  {
    int index = indexOfItem(items, item);
    if (index == -1)
      return items;
    String[] result = new String[items.length - 1];
    System.arraycopy(items, 0, result, 0, index);
    System.arraycopy(items, index + 1, result, index, result.length - index);
    return result;
  }
}
