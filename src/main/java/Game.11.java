import com.engine.ui.core.Screen;

public final class Game extends com.engine.ui.core.GameCanvas implements Runnable {

	static long frameStartMillis;
	static byte[] keyStates;
	static int gameState;
	static int stageIndexCopy;
	static int lastResource;
	static boolean[] buttonPressed;
	static int buyIndex;
	static long frameCount2;
	static boolean paused;
	static boolean flagL;
	static int intCQ;
	static int intCR;
	static int achievementFlags;

	@Override
	protected final void pointerPressed(int x,int y) {
		int k=-1;
		// Later rectangles overwrite k, so the last match wins. The bottom strip splits at x=120
		// into keys 13 and 14.
		if (y>280) {
			k=((x<120) ? 13:14);
		}
		if (x>160&&y>105&&x<200&&y<130) {
			k=6;
		}
		if (x>100&&y>195&&x<140&&y<225) {
			k=5;
		}
		if (x>206&&y>138&&x<230&&y<165&&buttonPressed[0]) {
			k=5;
		}
		if (x>206&&y>177&&x<230&&y<201&&buttonPressed[1]) {
			k=5;
		}
		if (x>206&&y>214&&x<230&&y<238&&buttonPressed[2]) {
			k=5;
		}
		if (x>206&&y>251&&x<232&&y<275&&buttonPressed[3]) {
			k=5;
		}
		if (k>=0&&keyStates[k]>0) {
			keyStates[k]=(byte) -keyStates[k];
		}
	}

	@Override
	protected final void pointerReleased(int x,int y) {
		int k=-1;
		if (y>280) {
			k=((x<120) ? 13:14);
		}
		if (x>160&&y>105&&x<200&&y<130) {
			k=6;
		}
		if (x>100&&y>195&&x<140&&y<225) {
			k=5;
		}
		if (x>206&&y>138&&x<230&&y<165&&buttonPressed[0]) {
			k=5;
			buyIndex=0;
		}
		if (x>206&&y>177&&x<230&&y<201&&buttonPressed[1]) {
			k=5;
			buyIndex=1;
			achievementFlags|=0x200000;
			if (buyIndex==buttonPressed.length) {
				buyIndex=0;
			} else if (!buttonPressed[buyIndex]) {
				buyIndex=0;
			}
		}
		if (x>206&&y>214&&x<230&&y<238&&buttonPressed[2]) {
			k=5;
			buyIndex=2;
			achievementFlags|=0x200000;
			if (buyIndex==buttonPressed.length) {
				buyIndex=0;
			} else if (!buttonPressed[buyIndex]) {
				buyIndex=0;
			}
		}
		if (x>206&&y>251&&x<232&&y<275&&buttonPressed[3]) {
			k=5;
			buyIndex=3;
			achievementFlags|=0x200000;
			if (buyIndex==buttonPressed.length) {
				buyIndex=0;
			} else if (!buttonPressed[buyIndex]) {
				buyIndex=0;
			}
		}
		if (k>=0&&keyStates[k]<=0) {
			if (keyStates[k]<0) {
				keyStates[k]=0;
			}
			if (keyStates[k]<126) {
				keyStates[k]++;
			}
		}
	}

	@Override
	protected final void keyPressed(int external) {
		byte k=toSoundId(external);
		// A key's byte counts held frames while positive and keeps the negated count once
		// released; zero is idle. A new press first clears a leftover negative value.
		if (keyStates[k]<=0) {
			if (keyStates[k]<0) {
				keyStates[k]=0;
			}
			// The count stops at 127, so the byte never wraps to negative.
			if (keyStates[k]<126) {
				keyStates[k]++;
			}
		}
	}

	@Override
	protected final void keyReleased(int external) {
		byte k=toSoundId(external);
		// Only a held key is negated, so a release without a press changes nothing.
		if (keyStates[k]>0) {
			keyStates[k]=(byte) -keyStates[k];
		}
	}

	@Override
	public final void run() {
		setScreen((Screen) null);
		flagL=true;
		// A negative gameState ends the loop and quits. While paused, each 66 ms slot still
		// passes, but nothing is updated, drawn or counted.
		while (gameState>=0) {
			frameStartMillis=System.currentTimeMillis();
			if (!paused) {
				updateFrame();
				drawFrame();
				frameCount2++;
			}
			// busy-wait until the 66 ms frame slot has passed
			while (System.currentTimeMillis()-frameStartMillis<66L) {
				;
			}
		}
		KART1.instance.quit();
	}

	@Override
	public final void onPause() {
		pauseGame();
		stopMusic();
	}

	@Override
	public final void onResume() {
		resumeGame();
		playMusic(intCQ,intCR);
	}

}
