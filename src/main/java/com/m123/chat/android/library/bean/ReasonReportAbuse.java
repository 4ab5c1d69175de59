package com.m123.chat.android.library.bean;

/**
 * A reason the user can pick when reporting an abuse.
 */
public class ReasonReportAbuse {
    private int id;
    private String label;

    public ReasonReportAbuse() {
    }

    public int getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
