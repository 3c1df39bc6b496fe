package com.jalderia.bsmenu2midp2.sony;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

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
 */
public class MenuMidlet extends MIDlet
  implements CommandListener
{
  /**
   * This is static, so every instance shares it. It starts at 3, while the instance fields start
   * at the language defaults.
   */
  public static int transitionMode = 3;
  public int orientation;
  public Display display;
  public MenuCanvas canvas;
  public String[] strings;
  public String[] mainMenuItems;
  public String[] optionItems;
  public String[] pages;
  public String[] pauseMenuItems;
  public String aboutText;
  public Image titleImage;
  public String infoTitle;
  public String infoText;
  public int screenState;
  public int loadStage;
  public int loadSubStage;
  public int pendingAction;
  /**
   * This is declared as Object rather than a media type. Code that uses it must cast, and must
   * check for null before the first assignment.
   */
  public Object melodyPlayer;
  public boolean soundOn;
  public boolean vibrationOn;
  public int[] animationSpeeds;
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
  public int charIndex;
  public char[] digitChars;
  public int nameLength;
  public int scoreDigits;
  public int selectedScoreIndex;
  public Image backgroundImage;
  public Image cursorImage;
  public Image[] borderImages;
  public Image[] glyphImages;
  public Image[] glyphImagesDimmed;
  public String[] charset;
  public byte glyphHeight;
  public byte glyphWidth;
  public byte charSpacing;
  public byte glyphGap;
  public byte lineSpacing;
  public char glyphCount;
  public char separatorChar;
  public char noCharMarker;
  public char newlineChar;
  public boolean useDefaultFont;
  public Font font;
  public int backgroundColor;
  public int baseColor;
  public int dimmedColor;
  public int listHeight;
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

  /**
   * The constructor sets nothing. Every array, image, command and font is null, and every number
   * and flag is zero or false, until assigned.
   */
  public MenuMidlet()
  {
  }
}
