/*
 * A mutable holder for one feedback text; content stays null until setContent runs.
 */
package com.belribex.moe.entity;

/**
 * The feedback the user types.
 */
public class FeedbackInfo {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
