/*
 * Runs the menu, logo and loading screens of the game canvas as a state machine keyed by the
 * inherited screen and subState fields, with InputHandler dispatching on them. Each state is
 * handled twice per frame: the pass with no graphics reads keys through checkKey and changes
 * state, and the paint pass draws with the inherited graphics object. Some counters advance only
 * in the paint pass. The logo leads to the title menu, whose entries switch screen to the loading,
 * help, about, sound, sub-menu and grid screens, and each of those returns to the title or to its
 * parent by setting screen again. Levels are prepared on screen 7 from loadGame data and loadStage
 * before play continues on screen 3.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas {

 private short posX;
 private short posY;
 /**
  * Milliseconds allowed for the level; -1 marks an untimed level, and level 12 alone gets 300000,
  * five minutes.
  */
 private long timeLimit = -1L;
 private boolean timedMode;
 private boolean syncMusicState;
 private boolean levelRunning;
 /**
  * Labels for the grid screen; its size limits rightward cursor moves, and the last label is drawn
  * centred on its own row.
  */
 private Vector effectList = new Vector();
 /**
  * Maps each of the 16 grid cells to a value that, doubled plus one, selects the caption drawn
  * under the grid.
  */
 private byte[] keyMap = {0, 9, 3, 1, 15, 4, 8, 14, 5, 2, 13, 6, 11, 10, 7, 12};
 private long startTime;
 private byte[] stageData;
 private short startX;
 private short startY;
 private byte[] modeFlags;
 private Image loadingImage;
 private boolean newGame;
 private boolean resumed;
 private Image[] logoImages;
 /**
  * Counts paint passes on the logo screen; the thresholds in InputHandler decide which image
  * shows.
  */
 private short logoTimer = 0;
 /**
  * Frame counter through title animations 0 and 1; it stops growing at their combined length, and
  * only at that value does the menu accept keys.
  */
 private short titleFrame = 0;
 private SpriteSheet titleSprites;
 /**
  * Set when the loading screen falls back to the title; the title then draws the overlay frame
  * from animation 3, and the loading path is blocked unless a new game is chosen.
  */
 private boolean dirty;
 /**
  * Help page, 1 to 4, five wrapped lines each.
  */
 private short helpPage = 1;
 private byte helpTitleIndex = 0;
 private byte helpBodyIndex = 0;
 private int pageOffset = 0;
 private Image arrowImage;
 /**
  * About page, 1 to 3.
  */
 private short aboutPage = 1;
 private int scrollTimer = 300;
 /**
  * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
  */
 private Font smallFont = Font.getFont(0, 0, 8);
 private byte eventIndex = -1;
 /**
  * Stays -1 until a saved level is known; a non-new game loads only when this is not -1.
  */
 private byte currentLevel = -1;
 private String message;
 private byte dialogIndex = -1;
 private byte eventFlag;
 private SpriteSheet pauseMenuSprites;

 // Called once for the update pass (graphics == null) and once for the paint pass.
 protected final void InputHandler() throws IOException {
  // An interruption calls playMusic(1, ...) and, only while a level is actively playing with no
  // dialog open, pauses it by starting a 10-step fade and moving subState to 1.
  if (super.interrupted) {
   super.interrupted = false;
   playMusic((byte) 1, (byte) -1, (byte) -1);

   if (screen != 3 || subState != 0 || dialogIndex != -1 || message == "游戏结束！")
    return;

   super.pauseFade = true;
   super.fadeCounter = 0;
   super.fadeDuration = 10;
   super.fadeLevel = 0;
   subState = 1;
   syncMusicState = true;
  } else {
   switch (screen) {
    case 0:
     // Update pass: loads the logo images and reads the stored sound setting from the first byte
     // of the first record, if any record exists.
     if (super.graphics == null) {
      if (logoImages == null) {
       logoImages = new Image[] {Image.createImage("/logo0.png"), Image.createImage("/logo1.png"),
         Image.createImage("/logo.png")};
       RecordStore store = null;
       RecordEnumeration enumeration = null;
       try {
        store = RecordStore.openRecordStore("eternallife", true);
        enumeration = store.enumerateRecords(null, null, false);
        if (enumeration.hasNextElement())
         soundEnabled = enumeration.nextRecord()[0] == 1;
       } catch (Exception e) {
       } finally {
        try {
         enumeration.destroy();
        } catch (Exception e) {}
        try {
         store.closeRecordStore();
        } catch (Exception e) {}
       }
      }
     } else {
      // The paint pass may run before the update pass has loaded the images, so it loads them as
      // well.
      if (logoImages == null)
       logoImages = new Image[] {Image.createImage("/logo0.png"), Image.createImage("/logo1.png"),
         Image.createImage("/logo.png")};

      // Each image shows for about 21 paint passes: timer 0 to 20 shows the first image on white,
      // 21 to 40 the second on white, and 41 to 60 the third on black. At 61 the images are
      // dropped and the title screen takes over. Anchor 3 centres each image on 120,160, the
      // middle of the 240x320 screen.
      if (logoTimer <= 20) {
       graphics.setColor(16777215);
       graphics.fillRect(0, 0, 240, 320);
       graphics.drawImage(logoImages[0], 120, 160, 3);
      } else if (logoTimer <= 40) {
       graphics.setColor(16777215);
       graphics.fillRect(0, 0, 240, 320);
       graphics.drawImage(logoImages[1], 120, 160, 3);
      } else if (logoTimer <= 60) {
       graphics.setColor(0);
       graphics.fillRect(0, 0, 240, 320);
       graphics.drawImage(logoImages[2], 120, 160, 3);
      } else {
       logoImages = null;
       screen = 2;
      }
      logoTimer++;
     }
     break;
    // Screen 3 is level play while subState is 0, and the paused state entered on interruption
    // while it is 1.
    case 3:
     if (subState == 0)
      updatePlaying();
     else if (subState == 1)
      updateScreen();
     break;
    case 5:
     drawLevelSelect();
     break;
    // Loading runs only in the paint pass, so the loading picture is drawn on one paint pass and
    // the level setup runs on the next.
    case 7:
     if (super.graphics == null)
      return;

     loadGame();
     // && binds first, so a new game always proceeds, while a non-new game needs a saved level and
     // dirty clear. Otherwise the title screen returns with dirty set.
     if (!dirty && currentLevel != -1 || newGame) {
      // First paint pass: draws the loading screen and its texts, loads the pause-menu sprites,
      // then sets subState to 0 and returns, so setup happens on the following pass.
      if (subState == -1) {
       String s = "\u63a8\u8350\u64cd\u4f5c\u65b9\u5f0f";
       String[] lines = {"\u5de6\u624b\u63a7\u5236\u5bfc\u822a\u952e",
         "\u0427\u0442\u043e\u0431 \u0443\u0434\u0430\u0440\u0438\u0442\u044c \u0436\u043c\u0438 5, 7, 9"};
       if (loadingImage == null)
        loadingImage = loadImage("loading.png", null);

       graphics.setColor(0);
       graphics.fillRect(0, 0, 240, 320);
       if (loadingImage != null)
        graphics.drawImage(loadingImage, 120, 160, 3);

       graphics.setColor(16777215);
       graphics.setFont(smallFont);
       graphics.drawString(s, 120, 260, 17);
       for (int idx = 0; idx < lines.length; idx++)
        graphics.drawString(lines[idx], 120, 280 + idx * 20, 17);

       if (pauseMenuSprites == null)
        pauseMenuSprites = new SpriteSheet(loadImage("pMenu.png", null), new DataInputStream(getClass().getResourceAsStream("/pMenu.dat")));

       subState = 0;
       super.loadingDrawn = true;
       menuIndex = 0;
       return;
      }

      levelRunning = false;
      resetLevel();
      if (newGame) {
       startTime = System.currentTimeMillis();
       eventIndex = -1;
       loadStage((byte) 0);
       timeLimit = -1L;
       resumed = false;
       modeFlags[0] = 0;
      } else {
       loadGame();
       loadStage(currentLevel);
       // Level 12 is the only timed level, with 300000 ms.
       if (currentLevel == 12) {
        timedMode = true;
        timeLimit = 300000L;
        playMusic((byte) 1, (byte) -1, (byte) -1);
        eventFlag = -1;
       } else {
        timeLimit = -1L;
       }
       resumed = true;
       modeFlags[0] = 1;
      }

      // Level 12 starts at 240,360 and sets stageData[4] to 3; every other level starts at
      // -900,-900.
      if (currentLevel == 12) {
       startX = 240;
       startY = 360;
       stageData[4] = 3;
      } else {
       startX = -900;
       startY = -900;
      }
      posX = startX;
      posY = startY;
      break;
     }

     screen = 2;
     dirty = true;
     break;
    case 8:
     drawPageSelect();
     break;
    case 2:
     if (super.graphics == null) {
      if (titleSprites == null)
       titleSprites = new SpriteSheet(loadImage("title.png", null), new DataInputStream(getClass().getResourceAsStream("/title.dat")));

      // subState -2 requests one loadGame when the title is entered, then becomes -1 so it does
      // not repeat.
      if (subState == -2) {
       loadGame();
       subState = -1;
      }

      if (!musicOn)
       playMusic((byte) 0, (byte) 0, (byte) -1);

      // Menu keys work only after the intro animations finish. The seven entries wrap: up from 0
      // gives 6, and down from 6 gives 0.
      if (titleFrame == titleSprites.animationLengths[0] + titleSprites.animationLengths[1]) {
       if (checkKey(1, (byte) 1) || checkKey(8192, (byte) 1))
        if (--menuIndex < 0)
         menuIndex = 6;

       if (checkKey(2, (byte) 1) || checkKey(524288, (byte) 1))
        if (++menuIndex > 6)
         menuIndex = 0;

       if (checkKey(65536, (byte) 1) || checkKey(512, (byte) 1) || checkKey(16, (byte) 1))
        switch (menuIndex) {
         // Entries 0 and 1 both go to the loading screen with subState -1 and release the title
         // sprites; they differ only in newGame.
         case 0:
          newGame = true;
          titleSprites = null;
          screen = 7;
          subState = -1;
          break;
         case 1:
          newGame = false;
          titleSprites = null;
          screen = 7;
          subState = -1;
          break;
         case 2:
          screen = 9;
          menuIndex = 0;
          break;
         case 3:
          screen = 4;
          // The sound screen edits the copy soundChoice, so leaving it can tell whether the
          // setting changed.
          soundChoice = soundEnabled;
          menuIndex = 0;
          break;
         case 4:
          screen = 5;
          menuIndex = 0;
          helpTitleIndex = 0;
          helpBodyIndex = 3;
          pageOffset = 0;
          break;
         case 5:
          screen = 8;
          menuIndex = 0;
          break;
         // Saves with -1, then clears running.
         case 6:
          playMusic((byte) 1, (byte) -1, (byte) -1);
          saveGame((byte) -1);
          running = false;
          break;
        }
      }
     } else {
      if (titleSprites == null)
       titleSprites = new SpriteSheet(loadImage("title.png", null), new DataInputStream(getClass().getResourceAsStream("/title.dat")));

      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 320);

      if (titleFrame < titleSprites.animationLengths[0]) {
       // While animation 0 plays, the whole screen gets a white fill using the next value from
       // this falling table, 255 down to 0 over the first 14 frames. Later frames get no fill.
       short[] t = {255, 230, 210, 190, 170, 150, 130, 110, 90, 70, 50, 30, 10, 0};
       titleSprites.drawFrame(graphics, titleSprites.getFrame(0, titleFrame), 120, 160, false, false);

       if (titleFrame < t.length)
        fillScreenRegion(0, 0, 240, 320, t[titleFrame], 16777215);
      } else if (titleFrame < titleSprites.animationLengths[0] + titleSprites.animationLengths[1]) {
       // During animation 1, only the 107x56 region at 67,83 gets the fill, indexed from the start
       // of animation 1. menuIndex is held at 0, so the menu opens on its first entry.
       short[] t = {255, 255, 240, 210, 180, 150, 120, 90, 60, 30};
       titleSprites.drawFrame(graphics, titleSprites.getFrame(1, titleFrame - titleSprites.animationLengths[0]), 120, 160, false, false);

       if (titleFrame - titleSprites.animationLengths[0] < t.length)
        fillScreenRegion(67, 83, 107, 56, t[titleFrame - titleSprites.animationLengths[0]], 16777215);

       menuIndex = 0;
      } else {
       // Menu frames from animation 2 are indexed by menuIndex; anchor 40 places the footer's
       // bottom-right corner at 239,319.
       titleSprites.drawFrame(graphics, titleSprites.getFrame(2, menuIndex), 120, 160, false, false);

       if (dirty)
        titleSprites.drawFrame(graphics, titleSprites.getFrame(3, 0), 120, 160, false, false);

       graphics.setColor(0);
       graphics.setFont(smallFont);
       graphics.drawString(GMIDlet.footerText, 239, 319, 40);
      }

      if (titleFrame < titleSprites.animationLengths[0] + titleSprites.animationLengths[1])
       titleFrame++;
     }
     break;
    case 4:
     if (super.graphics == null) {
      if (!musicOn)
       playMusic((byte) 0, (byte) 0, (byte) -1);

      if (checkKey(512, (byte) 1) || checkKey(16, (byte) 1) || checkKey(65536, (byte) 1)) {
       screen = 2;

       // XOR is true only when the choice differs from the stored setting, so music restarts just
       // on a real change.
       if (soundEnabled ^ soundChoice) {
        soundEnabled = soundChoice;
        playMusic(soundEnabled ? (byte) 0 : (byte) 1, (byte) 0, (byte) -1);
       }
      }

      // Either horizontal pair flips the two-way choice.
      if (checkKey(4, (byte) 1) || checkKey(8, (byte) 1) || checkKey(32768, (byte) 1)
        || checkKey(131072, (byte) 1))
       soundChoice = !soundChoice;
     } else {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 320);
      titleSprites.drawFrame(graphics, titleSprites.getFrame(4, soundChoice ? 0 : 1), 120, 160, false, false);
     }
     break;
    case 9:
     if (super.graphics == null) {
      if (!musicOn)
       playMusic((byte) 0, (byte) 0, (byte) -1);

      if (checkKey(1024, (byte) 1)) {
       screen = 2;
       subMenuIndex = 0;
      }

      // There are two entries, so any vertical key toggles between 0 and 1.
      if (checkKey(1, (byte) 1) || checkKey(8192, (byte) 1) || checkKey(2, (byte) 1)
        || checkKey(524288, (byte) 1))
       subMenuIndex = subMenuIndex == 0 ? (byte) 1 : (byte) 0;

      if (checkKey(65536, (byte) 1) || checkKey(512, (byte) 1) || checkKey(16, (byte) 1)) {
       switch (subMenuIndex) {
        case 0:
         screen = 10;
         break;
        case 1:
         screen = 11;
         // Entering screen 11 also sets enteringPage and restarts scrollTimer at 300.
         enteringPage = true;
         scrollTimer = 300;
         break;
       }
       subMenuIndex = 0;
      }
     } else {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 320);
      titleSprites.drawFrame(graphics, titleSprites.getFrame(6, subMenuIndex), 120, 160, false, false);
     }
     break;
    case 10:
     drawOptionsMenu();
     break;
    case 11:
     updateSubMenuPage();
     break;
   }
  }
 }

 /**
  * Shows help text over four pages. The update pass moves helpPage within 1..4, and on key 1024
  * returns to the title after resetting to page 1. The paint pass picks the texts and the slice of
  * wrapped lines for the current page.
  */
 private final void drawLevelSelect() {
  if (super.graphics == null) {
   if (!musicOn)
    playMusic((byte) 0, (byte) 0, (byte) -1);

   if (checkKey(1024, (byte) 1)) {
    screen = 2;
    helpPage = 1;
   }

   if ((checkKey(1, (byte) 1) || checkKey(8192, (byte) 1)) && helpPage > 1)
    helpPage--;

   if ((checkKey(2, (byte) 1) || checkKey(524288, (byte) 1)) && helpPage < 4)
    helpPage++;
   return;
  }

  if (arrowImage == null)
   arrowImage = loadImage("triangle.png", null);

  if (helpPage < 3) {
   helpTitleIndex = 0;
   helpBodyIndex = 3;
   pageOffset = (helpPage - 1) * 5;
  } else {
   helpTitleIndex = 1;
   helpBodyIndex = 4;
   pageOffset = (helpPage - 3) * 5;
  }

  graphics.setColor(16777215);
  graphics.fillRect(0, 0, 240, 320);
  titleSprites.drawFrame(graphics, titleSprites.getFrame(5, 0), 120, 160, false, false);

  graphics.setColor(10066329);
  graphics.fillRoundRect(22, 170, 196, 128, 15, 15);

  Vector lines = wrapText(helpTexts[helpBodyIndex], 182, smallFont);
  drawStyledText(helpTexts[helpTitleIndex], 94, 175, smallFont, 0, 0, 5);

  graphics.setColor(0);
  graphics.setFont(smallFont);
  // Draws at most five lines from pageOffset, stopping early if the wrapped body is shorter; rows
  // step by the font height plus one pixel from y 195.
  for (int idx = pageOffset; idx < 5 + pageOffset && idx < lines.size(); idx++)
   graphics.drawString(lines.elementAt(idx).toString(), 32, 195 + (idx - pageOffset) * (smallFont.getHeight() + 1), 20);

  // The top arrow shows when a previous page exists. The bottom arrow is the 8x4 region of the
  // same image drawn with transform 3, a 180-degree rotation.
  if (helpPage > 1)
   graphics.drawImage(arrowImage, 210, 190, 17);

  if (helpPage < 4)
   graphics.drawRegion(arrowImage, 0, 0, 8, 4, 3, 210, 291, 17);
 }

 /**
  * Uses the help screen's layout for title text 2 and body 5, across three pages of five lines,
  * with aboutPage kept within 1..3.
  */
 private final void drawPageSelect() {
  if (super.graphics == null) {
   if (!musicOn)
    playMusic((byte) 0, (byte) 0, (byte) -1);

   if (checkKey(1024, (byte) 1)) {
    screen = 2;
    aboutPage = 1;
   }

   if ((checkKey(1, (byte) 1) || checkKey(8192, (byte) 1)) && aboutPage > 1)
    aboutPage--;

   if ((checkKey(2, (byte) 1) || checkKey(524288, (byte) 1)) && aboutPage < 3)
    aboutPage++;
   return;
  }

  if (arrowImage == null)
   arrowImage = loadImage("triangle.png", null);

  pageOffset = (aboutPage - 1) * 5;
  graphics.setColor(16777215);
  graphics.fillRect(0, 0, 240, 320);

  titleSprites.drawFrame(graphics, titleSprites.getFrame(5, 0), 120, 160, false, false);

  graphics.setColor(10066329);
  graphics.fillRoundRect(22, 170, 196, 128, 15, 15);

  drawStyledText(helpTexts[2], 94, 175, smallFont, 0, 0, 5);

  Vector lines = wrapText(helpTexts[5], 182, smallFont);
  for (int idx = pageOffset; idx < 5 + pageOffset && idx < lines.size(); idx++)
   graphics.drawString(lines.elementAt(idx).toString(), 32, 195 + (idx - pageOffset) * (smallFont.getHeight() + 1), 20);

  if (aboutPage > 1)
   graphics.drawImage(arrowImage, 210, 190, 17);

  if (aboutPage < 3)
   graphics.drawRegion(arrowImage, 0, 0, 8, 4, 3, 210, 291, 17);
 }

 /**
  * Grid screen showing effectList labels three per row, with cell 15 alone in the centre of row 5.
  * The update pass moves gridCursor, and the paint pass draws the highlight, the labels and the
  * caption.
  */
 private final void drawOptionsMenu() {
  if (super.graphics == null) {
   if (!musicOn)
    playMusic((byte) 0, (byte) 0, (byte) -1);

   if (checkKey(1024, (byte) 1)) {
    screen = 9;
    gridCursor = 0;
   }

   // Up moves one row (minus 3) from rows 1 to 4, and from the lone cell 15 it goes to 13, the
   // middle of the row above. Row 0 does not move.
   if (checkKey(1, (byte) 1) || checkKey(8192, (byte) 1))
    if (gridCursor > 2 && gridCursor < 15)
     gridCursor -= 3;
    else if (gridCursor == 15)
     gridCursor -= 2;

   // Down adds 3 below cell 13, so cell 12 lands on 15. Cell 13 jumps to 15, and 14 reaches 15
   // through the increment.
   if (checkKey(2, (byte) 1) || checkKey(524288, (byte) 1))
    if (gridCursor < 13)
     gridCursor += 3;
    else if (gridCursor == 13)
     gridCursor += 2;
    else if (gridCursor < 15)
     gridCursor++;

   if (checkKey(4, (byte) 1) || checkKey(32768, (byte) 1))
    if (gridCursor % 3 > 0)
     gridCursor--;

   // Right stays within the row's three columns and below the last label index.
   if (checkKey(8, (byte) 1) || checkKey(131072, (byte) 1))
    if (gridCursor % 3 < 2 && gridCursor < effectList.size() - 1)
     gridCursor++;
  } else {
   graphics.setColor(16777215);
   graphics.fillRect(0, 0, 240, 320);

   titleSprites.drawFrame(graphics, titleSprites.getFrame(7, 0), 120, 160, false, false);

   graphics.setColor(10000795);
   // Cell 15 is highlighted at x 87, the centre column; other cells sit at 27 plus 60 per column,
   // with rows 20 pixels apart from y 155. Example: cell 7 is row 2, column 1, so its box is at
   // 87,195.
   if (gridCursor == 15)
    graphics.fillRoundRect(87, 155 + gridCursor / 3 * 20, 66, 20, 15, 15);
   else
    graphics.fillRoundRect(27 + gridCursor % 3 * 60, 155 + gridCursor / 3 * 20, 66, 20, 15, 15);

   graphics.setColor(11900011);
   graphics.fillRoundRect(10, 280, 220, 20, 15, 15);

   graphics.setColor(0);
   graphics.setFont(smallFont);

   // Labels are centred (anchor 17) at x 60 plus 60 per column, except the last, which is centred
   // at x 120.
   for (int idx = 0; idx < effectList.size(); idx++) {
    if (idx == effectList.size() - 1)
     graphics.drawString(effectList.elementAt(idx).toString(), 120, 156 + idx / 3 * 20, 17);
    else
     graphics.drawString(effectList.elementAt(idx).toString(), 60 + idx % 3 * 60, 156 + idx / 3 * 20, 17);
   }

   // Caption for the selected cell: its keyMap value doubled plus one. For example, cell 1 maps to
   // 9, giving achievementNames[19].
   graphics.drawString(achievementNames[(keyMap[gridCursor] << 1) + 1], 120, 281, 17);
  }
 }
}
