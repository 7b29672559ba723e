/*
 * Plays one of five bundled MIDI resources by index; all five are loaded and prefetched once in
 * the constructor, so playback needs no reload. play switches tracks by rewinding every player
 * before starting the chosen one, and release frees all players and also clears the game's image
 * cache.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

	// -1 loops the music forever
	private final int[] loopCounts =  {
			-1, 1, 1, 1, 1
	};
	
	/**
	 * Index i maps to the resource "/" + trackNames[i] + ".mid" and to loopCounts[i], so only
	 * index 0 repeats.
	 */
	private final String[] trackNames = {"MSC01","JNG02","SND07","SND01","SND08"};

	private int currentTrack;
	
	private Player[] players = new Player[5];
	
	public MidiPlayer() {
		
		currentTrack = -1;
		for (int i=0; i<5; i++) {
			load(i);
		}
	}
	
	public final void stop() {
		
		// currentTrack stays -1 until the first accepted play, so before then there is nothing to
		// rewind.
		if (currentTrack >= 0) {
			for (int i=0; i<5; i++) {
				if (null != players[i]) {
					try {
						rewind(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public final void play(int track) {
		
		if (!GameAssets.getSoundOn()) return;
		
		// Indexes outside 0..4 are ignored; asking again for the current track skips the rewind
		// and just calls start again.
		if (track<5 && track>=0 ) {
			
			if (currentTrack != track) stop();
			
			currentTrack = track;
			start(track);
		}
	}
	
	private void rewind(int track) throws Exception {
		players[track].stop();
		players[track].setMediaTime(0L);
	}

	public final void release() {
		for (int i=0;i<5;i++) {
			if (players[i] != null) {
				players[i].deallocate();
				players[i].close();
				players[i] = null;
			}
		}
		
		GameAssets.clearImageCache();
	}
	
	private void load(int track) {
		InputStream is = null;
		
		String type = "audio/midi";
        
		// Any failure in this block, such as a missing resource, is printed; the slot is left
		// null, or it holds a player that was never prefetched.
		try {
			is = getClass().getResourceAsStream("/" + trackNames[track] + ".mid");
			players[track] = Manager.createPlayer(is,type);
			players[track].realize();
			players[track].setLoopCount(loopCounts[track]);
	          
			VolumeControl volume = (VolumeControl)((Controllable) players[track]).getControl("VolumeControl");
			volume.setLevel(100);
	          
	        players[track].prefetch();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void start(int track) {
		try {
			// A track that failed to load has no player and stays silent.
			if (players[track] != null) {
				players[track].start();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
    }
}
