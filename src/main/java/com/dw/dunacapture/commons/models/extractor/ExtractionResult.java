/*
 * A plain holder for one extraction's output: three maps keyed by label, filled through the
 * setters and read through the getters. No map is created here, so each stays null until it is
 * set.
 */
package com.dw.dunacapture.commons.models.extractor;

import java.util.List;
import java.util.Map;

import results.GroupResult;
import results.TableResult;

/**
 * Results keyed by label: fields alone, groups and tables.
 */
public class ExtractionResult {
    /**
     * Holds a list per label, so one label can carry several FieldResult entries.
     */
    public Map<String, List<FieldResult>> aloneFieldsResult;
    public Map<String, List<GroupResult>> groupsResult;
    /**
     * Holds a single TableResult per label, unlike the two list-valued maps.
     */
    public Map<String, TableResult> aloneTablesResult;

    public Map<String, List<FieldResult>> getAloneFieldsResult() {
        return aloneFieldsResult;
    }

    public void setAloneFieldsResult(Map<String, List<FieldResult>> aloneFieldsResult) {
        this.aloneFieldsResult = aloneFieldsResult;
    }

    public Map<String, List<GroupResult>> getGroupsResult() {
        return groupsResult;
    }

    public void setGroupsResult(Map<String, List<GroupResult>> groupsResult) {
        this.groupsResult = groupsResult;
    }

    public Map<String, TableResult> getAloneTablesResult() {
        return aloneTablesResult;
    }

    public void setAloneTablesResult(Map<String, TableResult> aloneTablesResult) {
        this.aloneTablesResult = aloneTablesResult;
    }
}
