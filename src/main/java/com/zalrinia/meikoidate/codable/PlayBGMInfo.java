/*
 * Describes one music playback request: file name, loop count, volume, stop flag, and two pairs of
 * story id and resource type, the second pair named as an override. As with the other holders in
 * this package, the constructor copies its arguments unchecked. Every getter lazily swaps a null
 * for a default (empty name, 0, 0.0f, false or RESOURCES_TYPE.MAIN) and keeps it.
 */
package com.zalrinia.meikoidate.codable;

import com.zalrinia.meikoidate.Const;

public class PlayBGMInfo {

    private String fileName = "";
    private Integer loopCt = 0;
    private Float volume = 0.0f;
    private Boolean stop = false;
    private Integer storyId = 0;
    private Const.RESOURCES_TYPE resourceType = Const.RESOURCES_TYPE.MAIN;
    private Integer overrideStoryId = 0;
    private Const.RESOURCES_TYPE overrideResourceType = Const.RESOURCES_TYPE.MAIN;

    public PlayBGMInfo(String fileName, Integer loopCt, Float volume, Boolean stop, Integer storyId, Const.RESOURCES_TYPE resourceType, Integer overrideStoryId, Const.RESOURCES_TYPE overrideResourceType) {
        this.fileName = fileName;
        this.loopCt = loopCt;
        this.volume = volume;
        this.stop = stop;
        this.storyId = storyId;
        this.resourceType = resourceType;
        this.overrideStoryId = overrideStoryId;
        this.overrideResourceType = overrideResourceType;
    }

    public String getFileName() {
        if (fileName == null) {
            fileName = "";
        }
        return fileName;
    }

    public Integer getLoopCt() {
        if (loopCt == null) {
            loopCt = 0;
        }
        return loopCt;
    }

    public Float getVolume() {
        if (volume == null) {
            volume = 0.0f;
        }
        return volume;
    }

    public Boolean getStop() {
        if (stop == null) {
            stop = false;
        }
        return stop;
    }

    public Integer getStoryId() {
        if (storyId == null) {
            storyId = 0;
        }
        return storyId;
    }

    public Const.RESOURCES_TYPE getResourceType() {
        // A null resource type falls back to MAIN, the same value the field initializer uses, so
        // both default paths agree.
        if (resourceType == null) {
            resourceType = Const.RESOURCES_TYPE.MAIN;
        }
        return resourceType;
    }

    public Integer getOverrideStoryId() {
        // The override pair is defaulted independently of storyId and resourceType: a null
        // override id yields 0 rather than copying storyId.
        if (overrideStoryId == null) {
            overrideStoryId = 0;
        }
        return overrideStoryId;
    }

    public Const.RESOURCES_TYPE getOverrideResourceType() {
        if (overrideResourceType == null) {
            overrideResourceType = Const.RESOURCES_TYPE.MAIN;
        }
        return overrideResourceType;
    }
}
