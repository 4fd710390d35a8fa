package model;

import java.io.Serializable;

/**
 * One video of the player's list: the path that is played and shared, and the title that is shown.
 */
public class VideoItem implements Serializable {
    public String path;
    public String title;

    public VideoItem(String path, String title) {
        this.path = path;
        this.title = title;
    }
}
