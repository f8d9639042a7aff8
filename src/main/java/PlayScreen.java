/*
 * Runs the player sprite in a side-scrolling game where monsters are shut behind doors and sealed
 * by typing a five-digit code. The canvas calls onStateChange, which runs updatePlayer.
 * updatePlayer resolves climbing and death animations, keeps the sprite on screen, scrolls the
 * camera, checks the stage goal and then passes the stored key command to processCommand. Input
 * comes in through setCommand and stays set until a branch clears it; a value of -1 means keys are
 * being swallowed. A stage moves from its goal to the dialog (stageOver), then to the next
 * stepIndex, then to levelDone with fading, after which drawTransition picks the next substage,
 * level or status panel. Level, game state, score and the other sprite layers are shared through
 * static fields of MainCanvas, GameHelper and MenuScreen, which this class reads, moves and sets.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.core.lib.MapData;
import game.engine.core.lib.MusicPlayer;
import game.engine.core.lib.StaticLayer;

/**
 * Sprite 0 of this layer is the player: every accessor here called with index 0 reads or moves it,
 * while doors, monsters, HUD digits and projectiles live on the MainCanvas layers.
 */
public class PlayScreen extends StaticLayer {
   /**
    * Pending key command. 0 means none and -1 means input is being swallowed: it matches no switch
    * case, and seal entry returns early on it. Several branches leave the value in place, so the
    * action repeats on every update while nothing replaces it.
    */
   private byte command = 0;
   /**
    * When this is -1, adjustPosition applies its at-rest fall check and floor snap; any other
    * value skips them.
    */
   public int platformIndex = -1;
   /**
    * Index into MainCanvas.monsterLayer used by the up and down commands and by hasCeilingAbove;
    * -1 means no target.
    */
   public int targetIndex = -1;
   /**
    * Index into MainCanvas.npcLayer of the nearby object. Command 7 needs its id to be 602, and
    * commands 1 and 9 compare it with id 603 and its kind.
    */
   public int npcIndex = -1;
   /**
    * Tutorial step 14 completes as soon as this is anything but -1 on MainCanvas.player.
    */
   public int pickedIndex = -1;
   /**
    * Monster that the last finished seal moved to its next state instead of removing.
    */
   public int lastIndex = -1;
   /**
    * Count shown as two digits on the HUD. Dropping bait (command 3) and refilling energy away
    * from a 603 kind-0 object (command 1) each spend one; the first stage of every level resets it
    * to 0.
    */
   public byte charges = 0;
   /**
    * Lives left besides the current one. A death animation that reaches key 38 spends one, and a
    * death with 0 left leads to the ending screen.
    */
   public byte retries = 2;
   /**
    * Ranges 0..100 and is drawn as a bar 50 pixels wide at most. The refills compute energy + n in
    * int before the cap, so the byte never overflows past 100.
    */
   public byte energy = 100;
   /**
    * Records whether a monster was pending when the held door was let go; while false, the end of
    * action 25 returns player and door to their rest poses.
    */
   public boolean attacking = false;
   /**
    * Monster layer index that the seal acts on when its fifth digit is typed; reset to -1 once the
    * seal completes.
    */
   public int pendingIndex = -1;
   /**
    * The five target digits (0..9) to be typed in order; each also drives the animation of HUD
    * sprites 0..4.
    */
   public byte[] sealKeys = new byte[5];
   /**
    * Digits typed so far, with -1 in every slot not yet filled; the first -1 slot is the one the
    * next key is checked against.
    */
   public byte[] inputKeys = new byte[5];
   public boolean awaitingInput = false;
   /**
    * Counts updates during seal entry and freezes while the dialog is up; past 100 the seal breaks
    * through resetSeal.
    */
   public int inputTimer = 0;
   public boolean sealDone = false;
   /**
    * This tally and the next two are summed for stage progress and goals; the status panel weights
    * them 400, 100 and 200 points.
    */
   public int sealedCount = 0;
   public int bonusSeals = 0;
   public int extraSeals = 0;
   private Random random;
   /**
    * Static, so it survives the screen being rebuilt; cleared when the tutorial's finish
    * transition hands over to level 1.
    */
   public static boolean tutorialMode = false;
   /**
    * Script step within the current stage. A met goal sets stageOver, and paging past the dialog's
    * last page increments this.
    */
   private byte stepIndex = 0;
   /**
    * True while the dialog box is up. During that time processCommand only pages the text,
    * checkStageGoal is not called and the seal timer stops.
    */
   private boolean stageOver = true;
   /**
    * Page count and current page of the dialog text, at two 12-character lines per page.
    */
   private byte pageCount = 0;
   private byte pageIndex = 0;
   /**
    * Top of the dialog box; reset to the screen height after each dialog and clamped to height −
    * 45 when drawn.
    */
   private int dialogY;
   /**
    * Tutorial step 6 progress: 1 when action 10 came first, 2 when action 11 came first, 3 once
    * the other one has also been seen.
    */
   private byte sequenceState;
   /**
    * Damage cooldown. 0 means the player can be hurt; reduceHealth sets it to 1 and updatePlayer
    * counts it up to 31, then back to 0, so at most one hit lands in about 30 updates.
    */
   public int hurtTimer;
   /**
    * Drawn as a bar of health / 2 pixels; commands 1 and 9 spend 30 of it, and reaching 0 or below
    * starts the death animation.
    */
   public byte health;
   /**
    * When true, the end-of-level panel is drawn and owns the keys: 4 and 6 scroll its text, 5 or
    * 12 leave.
    */
   private boolean statusShown;
   /**
    * Bottom of the sliding status panel; loadLevel sets it to 28 and each draw lowers it by up to
    * 8 pixels until it reaches 177.
    */
   private int statusPanelY;
   public Image imgPauseUp;
   public Image imgPauseDown;
   public Image imgPauseThis;
   public Image imgPauseBack;
   public Image imgPause;
   public Image imgHead;
   public Image imgNumber;
   public Image imgDao;
   /**
    * True while fading out to black before a stage change; false lets fadeTimer shrink back to 0
    * so the screen fades in.
    */
   private boolean fading;
   private short spareShort;
   /**
    * Width of each of the ten black bars drawn 20 pixels apart, so 20 covers the whole 176-pixel
    * screen and 0 shows nothing.
    */
   private short fadeTimer;
   /**
    * Set together with fading when a stage ends or a final death plays out; drawTransition acts on
    * it once the screen is fully black.
    */
   public boolean levelDone;
   /**
    * Overlay layer index of the bait (id 603, kind 1) found after the last drop.
    */
   public int baitIndex;
   /**
    * Section of the current level; loadLevel, checkStageGoal and the HUD all branch on it, and
    * drawTransition advances it.
    */
   public byte subStage;
   public int startIndex;
   public int endIndex;
   public int levelStart;
   public int levelEnd;
   /**
    * Goal for the stage. The HUD shows (total − killBase) / goalCount, and the stage goal compares
    * the total against killBase + goalCount. Example: level 1 stage 0 ends at a total of 3, so
    * stage 1 gets killBase 3 and goalCount 8, and its goal check waits for a total of 11.
    */
   public int goalCount;
   public int killBase;
   /**
    * Pages of seven 10-character lines in the status text, and the page being shown;
    * processCommand keeps the offset in 0..textLines − 1.
    */
   public int textLines;
   public int textOffset;

