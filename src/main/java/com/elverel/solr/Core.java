/*
 * Pairs each constant with a lowercase core name, which toString returns instead of the Java
 * constant name.
 */
package com.elverel.solr;

/**
 * Defines the various Solr cores available for client use
 *
 */
public enum Core
{
    UNIFIED_DATASOURCE("unified_datasource"),
    FAVORITE("favorite"),
    PROJECT("project"),
    VIEW("view"),
    WORKBOOK("workbook"),
    SYSTEM_USER("system_user"),
    USER("user"),
    GROUP("group"),
    SITE("site"),
    FLOW("flow"),
    FLOW_DRAFT("flow_draft"),
    METRIC("metric"),
    DATA_ROLE("data_role"),
    LENS("lens"),
    PRINCIPALS("principals"),
    CONTENT("content"),
    SHERLOCK("sherlock");

    private final String m_name;

    Core(String name)
    {
        m_name = name;
    }

    /**
     * String concatenation gives "flow_draft" rather than "FLOW_DRAFT", while valueOf and name()
     * still use the uppercase constant name.
     */
    public String toString()
    {
        return m_name;
    }
}
