package com.aivhub.data.dao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One column of a dataset: its key, display alias, type and custom format, and its position in the
 * source and in the merged row.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaData implements Serializable {
    /**
     * Unknown JSON properties are dropped on reading, so payloads may carry fields not declared
     * here.
     */
    private String alias;
    private String ctype;
    private String dtype;
    private int index;
    private boolean isremove;
    private String key;
    private String operator;
    private String tableName;
    private String type;
    private int updatedIndex;

    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public String getCtype() { return ctype; }
    public void setCtype(String ctype) { this.ctype = ctype; }
    public String getDtype() { return dtype; }
    public void setDtype(String dtype) { this.dtype = dtype; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    /**
     * Named isIsremove so that bean naming strips "is" and yields the property "isremove",
     * matching setIsremove.
     */
    public boolean isIsremove() { return isremove; }
    public void setIsremove(boolean isremove) { this.isremove = isremove; }
    /**
     * key is also what toString returns, so column names compare with this metadata as strings.
     */
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getOperator() { return operator; }
    public void setOperator(String operator) { this.operator = operator; }
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public int getUpdatedIndex() { return updatedIndex; }
    public void setUpdatedIndex(int updatedIndex) { this.updatedIndex = updatedIndex; }

    /** The column key, so that lists of column names can be matched against metadata. */
    @Override
    public String toString() { return key; }
}
