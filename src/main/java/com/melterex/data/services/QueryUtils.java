/*
 * Turns a dataset's base SQL into a finished statement for one database type, using per-database
 * rules read from a JSON file. createQuery either wraps the query with paging alone or, when
 * aggregations, required columns, metadata and rules are all present, builds a SELECT list, WHERE
 * clause, GROUP BY, ORDER BY and paging around it. The rule map for the database type supplies
 * identifier separators, a paging template with ${limit} and ${offset}, and templates for filter
 * operators, manipulations and group expressions, all filled by placeholder replacement. The
 * private helpers turn nested criteria rules and manipulation maps into SQL fragments, and any
 * exception they raise is caught by createQuery, which then returns null.
 */
package com.melterex.data.services;

import com.melterex.data.utility.DataUtilities;
import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * All members are static except isColumnPresentInList, and the class holds no mutable state of its
 * own.
 */
public class QueryUtils {

    /**
     * Fixed-size list from Arrays.asList: elements can be replaced, but adding or removing throws
     * UnsupportedOperationException.
     */
    public static final List<String> listDataType= Arrays.asList("Date","DateTime","Time","TimeStamp");

    /**
     * Returns the SQL text, an empty string when query is null, or null when any step throws.
     * dynamicCols is filled in place with the aliases of aggregate and manipulation columns, so
     * callers must pass a mutable list and read it afterwards. A non-empty colRequested takes
     * precedence over the source's required columns.
     */
    public static String createQuery(DatasetDetails dsDetails, DatasetDetails.Source source, String dbType, final List<String> colRequested, final List<String> colstoBeRemoved,
                                     String query, final List<MetaData> metaData, final List<String> dynamicCols,String deptCode, boolean metaFlag, final String owner,String traceid) {

        try {
            StringBuilder sqlQuery = new StringBuilder();
            if (query != null) {
                // The rules file is optional: when it is absent, allGrp stays empty, dbrules is
                // null and the plain wrapping path below is taken.
                String pathIN = dsDetails.getDbrulePath();
                Map<String, Object> allGrp = new HashMap<>();
                if(Paths.get(pathIN).toFile().exists())
                   allGrp=  new ObjectMapper().readValue( Files.readAllBytes(Paths.get(pathIN)),new TypeReference<Map<String, Object>>(){});
                // Rules are grouped by lower-cased database type, so "MSSQL" and "mssql" both
                // select the "mssql" entry.
                Map<String, Object> dbrules = (Map<String, Object>) allGrp.get(dbType.toLowerCase());
                // Null lists from the source become empty ones, so the size and isEmpty checks
                // below never see null.
                List<DatasetDetails.Aggregation> aggregation = source.getAggregation() != null ? source.getAggregation() : new ArrayList<>();
                List<DatasetDetails.Criteria> criteria = source.getCriteria() != null ? source.getCriteria() : new ArrayList<>();
                // A set, so duplicate requested columns collapse to one; HashSet gives no fixed
                // column order in the SELECT list.
                Set<String> requiredCols = new HashSet<>(colRequested != null && colRequested.size() > 0 ? colRequested : source.getRequiredCols() != null ? source.getRequiredCols() : new ArrayList<>());
                List<Map<String, Object>> groupCols = source.getGroup() != null ? source.getGroup() : new ArrayList<>();
                List<Map<String, Object>> manipulations = source.getManipulation() != null ? source.getManipulation() : new ArrayList<>();
                // Any missing ingredient falls back to plain wrapping with no SELECT list or GROUP
                // BY. A null dbrules always lands here, so the aggregate branch can rely on
                // dbrules being non-null.
                if (aggregation.size() == 0 || requiredCols.size() == 0 || metaData.size() == 0 || dbrules == null) {
                    if (metaFlag) {
                        // Preview mode: every semicolon is stripped so the query can be nested as
                        // a subquery, and five rows from offset zero are requested through the
                        // limitation template.
                        sqlQuery.append("Select * from (" + query.replaceAll(";", "") + ") as subquery ");
                        StringBuilder limit = new StringBuilder();
                        // For mssql no limit is added in preview mode, so the whole subquery is
                        // returned.
                        if (!dbType.toLowerCase().equals("mssql") && dbrules != null && dbrules.containsKey("limitation")) {
                            limit.append(" " + dbrules.get("limitation").toString().replaceAll(";", "")
                                    .replaceAll("\\$\\{limit}", "5")
                                    .replaceAll("\\$\\{offset}", "0"));
                            sqlQuery.append(limit.toString());
                        }

                    } else {
                        StringBuilder limit = new StringBuilder();
                        // A limit of -1 disables paging, and the query is returned as is apart
                        // from its semicolons.
                        if (dbrules != null && dbrules.containsKey("limitation") && dsDetails.getLimit()!=-1) {
                            // MSSQL pages on a row-number range, so its ${limit} is the end row:
                            // offset 20 with limit 10 gives 30, while other databases get 10 with
                            // offset 20.
                            String lmt = dbType.toLowerCase().equals("mssql") ? ""+(dsDetails.getOffset()+ dsDetails.getLimit()) : ""+ dsDetails.getLimit();

                            String offset = "" + dsDetails.getOffset();
                            if (dbType.toLowerCase().equals("mssql")) {
                                // Lists each metadata key, then setLength drops the trailing ", ",
                                // so the row_num column is left out of the outer select.
                                sqlQuery.append("select ");
                                for (MetaData m : metaData){
                                    sqlQuery.append(m.getKey()).append(", ");
                                }
                                sqlQuery.setLength(sqlQuery.length() - 2);
                                // Rows are numbered by the first metadata key, and the limitation
                                // template is appended right after the trailing where.
                                sqlQuery.append(" from (select *, ROW_NUMBER() OVER (ORDER BY " + metaData.get(0).getKey() + ") as row_num from ( ").append(query.replaceAll(";", "")).append(") as sub_query ) as sub_query1   where ");
                            } else {
                                sqlQuery.append( "Select * from (" + query.replaceAll(";", "") + ") as subquery ");
                            }
                            limit.append(" " + dbrules.get("limitation").toString().replaceAll(";", "").replaceAll("\\$\\{limit}", lmt).replaceAll("\\$\\{offset}", offset));
                            sqlQuery.append(limit.toString());
                        } else {
                            sqlQuery.append( query.replaceAll(";", ""));
                        }
                    }
                    return sqlQuery.toString();
                } else {
                    DataCommonUtility utility = new DataCommonUtility();
                    // Metadata keyed by strings; the lookups below probe it with the plain field
                    // and with operator-field and operator_field keys.
                    Map<String, MetaData> metadataIN = DataUtilities.getTransformedMetaDataOperator(dsDetails.getMetaData());
                    StringBuilder groupQuery = new StringBuilder();
                    sqlQuery.append("SELECT ");

                    if (requiredCols.size() == 0) {
                        sqlQuery.append(" *, ");
                    } else {
                        for (String col : requiredCols) {
                            // A column goes into the plain select and GROUP BY lists only if no
                            // aggregation targets it (compared ignoring case) or the aggregation's
                            // field has a metadata entry with an operator. Example: with a sum on
                            // amount and no such metadata, amount is left to the aggregation loops
                            // instead.
                            if (aggregation.stream().allMatch(a -> !a.getField().equalsIgnoreCase(col) ||
                                    (metadataIN.containsKey(a.getField()) && metadataIN.get(a.getField()).getOperator()!=null))){
                                    sqlQuery.append(col).append(", ");
                                    groupQuery.append(col).append(", ");
                            }
                        }
                    }
                    // Aggregation is never empty in this branch, so this test is true exactly when
                    // lazy load is off, and the inner check below always passes. In that mode
                    // aggregates are not computed in SQL; aggregated fields are selected and
                    // grouped as plain columns.
                    if(manipulations.isEmpty() && aggregation.isEmpty() || dsDetails.isLazyLoad() == false) {
                        if (!aggregation.isEmpty() || !manipulations.isEmpty()) {
                            for (DatasetDetails.Aggregation agg : aggregation) {
                                String field = agg.getField();
                                if (requiredCols.contains(field)) {
                                    String operator = agg.getOperator();
                                    // A metadata entry under operator-field (hyphen) marks a field
                                    // of the form prefix::name; the function is applied to the
                                    // part after "::", aliased operator_AIV_AGG_name, and that
                                    // alias is recorded in dynamicCols.
                                    if (metadataIN.containsKey(operator + "-" + field.toString())) {
                                        sqlQuery.append(operator).append("(").append(field.toString().split("::")[1]).append(") as ")
                                                .append(String.valueOf(dbrules.containsKey("startsep") ? dbrules.get("startsep") : "") + operator + "_AIV_AGG_" + field.toString().split("::")[1] + String.valueOf(dbrules.containsKey("endsep") ? dbrules.get("endsep") : "")).append(", ");
                                        dynamicCols.add(operator + "_AIV_AGG_" + field.toString().split("::")[1]);
                                    } else {
                                        // Both branches select the field wrapped in startsep and
                                        // endsep and add it unwrapped to GROUP BY.
                                        if(operator.equalsIgnoreCase("distinctcount"))
                                        {
                                            sqlQuery.append(String.valueOf(dbrules.containsKey("startsep") ? dbrules.get("startsep") : "") + field.toString()+ String.valueOf(dbrules.containsKey("endsep") ? dbrules.get("endsep") : ""))
                                                    .append(", ");
                                            groupQuery.append(field.toString()).append(", ");
                                        }else{
                                            sqlQuery.append(String.valueOf(dbrules.containsKey("startsep") ? dbrules.get("startsep") : "") + field.toString()+ String.valueOf(dbrules.containsKey("endsep") ? dbrules.get("endsep") : ""))
                                                    .append(", ");
                                            groupQuery.append(field.toString()).append(", ");
                                        }
                                    }
                                }
                            }
                            for (Map<String, Object> manip : manipulations) {

                                // isgroupby may hold a boolean or a string; toString plus
                                // parseBoolean accepts both, and anything but "true" in any case
                                // counts as false.
                                boolean isGroupBy = manip.containsKey("isgroupby") && Boolean.parseBoolean(manip.get("isgroupby").toString());
                                String field = (String) manip.get("field");
                                String operator = (String) manip.get("operator");
                                // The expression is built before the branch so either alias form
                                // can use it; it is an empty string when the rules have no
                                // template for the operator.
                                String condition = buildManipulation(dbType, dbrules, manip);
                                // Unlike the aggregation loop above, this lookup joins operator
                                // and field with an underscore and also requires "::" in the
                                // field.
                                if (metadataIN.containsKey(operator + "_" + field.toString()) && field.contains("::")) {
                                    sqlQuery.append(operator).append("(").append(field.toString().split("::")[1]).append(") as ")
                                            .append(String.valueOf(dbrules.containsKey("startsep") ? dbrules.get("startsep") : "") + operator + "_AIV_AGG_" + field.toString().split("::")[1] + String.valueOf(dbrules.containsKey("endsep") ? dbrules.get("endsep") : "")).append(", ");
                                    dynamicCols.add(operator + "_AIV_AGG_" + field.toString().split("::")[1]);
                                } else {
                                    // Required fields get the operator_AIV_AGG_field alias and are
                                    // reported in dynamicCols; others keep their own name as alias
                                    // and are not reported.
                                    if (requiredCols.contains(field.toString())) {
                                        sqlQuery.append("(").append(condition).append(") as ").append(String.valueOf(dbrules.containsKey("startsep") ? dbrules.get("startsep") : "") + operator + "_AIV_AGG_" + field + String.valueOf(dbrules.containsKey("endsep") ? dbrules.get("endsep") : ""))
                                                .append(", ");
                                        dynamicCols.add(operator + "_AIV_AGG_" + field);
                                        if (isGroupBy) {
                                            groupQuery.append(condition).append(", ");
                                        }
                                    } else {
                                        sqlQuery.append("(").append(condition).append(") as ").append(String.valueOf(dbrules.containsKey("startsep") ? dbrules.get("startsep") : "") + field.toString() +String.valueOf(dbrules.containsKey("endsep") ? dbrules.get("endsep") : ""))
                                                .append(", ");
                                        if (isGroupBy) {
                                            groupQuery.append(condition).append(", ");
                                        }
                                    }
                                }
                            }

                        }
                    }else{
                        int p=0;
                        // Lazy mode computes aggregates in SQL. Example: sum on a required field
                        // amount with double-quote separators gives sum(amount) as
                        // "sum_AIV_AGG_amount", and sum_AIV_AGG_amount is added to dynamicCols.
                        for (DatasetDetails.Aggregation agg : aggregation) {
                            String field = agg.getField();
                            String operator = agg.getOperator();
                            if (metadataIN.containsKey(operator + "_" + field.toString()) && field.contains("::")) {
                                sqlQuery.append(operator).append("(").append(field.toString().split("::")[1]).append(") as ")
                                        .append(String.valueOf(dbrules.containsKey("startsep") ? dbrules.get("startsep") : "") + operator + "_AIV_AGG_" + field.toString().split("::")[1] + String.valueOf(dbrules.containsKey("endsep") ? dbrules.get("endsep") : "")).append(", ");
                                dynamicCols.add(operator + "_AIV_AGG_" + field.toString().split("::")[1]);
                            } else if(operator.equalsIgnoreCase("distinctcount")) {
                                // distinctcount becomes count(DISTINCT field) aliased with the
                                // field's own name and is not added to dynamicCols.
                                sqlQuery.append("count").append("(DISTINCT ").append(field.toString()).append(") as ").append(String.valueOf(dbrules.containsKey("startsep") ? dbrules.get("startsep") : "") + field.toString() + String.valueOf(dbrules.containsKey("endsep") ? dbrules.get("endsep") : "")).append(", ");
                            }else{
                                // Only required fields get the operator_AIV_AGG_ alias and a
                                // dynamicCols entry; otherwise the aggregate is aliased with the
                                // bare field name.
                                if (requiredCols.contains(field.toString())) {
                                    sqlQuery.append(operator).append("(").append(field.toString()).append(") as ").append(String.valueOf(dbrules.containsKey("startsep") ? dbrules.get("startsep") : "") + operator + "_AIV_AGG_" + field + String.valueOf(dbrules.containsKey("endsep") ? dbrules.get("endsep") : ""))
                                            .append(", ");
                                    dynamicCols.add(operator + "_AIV_AGG_" + field);
                                } else {
                                    sqlQuery.append(operator).append("(").append(field.toString()).append(") as ").append(String.valueOf(dbrules.containsKey("startsep") ? dbrules.get("startsep") : "") + field.toString() +String.valueOf(dbrules.containsKey("endsep") ? dbrules.get("endsep") : ""))
                                            .append(", ");
                                }
                            }
                        }

                        // Manipulations are handled the same way as in the non-lazy loop above.
                        for (Map<String, Object> manip : manipulations) {
                            boolean isGroupBy = manip.containsKey("isgroupby") && Boolean.parseBoolean(manip.get("isgroupby").toString());
                            String field = (String) manip.get("field");
                            String operator = (String) manip.get("operator");
                            String condition = buildManipulation(dbType, dbrules, manip);
                            if (metadataIN.containsKey(operator + "_" + field.toString()) && field.contains("::")) {
                                sqlQuery.append(operator).append("(").append(field.toString().split("::")[1]).append(") as ")
                                        .append(String.valueOf(dbrules.containsKey("startsep") ? dbrules.get("startsep") : "") + operator + "_AIV_AGG_" + field.toString().split("::")[1] + String.valueOf(dbrules.containsKey("endsep") ? dbrules.get("endsep") : "")).append(", ");
                                dynamicCols.add(operator + "_AIV_AGG_" + field.toString().split("::")[1]);
                            } else {
                                if (requiredCols.contains(field.toString())) {
                                    sqlQuery.append("(").append(condition).append(") as ").append(String.valueOf(dbrules.containsKey("startsep") ? dbrules.get("startsep") : "") + operator + "_AIV_AGG_" + field + String.valueOf(dbrules.containsKey("endsep") ? dbrules.get("endsep") : ""))
                                            .append(", ");
                                    dynamicCols.add(operator + "_AIV_AGG_" + field);
                                    if (isGroupBy) {
                                        groupQuery.append(condition).append(", ");
                                    }
                                } else {
                                    sqlQuery.append("(").append(condition).append(") as ").append(String.valueOf(dbrules.containsKey("startsep") ? dbrules.get("startsep") : "") + field.toString() +String.valueOf(dbrules.containsKey("endsep") ? dbrules.get("endsep") : ""))
                                            .append(", ");
                                    if (isGroupBy) {
                                        groupQuery.append(condition).append(", ");
                                    }
                                }
                            }
                        }
                    }
                    if (!groupCols.isEmpty()) {
                        for (Map<String, Object> grp : groupCols) {
                           // Each group entry names a rules key in exp whose template contains
                           // ${column}; the field replaces it, and the result is both selected and
                           // grouped. An exp key absent from the rules throws, so createQuery
                           // returns null.
                           String s =  Pattern.compile("\\$\\{column}").matcher(dbrules.get(grp.get("exp").toString()).toString()).replaceAll(grp.get("field").toString());
                            sqlQuery.append(s).append(", ");
                            groupQuery.append(s).append(", ");
                        }

                    }
                    // Drops the trailing ", " left by the last SELECT item.
                    sqlQuery.setLength(sqlQuery.length() - 2);

                    if (dbType.toLowerCase().equals("mssql")) {
                        // MSSQL numbers rows by the first metadata key so that paging can filter
                        // on row_num.
                        sqlQuery.append(" FROM ( select *,ROW_NUMBER() OVER (ORDER BY " + metaData.get(0).getKey() + ") as row_num from (").append(query.replaceAll(";", "") + ") as subquery) as subquery2 ");
                    } else {
                        sqlQuery.append(" FROM (").append(query.replaceAll(";", "") + ") as subquery ");
                    }
                    if (criteria.size() > 0) {
                        sqlQuery.append(" where (");
                        // Only the first criteria group is used; passing true for first keeps a
                        // connector from being written before its first rule.
                        DatasetDetails.Criteria criterias = criteria.get(0);
                        buildQuery(dbType, dbrules, criterias, sqlQuery, true);
                        sqlQuery.append(")");
                    }
                    // MSSQL pages on row_num, which is filtered here, ahead of GROUP BY and ORDER BY
                    int rowFilterAt = sqlQuery.length();
                    if (groupQuery.length() > 0) {
                        sqlQuery.append(" GROUP BY ");
                        // groupQuery also ends in ", ", which is trimmed before it is appended.
                        groupQuery.setLength(groupQuery.length() - 2);
                        sqlQuery.append(groupQuery);
                    }


                    StringBuilder order = new StringBuilder();
                    if (source.getOrder() != null) {
                        Map<String, Object> orders = source.getOrder();

                        // An explicit order uses its field verbatim plus the optional exp, e.g.
                        // field amount with exp desc gives " Order by amount desc".
                        order.append(" Order by " + orders.get("field").toString());
                        if (orders.containsKey("exp")) {
                            order.append(" " + orders.get("exp").toString());
                        }
                        sqlQuery.append(" " + order);
                    } else {
                        order.append(" Order by ");

                        if (dbType.toLowerCase().equals("mssql")) {
                            // MSSQL sorts by the same row number used for paging.
                            order.append(" ROW_NUMBER() OVER (ORDER BY " + metaData.get(0).getKey() + ")");
                        } else {
                            // With lazy load, rows are sorted by the first aggregation's
                            // expression, built as in the lazy SELECT loop but with the hyphenated
                            // metadata key used by the non-lazy loop.
                            if(!aggregation.isEmpty() && dsDetails.isLazyLoad()) {
                                DatasetDetails.Aggregation agg = aggregation.get(0);
                                String field = agg.getField();
                                String operator = agg.getOperator();
                                if (metadataIN.containsKey(operator + "-" + field.toString())) {
                                    order.append(operator).append("(").append(field.toString().split("::")[1]).append(")");
                                } else {
                                    if(operator.equalsIgnoreCase("distinctcount"))
                                    {
                                        order.append("count").append("(DISTINCT ").append(field.toString()).append(") ");
                                    }else{
                                        order.append(operator).append("(").append(field.toString()).append(") ");
                                    }
                                }
                            }else {
                                // Otherwise rows are sorted by the first select column, by
                                // position.
                                order.append(" 1 ");
                            }
                        }
                        sqlQuery.append(" " + order);
                    }
                    StringBuilder limit = new StringBuilder();
                    // Paging is applied only with lazy load; dbrules is non-null in this branch.
                    if(dsDetails.isLazyLoad() && dbrules.containsKey("limitation") ) {
                        String lmt = dbType.toLowerCase().equals("mssql") ? ""+(dsDetails.getOffset()+ dsDetails.getLimit()) : ""+ dsDetails.getLimit();
                        limit.append(" " + dbrules.get("limitation").toString().replaceAll(";", "").replaceAll("\\$\\{limit}", lmt).replaceAll("\\$\\{offset}", "" + dsDetails.getOffset()));
                        if (dbType.toLowerCase().equals("mssql")) {
                            // For mssql the limitation becomes a row filter placed before GROUP BY
                            // and ORDER BY, joined with "and" when the criteria already opened a
                            // WHERE, otherwise starting one.
                            sqlQuery.insert(rowFilterAt, (criteria.size() > 0 ? " and" : "  where") + limit);
                        } else {
                            sqlQuery.append(limit.toString());
                        }
                    }
                }
            }
            // Reached only by the aggregate branch and by a null query; the plain wrapping path
            // returns earlier without logging.
            AuditLoggerUtil.log(1, 1, QueryUtils.class, "Sql Query "+ sqlQuery,traceid,deptCode, null);
            return sqlQuery.toString();
        } catch (Exception e) {
            // Any failure, such as an unsupported operator, a bad field type or a missing rule, is
            // logged with the trace id and department code, and the method returns null.
            AuditLoggerUtil.log(1, 2, QueryUtils.class, null,traceid,deptCode, e);
        }
        return null;
    }



