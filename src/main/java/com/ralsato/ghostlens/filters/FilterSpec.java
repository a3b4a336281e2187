package com.ralsato.ghostlens.filters;

/**
 * A FilterFactory table entry: the filter's name and its lock tier (0 and 1 as listed; entries
 * given no tier are 2).
 */
class FilterSpec {
    final String name;
    /**
     * The lock tier the entry was listed with, or 2.
     */
    final int filterType;

    FilterSpec(String name, int filterType) {
        this.name = name;
        this.filterType = filterType;
    }

    FilterSpec(String name) {
        this(name, 2);
    }
}
