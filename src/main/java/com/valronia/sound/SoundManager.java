package com.valronia.sound;

import com.valronia.GameScreen;
import com.valronia.SpriteBank;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
*	To handle background audio.
**/
public final class SoundManager {
	//Is the sound currently on?
	public static boolean soundEnabled;
	//The sound volume.
	public static int volume;
	//The hashtable holding all the sound samples.
	private static Hashtable players;

	//Static initialise.
	static {
		// One table is shared by every SoundManager instance. Keys are the decimal string of the
		// sound index ("" + index), so every lookup must build the key the same way.
		players = new Hashtable();
	}

	/**
		A default constructor.
		@param gs The reference to the current game screen.
	*/
	public SoundManager(GameScreen gs) {
	}

	/**
		Reset the sound manager.
	*/
	public static final void reset() {
		//Enable the sound by default.
		soundEnabled = true;
		//Initialise the sound level.
		volume = 2;
	}

	/**
		Update the sound manager.
	*/
	public final void updateVolume() {
		//Is the volume on at all?
		if  (volume > 0) {
			//Turn the sound on.
			soundEnabled = true;
		} else {
			//Turn the sound off.
			soundEnabled = false;			
		}
		//Apply this change in volume.
		applyVolume();
	}

	/**
		To load a sound form its' id.
		@param index The index of the sound sample to load.
		@throws Exception If this sound sample fails to load.
	*/
	public static final void loadSound(int index) throws Exception {
		//Make sure the index number is 0 or larger.
		if (index < 0) return;
		//See whether this sound is already loaded.
		if (players.containsKey("" + index)) return;
		//Acquire the correct sprite sheet.
		SpriteBank.acquireSprite(index);
		//Fetch the data for this sound sample.
		short rectIndex = (short)(GameScreen.spriteRects[index + 1] & 0xffff);
		// spriteRects packs two 16-bit values into one int. Here the low half of entry index+1
		// selects another entry, and the high half of that entry is the data block number.
		short block = (short)((GameScreen.spriteRects[rectIndex + 0] & ~0xffff) >> 16);
		// The whole int at entry index is the byte offset into the block.
		int offset = GameScreen.spriteRects[index + 0];
		// The high half of entry index+1 is the byte count. For example, 0x00200005 gives
		// rectIndex 5 and length 0x20 = 32.
		short length = (short)((GameScreen.spriteRects[index + 1] & ~0xffff) >> 16);
		// acquireSprite has already run, so dataBlocks is only read after it. This copies length
		// bytes from the block, starting at offset.
		byte[] sndByt = new byte[length];
		// Elements are read from j + offset, so a length of 0 leaves an empty array and reads
		// nothing.
		for (int j = 0; j < length; j++) {
			//Extract the data.
			sndByt[j] = GameScreen.dataBlocks[block][j + offset];
		}
		//Which sound sample is this again?
		if ((index > 335) && (index <= 335)) {
			//This is a wav sound.
			//Store this sound sample in the hash table.
			players.put("" + index, new SoundPlayer(index, sndByt, "audio/x-wav", false));
		} else if ((index > 335) && (index <= 338)) {
			//This is a midi track.
			//Store this music track in the hash table.
			players.put("" + index, new SoundPlayer(index, sndByt, "audio/midi", false));
		} else if ((index > 338) && (index <= 338)) {
			//Store this sound sample in the hash table.
			players.put("" + index, new SoundPlayer(index,sndByt, null, false));
		} else if ((index > 338) && (index <= 338)) {
			//Store this sound sample in the hash table.
			players.put("" + index, new SoundPlayer(index,sndByt, null, false));
		} else if ((index > 338) && (index <= 359)) {
			// Within 339..359, only 347, 350 and 359 get a player. Any other index in that range
			// stores nothing and gives its sprite back, so later lookups return null and the play
			// calls return quietly. Only 347 is built with loop true, so it is prefetched at load
			// time and survives stop().
			if (index == 347) {
				//This is an AMR track.
				//Store this music track in the hash table.
				players.put("" + index, new SoundPlayer(index, sndByt, "audio/amr", true));
			} else if ((index == 350) || (index == 359)) {
				//This is an AMR track.
				//Store this music track in the hash table.
				players.put("" + index, new SoundPlayer(index, sndByt, "audio/amr", false));
			} else {
				//No player holds this sound, so release its sprite map.
				SpriteBank.releaseSprite(index);
			}
		}
	}

	/**
		Release the sound files when they are no longer needed.
		@param index The index of the sound to be released.
	*/
	public final synchronized void release(int index) {
		//Fetch the sound sample to be released.
		SoundPlayer sound = (SoundPlayer)players.get("" + index);
		//Is the sound sample in question still loaded?
		if (sound == null) return;
		//Release the sound sample.
		sound.release();
		//Release this sprite map.
		SpriteBank.releaseSprite(index);
	}

