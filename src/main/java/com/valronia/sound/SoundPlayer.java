package com.valronia.sound;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
*	To handle background audio.
**/
public final class SoundPlayer {
	//The actual player.
	public Player player;
	//The data for the sound file.
	byte[] data;
	//The name of the content.
	String mimeType;
	//Is this a loop?
	boolean loop;
	//Is the file loaded?
	boolean loaded;

	/**
		A default constructor.
		@param index The index of this sound.
		@param data The data that is this sound.
		@param mimeType The type of sound file this is.
		@param loop Does the sound need to loop?
	*/
	public SoundPlayer(int index, byte[] data, String mimeType, boolean loop) {
		//Store the sound file details.
		this.data = data;
		// This string is passed unchanged to Manager.createPlayer; null is passed through as null.
		this.mimeType = mimeType;
		// loop only decides two things: prefetching in the constructor, and whether stop() keeps
		// the player instead of releasing it. It never sets the loop count; only play(true) does
		// that, with -1.
		this.loop = loop;
		//Is this sound going to loop?
		if (loop == true) {
			//Prepare this sound sample for playing.
			prepare();
		}
	}

	/**
		Prepares the player for playing.
	*/
	final void prepare() {
		//See whether this sound sample already loaded.
		if (loaded) return;
		//Load the sound file.
		try {
			//Create the stream to read the sound data.
			InputStream is = new ByteArrayInputStream(data);
			//Create the player
			player = Manager.createPlayer(is, mimeType);
			//Prepare the player.
			player.prefetch();
			//Close the input stream.
			is.close();
			//The sound file is now loaded.
			loaded = true;
		} catch (Exception e2) {
			//Print out the error.
			e2.printStackTrace();
			//Print details of the error.
			System.out.println("e.getMessage() = " + e2.getMessage());
			//Close a player that was created but could not be prefetched.
			release();
		}
	}

	/**
		Plays the file.
		@param loopForever If true, the sound loops indefinitely.
	*/
	public final void play(boolean loopForever) {
		//See whether this sound sample already loaded.
		if (!loaded) {
			//This sound sample is not loaded, so load it.
			prepare();
		}
		//Make sure this player exists.
		if (player == null) return;
		//Try to play the sound.
		try {
			//Is this to loop indefinitely?
			if (loopForever == true) {
				//Set the loop count.
				player.setLoopCount(-1);
			}
			//Start playing.
			player.start();
		} catch (Exception e2) {
			//If error in playing this sound, just continue of with the rest 
			//of the game.
		}
	}

	/**
		Fetches the state of this sound player.
		@return The state of this sound sample.
	*/
	public final int getState() {
		//Make sure this player exists; 800 marks a missing player.
		if (player == null) return 800;
		// 800 matches no Player state constant, so a missing player never compares equal to
		// Player.STARTED and counts as not playing in isAnyPlaying.
		return player.getState();
	}

	/**
		Stops the player.
	*/
	public final void stop() {
		//Make sure this player exists.
		if (player == null) return;
		//Try to release the sound.
		try {
			//Stop the sound playing.
			player.stop();
			//Will the sound need to be released?
			if (!loop) {
				//Release the sound sample.
				release();
			}
		} catch (Throwable r) {
			//Just continue on not playing the sound.
		}
	}

	/**
		Releases the player.
	*/
	public final void release() {
		//Make sure this player exists.
		if (player == null) return;
		//Stop the player from playing to release it.
		try {
			//Stop this sound sample.
			player.stop();
		} catch (Throwable e2) {
		}
		//Deallocate any heavy resources.
		player.deallocate();
		//Close the sound sample.
		player.close();
		//Remove the reference to the player.
		player = null;
		//This sound sample in no longer loaded.
		loaded = false;
	}
}
