/*
 * Callback for the end of a voice or sound effect played by AudioController.
 */
package com.zalrinia.meikoidate.service;

public interface AudioControllerListener {
    public void onAudioPlayerDidFinishPlaying();

}
