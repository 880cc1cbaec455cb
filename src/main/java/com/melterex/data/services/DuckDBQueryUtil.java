/*
 * Turns a join tree, aggregations and column metadata into one DuckDB SQL string that reads each
 * table from Parquet part files. buildDynamicSQL numbers every distinct table t0, t1, … and
 * gathers the columns each one needs. It then emits one CTE per table, the SELECT list, the
 * FROM/JOIN chain, a WHERE built from the join criteria, and a GROUP BY when aggregating.
 * Identifiers go through quoteIdentifier and values through quoteValue or its list and range
 * variants. Free-form keywords such as join types, conditions and aggregation operators are
 * checked against letter patterns before being spliced in.
 */
package com.melterex.data.services;

import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DuckDBQueryUtil implements Serializable {

    /**
     * Preconditions: joins must hold at least one join, because its first entry anchors FROM, and
     * metaData must not be null; aggregations may be null. CTEs and aliases are both numbered in
     * uniqueTables order, so cte_N always pairs with alias tN.
     */
    public  String buildDynamicSQL(List<DatasetDetails.Join> joins, List<DatasetDetails.Aggregation> aggregations, List<MetaData> metaData,String opName,String opPath) throws Exception{
        if (aggregations == null) aggregations = new ArrayList<>(); // a join may come without aggregation
        // Keeps first-seen order and drops repeats, so the first join's table1 becomes t0 and is
        // read by cte_0.
        Set<String> uniqueTables = new LinkedHashSet<>();
        for (DatasetDetails.Join join : joins) {
            collectTables(join, uniqueTables);
        }

        // Table alias map (t0, t1, ...)
        Map<String, String> tableToAlias = new HashMap<>();
        int counter = 0;
        for (String table : uniqueTables) {
            tableToAlias.put(table, "t" + counter++);
        }

        // Build required columns per table (join + metadata + aggregation)
        Map<String, Set<String>> tableToColumns = new HashMap<>();

        // From metaData
        for (MetaData meta : metaData) {
            // Sets deduplicate, so a column named by metadata, by an aggregation and as a join key
            // is read only once.
            tableToColumns.computeIfAbsent(meta.getTableName(), k -> new HashSet<>()).add(meta.getKey());
        }

        // From aggregation
        for (DatasetDetails.Aggregation agg : aggregations) {
            tableToColumns.computeIfAbsent(agg.getTableName(), k -> new HashSet<>()).add(agg.getField());
        }

        // From joins and child joins
        for (DatasetDetails.Join join : joins) {
            addJoinColumnsToMap(join, tableToColumns);
        }

        // ----- BUILD CTEs -----
        StringBuilder withClause = new StringBuilder();
        counter = 0;
        for (String table : uniqueTables) {
            // A table with no gathered columns reads every column through *. This happens, for
            // example, to a table named only inside a child join, because child keys are filed
            // under the parent's tables.
            Set<String> cols = tableToColumns.getOrDefault(table, new HashSet<>());
            String columnList = cols.isEmpty() ? "*" :
                    cols.stream().map(this::quoteIdentifier).collect(Collectors.joining(", "));

            // With opPath "/out/", opName "run1" and table "sales" this gives
            // read_parquet("/out/run1_sales.parquet/part-*.parquet"); a null or blank opName drops
            // the prefix and its underscore.
            withClause.append("cte_").append(counter).append(" AS (\n")
                    .append("    SELECT ").append(columnList)
                    .append(" FROM ").append("read_parquet(" + quoteIdentifier(opPath+((opName!=null && !opName.isBlank())?opName+"_":"") + table + ".parquet/part-*.parquet") + ")").append("\n")
                    .append("),\n");
            counter++;
        }

        // Remove trailing comma
        if (withClause.length() > 0) {
            // Each CTE ends with a parenthesis, a comma and a newline, so cutting two characters
            // removes only the last comma and newline.
            withClause.setLength(withClause.length() - 2);
        }

        // ----- SELECT -----
        List<String> selectColumns = new ArrayList<>();

        for (MetaData meta : metaData) {
            // Entries that carry an operator, or are flagged for removal, stay out of the plain
            // columns; GROUP BY below applies the same two filters, which keeps the two lists in
            // step.
            if (meta.getOperator()!=null && !meta.getOperator().isEmpty())continue;
            if(meta.isIsremove())continue;
            String alias = tableToAlias.get(meta.getTableName());
            selectColumns.add(alias + "." + quoteIdentifier(meta.getKey()) + " AS " + quoteIdentifier(meta.getAlias()));
        }

        for (DatasetDetails.Aggregation agg : aggregations) {
            String alias = tableToAlias.get(agg.getTableName());
            // The operator becomes part of the output alias, and for unmapped names the function
            // itself, so it must be a bare word; field price with operator average on t1 yields
            // AVG(t1."price") AS "price_average".
            requireWord(agg.getOperator());
            selectColumns.add(sqlFunction(agg.getOperator(), alias + "." + quoteIdentifier(agg.getField())) + " AS " + quoteIdentifier(agg.getField() + "_" + agg.getOperator().toLowerCase()));
        }

        StringBuilder finalSelect = new StringBuilder("SELECT ")
                .append(String.join(", ", selectColumns)).append("\n");

        // ----- FROM + JOIN -----
        StringBuilder fromJoin = new StringBuilder("FROM ");

        // The first join's table1 was collected first, so it is always alias t0, read from cte_0.
        DatasetDetails.Join firstJoin = joins.get(0);
        String firstAlias = tableToAlias.get(firstJoin.getTable1());
        fromJoin.append("cte_0 ").append(firstAlias).append("\n");

        // Each join brings in the table not yet in FROM, under its own CTE and alias.
        Set<String> joined = new HashSet<>(List.of(firstJoin.getTable1()));
        for (DatasetDetails.Join join : joins) {
            String joinType = join.getJoin();
            // The join type is appended as raw SQL, so only letters and spaces pass, e.g. LEFT
            // OUTER JOIN.
            if (joinType == null || !joinType.matches("[A-Za-z ]+")) {
                throw new IllegalArgumentException("Invalid join type: " + joinType);
            }
            String table2 = join.getTable2();
            String alias2 = tableToAlias.get(table2);
            String col1 = quoteIdentifier(join.getColumn1());
            String col2 = quoteIdentifier(join.getColumn2());
            String alias1 = tableToAlias.get(join.getTable1());

            // When the second table is already joined, the first comes in from the other side.
            boolean fromTable1 = !joined.add(table2) && joined.add(join.getTable1());
            String newAlias = fromTable1 ? alias1 : alias2;
            if (fromTable1) joinType = joinType.toLowerCase().startsWith("left") ? "Right" + joinType.substring(4)
                    : joinType.toLowerCase().startsWith("right") ? "Left" + joinType.substring(5) : joinType;
            // Dropping the leading t from an alias gives its counter, so alias t2 reads cte_2; the
            // ON clause always compares table1's column with table2's, whichever side was added.
            fromJoin.append(joinType).append(" cte_").append(newAlias.substring(1)).append(" ").append(newAlias)
                    .append(" ON ").append(alias1).append(".").append(col1)
                    .append(" = ").append(alias2).append(".").append(col2).append("\n");

            // Child joins add equality pairs to this same ON clause using the parent's aliases, so
            // they act as extra key columns between the same two tables.
            if (join.getChildJoins() != null && !join.getChildJoins().isEmpty()) {
                for (DatasetDetails.Join child : join.getChildJoins()) {
                    fromJoin.append(" AND ").append(alias1).append(".").append(quoteIdentifier(child.getColumn1()))
                            .append(" = ").append(alias2).append(".").append(quoteIdentifier(child.getColumn2())).append("\n");
                }
            }
        }

        // ----- WHERE -----
        List<String> whereExpressions = new ArrayList<>();

        // Criteria from every join are pooled into one WHERE joined by AND; groups that parse to
        // an empty string are dropped.
        for (DatasetDetails.Join join : joins) {
            if (join.getCriteria() != null && !join.getCriteria().isEmpty()) {
                for (DatasetDetails.Criteria criteria : join.getCriteria()) {
                    String parsed = parseCriteria(criteria, tableToAlias);
                    if (!parsed.isEmpty()) {
                        whereExpressions.add(parsed);
                    }
                }
            }
        }

        String whereClause = whereExpressions.isEmpty() ? "" :
                "WHERE " + String.join(" AND ", whereExpressions) + "\n";

        // ----- GROUP BY -----
        String groupByClause = "";
        // GROUP BY lists the plain selected columns by source column, not output alias, and is
        // omitted if every metadata column was filtered out.
        if (!aggregations.isEmpty()) {
            List<String> groupByColumns = new ArrayList<>();
            for (MetaData meta : metaData) {
                if (meta.getOperator()!=null && !meta.getOperator().isEmpty())continue;
                if(meta.isIsremove())continue;
                String alias = tableToAlias.get(meta.getTableName());
                groupByColumns.add(alias + "." + quoteIdentifier(meta.getKey()));
            }
            if (!groupByColumns.isEmpty()) {
                groupByClause = "GROUP BY " + String.join(", ", groupByColumns) + "\n";
            }
        }

        // ----- FINAL QUERY -----
        StringBuilder finalSQL = new StringBuilder();

        if (withClause.length() > 0) {
            finalSQL.append("WITH \n").append(withClause).append("\n");
        }

        finalSQL.append(finalSelect)
                .append(fromJoin)
                .append(whereClause)
                .append(groupByClause)
                .append(";");

        return finalSQL.toString();
    }

// -------------------- Helpers --------------------

    private static void collectTables(DatasetDetails.Join join, Set<String> tableSet) {
        // Adds both sides of a join, then recurses into child joins depth-first, so tables keep
        // the order in which they are first named.
        tableSet.add(join.getTable1());
        tableSet.add(join.getTable2());
        if (join.getChildJoins() != null) {
            for (DatasetDetails.Join child : join.getChildJoins()) {
                collectTables(child, tableSet);
            }
        }
    }

    private static void addJoinColumnsToMap(DatasetDetails.Join join, Map<String, Set<String>> tableToColumns) {
        // Child columns go under the parent's table1 and table2, matching the parent aliases their
        // ON conditions use.
        tableToColumns.computeIfAbsent(join.getTable1(), k -> new HashSet<>()).add(join.getColumn1());
        tableToColumns.computeIfAbsent(join.getTable2(), k -> new HashSet<>()).add(join.getColumn2());

        if (join.getChildJoins() != null) {
            for (DatasetDetails.Join child : join.getChildJoins()) {
                tableToColumns.computeIfAbsent(join.getTable1(), k -> new HashSet<>()).add(child.getColumn1());
                tableToColumns.computeIfAbsent(join.getTable2(), k -> new HashSet<>()).add(child.getColumn2());
            }
        }
    }

    private String parseCriteria(DatasetDetails.Criteria criteria, Map<String, String> tableToAlias) {
        // Yields an empty string when there is nothing to filter; otherwise rules are combined by
        // the group's upper-cased condition, such as AND or OR, and parenthesised, with a rule
        // that has sub-rules becoming a nested group.
        if (criteria == null || criteria.getRules() == null || criteria.getRules().isEmpty()) return "";

        String condition = criteria.getCondition().toUpperCase();
        requireWord(condition);
        List<String> expressions = new ArrayList<>();

        for (DatasetDetails.Rules rule : criteria.getRules()) {
            if (rule.getRules() != null && !rule.getRules().isEmpty()) {
                DatasetDetails.Criteria nested = new DatasetDetails.Criteria();
                nested.setCondition(rule.getCondition());
                nested.setRules(rule.getRules());
                expressions.add("(" + parseCriteria(nested, tableToAlias) + ")");
            } else {
                // A field is table::column or table.column, and only the first two dot-separated
                // parts are used; sales::amount becomes the alias of sales followed by "amount".
                String field = rule.getField().replace("::", ".");
                String[] parts = field.split("\\.");
                String alias = tableToAlias.get(parts[0]);
                String col = parts[1];
                expressions.add(buildSQLCondition(alias + "." + quoteIdentifier(col), rule.getOperator(), rule.getValue() == null ? null : rule.getValue().toString()));
            }
        }

        return "(" + String.join(" " + condition + " ", expressions) + ")";
    }

    private String buildSQLCondition(String field, String operator, String value) {
        // Operator names match case-insensitively, and an unrecognised one falls back to equality.
        switch (operator.toLowerCase()) {
            case "equal": return field + " = " + quoteValue(value);
            case "notequal":
            case "neq": return field + " != " + quoteValue(value);
            case "gt": return field + " > " + quoteValue(value);
            case "lt": return field + " < " + quoteValue(value);
            case "gte": return field + " >= " + quoteValue(value);
            case "lte": return field + " <= " + quoteValue(value);
            case "in": return field + " IN (" + quoteList(value) + ")";
            case "notin": return field + " NOT IN (" + quoteList(value) + ")";
            case "like": return field + " LIKE " + quoteValue(value);
            case "notlike": return field + " NOT LIKE " + quoteValue(value);
            case "between": return field + " BETWEEN " + quoteRange(value);
            case "null": return field + " IS NULL";
            case "notnull": return field + " IS NOT NULL";
            default: return field + " = " + quoteValue(value);
        }
    }

    /**
     * Digits with an optional fraction stay unquoted, so 42 and 3.5 compare as numbers; anything
     * else, including -5, becomes a string literal with single quotes doubled, e.g. O'Brien
     * becomes 'O''Brien'.
     */
    private String quoteValue(String value) {
        if (value.matches("\\{\\{\\w+}}")) return value; // a {{name}} parameter, bound by PipelineQueryService
        if (value.matches("\\d+(\\.\\d+)?")) return value; // Numeric
        return "'" + value.replace("'", "''") + "'";
    }

    private String quoteIdentifier(String identifier) {
        // Wraps the name in double quotes and doubles any inside, so a"b becomes "a""b".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private String quoteList(String value) {
        // Splits on every comma, trims each item, strips one pair of single quotes and requotes
        // it, so 'x', 7, y becomes 'x', 7, 'y'; a comma inside a quoted item still splits it.
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .map(this::unquoteLiteral)
                .map(this::quoteValue)
                .collect(Collectors.joining(", "));
    }

    private String quoteRange(String value) {
        // Splits on AND in any case with whitespace around it, so 1 and 10 gives 1 AND 10;
        // anything other than exactly two bounds throws.
        String[] bounds = value.trim().split("(?i)\\s+AND\\s+");
        if (bounds.length != 2) {
            throw new IllegalArgumentException("Invalid range: " + value);
        }
        return quoteValue(unquoteLiteral(bounds[0].trim())) + " AND " + quoteValue(unquoteLiteral(bounds[1].trim()));
    }

    private String unquoteLiteral(String item) {
        // Strips one pair of enclosing quotes and undoes doubling, so 'it''s' becomes it's before
        // quoteValue requotes it; a quoted '5' comes back as 5 and is then left unquoted.
        if (item.length() >= 2 && item.startsWith("'") && item.endsWith("'")) {
            return item.substring(1, item.length() - 1).replace("''", "'");
        }
        return item;
    }

    // Operators come as the aggregation and the metadata name them, e.g. "average"; SQL calls
    // some of them otherwise.
    private static String sqlFunction(String operator, String column) {
        // Unmapped operators are upper-cased into the function name, so sum gives SUM(column).
        switch (operator.toLowerCase()) {
            case "average": return "AVG(" + column + ")";
            case "maximum": return "MAX(" + column + ")";
            case "minimum": return "MIN(" + column + ")";
            case "distinctcount": return "COUNT(DISTINCT " + column + ")";
            default: return operator.toUpperCase() + "(" + column + ")";
        }
    }

    private static void requireWord(String word) {
        // Requires one or more letters or underscores; null throws as well.
        if (word == null || !word.matches("[A-Za-z_]+")) {
            throw new IllegalArgumentException("Invalid keyword: " + word);
        }
    }

    /**
     * Returns a map of table names to required column names based on joins, aggregations, and metadata.
     *
     * @param joins         List of join metadata.
     * @param aggregations  List of aggregations.
     * @param metaData      Extra column metadata.
     * @return              Map of table name -> set of required columns.
     */
    public Map<String, Set<String>> getRequiredColumnsByTable(
            List<DatasetDetails.Join> joins,
            List<DatasetDetails.Aggregation> aggregations,
            List<MetaData> metaData) {

        // Gathers columns exactly as buildDynamicSQL does, treating a null aggregation list as
        // empty; joins and metaData must not be null.
        Map<String, Set<String>> tableToColumns = new HashMap<>();

        // From metaData
        for (MetaData meta : metaData) {
            tableToColumns.computeIfAbsent(meta.getTableName(), k -> new HashSet<>()).add(meta.getKey());
        }

        // From aggregations
        for (DatasetDetails.Aggregation agg : aggregations != null ? aggregations : new ArrayList<DatasetDetails.Aggregation>()) {
            tableToColumns.computeIfAbsent(agg.getTableName(), k -> new HashSet<>()).add(agg.getField());
        }

        // From joins and child joins
        for (DatasetDetails.Join join : joins) {
            addJoinColumnsToMap(join, tableToColumns);
        }

        return tableToColumns;
    }

}
