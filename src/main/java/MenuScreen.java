/*
 * Runs the game's front-end screens: a splash screen, the main menu, an intro story, level select,
 * options, help, about and the ending. The static menuState chooses both what paint draws and how
 * handleKey reacts to a key. Each frame, key handling changes that state and paint reads it. The
 * intro, help and ending screens scroll text through drawScrollingText and share one scrollOffset,
 * which the main menu resets to 0. Starting a level hands control back to MainCanvas through its
 * static fields. The constructor loads all images and music.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.core.lib.MusicPlayer;

public class MenuScreen {
   private byte subMenu = 0;
   private byte subIndex = 0;
   /**
    * Shared by every instance and read inside drawScrollingText. Its value picks the screen for
    * both handleKey and paint, starting at 12, the splash screen.
    */
   public static byte menuState = 12;
   public byte menuIndex = 0;
   public byte optionIndex = 0;
   private int textX = 40;
   private int textY = 60;
   public int blinkCounter = 0;
   private String[] textLines = new String[10];
   private int scrollHeight = 200;
   private int scrollLimit = this.scrollHeight;
   private byte scrollSpeed = 1;
   public String[] letters = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "!", "\"", ",", "?", ".", ":"};
   public String[] digits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
   private byte[] inputCode = new byte[3];
   private byte mode;
   /**
    * Vertical scroll position in pixels. Each text line is drawn at startY minus this value, plus
    * 20 per line.
    */
   private int scrollOffset = -20;
   private Image menuImage;
   private Image backgroundImage;
   private Image cursorImage;
   private Image loadImage1;
   private Image loadImage2;
   private Image endImage;
   private byte levelCursor = 0;
   /**
    * Number of levels returned by GameHelper.loadLevel when continue is chosen; levelCursor runs
    * from 0 to one less than this.
    */
   private byte levelCount = 0;

   /**
    * Loading errors are not rethrown: the exception text goes into MainCanvas.statusText and is
    * printed, so any image not yet loaded stays null.
    */
   public MenuScreen() {
      try {
         this.loadResources();
      } catch (Exception e) {
         MainCanvas.statusText = e.toString();
         System.out.println("Menu:" + e.toString());
      }

   }

   /**
    * Every image is read between openResource and closeResource, so this order must be kept. A
    * garbage collection is then requested after loading.
    */
   public void loadResources() {
      MusicPlayer.openResource("menu.MID");
      this.menuImage = MusicPlayer.loadImage("menu.png");
      this.backgroundImage = MusicPlayer.loadImage("back.png");
      this.cursorImage = MusicPlayer.loadImage("this.png");
      this.loadImage1 = MusicPlayer.loadImage("load1.png");
      this.loadImage2 = MusicPlayer.loadImage("load2.png");
      this.endImage = MusicPlayer.loadImage("end.png");
      MusicPlayer.closeResource();
      System.gc();
   }

   /**
    * Drops references so the images and text arrays can be collected. The drawing methods read
    * these images, so paint must not run after this call.
    */
   public void dispose() {
      this.textLines = null;
      this.inputCode = null;
      this.letters = null;
      this.digits = null;
      this.menuImage = null;
      this.backgroundImage = null;
      this.loadImage1 = null;
      this.loadImage2 = null;
      this.endImage = null;
      System.gc();
   }

   /**
    * Key codes 2 and 8 move a cursor back and forward, 5, 10 and 12 confirm, and 11 goes back,
    * with the effect depending on menuState.
    */
   public void handleKey(int key) {
       switch (menuState) {
           case 3:
               // The six items wrap: moving back from index 0 lands on 5 (exit), and moving
               // forward from 5 returns to 0.
               if (key == 2) {
                   if (menuIndex > 0) {
                       menuIndex--;
                   } else {
                       menuIndex = 5;
                   }
               } else if (key == 8) {
                   if (menuIndex == 5) {
                       menuIndex = 0;
                   } else {
                       menuIndex++;
                   }
               }
               // Confirm keys are never 2 or 8, so the index used here is the one already on
               // screen.
               if (key == 5 || key == 12 || key == 10) {
                   switch (menuIndex) {
                       case 0:
                           menuState = 16;
                           return;
                       case 1:
                           // Loading saved progress sets how many level rows the level-select
                           // screen shows and how far its cursor can move.
                           levelCount = GameHelper.loadLevel();
                           menuState = 15;
                           return;
                       case 2:
                           GameHelper.loadMusicSetting();
                           menuState = 18;
                           return;
                       case 3:
                           menuState = 9;
                           return;
                       case 4:
                           menuState = 10;
                           return;
                       case 5:
                           // Clears the main loop flag before asking the midlet to exit.
                           MainCanvas.running = false;
                           MIDAct.exitApp();
                           return;
                   }
               }
               return;
           case GameHelper.STATE_ENDING:
               // Leaving the ending resets endingFlag to 0, restarts the music by stopping and
               // then playing it, saves the setting and returns to the menu.
               if (key == 11) {
                   GameHelper.endingFlag = 0;
                   GameHelper.stopMusic();
                   GameHelper.playMusic();
                   GameHelper.saveMusicSetting();
                   menuState = 3;
               }
               return;
           case 9:
               if (key == 11) {
                   menuState = 3;
               }
               return;
           case 10:
               if (key == 11) {
                   menuState = 3;
               }
               return;
           case 12:
               // Any nonzero key code leaves the splash; 0 is ignored.
               if (key != 0) {
                   menuState = 3;
               }
               return;
           case 15:
               if (key == 2) {
                   // The byte cursor goes below 0 and is then wrapped. With levelCount 4, going
                   // back from 0 gives 3, and going forward from 3 gives 0.
                   levelCursor--;
                   if (levelCursor < 0) {
                       levelCursor = (byte)(levelCount - 1);
                   }
               } else if (key == 8) {
                   levelCursor++;
                   if (levelCursor > levelCount - 1) {
                       levelCursor = 0;
                   }
               } else if (key == 5 || key == 10 || key == 12) {
                   // Levels are numbered from 1, so cursor 0 requests level 1. Setting gameState
                   // to 4 with loading true hands control to MainCanvas while menuState stays 15.
                   MainCanvas.pendingLevel = (byte)(levelCursor + 1);
                   MainCanvas.gameState = 4;
                   MainCanvas.loading = true;
                   return;
               } else if (key == 11) {
                   menuState = 3;
               }
               return;
           case 16:
               if (key != 5 && key != 10 && key != 12) {
                   if (key == 11) {
                       menuState = 3;
                   }
               } else {
                   // Confirm on the intro uses the same MainCanvas fields as level select but does
                   // not set pendingLevel.
                   MainCanvas.gameState = 4;
                   MainCanvas.loading = true;
               }
               return;
           case 18:
               // Confirm only toggles the setting in memory, between on with volume 30 and off
               // with volume 0. It is saved and applied only when leaving with key 11.
               if (key != 5 && key != 10 && key != 12) {
                   if (key == 11) {
                       GameHelper.saveMusicSetting();
                       GameHelper.applyVolume();
                       menuState = 3;
                   }
               } else if (!GameHelper.musicEnabled) {
                   GameHelper.musicEnabled = true;
                   GameHelper.musicVolume = 30;
               } else {
                   GameHelper.musicEnabled = false;
                   GameHelper.musicVolume = 0;
               }
           default:
       }
   }
   /**
    * Draws the screen for the current menuState; state 17 and any unlisted state draw nothing.
    */
   public void paint(Graphics graphics) {
      switch(menuState) {
      case 3:
         this.paintMenu(graphics);
         return;
      case GameHelper.STATE_ENDING:
         this.paintEnding(graphics);
         return;
      case 9:
         this.paintHelp(graphics);
         return;
      case 10:
         this.paintAbout(graphics);
         return;
      case 12:
         this.paintSplash(graphics);
         return;
      case 15:
         this.paintLevelSelect(graphics);
         return;
      case 16:
         this.paintIntro(graphics);
         return;
      case 17:
      default:
         return;
      case 18:
         this.paintOptions(graphics);
      }
   }

   /**
    * endingFlag 0 shows a titled scrolling message that wraps after an offset of 220. Flag 1 shows
    * the full-screen end image with a longer text that wraps at 280. Any other value draws only
    * the background and the back label.
    */
   public void paintEnding(Graphics graphics) {
      this.drawBackground(graphics);
      graphics.setFont(GameHelper.smallFont);
      String text = "";
      if(GameHelper.endingFlag == 0) {
         String endText = "魔鬼的使者夺取了保护世界的最后一把钥匙,整个世界陷入混乱之中，等待着末日的宣判~";
         GameHelper.drawShadowText(graphics, "结    束", 70, 18, 0);
         // The clip keeps scrolled lines inside the text panel; drawScrollingText restores the
         // full-screen clip when it finishes.
         graphics.setClip(13, 41, 176, 128);
         this.drawScrollingText(graphics, endText, (byte)12, 15, 180, 220, 0);
      } else if(GameHelper.endingFlag == 1) {
         graphics.drawImage(this.endImage, 0, 0, 0);
         text = "主角虽然逃脱了这次魔鬼迫害，但他的使命没有完结，还要继续守护着封印钥匙，直到找到有缘人的出现，到那时他的生命也将终结，灵魂将回归天堂之门，前往真正的极乐世界—伊甸园!";
         graphics.setClip(13, 41, 176, 128);
         this.drawScrollingText(graphics, text, (byte)12, 15, 180, 280, 1);
      }

      this.drawSoftKeys(graphics, (byte)1);
   }

   public void paintIntro(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      // The black fill clears the whole 176 by 208 screen, because no background image is drawn
      // here.
      graphics.fillRect(0, 0, 176, 208);
      graphics.setClip(0, 0, 176, 220);
      String text = "在宇宙天地尚未形成之前，黑暗笼罩着无边无际的空虚混沌，上帝那孕育着生命的灵运行其中，投入其中，施造化之工，展成就之初，使世界确立，使万物齐备。上帝用七天创造了天地方物，创世之初同时铸造了七把钥匙，分别藏在世界的各个角落，每一把都代表一种世界元素的起源。后来世界被生命力极强的人类所统治，世界慢慢变的繁荣起来，膜拜上帝的人越来越多，因此他的神力大大的加强。黑暗世界的主宰者撒旦一直非常嫉妒上帝的成就，于是他决定摧毁上帝亲手创造的这一切，削弱上帝的力量，于是派出恶魔们搜寻创世的七把钥匙，目地是要把这七把钥匙毁掉，到时整个世界又会变为虚无状态。";
      // switch the picture once the story has scrolled far enough
      if(this.scrollOffset < 245) {
         graphics.drawImage(this.loadImage1, 0, 33, 0);
      } else {
         graphics.drawImage(this.loadImage2, 0, 33, 0);
      }

      // Text appears only in the band from y 120 to 200, below the picture, even though
      // drawScrollingText itself draws lines from y 20 to 208.
      graphics.setClip(0, 120, 176, 80);
      // Thirteen characters per line. The offset wraps after 490, while the picture switches at
      // 245, about halfway through.
      this.drawScrollingText(graphics, text, (byte)13, 10, 200, 490, 1);
      this.drawSoftKeys(graphics, (byte)0);
   }

   /**
    * Static information page showing only a back label, which matches handleKey: state 10 reacts
    * only to key 11.
    */
   public void paintAbout(Graphics graphics) {
      graphics.setFont(GameHelper.smallFont);
      this.drawBackground(graphics);
      GameHelper.drawShadowText(graphics, "关    于", 68, 18, 0);
      graphics.setColor(255, 255, 255);
      GameHelper.drawShadowText(graphics, "游戏开发商：示例", 30, 60, 0);
      GameHelper.drawShadowText(graphics, "工作室", 50, 80, 0);
      GameHelper.drawShadowText(graphics, "客服电话：", 30, 100, 0);
      GameHelper.drawShadowText(graphics, "000-00000000", 50, 120, 0);
      GameHelper.drawShadowText(graphics, "客服邮箱：", 30, 140, 0);
      GameHelper.drawShadowText(graphics, "support@studio.example", 50, 160, 0);
      this.drawSoftKeys(graphics, (byte)1);
   }

   public void paintMenu(Graphics graphics) {
      try {
         // Resetting scrollOffset every menu frame makes each scrolling screen (intro, help, ending)
         // start from its first line when entered from the menu.
         this.scrollOffset = 0;
         this.drawBackground(graphics);
         // Items sit 25 pixels apart starting at y 37. The cursor images at x 35 and 130 are drawn
         // at 35 plus 25 per index, so index 2 puts them at y 85, beside the third item.
         GameHelper.drawShadowText(graphics, "开始游戏", 67, 37, 0);
         GameHelper.drawShadowText(graphics, "继续游戏", 67, 62, 0);
         GameHelper.drawShadowText(graphics, "游戏选项", 67, 87, 0);
         GameHelper.drawShadowText(graphics, "帮      助", 67, 112, 0);
         GameHelper.drawShadowText(graphics, "关      于", 67, 137, 0);
         GameHelper.drawShadowText(graphics, "退      出", 67, 162, 0);
         graphics.drawImage(this.cursorImage, 35, 35 + this.menuIndex * 25, 0);
         graphics.drawImage(this.cursorImage, 130, 35 + this.menuIndex * 25, 0);
      } catch (Exception e) {
         System.out.println("paintMenu:" + e.toString());
      }

   }

   /**
    * Shows on or off from GameHelper.musicEnabled, which handleKey toggles in state 18, so the
    * label changes on the next paint.
    */
   public void paintOptions(Graphics graphics) {
       this.drawBackground(graphics);
       GameHelper.drawShadowText(graphics, "游戏选项", 63, 18, 0);
       GameHelper.drawShadowText(graphics, "声音：", 55, 80, 0);
       if (GameHelper.musicEnabled) {
           GameHelper.drawShadowText(graphics, "开", 95, 80, 0);
       } else {
           GameHelper.drawShadowText(graphics, "关", 95, 80, 0);
       }

       this.drawSoftKeys(graphics, (byte)0);
   }

   public void paintLevelSelect(Graphics graphics) {
      this.drawBackground(graphics);
      GameHelper.drawShadowText(graphics, "选择关卡", 63, 18, 0);

      int level;
      // One row per level reported by loadLevel, 25 pixels apart starting at y 50; with levelCount
      // 0 no rows appear.
      for(level = 0; level < this.levelCount; ++level) {
         GameHelper.drawShadowText(graphics, "第  " + (level + 1) + "  关", 63, 50 + level * 25, 0);
      }

      // The cursor uses the same rule of 50 plus 25 per index, so cursor 2 sits at y 100, level
      // with the third row.
      graphics.drawImage(this.cursorImage, 35, 50 + this.levelCursor * 25, 0);
      graphics.drawImage(this.cursorImage, 120, 50 + this.levelCursor * 25, 0);
      this.drawSoftKeys(graphics, (byte)0);
   }

   public void paintSplash(Graphics graphics) {
      this.drawBackground(graphics);
      graphics.drawImage(this.menuImage, 18, 53, 0);
      // The counter advances once per paint, so the blink rate follows the frame rate.
      ++this.blinkCounter;
      // hint blinks: hidden every third frame
      if(this.blinkCounter % 3 != 0) {
         graphics.setColor(255, 255, 255);
         graphics.drawString("按任意键继续.....", 88, 150, Graphics.TOP | Graphics.HCENTER);
      }

   }

   public void paintHelp(Graphics graphics) {
      this.drawBackground(graphics);
      graphics.setFont(GameHelper.smallFont);
      GameHelper.drawShadowText(graphics, "帮    助", 68, 18, 0);
       String text = "左移动：数字键4。右移动：数字键6。爬梯子：数字键2，条件：靠近梯子。攀爬：数字键2，条件：靠近可攀爬物体和地形。封印：数字键5。开门：数字键7，条件：靠近关闭的门。关门：数字键7，条件：靠近打开的门或已经在门后状态。道具使用：数字键3，注明：扔出可以引诱怪物的灵魂。道具使用：数字键1，条件：把捡取的灵魂使用掉转换成能量，当处于十字架下方优先激活注入圣血。注入圣血：数字键1，条件：只有处地十字架下方才能注入，把自己的血值转化成能量值。圣血雾：数字键9，注明：血值大量减少消灭敌人，必杀技。解除锁定箱子状态或下梯子：数字键8。魔法书：生命增加一条。血瓶：加血增加50%。灵魂：吸引怪物或直接使用转化成自身能量。";

       graphics.setClip(13, 41, 176, 128);
       // Twelve characters per line starting at y 180. The long help text needs a wrap offset of
       // 650 before it restarts.
       this.drawScrollingText(graphics, text, (byte)12, 15, 180, 650, 0);
       this.drawSoftKeys(graphics, (byte)1);
   }

   // Draws text split into fixed-width lines, scrolling upward each frame and wrapping after maxScroll.
   private void drawScrollingText(Graphics graphics, String text, byte charsPerLine, int x, int startY, int maxScroll, int style) {
      graphics.setColor(255, 255, 255);
      // scrollOffset advances one pixel per paint call. Past maxScroll it jumps to -30, so the text
      // restarts 30 pixels below startY instead of popping in at it.
      ++this.scrollOffset;
      if(this.scrollOffset > maxScroll) {
         this.scrollOffset = -30;
      }

      // Each line holds charsPerLine characters, plus one final line for the remainder, which is
      // empty when the length divides exactly. For example, a 30-character text at 12 per line
      // gives lines of 12, 12 and 6 characters.
      for(int line = 0; line < text.length() / charsPerLine + 1; ++line) {
         if(startY - this.scrollOffset + line * 20 >= 20) {
            if(startY - this.scrollOffset + line * 20 > 208) {
               break;
            }

            graphics.setFont(GameHelper.smallFont);
            // The last line takes the substring up to the end of the text; every other line takes
            // a full slice of charsPerLine characters.
            if(line == text.length() / charsPerLine) {
               if(menuState == GameHelper.STATE_ENDING) {
                  GameHelper.drawShadowText(graphics, text.substring(line * charsPerLine, text.length()), x, startY - this.scrollOffset + line * 20, style);
               } else {
                  GameHelper.drawShadowText(graphics, text.substring(line * charsPerLine, text.length()), x, startY - this.scrollOffset + line * 20, style);
               }
            } else if(menuState == GameHelper.STATE_ENDING) {
               GameHelper.drawShadowText(graphics, text.substring(line * charsPerLine, charsPerLine * (line + 1)), x, startY - this.scrollOffset + line * 20, style);
            } else {
               GameHelper.drawShadowText(graphics, text.substring(line * charsPerLine, charsPerLine * (line + 1)), x, startY - this.scrollOffset + line * 20, style);
            }
         }
      }

      // Resets the clip to the full 176 by 208 screen so the caller's narrower clip does not cut
      // later drawing such as the soft key labels.
      graphics.setClip(0, 0, 176, 208);
   }

   private void drawBackground(Graphics graphics) {
      graphics.drawImage(this.backgroundImage, 0, 0, 0);
   }

   /**
    * Type 0 draws OK at the bottom left and back at the bottom right, type 1 only back, and type 2
    * only OK; other values draw no labels. The full-screen clip is set first so labels at y 193
    * show even after a caller clipped the text panel.
    */
   private void drawSoftKeys(Graphics graphics, byte type) {
      graphics.setClip(0, 0, 176, 208);
      switch(type) {
      case 0:
         GameHelper.drawShadowText(graphics, GameHelper.menuLabels[GameHelper.ITEM_OK], 5, 193, 0);
         GameHelper.drawShadowText(graphics, GameHelper.menuLabels[GameHelper.ITEM_BACK], 151, 193, 0);
         break;
      case 1:
         GameHelper.drawShadowText(graphics, GameHelper.menuLabels[GameHelper.ITEM_BACK], 151, 193, 0);
         break;
      case 2:
         GameHelper.drawShadowText(graphics, GameHelper.menuLabels[GameHelper.ITEM_OK], 5, 193, 0);
      }

   }
}
