/*
 * Stand-in for the phone's sound API listener; the game only checks that the class exists.
 */
package com.nokia.mid.sound;

public interface SoundListener {
}
