package com.zalrinia.meikoidate.codable;

public class PlayMovieInfo {

    private String fileName = "opening.mp4";
    private Boolean showsPlaybackControls = false;

    public PlayMovieInfo(String filename, Boolean showsPlaybackControls) {
        this.fileName = filename;
        this.showsPlaybackControls = showsPlaybackControls;

    }

    /**
     * A null name falls back to opening.mp4, the same value as the field default, not to an empty
     * string.
     */
    public String getFilename() {
        if (fileName == null) {
            fileName = "opening.mp4";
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
