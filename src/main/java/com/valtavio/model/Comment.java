/*
 * One comment on a provider, holding text, author and creation time as raw strings.
 */
package com.valtavio.model;

import java.io.Serializable;

/**
 * Serializable with a fixed serialVersionUID. Changing the fields or that id breaks reading
 * instances serialized earlier.
 */
public class Comment implements Serializable {

    private static final long serialVersionUID = 4844294725790032254L;


    private String comment;

    /**
     * Kept exactly as received. CommentAdapter derives a day from it and shows it whole if
     * parseJsonDate returns null.
     */
    private String createdAt;

    private String author;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
}
