/*
 * Holds rows of values in the order of a fixed column metadata list. Any value can be read by row
 * index together with either a column index or a column key.
 */
package com.melterex.data.services;

import com.aivhub.data.dao.MetaData;

import java.util.ArrayList;
import java.util.List;

public class DynamicTable<T> {
    private final List<MetaData> columns;
    private final List<List<T>> rows;

    public DynamicTable(List<MetaData> columns) {
        // The caller's list is stored as given, not copied.
        this.columns = columns;
        this.rows = new ArrayList<>();
    }

    public void addRow(List<T> row) {
        // Each row needs exactly one value per column, in the same order as the column list.
        if (row.size() != columns.size()) {
            throw new IllegalArgumentException("Row size must match column count.");
        }
        rows.add(row);
    }

    public T getValue(int rowIndex, String columnKey) {
        int columnIndex = getColumnIndexByKey(columnKey);
        return rows.get(rowIndex).get(columnIndex);
    }

    public T getValue(int rowIndex, int columnIndex) {
        return rows.get(rowIndex).get(columnIndex);
    }

    public List<List<T>> getRows() {
        // Only the outer list is copied; the row lists inside are the table's own objects.
        return new ArrayList<>(rows);
    }

    public List<MetaData> getColumns() {
        return new ArrayList<>(columns);
    }

    public void printTable() {
        for (MetaData column : columns) {
            System.out.print(column.getKey() + "\t");
        }
        System.out.println();

        for (List<T> row : rows) {
            for (T value : row) {
                System.out.print(value + "\t");
            }
            System.out.println();
        }
    }

    private int getColumnIndexByKey(String columnKey) {
        // Linear scan that returns the first column whose key matches exactly.
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getKey().equals(columnKey)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Column key not found: " + columnKey);
    }
}
