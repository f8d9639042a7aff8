package game.engine.core.lib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of the running level and the camera over it. One map at a time, so the cell and
 * camera methods are static.
 * <p>
 * A map file: a first line "TILES COLUMNS ROWS" (TILES, the tile image in the same pack), then one
 * line per row, one character per cell: '.' free, '#' solid, '=' platform, 'H' ladder. A row
 * shorter than COLUMNS is free to its end.
 * <p>
 * An object list: one object per line, "LAYER ID KIND ACTION FACING X Y [D0 D1 D2 D3]", LAYER
 * n (npc), m (monster) or s (static), FACING l or r. '#' starts a comment.
 */
public class MapData {

    private static final byte FREE = 0, SOLID = 1, PLATFORM = 3, LADDER = 4;

    private static int viewWidth;
    private static int viewHeight;
    private static int tileSize;
    private static byte[][] cells = new byte[0][0];
    private static int scrollX;
    private static int scrollY;
    private static Image tiles;
    /** The first visible tile and its screen place, set by reset. */
    private int firstColumn, firstRow, startX, startY;

    public MapData(int width, int height, int tile) {
        viewWidth = width;
        viewHeight = height;
        tileSize = tile;
    }

    public static int getWidth() {
        return viewWidth;
    }

    public static int getHeight() {
        return viewHeight;
    }

    /** The grid, and the tile image its first line names, from the open pack. */
    public void loadMap(String name) {
        loadBackground(loadMapData(name));
    }

    /** The grid alone; answers the name of the tile image. */
    public String loadMapData(String name) {
        String text = MusicPlayer.readText(name);
        String[] lines = MusicPlayer.lines(text);
        String[] header = MusicPlayer.words(lines[0]);
        int columns = Integer.parseInt(header[1]);
        int rows = Integer.parseInt(header[2]);
        byte[][] grid = new byte[rows][columns];
        for (int row = 0; row < rows && row + 1 < lines.length; row++) {
            String line = lines[row + 1];
            for (int column = 0; column < columns && column < line.length(); column++) {
                grid[row][column] = cell(line.charAt(column));
            }
        }
        cells = grid;
        return header[0];
    }

    /** The tile image, from the open pack: tile n of its strip draws cell value n. */
    public void loadBackground(String name) {
        tiles = MusicPlayer.loadImage(name);
    }

    /** Spawns the objects of a list into the three layers, the monsters in x order. */
    public void loadObjects(String name, StaticLayer npc, StaticLayer monster, StaticLayer statics) {
        String[] lines = MusicPlayer.lines(MusicPlayer.readText(name));
        String[][] monsters = new String[lines.length][];
        int monsterCount = 0;
        for (int k = 0; k < lines.length; k++) {
            String line = lines[k];
            String[] words = MusicPlayer.words(line.indexOf('#') < 0 ? line : line.substring(0, line.indexOf('#')));
            if (words.length == 0) {
                continue;
            }
            if (words[0].equals("m")) {
                int at = monsterCount++;
                while (at > 0 && Integer.parseInt(monsters[at - 1][5]) > Integer.parseInt(words[5])) {
                    monsters[at] = monsters[at - 1];
                    at--;
                }
                monsters[at] = words;
            } else {
                spawn(words[0].equals("n") ? npc : statics, words);
            }
        }
        for (int k = 0; k < monsterCount; k++) {
            spawn(monster, monsters[k]);
        }
    }

    private static void spawn(StaticLayer layer, String[] words) {
        byte[] d = new byte[4];
        for (int k = 0; k < 4 && k + 7 < words.length; k++) {
            d[k] = Byte.parseByte(words[k + 7]);
        }
        layer.spawn(Integer.parseInt(words[5]), Integer.parseInt(words[6]), Short.parseShort(words[1]),
                Byte.parseByte(words[2]), Byte.parseByte(words[3]), words[4].equals("l"), d[0], d[1], d[2], d[3]);
    }

    /** The cell at a world point; outside the map is solid. */
    public static int getCell(int x, int y) {
        if (x < 0 || y < 0 || tileSize == 0) {
            return SOLID;
        }
        int row = y / tileSize;
        int column = x / tileSize;
        if (row >= cells.length || column >= cells[row].length) {
            return SOLID;
        }
        return cells[row][column];
    }

    public static void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;
        clamp();
    }

    /** Moves the view sideways, kept inside the map. */
    public static void scrollY(int dx) {
        scrollX += dx;
        clamp();
    }

    /** Moves the view up or down, kept inside the map. */
    public static void scrollBy(int dy) {
        scrollY += dy;
        clamp();
    }

    private static void clamp() {
        int right = (cells.length == 0 ? 0 : cells[0].length * tileSize) - viewWidth;
        int bottom = cells.length * tileSize - viewHeight;
        scrollX = Math.max(0, Math.min(scrollX, right));
        scrollY = Math.max(0, Math.min(scrollY, bottom));
    }

    public static int toScreenX(int x) {
        return x - scrollX;
    }

    public static int toScreenY(int y) {
        return y - scrollY;
    }

    public static int toTileX(int x) {
        return x / tileSize;
    }

    public static int toTileY(int y) {
        return y / tileSize;
    }

    /** Finds the first visible tile for this frame's scroll. */
    public void reset() {
        firstColumn = scrollX / tileSize;
        firstRow = scrollY / tileSize;
        startX = -(scrollX % tileSize);
        startY = -(scrollY % tileSize);
    }

    /** Clears the view and draws the visible cells that are not free. */
    public void draw(Graphics g) {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        if (tiles == null) {
            return;
        }
        for (int row = firstRow, y = startY; y < viewHeight && row < cells.length; row++, y += tileSize) {
            for (int column = firstColumn, x = startX; x < viewWidth && column < cells[row].length; column++, x += tileSize) {
                if (cells[row][column] != FREE) {
                    g.setClip(x, y, tileSize, tileSize);
                    g.drawImage(tiles, x - cells[row][column] * tileSize, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(0, 0, viewWidth, viewHeight);
    }

    public void release() {
        cells = new byte[0][0];
        tiles = null;
    }

    private static byte cell(char c) {
        switch (c) {
            case '#':
                return SOLID;
            case '=':
                return PLATFORM;
            case 'H':
                return LADDER;
            default:
                return FREE;
        }
    }
}
