/*
 * Runs one tick of behaviour for each entry of a sprite layer: moveNpc advances the frame, records
 * the spawn point once through initState, then hands ids above 100 to updateAction and ids up to
 * 100 to runState. Per-entry state sits in short slots of getData, reached through paired getters
 * and setters, and some slots hold values unlike their names. Entries cooperate through fields on
 * MainCanvas.player such as baitIndex, pendingIndex, pickedIndex and npcIndex, which one entry
 * writes and another reads, often on a later tick. Walls and floors come from corner probes over
 * MapData cells.
 */
import game.engine.core.lib.MapData;
import game.engine.core.lib.StaticLayer;

/**
 * Methods take i as the entry index in this layer, and calls on MainCanvas.player always pass 0 as
 * its entry index. Several methods call private setters on MainCanvas.hudLayer, which the language
 * allows only because that layer is an NpcMover too.
 */
public class NpcMover extends StaticLayer
{
    
    // Sine and cosine of 20 angle steps of 18 degrees, scaled by 1000
    private static final int[] SIN_TABLE = {309, 587, 809, 951, 1000, 951, 809, 587, 309, 0, -309, -587, -809, -951, -1000, -951, -809, -587, -309, 0};
    private static final int[] COS_TABLE = {951, 809, 587, 309, 0, -309, -587, -809, -951, -1000, -951, -809, -587, -309, 0, 309, 587, 809, 951, 1000};
    
    /**
     * The flag goes straight to StaticLayer; no code in this class reads it.
     */
    public NpcMover(boolean isMonster)
    {
        super(isMonster);
    }

    
    /**
     * Order matters: updateFrame runs first, and initState fills the spawn slots before either
     * dispatcher reads them, since steer reads the spawn x from phase and the drifting and
     * climbing code read the spawn y from timer. Ids 101 and up take the updateAction branch. Any
     * exception from these steps is caught and printed with the id and action, so the rest of that
     * entry's tick is dropped and the exception does not leave moveNpc.
     */
    public void moveNpc(int i)
    {
        try
        {
            updateFrame(i);
            initState(i);
            if(getId(i) > 100)
            {
                updateAction(i);
            }
            else
            {
                runState(i);
            }

        }
        catch(Exception exception)
        {
            System.out.println("NPCMove:" + exception.toString() + ",ID:" + getId(i) + ",act:" + getAction(i));
        }
    }

    /**
     * Slot map of the getData array: 0 state, 1 counter, 2 phase, 3 timer, 4 mode, 5 step, 6
     * speed, 7 retries, 8 targetX, 9 targetY, 10 idleTicks, 11 cooldown, 12 chaseTimer. Phase
     * holds the spawn x and timer the spawn y. Counter is a tick count for some ids and an
     * npcLayer index for the group. Mode is both a cooldown counter and the group's phase. TargetX
     * of 0 means no target. Values are shorts, so callers cast and large sums wrap.
     */
    public void setState(int i, short value)
    {
        getData(i)[0] = value;
    }

    public short getState(int i)
    {
        return getData(i)[0];
    }

    public void setCounter(int i, short value)
    {
        getData(i)[1] = value;
    }

    private short getCounter(int i)
    {
        return getData(i)[1];
    }

    private void setPhase(int i, short value)
    {
        getData(i)[2] = value;
    }

    private short getPhase(int i)
    {
        return getData(i)[2];
    }

    private void setTimer(int i, short value)
    {
        getData(i)[3] = value;
    }

    private short getTimer(int i)
    {
        return getData(i)[3];
    }

    public void setMode(int i, short value)
    {
        getData(i)[4] = value;
    }

    public short getMode(int i)
    {
        return getData(i)[4];
    }

    private void setStep(int i, short value)
    {
        getData(i)[5] = value;
    }

    private short getStep(int i)
    {
        return getData(i)[5];
    }

    private void setSpeed(int i, short value)
    {
        getData(i)[6] = value;
    }

    private short getSpeed(int i)
    {
        return getData(i)[6];
    }

    private void setRetries(int i, short value)
    {
        getData(i)[7] = value;
    }

    private short getRetries(int i)
    {
        return getData(i)[7];
    }

    private void setTargetX(int i, short value)
    {
        getData(i)[8] = value;
    }

    private short getTargetX(int i)
    {
        return getData(i)[8];
    }

    private void setTargetY(int i, short value)
    {
        getData(i)[9] = value;
    }

    private short getTargetY(int i)
    {
        return getData(i)[9];
    }

    public void setIdleTicks(int i, short value)
    {
        getData(i)[10] = value;
    }

    public short getIdleTicks(int i)
    {
        return getData(i)[10];
    }

    public void setCooldown(int i, short value)
    {
        getData(i)[11] = value;
    }

    public short getCooldown(int i)
    {
        return getData(i)[11];
    }

    public void setChaseTimer(int i, short value)
    {
        getData(i)[12] = value;
    }

    public short getChaseTimer(int i)
    {
        return getData(i)[12];
    }

    /**
     * Runs while both phase and timer are zero, which serves as the not-yet-initialised mark;
     * after that they hold the spawn x and y. Worked number: an entry placed at (320, 96) gets
     * phase 320 and timer 96 on its first tick.
     */
    private void initState(int i)
    {
        if(getPhase(i) == 0 && getTimer(i) == 0)
        {
            setPhase(i, (short)getX(i));
            setTimer(i, (short)getY(i));
            // Id 601 entries other than mode 3 start with counter -1, which updateAction reads as
            // no group center yet; the kind 1 shot instead counts its ticks up from it.
            if(getId(i) == 601 && getMode(i) != 3)
            {
                setCounter(i, (short)-1);
            }
            // Ids 5 and 6 start in action 0, outside the charge actions 6 and 7 that steer and
            // checkPlayerNear treat specially.
            if(getId(i) == 5 || getId(i) == 6)
            {
                setAnim(i, 0, 0);
            }
        }
    }

    /**
     * Drops the entry 4 px per tick only while neither bottom corner touches a blocked cell; one
     * supported corner is enough to hold it, which the edge-sliding code in updateAction relies
     * on.
     */
    private void fallIfFree(int i)
    {
        if(!isBlockedBottomLeft(i) && !isBlockedBottomRight(i))
        {
            setPosition(i, getX(i), getY(i) + 4);
            return;
        }
    }

