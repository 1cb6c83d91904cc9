/*
 * Stand-in for the host client's sound player: plain working replacement, not the real
 * implementation. This machine has no sound card, so nothing is heard.
 */
package com.qnext.audio;

import com.qnext.skin.Skin;

/**
 * Plays the sounds the loaded skin lists.
 */
public final class SoundEffects
{
    /**
     * @return true when the skin lists the sound; false when there is no such sound.
     */
    public static boolean play(String key)
    {
        return Skin.hasSound(key);
    }
}
