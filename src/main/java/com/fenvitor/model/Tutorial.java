package com.fenvitor.model;

/**
 * A tutorial video: its title and URL.
 */
public class Tutorial {

    private String title;
    private String url;

    public Tutorial(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
