package game.engine.core.lib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A layer of entries drawn from the sprite sets. Each entry has a place, an id and kind, a facing,
 * an action with its frame, the action that follows it, a dead flag and a short[] of data. The
 * current frame gives the speeds and the boxes, so every move comes from the set.
 */
public class StaticLayer {

    private static final int DATA_SLOTS = 13;

    private Entry[] entries = new Entry[0];
    private int count;
    /** Reserved empty entries that spawn fills before it appends. */
    private int reserved;
    private int filled;

    private static class Entry {
        int x, y, id, kind, action, frame, next;
        boolean facingLeft, dead;
        short[] data = new short[DATA_SLOTS];
        SpriteSet set;
    }

    public StaticLayer(boolean active) {
    }

    /** Reserves n empty entries at x 0 that spawn fills first. */
    public void setPriority(int n) {
        for (int k = 0; k < n; k++) {
            add().dead = true;
        }
        reserved = count;
        filled = 0;
    }

    public void release() {
        entries = new Entry[0];
        count = 0;
        reserved = 0;
        filled = 0;
    }

    public void spawn(int x, int y, short id, byte kind, byte action, boolean facingLeft, byte d0, byte d1, byte d2, byte d3) {
        Entry e;
        if (filled < reserved) {
            e = entries[filled++];
            e.data = new short[DATA_SLOTS];
        } else {
            e = add();
        }
        e.x = x;
        e.y = y;
        e.id = id;
        e.kind = kind;
        e.facingLeft = facingLeft;
        e.dead = false;
        e.data[0] = d0;
        e.data[1] = d1;
        e.data[2] = d2;
        e.data[3] = d3;
        e.set = SoundPlayer.find(id);
        setAnimation(e, action, 0);
    }

    private Entry add() {
        if (count == entries.length) {
            Entry[] grown = new Entry[count * 2 + 4];
            System.arraycopy(entries, 0, grown, 0, count);
            entries = grown;
        }
        entries[count] = new Entry();
        return entries[count++];
    }

    public int getCount() {
        return count;
    }

    public int getX(int i) {
        return entries[i].x;
    }

    public int getY(int i) {
        return entries[i].y;
    }

    public void setPosition(int i, int x, int y) {
        entries[i].x = x;
        entries[i].y = y;
    }

    public boolean isFacingLeft(int i) {
        return entries[i].facingLeft;
    }

    public void setFacing(int i, boolean left) {
        entries[i].facingLeft = left;
    }

    public int getId(int i) {
        return entries[i].id;
    }

    public int getKind(int i) {
        return entries[i].kind;
    }

    public short[] getData(int i) {
        return entries[i].data;
    }

    /** Starts an action at a frame index; the set names the action that follows it. */
    public void setAnim(int i, int action, int frame) {
        setAnimation(entries[i], action, frame);
    }

    private static void setAnimation(Entry e, int action, int frame) {
        e.action = action;
        e.frame = frame;
        e.next = e.set != null && e.set.action(action) != null ? e.set.next[action] : action;
    }

    public int getAction(int i) {
        return entries[i].action;
    }

    /** The frame index within the current action. */
    public int getSubState(int i) {
        return entries[i].frame;
    }

    /** The action that follows this one, instead of the set's own. */
    public void setPose(int i, byte action) {
        entries[i].next = action;
    }

    public int getKey(int i) {
        return field(i, SpriteSet.KEY);
    }

    /** The frame's dx, negative when facing left. */
    public int getHorizontalSpeed(int i) {
        return entries[i].facingLeft ? -field(i, SpriteSet.DX) : field(i, SpriteSet.DX);
    }

    public int getVerticalSpeed(int i) {
        return field(i, SpriteSet.DY);
    }

    public int getOffsetX(int i) {
        return field(i, SpriteSet.BX);
    }

    public int getOffsetY(int i) {
        return field(i, SpriteSet.BY);
    }

    public int getWidth(int i) {
        return field(i, SpriteSet.BW);
    }

    public int getHeight(int i) {
        return field(i, SpriteSet.BH);
    }

    public int getHitX(int i) {
        return field(i, SpriteSet.HX);
    }

    public int getHitY(int i) {
        return field(i, SpriteSet.HY);
    }

    public int getHitWidth(int i) {
        return field(i, SpriteSet.HW);
    }

    public int getHitHeight(int i) {
        return field(i, SpriteSet.HH);
    }

    /** A field of the entry's current frame; 0 where its set has no such frame. */
    private int field(int i, int field) {
        short[] frame = frame(entries[i]);
        return frame == null ? 0 : frame[field];
    }

    /** The frames of the entry's action, or null where its set has none. */
    private static short[] frames(Entry e) {
        return e.set == null ? null : e.set.action(e.action);
    }

    private static short[] frame(Entry e) {
        short[] frames = frames(e);
        if (frames == null || e.frame < 0 || e.frame >= frames.length) {
            return null;
        }
        return e.set.frames[frames[e.frame]];
    }

    public void deactivate(int i, boolean dead) {
        entries[i].dead = dead;
    }

    public boolean isDead(int i) {
        return entries[i].dead;
    }

    /** Alive, and its frame lies at least partly inside the view. */
    public boolean isActive(int i) {
        Entry e = entries[i];
        short[] frame = frame(e);
        int w = frame == null ? 0 : frame[SpriteSet.W];
        int h = frame == null ? 0 : frame[SpriteSet.H];
        int sx = MapData.toScreenX(e.x);
        int sy = MapData.toScreenY(e.y);
        return !e.dead && sx + w >= 0 && sx <= MapData.getWidth() && sy + h >= 0 && sy <= MapData.getHeight();
    }

    /** Frames are looked up when read, so there is nothing to cache before a tick. */
    public void prepare(int i) {
    }

    /** One tick of movement; a layer with its own rules overrides it. */
    public void moveNpc(int i) {
        updateFrame(i);
    }

    /** Moves the entry by its frame's speeds. */
    public void updateFrame(int i) {
        entries[i].x += getHorizontalSpeed(i);
        entries[i].y += getVerticalSpeed(i);
    }

    /** The next frame; after the last one, the action that follows. */
    public void animate(int i) {
        Entry e = entries[i];
        short[] frames = frames(e);
        if (frames == null) {
            return;
        }
        e.frame++;
        if (e.frame >= frames.length) {
            if (e.next < 0) {
                e.frame = frames.length - 1;
            } else {
                setAnimation(e, e.next, 0);
            }
        }
    }

    /** Draws the frame at its screen place, mirrored when facing left. */
    public void drawEntity(Graphics g, int i) {
        Entry e = entries[i];
        short[] frame = frame(e);
        if (frame == null || e.set.image == null) {
            return;
        }
        int sx = MapData.toScreenX(e.x);
        int sy = MapData.toScreenY(e.y);
        int w = frame[SpriteSet.W];
        int h = frame[SpriteSet.H];
        g.setClip(0, 0, MapData.getWidth(), MapData.getHeight());
        g.drawRegion(e.set.image, frame[SpriteSet.IX], frame[SpriteSet.IY], w, h,
                e.facingLeft ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                sx, sy, Graphics.TOP | Graphics.LEFT);
    }

    /** One tick of every live entry: prepare, move, animate, and draw those in view. */
    public void draw(Graphics g) {
        for (int i = 0; i < count; i++) {
            if (!entries[i].dead) {
                prepare(i);
                moveNpc(i);
                animate(i);
                if (isActive(i)) {
                    drawEntity(g, i);
                }
            }
        }
    }
}
