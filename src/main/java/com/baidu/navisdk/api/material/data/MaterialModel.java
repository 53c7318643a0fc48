/*
 * Carries a single material record: its ids, display text, priority, a start and end time, a
 * center longitude and latitude with an int radius, an action code, and free-form rule and ext
 * strings. Only content and title have getters, and no setters are shown.
 */
package com.baidu.navisdk.api.material.data;

public final class MaterialModel {
    private String materialId;
    private String packageId;
    private String containerId;
    private String content;
    private String title;
    private int priority;
    private long startTime;
    private long endTime;
    private double centerLongitude;
    private double centerLatitude;
    private int geoRadius;
    private int action;
    private String rule;
    private long curTime;
    private String ext;

    public final String getContent() {
        return this.content;
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * Concatenates the fields into one line in declaration order. Title is the one field left out,
     * so it never appears when a model is printed.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MaterialModel: materialId = " + this.materialId);
        builder.append(", packageId = " + this.packageId);
        builder.append(", containerId = " + this.containerId);
        builder.append(", content = " + this.content);
        builder.append(", priority = " + this.priority);
        builder.append(", startTime = " + this.startTime);
        builder.append(", endTime = " + this.endTime);
        builder.append(", centerLongitude = " + this.centerLongitude);
        builder.append(", centerLatitude = " + this.centerLatitude);
        builder.append(", geoRadius = " + this.geoRadius);
        builder.append(", action = " + this.action);
        builder.append(", rule = " + this.rule);
        builder.append(", curTime = " + this.curTime);
        builder.append(", ext = " + this.ext);
        return builder.toString();
    }
}
