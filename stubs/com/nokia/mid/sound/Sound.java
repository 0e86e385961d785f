package com.nokia.mid.sound;

/**
 * Stand-in for the phone's sound API (com.nokia.mid.sound.Sound), which no package registry
 * serves. It keeps the members the game calls and their play/stop state; it plays no audio.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_UNINITIALIZED;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (type != FORMAT_TONE && type != FORMAT_WAV) {
            throw new IllegalArgumentException();
        }
        state = SOUND_STOPPED;
    }

    public void play(int loop) {
        if (loop < 0) {
            throw new IllegalArgumentException();
        }
        // Unlike the phone's Sound, this stays playing until stop() is called.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
