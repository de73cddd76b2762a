/*
 * Generic envelope carrying a category number, a tid and a payload of type T, all mutable through
 * setters; toString appends the payload's own toString and prints null when no content is set.
 */
package com.alvenix.fiyta.bean;

public class BaseSendData<T> {
    private int catigory;
    private int tid;

    private T content;

    public int getCatigory() {
        return catigory;
    }

    public void setCatigory(int catigory) {
        this.catigory = catigory;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "BaseSendData{" +
                "catigory=" + catigory +
                ", tid=" + tid +
                ", content=" + content +
                '}';
    }
}
