package com.m123.chat.android.library.bean;

import java.util.Objects;

/**
 * A subdivision of a country. Two departments are equal when their identifiers are.
 */
public class Department {
    private String identifier;
    private String label;

    public Department() {
    }

    public Department(String identifier, String label) {
        this.identifier = identifier;
        this.label = label;
    }

    /**
     * Only the identifier is compared, so a department rebuilt from the preferences equals the one
     * loaded from the server.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Department)) return false;
        return Objects.equals(this.identifier, ((Department) o).identifier);
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.identifier);
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The label: this is the text shown by the spinners' ArrayAdapter.
     */
    @Override
    public String toString() {
        return this.label;
    }
}