    /**
     * Delegates to applyDbSpecificManipulationFormat; dbType is passed along but not read there.
     */
    private static String buildManipulation(String dbType, Map<String, Object> dbRules, Map<String, Object> manipulation) {
      return  applyDbSpecificManipulationFormat(dbType, dbRules, manipulation);
    }

    /**
     * Placeholders in the operator's template are filled by position, not by name: the first
     * ${...} takes the first field value, the next takes the second, and so on. Example: template
     * CONCAT(${a}, ${b}) with fields [first, last] and double-quote separators gives
     * CONCAT("first", "last"). Extra values are ignored; too few values, or no template for the
     * operator, give an empty string.
     */
    private static String applyDbSpecificManipulationFormat(String dbType, Map<String, Object> dbRules, Map<String, Object> manipulation) {
        // Separators are applied only when both startsep and endsep are defined.
        boolean sep = dbRules.containsKey("startsep") && dbRules.containsKey("endsep");
        List<String> values = extractValues(manipulation.get("field"));
        if(dbRules.containsKey(manipulation.get("operator"))){
            String maniFun = dbRules.get(manipulation.get("operator")).toString();
            Pattern pattern = Pattern.compile("\\$\\{(\\w+)}");
            Matcher matcher = pattern.matcher(maniFun);
            StringBuffer result = new StringBuffer();
            int index = 0;

            while (matcher.find()) {
                if (index >= values.size()) {
                    return "";
                }
                String replacement = formatReplacement(values.get(index++),dbRules,sep);
                // quoteReplacement keeps $ and \ in a value from being read as group references by
                // appendReplacement.
                matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
            }
            // Copies the text after the last placeholder.
            matcher.appendTail(result);
            return result.toString();
        }
        return "";
    }
    /**
     * A list is returned as is, with its elements taken to be strings; a single string becomes a
     * one-element list; any other value, null included, throws.
     */
    private static List<String> extractValues(Object valueNode) {
        if (valueNode instanceof List) {
            return (List<String>) valueNode;
        } else if (valueNode instanceof String) {
            return Collections.singletonList((String)valueNode);
        } else {
            throw new IllegalArgumentException("Invalid type for fields. Expected List or String.");
        }
    }

