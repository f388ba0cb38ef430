/*
 * Plays background music on one MediaPlayer and voices and sound effects on a second one, so a new
 * voice or effect replaces whichever voice or effect was sounding. Every play call releases the
 * old player, builds a new one, prepares it asynchronously and starts it in the prepared callback.
 * Playing a voice ducks the BGM, fading it to 80% of its base volume, and stopVoice fades it back.
 * Both fades run as a chain of delayed posts on fadeHandler. Voice and effect completions are
 * reported to the listener.
 */
package com.zalrinia.meikoidate.service;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.zalrinia.meikoidate.Const;
import com.zalrinia.meikoidate.codable.PlayBGMInfo;

import java.io.IOException;

/**
 * The players, the current BGM name and the BGM's base volume are static, so all instances share
 * them. Ducking state and handlers belong to each instance. new Handler() binds to the
 * constructing thread's Looper, so construct this class on a thread that has one.
 */
public class AudioController {

    private static final String TAG = "AudioController";
    private static MediaPlayer audioPlayer;
    private static MediaPlayer soundPlayer;
    private static String nowPlayingFileName;

    /**
     * A fade reaches 80% of the base volume in 0.2 s, split into 5 steps, so each step waits 0.2 *
     * 1000 / 5 = 40 ms.
     */
    private static final float duckingVolumePercent = 0.8f;
    private static final float duckingFadeTime = 0.2f;
    private static final Float fadeSteps = 5.0f;
    /**
     * Counts the steps taken by the current fade; each fadeBgm call resets it.
     */
    private int stepCount = 0;
    private static Float volume;
    /**
     * True from duckingStart until duckingStop. It decides which volume a fade starts from.
     */
    private Boolean ducking = false;
    /**
     * tempVolume starts at the shared base volume, which stays null until a BGM track is first
     * prepared.
     */
    private Float tempVolume = volume;
    private Handler fadeHandler = new Handler();
    private Handler voiceEndHandler = new Handler();
    private Runnable fadeRunnable, voiceEndRunnable;
    private AudioControllerListener listener = null;

    PlayBGMInfo bgmPlayInfo;
    PlayBGMInfo soundPlayInfo;

    //★ＢＧＭ
    public void bgmPlay(PlayBGMInfo info, Context context) {
        if (audioPlayer != null) {
            String fileName = nowPlayingFileName;
            if (fileName != null && fileName.equals(info.getFileName())) {
                //リジューム
                bgmResume();
                return;
            }
        }

        nowPlayingFileName = info.getFileName();
        playAudio(info, context);
    }

    public void bgmResume() {
        if (nowPlayingFileName == null) return;
        if (audioPlayer != null) {
            audioPlayer.start();
        }
    }

