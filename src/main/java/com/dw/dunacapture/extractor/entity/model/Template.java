/*
 * Holds a parsed extraction template: the lists of groups, fields and tables, plus a rotation flag
 * that defaults to false. Plain getters and setters expose the lists, and toString prints all four
 * values.
 */
package com.dw.dunacapture.extractor.entity.model;

import java.util.List;

public class Template {
    public List<Group> groups;

    public List<Field> fields;
    public List<Table> tables;
    public boolean correct_rotation=false;
    /**
     * A Java method may share the name correct_rotation with the field; it only returns the flag.
     */
    public boolean correct_rotation(){
        return this.correct_rotation;
    }
    // Getter and Setter

    public List<Field> getFields() {
        return this.fields;
    }

    public List<Group> getGroups() {
        return this.groups;
    }

    public List<Table> getTables() {
        return this.tables;
    }
    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public void setTables(List<Table> tables) {
        this.tables = tables;
    }

    @Override
    public String toString() {
        return "Template{" +
                "groups=" + groups +
                ", fields=" + fields +
                ", tables=" + tables +
                ", correct_rotation=" + correct_rotation +
                '}';
    }
}
