/*
 * Pairs a story id with a resource type. The constructor stores both unchecked, and the getters
 * replace a null with 0 or RESOURCES_TYPE.MAIN and keep that value.
 */
package com.zalrinia.meikoidate.codable;

import com.zalrinia.meikoidate.Const;

public class SEInfo {

    private Integer storyId = 0;
    private Const.RESOURCES_TYPE resourceType = Const.RESOURCES_TYPE.MAIN;

    public SEInfo(Integer storyId, Const.RESOURCES_TYPE resourceType) {
        this.storyId = storyId;
        this.resourceType = resourceType;
    }
    public Integer getStoryId() {
        if (storyId == null) {
            storyId = 0;
        }
        return storyId;
    }

    public Const.RESOURCES_TYPE getResourcesType() {
        if (resourceType == null) {
            resourceType = Const.RESOURCES_TYPE.MAIN;
        }
        return resourceType;
    }
}
