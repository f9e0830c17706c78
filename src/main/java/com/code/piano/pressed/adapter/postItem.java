/*
 * Post record for the list: title, id, body and time, set once by the constructor and read through
 * getters, with no setters. itemAdapter reads all of them except the id.
 */
package com.code.piano.pressed.adapter;

public class postItem {

    private String title;

    private String postId;

    private String time;

    private String context;

    public postItem(String title, String postId, String context, String time) {
        this.title = title;

        this.postId = postId;

        this.context = context;

        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public String getPostId(){
        return postId;
    }

    public String getContext(){
        return context;
    }

    public String getTime() {
        return time;
    }
}