    /**
     * Pauses rather than stops, so the position is kept for bgmResume or for a repeat bgmPlay of
     * the same name.
     */
    public void bgmStop() {
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.pause();
            }
        }
    }


    /**
     * Also updates the shared base volume, so later ducking fades relative to the new level.
     * Nothing changes when no BGM player exists.
     */
    public void bgmChangeVolume(PlayBGMInfo info) {
        if (audioPlayer != null) {
            audioPlayer.setVolume(info.getVolume(), info.getVolume());
            volume = info.getVolume();
        }
    }


    //★ボイス
    public void playVoice(PlayBGMInfo info, Context context) {
        duckingStart();

        //ボイス終了時の処理を取り消す
        voiceEndHandler.removeCallbacks(voiceEndRunnable);

        playAudio(info, true,  context);
    }

    /**
     * Only fades the BGM back up; the voice on the sound player keeps playing.
     */
    public void stopVoice() {
        duckingStop();
    }

    // SE
    public void playSE(PlayBGMInfo info, Context context) {
        playAudio(info, false, context);
    }

    @Deprecated
    public void stopSE(PlayBGMInfo info) {
        if(soundPlayer != null) {
            soundPlayer.pause();
            soundPlayer.reset();
        }
    }

    /**
     * reset leaves the player idle, and the next playAudio releases it.
     */
    public void allStopSE() {
        if(soundPlayer != null) {
            soundPlayer.pause();
            soundPlayer.reset();
        }

    }

    /**
     * @param info
     * @param isVoice false = se
     *
     */
    public void playAudio(PlayBGMInfo info, Boolean isVoice, Context context) {
        soundPlayInfo = info;

        String fileName   = info.getFileName();
        Float volume      = info.getVolume();
        int loopCt       = info.getLoopCt();

        // A player that is currently playing is paused and reset, and every old player is
        // released before it is replaced, so one still preparing never starts over the new sound.
        if(soundPlayer != null) {
            if (soundPlayer.isPlaying()) {
                soundPlayer.pause();
                soundPlayer.reset();

            }
            soundPlayer.release();
        }

        int storyId = info.getStoryId();
        // An override that differs wins. For example, storyId 3 with override 7 puts story 7 in
        // the path.
        if(!info.getStoryId().equals(info.getOverrideStoryId())) {
            storyId = info.getOverrideStoryId();
        }
        Const.RESOURCES_TYPE resourceType = info.getResourceType();
        if(!info.getResourceType().equals(info.getOverrideResourceType())) {
            resourceType = info.getOverrideResourceType();
        }

        String filePath = Const.SE_PATH(context) + "/" + fileName + ".ogg";
        // Only a voice of TEMP type reads from the per-story folder
        // TEMP_SE_PATH/<storyId>/<name>.ogg; effects always use SE_PATH.
        if(resourceType == Const.RESOURCES_TYPE.TEMP && isVoice) {
            filePath = Const.TEMP_SE_PATH(context) + "/" + storyId + "/" + fileName + ".ogg";
        }

        soundPlayer = new MediaPlayer();
        try {
            // For LOCAL, the file name is opened as an asset path exactly as given, without a
            // folder or the .ogg suffix.
            if (info.getResourceType() == Const.RESOURCES_TYPE.LOCAL) {
                AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd(fileName);
                soundPlayer.setDataSource(
                        assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getLength());
                assetFileDescriptor.close();

            } else {
                soundPlayer.setDataSource(filePath);

            }

            // A count of -1 loops without end; any other count plays once.
            if (loopCt == -1) {
                soundPlayer.setLooping(true);

            }
            Log.d(TAG, "TEST: playAudio " + fileName);

            // prepareAsync returns at once, so the sound starts only when the prepared callback
            // runs.
            soundPlayer.prepareAsync();
            soundPlayer.setVolume(volume, volume);

            soundPlayer.setOnPreparedListener(mp -> {
                mp.start();

                MediaPlayer.OnCompletionListener completionListener = mediaPlayer -> {
                    // Completion stops the player and notifies the listener, for voices and
                    // effects alike. The player stays until the next playAudio releases it.
                    mediaPlayer.stop();

                    if(listener == null) return;
                    listener.onAudioPlayerDidFinishPlaying();
                };
                mp.setOnCompletionListener(completionListener);
            });

        } catch (IOException e) {
            Log.d(TAG, "TEST: playAudio error " + e.getMessage());

        }
    }

    /**
     * The BGM path ignores the story and resource overrides, always uses SE_PATH, and has no
     * completion callback.
     */
    private void playAudio(PlayBGMInfo info, Context context) {

        bgmPlayInfo = info;

        String fileName   = info.getFileName();
        Float volume      = info.getVolume();
        int loopCt       = info.getLoopCt();

        if(audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
                audioPlayer.reset();
            }
            audioPlayer.release();
        }

        String filePath = Const.SE_PATH(context) + "/" + fileName + ".ogg";

        audioPlayer = new MediaPlayer();
        try {
            if (info.getResourceType() == Const.RESOURCES_TYPE.LOCAL) {
                AssetFileDescriptor afd = context.getAssets().openFd(fileName);
                audioPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                audioPlayer.setDataSource(filePath);

            }

            if (loopCt == -1) {
                audioPlayer.setLooping(true);
            }
            Log.d(TAG, "TEST: playAudio " + fileName);

            audioPlayer.prepareAsync();
            audioPlayer.setVolume(volume, volume);

            audioPlayer.setOnPreparedListener(mp -> {
                mp.start();
                // The shared base level that ducking fades down from and back up to, whichever
                // instance ducks. bgmChangeVolume updates it.
                AudioController.volume = volume;
            });
        } catch (IOException e) {
            Log.d(TAG, "TEST: playAudio error " + e.getMessage());
        }
    }

    /**
     * Does nothing unless BGM is playing. Ducking while already ducked first runs duckingStop,
     * which clears the flag, so the new fade starts from the base. With a base of 1.0 the target
     * is 0.8.
     */
    private void duckingStart() {

        if(audioPlayer == null) return;
        if(!audioPlayer.isPlaying()) return;

        if(ducking) {
            duckingStop();

        }
        ducking = true;
        this.fadeBgm(volume * duckingVolumePercent, duckingFadeTime);

    }

    /**
     * Fades back to the base only when BGM is playing and a duck is active.
     */
    private void duckingStop() {
        if (audioPlayer == null) return;
        if (!audioPlayer.isPlaying()) return;

        if (!ducking) return;

        ducking = false;
        this.fadeBgm(volume, duckingFadeTime);

    }
    private void fadeBgm(float volume, float duration) {
        // The parameter volume hides the static field, so the start level reads
        // AudioController.volume. Each step moves tempVolume a fifth of the remaining gap, and
        // then the target is set exactly. Ducking from 1.0 toward 0.8 gives 0.96, 0.928, 0.9024,
        // 0.88192 and 0.865536, then 0.8, over six posts about 40 ms apart.
        long delay  = (long) (duration * 1000 / fadeSteps);

        //次のstepの音量
        // It starts from the base when ducking starts and from the ducked level when it ends.
        tempVolume = ducking ? AudioController.volume : AudioController.volume * duckingVolumePercent;

        this.stepCount = 0;

        fadeRunnable = () -> {
            if (stepCount < fadeSteps) {
                tempVolume = tempVolume + (volume  - tempVolume) / fadeSteps;
                audioPlayer.setVolume(tempVolume, tempVolume);

                //次のステップ
                fadeHandler.postDelayed(fadeRunnable, delay);
                stepCount++;
            } else {
                //音量確定
                audioPlayer.setVolume(volume, volume);
                //ハンドラ削除
                fadeHandler.removeCallbacks(fadeRunnable);
            }
        };
        //初回フェード処理
        fadeHandler.postDelayed(fadeRunnable, delay);
    }

    /**
     * The listener hears only voice and effect completions.
     */
    public void setListener(AudioControllerListener listener) {
       this.listener = listener;
    }
}