    /**
     * Handles ids above 100, and dead entries do nothing. Some cases end with return instead of
     * break, which has the same effect because nothing follows the switch.
     */
    private void updateAction(int i)
    {
        if(isDead(i))
        {
            return;
        }
        switch(getId(i))
        {
            // Ids 101 and 301 are blocks the player can stand on or push. When one bottom corner
            // hangs over empty space the block is nudged 2 px per tick toward its supported side.
            // Worked example: left corner over a gap and right corner on floor, so no fall, and x
            // grows by 2 each tick until the left probe meets a blocked cell. The left test wins
            // when both corners are free, after fallIfFree has already moved it down.
            case 101:
                fallIfFree(i);
                if(GameHelper.isPlayerInside(this, i))
                {
                    avoidCollision(i, false);
                }
                if(!isBlockedBottomLeft(i))
                {
                    setPosition(i, getX(i) + 2, getY(i));
                    break;
                }
                if(!isBlockedBottomRight(i))
                {
                    setPosition(i, getX(i) - 2, getY(i));
                }
                break;

            case 301:
                fallIfFree(i);
                if(GameHelper.isPlayerInside(this, i))
                {
                    avoidCollision(i, false);
                }
                if(!isBlockedBottomLeft(i))
                {
                    setPosition(i, getX(i) + 2, getY(i));
                    break;
                }
                if(!isBlockedBottomRight(i))
                {
                    setPosition(i, getX(i) - 2, getY(i));
                }
                break;

            // Id 401 gets the same falling, pushing and sliding only for kind 4; other kinds do
            // nothing here.
            case 401:
                if(getKind(i) == 4)
                {
                    fallIfFree(i);
                    if(GameHelper.isPlayerInside(this, i))
                    {
                        avoidCollision(i, false);
                    }
                    if(!isBlockedBottomLeft(i))
                    {
                        setPosition(i, getX(i) + 2, getY(i));
                        break;
                    }
                    if(!isBlockedBottomRight(i))
                    {
                        setPosition(i, getX(i) - 2, getY(i));
                    }
                }
                break;

            // Id 501 is forced to face right on every tick.
            case 501:
                if(isFacingLeft(i))
                {
                    setFacing(i, false);
                }
                break;

            // Kind 1 is a shot that moves 4 px per tick along its facing and counts ticks in
            // counter. Worked number: starting from the -1 set by initState, counter reaches 11 on
            // the twelfth tick, and the shot ends then, or sooner if any corner probe hits a
            // blocked cell. Ending it also sets the player's action to 14.
            case 601:
                if(getKind(i) == 1)
                {
                    if(isFacingLeft(i))
                    {
                        setPosition(i, getX(i) - 4, getY(i));
                    }
                    else
                    {
                        setPosition(i, getX(i) + 4, getY(i));
                    }
                    setCounter(i, (short)(getCounter(i) + 1));
                    if(getCounter(i) > 10 || isBlockedBottomLeft(i) || isBlockedTopLeft(i) || isBlockedTopRight(i) || isBlockedBottomRight(i))
                    {
                        deactivate(i, true);
                        MainCanvas.player.setAnim(0, 14, 0);
                    }
                    return;
                }
                // Other kinds form a group in slots 0 to 4 of this layer. Counter holds the
                // npcLayer index of the entry they gather around, and -1 keeps them idle. Mode
                // selects the phase: 1 gathers at points on the center's box, 2 spirals in, 3
                // closes on the picked monster, and 0 stops.
                if(getCounter(i) != -1)
                {
                    if(getMode(i) == 1)
                    {
                        // Speed is reset to 35 on every gathering tick, so the spiral always
                        // starts at radius 35 px.
                        setSpeed(i, (short)35);
                        int destX = 0;
                        int destY = 0;
                        short center = getCounter(i);
                        // Slot 0 aims at the center's x at its box top, slots 1 and 2 at the left
                        // and right box edges 5 px above its y, slot 3 at its box bottom and slot
                        // 4 at 5 px above its y. Slots 1 to 4 also get their spiral start indexes
                        // 9, 14, 19 and 4, each a quarter turn from the next.
                        switch(i)
                        {
                            case 0:
                                destX = MainCanvas.npcLayer.getX(center);
                                destY = MainCanvas.npcLayer.getY(center) + MainCanvas.npcLayer.getOffsetY(center);
                                break;

                            case 1:
                                destX = MainCanvas.npcLayer.getX(center) + MainCanvas.npcLayer.getOffsetX(center);
                                destY = MainCanvas.npcLayer.getY(center) - 5;
                                setStep(i, (short)9);
                                break;

                            case 2:
                                destX = (MainCanvas.npcLayer.getX(center) + MainCanvas.npcLayer.getOffsetX(center)) + MainCanvas.npcLayer.getWidth(center);
                                destY = MainCanvas.npcLayer.getY(center) - 5;
                                setStep(i, (short)14);
                                break;

                            case 3:
                                destX = MainCanvas.npcLayer.getX(center);
                                destY = (MainCanvas.npcLayer.getY(center) + MainCanvas.npcLayer.getOffsetY(center)) + MainCanvas.npcLayer.getHeight(center);
                                setStep(i, (short)19);
                                break;

                            case 4:
                                destX = MainCanvas.npcLayer.getX(center);
                                destY = MainCanvas.npcLayer.getY(center) - 5;
                                setStep(i, (short)4);
                                break;
                        }
                        // Each axis closes by at most 8 px per tick. Worked number: x 100 heading
                        // for 130 goes 108, 116, 124, then takes the remaining 6 in one step.
                        if(getX(i) != destX)
                        {
                            if(Math.abs(getX(i) - destX) > 8)
                            {
                                if(getX(i) < destX)
                                {
                                    setPosition(i, getX(i) + 8, getY(i));
                                } else
                                {
                                    setPosition(i, getX(i) - 8, getY(i));
                                }
                            } else
                            {
                                // This lands exactly on destX, which the equality test below needs
                                // before the group can move on.
                                setPosition(i, getX(i) - (getX(i) - destX), getY(i));
                            }
                        }
                        if(getY(i) != destY)
                        {
                            if(Math.abs(getY(i) - destY) > 8)
                            {
                                if(getY(i) < destY)
                                {
                                    setPosition(i, getX(i), getY(i) + 8);
                                } else
                                {
                                    setPosition(i, getX(i), getY(i) - 8);
                                }
                            } else
                            {
                                setPosition(i, getX(i), getY(i) - (getY(i) - destY));
                            }
                        }
                        // Only slot 4 arriving moves all five slots to mode 2, whether or not the
                        // others have arrived yet.
                        if(i == 4 && getX(i) == destX && getY(i) == destY)
                        {
                            for(int l = 0; l < 5; l++)
                            {
                                setMode(l, (short)2);
                            }

                        }
                        break;
                    }
                    // Slots 1 to 4 orbit the center at radius speed: the x offset is speed times
                    // cosine over 1000 and the y offset is minus speed times sine over 1000, so
                    // positive angles point up on screen. Worked number: speed 35 at index 4 gives
                    // offset (0, -35), 35 px above the point 5 px over the center's y. Integer
                    // division truncates toward zero.
                    if(getMode(i) == 2)
                    {
                       if(i > 0)
                        {
                            // Circle around the target while the radius shrinks
                            setPosition(i, (short)(MainCanvas.npcLayer.getX(getCounter(i)) + (getSpeed(i) * COS_TABLE[getStep(i)]) / 1000), (short)((MainCanvas.npcLayer.getY(getCounter(i)) - 5) + ((-getSpeed(i)) * SIN_TABLE[getStep(i)]) / 1000));
                            // Counting the index down turns the angle back 18 degrees per tick,
                            // which carries an entry from top toward right, clockwise on screen;
                            // from 0 it wraps to 19.
                            if(getStep(i) > 0)
                            {
                                setStep(i, (short)(getStep(i) - 1));
                            } else
                            {
                                setStep(i, (short)19);
                            }
                            // The radius shrinks 1 px per tick, so from 35 the spiral takes 35
                            // ticks; when it hits 0 all five slots drop to mode 0 and the group
                            // stops moving.
                            setSpeed(i, (short)(getSpeed(i) - 1));
                            if(getSpeed(i) <= 0)
                            {
                                for(int i1 = 0; i1 < 5; i1++)
                                {
                                    setMode(i1, (short)0);
                                }

                            }
                            break;
                        }
                        // Slot 0 does not orbit; it jumps to the spiral's center point once and
                        // takes action 12, and the action test keeps that animation from
                        // restarting each tick.
                        if(getAction(i) != 12)
                        {
                            setPosition(i, MainCanvas.npcLayer.getX(getCounter(i)), MainCanvas.npcLayer.getY(getCounter(i)) - 5);
                            setAnim(i, 12, 0);
                        }
                        break;
                    }
                    // Slots 1 to 4 head for fixed offsets around the monster named by
                    // player.pickedIndex: 35 above, 25 left and 10 up, 15 below, and 25 right and
                    // 10 up.
                    if(getMode(i) == 3)
                    {
                        int destX = 0;
                        int destY = 0;
                        switch(i)
                        {
                            case 1:
                                destX = MainCanvas.monsterLayer.getX(MainCanvas.player.pickedIndex);
                                destY = MainCanvas.monsterLayer.getY(MainCanvas.player.pickedIndex) - 35;
                                break;

                            case 2:
                                destX = MainCanvas.monsterLayer.getX(MainCanvas.player.pickedIndex) - 25;
                                destY = MainCanvas.monsterLayer.getY(MainCanvas.player.pickedIndex) - 10;
                                break;

                            case 3:
                                destX = MainCanvas.monsterLayer.getX(MainCanvas.player.pickedIndex);
                                destY = MainCanvas.monsterLayer.getY(MainCanvas.player.pickedIndex) + 15;
                                break;

                            case 4:
                                destX = MainCanvas.monsterLayer.getX(MainCanvas.player.pickedIndex) + 25;
                                destY = MainCanvas.monsterLayer.getY(MainCanvas.player.pickedIndex) - 10;
                                break;
                        }
                        // Slot 0, and every slot once retries is 2, aims at 10 px above the
                        // monster instead. Retries 2 is written by the id 610 entry in its action
                        // 1, so the whole group converges on the monster.
                        if(getRetries(i) == 2 || i == 0)
                        {
                            destX = MainCanvas.monsterLayer.getX(MainCanvas.player.pickedIndex);
                            destY = MainCanvas.monsterLayer.getY(MainCanvas.player.pickedIndex) - 10;
                        }
                        // Each axis closes by at most 4 px per tick, half the gathering speed, and
                        // lands exactly on the target once within 4.
                        if(destX != getX(i))
                        {
                            if(destX > getX(i))
                            {
                                if(destX - getX(i) > 4)
                                {
                                    setPosition(i, getX(i) + 4, getY(i));
                                } else
                                {
                                    setPosition(i, getX(i) + (destX - getX(i)), getY(i));
                                }
                            } else
                            if(destX < getX(i))
                            {
                                if(getX(i) - destX > 4)
                                {
                                    setPosition(i, getX(i) - 4, getY(i));
                                } else
                                {
                                    setPosition(i, getX(i) - (getX(i) - destX), getY(i));
                                }
                            }
                        }
                        if(destY != getY(i))
                        {
                            if(destY > getY(i))
                            {
                                if(destY - getY(i) > 4)
                                {
                                    setPosition(i, getX(i), getY(i) + 4);
                                } else
                                {
                                    setPosition(i, getX(i), getY(i) + (destY - getY(i)));
                                }
                            } else
                            if(destY < getY(i))
                            {
                                if(getY(i) - destY > 4)
                                {
                                    setPosition(i, getX(i), getY(i) - 4);
                                } else
                                {
                                    setPosition(i, getX(i), getY(i) - (getY(i) - destY));
                                }
                            }
                        }
                        // When slot 3 arrives while retries is still 0, it spawns id 610 on the
                        // foreground layer 10 px above the monster and sets the player's action to
                        // 23. Setting retries to 1 in every slot up to the hud layer's count keeps
                        // this from firing again on later ticks.
                        if(i == 3 && destX == getX(i) && destY == getY(i) && getRetries(i) == 0)
                        {
                            MainCanvas.foregroundLayer.spawn(MainCanvas.monsterLayer.getX(MainCanvas.player.pickedIndex), MainCanvas.monsterLayer.getY(MainCanvas.player.pickedIndex) - 10, (short)610, (byte)0, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
                            MainCanvas.player.setAnim(0, 23, 12);
                            for(int k1 = 0; k1 < MainCanvas.hudLayer.getCount(); k1++)
                            {
                                setRetries(k1, (short)1);
                            }

                        }
                    }
                }
                break;

            // Action 4 is a countdown: retries counts ticks and acts on the 101st, then resets to
            // 0 so the next round starts fresh.
            case 602:
                if(getAction(i) == 4)
                {
                    setRetries(i, (short)(getRetries(i) + 1));
                    if(getRetries(i) > 100)
                    {
                        // With no monster held (lastIndex -1) this entry takes action 2 and renews
                        // the bait: only the first live id 603 kind 1 overlay is removed, a new
                        // one is spawned at this entry's position, and baitIndex is then set.
                        if(MainCanvas.player.lastIndex == -1)
                        {
                            setAnim(i, 2, 0);
                            setRetries(i, (short)0);
                            for(int i2 = 0; i2 < MainCanvas.overlayLayer.getCount(); i2++)
                            {
                                if(MainCanvas.overlayLayer.getId(i2) != 603 || MainCanvas.overlayLayer.getKind(i2) != 1 || MainCanvas.overlayLayer.isDead(i2))
                                {
                                    continue;
                                }
                                MainCanvas.overlayLayer.deactivate(i2, true);
                                break;
                            }

                            // Kind 1 is the bait kind: it bobs around its spawn y, and touching it
                            // gives a charge.
                            MainCanvas.overlayLayer.spawn(getX(i), getY(i), (short)603, (byte)1, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
                            // Points player.baitIndex at the first live 603 kind 1 overlay
                            // after the add. seekTarget and the 603 pickup read this index.
                            for(int j2 = 0; j2 < MainCanvas.overlayLayer.getCount(); j2++)
                            {
                                if(MainCanvas.overlayLayer.getId(j2) != 603 || MainCanvas.overlayLayer.getKind(j2) != 1 || MainCanvas.overlayLayer.isDead(j2))
                                {
                                    continue;
                                }
                                MainCanvas.player.baitIndex = j2;
                                return;
                            }

                        } else
                        {
                            // With a monster held, this entry takes action 5, the monster takes
                            // action 6 on either branch of its id test, and lastIndex goes back to
                            // -1.
                            setAnim(i, 5, 0);
                            setRetries(i, (short)0);
                            if(MainCanvas.monsterLayer.getId(MainCanvas.player.lastIndex) == 5)
                            {
                                MainCanvas.monsterLayer.setAnim(MainCanvas.player.lastIndex, 6, 0);
                            } else
                            {
                                MainCanvas.monsterLayer.setAnim(MainCanvas.player.lastIndex, 6, 0);
                            }
                            setRetries(i, (short)0);
                            MainCanvas.player.lastIndex = -1;
                        }
                    }
                    return;
                }
                // While the player touches this entry it becomes player.npcIndex, which
                // isAttachable reads to find the entry whose span a monster must overlap. In
                // action 3 the seals are rerolled when no input is awaited, and otherwise substate
                // 6 sets the player's action to 26.
                if(GameHelper.isPlayerTouching(this, i))
                {
                    MainCanvas.player.npcIndex = i;
                    if(getAction(i) == 3 && !MainCanvas.player.awaitingInput)
                    {
                        MainCanvas.player.randomizeSeals();
                    } else
                    if(getAction(i) == 3 && getSubState(i) == 6)
                    {
                        MainCanvas.player.setAnim(0, 26, 0);
                    } else
                    if(getAction(i) == 0 || getAction(i) == 1)
                    {
                        // Per-substate x offset from the anchor, chosen by facing and action.
                        int xOffset = 0;
                        // Facing left, the player's right box edge is placed xOffset past this
                        // entry's left edge; facing right, the player's left box edge is.
                        // Substates outside 0 to 4 leave xOffset at 0.
                        if(isFacingLeft(i))
                        {
                            switch(getSubState(i))
                            {
                                case 0:
                                    xOffset = 50;
                                    break;

                                case 1:
                                    if(getAction(i) == 0)
                                    {
                                        xOffset = 32;
                                    } else
                                    {
                                        xOffset = 28;
                                    }
                                    break;

                                case 2:
                                    if(getAction(i) == 0)
                                    {
                                        xOffset = 24;
                                    } else
                                    {
                                        xOffset = 18;
                                    }
                                    break;

                                case 3:
                                    if(getAction(i) == 0)
                                    {
                                        xOffset = 5;
                                    } else
                                    {
                                        xOffset = 2;
                                    }
                                    break;

                                case 4:
                                    xOffset = 1;
                                    break;
                            }
                            // Worked number: facing left at substate 0, player x = x + getOffsetX
                            // + 50 - player getWidth - player getOffsetX.
                            MainCanvas.player.setPosition(0, ((getX(i) + getOffsetX(i)) + xOffset) - MainCanvas.player.getWidth(0) - MainCanvas.player.getOffsetX(0), MainCanvas.player.getY(0));
                        } else
                        {
                            switch(getSubState(i))
                            {
                                case 0:
                                    if(getAction(i) == 0)
                                    {
                                        xOffset = 25;
                                    } else
                                    {
                                        xOffset = 27;
                                    }
                                    break;

                                case 1:
                                    if(getAction(i) == 0)
                                    {
                                        xOffset = 43;
                                    } else
                                    {
                                        xOffset = 47;
                                    }
                                    break;

                                case 2:
                                    if(getAction(i) == 0)
                                    {
                                        xOffset = 52;
                                    } else
                                    {
                                        xOffset = 62;
                                    }
                                    break;

                                case 3:
                                    if(getAction(i) == 0)
                                    {
                                        xOffset = 70;
                                    } else
                                    {
                                        xOffset = 74;
                                    }
                                    break;

                                case 4:
                                    if(getAction(i) == 0)
                                    {
                                        xOffset = 76;
                                    } else
                                    {
                                        xOffset = 76;
                                    }
                                    break;
                            }
                            // Worked number: facing right at substate 2 in action 1, player x = x
                            // + getOffsetX + 62 - player getOffsetX.
                            MainCanvas.player.setPosition(0, ((getX(i) + getOffsetX(i)) + xOffset) - MainCanvas.player.getOffsetX(0), MainCanvas.player.getY(0));
                        }
                    }
                    if(getAction(i) == 1 || getAction(i) == 0)
                    {
                        // This needs a pending monster, which isAttachable sets. Every setAnim
                        // below is guarded so it is issued only when the monster's action differs.
                        if(MainCanvas.player.attacking && MainCanvas.player.pendingIndex != -1)
                        {
                            // Substate 0 sets the pending monster to action 8 when its id is above
                            // 4, else 6. Substate 1 gives it action 1 when it faces the same way
                            // as this entry and 2 otherwise, and pins its x 2 px right of this
                            // entry's x when this faces left or 3 px left when it faces right.
                            // Later substates use action 3 in this entry's action 1 and action 0
                            // in its action 0.
                            if(getSubState(i) == 0)
                            {
                                if(MainCanvas.monsterLayer.getId(MainCanvas.player.pendingIndex) > 4)
                                {
                                    if(MainCanvas.monsterLayer.getAction(MainCanvas.player.pendingIndex) != 8)
                                    {
                                        MainCanvas.monsterLayer.setAnim(MainCanvas.player.pendingIndex, 8, 0);
                                    }
                                } else
                                if(MainCanvas.monsterLayer.getAction(MainCanvas.player.pendingIndex) != 6)
                                {
                                    MainCanvas.monsterLayer.setAnim(MainCanvas.player.pendingIndex, 6, 0);
                                }
                            } else
                            if(getSubState(i) == 1)
                            {
                                if(isFacingLeft(i))
                                {
                                    if(MainCanvas.monsterLayer.isFacingLeft(MainCanvas.player.pendingIndex))
                                    {
                                        if(MainCanvas.monsterLayer.getAction(MainCanvas.player.pendingIndex) != 1)
                                        {
                                            MainCanvas.monsterLayer.setAnim(MainCanvas.player.pendingIndex, 1, 0);
                                        }
                                    } else
                                    if(MainCanvas.monsterLayer.getAction(MainCanvas.player.pendingIndex) != 2)
                                    {
                                        MainCanvas.monsterLayer.setAnim(MainCanvas.player.pendingIndex, 2, 0);
                                    }
                                    MainCanvas.monsterLayer.setPosition(MainCanvas.player.pendingIndex, getX(i) + 2, MainCanvas.monsterLayer.getY(MainCanvas.player.pendingIndex));
                                } else
                                {
                                    if(MainCanvas.monsterLayer.isFacingLeft(MainCanvas.player.pendingIndex))
                                    {
                                        if(MainCanvas.monsterLayer.getAction(MainCanvas.player.pendingIndex) != 2)
                                        {
                                            MainCanvas.monsterLayer.setAnim(MainCanvas.player.pendingIndex, 2, 0);
                                        }
                                    } else
                                    if(MainCanvas.monsterLayer.getAction(MainCanvas.player.pendingIndex) != 1)
                                    {
                                        MainCanvas.monsterLayer.setAnim(MainCanvas.player.pendingIndex, 1, 0);
                                    }
                                    MainCanvas.monsterLayer.setPosition(MainCanvas.player.pendingIndex, getX(i) - 3, MainCanvas.monsterLayer.getY(MainCanvas.player.pendingIndex));
                                }
                            } else
                            if(getAction(i) == 1)
                            {
                                if(MainCanvas.monsterLayer.getAction(MainCanvas.player.pendingIndex) != 3)
                                {
                                    MainCanvas.monsterLayer.setAnim(MainCanvas.player.pendingIndex, 3, 0);
                                }
                            } else
                            if(MainCanvas.monsterLayer.getAction(MainCanvas.player.pendingIndex) != 0)
                            {
                                MainCanvas.monsterLayer.setAnim(MainCanvas.player.pendingIndex, 0, 0);
                            }
                        }
                    }
                }
                break;

            // Kinds other than 0 bob around the spawn y held in timer. Counter steps 1 to 15 and
            // wraps to 0, moving 1 px on every third tick, while mode sets the direction and flips
            // once y is more than 3 px from timer. Worked number: with timer 96 the entry moves
            // down to 100, up to 92, and back.
            case 603:
                if(getKind(i) != 0)
                {
                    setCounter(i, (short)(getCounter(i) + 1));
                    if(getY(i) > getTimer(i) + 3)
                    {
                        setMode(i, (short)1);
                    } else
                    if(getY(i) < getTimer(i) - 3)
                    {
                        setMode(i, (short)0);
                    }
                    if(getCounter(i) % 3 == 0)
                    {
                        if(getMode(i) == 0)
                        {
                            setPosition(i, getX(i), getY(i) + 1);
                        } else
                        if(getMode(i) == 1)
                        {
                            setPosition(i, getX(i), getY(i) - 1);
                        }
                    }
                    if(getCounter(i) > 14)
                    {
                        setCounter(i, (short)0);
                    }
                }
                if(GameHelper.isPlayerInside(this, i))
                {
                    // Kind 0 only sets the trigger and stays. Kind 1 adds a charge and clears
                    // baitIndex so monsters stop seeking it.
                    switch(getKind(i))
                    {
                        case 0:
                            MainCanvas.player.npcIndex = i;
                            break;

                        case 1:
                            MainCanvas.player.charges++;
                            MainCanvas.player.baitIndex = -1;
                            break;

                        // Worked number: health 70 plus 50 is 120, over the cap, so health becomes
                        // 100; health 40 becomes 90.
                        case 2:
                            if(MainCanvas.player.health + 50 > 100)
                            {
                                MainCanvas.player.health = 100;
                            } else
                            {
                                MainCanvas.player.health += 50;
                            }
                            break;

                        case 3:
                            MainCanvas.player.retries++;
                            break;
                    }
                    // Kinds 1 to 3 are used up on contact; kind 0 and kinds 4 and above stay in
                    // place.
                    if(getKind(i) != 0 && getKind(i) < 4)
                    {
                        deactivate(i, true);
                    }
                }
                break;

            // Id 610 is the type that group slot 3 spawns. At action 2 substate 9 it removes the
            // picked monster, clears pickedIndex and may add a bonus seal, then sets every hud
            // entry back to mode 0 and retries 0.
            case 610:
                if(isDead(i))
                {
                    return;
                }
                if(getAction(i) == 2 && getSubState(i) == 9)
                {
                    if(MainCanvas.player.pickedIndex != -1)
                    {
                        MainCanvas.monsterLayer.deactivate(MainCanvas.player.pickedIndex, true);
                        MainCanvas.player.pickedIndex = -1;
                        // The kill counts on every level above 2, and on levels below 3 only when
                        // subStage is not 2.
                        if(GameHelper.level < 3 && MainCanvas.player.subStage != 2 || GameHelper.level > 2)
                        {
                            MainCanvas.player.bonusSeals++;
                        }
                    }
                    for(int k2 = 0; k2 < MainCanvas.hudLayer.getCount(); k2++)
                    {
                        MainCanvas.hudLayer.setMode(k2, (short)0);
                        MainCanvas.hudLayer.setRetries(k2, (short)0);
                    }

                }
                // Substate 13 ends the entry, and the action 1 check below still runs on this
                // tick.
                if(getSubState(i) == 13)
                {
                    deactivate(i, true);
                }
                // In action 1 the picked monster is switched to action 5 once, and retries 2 in
                // every hud entry makes the mode 3 group close on the point 10 px above it.
                if(getAction(i) == 1 && MainCanvas.monsterLayer.getAction(MainCanvas.player.pickedIndex) != 5)
                {
                    MainCanvas.monsterLayer.setAnim(MainCanvas.player.pickedIndex, 5, 0);
                    for(int i3 = 0; i3 < MainCanvas.hudLayer.getCount(); i3++)
                    {
                        MainCanvas.hudLayer.setRetries(i3, (short)2);
                    }

                }
                break;
        }
    }

    /**
     * Handles ids up to 100; dead entries and ids without a case do nothing.
     */
    private void runState(int i)
    {
        if(isDead(i))
        {
            return;
        }
        switch(getId(i))
        {
            default:
                break;

            // Ids 1 to 3 share this body. fallIfFree runs before isAttachable, so the overlap test
            // sees the position after falling. Actions 3, 4 and 5 skip all seeking and steering.
            case 1:
                fallIfFree(i);
                isAttachable(i);
                if(getAction(i) == 5 || getAction(i) == 3 || getAction(i) == 4)
                {
                    if(getAction(i) == 5)
                    {
                        // Action 5 holds the entry at its spawn y: above that line it moves down 1
                        // px, on or below it moves up 1 px, so it stays within 1 px of the line.
                        if(getY(i) < getTimer(i))
                        {
                            setPosition(i, getX(i), getY(i) + 1);
                        } else
                        {
                            setPosition(i, getX(i), getY(i) - 1);
                        }
                    } else
                    if(getAction(i) == 4)
                    {
                        // Action 4 counts idleTicks and removes the entry once the count passes
                        // 30; checkInteraction may already have added 1 when it set the action.
                        setIdleTicks(i, (short)(getIdleTicks(i) + 1));
                        if(getIdleTicks(i) > 30)
                        {
                            deactivate(i, true);
                        }
                    }
                    break;
                }
                // seekTarget runs before tryAggro, so a bait in reach claims the target slot first
                // and tryAggro then finds targetX set and leaves it. steer walks toward the target
                // or patrols, spawnMinions starts the hud group on contact with an id 601 overlay,
                // and checkInteraction handles player contact.
                seekTarget(i);
                tryAggro(i, 80);
                steer(i, 60);
                spawnMinions(i);
                checkInteraction(i);
                break;

            case 2:
                fallIfFree(i);
                isAttachable(i);
                if(getAction(i) == 5 || getAction(i) == 3 || getAction(i) == 4)
                {
                    if(getAction(i) == 5)
                    {
                        if(getY(i) < getTimer(i))
                        {
                            setPosition(i, getX(i), getY(i) + 1);
                        } else
                        {
                            setPosition(i, getX(i), getY(i) - 1);
                        }
                    } else
                    if(getAction(i) == 4)
                    {
                        setIdleTicks(i, (short)(getIdleTicks(i) + 1));
                        if(getIdleTicks(i) > 30)
                        {
                            deactivate(i, true);
                        }
                    }
                    break;
                }
                seekTarget(i);
                tryAggro(i, 80);
                steer(i, 60);
                spawnMinions(i);
                checkInteraction(i);
                break;

            case 3:
                fallIfFree(i);
                isAttachable(i);
                if(getAction(i) == 5 || getAction(i) == 3 || getAction(i) == 4)
                {
                    if(getAction(i) == 5)
                    {
                        if(getY(i) < getTimer(i))
                        {
                            setPosition(i, getX(i), getY(i) + 1);
                        } else
                        {
                            setPosition(i, getX(i), getY(i) - 1);
                        }
                    } else
                    if(getAction(i) == 4)
                    {
                        setIdleTicks(i, (short)(getIdleTicks(i) + 1));
                        if(getIdleTicks(i) > 30)
                        {
                            deactivate(i, true);
                        }
                    }
                    break;
                }
                seekTarget(i);
                tryAggro(i, 80);
                steer(i, 60);
                spawnMinions(i);
                checkInteraction(i);
                break;

            // Id 4 has no gravity and follows a scripted dive driven by step: 0 patrols and looks
            // for a target with a 100 px patrol range, 1 dives, 2 turns, 3 climbs back, and 4 to
            // 40 waits facing the player.
            case 4:
                isAttachable(i);
                if(getAction(i) == 5 || getAction(i) == 3 || getAction(i) == 4)
                {
                    if(getAction(i) == 4)
                    {
                        setIdleTicks(i, (short)(getIdleTicks(i) + 1));
                        if(getIdleTicks(i) > 30)
                        {
                            deactivate(i, true);
                        }
                    }
                    break;
                }
                if(getStep(i) == 0)
                {
                    seekTarget(i);
                    tryAggro(i, 80);
                    steer(i, 100);
                } else
                if(getStep(i) != 0)
                {
                    switch(getStep(i))
                    {
                        // Dive: 2 px along the facing and 6 px down per tick until y reaches
                        // targetY, the y of the player or bait when the target was set.
                        case 1:
                            if(!isFacingLeft(i))
                            {
                                setPosition(i, getX(i) + 2, getY(i));
                            } else
                            {
                                setPosition(i, getX(i) - 2, getY(i));
                            }
                            if(getY(i) < getTargetY(i))
                            {
                                setPosition(i, getX(i), getY(i) + 6);
                            } else
                            {
                                setStep(i, (short)2);
                            }
                            break;

                        // The turn lasts one tick and reverses facing, so the climb carries on
                        // away from the dive's start.
                        case 2:
                            if(isFacingLeft(i))
                            {
                                setFacing(i, false);
                            } else
                            {
                                setFacing(i, true);
                            }
                            setStep(i, (short)3);
                            break;

                        // Climb: 2 px along the new facing and 6 px up per tick until y is back at
                        // the spawn y in timer; then the target clears and the wait starts.
                        case 3:
                            if(!isFacingLeft(i))
                            {
                                setPosition(i, getX(i) + 2, getY(i));
                            } else
                            {
                                setPosition(i, getX(i) - 2, getY(i));
                            }
                            if(getY(i) > getTimer(i))
                            {
                                setPosition(i, getX(i), getY(i) - 6);
                            } else
                            {
                                setTargetX(i, (short)0);
                                setStep(i, (short)4);
                            }
                            break;
                    }
                    // The wait counts step up each tick until it passes 40. Worked number: the
                    // climb's last tick sets 4 and this block makes it 5 at once, so after 37
                    // increments in all step 41 resets to 0 and patrol resumes.
                    if(getStep(i) > 3)
                    {
                        if(getX(i) < MainCanvas.player.getX(0))
                        {
                            setFacing(i, false);
                        } else
                        if(getX(i) > MainCanvas.player.getX(0))
                        {
                            setFacing(i, true);
                        }
                        setStep(i, (short)(getStep(i) + 1));
                        if(getStep(i) > 40)
                        {
                            setStep(i, (short)0);
                        }
                    }
                }
                spawnMinions(i);
                checkInteraction(i);
                break;

            // Ids 5 and 6 also treat action 8 as passive, and call checkPlayerNear before the
            // usual chain, with reaches of 30 and 60 px; during their charge actions steer returns
            // at once.
            case 5:
                fallIfFree(i);
                isAttachable(i);
                if(getAction(i) == 5 || getAction(i) == 3 || getAction(i) == 4 || getAction(i) == 8)
                {
                    if(getAction(i) == 5)
                    {
                        if(getY(i) < getTimer(i))
                        {
                            setPosition(i, getX(i), getY(i) + 1);
                        } else
                        {
                            setPosition(i, getX(i), getY(i) - 1);
                        }
                    } else
                    if(getAction(i) == 4)
                    {
                        setIdleTicks(i, (short)(getIdleTicks(i) + 1));
                        if(getIdleTicks(i) > 30)
                        {
                            deactivate(i, true);
                        }
                    }
                    break;
                }
                checkPlayerNear(i, 30);
                seekTarget(i);
                tryAggro(i, 80);
                steer(i, 60);
                spawnMinions(i);
                checkInteraction(i);
                break;

            case 6:
                fallIfFree(i);
                isAttachable(i);
                if(getAction(i) == 5 || getAction(i) == 3 || getAction(i) == 4 || getAction(i) == 8)
                {
                    if(getAction(i) == 5)
                    {
                        if(getY(i) < getTimer(i))
                        {
                            setPosition(i, getX(i), getY(i) + 1);
                        } else
                        {
                            setPosition(i, getX(i), getY(i) - 1);
                        }
                    } else
                    if(getAction(i) == 4)
                    {
                        setIdleTicks(i, (short)(getIdleTicks(i) + 1));
                        if(getIdleTicks(i) > 30)
                        {
                            deactivate(i, true);
                        }
                    }
                    break;
                }
                checkPlayerNear(i, 60);
                seekTarget(i);
                tryAggro(i, 80);
                steer(i, 60);
                spawnMinions(i);
                checkInteraction(i);
                break;

            // Id 7 is the shot type that id 6 spawns: 6 px per tick along its facing, removed when
            // any corner probe is blocked, and 15 damage to a player inside it on each tick of
            // overlap.
            case 7:
                if(isFacingLeft(i))
                {
                    setPosition(i, getX(i) - 6, getY(i));
                } else
                {
                    setPosition(i, getX(i) + 6, getY(i));
                }
                if(isBlockedTopLeft(i) || isBlockedBottomLeft(i) || isBlockedTopRight(i) || isBlockedBottomRight(i))
                {
                    deactivate(i, true);
                }
                if(GameHelper.isPlayerInside(this, i))
                {
                    MainCanvas.player.reduceHealth((byte)15);
                }
                break;
        }
    }

    /**
     * Starts a charge when the player is within range px horizontally and inside the box height. The
     * chase timer then blocks a new start until it wraps.
     */
    private void checkPlayerNear(int i, int range)
    {
        // The player must be within range px either side of x and strictly inside the box's
        // vertical span. Worked number: x 200 and range 30 accept player x from 171 to 229.
        if(getChaseTimer(i) == 0 && MainCanvas.player.getX(0) > getX(i) - range && MainCanvas.player.getX(0) < getX(i) + range && MainCanvas.player.getY(0) > getY(i) + getOffsetY(i) && MainCanvas.player.getY(0) < getY(i) + getOffsetY(i) + getHeight(i))
        {
            if(MainCanvas.player.getX(0) < getX(i))
            {
                setFacing(i, true);
            } else
            {
                setFacing(i, false);
            }
            if(getId(i) == 5)
            {
                setAnim(i, 6, 0);
            } else
            if(getId(i) == 6)
            {
                setAnim(i, 7, 0);
            }
            // The start sets the timer to 1 and the block below adds 1 more on the same tick, so
            // it reads 2 after the first tick.
            setChaseTimer(i, (short)(getChaseTimer(i) + 1));
        }
        if(getChaseTimer(i) != 0)
        {
            setChaseTimer(i, (short)(getChaseTimer(i) + 1));
            // Worked number: from 2 the timer reaches 300 on the 299th tick counting the start and
            // wraps to 0, so a new start is possible on the next tick.
            if(getChaseTimer(i) >= 300)
            {
                setChaseTimer(i, (short)0);
            }
        }
        // This is the only damage id 5 deals in action 6, since checkInteraction skips that
        // action.
        if(getId(i) == 5 && getAction(i) == 6 && GameHelper.isPlayerTouching(this, i))
        {
            MainCanvas.player.reduceHealth((byte)15);
        }
        // Id 6 fires once per charge, on the tick its timer reads 18, the 17th tick counting the
        // start. The shot appears 10 px ahead on the facing side and 10 px up, with the shooter's
        // facing.
        if(getId(i) == 6 && getAction(i) == 7 && getChaseTimer(i) == 18)
        {
            int shotOffset;
            if(isFacingLeft(i))
            {
                shotOffset = -10;
            } else
            {
                shotOffset = 10;
            }
            MainCanvas.foregroundLayer.spawn(getX(i) + shotOffset, getY(i) - 10, (short)7, (byte)0, (byte)0, isFacingLeft(i), (byte)0, (byte)0, (byte)0, (byte)0);
        }
    }

    /**
     * Chases the bait overlay named by player.baitIndex. An entry that overlaps it consumes it
     * and clears the index.
     */
    private boolean seekTarget(int i)
    {
        // Overlap wins over aiming: touching the bait removes it and clears baitIndex for every
        // entry, even one currently aimed at the player.
        if(MainCanvas.player.baitIndex != -1)
        {
            if(GameHelper.boxesOverlap(MainCanvas.overlayLayer, MainCanvas.player.baitIndex, this, i))
            {
                MainCanvas.overlayLayer.deactivate(MainCanvas.player.baitIndex, true);
                MainCanvas.player.baitIndex = -1;
                return true;
            }
            // An entry that already has a target keeps it.
            if(getTargetX(i) != 0)
            {
                return false;
            }
            int j = MainCanvas.player.baitIndex;
            int verticalReach;
            // Id 4 gets an 80 px vertical reach for its dive, others 20 px. Worked number: box top
            // (y plus getOffsetY) 100 and height 40 accept bait y from 81 to 159 for reach 20, and
            // bait x within 99 px either side.
            if(getId(i) != 4)
            {
                verticalReach = 20;
            } else
            {
                verticalReach = 80;
            }
            // Only mode 0 aims; a nonzero mode is the cooldown that steer advances after a lost
            // target.
            if(getMode(i) == 0 && MainCanvas.overlayLayer.getY(j) > getY(i) + getOffsetY(i) - verticalReach && MainCanvas.overlayLayer.getY(j) < getY(i) + getOffsetY(i) + getHeight(i) + verticalReach && MainCanvas.overlayLayer.getX(j) > getX(i) - 100 & MainCanvas.overlayLayer.getX(j) < getX(i) + 100)
            {
                setTargetX(i, (short)MainCanvas.overlayLayer.getX(j));
                setTargetY(i, (short)MainCanvas.overlayLayer.getY(j));
                if(getId(i) == 4)
                {
                    // Id 4 starts its dive as soon as it locks on.
                    setStep(i, (short)1);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Applies in actions 0 to 2, and for ids above 4 also in action 7. Inside the box costs the
     * player 10 health and merely touching costs 15, tested in that order. Otherwise a player in
     * action 27 touching an id below 5 puts it in action 4, which runState ends once idleTicks
     * passes 30, and may count an extra seal.
     */
    private void checkInteraction(int i)
    {
        if(getAction(i) < 3 || getId(i) > 4 && getAction(i) == 7)
        {
            if(GameHelper.isPlayerInside(this, i))
            {
                MainCanvas.player.reduceHealth((byte)10);
            } else
            if(GameHelper.isPlayerTouching(this, i))
            {
                MainCanvas.player.reduceHealth((byte)15);
            } else
            if(MainCanvas.player.getAction(0) == 27 && GameHelper.touchesPlayer(this, i) && getId(i) < 5)
            {
                setAnim(i, 4, 0);
                // Same level and subStage rule as the kill count for id 610.
                if(GameHelper.level < 3 && MainCanvas.player.subStage != 2 || GameHelper.level > 2)
                {
                    MainCanvas.player.extraSeals++;
                    // The extra tick here starts the action 4 count at 1, only when the seal is
                    // counted.
                    setIdleTicks(i, (short)(getIdleTicks(i) + 1));
                }
            }
        }
    }

    /**
     * Tells whether this entry overlaps the id 602 entry the player last touched, with its x
     * inside that entry's inset span. A match records this entry in pendingIndex unless the player
     * is awaiting input; a miss clears pendingIndex only when it points here, so one entry's miss
     * cannot erase another's match. An inactive entry returns false without touching pendingIndex.
     */
    private boolean isAttachable(int i)
    {
        if(!isActive(i))
        {
            return false;
        }
        if(MainCanvas.player.npcIndex != -1 && MainCanvas.npcLayer.getId(MainCanvas.player.npcIndex) == 602 && GameHelper.boxesOverlap(this, i, MainCanvas.npcLayer, MainCanvas.player.npcIndex))
        {
            // x must lie inside the trigger's span, inset 10 px at each end. Worked number: span
            // start 200 and getWidth 60 allow x from 211 to 249.
            if(getX(i) > 10 + MainCanvas.npcLayer.getX(MainCanvas.player.npcIndex) + MainCanvas.npcLayer.getOffsetX(MainCanvas.player.npcIndex) && getX(i) < ((MainCanvas.npcLayer.getX(MainCanvas.player.npcIndex) + MainCanvas.npcLayer.getOffsetX(MainCanvas.player.npcIndex)) + MainCanvas.npcLayer.getWidth(MainCanvas.player.npcIndex)) - 10)
            {
                if(!MainCanvas.player.awaitingInput)
                {
                    MainCanvas.player.pendingIndex = i;
                }
                return true;
            } else
            {
                if(MainCanvas.player.pendingIndex == i)
                {
                    MainCanvas.player.pendingIndex = -1;
                }
                return false;
            }
        } else
        {
            if(MainCanvas.player.pendingIndex == i)
            {
                MainCanvas.player.pendingIndex = -1;
            }
            return false;
        }
    }

    /**
     * Locks onto the player's position when there is no target, mode is 0, the player is within
     * range px either side, below the box top but above y plus the vertical reach, and not in
     * action 32. The reach is added to y alone, without getOffsetY. Worked number: y 100, offset
     * -40 and reach 20 accept player y from 61 to 119.
     */
    private boolean tryAggro(int i, int range)
    {
        if(getTargetX(i) != 0)
        {
            return false;
        }
        int verticalReach;
        if(getId(i) != 4)
        {
            verticalReach = 20;
        } else
        {
            verticalReach = 150;
        }
        if(getMode(i) == 0 && MainCanvas.player.getX(0) > getX(i) - range && MainCanvas.player.getX(0) < getX(i) + range && MainCanvas.player.getY(0) > getY(i) + getOffsetY(i) && MainCanvas.player.getY(0) < getY(i) + verticalReach && MainCanvas.player.getAction(0) != 32)
        {
            if(MainCanvas.player.getX(0) < getX(i))
            {
                setFacing(i, true);
            } else
            {
                setFacing(i, false);
            }
            setTargetX(i, (short)MainCanvas.player.getX(0));
            setTargetY(i, (short)MainCanvas.player.getY(0));
            if(getId(i) == 4)
            {
                setStep(i, (short)1);
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Patrols or chases, then advances the mode cooldown. Ids 5 and 6 are left alone during their
     * charge actions 6 and 7.
     */
    private void steer(int i, int range)
    {
        if(getId(i) == 5 && getAction(i) == 6 || getId(i) == 6 && getAction(i) == 7)
        {
            return;
        }
        if(getTargetX(i) == 0)
        {
            // Patrol around the spawn x, turning at walls, edges or the range limit
            if(isFacingLeft(i))
            {
                // Id 4 ignores the floor probe. Others turn at a wall, at the inset probe, or
                // beyond range px from the spawn x held in phase.
                if(isBlockedBottomLeft(i) || getId(i) == 4)
                {
                    if(isBlockedTopLeft(i) || isBlockedBottomLeftInset(i) || getX(i) < getPhase(i) - range)
                    {
                        setFacing(i, false);
                    }
                } else
                {
                    // With no floor under the leading bottom corner the entry turns back at once,
                    // so it turns at a ledge.
                    setFacing(i, false);
                }
                // Only id 4 is moved here, 2 px per tick; other ids only change facing in this
                // method.
                if(getId(i) == 4)
                {
                    setPosition(i, getX(i) - 2, getY(i));
                }
            } else
            {
                if(isBlockedBottomRight(i) || getId(i) == 4)
                {
                    if(isBlockedTopRight(i) || isBlockedBottomRightInset(i) || getX(i) > getPhase(i) + range)
                    {
                        setFacing(i, true);
                    }
                } else
                {
                    setFacing(i, true);
                }
                if(getId(i) == 4)
                {
                    setPosition(i, getX(i) + 2, getY(i));
                }
            }
        } else
        {
            // With a target, face it. For ids other than 4 the left side is tested first: a
            // missing floor, wall or step there turns the entry right, drops the target and starts
            // mode 1. With the left clear, the same trouble on the right turns it left and drops
            // the target. Only clear ground on both sides keeps the chase.
            if(getTargetX(i) > getX(i))
            {
                setFacing(i, false);
            } else
            {
                setFacing(i, true);
            }
            if(getId(i) != 4)
            {
                if(isBlockedBottomLeft(i) && !isBlockedTopLeft(i) && !isBlockedBottomLeftInset(i))
                {
                    if(!isBlockedBottomRight(i) || isBlockedTopRight(i) || isBlockedBottomRightInset(i))
                    {
                        setFacing(i, true);
                        setTargetX(i, (short)0);
                        setMode(i, (short)1);
                    }
                } else
                {
                    setFacing(i, false);
                    setTargetX(i, (short)0);
                    setMode(i, (short)1);
                }
                // Arrival means x within 1 px of targetX. If the player still stands exactly at
                // that x, mode 1 starts the cooldown; either way the target clears and the return
                // skips this tick's cooldown step.
                if(getTargetX(i) + 2 > getX(i) && getTargetX(i) - 2 < getX(i))
                {
                    if(MainCanvas.player.getX(0) == getTargetX(i))
                    {
                        setMode(i, (short)1);
                    }
                    setTargetX(i, (short)0);
                    return;
                }
            }
        }
        // Nonzero mode counts up each tick and wraps to 0 after 50. Worked number: set to 1 and
        // raised to 2 on the same tick, it runs 2 to 51 and then resets, so aiming is blocked for
        // 50 ticks.
        if(getMode(i) != 0)
        {
            setMode(i, (short)(getMode(i) + 1));
            if(getMode(i) > 50)
            {
                setMode(i, (short)0);
            }
        }
    }

    /**
     * Scans overlay entries until the first with x 0, which ends the scan, and handles only the
     * first live id 601 overlapping this entry, removing it. An id below 5 then becomes
     * player.pickedIndex, takes action 3, and every hud entry starts the group 10 px above it in
     * mode 3 with counter 1. Ids 5 and up only set the player's action to 14.
     */
    private void spawnMinions(int i)
    {
        if(!isActive(i))
        {
            return;
        }
        for(int j = 0; j < MainCanvas.overlayLayer.getCount() && MainCanvas.overlayLayer.getX(j) != 0; j++)
        {
            if(!MainCanvas.overlayLayer.isDead(j) && GameHelper.boxesOverlap(this, i, MainCanvas.overlayLayer, j) && MainCanvas.overlayLayer.getId(j) == 601)
            {
                MainCanvas.overlayLayer.deactivate(j, true);
                if(getId(i) < 5)
                {
                    setAnim(i, 3, 0);
                    MainCanvas.player.pickedIndex = i;
                    for(int k = 0; k < MainCanvas.hudLayer.getCount(); k++)
                    {
                        MainCanvas.hudLayer.setPosition(k, getX(i), getY(i) - 10);
                        MainCanvas.hudLayer.setCounter(k, (short)1);
                        MainCanvas.hudLayer.setMode(k, (short)3);
                        MainCanvas.hudLayer.setAnim(k, 10, 0);
                        MainCanvas.hudLayer.setSpeed(k, (short)0);
                        if(k > 0)
                        {
                            // Hud slots 1 to 4 get spiral start indexes 4, 9, 14 and 19, a quarter
                            // turn apart; slot 0 keeps its step.
                            MainCanvas.hudLayer.setStep(k, (short)(4 + 5 * (k - 1)));
                        }
                    }

                } else
                {
                    MainCanvas.player.setAnim(0, 14, 0);
                }
                break;
            }
        }

    }

    /**
     * Resolves the player overlapping a pushable entry. If the player's bottom is no more than 8
     * px below this box's top, the player is set on top with 1 px of overlap and the entry becomes
     * platformIndex; otherwise it is a side contact. The flag is only passed on to clampPosition.
     */
    private void avoidCollision(int i, boolean flag)
    {
        if((MainCanvas.player.getY(0) + MainCanvas.player.getOffsetY(0) + MainCanvas.player.getHeight(0)) - 8 <= getY(i) + getOffsetY(i))
        {
            // Player lands on top of this object
            if(MainCanvas.player.getAction(0) == 1 && MainCanvas.player.getVerticalSpeed(0) < 0)
            {
                MainCanvas.player.setAnim(0, 3, 0);
            } else
            if(MainCanvas.player.getAction(0) == 2)
            {
                MainCanvas.player.setAnim(0, 9, 0);
            }
            // Worked number: box top 100 and player height 30 with offset 0 put the player at y
            // 71, bottom edge at 101.
            MainCanvas.player.setPosition(0, MainCanvas.player.getX(0), ((getY(i) + getOffsetY(i)) - MainCanvas.player.getHeight(0)) - MainCanvas.player.getOffsetY(0) + 1);
            MainCanvas.player.platformIndex = i;
        } else
        {
            // Side contact: clampPosition separates the two first, then the entry becomes
            // targetIndex and may be pushed.
            clampPosition(i, flag);
            MainCanvas.player.targetIndex = i;
            // The entry moves by the player's horizontal speed when the player in action 11 fails
            // both movement checks for its facing side, or when the player in action 10 stands on
            // one side and the probe 8 px above the bottom on the far side is clear.
            if((MainCanvas.player.getAction(0) == 11 && MainCanvas.player.isFacingLeft(0) && !MainCanvas.player.canMoveInDirection((byte)4, false) && !MainCanvas.player.canMoveLeftUp(false)) || (MainCanvas.player.getAction(0) == 11 && !MainCanvas.player.isFacingLeft(0) && !MainCanvas.player.canMoveInDirection((byte)3, false) && !MainCanvas.player.canMoveUp(false)) || (MainCanvas.player.getAction(0) == 10 && MainCanvas.player.getX(0) < getX(i) && !isBlockedBottomRightInset(i)) || (MainCanvas.player.getAction(0) == 10 && MainCanvas.player.getX(0) > getX(i) && !isBlockedBottomLeftInset(i)))
            {
                setPosition(i, getX(i) + MainCanvas.player.getHorizontalSpeed(0), getY(i));
            } else
            if(MainCanvas.player.getAction(0) == 10)
            {
                if(MainCanvas.player.getX(0) < getX(i))
                {
                    MainCanvas.player.setPosition(0, ((getX(i) + getOffsetX(i)) - MainCanvas.player.getWidth(0)) - MainCanvas.player.getOffsetX(0), MainCanvas.player.getY(0));
                } else
                if(MainCanvas.player.getX(0) > getX(i))
                {
                    MainCanvas.player.setPosition(0, ((getX(i) + getOffsetX(i)) + getWidth(i)) - MainCanvas.player.getOffsetX(0), MainCanvas.player.getY(0));
                }
            }
        }
    }

    /**
     * In most player actions the player moves so its box overlaps this one by 1 px on its own
     * side. In actions 11 and 5 this entry moves instead, ending 1 px inside the player's box.
     * Equal x moves nothing. A player in action 7 whose top is above this box's top is then stood
     * on it in action 8.
     */
    private void clampPosition(int i, boolean flag)
    {
        if(MainCanvas.player.getAction(0) != 11 && MainCanvas.player.getAction(0) != 5)
        {
            if(MainCanvas.player.getX(0) < getX(i))
            {
                // The left edge is x + getOffsetX and the right edge adds getWidth. Each side keeps
                // 1 px of overlap.
                MainCanvas.player.setPosition(0, ((getX(i) + getOffsetX(i)) - MainCanvas.player.getWidth(0)) - MainCanvas.player.getOffsetX(0) + 1, MainCanvas.player.getY(0));
            }
            if(MainCanvas.player.getX(0) > getX(i))
            {
                MainCanvas.player.setPosition(0, ((getX(i) + getOffsetX(i)) + getWidth(i)) - MainCanvas.player.getOffsetX(0) - 1, MainCanvas.player.getY(0));
            }
        } else
        if(MainCanvas.player.getX(0) < getX(i))
        {
            // Worked number: player right box edge 150 and this entry's offset 0 put this x at
            // 149.
            setPosition(i, (MainCanvas.player.getX(0) + MainCanvas.player.getOffsetX(0)) + MainCanvas.player.getWidth(0) - getOffsetX(i) - 1, getY(i));
        } else
        if(MainCanvas.player.getX(0) > getX(i))
        {
            setPosition(i, ((MainCanvas.player.getX(0) + MainCanvas.player.getOffsetX(0)) - getWidth(i)) - getOffsetX(i) + 1, getY(i));
        }
        if(MainCanvas.player.getAction(0) == 7 && MainCanvas.player.getY(0) + MainCanvas.player.getOffsetY(0) < getY(i) + getOffsetY(i))
        {
            MainCanvas.player.setAnim(0, 8, 0);
            MainCanvas.player.setPosition(0, MainCanvas.player.getX(0), ((getY(i) + getOffsetY(i)) - MainCanvas.player.getHeight(0)) - MainCanvas.player.getOffsetY(0) + 1);
        }
    }

    /**
     * Corner probes: the left column is x + getOffsetX, the right adds getWidth, and rows are box
     * top and box bottom. True means blocked.
     */
    private boolean isBlockedTopLeft(int i)
    {
        return isBlocked(getX(i) + getOffsetX(i), getY(i) + getOffsetY(i), i);
    }

    private boolean isBlockedBottomLeft(int i)
    {
        return isBlocked(getX(i) + getOffsetX(i), (getY(i) + getOffsetY(i)) + getHeight(i), i);
    }

    private boolean isBlockedTopRight(int i)
    {
        return isBlocked((getX(i) + getOffsetX(i)) + getWidth(i), getY(i) + getOffsetY(i), i);
    }

    private boolean isBlockedBottomRight(int i)
    {
        return isBlocked((getX(i) + getOffsetX(i)) + getWidth(i), (getY(i) + getOffsetY(i)) + getHeight(i), i);
    }

    private boolean isBlockedBottomLeftInset(int i)
    {
        // The inset probes sit 8 px above the box bottom, so they catch a wall or step at foot
        // height, which steer treats as a reason to turn.
        return isBlocked(getX(i) + getOffsetX(i), ((getY(i) + getOffsetY(i)) + getHeight(i)) - 8, i);
    }

    private boolean isBlockedBottomRightInset(int i)
    {
        return isBlocked((getX(i) + getOffsetX(i)) + getWidth(i), ((getY(i) + getOffsetY(i)) + getHeight(i)) - 8, i);
    }

    // True outside the map and on tile types 1 and 3
    private boolean isBlocked(int x, int y, int index)
    {
        // Only x at or below 0 and negative y are tested as out of range; y 0 is checked against
        // the map. Cells 1 and 3 block and every other value is free. If MapData.getCell throws,
        // both lines are printed and the probe reports free, so a failing probe does not stop
        // movement.
        try
        {
            if(x <= 0)
            {
                return true;
            }
            if(y < 0)
            {
                return true;
            }
            if(MapData.getCell(x, y) == 1)
            {
                return true;
            }
            if(MapData.getCell(x, y) == 3)
            {
                return true;
            }
        }
        catch(Exception exception)
        {
            System.out.println("NPCisWith:" + exception.toString());
            System.out.println("ID:" + getId(index) + ",ZID:" + getKind(index) + ",Act:" + getAction(index) + ",bug:" + exception.toString());
        }
        return false;
    }
}