   /**
    * Spawns the player as sprite 0 at (50, 50), then loads the level music and HUD images. A
    * failure is only logged, so images after the failing one stay null. fadeTimer starts at 20, so
    * the screen begins black and fades in.
    */
   public PlayScreen(boolean active) {
      super(active);
      this.dialogY = MapData.getHeight();
      this.sequenceState = 0;
      this.hurtTimer = 0;
      this.health = 100;
      this.statusShown = false;
      this.statusPanelY = 0;
      this.fading = false;
      this.spareShort = 0;
      this.fadeTimer = 0;
      this.levelDone = false;
      this.baitIndex = -1;
      this.subStage = 0;
      this.startIndex = 0;
      this.endIndex = 0;
      this.levelStart = 0;
      this.levelEnd = 0;
      this.goalCount = 0;
      this.killBase = 0;
      this.textLines = 0;
      this.textOffset = 0;
      this.spareShort = 9;
      this.fadeTimer = 20;
      this.random = new Random();
      this.setPriority(2);
      this.spawn(50, 50, (short)0, (byte)0, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
      this.setAnim(0, 14, 0);

      try {
         // Image loads happen between openResource and closeResource, and System.gc is then
         // requested before play starts.
         MusicPlayer.openResource("play.MID");
         this.imgPauseUp = MusicPlayer.loadImage("pause_up.png");
         this.imgPauseDown = MusicPlayer.loadImage("pause_down.png");
         this.imgPauseThis = MusicPlayer.loadImage("pause_this.png");
         this.imgPauseBack = MusicPlayer.loadImage("pause_back.png");
         this.imgPause = MusicPlayer.loadImage("pause.png");
         this.imgHead = MusicPlayer.loadImage("head.png");
         this.imgNumber = MusicPlayer.loadImage("number.png");
         this.imgDao = MusicPlayer.loadImage("dao.png");
         MusicPlayer.closeResource();
         System.gc();
      } catch (Exception e) {
         System.out.println("play:" + e.toString());
      }

   }

   /**
    * Resets the per-stage flags and places the player and camera for GameHelper.level and
    * subStage. A level's first stage, and level 3, zero the seal tallies and charges and restore
    * energy 30 and health 100. Later substages keep those values and set killBase to the running
    * total, so the HUD and the goal count only the seals taken in this stage.
    */
   public void loadLevel() {
      this.stepIndex = 0;
      this.levelDone = false;
      this.fading = false;
      this.statusShown = false;
      this.stageOver = false;
      this.startIndex = 0;
      this.endIndex = 0;
      // The status panel will slide down from y = 28 if it is shown at the end of this stage.
      this.statusPanelY = 28;
      this.goalCount = 0;
      this.killBase = 0;
      this.setAnim(0, 14, 0);
      // The tutorial opens straight into its step-0 dialog with no energy, so it cannot fire until
      // a refill.
      if (tutorialMode) {
         this.stageOver = true;
         this.energy = 0;
         this.setPosition(0, 55, 341);
         MapData.setScroll(0, 192);
      } else {
         switch(GameHelper.level) {
         case 1:
            switch(this.subStage) {
            case 0:
               this.levelStart = 0;
               this.charges = 0;
               this.killBase = 0;
               this.goalCount = 3;
               this.sealedCount = 0;
               this.bonusSeals = 0;
               this.extraSeals = 0;
               this.levelEnd = 810;
               this.energy = 30;
               this.health = 100;
               this.setPosition(0, 55, 341);
               MapData.setScroll(0, 192);
               break;
            case 1:
               this.levelStart = 810;
               this.levelEnd = 1620;
               // The running total at load time becomes the base; the HUD subtracts it so the
               // stage counter starts at 0.
               this.killBase = this.sealedCount + this.bonusSeals + this.extraSeals;
               this.goalCount = 8;
               this.setPosition(0, 876, 149);
               MapData.setScroll(794, 36);
               break;
            // Only repositions the player: no goalCount is set here, and drawHud hides the seal
            // counter for this substage.
            case 2:
               this.setPosition(0, 59, 741);
               MapData.setScroll(0, 592);
               break;
            case 3:
               this.killBase = this.sealedCount + this.bonusSeals + this.extraSeals;
               this.goalCount = 11;
               this.levelStart = 1620;
               this.levelEnd = 2700;
               this.setPosition(0, 2580, 341);
               MapData.setScroll(2487, 192);
               break;
            case 4:
               this.killBase = this.sealedCount + this.bonusSeals + this.extraSeals;
               this.goalCount = 8;
               this.levelStart = 2700;
               this.levelEnd = 3550;
               this.setPosition(0, 2830, 149);
               MapData.setScroll(2748, 36);
            }
            break;
         case 2:
            switch(this.subStage) {
            case 0:
               this.levelStart = 0;
               this.charges = 0;
               this.killBase = 0;
               this.goalCount = 9;
               this.sealedCount = 0;
               this.bonusSeals = 0;
               this.extraSeals = 0;
               this.levelEnd = 950;
               this.energy = 30;
               this.health = 100;
               this.setPosition(0, 55, 341);
               MapData.setScroll(0, 192);
               break;
            case 1:
               this.killBase = this.sealedCount + this.bonusSeals + this.extraSeals;
               this.goalCount = 13;
               this.levelStart = 950;
               this.levelEnd = 2180;
               this.setPosition(0, 1992, 149);
               MapData.setScroll(1899, 36);
               break;
            case 2:
               this.setPosition(0, 402, 741);
               MapData.setScroll(304, 592);
               break;
            case 3:
               this.killBase = this.sealedCount + this.bonusSeals + this.extraSeals;
               this.goalCount = 9;
               this.levelStart = 2180;
               this.levelEnd = 3190;
               this.setPosition(0, 3068, 341);
               MapData.setScroll(2975, 192);
               break;
            // Keeps substage 3's x-span and sets no new goal; checkStageGoal waits for a total of
            // 32 here.
            case 4:
               this.levelStart = 2180;
               this.levelEnd = 3190;
               this.setPosition(0, 2896, 85);
               MapData.setScroll(2814, 0);
            }
            break;
         // Level 3 is a single stage with no subStage switch; it resets the tallies like every
         // first stage.
         case 3:
            this.killBase = 0;
            this.goalCount = 29;
            this.levelStart = 0;
            this.charges = 0;
            this.sealedCount = 0;
            this.bonusSeals = 0;
            this.extraSeals = 0;
            this.levelEnd = 3190;
            this.energy = 30;
            this.health = 100;
            this.setPosition(0, 110, 53);
            MapData.setScroll(28, 0);
            break;
         case 4:
            switch(this.subStage) {
            case 0:
               this.killBase = 0;
               this.goalCount = 9;
               this.levelStart = 0;
               this.charges = 0;
               this.sealedCount = 0;
               this.bonusSeals = 0;
               this.extraSeals = 0;
               this.levelEnd = 920;
               this.energy = 30;
               this.health = 100;
               this.setPosition(0, 76, 165);
               MapData.setScroll(0, 36);
               break;
            case 1:
               this.killBase = this.sealedCount + this.bonusSeals + this.extraSeals;
               this.goalCount = 11;
               this.levelStart = 920;
               this.levelEnd = 1760;
               this.setPosition(0, 972, 165);
               MapData.setScroll(890, 36);
               break;
            case 2:
               this.killBase = this.sealedCount + this.bonusSeals + this.extraSeals;
               this.goalCount = 12;
               this.levelStart = 1760;
               this.levelEnd = 2720;
               this.setPosition(0, 1852, 37);
               MapData.setScroll(1770, 0);
               break;
            case 3:
               this.levelStart = 2720;
               this.levelEnd = 3175;
               this.setPosition(0, 2790, 101);
               MapData.setScroll(2709, 0);
            }
         }
      }

   }

   /**
    * While a seal is being typed, values above 12 become -1, so only 0..12 reach the seal check.
    * 10 (pause) and, in the tutorial, 11 are handled before it; the rest break the seal unless
    * they are digits.
    */
   public void setCommand(int value) {
      this.command = (byte)value;
      if (this.awaitingInput && this.command > 12) {
         this.command = -1;
      }

   }

   /**
    * Checks are made in priority order. Pause (10) wins everywhere, then the tutorial skip (11),
    * then the status panel. Everything else waits until fadeTimer is back at 0, and is then
    * handled as dialog paging, seal digits or movement, in that order.
    */
   public void processCommand() {
      // Mutes the music and hands control to canvas state 5, whatever screen is showing.
      if (this.command == 10) {
         GameHelper.musicVolume = 0;
         GameHelper.applyVolume();
         MainCanvas.gameState = 5;
         MainCanvas.panelClosing = true;
         this.command = 0;
      } else if (tutorialMode && this.command == 11) {
         this.levelDone = true;
         this.fading = true;
         this.command = 0;
      } else if (this.statusShown) {
         // Any key other than 5 or 12 only scrolls the panel: 4 moves back a page and 6 moves
         // forward, within 0..textLines − 1.
         if (this.command != 5 && this.command != 12) {
            if (this.command == 4) {
               if (this.textOffset > 0) {
                  --this.textOffset;
               }
            } else if (this.command == 6 && this.textOffset < this.textLines - 1) {
               ++this.textOffset;
            }
         } else {
            // Levels 1 to 3 advance to the next level at substage 0. After level 4 the menu
            // switches to the ending with endingFlag 1 (the death path uses 0).
            if (GameHelper.level < 4) {
               this.subStage = 0;
               ++GameHelper.level;
            } else {
               this.subStage = 0;
               GameHelper.endingFlag = 1;
               MainCanvas.gameState = 2;
               MenuScreen.menuState = GameHelper.STATE_ENDING;
            }

            this.command = 0;
            MainCanvas.loading = true;
         }

      } else if (this.fadeTimer == 0) {
         // Dialog mode. An idle player (action 0) is first put into action 14, and only 5 or 12
         // turn the page.
         if (this.stageOver) {
            if (this.getAction(0) == 0) {
               this.setAnim(0, 14, 0);
            }

            // Other keys are dropped. During seal entry they become -1 instead, so later presses
            // stay swallowed until setCommand sends a new value.
            if (this.command != 5 && this.command != 12) {
               this.command = 0;
               if (this.awaitingInput) {
                  this.command = -1;
               }
            } else {
               // Example: with 5 pages, the fifth press wraps pageIndex to 0, moves stepIndex on,
               // hides the box and resets dialogY for the next dialog.
               ++this.pageIndex;
               this.command = 0;
               if (this.pageIndex >= this.pageCount) {
                  this.pageIndex = 0;
                  ++this.stepIndex;
                  this.dialogY = MapData.getHeight();
                  this.stageOver = false;
               }

               if (this.awaitingInput) {
                  this.command = -1;
               }
            }

         } else if (this.awaitingInput) {
            // -1 means the last key was already used; without this return a single press would be
            // checked again on every update.
            if (this.command == -1) {
               return;
            }

            // Each key must match the next unentered seal digit; a wrong key breaks the seal.
            if (this.command <= 9) {
               // Only the first unfilled slot is compared, and the loop exits after either
               // outcome, so one key fills at most one digit.
               for(int i = 0; i < 5; ++i) {
                  if (this.inputKeys[i] == -1) {
                     if (this.sealKeys[i] != this.command) {
                        this.resetSeal();
                        break;
                     } else {
                        this.inputKeys[i] = this.command;
                        // The fifth correct digit finishes the seal: input stops, the player goes
                        // to action 14 and the door to animation 4.
                        if (i == 4) {
                           this.awaitingInput = false;
                           this.sealDone = true;
                           this.setAnim(0, 14, 0);
                           MainCanvas.npcLayer.setAnim(this.npcIndex, 4, 0);
                           // Monsters with id 4 or above move to their next state and stay. The
                           // exceptions are id 5 outside level 2, and ids 5 or 6 once their state
                           // is above 3. Those exceptions and all ids below 4 are removed instead,
                           // counted in sealedCount, and add id × 1000 to bestScore; for example,
                           // id 3 adds 3000.
                           if (MainCanvas.monsterLayer.getId(this.pendingIndex) >= 4 && (MainCanvas.monsterLayer.getId(this.pendingIndex) != 5 || GameHelper.level == 2) && (MainCanvas.monsterLayer.getId(this.pendingIndex) != 5 || GameHelper.level != 2 || MainCanvas.monsterLayer.getState(this.pendingIndex) <= 3) && (MainCanvas.monsterLayer.getId(this.pendingIndex) != 6 || MainCanvas.monsterLayer.getState(this.pendingIndex) <= 3)) {
                              this.lastIndex = this.pendingIndex;
                              MainCanvas.monsterLayer.setState(this.pendingIndex, (short)(MainCanvas.monsterLayer.getState(this.pendingIndex) + 1));
                           } else {
                              MainCanvas.monsterLayer.deactivate(this.pendingIndex, true);
                              ++this.sealedCount;
                              GameHelper.bestScore += MainCanvas.monsterLayer.getId(this.pendingIndex) * 1000;
                           }

                           this.pendingIndex = -1;
                        }

                        // The typed digit's HUD sprite switches to animation 10 and records the
                        // door index in its counter (it was -1 before).
                        MainCanvas.hudLayer.setAnim(i, 10, 0);
                        MainCanvas.hudLayer.setCounter(i, (short)this.npcIndex);
                        break;
                     }
                  }
               }
            } else {
               // Any command above 9 that reaches this point breaks the seal.
               this.resetSeal();
            }

            // Each key is used exactly once; the next one must come through setCommand.
            this.command = -1;
         } else {
            switch(this.command) {
            case 1:
               // The tutorial blocks this key before step 12 and clears it.
               if (tutorialMode && this.stepIndex < 12) {
                  this.command = 0;
               } else {
                  // Acts only from idle-like actions 0, 14 or 15. Next to a 603 kind-0 object, and
                  // with more than 30 health, 30 health becomes 30 energy, capped at 100.
                  if (this.getAction(0) == 0 || this.getAction(0) == 14 || this.getAction(0) == 15) {
                     if (this.health > 30 && this.npcIndex != -1 && MainCanvas.npcLayer.getId(this.npcIndex) == 603 && MainCanvas.npcLayer.getKind(this.npcIndex) == 0) {
                        this.setAnim(0, 19, 0);
                        this.health = (byte)(this.health - 30);
                        if (this.energy + 30 > 100) {
                           this.energy = 100;
                        } else {
                           this.energy += 30;
                        }
                     } else if ((this.npcIndex == -1 || MainCanvas.npcLayer.getId(this.npcIndex) == 603 && MainCanvas.npcLayer.getKind(this.npcIndex) != 0) && this.charges != 0 && this.energy < 100) {
                        this.setAnim(0, 35, 0);
                        if (this.energy + 90 > 100) {
                           this.energy = 100;
                        } else {
                           this.energy += 90;
                        }

                        --this.charges;
                     }
                  }

                  // Cleared whatever happened, so a held key does not convert again on the next
                  // update.
                  this.command = 0;
               }
               break;
            case 2:
               // If the player is idle or on a ladder and tryAttackAt(true) returns true, control
               // skips to the climb step below. Otherwise it tries, in order, a wall climb, a
               // plain jump (action 1) when no target is set, or getting onto the target.
               if (this.getAction(0) != 0 && this.getAction(0) != 14 && this.getAction(0) != 15 && this.getAction(0) != 4 && (this.getAction(0) <= 27 || this.getAction(0) >= 32) || !this.tryAttackAt(true)) {
                  // A wall climb is only tried from the ground (vertical speed 0) and not while
                  // actions 7, 6 or 1 are already running.
                  if (this.getAction(0) != 7 && this.getAction(0) != 6 && this.getAction(0) != 1 && this.getVerticalSpeed(0) == 0 && this.tryClimb()) {
                     return;
                  }

                  if (this.getAction(0) != 0 && this.getAction(0) != 14 && this.getAction(0) != 15) {
                     break;
                  }

                  if (this.targetIndex == -1) {
                     this.setAnim(0, 1, 0);
                     this.command = 0;
                     break;
                  }

                  // A solid cell above the target blocks the move. Returning leaves the command
                  // set, so it is retried on each update.
                  if (this.hasCeilingAbove()) {
                     return;
                  }

                  // If the player's top is higher than the target's, the player is placed on it
                  // with the feet one pixel below the target's top (bottom = target top + 1);
                  // otherwise action 7 starts.
                  if (this.getY(0) + this.getOffsetY(0) < MainCanvas.monsterLayer.getY(this.targetIndex) + MainCanvas.monsterLayer.getOffsetY(this.targetIndex)) {
                     this.setAnim(0, 6, 0);
                     this.setPosition(0, this.getX(0), MainCanvas.monsterLayer.getY(this.targetIndex) + MainCanvas.monsterLayer.getOffsetY(this.targetIndex) - this.getHeight(0) - this.getOffsetY(0) + 1);
                     break;
                  }

                  this.setAnim(0, 7, 0);
                  break;
               }

               // Each update while the key stays held moves the player up 2 pixels on the ladder;
               // the return keeps the command for the next update.
               if (this.getAction(0) == 4) {
                  this.setPosition(0, this.getX(0), this.getY(0) - 2);
               }

               return;
            case 3:
               // The tutorial blocks bait before step 9. Dropping needs an idle-like action and at
               // least one charge.
               if (tutorialMode && this.stepIndex < 9) {
                  this.command = 0;
               } else {
                  if (this.getAction(0) != 0 && this.getAction(0) != 14 && this.getAction(0) != 15 || this.charges <= 0) {
                     break;
                  }

                  this.setAnim(0, 34, 0);
                  int offset;
                  if (this.isFacingLeft(0)) {
                     offset = -20;
                  } else {
                     offset = 20;
                  }

                  // Only one live bait (overlay id 603, kind 1) is kept: the first live one is
                  // removed before the new one spawns 20 pixels ahead of the player.
                  for(int i = 0; i < MainCanvas.overlayLayer.getCount(); ++i) {
                     if (MainCanvas.overlayLayer.getId(i) == 603 && MainCanvas.overlayLayer.getKind(i) == 1 && !MainCanvas.overlayLayer.isDead(i)) {
                        MainCanvas.overlayLayer.deactivate(i, true);
                        break;
                     }
                  }

                  MainCanvas.overlayLayer.spawn(this.getX(0) + offset, this.getY(0), (short)603, (byte)1, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
                  --this.charges;

                  // The first live bait in the overlay layer is stored as baitIndex after the
                  // spawn.
                  for(int i = 0; i < MainCanvas.overlayLayer.getCount(); ++i) {
                     if (MainCanvas.overlayLayer.getId(i) == 603 && MainCanvas.overlayLayer.getKind(i) == 1 && !MainCanvas.overlayLayer.isDead(i)) {
                        this.baitIndex = i;
                        break;
                     }
                  }

                  this.command = 0;
               }
               break;
            case 4:
               // While grabbing (action 5), the left key gives animation 10 when facing left and
               // 11 otherwise. From an idle-like action or door-holding (32) it turns left and
               // starts action 0. The command stays set, so this repeats while nothing replaces
               // it.
               if (this.getAction(0) == 5) {
                  if (this.isFacingLeft(0)) {
                     this.setAnim(0, 10, 0);
                  } else {
                     this.setAnim(0, 11, 0);
                  }
               } else if (this.getAction(0) == 14 || this.getAction(0) == 15 || this.getAction(0) == 32) {
                  this.setFacing(0, true);
                  this.setAnim(0, 0, 0);
               }
               break;
            case 5:
               // Outside the tutorial, or at its step 14, a shot spawns 30 pixels ahead as overlay
               // id 601. It is refused while any live id-610 sprite exists in the foreground layer
               // or energy is under 30.
               if (!tutorialMode || this.stepIndex == 14) {
                  if (this.getAction(0) != 0 && this.getAction(0) != 14 && this.getAction(0) != 15) {
                     break;
                  }

                  for(int i = 0; i < MainCanvas.foregroundLayer.getCount(); ++i) {
                     if (MainCanvas.foregroundLayer.getId(i) == 610 && !MainCanvas.foregroundLayer.isDead(i)) {
                        return;
                     }
                  }

                  if (this.energy < 30) {
                     return;
                  }

                  this.energy = (byte)(this.energy - 30);
                  this.setAnim(0, 33, 0);
                  this.command = 0;
                  if (this.isFacingLeft(0)) {
                     MainCanvas.overlayLayer.spawn(this.getX(0) - 30, this.getY(0), (short)601, (byte)1, (byte)0, true, (byte)0, (byte)0, (byte)0, (byte)0);
                  } else {
                     MainCanvas.overlayLayer.spawn(this.getX(0) + 30, this.getY(0), (short)601, (byte)1, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
                  }
               } else {
                  this.command = 0;
               }
               break;
            case 6:
               // Mirror of command 4: while grabbing, the right key gives 11 when facing left and
               // 10 otherwise, and from idle it turns right.
               if (this.getAction(0) == 5) {
                  if (this.isFacingLeft(0)) {
                     this.setAnim(0, 11, 0);
                  } else {
                     this.setAnim(0, 10, 0);
                  }
               } else if (this.getAction(0) == 14 || this.getAction(0) == 15 || this.getAction(0) == 32) {
                  this.setFacing(0, false);
                  this.setAnim(0, 0, 0);
               }
               break;
            case 7:
               // Needs an idle-like action or action 32, and a nearby door (npc id 602).
               if (this.getAction(0) != 0 && this.getAction(0) != 14 && this.getAction(0) != 15 && this.getAction(0) != 32 || this.npcIndex == -1 || MainCanvas.npcLayer.getId(this.npcIndex) != 602) {
                  break;
               }

               // Letting go of a held door: the door plays animation 1 and the player 25.
               // attacking records whether a monster was pending for the seal.
               if (this.getAction(0) == 32) {
                  MainCanvas.npcLayer.setAnim(this.npcIndex, 1, 0);
                  this.setAnim(0, 25, 0);
                  this.command = 0;
                  if (this.pendingIndex != -1) {
                     this.attacking = true;
                  } else {
                     this.attacking = false;
                  }
                  break;
               }

               // Standing at the door's cross: open it.
               if (MainCanvas.npcLayer.isFacingLeft(this.npcIndex) && (MainCanvas.npcLayer.getAction(this.npcIndex) == 2 && this.getX(0) + this.getOffsetX(0) > MainCanvas.npcLayer.getX(this.npcIndex) + MainCanvas.npcLayer.getOffsetX(this.npcIndex) + 40 && this.getX(0) + this.getOffsetX(0) < MainCanvas.npcLayer.getX(this.npcIndex) + MainCanvas.npcLayer.getOffsetX(this.npcIndex) + 55 || MainCanvas.npcLayer.getAction(this.npcIndex) == 5 && this.getX(0) + this.getOffsetX(0) > MainCanvas.npcLayer.getX(this.npcIndex) + MainCanvas.npcLayer.getOffsetX(this.npcIndex) - 5 && this.getX(0) + this.getOffsetX(0) < MainCanvas.npcLayer.getX(this.npcIndex) + MainCanvas.npcLayer.getOffsetX(this.npcIndex) + 10) || !MainCanvas.npcLayer.isFacingLeft(this.npcIndex) && MainCanvas.npcLayer.getAction(this.npcIndex) == 2 && this.getX(0) + this.getOffsetX(0) > MainCanvas.npcLayer.getX(this.npcIndex) + MainCanvas.npcLayer.getOffsetX(this.npcIndex) + 5 && this.getX(0) + this.getOffsetX(0) < MainCanvas.npcLayer.getX(this.npcIndex) + MainCanvas.npcLayer.getOffsetX(this.npcIndex) + 20 || MainCanvas.npcLayer.getAction(this.npcIndex) == 5 && this.getX(0) + this.getOffsetX(0) > MainCanvas.npcLayer.getX(this.npcIndex) + MainCanvas.npcLayer.getOffsetX(this.npcIndex) + 50 && this.getX(0) + this.getOffsetX(0) < MainCanvas.npcLayer.getX(this.npcIndex) + MainCanvas.npcLayer.getOffsetX(this.npcIndex) + 65) {
                  // Only a door in action 2 opens: it is turned to the opposite facing of the
                  // player, the player plays 24 and the door 0.
                  if (MainCanvas.npcLayer.getAction(this.npcIndex) == 2) {
                     if (this.isFacingLeft(0)) {
                        MainCanvas.npcLayer.setFacing(this.npcIndex, false);
                     } else {
                        MainCanvas.npcLayer.setFacing(this.npcIndex, true);
                     }

                     this.setAnim(0, 24, 0);
                     MainCanvas.npcLayer.setAnim(this.npcIndex, 0, 0);
                     this.command = 0;
                  }
                  break;
               }

               // Standing at the door's edge: hold it shut.
               if (this.getAction(0) != 0 && this.getAction(0) != 14 || (!MainCanvas.npcLayer.isFacingLeft(this.npcIndex) || this.getX(0) + this.getOffsetX(0) + this.getWidth(0) <= MainCanvas.npcLayer.getX(this.npcIndex) + MainCanvas.npcLayer.getOffsetX(this.npcIndex) - 5 || this.getX(0) + this.getOffsetX(0) + this.getWidth(0) >= MainCanvas.npcLayer.getX(this.npcIndex) + MainCanvas.npcLayer.getOffsetX(this.npcIndex) + 10) && (MainCanvas.npcLayer.isFacingLeft(this.npcIndex) || this.getX(0) + this.getOffsetX(0) <= MainCanvas.npcLayer.getX(this.npcIndex) + MainCanvas.npcLayer.getOffsetX(this.npcIndex) + MainCanvas.npcLayer.getWidth(this.npcIndex) - 10 || this.getX(0) + this.getOffsetX(0) >= MainCanvas.npcLayer.getX(this.npcIndex) + MainCanvas.npcLayer.getOffsetX(this.npcIndex) + MainCanvas.npcLayer.getWidth(this.npcIndex) + 5)) {
                  break;
               }

               // The player is put against the door's near side, overlapping it by one pixel and
               // facing the door. updatePlayer then re-pins the player there on every update while
               // action 32 runs.
               if (MainCanvas.npcLayer.isFacingLeft(this.npcIndex)) {
                  this.setFacing(0, false);
                  this.setPosition(0, MainCanvas.npcLayer.getX(this.npcIndex) + MainCanvas.npcLayer.getOffsetX(this.npcIndex) - this.getWidth(0) - this.getOffsetX(0) + 1, this.getY(0));
               } else {
                  this.setFacing(0, true);
                  this.setPosition(0, MainCanvas.npcLayer.getX(this.npcIndex) + MainCanvas.npcLayer.getOffsetX(this.npcIndex) + MainCanvas.npcLayer.getWidth(this.npcIndex) - this.getOffsetX(0) - 1, this.getY(0));
               }

               this.setAnim(0, 32, 0);
               // -1 stops the same press from triggering this again until setCommand delivers a
               // new value.
               this.command = -1;
               break;
            case 8:
               // The down key lets go of a grab (action 5 back to 14).
               if (this.getAction(0) == 5) {
                  this.setAnim(0, 14, 0);
                  this.command = 0;
               } else if (this.getAction(0) != 0 && this.getAction(0) != 14 && this.getAction(0) != 15 && this.getAction(0) != 32 || this.targetIndex == -1) {
                  // With no target, or when not idle, the down key tries to climb down a ladder:
                  // tryAttackAt(false) may change the action itself, and only when the result is
                  // action 4 does the player move down 2 pixels.
                  if (this.getAction(0) != 0 && this.getAction(0) != 14 && this.getAction(0) != 15 && this.getAction(0) != 4 && (this.getAction(0) <= 27 || this.getAction(0) >= 32) || !this.tryAttackAt(false) || this.getAction(0) != 4) {
                     break;
                  }

                  this.setPosition(0, this.getX(0), this.getY(0) + 2);
               } else if ((MainCanvas.monsterLayer.getId(this.targetIndex) == 101 || MainCanvas.monsterLayer.getId(this.targetIndex) == 301 || MainCanvas.monsterLayer.getId(this.targetIndex) == 401 && MainCanvas.monsterLayer.getKind(this.targetIndex) == 4) && (this.getX(0) < MainCanvas.monsterLayer.getX(this.targetIndex) && !this.isFacingLeft(0) || this.getX(0) > MainCanvas.monsterLayer.getX(this.targetIndex) && this.isFacingLeft(0))) {
                  this.setAnim(0, 5, 0);
                  this.command = 0;
               }
               break;
            case 9:
               // The tutorial blocks this move before step 13. Outside it, the move needs an
               // idle-like action and health above 40, and costs 30 health.
               if (tutorialMode && this.stepIndex < 13) {
                  this.command = 0;
               } else {
                  if ((this.getAction(0) == 0 || this.getAction(0) == 14 || this.getAction(0) == 15) && this.health > 40) {
                     this.health = (byte)(this.health - 30);
                     this.setAnim(0, 27, 0);
                     this.command = 0;
                  }

                  this.command = 0;
               }
               break;
            case 13:
               // On a ladder (action 4), the value from getKey (15..18) selects animation 28..31;
               // the command is then cleared.
               if (this.getAction(0) == 4) {
                  switch(this.getKey(0)) {
                  case 15:
                     this.setAnim(0, 28, 0);
                     break;
                  case 16:
                     this.setAnim(0, 29, 0);
                     break;
                  case 17:
                     this.setAnim(0, 30, 0);
                     break;
                  case 18:
                     this.setAnim(0, 31, 0);
                     break;
                  default:
                     break;
                  }
               }

               this.command = 0;
               break;
            case 14:
               // Puts actions back to rest: 0 becomes 14, and 10 or 11 return to the grab (5). The
               // command is not cleared.
               if (this.getAction(0) == 0) {
                  this.setAnim(0, 14, 0);
               }

               if (this.getAction(0) == 10 || this.getAction(0) == 11) {
                  this.setAnim(0, 5, 0);
               }
               break;
            case 15:
               this.command = 0;
               break;
            case 16:
               if (this.getAction(0) == 0) {
                  this.setAnim(0, 14, 0);
               }

               if (this.getAction(0) == 10 || this.getAction(0) == 11) {
                  this.setAnim(0, 5, 0);
               }
               break;
            case 18:
               if (this.getAction(0) == 4) {
                  switch(this.getKey(0)) {
                  case 15:
                     this.setAnim(0, 28, 0);
                     break;
                  case 16:
                     this.setAnim(0, 29, 0);
                     break;
                  case 17:
                     this.setAnim(0, 30, 0);
                     break;
                  case 18:
                     this.setAnim(0, 31, 0);
                     break;
                  default:
                     break;
                  }
               }

               this.command = 0;
               break;
            default:
               break;
            }

         }
      }
   }

   /**
    * Per-update player logic. It resolves climb, seal-timer, door-pinning and death states first,
    * then clamps the sprite to the screen, scrolls the camera, resolves collisions and finally
    * runs processCommand. A final death (action 16 with no retries left) skips everything after
    * the death check.
    */
   public void updatePlayer() {
      // Hanging on a wall (action 7): once the cell 3 pixels ahead at head height no longer
      // blocks, the player moves to action 8. The bottom is placed one pixel above the end of the
      // head's tile row, at (row + 1) × 16 − 1.
      if (this.getAction(0) == 7) {
         if (this.isFacingLeft(0) && !this.isFree(this.getX(0) + this.getOffsetX(0) - 3, this.getY(0) + this.getOffsetY(0), (byte)0, false)) {
            this.setAnim(0, 8, 0);
            int x = this.getX(0);
            this.setPosition(0, x, (MapData.toTileY(this.getY(0) + this.getOffsetY(0)) + 1) * 16 - 1 - this.getHeight(0) - this.getOffsetY(0));
         } else if (!this.isFacingLeft(0) && !this.isFree(this.getX(0) + this.getOffsetX(0) + this.getWidth(0) + 3, this.getY(0) + this.getOffsetY(0), (byte)1, false)) {
            this.setAnim(0, 8, 0);
            int x = this.getX(0);
            this.setPosition(0, x, (MapData.toTileY(this.getY(0) + this.getOffsetY(0)) + 1) * 16 - 1 - this.getHeight(0) - this.getOffsetY(0));
         }
      }

      // A grab or push (5 or 10) with no target left falls back to action 14.
      if ((this.getAction(0) == 5 || this.getAction(0) == 10) && this.targetIndex == -1) {
         this.setAnim(0, 14, 0);
      }

      // The seal timer only runs while the dialog is hidden; more than 100 counted updates break
      // the seal.
      if (this.awaitingInput) {
         if (!this.stageOver) {
            ++this.inputTimer;
         }

         if (this.inputTimer > 100) {
            this.resetSeal();
         }
      }

      if (!this.stageOver) {
         this.checkStageGoal();
      }

      // While holding a door (action 32), the player is pinned against it every update, on the
      // side matching the facing: facing left puts the player at the door's right edge, facing
      // right at its left edge.
      if (this.getAction(0) == 32) {
         if (this.isFacingLeft(0)) {
            this.setPosition(0, MainCanvas.npcLayer.getX(this.npcIndex) + MainCanvas.npcLayer.getOffsetX(this.npcIndex) + MainCanvas.npcLayer.getWidth(this.npcIndex) - this.getOffsetX(0) - 1, this.getY(0));
         } else {
            this.setPosition(0, MainCanvas.npcLayer.getX(this.npcIndex) + MainCanvas.npcLayer.getOffsetX(this.npcIndex) - this.getWidth(0) - this.getOffsetX(0) + 1, this.getY(0));
         }
      }

      // Final death: when the animation reaches key 46 it is held on 16, and levelDone plus fading
      // hand over to drawTransition, which sends the game to the ending.
      if (this.getAction(0) == 16 && this.retries == 0) {
         if (this.getKey(0) == 46) {
            this.setAnim(0, 16, 6);
            this.levelDone = true;
            this.fading = true;
         }

      } else {
         // A non-final death that reaches key 38 costs one retry and restores energy 30 and health
         // 100. hurtTimer starts at 1, so the revived player gets about 30 updates without damage.
         if (this.getAction(0) == 16 && this.getKey(0) == 38) {
            --this.retries;
            this.energy = 30;
            this.health = 100;
            this.setAnim(0, 14, 0);
            ++this.hurtTimer;
         }

         // The door-release animation (25) without a pending monster sets the player back to pose
         // 14 and the door to pose 2.
         if (!this.attacking && this.getAction(0) == 25) {
            this.setPose(0, (byte)14);
            MainCanvas.npcLayer.setPose(this.npcIndex, (byte)2);
         }

         if (this.hurtTimer != 0) {
            ++this.hurtTimer;
            if (this.hurtTimer > 30) {
               this.hurtTimer = 0;
            }
         }

         // checkLedge runs before the camera and screen clamps so that a ledge snap is included in
         // them.
         this.checkLedge();
         MapData.scrollBy(0);
         // Keeps the body inside the 176-pixel-wide view: a left edge at screen x −4 is pushed
         // right by 4, and a right edge past 176 is pulled back by the excess.
         if (MapData.toScreenX(this.getX(0) + this.getOffsetX(0)) < 0) {
            int x = this.getX(0);
            this.setPosition(0, x + Math.abs(MapData.toScreenX(this.getX(0) + this.getOffsetX(0))), this.getY(0));
         }

         if (MapData.toScreenX(this.getX(0) + this.getOffsetX(0) + this.getWidth(0)) > 176) {
            int x = this.getX(0);
            this.setPosition(0, x - (MapData.toScreenX(this.getX(0) + this.getOffsetX(0) + this.getWidth(0)) - 176), this.getY(0));
         }

         if (MapData.toScreenY(this.getY(0) + this.getOffsetY(0)) < 0) {
            int x = this.getX(0);
            int y = this.getY(0);
            this.setPosition(0, x, y + Math.abs(MapData.toScreenY(this.getY(0) + this.getOffsetY(0))));
         }

         // The feet are kept at least 5 pixels above the bottom of the screen.
         if (MapData.toScreenY(this.getY(0) + this.getOffsetY(0) + this.getHeight(0)) > MapData.getHeight() - 5) {
            int x = this.getX(0);
            int y = this.getY(0);
            this.setPosition(0, x, y - (MapData.toScreenY(this.getY(0) + this.getOffsetY(0) + this.getHeight(0)) - (MapData.getHeight() - 5)));
         }

         // The camera follows vertical speed while rising with the top above screen y 90, or while
         // falling with the bottom below y 160.
         if (MapData.toScreenY(this.getY(0) + this.getOffsetY(0)) >= 90 || this.getVerticalSpeed(0) >= 0) {
            if (MapData.toScreenY(this.getY(0) + this.getOffsetY(0) + this.getHeight(0)) > 160 && this.getVerticalSpeed(0) > 0) {
               MapData.scrollBy(this.getVerticalSpeed(0));
            }
         } else {
            MapData.scrollBy(this.getVerticalSpeed(0));
         }

         cameraY: {
            // When not moving vertically, the camera drifts 2 pixels per update until the top is
            // at least y 90 and the bottom at most y 160.
            if (this.getVerticalSpeed(0) == 0) {
               if (MapData.toScreenY(this.getY(0) + this.getOffsetY(0)) < 90) {
                  MapData.scrollBy(-2);
                  break cameraY;
               }
            }

            if (MapData.toScreenY(this.getY(0) + this.getOffsetY(0) + this.getHeight(0)) > 160 && this.getVerticalSpeed(0) == 0) {
               MapData.scrollBy(2);
            }
         }

         // Collision, horizontal scroll and command handling are all skipped during actions 8 and
         // 6, so a stored key waits until those animations finish.
         if (this.getAction(0) != 8 && this.getAction(0) != 6) {
            if (this.adjustPosition() && this.getAction(0) == 8 && this.getAction(0) == 6) {
               MapData.scrollY(0);
            } else {
               // Horizontal scroll starts at 0 on each update. Moving right means facing right
               // outside actions 11 and 18, or facing left inside them. Example: a left edge at
               // screen x 80 scrolls by 80 − 75 = 5; anything past 85 scrolls by the maximum of
               // 10.
               MapData.scrollY(0);
               if (MapData.toScreenX(this.getX(0) + this.getOffsetX(0)) > 75 && (this.getAction(0) != 11 && this.getAction(0) != 18 && !this.isFacingLeft(0) || this.isFacingLeft(0) && (this.getAction(0) == 11 || this.getAction(0) == 18))) {
                  if (MapData.toScreenX(this.getX(0) + this.getOffsetX(0)) > 85) {
                     MapData.scrollY(10);
                  } else {
                     MapData.scrollY(MapData.toScreenX(this.getX(0) + this.getOffsetX(0)) - 75);
                  }
               } else {
                  // Leftward mirror: a right edge at 95 scrolls by 95 − 100 = −5, and one below 90
                  // scrolls by −10.
                  if (MapData.toScreenX(this.getX(0) + this.getOffsetX(0) + this.getWidth(0)) < 100 && (this.isFacingLeft(0) && this.getAction(0) != 11 && this.getAction(0) != 18 || !this.isFacingLeft(0) && (this.getAction(0) == 18 || this.getAction(0) == 11))) {
                     if (MapData.toScreenX(this.getX(0) + this.getOffsetX(0) + this.getWidth(0)) < 90) {
                        MapData.scrollY(-10);
                     } else {
                        MapData.scrollY(MapData.toScreenX(this.getX(0) + this.getOffsetX(0) + this.getWidth(0)) - 100);
                     }
                  }
               }
            }

            this.processCommand();
         }

      }
   }

   /**
    * Looks up to four tile rows (16 to 64 pixels) above the target's top edge for a solid cell
    * (type 1). It tests two columns on each row: 5 pixels inside the target's edge on the player's
    * side, and one player-width further out. Any hit returns true.
    */
   private boolean hasCeilingAbove() {
      boolean found = false;
      int topY = MainCanvas.monsterLayer.getY(this.targetIndex) + MainCanvas.monsterLayer.getOffsetY(this.targetIndex);
      int edgeX;
      if (this.isFacingLeft(0)) {
         edgeX = MainCanvas.monsterLayer.getX(this.targetIndex) + MainCanvas.monsterLayer.getOffsetX(this.targetIndex) + MainCanvas.monsterLayer.getWidth(this.targetIndex) - 5;
      } else {
         edgeX = MainCanvas.monsterLayer.getX(this.targetIndex) + MainCanvas.monsterLayer.getOffsetX(this.targetIndex) + 5;
      }

      for(int row = 1; row < 5; ++row) {
         if (MapData.getCell(edgeX, topY - 16 * row) == 1) {
            found = true;
            break;
         }

         if (this.isFacingLeft(0)) {
            if (MapData.getCell(edgeX + this.getWidth(0), topY - 16 * row) == 1) {
               return true;
            }
         } else {
            if (MapData.getCell(edgeX - this.getWidth(0), topY - 16 * row) == 1) {
               return true;
            }
         }
      }

      return found;
   }

   // Snaps onto a platform tile that the leading edge has reached.
   private void checkLedge() {
      // Only applies during action 1. The top edge is tested at the front and back corners.
      if (this.getAction(0) == 1) {
         int topY = this.getY(0) + this.getOffsetY(0);
         int frontX;
         int backX;
         if (this.isFacingLeft(0)) {
            frontX = this.getX(0) + this.getOffsetX(0);
            backX = this.getX(0) + this.getOffsetX(0) + this.getWidth(0);
         } else {
            frontX = this.getX(0) + this.getOffsetX(0) + this.getWidth(0);
            backX = this.getX(0) + this.getOffsetX(0);
         }

         if (MapData.getCell(frontX, topY) == 3) {
            // When the front top corner touches a type-3 cell and the back one is empty, the
            // player moves to action 8 and stands on that row. Example: a top at y 70 gives row
            // start 64, so the bottom is placed at 63.
            if (MapData.getCell(backX, topY) == 0) {
               this.setAnim(0, 8, 0);
               this.setPosition(0, this.getX(0), (this.getY(0) + this.getOffsetY(0)) / 16 * 16 - 1 - this.getOffsetY(0) - this.getHeight(0));
            }
         }

      }
   }

   /**
    * Starts a seal: draws five digits, shows them on HUD sprites 0..4 above the door, and switches
    * processCommand into digit entry with the timer reset.
    */
   public void randomizeSeals() {
      for(int i = 0; i < 5; ++i) {
         // nextInt() % 10 lies in −9..9, so Math.abs gives a digit 0..9.
         this.sealKeys[i] = (byte)Math.abs(this.random.nextInt() % 10);
         MainCanvas.hudLayer.setAnim(i, this.sealKeys[i], 0);
         // Digits are spaced 25 pixels apart, starting 50 pixels left of and 50 pixels above the
         // door's position.
         MainCanvas.hudLayer.setPosition(i, MainCanvas.npcLayer.getX(this.npcIndex) - 50 + i * 25, MainCanvas.npcLayer.getY(this.npcIndex) - 50);
         MainCanvas.hudLayer.setCounter(i, (short)-1);
         MainCanvas.hudLayer.setMode(i, (short)1);
         this.inputKeys[i] = -1;
      }

      this.inputTimer = 0;
      // -1 discards any key pressed before the digits appeared.
      this.command = -1;
      this.awaitingInput = true;
   }

   /**
    * Each probe below returns isFree's answer, so true means the point hits a blocking cell. This
    * one tests the top-left corner with direction 0, where only type-1 cells block.
    */
   private boolean canMoveDown(boolean ladderOnly) {
      return this.isFree(this.getX(0) + this.getOffsetX(0), this.getY(0) + this.getOffsetY(0), (byte)0, ladderOnly);
   }

   /**
    * Bottom-left corner, direction 2: type-1 cells block, and so do type-3 cells while not rising.
    */
   public boolean canMoveUp(boolean ladderOnly) {
      return this.isFree(this.getX(0) + this.getOffsetX(0), this.getY(0) + this.getOffsetY(0) + this.getHeight(0), (byte)2, ladderOnly);
   }

   /**
    * Top-right corner, direction 1: only type-1 cells block.
    */
   private boolean canMoveRight(boolean ladderOnly) {
      return this.isFree(this.getX(0) + this.getOffsetX(0) + this.getWidth(0), this.getY(0) + this.getOffsetY(0), (byte)1, ladderOnly);
   }

   /**
    * Bottom-right corner, direction 3: like canMoveUp, type 3 also blocks while not rising.
    */
   public boolean canMoveLeftUp(boolean ladderOnly) {
      return this.isFree(this.getX(0) + this.getOffsetX(0) + this.getWidth(0), this.getY(0) + this.getOffsetY(0) + this.getHeight(0), (byte)3, ladderOnly);
   }

   /**
    * One pixel below the bottom-left corner, direction 4: type-4 cells also block, and type 3 does
    * while not rising.
    */
   private boolean canMoveLeftDown(boolean ladderOnly) {
      return this.isFree(this.getX(0) + this.getOffsetX(0), this.getY(0) + this.getOffsetY(0) + this.getHeight(0) + 1, (byte)4, ladderOnly);
   }

   /**
    * One pixel below the bottom-right corner, direction 5, with the same cell rules as
    * canMoveLeftDown.
    */
   private boolean canMoveRightDown(boolean ladderOnly) {
      return this.isFree(this.getX(0) + this.getOffsetX(0) + this.getWidth(0), this.getY(0) + this.getOffsetY(0) + this.getHeight(0) + 1, (byte)5, ladderOnly);
   }

   /**
    * Extra probes, all passed as direction 6 so that only type-1 cells block: 1 top middle, 2
    * bottom middle, 3 and 4 the left and right edges 8 pixels above the bottom, 5 the middle 8
    * above the bottom, 6 the middle one pixel below. Any other value gives false.
    */
   public boolean canMoveInDirection(byte direction, boolean ladderOnly) {
      if (direction == 1) {
         return this.isFree(this.getX(0) + this.getOffsetX(0) + this.getWidth(0) / 2, this.getY(0) + this.getOffsetY(0), (byte)6, ladderOnly);
      } else if (direction == 2) {
         return this.isFree(this.getX(0) + this.getOffsetX(0) + this.getWidth(0) / 2, this.getY(0) + this.getOffsetY(0) + this.getHeight(0), (byte)6, ladderOnly);
      } else if (direction == 3) {
         return this.isFree(this.getX(0) + this.getOffsetX(0), this.getY(0) + this.getOffsetY(0) + this.getHeight(0) - 8, (byte)6, ladderOnly);
      } else if (direction == 4) {
         return this.isFree(this.getX(0) + this.getOffsetX(0) + this.getWidth(0), this.getY(0) + this.getOffsetY(0) + this.getHeight(0) - 8, (byte)6, ladderOnly);
      } else if (direction == 5) {
         return this.isFree(this.getX(0) + this.getOffsetX(0) + this.getWidth(0) / 2, this.getY(0) + this.getOffsetY(0) + this.getHeight(0) - 8, (byte)6, ladderOnly);
      } else {
         return direction == 6 ? this.isFree(this.getX(0) + this.getOffsetX(0) + this.getWidth(0) / 2, this.getY(0) + this.getOffsetY(0) + this.getHeight(0) + 1, (byte)6, ladderOnly) : false;
      }
   }

   // Tests the map cell at a point; off-screen left, top or right counts as a hit.
   private boolean isFree(int px, int py, byte direction, boolean ladderOnly) {
      try {
         if (MapData.toScreenX(px) < 0) {
            return true;
         } else {
            if (MapData.toScreenY(py) < 0) {
               return true;
            } else {
               if (MapData.toScreenX(px) >= 176) {
                  return true;
               } else if (!ladderOnly) {
                  if (MapData.toScreenX(px) >= 0) {
                     if (MapData.toScreenX(px) <= 176) {
                        if (MapData.toScreenY(py) >= 0) {
                           // Points below screen y 208 never block.
                           if (MapData.toScreenY(py) > 208) {
                              return false;
                           } else {
                              if (MapData.getCell(px, py) == 1) {
                                 return true;
                              } else {
                                 // Type 4 blocks only the two below-feet probes (directions 4 and
                                 // 5), so it can be stood on.
                                 if (direction == 4 || direction == 5) {
                                    if (MapData.getCell(px, py) == 4) {
                                       return true;
                                    }
                                 }

                                 // Type 3 blocks directions 2..5 only while the vertical speed is
                                 // not negative, so it is ignored while moving upward.
                                 if (this.getVerticalSpeed(0) >= 0 && direction > 1 && direction < 6) {
                                    if (MapData.getCell(px, py) == 3) {
                                       return true;
                                    }
                                 }

                                 return false;
                              }
                           }
                        } else {
                           return false;
                        }
                     } else {
                        return false;
                     }
                  } else {
                     return false;
                  }
               } else {
                  if (MapData.getCell(px, py) != 4) {
                     return false;
                  } else {
                     return true;
                  }
               }
            }
         }
      } catch (Exception e) {
         System.out.println("playisWith:" + e.toString());
         return false;
      }
   }

   /**
    * Pushes the body out of blocking cells along its direction of motion and reports whether a
    * horizontal push happened. The tile-edge arithmetic assumes 16-pixel cells.
    */
   private boolean adjustPosition() {
      boolean blocked = false;
      // While rising, horizontal pushes only happen when the side is blocked and the top corner or
      // top middle is clear, so a head bump is not mistaken for a wall.
      if (this.getVerticalSpeed(0) < 0) {
         if (this.getHorizontalSpeed(0) > 0 && (this.canMoveRight(false) || this.canMoveInDirection((byte)4, false) || this.canMoveLeftUp(false)) && !this.canMoveInDirection((byte)1, false) && !this.canMoveDown(false)) {
            blocked = true;
            this.setPosition(0, MapData.toTileX(this.getX(0) + this.getOffsetX(0) + this.getWidth(0)) * 16 - 1 - this.getOffsetX(0) - this.getWidth(0), this.getY(0));
         }

         if (this.getHorizontalSpeed(0) < 0 && (this.canMoveDown(false) || this.canMoveInDirection((byte)3, false) || this.canMoveUp(false)) && !this.canMoveInDirection((byte)1, false) && !this.canMoveRight(false)) {
            blocked = true;
            this.setPosition(0, (MapData.toTileX(this.getX(0) + this.getOffsetX(0)) + 1) * 16 + 1 - this.getOffsetX(0), this.getY(0));
         }

         // Head hit: y is set so the bottom lands at (row of the bottom + 1) × 16 + 1.
         if (this.canMoveDown(false) || this.canMoveInDirection((byte)1, false) || this.canMoveRight(false)) {
            int x = this.getX(0);
            this.setPosition(0, x, (MapData.toTileY(this.getY(0) + this.getOffsetY(0) + this.getHeight(0)) + 1) * 16 + 1 - this.getHeight(0) - this.getOffsetY(0));
         }
      } else if (this.getVerticalSpeed(0) > 0) {
         if (this.getHorizontalSpeed(0) > 0 && (this.canMoveInDirection((byte)4, false) || this.canMoveRight(false)) && !this.canMoveInDirection((byte)2, false) && !this.canMoveUp(false)) {
            blocked = true;
            this.setPosition(0, MapData.toTileX(this.getX(0) + this.getOffsetX(0) + this.getWidth(0)) * 16 - 1 - this.getOffsetX(0) - this.getWidth(0), this.getY(0));
         }

         if (this.getHorizontalSpeed(0) < 0 && (this.canMoveInDirection((byte)3, false) || this.canMoveDown(false)) && !this.canMoveInDirection((byte)2, false) && !this.canMoveLeftUp(false)) {
            blocked = true;
            this.setPosition(0, (MapData.toTileX(this.getX(0) + this.getOffsetX(0)) + 1) * 16 + 1 - this.getOffsetX(0), this.getY(0));
         }

         // Landing: a bottom probe hit turns action 1 into 3 and action 2 into 9. The feet are
         // snapped to row × 16 − 1; for example, a bottom at y 165 in row 10 ends at 159.
         if (this.isFacingLeft(0) && this.canMoveLeftUp(false) || !this.isFacingLeft(0) && this.canMoveUp(false) || this.canMoveInDirection((byte)2, false) || this.isFacingLeft(0) && this.canMoveUp(false) && !this.canMoveInDirection((byte)3, false) || !this.isFacingLeft(0) && this.canMoveLeftUp(false) && !this.canMoveInDirection((byte)4, false)) {
            if (this.getAction(0) == 1) {
               this.setAnim(0, 3, 0);
            } else if (this.getAction(0) == 2) {
               this.setAnim(0, 9, 0);
            }

            int x = this.getX(0);
            this.setPosition(0, x, MapData.toTileY(this.getY(0) + this.getOffsetY(0) + this.getHeight(0)) * 16 - 1 - this.getHeight(0) - this.getOffsetY(0));
         }
      }

      // Horizontal push-out. Moving right, the right edge goes to tile × 16 − 1 (an edge at 100 in
      // tile 6 becomes 95). Moving left, the left edge goes to (tile + 1) × 16 + 1 (an edge at 50
      // in tile 3 becomes 65).
      if (this.getHorizontalSpeed(0) > 0) {
         if (this.canMoveInDirection((byte)4, false) || this.canMoveLeftUp(false) || this.canMoveRight(false)) {
            blocked = true;
            this.setPosition(0, MapData.toTileX(this.getX(0) + this.getOffsetX(0) + this.getWidth(0)) * 16 - 1 - this.getOffsetX(0) - this.getWidth(0), this.getY(0));
         }
      } else if (this.getHorizontalSpeed(0) < 0 && (this.canMoveInDirection((byte)3, false) || this.canMoveUp(false) || this.canMoveDown(false))) {
         blocked = true;
         this.setPosition(0, (MapData.toTileX(this.getX(0) + this.getOffsetX(0)) + 1) * 16 + 1 - this.getOffsetX(0), this.getY(0));
      }

      // At rest, on no platform and not climbing, this switches to action 2 when nothing is under
      // the feet, and snaps the feet onto a floor the body overlaps.
      if (this.getVerticalSpeed(0) == 0 && this.platformIndex == -1 && this.getAction(0) != 4 && (this.getAction(0) < 28 || this.getAction(0) > 31)) {
         if (this.getAction(0) != 1 && !this.canMoveLeftDown(false) && !this.canMoveRightDown(false) && !this.canMoveInDirection((byte)6, false) && this.getAction(0) != 2) {
            this.setAnim(0, 2, 0);
         }

         if (this.canMoveUp(false) || this.canMoveInDirection((byte)2, false) || this.canMoveLeftUp(false)) {
            int x = this.getX(0);
            this.setPosition(0, x, MapData.toTileY(this.getY(0) + this.getOffsetY(0) + this.getHeight(0)) * 16 - 1 - this.getHeight(0) - this.getOffsetY(0));
         }
      }

      return blocked;
   }

   /**
    * Advances the sprite frames first, so the player logic for state 0 sees the current action and
    * key.
    */
   public void onStateChange(int state) {
      this.updateFrame(state);
      if (state == 0) {
         this.updatePlayer();
      }

   }

   /**
    * Drops the image references so they can be collected; drawHud and drawStatusPanel need them,
    * so this must not run while play is still being drawn.
    */
   public void releaseImages() {
      this.imgPauseUp = null;
      this.imgPauseDown = null;
      this.imgPauseThis = null;
      this.imgPauseBack = null;
      this.imgPause = null;
      this.imgHead = null;
      this.imgNumber = null;
      this.imgDao = null;
   }

   /**
    * Draws score, lives, charges, stage progress and the bars, then the dialog, the fade and the
    * status panel on top, in that order. The number image is a strip of 7-pixel digit cells: digit
    * d is shown by clipping a 7×7 box and drawing the strip d × 7 pixels to the left.
    */
   public void drawHud(Graphics g) {
      int digits = String.valueOf(GameHelper.bestScore).length();

      // The score is padded to six digits with the strip's first cell. Example: 12345 has 5
      // digits, so one pad is drawn at x 110 and the digits at 118..150; the "3" is drawn at 134 −
      // 21.
      for(int i = 0; i < 6 - digits; ++i) {
         g.setClip(110 + i * 8, 10, 7, 7);
         g.drawImage(this.imgNumber, 110 + i * 8, 10, 0);
      }

      for(int i = 0; i < digits; ++i) {
         g.setClip(110 + (6 - digits) * 8 + i * 8, 10, 7, 7);
         g.drawImage(this.imgNumber, 110 + (6 - digits) * 8 + i * 8 - Integer.parseInt(String.valueOf(GameHelper.bestScore).substring(i, i + 1)) * 7, 10, 0);
      }

      g.setClip(0, 0, 176, 220);
      g.drawImage(this.imgHead, 5, 5, 0);
      g.setClip(25, 30, 7, 7);
      // Lives left as a single digit, with 2 at the start.
      g.drawImage(this.imgNumber, 25 - this.retries * 7, 30, 0);
      g.setClip(5, MapData.getHeight() - 20, 10, 16);
      Image img = this.imgDao;
      g.drawImage(img, 5, MapData.getHeight() - 20, 0);
      g.setClip(20, MapData.getHeight() - 15, 7, 7);
      img = this.imgNumber;
      // The charges count as two digits, tens at x 20 and units at x 28.
      int digitX = 20 - this.charges / 10 * 7;
      g.drawImage(img, digitX, MapData.getHeight() - 15, 0);
      g.setClip(28, MapData.getHeight() - 15, 7, 7);
      img = this.imgNumber;
      digitX = 28 - this.charges % 10 * 7;
      g.drawImage(img, digitX, MapData.getHeight() - 15, 0);
      // The seal progress counter is shown only in substages that have a goal: not in the
      // tutorial, not in level 1 substage 2, not in level 2 substages 2 and 4, and not in level 4
      // substage 3.
      if (!tutorialMode && (GameHelper.level == 1 && this.subStage != 2 || GameHelper.level == 2 && this.subStage != 2 && this.subStage != 4 || GameHelper.level == 3 || GameHelper.level == 4 && this.subStage < 3)) {
         g.setClip(40, MapData.getHeight() - 20, 15, 16);
         img = this.imgDao;
         g.drawImage(img, 30, MapData.getHeight() - 20, 0);
         g.setClip(60, MapData.getHeight() - 15, 7, 7);
         img = this.imgNumber;
         // Shows the seals taken in this stage, total − killBase, as two digits, then "/" and
         // goalCount.
         digitX = 60 - (this.sealedCount + this.bonusSeals + this.extraSeals - this.killBase) / 10 * 7;
         g.drawImage(img, digitX, MapData.getHeight() - 15, 0);
         g.setClip(68, MapData.getHeight() - 15, 7, 7);
         img = this.imgNumber;
         digitX = 68 - (this.sealedCount + this.bonusSeals + this.extraSeals - this.killBase) % 10 * 7;
         g.drawImage(img, digitX, MapData.getHeight() - 15, 0);
         g.setClip(86, MapData.getHeight() - 15, 7, 7);
         img = this.imgNumber;
         digitX = 86 - this.goalCount / 10 * 7;
         g.drawImage(img, digitX, MapData.getHeight() - 15, 0);
         g.setClip(94, MapData.getHeight() - 15, 7, 7);
         img = this.imgNumber;
         digitX = 94 - this.goalCount % 10 * 7;
         g.drawImage(img, digitX, MapData.getHeight() - 15, 0);
         g.setClip(0, 0, 176, 220);
         GameHelper.drawOutlinedText(g, "/", 78, MapData.getHeight() - 17, 0);
      }

      g.setClip(0, 0, 176, 220);
      g.setColor(212, 0, 0);
      // Bars are 50 pixels at 100: health in red at y 14 and energy in blue at y 24.
      g.fillRect(32, 14, this.health / 2, 3);
      g.setColor(0, 183, 237);
      g.fillRect(32, 24, this.energy / 2, 3);
      this.drawDialog(g);
      this.drawTransition(g);
      if (this.statusShown) {
         this.drawStatusPanel(g);
      }

   }

   /**
    * Ladder test using only type-4 cells. Going up, it enters or stays on the ladder (action 4)
    * when both top corners or both bottom corners touch ladder cells. Going down, it also looks at
    * the two cells under the feet. A true result means the ladder move applies.
    */
   public boolean tryAttackAt(boolean upward) {
      if (upward) {
         // Already climbing, with no corner on a ladder cell: the climb ends in action 14 and the
         // command is cleared, with true returned so the caller does not also try a wall climb.
         if ((this.getAction(0) == 4 || this.getAction(0) > 27 && this.getAction(0) < 32) && !this.canMoveDown(true) && !this.canMoveUp(true) && !this.canMoveRight(true) && !this.canMoveLeftUp(true)) {
            this.setAnim(0, 14, 0);
            this.command = 0;
            return true;
         }

         // Neither corner pair is fully on the ladder, so there is no climb.
         if ((!this.canMoveDown(true) || !this.canMoveRight(true)) && (!this.canMoveUp(true) || !this.canMoveLeftUp(true))) {
            return false;
         }

         // Climbing animations 28..31 map to action 4 with 0..3 as the third argument of setAnim,
         // so the climb resumes where it was; any other action starts at 0.
         if (this.getAction(0) != 4) {
            if (this.getAction(0) == 28) {
               this.setAnim(0, 4, 0);
            } else if (this.getAction(0) == 29) {
               this.setAnim(0, 4, 1);
            } else if (this.getAction(0) == 30) {
               this.setAnim(0, 4, 2);
            } else if (this.getAction(0) == 31) {
               this.setAnim(0, 4, 3);
            } else {
               this.setAnim(0, 4, 0);
            }
         }

         return true;
      } else if (!this.canMoveDown(true) && !this.canMoveUp(true) && !this.canMoveRight(true) && !this.canMoveLeftUp(true) && this.canMoveLeftDown(true) && this.canMoveRightDown(true)) {
         if (this.getAction(0) != 4) {
            if (this.getAction(0) == 28) {
               this.setAnim(0, 4, 0);
            } else if (this.getAction(0) == 29) {
               this.setAnim(0, 4, 1);
            } else if (this.getAction(0) == 30) {
               this.setAnim(0, 4, 2);
            } else if (this.getAction(0) == 31) {
               this.setAnim(0, 4, 3);
            } else {
               this.setAnim(0, 4, 0);
            }
         }

         return true;
      } else if ((!this.canMoveDown(true) || !this.canMoveRight(true)) && (!this.canMoveUp(true) || !this.canMoveLeftUp(true)) || !this.canMoveLeftDown(true) || !this.canMoveRightDown(true)) {
         if ((this.getAction(0) == 4 || this.getAction(0) > 27 && this.getAction(0) < 32) && !this.canMoveLeftDown(true) && !this.canMoveRightDown(true)) {
            this.setAnim(0, 14, 0);
            this.command = 0;
            return false;
         } else {
            return false;
         }
      } else {
         if (this.getAction(0) != 4) {
            if (this.getAction(0) == 28) {
               this.setAnim(0, 4, 0);
            } else if (this.getAction(0) == 29) {
               this.setAnim(0, 4, 1);
            } else if (this.getAction(0) == 30) {
               this.setAnim(0, 4, 2);
            } else if (this.getAction(0) == 31) {
               this.setAnim(0, 4, 3);
            } else {
               this.setAnim(0, 4, 0);
            }
         }

         return true;
      }
   }

   /**
    * Wall climb in the facing direction, probing 3 pixels ahead. It returns false when there is no
    * wall at foot or mid-body height. A wall that still blocks at head height starts the hang
    * (action 7). Otherwise the player is lifted onto the first clear step.
    */
   private boolean tryClimb() {
      if (this.isFacingLeft(0)) {
         if (this.isFree(this.getX(0) + this.getOffsetX(0) - 3, this.getY(0) + this.getOffsetY(0) + this.getHeight(0), (byte)0, false) || this.isFree(this.getX(0) + this.getOffsetX(0) - 3, this.getY(0) + this.getOffsetY(0) + this.getHeight(0) / 2, (byte)6, false)) {
            if (this.isFree(this.getX(0) + this.getOffsetX(0) - 3, this.getY(0) + this.getOffsetY(0), (byte)2, false)) {
               this.setAnim(0, 7, 0);
               return true;
            }

            // Tries heights 16, 32 and 48 above the feet. Example: a one-tile wall is clear at
            // step 1, so the player rises 16 pixels and plays action 6. If no step is clear, true
            // is still returned with no change.
            for(int step = 1; step < 4; ++step) {
               if (!this.isFree(this.getX(0) + this.getOffsetX(0) - 3, this.getY(0) + this.getOffsetY(0) + this.getHeight(0) - step * 16, (byte)0, false)) {
                  this.setAnim(0, 6, 0);
                  this.setPosition(0, this.getX(0), this.getY(0) - step * 16);
                  return true;
               }
            }

            return true;
         }
      } else if (this.isFree(this.getX(0) + this.getOffsetX(0) + this.getWidth(0) + 3, this.getY(0) + this.getOffsetY(0) + this.getHeight(0), (byte)1, false) || this.isFree(this.getX(0) + this.getOffsetX(0) + this.getWidth(0) + 3, this.getY(0) + this.getOffsetY(0) + this.getHeight(0) / 2, (byte)1, false)) {
         if (this.isFree(this.getX(0) + this.getOffsetX(0) + this.getWidth(0) + 3, this.getY(0) + this.getOffsetY(0), (byte)3, false)) {
            this.setAnim(0, 7, 0);
            return true;
         }

         for(int step = 1; step < 4; ++step) {
            if (!this.isFree(this.getX(0) + this.getOffsetX(0) + this.getWidth(0) + 3, this.getY(0) + this.getOffsetY(0) + this.getHeight(0) - step * 16, (byte)1, false)) {
               this.setAnim(0, 6, 0);
               this.setPosition(0, this.getX(0), this.getY(0) - step * 16);
               return true;
            }
         }

         return true;
      }

      return false;
   }

   /**
    * Draws the dialog box only while stageOver is true: a green and red border with a blue fill,
    * 45 pixels tall at the bottom of the screen. It then shows the current page of the step's
    * text.
    */
   private void drawDialog(Graphics g) {
      if (!this.stageOver) {
         return;
      } else {
         if (this.stageOver) {
            int y = this.dialogY;
            // The box is placed immediately at height − 45, whatever dialogY held before.
            if (y > MapData.getHeight() - 45) {
               this.dialogY = MapData.getHeight() - 45;
            }
         }

         int width = MapData.getWidth();
         g.setClip(0, 0, width, MapData.getHeight());
         g.setColor(0, 255, 0);
         g.drawRect(0, this.dialogY, 176, 45);
         g.setColor(255, 0, 0);
         g.drawRect(1, this.dialogY + 1, 174, 43);
         g.setColor(0, 0, 255);
         g.fillRect(2, this.dialogY + 2, 172, 41);
         g.setFont(GameHelper.smallFont);
         String text = "";
         // The tutorial shows one text per stepIndex from 0 to 15. In levels 1 and 2, substage 2
         // has its own message, and every other stage end shares one.
         if (tutorialMode) {
            switch(this.stepIndex) {
            case 0:
               text = "欢迎来到教学关卡，在这里将带领你熟悉整个游戏的操作。如果你是第一次进入游戏，建议你按照教学流程学习一遍。如果你不是第一次或者想直接进入游戏，请按右软键。那么首先，请向前走一段距离。";
               break;
            case 1:
               text = "不错，首先你已经迈出了第一步。接下来前方有个小高台，请走过去紧贴着它，按上键或数字键2，爬上它！";
               break;
            case 2:
               text = "你已经完成了你的第一次攀爬，接下来向前走，前方有上下两个平台，利用下面的平台爬上上面的平台，按上键或数字键2，然后跳到小高层上！";
               break;
            case 3:
               text = "接下来，向前走看见一个梯子，按上键或数字键2，利用它爬上小高层！";
               break;
            case 4:
               text = "好，接下来让我们挑战下一个难度，从2层上跳下来，向左走会看到一个小柜子，走到它旁边按数字键8或下键，看看会发生什么？";
               break;
            case 5:
               text = "看到了什么？对，你抓住了柜子，接下来左右移动看看，你可以推或拉它，来推一次拉一次试试看！";
               break;
            case 6:
               text = "可能你会问怎么松开柜子？简单，只要再按一下数字键8就可以了，是不是很简单？我们来次高的攀爬，看到右面的高台了吧？当然，这个高度你无法直接爬上它，试着利用小柜子作跳板，在紧靠着柜子而且并没有抓住它的时候，按数字键2你就会爬上它！";
               break;
            case 7:
               text = "爬上它了?你会看到一个飘浮的魂魄，捡取它，它会使你接下来的行动变的简单！";
               break;
            case 8:
               text = "好的，那么我们接下来要进行的就是最后也是最难的教学！这需要你去找到一个画着十字的门，打开它！记住，你必须站在十字的中心才可以按数字键7打开它！";
               break;
            case 9:
               text = "很好，你已经打开它了！你已经藏到了怪物看不到的地方，接下来试着把这只丑陋的怪物关到门里！关门同样是按7号键！但是一定要等怪物的大部分身体都进入门内了，才能成功。这里就需要用到刚刚捡取的魂魄了，你可以走到门前按数字键3把它放到门前，那么怪物就会被吸引过来，当然你也可以牺牲自己去吸引它，接下来就看你的了，加油！";
               break;
            case 10:
               text = "嗯，看到门上显示的5个数字了？这个才是关键，能不能永久的封住它，取决于你封印的的速度！只有在怪物撞开门之前，完成这个封印你才能永久的封住它。如果被它挣脱开，作为封印的执行者，你要受到封印的反伤害！那么要开始喽！";
               break;
            case 11:
               text = "干的漂亮！你已经完成了最难的部分！在门旁边站一会，你会发现门上的十字又恢复了流动，封印住的怪物已经被转化为魂魄，拾取它！魂魄的另一个作用是补充你的魔法值，用来召唤封印门,按数字键1看看！";
               break;
            case 12:
               text = "接下来将是单方面的攻击！但在此之前，将告诉你增加魔法值的另一个方式，你需要走到前面的十字架下按数字键1将你的一部分血转换为能量，以满足你召唤强大的次元门的条件！记住这是以你的血为代价的！";
               break;
            case 13:
               text = "现在你已经掌握了一个强大的技能，在你遇到下个怪的时候，在它接近你的时候你可以利用数字键5发射一个强力封印，打中它后将会直接打开次元门送它回老家！切记，这个封印飞行的距离非常短！";
               break;
            case 14:
               text = "接下来，将教你最后也是在最危急的时刻用来保命的一招！这招将消耗你大量的鲜血，不到最后时刻轻易不要用到它！那么下面在看到最后一个怪物的时候，离它两步左右的时候，按数字键9，看看它的效果吧！";
               break;
            case 15:
               text = "恭喜你！已经完成了整个游戏的教学关！那么接下来将是真正的考验，期待这世界在你的手中恢复平静，将恶魔永远的封印住！";
            }
         } else if (GameHelper.level < 3 && this.subStage == 2) {
            text = "你已经成功的摆脱了蝙蝠的追击，向下一关进发吧！";
         } else {
            text = "这里的怪物已经消灭掉了，你成功的守护了这里，但还有其他区域的怪物等着你去消灭掉，去封印它们吧！";
         }

         this.paginate(text, (byte)12, (byte)2);
         this.drawWrappedText(g, text, (byte)12, 15, MapData.getHeight() - 39, 0 + this.pageIndex * 2, 1 + this.pageIndex * 2);
      }
   }

   /**
    * Rounds the character count up to whole pages. Example: 100 characters at 12 per line and 2
    * lines per page gives 100 / 12 / 2 = 4, and 4 × 24 = 96 < 100, so there are 5 pages.
    */
   private void paginate(String text, byte lineLength, byte linesPerPage) {
      this.pageCount = (byte)(text.length() / lineLength / linesPerPage);
      if (this.pageCount * lineLength * linesPerPage < text.length()) {
         ++this.pageCount;
      }

   }

   // Draws lines firstLine..lastLine of the text, lineLength characters each.
   private void drawWrappedText(Graphics g, String text, byte lineLength, int x, int y, int firstLine, int lastLine) {
      try {
         g.setColor(255, 255, 255);
         g.setFont(GameHelper.smallFont);

         // Lines are drawn 20 pixels apart, starting at firstLine. The line at index length /
         // lineLength holds the remainder. Example: 30 characters at 12 per line give two full
         // lines and then characters 24..29. At exactly 24 characters that remainder line is empty
         // and is skipped.
         for(int line = firstLine; line < text.length() / lineLength + 1; ++line) {
            if (line == text.length() / lineLength) {
               if (line * lineLength <= text.length() - 1) {
                  g.drawString(text.substring(line * lineLength, text.length()), x, y + (line - firstLine) * 20, 0);
               }
            } else {
               g.drawString(text.substring(line * lineLength, lineLength * (line + 1)), x, y + (line - firstLine) * 20, 0);
            }

            if (line >= lastLine) {
               break;
            }
         }
      } catch (Exception e) {
         System.out.println("beginc:" + firstLine + ",max:" + lastLine + ",mission:" + this.stepIndex);
      }

   }

   /**
    * Sets stageOver when the current step's condition is met. Several tutorial steps also clamp x
    * so the player cannot leave the teaching area early. Step 1 of every normal stage, reached
    * after its dialog, starts the finish fade.
    */
   private void checkStageGoal() {
      if (tutorialMode) {
         switch(this.stepIndex) {
         case 1:
            if (this.getX(0) > 123) {
               this.stageOver = true;
            }
            break;
         case 2:
            if (this.getAction(0) == 6) {
               this.stageOver = true;
            }
            break;
         case 3:
            if (this.getX(0) > 455) {
               this.stageOver = true;
            }
            break;
         case 4:
            if (this.getX(0) > 700 && this.getY(0) < 246) {
               this.stageOver = true;
            }
            break;
         case 5:
            if (this.getAction(0) == 5) {
               this.stageOver = true;
            }
            break;
         case 6:
            // Step 6 keeps the player left of x 940 and needs both a push and a pull (actions 10
            // and 11, in either order) followed by a return to the grab, action 5.
            if (this.getX(0) > 940) {
               this.setPosition(0, 940, this.getY(0));
            }

            if (this.getAction(0) == 10 && this.sequenceState == 0) {
               this.sequenceState = 1;
            }

            if (this.getAction(0) == 11 && this.sequenceState == 0) {
               this.sequenceState = 2;
            }

            // Both a push and a pull are needed before letting go.
            if (this.getAction(0) == 10 && this.sequenceState == 2 || this.getAction(0) == 11 && this.sequenceState == 1) {
               this.sequenceState = 3;
            } else {
               if (this.sequenceState == 3 && this.getAction(0) == 5) {
                  this.stageOver = true;
               }
            }
            break;
         case 7:
            if (this.getAction(0) == 8) {
               this.stageOver = true;
            }
            break;
         case 8:
            // Step 8 completes as soon as any charge is held.
            if (this.charges != 0) {
               this.stageOver = true;
            }
            break;
         case 9:
            if (this.getX(0) > 1540) {
               this.setPosition(0, 1540, this.getY(0));
            }

            if (this.getAction(0) == 24) {
               this.stageOver = true;
            }
            break;
         case 10:
            if (this.getX(0) > 1540) {
               this.setPosition(0, 1540, this.getY(0));
            }

            if (this.getAction(0) == 26) {
               this.stageOver = true;
            }
            break;
         case 11:
            if (this.getX(0) > 1540) {
               this.setPosition(0, 1540, this.getY(0));
            }

            if (this.getAction(0) == 14 && this.sealDone) {
               this.stageOver = true;
            }
            break;
         case 12:
            // Step 12 completes once the energy from step 11's refill is above 0.
            if (this.energy > 0) {
               this.stageOver = true;
            }

            if (this.getX(0) > 1540) {
               this.setPosition(0, 1540, this.getY(0));
            }
            break;
         case 13:
            // Steps 13 and 15 restore health whenever it drops to the cost threshold, so the
            // learner can keep retrying the move.
            if (this.health <= 30) {
               this.health = 100;
            }

            if (this.getX(0) > 1620) {
               this.setPosition(0, 1620, this.getY(0));
            }

            if (this.getAction(0) == 19) {
               this.stageOver = true;
            }
            break;
         case 14:
            if (this.getX(0) > 1975) {
               this.setPosition(0, 1975, this.getY(0));
            }

            if (MainCanvas.player.pickedIndex != -1) {
               this.stageOver = true;
            }
            break;
         case 15:
            if (this.health <= 40) {
               this.health = 100;
            }

            // Step 15 completes when the action-27 move is used while any monster touches the
            // player.
            if (this.getAction(0) == 27) {
               int hit = 0;

               for(int i = 0; i < MainCanvas.monsterLayer.getCount(); ++i) {
                  if (GameHelper.touchesPlayer(MainCanvas.monsterLayer, i)) {
                     hit = 1;
                     break;
                  }
               }

               if (hit == 1) {
                  this.stageOver = true;
               }
            }
            break;
         // Step 16 follows the last dialog and finishes the tutorial through the fade.
         case 16:
            this.levelDone = true;
            this.fading = true;
         }
      } else {
         // Normal stages complete when the seal total equals killBase + goalCount and the player
         // is inside a given area. Example: level 2 needs 9, then 9 + 13 = 22, then 22 + 9 = 31.
         // The substages with no seal goal check position only, or wait for one more seal.
         switch(GameHelper.level) {
         case 1:
            switch(this.subStage) {
            case 0:
               switch(this.stepIndex) {
               case 0:
                  if (this.sealedCount + this.bonusSeals + this.extraSeals == 3 && this.getX(0) < 60 && this.getY(0) <= 149) {
                     this.stageOver = true;
                  }
                  break;
               case 1:
                  this.levelDone = true;
                  this.fading = true;
               }
               break;
            case 1:
               switch(this.stepIndex) {
               case 0:
                  if (this.getY(0) <= 45 && this.sealedCount + this.bonusSeals + this.extraSeals == 11) {
                     this.stageOver = true;
                  }
                  break;
               case 1:
                  this.levelDone = true;
                  this.fading = true;
               }
               break;
            case 2:
               switch(this.stepIndex) {
               case 0:
                  if (this.getX(0) >= 430 && this.getY(0) <= 53) {
                     this.stageOver = true;
                  }
                  break;
               case 1:
                  this.levelDone = true;
                  this.fading = true;
               }
               break;
            case 3:
               switch(this.stepIndex) {
               case 0:
                  if (this.sealedCount + this.bonusSeals + this.extraSeals == 22 && this.getX(0) >= 2590 && this.getY(0) <= 149) {
                     this.stageOver = true;
                  }
                  break;
               case 1:
                  this.levelDone = true;
                  this.fading = true;
               }
               break;
            case 4:
               switch(this.stepIndex) {
               case 0:
                  if (this.sealedCount + this.bonusSeals + this.extraSeals == 30 && this.getX(0) < 3190 && this.getX(0) > 3160 && this.getY(0) <= 149) {
                     this.stageOver = true;
                  }
                  break;
               case 1:
                  this.levelDone = true;
                  this.fading = true;
               }
            }
            break;
         case 2:
            switch(this.subStage) {
            case 0:
               switch(this.stepIndex) {
               case 0:
                  if (this.sealedCount + this.bonusSeals + this.extraSeals == 9 && this.getX(0) < 710 && this.getX(0) > 670 && this.getY(0) >= 341) {
                     this.stageOver = true;
                  }
                  break;
               case 1:
                  this.levelDone = true;
                  this.fading = true;
               }
               break;
            case 1:
               switch(this.stepIndex) {
               case 0:
                  if (this.getY(0) <= 70 && this.getX(0) > 2060 && this.sealedCount + this.bonusSeals + this.extraSeals == 22) {
                     this.stageOver = true;
                  }
                  break;
               case 1:
                  this.levelDone = true;
                  this.fading = true;
               }
               break;
            case 2:
               switch(this.stepIndex) {
               case 0:
                  if (this.getX(0) >= 390 && this.getY(0) <= 86) {
                     this.stageOver = true;
                  }
                  break;
               case 1:
                  this.levelDone = true;
                  this.fading = true;
               }
               break;
            case 3:
               switch(this.stepIndex) {
               case 0:
                  if (this.sealedCount + this.bonusSeals + this.extraSeals == 31 && this.getX(0) >= 2590 && this.getY(0) <= 149) {
                     this.stageOver = true;
                  }
                  break;
               case 1:
                  this.levelDone = true;
                  this.fading = true;
               }
               break;
            case 4:
               switch(this.stepIndex) {
               case 0:
                  if (this.sealedCount + this.bonusSeals + this.extraSeals == 32) {
                     this.stageOver = true;
                  }
                  break;
               case 1:
                  this.levelDone = true;
                  this.fading = true;
               }
            }
            break;
         case 3:
            switch(this.stepIndex) {
            case 0:
               if (this.sealedCount + this.bonusSeals + this.extraSeals == 29 && this.getX(0) < 2914 && this.getX(0) > 2890 && this.getY(0) < 70) {
                  this.stageOver = true;
               }
               break;
            case 1:
               this.levelDone = true;
               this.fading = true;
            }
            break;
         case 4:
            switch(this.subStage) {
            case 0:
               switch(this.stepIndex) {
               case 0:
                  if (this.sealedCount + this.bonusSeals + this.extraSeals == 9 && this.getX(0) < 355 && this.getX(0) > 320 && this.getY(0) < 166) {
                     this.stageOver = true;
                  }
                  break;
               case 1:
                  this.levelDone = true;
                  this.fading = true;
               }
               break;
            case 1:
               switch(this.stepIndex) {
               case 0:
                  if (this.sealedCount + this.bonusSeals + this.extraSeals == 20 && this.getX(0) < 1251 && this.getX(0) > 1215 && this.getY(0) < 166) {
                     this.stageOver = true;
                  }
                  break;
               case 1:
                  this.levelDone = true;
                  this.fading = true;
               }
               break;
            case 2:
               switch(this.stepIndex) {
               case 0:
                  if (this.sealedCount + this.bonusSeals + this.extraSeals == 32 && this.getX(0) > 2646 && this.getY(0) < 90) {
                     this.stageOver = true;
                  }
                  break;
               case 1:
                  this.levelDone = true;
                  this.fading = true;
               }
               break;
            case 3:
               switch(this.stepIndex) {
               case 0:
                  if (this.sealedCount + this.bonusSeals + this.extraSeals == 33) {
                     this.stageOver = true;
                  }
                  break;
               case 1:
                  this.levelDone = true;
                  this.fading = true;
               }
            }
         }
      }

   }

   /**
    * Breaks the current seal. The player plays the hurt animation 18, the door returns to
    * animation 0, 15 damage is applied (subject to the hurt cooldown), and the five HUD digits are
    * hidden by setting their mode to 0.
    */
   public void resetSeal() {
      this.awaitingInput = false;
      this.setAnim(0, 18, 0);
      MainCanvas.npcLayer.setAnim(this.npcIndex, 0, 0);
      this.reduceHealth((byte)15);
      this.sealDone = false;

      for(int i = 0; i < 5; ++i) {
         MainCanvas.hudLayer.setMode(i, (short)0);
      }

   }

   /**
    * Ignored while holding a door (32), while dying (16), or during the hurt cooldown. The
    * tutorial refills health at 5 or below, so it never dies there. Otherwise reaching 0 starts
    * the death animation. Example: 20 health − 15 = 5, which the tutorial resets to 100.
    */
   public void reduceHealth(byte amount) {
      if (this.getAction(0) != 32 && this.getAction(0) != 16) {
         if (this.hurtTimer == 0) {
            this.health = (byte)(this.health - amount);
            if (tutorialMode && this.health <= 5) {
               this.health = 100;
            }

            if (this.health <= 0) {
               this.setAnim(0, 16, 0);
            }

            this.hurtTimer = 1;
         }

      }
   }

   /**
    * Draws the black fade, which grows to 20 pixels per bar while fading and shrinks otherwise.
    * Once the screen is fully covered it chooses the next screen. While the status panel is shown,
    * nothing is drawn here.
    */
   public void drawTransition(Graphics g) {
      if (this.statusShown) {
         return;
      } else {
         g.setColor(0, 0, 0);
         if (this.fading) {
            if (this.fadeTimer < 20) {
               ++this.fadeTimer;
            } else if (this.health <= 0) {
               if (this.retries == 0) {
                  MainCanvas.loading = true;
                  MainCanvas.gameState = 2;
                  MenuScreen.menuState = GameHelper.STATE_ENDING;
                  GameHelper.endingFlag = 0;
               }
            } else if (this.levelDone) {
               if (tutorialMode) {
                  this.subStage = 0;
                  tutorialMode = false;
                  MainCanvas.pendingLevel = 1;
                  MainCanvas.loading = true;
               } else if (GameHelper.level == 3) {
                  this.statusShown = true;
               } else if (this.subStage < 4) {
                  if (GameHelper.level == 4 && this.subStage == 3) {
                     this.statusShown = true;
                  } else {
                     ++this.subStage;
                     MainCanvas.updateLevelState();
                  }
               } else {
                  this.statusShown = true;
               }
            }
         } else {
            if (this.fadeTimer <= 0) {
               return;
            }

            --this.fadeTimer;
         }

         // Ten bars 20 pixels apart; at width 20 they fill the full 176-pixel width.
         for(int i = 0; i < 10; ++i) {
            g.fillRect(i * 20, 0, this.fadeTimer, 220);
         }

      }
   }

   /**
    * Draws the end-of-level panel. The background is tiled across the top, the lower edge slides
    * down 8 pixels per draw to y 177, and the rank text is shown one page at a time inside the
    * revealed area.
    */
   private void drawStatusPanel(Graphics g) {
      g.setClip(0, 0, 176, 220);
      g.setColor(42, 32, 8);
      g.fillRect(0, 0, 176, 220);

      for(int i = 0; i < 176 / this.imgPauseBack.getWidth(); ++i) {
         g.drawImage(this.imgPauseBack, i * this.imgPauseBack.getWidth(), 0, 0);
      }

      g.drawImage(this.imgPauseUp, 6, 11, 0);
      if (this.statusPanelY < 177) {
         if (177 - this.statusPanelY > 8) {
            this.statusPanelY += 8;
         } else {
            this.statusPanelY = 177;
         }
      }

      // Score weights are 400 for a seal, 100 for a bonus and 200 for an extra, while maxScore
      // counts every one at 400. Since maxScore is a multiple of 400, maxScore / 4 × 4 equals it,
      // so the loop always picks a rank from 1 to 4. Example: 2 seals and 8 bonuses give 1600 of
      // 4000, so rank 2.
      int score = this.sealedCount * 400 + this.bonusSeals * 100 + this.extraSeals * 200;
      int maxScore = (this.sealedCount + this.bonusSeals + this.extraSeals) * 400;
      int rank = 0;

      for(int quarter = 1; quarter < 5; ++quarter) {
         if (maxScore / 4 * quarter >= score) {
            rank = quarter;
            break;
         }
      }

      String text = "";
      // Finishing with under 30 health moves any rank above 1 down by one.
      if (rank > 1 && this.health < 30) {
         --rank;
      }

      switch(rank) {
      case 1:
         text = "你是优秀的封魔人，拥有接近神级别的能力。快把你捕获的恶魔灵魂放入圣杯中吧，让它们得以净化，完成你的使命，将有机会成为上帝!";
         break;
      case 2:
         text = "你是合格的封魔人，在凡人之间你是出类拔粹的。快把你捕获的恶魔灵魂放入圣杯中吧，让它们得以净化，完成你的使命，继续你的使命!";
         break;
      case 3:
         text = "你是糟糕的封魔人，看得出你是个没有天份的家伙。快把你捕获的恶魔灵魂放入圣杯中吧，让它们得以净化，完成你的使命，然后回家休息吧!";
         break;
      case 4:
         text = "你是贫血的封魔人，看得出你有很强得自我牺牲精神。快把你捕获的恶魔灵魂放入圣杯中吧，让它们得以净化，完成你的使命，然后快去医院吧，否则失血过多会要你命的!";
      }

      // Text is clipped to the part of the panel revealed so far, from y 27 down to statusPanelY.
      g.setClip(0, 27, 176, this.statusPanelY - 26);
      // Pages of seven 10-character lines. Example: 75 characters give 75 / 10 / 7 = 1 page, and
      // 70 < 75, so there are 2 pages; processCommand uses this to limit textOffset.
      this.textLines = text.length() / 10 / 7;
      if (this.textLines * 10 * 7 < text.length()) {
         ++this.textLines;
      }

      g.drawImage(this.imgPause, 14, 26, 0);
      this.drawWrappedText(g, text, (byte)10, 30, 42, 0 + this.textOffset * 7, 6 + this.textOffset * 7);
      g.setClip(0, 0, 176, 220);
      g.drawImage(this.imgPauseDown, 8, this.statusPanelY, 0);
   }
}
