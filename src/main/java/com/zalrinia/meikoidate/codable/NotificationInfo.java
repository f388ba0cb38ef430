/*
 * Holds one notification request's identifier, cancel flag, time interval, repeat flag, title and
 * body. The constructor stores its arguments as given, nulls included, so the field initializers
 * never survive construction. Each getter instead replaces a null field with its default, stores
 * it and returns it.
 */
package com.zalrinia.meikoidate.codable;

public class NotificationInfo {

    private String identifier = "";
    private Boolean cancel = false;
    private Double timeInterval = 0.0;
    private Boolean repeats = false;
    private String title = "";
    private String body = "";

    public NotificationInfo(String identifier, Boolean cancel, Double timeInterval, Boolean repeats, String title, String body) {
        this.identifier = identifier;
        this.cancel = cancel;
        this.timeInterval = timeInterval;
        this.repeats = repeats;
        this.title = title;
        this.body = body;
    }

    public String getIdentifier() {
        if (identifier == null) {
            identifier = "";
        }
        return identifier;
    }

    public Boolean getCancel() {
        if (cancel == null) {
            cancel = false;
        }
        return cancel;
    }

    public Double getTimeInterval() {
        // For example, a null timeInterval makes this return 0.0 and keeps 0.0 for later calls;
        // the other getters follow the same pattern with "" or false.
        if (timeInterval == null) {
            timeInterval = 0.0;
        }
        return timeInterval;
    }

    public Boolean getRepeats() {
        if (repeats == null) {
            repeats = false;
        }
        return repeats;
    }

    public String getTitle() {
        if (title == null) {
            title = "";
        }
        return title;
    }

    public String getBody() {
        if (body == null) {
            body = "";
        }
        return body;
    }
}