    private static String formatReplacement(String value,  Map<String, Object> dbRules,boolean sep) {
            if(sep){
                return dbRules.get("startsep") + value + dbRules.get("endsep");
            }else {
                return value;
            }
    }

    /**
     * Appends the rules of a top-level criteria group, joined by the group's condition. A rule
     * with both a condition and child rules is a nested group and is wrapped in parentheses; any
     * other rule becomes a single condition. Example: AND over x = 1 and an OR group of y = 2 and
     * z = 3 gives "x = 1 AND (y = 2 OR z = 3)". An empty rule list appends nothing.
     */
    private static void buildQuery(String dbType, Map<String, Object> dbrules, DatasetDetails.Criteria criteria, StringBuilder queryBuilder, boolean first) {
        StringBuilder joiner = new StringBuilder();
        List<DatasetDetails.Rules> rulesNode = criteria.getRules();
        for (DatasetDetails.Rules ruleNode : rulesNode) {
            // every rule after the first is joined by the group's condition, e.g. "a = 1 or b = 2"
            if (!first) {
                joiner.append(" " + criteria.getCondition() + " ");
            }
            first = false;
            if (ruleNode.getCondition() != null && ruleNode.getRules() != null) {
                StringBuilder subQuery = new StringBuilder("(");
                buildQuery(dbType, dbrules, ruleNode, subQuery, true);
                subQuery.append(")");
                joiner.append(subQuery.toString());
            } else {
                String condition = buildCondition(dbType, dbrules, ruleNode);
                joiner.append(condition);
            }
        }
        queryBuilder.append(joiner.toString());
    }

