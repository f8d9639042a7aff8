import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.core.lib.MapData;
import game.engine.core.lib.MusicPlayer;
import game.engine.core.lib.SoundPlayer;
import game.engine.core.lib.StaticLayer;

public class MainCanvas extends FullCanvas implements Runnable {

    private static long fpsTimer;
    private static long frameStart;
    /**
     * 55 ms per frame is about 18 frames per second.
     */
    private static long frameDelay = 55L;   // 55ms per frame

    public static boolean running = true;
    private static Thread gameThread;
    private static int frameCount;
    private static int fps;

    /**
     * State codes used here: 2 main menu, 4 playing, 5 pause menu, 8 blank, 11 help, 17 level
     * task.
     */
    public static byte gameState = 2;
    private static byte spareByte = 5;

    public static boolean loading = true;
    public static byte loadProgress = 0;
    public static byte progressMax = 10;

    public static NpcMover npcLayer;         // NPC layer
    public static NpcMover monsterLayer;     // Monster layer
    public static NpcMover hudLayer;         // HUD layer
    public static StaticLayer staticLayer;   // Static layer
    public static NpcMover overlayLayer;     // Overlay layer
    public static NpcMover foregroundLayer;  // Foreground layer
    public static MapData map;               // Map
    public static PlayScreen player;
    public static MenuScreen menu;

    // State variables for menu rendering
    public static byte textScroll;           // Text page offset
    public static byte menuCursor;           // Menu cursor position
    public static byte textLineCount;        // Number of text pages (7 lines of 10 chars each)
    public static byte spareByte2;
    public static byte spareByte3;

    // Screen dimensions and center
    public static int screenWidth;           // 176
    public static int screenHeight;          // 208
    public static int centerX;               // screenWidth/2
    public static int centerY;               // screenHeight/2

    public Image logoImage;                  // Main logo
    public Image bboxImage;                  // Bounding box
    public Image spareImage1;
    public Image spareImage2;
    public Image logo176Image;               // 176-wide full logo
    public int logoFrame;                    // Logo animation frame counter

    boolean logoShowing = true;              // True during logo animation
    public static boolean fromSave = false;  // Load from save flag

    public static byte spareByte4 = 0;
    public static String statusText = "";    // Debug status text

    public static byte pendingLevel = 0;     // Level to load next (0 = none)

    // Pause panel sliding animation state
    public static boolean panelClosing = false;  // true = slides toward y=177, false = slides toward y=28
    /**
     * Starts at 28, the closed position, and only drawPanel moves it.
     */
    private short panelY = 28;                   // Animated Y-position of the panel's bottom border
    public static byte nextState = 0;            // Pending state applied once the panel reaches y=28

