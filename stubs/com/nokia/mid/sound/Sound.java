/*
 * Stand-in for the phone's tone device in its sound API: it takes the tones it is given and makes
 * no sound. Only the members the game calls are here.
 */
package com.nokia.mid.sound;

public class Sound {
  public Sound(int freq, long duration) {
  }

  public void init(int freq, long duration) {
  }

  public void play(int loop) {
  }
}