    /**
     * Same joining for a nested group, whose condition and rules come from a Rules node; recursion
     * stops at rules that lack a condition or child rules.
     */
    private static void buildQuery(String dbType, Map<String, Object> dbrules, DatasetDetails.Rules criteria, StringBuilder queryBuilder, boolean first) {
        StringBuilder joiner = new StringBuilder();
        List<DatasetDetails.Rules> rulesNode = criteria.getRules();
        for (DatasetDetails.Rules ruleNode : rulesNode) {
            // every rule after the first is joined by the group's condition, e.g. "a = 1 or b = 2"
            if (!first) {
                joiner.append(" " + criteria.getCondition() + " ");
            }
            first = false;
            if (ruleNode.getCondition() != null && ruleNode.getRules() != null) {
                StringBuilder subQuery = new StringBuilder("(");
                buildQuery(dbType, dbrules, ruleNode, subQuery, true);
                subQuery.append(")");
                joiner.append(subQuery.toString());
            } else {
                String condition = buildCondition(dbType, dbrules, ruleNode);
                joiner.append(condition);
            }
        }
        queryBuilder.append(joiner.toString());
    }


    private static String buildCondition(String dbType, Map<String, Object> dbRules, DatasetDetails.Rules ruleNode) {
        // The field is formatted for the database first, then the operator's template is filled
        // with it and the value.
        String field = applyDbSpecificFormat(dbType, dbRules, ruleNode.getField());
        return mapOperator(dbType, dbRules, ruleNode.getOperator(), field, ruleNode.getValue());
    }

