/*
 * Collects module validation issues as two parallel string lists, one suggestion per issue. It is
 * Parcelable so that a result can travel in fragment arguments, where ZenModuleIssuesFragment
 * reads it. The result counts as valid when no issue was added.
 */
package com.velsavan.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Issues found by SDKModule.validateModule, each with a suggestion. Valid when it holds none.
 */
public class ZenModuleValidationResult implements Parcelable {
    /**
     * addIssue appends to both lists at once, which keeps them the same length and matches index i
     * of one to index i of the other.
     */
    private final ArrayList<String> issues = new ArrayList<>();
    private final ArrayList<String> suggestions = new ArrayList<>();

    public ZenModuleValidationResult() {
    }

    /**
     * The read order must match writeToParcel, issues first and then suggestions, or the two lists
     * come back swapped.
     */
    protected ZenModuleValidationResult(Parcel in) {
        in.readStringList(issues);
        in.readStringList(suggestions);
    }

    public void addIssue(String issue, String suggestion) {
        issues.add(issue);
        suggestions.add(suggestion);
    }

    public boolean isValid() {
        return issues.isEmpty();
    }

    public int getIssuesCount() {
        return issues.size();
    }

    public List<String> getIssues() {
        return issues;
    }

    public List<String> getSuggestions() {
        return suggestions;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(issues);
        dest.writeStringList(suggestions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ZenModuleValidationResult> CREATOR = new Creator<ZenModuleValidationResult>() {
        @Override
        public ZenModuleValidationResult createFromParcel(Parcel in) {
            return new ZenModuleValidationResult(in);
        }

        @Override
        public ZenModuleValidationResult[] newArray(int size) {
            return new ZenModuleValidationResult[size];
        }
    };
}
