package com.ralrino.entities;

import com.ralrino.Constant;

import java.io.Serializable;
import java.util.Date;

/**
 * A chat message sent during a call.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date time;

    private String sender;

    private String content;

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The chat line: the time, the sender in brackets, then the text.
     */
    @Override
    public String toString() {
        return Constant.MESSAGE_DATE_FORMAT.format(time) + " [" + sender + "] " + content;
    }
}