    private static String applyDbSpecificFormat(String dbType, Map<String, Object> dbRules, String column) {
        // A rules entry keyed by the column's own name overrides the default, with its ${column}
        // replaced by the column name. Otherwise the name is wrapped in startsep and endsep when
        // both exist, or returned unchanged; dbType is not read.
        if (dbRules.containsKey(column)) {
            return dbRules.get(column).toString().replace("${column}", column);
        }
        if (dbRules.containsKey("startsep") && dbRules.containsKey("endsep")) {
            final String startsep = dbRules.get("startsep").toString();
            final String endsep = dbRules.get("endsep").toString();
            return startsep + column + endsep;
        }
        return column;
    }

    private static String mapOperator(String dbType, Map<String, Object> dbRules, String operator, String field, Object valueNode) {
        // Operators are looked up in the same rules map as column and manipulation templates; an
        // operator with no entry throws, which createQuery turns into a null result.
        if (dbRules.containsKey(operator)) {
            String operatorFormat = dbRules.get(operator).toString();

            if (operator.equals("between") || operator.equals("not_between")) {
                // between and not_between need a list of exactly two values, which fill ${value1}
                // and ${value2}. Only digit strings stay unquoted, so [5, abc] gives 5 and 'abc',
                // while -5 or 2.5 are quoted.
                if (valueNode instanceof List && ((List<?>) valueNode).size() == 2) {
                    String value1 = escapeLiteral(((List<?>) valueNode).get(0).toString());
                    String value2 = escapeLiteral(((List<?>) valueNode).get(1).toString());
                    return operatorFormat
                            .replace("${column}", field)
                            .replace("${value1}", value1.matches("\\d+") ? value1 : "'" + value1 + "'")
                            .replace("${value2}", value2.matches("\\d+") ? value2 : "'" + value2 + "'");
                } else {
                    throw new IllegalArgumentException("BETWEEN operator requires exactly two values.");
                }
            } else {
                // All other operators fill ${value} with the literal built by formatValue.
                String formattedValue = formatValue(valueNode, operator);
                return operatorFormat
                        .replace("${column}", field)
                        .replace("${value}", formattedValue);
            }
        } else {
            throw new UnsupportedOperationException("Operator not supported: " + operator);
        }
    }

