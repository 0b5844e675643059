package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia sound device, which no registry serves. It plays nothing: it
 * only keeps the state the game asks for, 0 while playing and 1 once stopped or never played.
 */
public class Sound
{
    private int state = 1;

    public Sound(byte[] data, int format)
    {
    }

    public void setGain(int gain)
    {
    }

    public void play(int loops)
    {
        state = 0;
    }

    public void stop()
    {
        state = 1;
    }

    public int getState()
    {
        return state;
    }
}
