/*
 * Stand-in for the analytics SDK's MediaSettings (the SDK is not served): the settings of one
 * tracked video. Only what the app uses.
 */
package com.adobe.mobile;

public class MediaSettings {
    public String name;
    public double length;
    public String playerName;
    public String playerID;
    public String milestones;
    public boolean segmentByMilestones;
    public int completeCloseOffsetThreshold;

    MediaSettings() {
    }

    @Override
    public String toString() {
        return "MediaSettings(" + name + ", length " + length + ", player " + playerName + ")";
    }
}
