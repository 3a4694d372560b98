/*
 * Carries the parameters of one directory search, a base DN, a filter and the attribute names to
 * return, set through plain setters; scope and limits are fixed values, not stored ones.
 */
package com.cynevio.ldap;

import java.util.Arrays;

import javax.naming.directory.SearchControls;

public class LdapSearchDto {

    private String searchBaseDN;
    private String searchFilter;
    private String[] outputFields;

    public String getSearchBaseDN() {
        return searchBaseDN;
    }

    public void setSearchBaseDN(String searchBaseDN) {
        this.searchBaseDN = searchBaseDN;
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    public String[] getOutputFields() {
        return outputFields;
    }

    public void setOutputFields(String[] outputFields) {
        this.outputFields = outputFields;
    }

    /**
     * Fixed at subtree scope, so a search covers the base entry and every entry beneath it.
     */
    public int getSearchScope() {
        return SearchControls.SUBTREE_SCOPE;
    }

    public int getMaxResults() {
        return 0;
    }

    public int getPageSize() {
        return 0;
    }

    /**
     * Arrays.toString lists the attribute names one by one, and prints null when no array was set.
     */
    public String toString() {
        return "LdapSearchDto[searchBaseDN=" + searchBaseDN + ", searchFilter=" + searchFilter
                + ", outputFields=" + Arrays.toString(outputFields) + "]";
    }
}