	/**
		To prepare a sound for playing.
		@param index The index number of the sound to be prepared.
	*/
	public final synchronized void play(int index) {
		//Is the sound on?
		if (!soundEnabled) return;
		//Fetch the sound sample to be prepared.
		SoundPlayer sound = (SoundPlayer)players.get("" + index);
		//Is the sound sample in question still loaded?
		if (sound == null) return;
		//Prepare this sound sample.
		sound.prepare();
	}
	
	/**
		To play a sound once.
		@param index The index number of the sound to be played.
	*/
	public final synchronized void playOnce(int index) {
		//Is the sound on?
		if (!soundEnabled) return;
		//Is any sound already playing?
		if (isAnyPlaying()) return;
		//Fetch the sound sample to be played.
		SoundPlayer sound = (SoundPlayer)players.get("" + index);
		//Is the sound sample in question still loaded?
		if (sound == null) return;
		//Play this sound sample once.
		sound.play(false);
	}

	/**
		To play a music track.
		@param index The index of the track to play.
	*/
	public final synchronized void playMusic(int index) {
		// Only 347, 350 and 359 are acted on here; any other index does nothing.
		SoundPlayer musPlyr;
		//Is the sound on?
		if (!soundEnabled) return;
		//Is this a music track?
		if ((index == 347) || (index == 350) || (index == 359)) {
			//See whether this track is loaded.
			if ((musPlyr = (SoundPlayer)players.get("" + index)) == null) {
				//The music track in question has not been loaded.
				return;
			}
			//Abort any other music track currently playing.
			stopAll();
			//Is this the end of level animation track?
			if ((index == 350) || (index == 359)) {
				//Release the AMR gameplay track.
				SoundPlayer gameplayPlyr = (SoundPlayer)players.get("347");
				// stopAll() keeps looping players, so 347 stays prefetched after it. It is
				// released explicitly here, when loaded, before an end-of-level track starts, and
				// its next play() rebuilds it through prepare().
				if (gameplayPlyr != null) gameplayPlyr.release();
			}
			//Play this music track.
			musPlyr.play(false);
		}
	}

	/**
		Checks to see if there is any sound playing.
		@return Is there any sound playing?
	*/
	private boolean isAnyPlaying() {
		//Get the enumeration of the played sounds.
		Enumeration sndEnum = players.elements();
		//Traverse the samples.
		while (sndEnum.hasMoreElements()) {
			//Fetch the sound sample.
			SoundPlayer sample = (SoundPlayer)sndEnum.nextElement();
			//Is this sample playing?
			if (sample.getState() == Player.STARTED) {
				//This sound sample is playing.
				return true;
			}
		}
		//There is no sound playing.
		return false;
	}

	/**
		Stop all sounds currently playing.
	*/
	private void stopAll() {
		// stop() releases every non-looping player, so afterwards only looping players still hold
		// a Player.
		SoundPlayer sample;
		//Get the enumeration of the played sounds.
		Enumeration sndEnum = players.elements();
		//Traverse the samples.
		while (sndEnum.hasMoreElements()) {
			//Fetch the sound sample.
			sample = (SoundPlayer)sndEnum.nextElement();
			//Stop the sound sample.
			sample.stop();
		}
	}

	/***
		To set the volume of the sound player.
	*/
	private void applyVolume() {
		//Temporary variables.
		SoundPlayer ply;
		// volume 0..5 is scaled to the 0..100 range of VolumeControl.setLevel.
		VolumeControl vol;
		//Get the enumeration of the played sounds.
		Enumeration sndEnum = players.elements();
		//Traverse the samples.
		while(sndEnum.hasMoreElements()){
			//Fetch the sound sample.
			ply =(SoundPlayer)sndEnum.nextElement();
			//Samples that are not loaded have no player to adjust.
			if (ply.player == null) continue;
			//Set the volume level of this sound sample.
			vol= (VolumeControl)((Controllable)ply.player).getControl("VolumeControl");
			// Multiplying before dividing keeps integer precision. For example, volume 2 gives
			// 200/5 = 40, and 3 gives 60.
			vol.setLevel((volume * 100/5));
		}
	}

	/*
		To stop a music track from playing.
		@param index The index of the track to stop.
	*/
	public final void stopSound(int index) {
		//Is a sound track to be stopped?
		if (index == -1) {
			//Stop all the tracks playing.
			stopAll();
		} else {
			//Stop this track.
			stopPlayer(index);
		}
	}

	/**
		To stop a player which still exists. 
		@param index The index of the player to stop.
	*/
	final synchronized void stopPlayer(int index) {
		//Fetch the sound sample to be stopped.
		SoundPlayer player = (SoundPlayer)players.get("" + index);
		//Is the sound sample in question still loaded?
		if (player == null) return;
		//Stop this sample.
		player.stop();
	}
}
