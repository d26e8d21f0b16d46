package com.caldedex.lagumakassar;

/**
 * A track: its title, where it is, a description and its type.
 */
public class AudioItem {
    public String title;
    public String location;
    public String description;
    public String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
