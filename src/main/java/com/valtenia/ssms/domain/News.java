/*
 * Immutable pair of a version number and its news text, set once in the constructor.
 */
package com.valtenia.ssms.domain;

public class News {

    private int version;

    private String text;

    public News(int version, String text) {
        this.version = version;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getVersion() {
        return version;
    }

}
