/*
 * Carries a movie file name and whether playback controls are shown. The constructor stores both
 * as passed, nulls included. Each getter then replaces a null with its default,
 * Const.OPENING_MOVIE_FILE_NAME or false, and stores it, so later reads return the same value.
 */
package com.zalrinia.meikoidate.codable;

import com.zalrinia.meikoidate.Const;

public class PlayMovieInfo {

    private String fileName = Const.OPENING_MOVIE_FILE_NAME;
    private Boolean showsPlaybackControls = false;

    public PlayMovieInfo(String filename, Boolean showsPlaybackControls) {
        this.fileName = filename;
        this.showsPlaybackControls = showsPlaybackControls;

    }

    public String getFilename() {
        if (fileName == null) {
            fileName = Const.OPENING_MOVIE_FILE_NAME;
        }
        return fileName;
    }


    public Boolean getShowsPlaybackControls() {
        if (showsPlaybackControls == null) {
            showsPlaybackControls = false;
        }
        return showsPlaybackControls;
    }
}
