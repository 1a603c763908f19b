/*
 * Holds one sound's display title, file name and button image name, plus playing and edit-mode
 * flags.
 */
package com.briravik.smsringtones;

public class SoundListItem {

    private String SoundTitle;

    private String FileName;

    private String ButtonImageName;

    /**
     * editMode has no setter and starts false; the adapter shows an item's remove button only
     * while it is true.
     */
    boolean isPlaying, editMode;

    //Here is a constructor that assigns values to the variables above
    public SoundListItem(String soundTitle, String fileName, String buttonImageName) {
        SoundTitle = soundTitle;
        FileName = fileName;
        ButtonImageName = buttonImageName;
        isPlaying = false;
    }

    public String getButtonImageName() {
        return ButtonImageName;
    }

    public String getFileName() {
        return FileName;
    }

    public String getSoundTitle() {
        return SoundTitle;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setButtonImageName(String buttonImageName) {
        ButtonImageName = buttonImageName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public void setSoundTitle(String soundTitle) {
        SoundTitle = soundTitle;
    }
}