    /**
     * Builds the SQL literal for a value: lists and strings are escaped and quoted, and the
     * like-style operators add % wildcards; any other object is written with toString, unquoted,
     * and a null value throws.
     */
    private static String formatValue(Object valueNode, String operator) {
        if (valueNode instanceof List) {
            List<String> values = (List<String>) valueNode;
            // A one-element list is handled like a scalar, except that a digit-only value stays
            // unquoted.
            if(values.size()==1){
                String singleValue = escapeLiteral(values.get(0));
                switch (operator) {
                    case "contains":
                    case "does_not_contains":
                        return "'%" + singleValue + "%'";
                    case "begins_with":
                        return "'" + singleValue + "%'";
                    case "ends_with":
                        return "'%" + singleValue + "'";
                    default:
                        return  singleValue.matches("\\d+") ? singleValue : "'" + singleValue + "'";
                }

            }else if (values.isEmpty()) {
                // An empty list gives the literal ().
                return "()";
            } else if (values.stream().allMatch(v -> v != null && v.matches("\\d+"))) {
                return "" + String.join(",", values); // Numeric list
            } else {
                // Mixed or text lists quote each escaped item, e.g. [a, b'c] gives 'a','b''c'.
                return "'" + values.stream().map(QueryUtils::escapeLiteral).collect(Collectors.joining("','")) + "'"; // Text list
            }
        } else if (valueNode instanceof String) {
            // A plain string is always quoted, even when it is all digits, unlike a one-element
            // list.
            String value = escapeLiteral(valueNode.toString());
            switch (operator) {
                case "contains":
                case "does_not_contains":
                    return "'%" + value + "%'";
                case "begins_with":
                    return "'" + value + "%'";
                case "ends_with":
                    return "'%" + value + "'";
                default:
                    return "'" + value + "'";
            }
        } else {
            // Non-string values such as numbers or booleans are inserted unquoted.
            return valueNode.toString(); // Numeric value
        }
    }

    // Doubles single quotes so a value cannot close its SQL string literal
    private static String escapeLiteral(String value) {
        // A null value passes through as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * True when some entry's field equals col ignoring case and the metadata entry under that
     * entry's own spelling has no operator key; the metadata lookup is case-sensitive, and an
     * entry without a field throws.
     */
    private boolean isColumnPresentInList(String col,List<Map<String, Object>> list,Map<String, Map<String, Object>> metadata) {
        for (Map<String, Object> a : list) {
            if (a.get("field").toString().equalsIgnoreCase(col)) {
                if(( metadata.containsKey(a.get("field").toString())) && (!metadata.get(a.get("field").toString()).containsKey("operator"))) {
                    return true;
                }
            }

        }
        return false;
    }
}
