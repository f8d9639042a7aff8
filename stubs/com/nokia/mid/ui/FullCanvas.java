/*
 * Stand-in for Nokia's UI API, which no registry serves: a Canvas that takes the whole screen.
 * Only what MainCanvas uses; the rest comes from MIDP's Canvas.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