    public MainCanvas() {
        screenWidth = 176;
        screenHeight = 208;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;

        try {
            // Load failures are only logged. drawLogo retries logo and bbox if they are null.
            logoImage = Image.createImage("/logo.png");
            bboxImage = Image.createImage("/bbox.png");
            logo176Image = Image.createImage("/Logo_176.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Paint method - renders current game state.
     */
    protected void paint(Graphics g) {
        // Any exception during paint is logged along with loading and state, the frame is skipped,
        // and the game thread keeps running.
        try {
            if (logoShowing) {
                drawLogo(g);
            } else if (loading) {
                drawLoading(g);
            } else {
                switch (gameState) {
                    case 2:  // Main menu
                        menu.paint(g);
                        break;
                    case 4:  // Game running
                        g.setColor(0, 255, 0);
                        drawGame(g);
                        g.setClip(0, 0, MapData.getWidth(), MapData.getHeight());
                        g.setColor(0, 255, 0);
                        break;
                    case 5:  // Menu pause
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, MapData.getWidth(), MapData.getHeight());
                        drawMenu(g);
                        break;
                    case 8:
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, MapData.getWidth(), MapData.getHeight());
                        break;
                    case 11: // Help screen
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, MapData.getWidth(), MapData.getHeight());
                        drawHelp(g);
                        break;
                    case 17: // Level task screen
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, MapData.getWidth(), MapData.getHeight());
                        drawEnding(g);
                        break;
                }
            }
        } catch (Exception ex) {
            System.out.println("paint:" + ex.toString() + ",load:" + loading + ",state:" + gameState);
        }
    }

    public void drawStatus(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0, 255, 0);
        g.drawString(statusText, 30, 50, 0);
    }

    /**
     * Start the game thread
     */
    public void startThread() {
        try {
            // Only one game thread is started; later calls do nothing while gameThread is set.
            if (gameThread == null) {
                gameThread = new Thread(this);
                running = true;
                gameThread.start();
            }
        } catch (Exception ex) {
            System.out.println("start:" + ex.toString());
        }
    }

    /**
     * Main game loop
     */
    public void run() {
        fpsTimer = System.currentTimeMillis();

        while (running) {
            frameStart = System.currentTimeMillis();

            // Both loaders run here on the game thread. running is cleared first and set back to
            // true only at the end of a successful loadGame or loadMenu. If the load throws, the
            // loader catches it, running stays false, and this loop ends after the current frame.
            if (!logoShowing && loading) {
                running = false;
                // The loader is chosen by gameState, so callers set gameState first (4 for a
                // level, anything else for the main menu) and then set loading. The initial
                // gameState of 2 makes the first load after the logo build the menu.
                if (gameState == 4) {
                    loadGame();
                } else {
                    loadMenu();
                }
            }

            repaint();
            // serviceRepaints waits for paint to finish, so the frame budget includes drawing.
            serviceRepaints();

            // ─── Frame rate control ───
            while (System.currentTimeMillis() - frameStart < frameDelay) {
                // Wait out the rest of the frame
                Thread.yield();
            }

            // ─── FPS counter ───
            if (System.currentTimeMillis() - fpsTimer >= 1000L) {
                // fps is the count for the last 1 s window, and the frame that closes the window
                // is not counted.
                fps = frameCount;
                frameCount = 0;
                fpsTimer = System.currentTimeMillis();
            } else {
                frameCount++;
            }
        }
    }

    /**
     * Draw loading screen with circle, two triangles and progress bar
     */
    public void drawLoading(Graphics g) {
        g.setClip(0, 0, 176, 220);
        int cx;
        int cy;
        int arcSize;
        int letterHeight;
        int letterWidth;

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 220);
        cx = 88;
        cy = 88;
        arcSize = 86;
        letterHeight = 127;

        letterWidth = 15;
        // Alternate red shade on each progress step
        if (loadProgress % 2 == 0) {
            g.setColor(165, 40, 40);   // Dark red
        } else {
            g.setColor(236, 76, 76);   // Bright red
        }

        // Circle border
        g.drawArc(2, 2, 172, 172, 0, 360);
        // Upward triangle
        g.drawLine(cx - 1, cy - arcSize, cx - arcSize + letterWidth, cy + letterHeight - arcSize);
        g.drawLine(cx - arcSize + letterWidth, cy + letterHeight - arcSize,
                   cx + arcSize - letterWidth, cy + letterHeight - arcSize);
        g.drawLine(cx + arcSize - letterWidth, cy + letterHeight - arcSize, cx - 1, cy - arcSize);
        // Downward triangle
        g.drawLine(cx - 1, cy + arcSize, cx - arcSize + letterWidth, cy - letterHeight + arcSize);
        g.drawLine(cx - arcSize + letterWidth, cy - letterHeight + arcSize,
                   cx + arcSize - letterWidth, cy - letterHeight + arcSize);
        g.drawLine(cx + arcSize - letterWidth, cy - letterHeight + arcSize, cx - 1, cy + arcSize);
        g.setColor(202, 2, 53);  // Red progress bar
        // The bar grows 10 px per progress unit, so loadMenu's 17 units give 170 px of the 176 px
        // screen.
        g.fillRect(0, 195, loadProgress * 10, 2);
    }

    /**
     * Handle key press.
     */
    public void keyPressed(int keyCode) {
        // Unmapped keys and KEY_NUM0 both yield 0, so handlers cannot tell them apart. Codes
        // -1..-7 are the FullCanvas arrow, select and soft keys.
        int mappedKey = 0;  // KEY_NUM0 and unknown keys stay 0

        if (loading) {
            return;
        }

        // Map device keys to game commands:
        // digit keys map to their digit, arrow keys to 2/8/4/6, soft keys to 10-12
        if (keyCode == -1 || keyCode == KEY_NUM2) {
            mappedKey = 2;  // Up
        } else if (keyCode == -2 || keyCode == KEY_NUM8) {
            mappedKey = 8;  // Down
        } else if (keyCode == -3 || keyCode == KEY_NUM4) {
            mappedKey = 4;  // Left
        } else if (keyCode == -4 || keyCode == KEY_NUM6) {
            mappedKey = 6;  // Right
        } else if (keyCode == KEY_NUM7) {
            mappedKey = 7;
        } else if (keyCode == KEY_NUM9) {
            mappedKey = 9;
        } else if (keyCode == KEY_NUM5) {
            mappedKey = 5;
        } else if (keyCode == KEY_NUM1) {
            mappedKey = 1;
        } else if (keyCode == KEY_NUM3) {
            mappedKey = 3;
        } else if (keyCode == -6) {
            mappedKey = 10; // Left soft key
        } else if (keyCode == -5) {
            mappedKey = 12; // Select key
        } else if (keyCode == -7) {
            mappedKey = 11; // Right soft key
        } else if (keyCode == KEY_NUM0) {
            mappedKey = 0;
        }

        switch (gameState) {
            case 2:  // Main menu
                menu.handleKey(mappedKey);
                break;
            case 4:  // Game running
                player.setCommand(mappedKey);
                break;
            case 5:  // Menu pause screen
                // Keys are dropped until the panel is at rest: at y=28 while heading up, or at
                // y=177 while heading down. This means a second selection cannot replace nextState
                // mid-slide.
                if (!panelClosing && panelY > 28) {
                    break;  // Ignore input while the panel is sliding
                }
                if (panelClosing && panelY < 177) {
                    break;  // Ignore input while the panel is sliding
                }
                if (mappedKey == 2) {  // Up
                    // There are five items, and the cursor wraps within 0..4.
                    if (menuCursor > 0) {
                        menuCursor--;
                    } else {
                        menuCursor = 4;  // Wrap
                    }
                } else if (mappedKey == 8) {  // Down
                    if (menuCursor < 4) {
                        menuCursor++;
                    } else {
                        menuCursor = 0;  // Wrap
                    }
                } else if (mappedKey == 5 || mappedKey == 10 || mappedKey == 12) {
                    // Select (5, left soft key or select key)
                    if (menuCursor == 0) {         // "本关任务" (Level task) → Task screen
                        panelClosing = false;
                        nextState = 17;
                    } else if (menuCursor == 1) {  // "声音：开/关" (Sound toggle)
                        // Toggles at once, without moving the panel.
                        if (!GameHelper.musicEnabled) {
                            GameHelper.musicEnabled = true;
                        } else {
                            GameHelper.musicEnabled = false;
                        }
                    } else if (menuCursor == 2) {  // "游戏帮助" (Help) → Help screen
                        panelClosing = false;
                        nextState = 11;
                    } else if (menuCursor == 3) {  // "读取游戏" (Load game)
                        // Setting loading with gameState 4 makes the run loop call loadGame on its
                        // next frame. Because fromSave is set, that load reads the save.
                        player.tutorialMode = false;
                        loading = true;
                        fromSave = true;
                        gameState = 4;
                    } else if (menuCursor == 4) {  // "退出游戏" (Quit)
                        // Cleared as for 读取游戏: loadGame reads it before it sets it anew, and
                        // gives level 1 its tiles only when it is false.
                        player.tutorialMode = false;
                        gameState = 2;
                        // Set on the class because menu is null while playing. loadMenu builds the
                        // new MenuScreen once the run loop sees loading.
                        MenuScreen.menuState = 3;
                        loading = true;
                    }
                } else if (mappedKey == 11) {  // Right soft key → Resume game
                    panelClosing = false;
                    GameHelper.saveMusicSetting();
                    if (GameHelper.musicEnabled) {
                        // Undoes the mute applied in hideNotify, and only when music is enabled.
                        GameHelper.musicVolume = 30;
                        GameHelper.applyVolume();
                    }
                    nextState = 4;
                }
                break;
            case 11: // Help screen
                if (!panelClosing && panelY > 28) {
                    break;  // Ignore input while the panel is sliding
                }
                if (panelClosing && panelY < 177) {
                    break;  // Ignore input while the panel is sliding
                }
                if (mappedKey == 6) {        // Right - next page
                    // Keeps textScroll within 0..textLineCount-1.
                    if (textScroll < textLineCount - 1) {
                        textScroll++;
                    }
                } else if (mappedKey == 4) { // Left - previous page
                    if (textScroll > 0) {
                        textScroll--;
                    }
                } else if (mappedKey == 11) { // Right soft key - back to pause menu
                    panelClosing = false;
                    nextState = 5;
                }
                break;
            case 17: // Level task screen
                if (!panelClosing && panelY > 28) {
                    break;  // Ignore input while the panel is sliding
                }
                if (panelClosing && panelY < 177) {
                    break;  // Ignore input while the panel is sliding
                }
                if (mappedKey == 6) {        // Right - next page
                    if (textScroll < textLineCount - 1) {
                        textScroll++;
                    }
                } else if (mappedKey == 4) { // Left - previous page
                    if (textScroll > 0) {
                        textScroll--;
                    }
                } else if (mappedKey == 11) { // Right soft key - back to pause menu
                    panelClosing = false;
                    nextState = 5;
                }
                break;
        }
    }

    /**
     * Handle key release
     */
    protected void keyReleased(int keyCode) {
        byte eventType = 0;

        if (loading) {
            return;
        }
        if (gameState != 4) {
            return;
        }

        // Map released keys to release commands
        switch (keyCode) {
            // Codes 50-56 are the characters '2', '4', '5', '6' and '8', equal to the KEY_NUM
            // constants. Release commands use 13-18, apart from the 0-12 press commands.
            case -3:  // Left
            case 52:
                eventType = 14;
                break;
            case -4:  // Right
            case 54:
                eventType = 16;
                break;
            case -1:  // Up
            case 50:
                eventType = 13;
                break;
            case -2:  // Down
            case 56:
                eventType = 18;
                break;
            case 53:  // 5
            case -5:  // Select key
                eventType = 15;
                break;
        }
        if (eventType != 0) {
            player.setCommand(eventType);
        }
    }

    /**
     * Advance loading progress
     */
    public void advanceProgress(int amount) {
        // loadProgress is a byte, so the sum is narrowed back to byte. repaint only queues a paint
        // request.
        loadProgress += amount;
        repaint();
    }

    /**
     * Draw game frame. Called from paint() when gameState==4.
     * Draws: map, layers, player, monsters, HUD.
     */
    private void drawGame(Graphics g) {
        int monsterIndex;

        // Reset map render state
        map.reset();
        map.draw(g);

        // Draw layers in order
        npcLayer.draw(g);          // Draw NPC layer first
        foregroundLayer.draw(g);   // Then foreground layer

        // Reset clip
        g.setClip(0, 0, 176, 220);

        // Update player (index 0)
        player.prepare(0);
        player.onStateChange(0);
        player.animate(0);

        // HUD modes 1 and 2 draw beneath the player and monsters. Modes above 2 draw after the
        // overlay, on top. Mode 0 draws nothing.
        if (hudLayer.getMode(0) != 0 && hudLayer.getMode(0) < 3) {
            hudLayer.draw(g);
        }

        // Draw player (visible if not blinking)
        if (player.hurtTimer % 2 == 0) {
            player.drawEntity(g, 0);
        }

        // Reset state for monsters
        player.targetIndex = -1;
        player.platformIndex = -1;

        // Iterate visible monster range and update/draw monsters
        if (player.tutorialMode || player.subStage == 2) {
            monsterLayer.draw(g);
        } else {
            for (monsterIndex = player.startIndex; monsterIndex <= player.endIndex; monsterIndex++) {
                if (!monsterLayer.isDead(monsterIndex)) {
                    monsterLayer.prepare(monsterIndex);
                    monsterLayer.moveNpc(monsterIndex);
                    monsterLayer.animate(monsterIndex);
                    // Draw monster every other tick
                    if (monsterLayer.isActive(monsterIndex) && monsterLayer.getIdleTicks(monsterIndex) % 2 == 0) {
                        monsterLayer.drawEntity(g, monsterIndex);
                    }
                }
            }
        }
        overlayLayer.draw(g);      // Draw overlay layer

        // Draw HUD on top of overlays
        if (hudLayer.getMode(0) != 0 && hudLayer.getMode(0) > 2) {
            hudLayer.draw(g);
        }

        player.npcIndex = -1;
        player.drawHud(g);  // Player HUD
    }

    /**
     * Load game level. Reads level number from save file or pendingLevel.
     * Loads resources, map, objects, and creates PlayScreen.
     */
    private void loadGame() {
        int life = 0, hp = 0, mp = 0;
        byte effectType;
        int totalN;
        String saveString = "";

        try {
            loadProgress = 0;
            repaint();

            // Stop current music
            GameHelper.stopMusic();

            // Release menu resources if in menu
            if (menu != null) {
                // Coming from the main menu drops the menu and resets level, endingFlag and
                // bestScore. A new game therefore starts at level 1 unless fromSave or
                // pendingLevel overrides it below. menu stays null during play.
                menu.dispose();
                menu = null;
                GameHelper.level = 1;
                GameHelper.endingFlag = 0;
                GameHelper.bestScore = 0;
                System.gc();
            }

            advanceProgress(1);

            life = 0;
            hp = 0;
            mp = 0;

            saveString = "";

            // player is non-null when moving between levels. Layers and map are released here, but
            // the PlayScreen is kept and reused below. Progress is saved here only when not
            // loading a save.
            if (player != null) {
                GameHelper.stopMusic();
                SoundPlayer.setActive(true);
                monsterLayer.release();
                npcLayer.release();
                staticLayer.release();
                foregroundLayer.release();
                overlayLayer.release();
                hudLayer.release();
                map.release();
                monsterLayer = null;
                npcLayer = null;
                staticLayer = null;
                foregroundLayer = null;
                overlayLayer = null;
                map = null;
                hudLayer = null;
                if (!fromSave) {
                    GameHelper.saveProgress();
                }
                System.gc();
            }

            // Load from save file if fromSave flag is set
            if (fromSave) {
              // Save string layout in decimal: char 0 is the level, char 1 the lives, chars 2-4
              // HP, chars 5-7 MP, and the rest bestScore. For example, "31080045250" gives level
              // 3, 1 life, HP 80, MP 45 and score 250. A string shorter than 8 characters, or one
              // with non-digits, throws here and the whole load ends in the catch below.
              saveString = GameHelper.loadSaveString();

                System.out.println("level:" + saveString.substring(0, 1));
                GameHelper.level = (byte)(Integer.parseInt(saveString.substring(0, 1)));
                System.out.println("life:" + saveString.substring(1, 2));
                life = Integer.parseInt(saveString.substring(1, 2));
                System.out.println("php:" + saveString.substring(2, 5));

                //  转换HP
                hp = Integer.parseInt(saveString.substring(2, 5));
                System.out.println("pmp:" + saveString.substring(5, 8));
                //  转换MP
                mp = Integer.parseInt(saveString.substring(5, 8));
                System.out.println("numeric:" + saveString.substring(8, saveString.length()));
                GameHelper.bestScore = Integer.parseInt(saveString.substring(8, saveString.length()));
            }
            // Override level if pendingLevel is set
            if (pendingLevel != 0) {
                GameHelper.level = pendingLevel;
            }

            // Save current level and play level sound
            GameHelper.saveLevel();
            advanceProgress(1);
            // Levels 2 and 3 share sound 12.
            switch (GameHelper.level) {
                case 1:
                    SoundPlayer.playSound(11);
                    break;
                case 2:
                    SoundPlayer.playSound(12);
                    break;
                case 3:
                    SoundPlayer.playSound(12);
                    break;
                case 4:
                    SoundPlayer.playSound(14);
                    break;
            }

            advanceProgress(1);
            // Slot 0 ("man") is loaded only on the first level entry, when no PlayScreen exists
            // yet.
            if (player == null) {
                MusicPlayer.openResource("man.MID");
                MusicPlayer.loadEffect("fengyin.exp");
                SoundPlayer.playFile("man", 0);
                MusicPlayer.closeResource();
            }

            advanceProgress(1);

            // Load level-specific resources
            switch (GameHelper.level) {
                case 1:
                    loadSound("jan", 1);
                    advanceProgress(1);
                    loadSound("guizi", 2);
                    advanceProgress(1);
                    loadSound("door", 3);
                    advanceProgress(1);
                    loadSound("yin", 4);
                    advanceProgress(1);
                    loadSound("1", 5);
                    advanceProgress(1);
                    loadSound("2", 6);
                    advanceProgress(1);
                    loadSound("3", 7);
                    advanceProgress(1);
                    loadSound("4", 8);
                    advanceProgress(1);
                    loadSound("daoju", 9);
                    advanceProgress(1);
                    loadSound("lightdoor", 10);
                    advanceProgress(1);
                    break;
                case 2:
                  System.out.println("2");
                  loadSound("jan", 1);
                  advanceProgress(1);
                  loadSound("guizi", 2);
                  advanceProgress(1);
                  loadSound("door", 3);
                  advanceProgress(1);
                  loadSound("yin", 4);
                  advanceProgress(1);
                  loadSound("1", 5);
                  advanceProgress(1);
                  loadSound("2", 6);
                  advanceProgress(1);
                  loadSound("3", 7);
                  advanceProgress(1);
                  loadSound("4", 8);
                  advanceProgress(1);
                  loadSound("daoju", 9);
                  advanceProgress(1);
                  loadSound("lightdoor", 10);
                  advanceProgress(1);
                  loadSound("5", 11);
                  advanceProgress(1);
                  break;
                case 3:
                  loadSound("jan", 1);
                  advanceProgress(1);
                  loadSound("l3", 2);
                  advanceProgress(1);
                  loadSound("door", 3);
                  advanceProgress(1);
                  loadSound("yin", 4);
                  advanceProgress(1);
                  loadSound("1", 5);
                  advanceProgress(1);
                  loadSound("2", 6);
                  advanceProgress(1);
                  loadSound("3", 7);
                  advanceProgress(1);
                  loadSound("4", 8);
                  advanceProgress(1);
                  loadSound("daoju", 9);
                  advanceProgress(1);
                  loadSound("lightdoor", 10);
                  advanceProgress(1);
                  loadSound("5", 11);
                  advanceProgress(1);
                  break;
                case 4:
                  loadSound("jan", 1);
                  advanceProgress(1);
                  loadSound("l4", 2);
                  advanceProgress(1);
                  loadSound("door", 3);
                  advanceProgress(1);
                  loadSound("yin", 4);
                  advanceProgress(1);
                  loadSound("1", 5);
                  advanceProgress(1);
                  loadSound("2", 6);
                  advanceProgress(1);
                  loadSound("3", 7);
                  advanceProgress(1);
                  loadSound("4", 8);
                  advanceProgress(1);
                  loadSound("daoju", 9);
                  advanceProgress(1);
                  loadSound("lightdoor", 10);
                  advanceProgress(1);
                  loadSound("5", 11);
                  loadSound("6", 12);
                  loadSound("light", 13);
                  break;
            }

            statusText = "npcend";

            // Release old map if exists
            if (map != null) {
                map.release();
                map = null;
                System.gc();
            }

            advanceProgress(1);
            loadProgress += 2;

            // Create layers
            npcLayer = new NpcMover(true);
            staticLayer = new StaticLayer(false);
            monsterLayer = new NpcMover(true);
            hudLayer = new NpcMover(true);
          hudLayer.setPriority(5);
            foregroundLayer = new NpcMover(true);
          foregroundLayer.setPriority(5);
            overlayLayer = new NpcMover(true);
          overlayLayer.setPriority(5);
            map = new MapData(176, 208, 16);                 // Create map

            advanceProgress(1);
            // Load level resources and map data
            if (!fromSave && pendingLevel == 0 && GameHelper.level == 1) {
                // Level 1: tutorial map
                MusicPlayer.openResource("jiaoxue.MID");
                advanceProgress(1);
                map.loadMap("jiaoxue.map");
                statusText = "loadmap";
                advanceProgress(1);
            } else {
                // Standard levels: load resources and map from level-specific files
              MusicPlayer.openResource("level" + GameHelper.level + ".MID");
                advanceProgress(1);
                if (GameHelper.level == 1) {
                    // Level 1 special path
                    map.loadMapData("level" + GameHelper.level + ".map");
                } else {
                    // Standard map loading
                    map.loadMap("level" + GameHelper.level + ".map");
                    statusText = "loadmap";
                    advanceProgress(1);
                }
            }

            // Load objects (NPCs, monsters, static objects)
            map.loadObjects("npc.obl", npcLayer, monsterLayer, staticLayer);
            advanceProgress(1);
            MusicPlayer.closeResource();

            // Load tutorial background if applicable
            if (GameHelper.level == 1 && !player.tutorialMode) {
                MusicPlayer.openResource("jiaoxue.MID");
                map.loadBackground("level1.png");
                MusicPlayer.closeResource();
            }
            loadProgress += 4;

            // Create or reuse PlayScreen
            if (player == null) {
                player = new PlayScreen(true);
            }

            // Setup tutorial mode if applicable
            if (!fromSave && pendingLevel == 0 && GameHelper.level == 1 && player.subStage == 0) {
                // First time at level 1: enable tutorial mode
                player.tutorialMode = true;
            } else {
                // Not tutorial mode
                player.tutorialMode = false;
            }

            System.out.println("tLevel:" + player.tutorialMode + ",small:" + player.subStage);
            player.loadLevel();

            // Restore save state if loading from save file
            if (fromSave) {
                // Applied after loadLevel so the saved values replace what loadLevel set. The byte
                // casts keep values in -128..127, so a saved 200 becomes -56.
                player.retries = (byte)life;
                player.health = (byte)hp;
                player.energy = (byte)mp;
            }

            advanceProgress(1);

            // Determine visible monster range
            if (!player.tutorialMode) {
                // startIndex ends as the last monster whose x is left of levelStart. endIndex ends
                // as the first monster past levelEnd, or the last monster if none is. For
                // example, x = 10, 50, 120, 300 with bounds 40..200 gives 0..3. If no monster is
                // left of levelStart, startIndex keeps its previous value, and an empty layer
                // leaves both unchanged.
                totalN = 0;
                while (totalN < monsterLayer.getCount()) {
                    if (monsterLayer.getX(totalN) < player.levelStart) {
                        player.startIndex = totalN;
                    }
                    if ((monsterLayer.getX(totalN) > player.levelEnd) || (totalN == monsterLayer.getCount() - 1)) {
                        player.endIndex = totalN;
                        break;
                    }
                    totalN++;
                }
            }

            System.out.println("beingIndex:" + player.startIndex + ",endIndex:" + player.endIndex);

            // Add five HUD effects
            effectType = 0;
            // Five effects of type 601 at y=60, with x = 30, 55, 80, 105 and 130.
            while (effectType < 5) {
                hudLayer.spawn(30 + effectType * 25, 60, (short)601, (byte)0, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
                effectType++;
            }

            GameHelper.loadMusicSetting();
            GameHelper.playMusic();
            GameHelper.saveMusicSetting();

            // Clear pending level after use
            pendingLevel = 0;

            // Clearing loading lets paint and key handling leave the loading screen. fromSave is
            // reset so the next level change does not reread the save.
            loading = false;
            fromSave = false;
            running = true;
            System.gc();
        } catch (Exception ex) {
            System.out.println("loadGame:" + ex.toString());
        }
    }

    /**
     * Load one sound from its resource file into the given slot.
     */
    private void loadSound(String name, int slot) {
        MusicPlayer.openResource(name + ".MID");
        SoundPlayer.playFile(name, slot);
        MusicPlayer.closeResource();
    }

    /**
     * Update level state based on player level type.
     * Reloads level data for level types 2 and 3.
     */
    public static void updateLevelState() {
        int idx;

        // Special handling for levels 3+
        if (GameHelper.level >= 3) {
            player.loadLevel();

            // Find visible monster range
            for (idx = 0; idx < monsterLayer.getCount(); idx++) {
                if (monsterLayer.getX(idx) < player.levelStart) {
                    player.startIndex = idx;
                }
                if ((monsterLayer.getX(idx) > player.levelEnd) || (idx == monsterLayer.getCount() - 1)) {
                    player.endIndex = idx;
                    return;
                }
            }
            return;
        }

        // Handle subStage 2 and 3
        if (player.subStage == 2 || player.subStage == 3) {
            GameHelper.stopMusic();

            // Clear old level data
            if (map != null) {
                monsterLayer.release();
                npcLayer.release();
                staticLayer.release();
                foregroundLayer.release();
                overlayLayer.release();
                map.release();
                hudLayer.release();
                monsterLayer = null;
                npcLayer = null;
                staticLayer = null;
                foregroundLayer = null;
                overlayLayer = null;
                map = null;
                hudLayer = null;
            }

            // Create fresh layers
            npcLayer = new NpcMover(true);
            staticLayer = new StaticLayer(false);
            monsterLayer = new NpcMover(true);
            hudLayer = new NpcMover(true);
          hudLayer.setPriority(5);
            foregroundLayer = new NpcMover(true);
          foregroundLayer.setPriority(5);
            overlayLayer = new NpcMover(true);
          overlayLayer.setPriority(5);
            map = new MapData(176, 208, 16);

            if (player.subStage == 2) {
                // Type 2: "-1" variant of the level map
              MusicPlayer.openResource("level" + GameHelper.level + "-1" + ".MID");
                map.loadMapData("level" + GameHelper.level + "-1" + ".map");
                statusText = "loadmap";
                map.loadObjects("npc.obl", npcLayer, monsterLayer, staticLayer);
                MusicPlayer.closeResource();

                if (GameHelper.level == 1) {
                  MusicPlayer.openResource("jiaoxue.MID");
                  map.loadBackground("level1.png");
                    MusicPlayer.closeResource();
                } else {
                  MusicPlayer.openResource("level2.MID");
                  map.loadBackground("level2.png");
                    MusicPlayer.closeResource();
                }
            } else if (player.subStage == 3) {
                // Type 3: Level variant
                if (GameHelper.level == 2) {
                  MusicPlayer.openResource("level" + GameHelper.level + ".MID");
                    map.loadMap("level" + GameHelper.level + ".map");
                    statusText = "loadmap";
                    map.loadObjects("npc.obl", npcLayer, monsterLayer, staticLayer);
                    MusicPlayer.closeResource();
                } else {
                  MusicPlayer.openResource("level" + GameHelper.level + ".MID");
                    map.loadMapData("level" + GameHelper.level + ".map");
                    statusText = "loadmap";
                    map.loadObjects("npc.obl", npcLayer, monsterLayer, staticLayer);
                    MusicPlayer.closeResource();
                  MusicPlayer.openResource("jiaoxue.MID");
                    map.loadBackground("level1.png");
                    MusicPlayer.closeResource();
                }
            }

            GameHelper.playMusic();
        }

        // Find visible monster range
        player.loadLevel();
        if (player.subStage != 2) {
            // Scan monster positions
            for (idx = 0; idx < monsterLayer.getCount(); idx++) {
                if (monsterLayer.getX(idx) < player.levelStart) {
                    player.startIndex = idx;
                }
                if ((monsterLayer.getX(idx) > player.levelEnd) || (idx == monsterLayer.getCount() - 1)) {
                    player.endIndex = idx;
                    break;
                }
            }
        } else {
            // subStage 2: whole monster range
            player.startIndex = 0;
            player.endIndex = monsterLayer.getCount();
        }

        // Add five HUD effects for level types 2 and 3
        if (player.subStage == 2 || player.subStage == 3) {
            idx = 0;
            while (idx < 5) {
                hudLayer.spawn(30 + idx * 25, 60, (short)601, (byte)0, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
                idx++;
            }
        }
    }

    /**
     * Release a layer if present.
     */
    private static void clearLayer(NpcMover layer) {
        if (layer != null) {
            layer.release();
            layer = null;
        }
    }

    /**
     * Setup menu screen. Called when returning to main menu.
     * Releases playing resources and creates MenuScreen.
     */
    private void loadMenu() {
        try {
            loadProgress = 0;
            repaint();

            // Stop music
            GameHelper.stopMusic();

            // Release playing resources
            if (player != null) {
                // player is set to null below, so the next loadGame treats the level as a first
                // entry and creates a new PlayScreen.
                SoundPlayer.setActive(false);
                monsterLayer.release();
                player.releaseImages();
                advanceProgress(3);
                player.release();
                map.release();
                advanceProgress(3);
                npcLayer.release();
                staticLayer.release();
                foregroundLayer.release();
                overlayLayer.release();
                hudLayer.release();
                player = null;
                advanceProgress(3);
                monsterLayer = null;
                map = null;
                npcLayer = null;
                staticLayer = null;
                foregroundLayer = null;
                overlayLayer = null;
                hudLayer = null;
                System.gc();
            }

            advanceProgress(3);

            // Create menu
            menu = new MenuScreen();
            advanceProgress(5);

            GameHelper.loadMusicSetting();
            GameHelper.playMusic();
            GameHelper.saveMusicSetting();
            loading = false;
            running = true;
            // gameState becomes 2 only after the menu exists, since paint calls menu.render in
            // that state.
            gameState = 2;
            System.gc();
        } catch (Exception ex) {
            System.out.println("loadMenu:" + ex.toString());
        }
    }

    /**
     * Called when canvas is hidden (phone call, multitasking, etc.).
     * Mutes and pauses the game.
     */
    protected void hideNotify() {
        if (gameState == 4) {
            GameHelper.musicVolume = 0;
            GameHelper.applyVolume();
            gameState = 5;
            // Mutes and enters the pause menu only while playing. panelClosing true slides the
            // pause panel toward y=177.
            panelClosing = true;
        }
    }

    /**
     * Called when canvas is shown again; nothing to do.
     */
    protected void showNotify() {
    }

    /**
     * Draw pause panel with sliding animation.
     * @param g Graphics context
     */
    private void drawPanel(Graphics g) {
        int k;

        // Clear background
        g.setClip(0, 0, 176, 220);
        g.setColor(42, 32, 8);
        g.fillRect(0, 0, 176, 220);

        // Tile back image horizontally
        k = 0;
        // Integer division draws only whole tiles, so any leftover strip on the right keeps the
        // background color.
        while (k < 176 / player.imgPauseBack.getWidth()) {
            g.drawImage(player.imgPauseBack, k * player.imgPauseBack.getWidth(), 0, 0);
            k++;
        }

        // Draw top border (static)
        g.drawImage(player.imgPauseUp, 6, 11, 0);

        // Animate panel sliding
        if (!panelClosing && panelY > 28) {
            // Slide bottom border up to y=28
            if (panelY - 28 > 8) {
                panelY -= 8;
            } else {
                panelY = 28;
                // Border reached y=28, execute pending state transition
                if (nextState != 0) {
                    gameState = nextState;
                    // Slide panel out again unless returning to game or main menu
                    if (gameState != 4 && gameState != 2) {
                        panelClosing = true;
                    }
                    nextState = 0;
                }
            }
        } else if (panelClosing && panelY < 177) {
            // Slide bottom border down to y=177
            if (177 - panelY > 8) {
                panelY += 8;
            } else {
                panelY = 177;
            }
        }

        // Draw bottom border at animated position
        g.drawImage(player.imgPauseDown, 8, panelY, 0);

        // Draw center panel clipped to current height
        g.setClip(0, 27, 176, panelY - 26);
        g.drawImage(player.imgPause, 14, 26, 0);
    }

    /**
     * Draw menu pause panel.
     */
    private void drawMenu(Graphics g) {
        // Reset on every paint of the pause menu, so help and task text always open on their first
        // page.
        textScroll = 0;
        drawPanel(g);

        // Draw menu options
        g.setFont(GameHelper.smallFont);
        g.setColor(0, 0, 0);
        g.drawString("本 关 任 务", 60, 57, 0);
        g.drawString("声 音：", 60, 77, 0);
        if (GameHelper.musicEnabled) {
            g.drawString("开", 110, 77, 0);
        } else {
            g.drawString("关", 110, 77, 0);
        }
        g.drawString("游 戏 帮 助", 60, 97, 0);
        g.drawString("读 取 游 戏", 60, 117, 0);
        g.drawString("退 出 游 戏", 60, 137, 0);

        // Draw cursor
        g.drawImage(player.imgPauseThis, 30, menuCursor * 20 + 54, 0);
        g.drawImage(player.imgPauseThis, 127, menuCursor * 20 + 54, 0);

        // Draw selection indicator
        g.setColor(0, 0, 0);
        g.drawLine(30, menuCursor * 20 + 54, 127, menuCursor * 20 + 54);
        g.drawLine(30, menuCursor * 20 + 54 + 18, 127, menuCursor * 20 + 54 + 18);

        drawFooter(g, (byte)0);
    }

    /**
     * Draw help panel.
     */
    private void drawHelp(Graphics g) {
        String helpStr;

        drawPanel(g);

        g.setFont(GameHelper.smallFont);
        helpStr = "左移动：数字键4。右移动：数字键6。爬梯子：数字键2，条件：靠近梯子。攀爬：数字键2，条件：靠近可攀爬物体和地形。封印：数字键5。开门：数字键7，条件：靠近关闭的门。关门：数字键7，条件：靠近打开的门或已经在门后状态。道具使用：数字键3，注明：扔出可以引诱怪物的灵魂。道具使用：数字键1，条件：把捡取的灵魂使用掉转换成能量，当处于十字架下方优先激活注入圣血。注入圣血：数字键1，条件：只有处地十字架下方才能注入，把自己的血值转化成能量值。圣血雾：数字键9，注明：血值大量减少消灭敌人，必杀技。解除锁定箱子状态或下梯子：数字键8。魔法书：生命增加一条。血瓶：加血增加50%。灵魂：吸引怪物或直接使用转化成自身能量。";
        // Page count is ceil(length / 70), at 7 lines of 10 chars each. For example, 150 chars
        // gives 150/70 = 2, and 140 < 150 adds one, for 3 pages. This is recomputed on every
        // paint, and the page keys clamp textScroll against it, so the screen must have painted
        // once before paging works.
        textLineCount = (byte)(helpStr.length() / 10 / 7);
        if (textLineCount * 10 * 7 < helpStr.length()) {
            textLineCount++;
        }

        drawWrappedText(g, helpStr, (byte)10, 30, 38, 0 + textScroll * 7, 6 + textScroll * 7);
        drawFooter(g, (byte)1);
    }

    /**
     * Draw the task text for the current level.
     */
    private void drawEnding(Graphics g) {
        String endingText;
        int textPos;

        drawPanel(g);

        g.setFont(GameHelper.smallFont);
        endingText = "";
        textPos = 0;

        // Pick task text based on level and type
        if (GameHelper.level < 3 && player.subStage == 2) {
            endingText = "在这关你需要躲开蝙蝠的攻击，到达楼顶！";
        } else {
            endingText = "消灭这里的怪物！将这里恢复往日的平静！";
        }

        textPos = endingText.length();
        textLineCount = (byte)(textPos / 10 / 7);
        if (textLineCount * 10 * 7 < textPos) {
            textLineCount++;
        }

        drawWrappedText(g, endingText, (byte)10, 30, 38, 0 + textScroll * 7, 6 + textScroll * 7);
        drawFooter(g, (byte)1);
    }

    /**
     * Draw footer text with soft key labels.
     * @param type 0=both labels, 1=right label only, 2=left label only
     */
    private void drawFooter(Graphics g, byte type) {
        g.setClip(0, 0, map.getWidth(), map.getHeight());
        g.setColor(255, 255, 255);

        switch (type) {
            case 0:
                // Both left and right labels
                g.drawString(GameHelper.menuLabels[GameHelper.ITEM_OK], 5, map.getHeight() - 15, 0);
                g.drawString(GameHelper.menuLabels[GameHelper.ITEM_BACK], map.getWidth() - 25, map.getHeight() - 15, 0);
                break;
            case 1:
                // Right label only
                g.drawString(GameHelper.menuLabels[GameHelper.ITEM_BACK], map.getWidth() - 25, map.getHeight() - 15, 0);
                break;
            case 2:
                // Left label only
                g.drawString(GameHelper.menuLabels[GameHelper.ITEM_OK], 5, map.getHeight() - 15, 0);
                break;
        }
    }

    /**
     * Draw word-wrapped text with line filtering for scrolling.
     */
    private void drawWrappedText(Graphics g, String text, byte charWrap, int x, int y, int startLine, int maxLines) {
        int lineNum;

        g.setColor(0, 0, 0);
        g.setFont(GameHelper.smallFont);

        // Line i covers chars i*charWrap up to (i+1)*charWrap-1. The final index, length/charWrap,
        // holds the remainder and draws nothing when the length is an exact multiple. Drawing
        // stops after line maxLines, so startLine 7p and maxLines 7p+6 give exactly seven lines,
        // 20 px apart, from y to y+120.
        for (lineNum = startLine; lineNum < text.length() / charWrap + 1; lineNum++) {
            if (lineNum == text.length() / charWrap) {
                // Last partial line
                if (lineNum * charWrap < text.length()) {
                    g.drawString(text.substring(lineNum * charWrap, text.length()), x, y + (lineNum - startLine) * 20, 0);
                }
            } else {
                // Full line
                g.drawString(text.substring(lineNum * charWrap, charWrap * (lineNum + 1)), x, y + (lineNum - startLine) * 20, 0);
            }
            if (lineNum >= maxLines) {
                break;
            }
        }
    }

    /**
     * Clear screen to white.
     */
    private void clearScreen(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Leaves the clip at the top-left quarter (88 x 104), so callers set their own clip before
        // drawing.
        g.setClip(0, 0, centerX, centerY);
    }

    /**
     * Draw animated startup logo.
     * Phase 1 (frame < 40): draw logo top, reveal bottom strip with growing width
     * Phase 2 (frame 40-49): wipe transition with expanding scanlines
     * Phase 3 (frame 50-79): show completed logo, wait
     * Phase 4 (frame >= 80): release resources, end logo display
     */
    public void drawLogo(Graphics g) {
        int scanlineGap;

        try {
            if (logoImage == null) {
                logoImage = Image.createImage("/logo.png");
                bboxImage = Image.createImage("/bbox.png");
            }

            clearScreen(g);
            logoFrame++;

            if (logoFrame < 40) {
                // Phase 1: logo top, bottom strip revealed left to right
                drawClippedImage(g, logoImage, centerX - 58, centerY - 65, 0, 0, 116, 60);
                // The strip grows 4 px per frame and reaches the full 116 px logo width at frame
                // 29.
                drawClippedImage(g, logoImage, centerX - 58, centerY + 5, 0, 60, logoFrame * 4, 17);
            } else {
                clearScreen(g);
                if (logoFrame < 50) {
                    // Phase 2: wipe transition — 10 rows, each clipped deeper as frame increments
                    scanlineGap = 1;
                    // For t = logoFrame-40 (0..9), band k (1..10) is the t rows just above
                    // base+10k. At t=5, each 10-row stripe shows its lower 5 rows. The stripes
                    // keep filling until phase 3 draws the whole image at frame 50.
                    while (scanlineGap < 11) {
                        g.setClip((176 - logo176Image.getWidth()) / 2,
                                  (208 - logo176Image.getHeight()) / 2 + scanlineGap * 10 - (logoFrame - 40),
                                  176, logoFrame - 40);
                        g.drawImage(logo176Image, (176 - logo176Image.getWidth()) / 2, (208 - logo176Image.getHeight()) / 2, 0);
                        scanlineGap++;
                    }
                } else {
                    // Phase 3: show full logo
                    g.setClip(0, 0, 176, 220);
                    g.drawImage(logo176Image, (176 - logo176Image.getWidth()) / 2, (208 - logo176Image.getHeight()) / 2, 0);
                }
                g.setClip(0, 0, 176, 220);
                // Anchor 3 is HCENTER|VCENTER, so the image is centred on (44, 52).
                g.drawImage(bboxImage, centerX >> 1, centerY >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }

            // 80 frames at 55 ms is about 4.4 s of logo. After this, the run loop sees loading
            // with logoShowing false and starts the first load.
            if (logoFrame >= 80) {
                logoImage = null;
                bboxImage = null;
                logo176Image = null;
                logoShowing = false;
                System.gc();
            }
        } catch (Exception ex) {
            System.out.println("showLogo error");
        }
    }

    /**
     * Draw a clipped portion of an image at the specified location.
     * @param g Graphics context
     * @param img Source image
     * @param destX Destination X
     * @param destY Destination Y
     * @param srcX Source X offset (where to start reading from image)
     * @param srcY Source Y offset (where to start reading from image)
     * @param w Width of clipped region
     * @param h Height of clipped region
     */
    public static void drawClippedImage(Graphics g, Image img, int destX, int destY, int srcX, int srcY, int w, int h) {
        // The clip is the destination rectangle and the image is offset by (srcX, srcY). Only the
        // w x h area starting at (srcX, srcY) in the image therefore shows at (destX, destY).
        g.setClip(destX, destY, w, h);
        g.drawImage(img, destX - srcX, destY - srcY, 0);
        resetClip(g);
    }

    /**
     * Reset clipping to full screen.
     */
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
