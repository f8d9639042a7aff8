/*
 * Keeps game-wide static state and helpers: key, state and menu-item constants, fonts, MIDI music
 * control, box-overlap tests between the player and NpcMover entries, record-store saving, and
 * outlined or shadowed text drawing. Music is driven through the shared fields musicEnabled,
 * musicPlaying, musicPlayer and musicVolume: loadMusicSetting fills musicEnabled, playMusic reads
 * it together with MainCanvas.gameState, MenuScreen.menuState, endingFlag and level to pick and
 * start a looping track, and stopMusic closes the player only while musicPlaying is set. Progress
 * is written as one fixed-width digit string in the "save" store, and the highest level reached is
 * kept separately in "savelevel".
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import game.engine.core.base.GameCore;

public class GameHelper extends GameCore 
{

	/**
	 * Soft and arrow keys use negative codes, while the digit keys below use their character
	 * codes, so KEY_NUM0 is 48 and KEY_NUM9 is 57.
	 */
	public final static byte KEY_NONE = 0;
	public final static byte KEY_SOFT_LEFT = -1;
	public final static byte KEY_SOFT_RIGHT = -2;
	public final static byte KEY_UP = -3;
	public final static byte KEY_DOWN = -4;
	public final static byte KEY_LEFT = -5;
	public final static byte KEY_RIGHT = -6;
	public final static byte KEY_FIRE = -7;
	
	public final static byte KEY_NUM0 = '0';
	public final static byte KEY_NUM1 = '1';
	public final static byte KEY_NUM2 = '2';
	public final static byte KEY_NUM3 = '3';
	public final static byte KEY_NUM4 = '4';
	public final static byte KEY_NUM5 = '5';
	public final static byte KEY_NUM6 = '6';
	public final static byte KEY_NUM7 = '7';
	public final static byte KEY_NUM8 = '8';
	public final static byte KEY_NUM9 = '9';
	
	/**
	 * STATE_ENDING is compared with MenuScreen.menuState in playMusic to choose the ending track.
	 */
	public final static byte STATE_TITLE = 1;
	public final static byte STATE_HELP = 2;
	public final static byte STATE_RANKING = 3;
	public final static byte STATE_ABOUT = 4;
	public final static byte STATE_END = 5;
	public final static byte STATE_ENDING = 6;
	public final static byte STATE_7 = 7;
	public final static byte STATE_8 = 8;
	public final static byte STATE_9 = 9;
	public final static byte STATE_10 = 10;
	public final static byte STATE_11 = 11;
	public final static byte STATE_12 = 12;
	public final static byte STATE_15 = 15;
	public final static byte STATE_16 = 16;
	public final static byte STATE_17 = 17;
	public final static byte STATE_18 = 18;
	public final static byte STATE_19 = 19;
	
	/**
	 * Allocated as 5 rows of 6 ints, all zero until written.
	 */
	public static int cellTable[][] = new int[5][6];

	public static boolean paused;
	/**
	 * saveProgress pads this to six digits, so 500 is stored as "000500"; a value above 999999
	 * would make the record longer than six digits for this field.
	 */
	public static int bestScore = 500;
	/**
	 * playMusic resets this to 0 or 30 on every call; applyVolume pushes the current value to a
	 * player that is already running.
	 */
	public static int musicVolume = 30;
	/**
	 * Each ITEM constant is the index of its text in menuLabels, so the twelve labels must stay in
	 * this order for indices 0 to 11.
	 */
	public static final byte ITEM_START = 0;
	public static final byte ITEM_HELP = 1;
	public static final byte ITEM_RANKING = 2;
	public static final byte ITEM_ABOUT = 3;
	public static final byte ITEM_EXIT = 4;
	public static final byte ITEM_BACK = 5;
	public static final byte ITEM_OK = 6;
	public static final byte ITEM_PAUSE = 7;
	public static final byte ITEM_MUSIC = 8;
	public static final byte ITEM_ON = 9;
	public static final byte ITEM_OFF = 10;
	public static final byte ITEM_CANCEL = 11;
	public static final String[] menuLabels ={"开始游戏","帮    助","游戏排行","关    于","结    束","返回","确定","游 戏 暂 停","音乐：","开","关","取消"};
	public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);//小号字体
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);//加粗大号字体
	/**
	 * Set only after start() returns in playMusic and cleared only by stopMusic, so it tells
	 * stopMusic whether musicPlayer needs closing.
	 */
	public static boolean musicPlaying;
	public static Player musicPlayer;
	// Set while playMusic tries again after a busy device, so that it tries once.
	private static boolean musicRetrying;
	/**
	 * When false, playMusic still starts a player, only at volume 0.
	 */
	public static boolean musicEnabled;
	public static byte level =1;
	public static byte stage =1;
	public static short[] scoreTable;
	/**
	 * In the ending menu state, 1 selects end.mid and any other value selects me.mid.
	 */
	public static byte endingFlag = 0;

	/**
	 * The first run finds an empty store, writes "Y" and enables music; later runs enable music
	 * only if record 1 reads exactly "Y". Any exception is ignored, leaving musicEnabled as it
	 * was.
	 */
	public static void loadMusicSetting(){
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("MusicType",true);//或默认不存在时自动新建
			if(rs.getNumRecords() == 0){
				byte[] bytes = "Y".getBytes();
				rs.addRecord(bytes,0,bytes.length);
				musicEnabled = true;
			}
			else{
				String str = new String(rs.getRecord(1));//取得存储数据
				if(str.equals("Y")){
					musicEnabled = true;
				}
				else{
					musicEnabled = false;
				}
			}
			rs.closeRecordStore();
			rs = null;
			System.gc();
		}catch(Exception e){}
	}

	/**
	 * setRecord needs record 1 to exist, so loadMusicSetting must have created it first; otherwise
	 * the exception is only printed.
	 */
	public static final void saveMusicSetting(){
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("MusicType",true);//或默认不存在时自动新建
			String save = "";
			if(musicEnabled){
				save = "Y";
			}
			else{
				save = "N";
			}
			byte[] b = save.getBytes();
			rs.setRecord(1, b, 0, b.length);//修改第1条记录
			rs.closeRecordStore();
		}
		catch(Exception e){
			System.out.println("update music error: " + e.toString());
		}
	}

	/**
	 * Does nothing without a player; callers change musicVolume first, then call this.
	 */
	public static void applyVolume(){
		if(musicPlayer == null){
			return;
		}
		VolumeControl vc=(VolumeControl)musicPlayer.getControl("VolumeControl");
		vc.setLevel(musicVolume);
	}

	/**
	 * Track choice: with MainCanvas.gameState equal to 2, the ending menu state plus endingFlag 1
	 * gives end.mid and everything else gives me.mid; otherwise level 1, 2 and 3 give 11.mid,
	 * 22.mid and 33.mid, and levels 4 and 5 share 44.mid. For any other level no stream is opened,
	 * and createPlayer fails into the catch.
	 */
	public static void playMusic(){
		InputStream isMid = null;
		Object obMid = new Object();
		try{
			// A disabled setting, or a player already marked as playing, makes the new player
			// silent instead of skipping playback.
			if(!musicEnabled || musicPlaying){
				musicVolume = 0;
			}
			else{
				musicVolume = 30;
			}
			if(MainCanvas.gameState == 2){
				if(MenuScreen.menuState == STATE_ENDING){
					if(endingFlag == 1){
						isMid = obMid.getClass().getResourceAsStream("/end.mid");
					}
					else{
						isMid = obMid.getClass().getResourceAsStream("/me.mid");
					}
				}
				else {
					isMid = obMid.getClass().getResourceAsStream("/me.mid");
				}
			}
			else if(level == 1){
				isMid = obMid.getClass().getResourceAsStream("/11.mid");
			}
			else if(level == 2){
				isMid = obMid.getClass().getResourceAsStream("/22.mid");
			}
			else if(level == 3){
				isMid = obMid.getClass().getResourceAsStream("/33.mid");
			}
			else if(level == 4 || level == 5){
				isMid = obMid.getClass().getResourceAsStream("/44.mid");
			}
			// setLoopCount(-1) repeats the track without end; prefetch acquires the player's
			// resources before the volume is set and start is called.
			musicPlayer = Manager.createPlayer(isMid,"audio/midi");                      //创建一个播放器实例
			musicPlayer.setLoopCount(-1);                         
			musicPlayer.prefetch();               												  //预取播放器资源
			VolumeControl vc=(VolumeControl)musicPlayer.getControl("VolumeControl");
			vc.setLevel(musicVolume);                           										 //设置音量
			musicPlayer.start();
			// Reached only after start succeeds, so a failure anywhere above leaves musicPlaying
			// false.
			musicPlaying = true;
		}
		catch(Exception e){
			System.out.println("Open mid Err " + e);
			// A player not marked playing is the one that failed here (or one already closed):
			// stopMusic would skip it, so it is closed now.
			if(musicPlayer != null && !musicPlaying){
				musicPlayer.close();
				musicPlayer = null;
			}
			// Only on this exact error text is the current player closed and playMusic called
			// again, once. Any other failure is only printed.
			if(e.toString().equals("javax.microedition.media.MediaException: -18") && !musicRetrying){
				musicRetrying = true;
				stopMusic();
				playMusic();
				musicRetrying = false;
			}
		}
	}

	/**
	 * Only a player marked as playing is realized and closed; musicPlayer keeps its reference
	 * afterwards. If close throws, musicPlaying stays true.
	 */
	public static void stopMusic(){
		try{
			if(musicPlaying){
				musicPlayer.realize();
				musicPlayer.close();
				musicPlaying = false;
			}
		}
		catch(Exception e){
			System.out.println("Close Mid Err " + e);
		}
	}
	
	/**
	 * The text is drawn four times, shifted one pixel left, right, up and down in the outline
	 * colour, then once at (x, y) in the main colour, which leaves a one-pixel border. Styles 0 to
	 * 2 use smallFont and styles 3 and 4 use largeFont; any other style keeps the current font and
	 * draws black on black. TOP|LEFT makes (x, y) the top-left corner.
	 */
	public static final void drawOutlinedText(Graphics graphics, String text, int x, int y, int style)
    {
		 int color = 0;
		 int outline = 0;		 
		        switch(style)
		        {
		        case 0:
		        	graphics.setFont(smallFont);
		            color = 0xffffff;
		            outline = 0;
		            break;
		            
		        case 1:
		        	graphics.setFont(smallFont);
		            color = 0xb61a30;
		            outline = 0xd5ce2d;
		            break;
		            
		        case 2:
		        	graphics.setFont(smallFont);
		            color = 0xffff00;
		            outline = 0;
		            break;
		            
		        case 3:
		        	graphics.setFont(largeFont);
		            color = 0;
		            outline = 0xffff00;
		            break;
		            
		        case 4:
		        	graphics.setFont(largeFont);		        	
		            color = 0xff0000;
		            outline = 0xffff00;
		            break;
		        }
		        graphics.setColor(outline);
		        graphics.drawString(text, x + 1, y, Graphics.TOP |Graphics.LEFT);
		        graphics.drawString(text, x - 1, y,Graphics.TOP |Graphics.LEFT);
		        graphics.drawString(text, x, y - 1,Graphics.TOP |Graphics.LEFT);
		        graphics.drawString(text, x, y + 1,Graphics.TOP |Graphics.LEFT);
		        graphics.setColor(color);
		        graphics.drawString(text, x, y,Graphics.TOP |Graphics.LEFT);
    }
	
	public static void updateBox(NpcMover npcMover,int i,boolean flag){
	}
	
	// 玩家的攻击框与对象的身体框相交
	public static boolean touchesPlayer(NpcMover npcMover,int i)
    {
       // Each bound comparison is inclusive, so boxes that only share an edge count as touching.
       // The player's attack box starts at getX(0)+getHitX(0) and is getHitWidth(0) wide; the NPC
       // body starts at getX(i)+getOffsetX(i) and is getWidth(i) wide. Example: player x 10, hitX
       // 5, hitWidth 20 gives 15..35 horizontally; an NPC at x 30 with offset 2 and width 10 spans
       // 32..42, so the x test passes because 35 >= 32 and 15 <= 42.
       if(MainCanvas.player.getX(0) + MainCanvas.player.getHitX(0) + MainCanvas.player.getHitWidth(0) >= npcMover.getX(i) + npcMover.getOffsetX(i) && MainCanvas.player.getX(0) + MainCanvas.player.getHitX(0) <= npcMover.getX(i) + npcMover.getOffsetX(i) + npcMover.getWidth(i) && MainCanvas.player.getY(0) + MainCanvas.player.getHitY(0) + MainCanvas.player.getHitHeight(0) >= npcMover.getY(i) + npcMover.getOffsetY(i) && MainCanvas.player.getY(0) + MainCanvas.player.getHitY(0) <= npcMover.getY(i) + npcMover.getOffsetY(i) + npcMover.getHeight(i))
            return true;
        else
            return false;
    }
	
	// 对象的攻击框与玩家的身体框相交
	public static boolean isPlayerTouching(NpcMover npcMover,int i)
	{
		// The same inclusive test with the roles swapped: the NPC's hit offsets and sizes against
		// the player's body offsets and sizes.
		if( npcMover.getX(i) + npcMover.getHitX(i) + npcMover.getHitWidth(i) >= MainCanvas.player.getX(0) + MainCanvas.player.getOffsetX(0) && npcMover.getX(i) + npcMover.getHitX(i) <= MainCanvas.player.getX(0) + MainCanvas.player.getOffsetX(0) + MainCanvas.player.getWidth(0) && npcMover.getY(i) + npcMover.getHitY(i) + npcMover.getHitHeight(i) >= MainCanvas.player.getY(0) + MainCanvas.player.getOffsetY(0) && npcMover.getY(i) + npcMover.getHitY(i) <= MainCanvas.player.getY(0) + MainCanvas.player.getOffsetY(0) + MainCanvas.player.getHeight(0))
            return true;
        else
            return false;
	}
	
	// 玩家与对象的身体框相交
	public static boolean isPlayerInside(NpcMover npcMover,int i)
    {
        // Both sides use body boxes (offset plus width or height), with inclusive edges.
        if(MainCanvas.player.getX(0) + MainCanvas.player.getOffsetX(0) + MainCanvas.player.getWidth(0) >= npcMover.getX(i) + npcMover.getOffsetX(i) && MainCanvas.player.getX(0) + MainCanvas.player.getOffsetX(0) <= npcMover.getX(i) + npcMover.getOffsetX(i) + npcMover.getWidth(i) && MainCanvas.player.getY(0) + MainCanvas.player.getOffsetY(0) + MainCanvas.player.getHeight(0) >= npcMover.getY(i) + npcMover.getOffsetY(i) && MainCanvas.player.getY(0) + MainCanvas.player.getOffsetY(0) <= npcMover.getY(i) + npcMover.getOffsetY(i) + npcMover.getHeight(i))
            return true;
        else
            return false;
    }
	
	/**
	 * Compares body boxes of entry i of the first mover and entry j of the second; swapping the
	 * two pairs gives the same result.
	 */
	public static boolean boxesOverlap(NpcMover npcMover1,int i,NpcMover npcMover2,int j)
    {
        if(npcMover1.getX(i) + npcMover1.getOffsetX(i) + npcMover1.getWidth(i) >= npcMover2.getX(j) + npcMover2.getOffsetX(j) && npcMover1.getX(i) + npcMover1.getOffsetX(i) <= npcMover2.getX(j) + npcMover2.getOffsetX(j) + npcMover2.getWidth(j) && npcMover1.getY(i) + npcMover1.getOffsetY(i) + npcMover1.getHeight(i) >= npcMover2.getY(j) + npcMover2.getOffsetY(j) && npcMover1.getY(i) + npcMover1.getOffsetY(i) <= npcMover2.getY(j) + npcMover2.getOffsetY(j) + npcMover2.getHeight(j))
            return true;
        else
            return false;
    }
	
	/**
	 * The first run writes a default record of 14 digits, the same length saveProgress produces
	 * with a one-digit level and retry count. Read with those field widths, it is level 1, retries
	 * 3, health 100, energy 100 and score 000000. If opening or reading fails, the exception is
	 * printed and the method returns whatever tempSave held at that point, which is "" when the
	 * open itself failed.
	 */
	public static String loadSaveString(){
		String tempSave = "";
		
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("save",true);//或默认不存在时自动新建
			
			if(rs.getNumRecords() == 0){
				tempSave = "13100"+"100000"+"000";
				byte[] bytes = tempSave.getBytes();
				rs.addRecord( bytes, 0, bytes.length );
			}
			else{
				tempSave = new String(rs.getRecord(1));//取得存储数据
			}

			rs.closeRecordStore();
			rs = null;
		}
		catch(Exception e){
			e.printStackTrace();
			System.out.println(e.toString());
		}
		return tempSave;
	}
	
	/**
	 * Builds the record by concatenating level, retries, health padded to 3 digits, energy padded
	 * to 3 digits and bestScore padded to 6 digits. Example: level 2, retries 3, health 45, energy
	 * 7 and bestScore 500 give "23045007000500". Level and retries are not padded, and longer
	 * values are not cut, so any extra digit shifts every later field.
	 */
	public static void saveProgress(){
		String saveProgressStr = "";
		int len = 0;
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("save",true);//或默认不存在时自动新建
			
			saveProgressStr += String.valueOf(level);
			saveProgressStr += String.valueOf(MainCanvas.player.retries);
			String hs = String.valueOf(MainCanvas.player.health);
			// Health from 10 to 99 gets one leading zero, and below 10 it gets two, for example 5
			// becomes "005"; 100 and above are written unchanged.
			if(MainCanvas.player.health < 100 && MainCanvas.player.health > 9){
				hs = "0"+ MainCanvas.player.health;
			}
			else if(MainCanvas.player.health < 10){
				hs = "00"+ MainCanvas.player.health;
			}
			saveProgressStr += hs;

			hs = String.valueOf(MainCanvas.player.energy);
			len = hs.length();
			for(int i =0;i<3-len;i++){
				hs = "0"+hs;
			}
			saveProgressStr += hs;


hs = String.valueOf(bestScore);
len = hs.length();
for(int i =0;i<6-len;i++){
	hs = "0"+hs;
}
saveProgressStr += hs;
			

			
			// An empty store gets a new record; otherwise record 1 is overwritten in place.
			if(rs.getNumRecords() == 0){
				byte[] bytes = saveProgressStr.getBytes();
				rs.addRecord( bytes, 0, bytes.length );
			}
			else{
				byte[] bytes = saveProgressStr.getBytes();
				rs.setRecord(1, bytes,0, bytes.length);
			}
			rs.closeRecordStore();
			rs = null;
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * An empty store is seeded with "1". If the store cannot be read, tempSave stays "" and
	 * Integer.parseInt throws out of this method. The parsed int is cast to byte, so values above
	 * 127 wrap.
	 */
	public static byte loadLevel(){
		String tempSave = "";
		
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("savelevel",true);//或默认不存在时自动新建
			
			if(rs.getNumRecords() == 0){
				tempSave = "1";
				byte[] bytes = tempSave.getBytes();
				rs.addRecord( bytes, 0, bytes.length );
			}
			else{
				tempSave = new String(rs.getRecord(1));//取得存储数据
			}

			rs.closeRecordStore();
			rs = null;
		}
		catch(Exception e){
			e.printStackTrace();
			System.out.println(e.toString());
		}
		return (byte)Integer.parseInt(tempSave);
	}
	
	/**
	 * The stored level only ever rises. Example: stored "3" with level 2 writes nothing, while
	 * level 4 overwrites it with "4". An empty store simply receives the current level.
	 */
	public static void saveLevel(){
		RecordStore rs = null;
		String saveStr = "";
		try{
			rs = RecordStore.openRecordStore("savelevel",true);//或默认不存在时自动新建

			if(rs.getNumRecords() == 0){
				byte[] bytes = String.valueOf(level).getBytes();
				rs.addRecord( bytes, 0, bytes.length );
				rs.closeRecordStore();
				rs = null;
				return;
			}	
	
			String s = new String(rs.getRecord(1));//取得存储数据
			if(level > Integer.parseInt(s)){
				saveStr = String.valueOf(level);
				// Passing saveStr.length() as the byte count works because the string holds only
				// ASCII digits, which are one byte each.
				rs.setRecord(1,saveStr.getBytes(),0, saveStr.length());
			}
			rs.closeRecordStore();
			rs = null;
		}
		catch(Exception e){
			e.printStackTrace();
			System.out.println(e.toString());
		}
	}
	
	/**
	 * Two shadow copies at +1 and +2 pixels sit under the coloured text, which gives a two-pixel
	 * drop shadow down and to the right. Anchor 0 is treated by MIDP as TOP|LEFT. Style 0 is brown
	 * and style 1 is white; any other style draws black over black.
	 */
	public  static final void drawShadowText(Graphics g, String s, int x, int y, int style)
    {
        int color = 0;
        int shadow = 0;
        g.setFont( smallFont );
        switch(style)
        {
            case 0: 
                color = 0x6a5849;
                shadow = 0;
                break;

            case 1: 
                color = 0xffffff;
                shadow = 0;
                break;
        }
        g.setColor(shadow);
        g.drawString(s, x + 1, y + 1, 0);
        g.drawString(s, x + 2, y + 2, 0);        
        g.setColor(color);
        g.drawString(s, x, y, 0);
    }
	
}
