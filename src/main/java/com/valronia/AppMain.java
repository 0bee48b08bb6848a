/*
 * Connects the MIDlet lifecycle to one GameScreen built with this MIDlet. Start runs its session
 * flow, while pause and destroy are forwarded to it. Any Error or Exception thrown during start
 * ends the MIDlet.
 */
package com.valronia;

import javax.microedition.midlet.MIDlet;

/**
 * Entry point for MIDP lifecycle.
 */
public class AppMain extends MIDlet {
    private GameScreen game = new GameScreen(this);


    protected final void destroyApp(boolean unconditional) {
        this.game.shutdown();
    }

    protected final void pauseApp() {
        this.game.hideNotify();
    }

    protected final void startApp() {
        try {
            this.game.startSessionFlow();
        } catch (Error e) {
            this.notifyDestroyed();
        } catch (Exception e) {
            this.notifyDestroyed();
        }

    }
}
