/*
 * Callbacks Resources uses to report check results, download completion and download errors.
 */
package com.zalrinia.meikoidate.service;

import org.json.JSONArray;

public interface ResourcesListener {
    void resourcesCheckEnd(Boolean isSuccess, JSONArray resources);
    void downloadEnd();
    void downloadError();
}
