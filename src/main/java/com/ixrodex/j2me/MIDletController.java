package com.ixrodex.j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;
import unnamed.MidiPlayer;
import unnamed.ScoreSender;

/**
 * Game loop runs as a Runnable that re-queues itself through Display.callSerially, so each frame
 * runs on the UI event thread after the previous one returns.
 */
public class MIDletController extends MIDlet implements Runnable {

	private static MIDletController instance;
    public static Display display;
    
    private boolean paused = false;

    // true while a frame chain runs or is queued; it ends at the first frame that sees paused
    private boolean chained = false;

	public GameScreen gameScreen;

	private Thread thread;

	private static MidiPlayer sound;
    
	public static final MIDletController getInstance() {
		return instance;
	}

	public final void startApp() throws MIDletStateChangeException {
		
        // Only the first startApp does setup; later calls, after pauseApp, just resume the
        // existing instance.
        if (instance == null) {
        	instance = this;
			display = Display.getDisplay(this);
			
			// All three JAD properties must be present to override the defaults; any missing one
			// makes all three fall back. A non-numeric param_1 or param_2 throws
			// NumberFormatException out of startApp.
			if (    super.getAppProperty("param_1") != null 
			        &&
			        super.getAppProperty("param_2") != null
			        &&
			        super.getAppProperty("param_3") != null   ) {

				ScoreSender.gameId = Integer.parseInt(super.getAppProperty("param_1").trim());
				ScoreSender.version = Integer.parseInt(super.getAppProperty("param_2").trim());
				ScoreSender.serverUrl = super.getAppProperty("param_3").trim();

	        }
			else{

				ScoreSender.gameId = 3;
				ScoreSender.version = 1;
				ScoreSender.serverUrl = "http://scores.example/service/Receiver.do";               
	        }
        	
			instance.gameScreen = new GameScreen();
        	
			instance.gameScreen.queueState(0, 0, -1);
        	
        	display.setCurrent(instance.gameScreen);
    		
    		// Starting the thread runs one frame, which then chains further frames through
    		// callSerially while not paused.
    		instance.startThread();
    		
        } else {
            instance.resume();
        }
    }
	
	public final void pauseApp() {
		pause();
	}
	
	public final synchronized void pause() {
		if (!paused) {
			paused = true;
			instance.gameScreen.onPause();
			
			// Dropping the thread reference does not stop a frame in flight; the loop ends because
			// the next frame that sees paused does not re-queue.
			instance.clearThread();
		}
	}
	
	public final synchronized void resume() {
		if (paused) {
			paused = false;
			instance.gameScreen.onResume();
			
			// Starts a fresh frame chain unless the previous one has not yet seen the pause and
			// so goes on.
			if (!chained) {
				instance.startThread();
			}
		}
	}
	
	public final void destroyApp(boolean unconditional) {
		// sound is only created by getSound, so this relies on getSound having been called before
		// the MIDlet is destroyed.
		sound.release();
	}
	
	public final void quit() {
		this.destroyApp(false);
		this.notifyDestroyed();
	}
    
	private void startThread() {
		chained = true;
		instance.thread = new Thread(instance);
		instance.thread.start();
	}
	
	private void clearThread() {
		thread = null;
	}
	
	public final void run() {
		try {
			long now = System.currentTimeMillis();
			long timeSpent;

			gameScreen.update();
			gameScreen.render();
			
			gameScreen.flushGraphics();

			boolean next;
			synchronized (this) {
				next = chained = !paused;
			}
			if (next) {
				// keep roughly 111 ms per frame
				timeSpent = System.currentTimeMillis() - now;
				if (timeSpent < 111L) {
					// At 111 ms per frame the loop runs at about 9 frames per second; a frame that
					// took 40 ms sleeps 71 ms.
					Thread.sleep(111L - timeSpent);
				} else {
					Thread.yield();
				}
				display.callSerially(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
			chained = false;
		}
		
	}

	public static final MidiPlayer getSound() {
		if (sound == null)	sound = new MidiPlayer();
		return sound;
	}
}
