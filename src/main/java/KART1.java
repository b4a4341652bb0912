/*
 * Starts the game once: the first startApp makes a Game, shows it and runs it on its own thread. A
 * later startApp, as after a resume, finds instance set and starts nothing. quit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class KART1 extends MIDlet {

	static KART1 instance;

	protected final void startApp() {
		if (instance == null) {
			instance = this;
			Game game = new Game();
			Display.getDisplay(this).setCurrent(game);
			new Thread(game).start();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}

	final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
