/*
 * Builds a Hazelcast Jet batch join of two row streams, where each row is a List of column values,
 * as a right, left or inner join chosen by the join's type text. On each side a filter drops rows
 * that cannot be keyed. A grouping key is then built as comma-joined text from the join column and
 * any child join columns, whose positions come from a cluster map named by that side's batch index
 * entry. The two keyed sides are co-aggregated into per-key lists and combined into
 * left-then-right rows, padded with nulls for unmatched rows in the outer joins. Those rows are
 * flattened back to single rows and, when the join has criteria, filtered through
 * FilterData.filterItems. The filter and key lambdas of one side capture the same local
 * column-index cache, which whichever runs first fills when it is empty.
 */
package com.melterex.data.services;

import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.PipelineDetails;
import com.aivhub.logs.AuditLoggerUtil;
import com.hazelcast.function.FunctionEx;
import com.hazelcast.function.PredicateEx;
import com.hazelcast.jet.Traverser;
import com.hazelcast.jet.Traversers;
import com.hazelcast.jet.aggregate.AggregateOperations;
import com.hazelcast.jet.datamodel.Tuple2;
import com.hazelcast.jet.pipeline.BatchStage;
import com.hazelcast.jet.pipeline.BatchStageWithKey;
import com.hazelcast.jet.pipeline.Pipeline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members; join returns a newly built stage without running anything, because
 * the lambdas it attaches execute later when the Jet job runs.
 */
public class JoinData {

    private static final String DATA_RECORDS = "dataRecords";

    /**
     * Returns the joined stage, or null when the dataset lists no joins, when the type text names
     * none of the three joins, or when building the stages throws. The left stage is read with
     * column1 names and the id1 map, and the right stage with column2 names and the id2 map. In
     * every branch a joined row holds the left values before the right values.
     */
    public static BatchStage<Object> join(DatasetDetails datasetDetails, PipelineDetails fullJobsList, BatchStage<Object> leftBs, BatchStage<Object> rightBs, DatasetDetails.Join join, Pipeline p, Set<String> cols, String traceId) {
        try {
            // Checks the dataset's own join list, not the join argument, so that list must be
            // non-empty even when join is passed in directly.
            if(datasetDetails.getJoins() == null || datasetDetails.getJoins().size() <= 0) {
                return null;
            }
            // Matching ignores case, so "right join" and "RIGHT JOIN" take the same branch; a null
            // type matches no branch and ends in null.
            String type = join.getJoin();
            // Right join: every right row that passes the filters is kept. It is joined to all
            // left rows with the same key, or padded with nulls on the left when none match.
            if(StringUtils.equalsIgnoreCase(type, "Right Join")) {
                String jdbcCol = join.getColumn1();
                String fileCol = join.getColumn2();
                AggregateData ag = new AggregateData();
                // Per-side caches of the column index map, which maps a column name to a map
                // holding Integer "index" and "updatedIndex" values; both start empty.
                Map<String, Object> jdbcCache = new HashMap<>();
                Map<String, Object> fileCache = new HashMap<>();
                // Decides which left rows take part in the join; a row rejected here cannot appear
                // anywhere in the output.
                BatchStageWithKey<Object, String> jdbcGroupByKey = leftBs.filter((PredicateEx<Object> & Serializable) k ->{
                    if (jdbcCache.size() == 0) {
                        // Filled on the first call from the cluster map named by the left side's
                        // batch index entry; if that map is empty, the read repeats on every row.
                        jdbcCache.putAll(new HashMap<>(AivEtlObjects.hazelcastInstance.getMap(datasetDetails.getBatchindex().get(join.getId1()).toString())));
                    }
                    boolean fg = false;
                    // With child joins, a row is dropped when any child column known to the cache
                    // holds null at its "index" position, and is kept otherwise; the main join
                    // column is not checked on this path. The row must be long enough for each
                    // such index, or get throws.
                    if(join.getChildJoins().size() > 0) {
                        List<DatasetDetails.Join> childJoins = join.getChildJoins();
                        for (DatasetDetails.Join c : childJoins) {
                            if ((jdbcCache.containsKey(c.getColumn1())) && ((List) k).get((int) ((Map) jdbcCache.get(c.getColumn1())).get("index")) == null) {
                                fg = true;
                                break;
                            }
                        }
                        if(fg) {
                            return false;
                        }
                        return true;
                    }
                        // Without child joins, a row is kept only when the cache knows the join
                        // column and the row has at least one value.
                        if(!(jdbcCache.containsKey(jdbcCol))) {
                            return false;
                        }
                        else{
                            if(((List) k).size() > 0){
                                return true;
                            }
                            else {
                                return false;
                            }
                        }

                }).groupingKey((FunctionEx<Object, String> & Serializable)jdbcData -> {

                    if(jdbcCache.size() == 0){
                        jdbcCache.putAll(new HashMap<>(AivEtlObjects.hazelcastInstance.getMap(datasetDetails.getBatchindex().get(join.getId1()).toString())));
                    }

                    // Both branches yield the "updatedIndex" value, because the "index" branch is
                    // taken only when the two are equal. The cached values must be Integers for
                    // the casts to succeed.
                    int idx = ((int)((Map)jdbcCache.get(jdbcCol)).get("index")) == ((int)((Map)jdbcCache.get(jdbcCol)).get("updatedIndex")) ? (int)((Map)jdbcCache.get(jdbcCol)).get("index") : (int)((Map)jdbcCache.get(jdbcCol)).get("updatedIndex");

                    // The key starts with the join column's text, followed by a comma. A null
                    // value is written as "null", so rows with a null join value on both sides
                    // group and join with each other.
                    StringBuilder stringBuilder = new StringBuilder(((List) jdbcData).get( idx) == null ? "" + "null" : ((List) jdbcData).get(idx).toString()).append(",");
                        if (join.getChildJoins().size() > 0) {
                            List<DatasetDetails.Join> childJoins = join.getChildJoins();
                            for (DatasetDetails.Join c : childJoins) {
                                String cName = c.getColumn1();
                                if (jdbcCache.containsKey(cName)) {
                                    int cidx = ((int)((Map)jdbcCache.get(cName)).get("index")) == ((int)((Map)jdbcCache.get(cName)).get("updatedIndex")) ? (int)((Map)jdbcCache.get(cName)).get("index") : (int)((Map)jdbcCache.get(cName)).get("updatedIndex");
                                    // Each child column found in the cache adds its value and a
                                    // comma. A row too short for the index adds an empty string,
                                    // and a null value adds "null", because StringBuilder appends
                                    // a null String as that text. Child columns unknown to the
                                    // cache are skipped, so both sides must know the same child
                                    // columns for their keys to line up.
                                    stringBuilder.append((((List) jdbcData).size() <= cidx ? "" : ((List) jdbcData).get(cidx) == null ? null : ((List) jdbcData).get(cidx).toString())).append(",");
                                }
                            }
                            // Drops the trailing comma. Example: join column at updatedIndex 2 and
                            // one child column at 3; row [x, y, "A1", "N"] builds "A1,N," and
                            // returns "A1,N".
                            return stringBuilder.substring(0, stringBuilder.toString().length() -1 );
                        } else{
                            return stringBuilder.substring(0, stringBuilder.toString().length() -1 );
                        }

                });
                // Same rules as the left filter, but it reads column2 names from the map named by
                // the id2 batch index entry.
                BatchStageWithKey<Object, String> fileGroupByKey = rightBs.filter((PredicateEx<Object> & Serializable) k -> {
                            if (fileCache.size() == 0) {
                                fileCache.putAll(new HashMap<>(AivEtlObjects.hazelcastInstance.getMap(datasetDetails.getBatchindex().get(join.getId2()).toString())));
                            }
                            boolean fg = false;
                            if(join.getChildJoins().size() > 0) {
                                List<DatasetDetails.Join> childJoins = join.getChildJoins();
                                for (DatasetDetails.Join c : childJoins) {
                                    String cName = c.getColumn2();
                                    if ((fileCache.containsKey(cName)) && ((List) k).get((int) ((Map) fileCache.get(cName)).get("index")) == null) {
                                        fg = true;
                                        break;
                                    }
                                }
                                if(fg) {
                                    return false;
                                }
                                return true;
                            }
                                if(!(fileCache.containsKey(fileCol))) {
                                    return false;
                                } else{
                                    if(((List) k).size() > 0){
                                        return true;
                                    }
                                    else {
                                        return false;
                                    }
                                }


                        }).groupingKey((FunctionEx<Object, String> & Serializable)fileData -> {
                            if (fileCache.size() == 0) {
                                fileCache.putAll(new HashMap<>(AivEtlObjects.hazelcastInstance.getMap(datasetDetails.getBatchindex().get(join.getId2()).toString())));
                            }
                            // Right keys read only "index", never "updatedIndex", so the right
                            // map's positions must already fit the right rows. The format matches
                            // the left key: right row ["A1", "N"] with the join column at 0 and a
                            // child column at 1 also gives "A1,N".
                            StringBuilder stringBuilder = new StringBuilder((((List) fileData).get((int) ((Map) fileCache.get(fileCol)).get("index")) == null ? "" + "null" : ((List) fileData).get((int) ((Map) fileCache.get(fileCol)).get("index")).toString())).append(",");
                            if (join.getChildJoins().size() > 0) {
                                List<DatasetDetails.Join> childJoins = join.getChildJoins();
                                for (DatasetDetails.Join c : childJoins) {
                                    String cName = c.getColumn2();
                                    if (fileCache.containsKey(cName)) {
                                        int cidx = (int) ((Map) fileCache.get(cName)).get("index");
                                        // Right child values follow the left rules: a short row
                                        // adds an empty string and a null value adds "null".
                                        stringBuilder.append((((List) fileData).size() <= cidx ? "" : ((List) fileData).get(cidx) == null ? null : ((List) fileData).get(cidx).toString())).append(",");
                                    }
                                }
                                return stringBuilder.substring(0, stringBuilder.toString().length() -1 );
                            } else {
                                return stringBuilder.substring(0, stringBuilder.toString().length() -1 );
                            }
                        });
                // The right side is the first input here, so f0 holds the right rows and f1 the
                // left rows for each key. A key seen on only one side gets an empty list for the
                // other.
                BatchStage<Map.Entry<String, Tuple2<List<Object>, List<Object>>>> d = fileGroupByKey.aggregate2(AggregateOperations.toList(), jdbcGroupByKey, AggregateOperations.toList());
                // Keeps only keys that have at least one right row, so keys present only on the
                // left are dropped.
                BatchStage<List<Object>> jdbcBatchStageData = d
                        .filter((PredicateEx<Map.Entry<String, Tuple2<List<Object>, List<Object>>>> & Serializable) entry -> !entry.getValue().f0().isEmpty())
                        .map((FunctionEx<Map.Entry<String, Tuple2<List<Object>, List<Object>>>, List<Object>> & Serializable) entry -> {
                            Map.Entry<String, Tuple2<List<Object>, List<Object>>> e = entry;
                            List<Object> list = new ArrayList<>();
                            // Right rows with no matching left row get nulls in place of the
                            // left columns, ahead of the right row as in matched rows. The
                            // padding count is the number of entries in the left index map, so a
                            // 5-entry map adds 5 nulls.
                            if(e.getValue().f0().size() > 0 && e.getValue().f1().size() == 0) {
                                e.getValue().f0().forEach(z1 -> {
                                    List<Object> a = new ArrayList<>();
                                    a.addAll((List<Object>) z1);
                                    // The padding count is read from the cluster map again for
                                    // each unmatched row, independent of jdbcCache.
                                    int k = new HashMap<>(AivEtlObjects.hazelcastInstance.getMap(datasetDetails.getBatchindex().get(join.getId1()).toString())).size();
                                    List<Object> arrayList = new ArrayList<>(Collections.nCopies(k, null));
                                    a.addAll(0, arrayList);
                                    list.add(a);
                                });
                            }
                            // Matched keys form every pairing of a left row with a right row, left
                            // values first. Left [1, "a"] with right ["x"] gives [1, "a", "x"]; 2
                            // left rows and 3 right rows give 6 rows.
                            e.getValue().f1().forEach(z -> {
                                if(e.getValue().f0().size() > 0) {
                                    e.getValue().f0().forEach(z1 -> {
                                        List<Object> a = new ArrayList<>();
                                        a.addAll((List<Object>) z);
                                        a.addAll((List<Object>) z1);
                                        list.add(a);
                                    });
                                } else {
                                    List<Object> a = new ArrayList<>();
                                    a.addAll((List<Object>) z);
                                    list.add(a);
                                }
                            });
                            return list;

                        });
                // Splits each per-key list of joined rows into separate items, so later stages see
                // one joined row at a time.
                BatchStage<Object> bd = jdbcBatchStageData.flatMap((FunctionEx<List<Object>, Traverser<Object>> & Serializable) list -> {
                    return Traversers.traverseArray(list.toArray());
                });
                List<DatasetDetails.Criteria> headers;
                Map<String, Object> para;
                // Criteria filtering runs only when the join defines criteria. The criteria and
                // parameter values are copied into local collections that the filter lambda
                // captures.
                if (join.getCriteria().size() > 0) {
                    headers = new ArrayList<>();
                    para = new HashMap<>();
                    headers.addAll(join.getCriteria());
                    if (datasetDetails.getParamValues() != null)
                        para.putAll(datasetDetails.getParamValues());
                    List<String> head = new ArrayList<>();
                    // Passes each joined row to FilterData.filterItems together with the dataset's
                    // owner, department code and trace id; a row is dropped when the call returns
                    // false.
                    bd = bd.filter((PredicateEx<Object> & Serializable) k -> FilterData.filterItems(headers, datasetDetails, fullJobsList, (List) k, para, datasetDetails.getOwner(), datasetDetails.getDeptCode(), traceId));
                }
                // With no criteria, the flattened stage is returned unfiltered.
                return bd;
            }
            else if(StringUtils.equalsIgnoreCase(type, "Left Join")) {
                String jdbcCol = join.getColumn1();
                String fileCol = join.getColumn2();
                AggregateData ag = new AggregateData();
                Map<String, Object> jdbcCache = new HashMap<>();
                Map<String, Object> fileCache = new HashMap<>();
                // Same filtering rules as the left side of the right join, applied with column1
                // names.
                BatchStageWithKey<Object, String> jdbcGroupByKey = leftBs.filter((PredicateEx<Object> & Serializable) k -> {
                    if (jdbcCache.size() == 0) {
                        jdbcCache.putAll(new HashMap<>(AivEtlObjects.hazelcastInstance.getMap(datasetDetails.getBatchindex().get(join.getId1()).toString())));
                    }
                    boolean fg = false;
                    if(join.getChildJoins().size() > 0) {
                        List<DatasetDetails.Join> childJoins = join.getChildJoins();
                        for (DatasetDetails.Join c : childJoins) {
                            if ((jdbcCache.containsKey(c.getColumn1())) && ((List) k).get((int) ((Map) jdbcCache.get(c.getColumn1())).get("index")) == null) {
                                fg = true;
                                break;
                            }
                        }
                        if(fg) {
                            return false;
                        }
                        return true;
                    }
                    if(!(jdbcCache.containsKey(jdbcCol))) {
                        return false;
                    }
                    else{
                        if(((List) k).size() > 0){
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                })
                        .groupingKey((FunctionEx<Object, String> & Serializable)jdbcData -> {
                            if(jdbcCache.size() == 0) {
                                jdbcCache.putAll(new HashMap<>(AivEtlObjects.hazelcastInstance.getMap(datasetDetails.getBatchindex().get(join.getId1()).toString())));
                            }
                            // Same key rule as in the right join: the join column and the child
                            // columns both use the "updatedIndex" position.
                            int idx = ((int)((Map)jdbcCache.get(jdbcCol)).get("index")) == ((int)((Map)jdbcCache.get(jdbcCol)).get("updatedIndex")) ? (int)((Map)jdbcCache.get(jdbcCol)).get("index") : (int)((Map)jdbcCache.get(jdbcCol)).get("updatedIndex");
                            StringBuilder stringBuilder = new StringBuilder(((List) jdbcData).get( idx) == null ? "" + "null" : ((List) jdbcData).get(idx).toString()).append(",");
                            if (join.getChildJoins().size() > 0) {
                                List<DatasetDetails.Join> childJoins = join.getChildJoins();
                                for (DatasetDetails.Join c : childJoins) {
                                    String cName = c.getColumn1();
                                    if (jdbcCache.containsKey(cName)) {
                                        int cidx = ((int)((Map)jdbcCache.get(cName)).get("index")) == ((int)((Map)jdbcCache.get(cName)).get("updatedIndex")) ? (int)((Map)jdbcCache.get(cName)).get("index") : (int)((Map)jdbcCache.get(cName)).get("updatedIndex");

                                        stringBuilder.append((((List) jdbcData).size() <= cidx ? "" : ((List) jdbcData).get(cidx) == null ? null : ((List) jdbcData).get(cidx).toString())).append(",");
                                    }
                                }
                                return stringBuilder.substring(0, stringBuilder.toString().length() -1 );
                            } else
                                return stringBuilder.substring(0, stringBuilder.toString().length() -1 );
                        });
                List<List<Object>> fileBatchData = new ArrayList<>();
                // Right rows pass the same checks, using column2 names and the map named by id2.
                BatchStageWithKey<Object, String> fileGroupByKey = rightBs.filter((PredicateEx<Object> & Serializable) k -> {
                            if (fileCache.size() == 0) {
                                fileCache.putAll(new HashMap<>(AivEtlObjects.hazelcastInstance.getMap(datasetDetails.getBatchindex().get(join.getId2()).toString())));
                            }
                            boolean fg = false;
                            if(join.getChildJoins().size() > 0) {
                                List<DatasetDetails.Join> childJoins = join.getChildJoins();
                                for (DatasetDetails.Join c : childJoins) {
                                    if ((fileCache.containsKey(c.getColumn2())) && ((List) k).get((int) ((Map) fileCache.get(c.getColumn2())).get("index")) == null) {
                                        fg = true;
                                        break;
                                    }
                                }
                                if(fg) {
                                    return false;
                                }
                                return true;
                            }
                            if(!(fileCache.containsKey(fileCol))) {
                                return false;
                            } else{
                                if(((List) k).size() > 0){
                                    return true;
                                }
                                else {
                                    return false;
                                }
                            }

                        }).groupingKey((FunctionEx<Object, String> & Serializable)fileData -> {
                            if (fileCache.size() == 0) {
                                fileCache.putAll(new HashMap<>(AivEtlObjects.hazelcastInstance.getMap(datasetDetails.getBatchindex().get(join.getId2()).toString())));
                            }
                            // Right key built from "index" positions only, in the same
                            // comma-joined format as the left key.
                            StringBuilder stringBuilder = new StringBuilder((((List) fileData).get((int) ((Map) fileCache.get(fileCol)).get("index")) == null ? "" + "null" : ((List) fileData).get((int) ((Map) fileCache.get(fileCol)).get("index")).toString())).append(",");
                            if (join.getChildJoins().size() > 0) {
                                List<DatasetDetails.Join> childJoins = join.getChildJoins();
                                for (DatasetDetails.Join c : childJoins) {
                                    String cName = c.getColumn2();
                                    if (fileCache.containsKey(cName)) {
                                        int cidx = (int) ((Map) fileCache.get(cName)).get("index");
                                        stringBuilder.append((((List) fileData).size() <= cidx ? "" : ((List) fileData).get(cidx) == null ? null : ((List) fileData).get(cidx).toString())).append(",");
                                    }
                                }
                                return stringBuilder.substring(0, stringBuilder.toString().length() -1 );
                            } else {
                                return stringBuilder.substring(0, stringBuilder.toString().length() -1 );
                            }
                        });
                // The left side is the first input here, so f0 holds the left rows and f1 the
                // right rows.
                BatchStage<Map.Entry<String, Tuple2<List<Object>, List<Object>>>> d = jdbcGroupByKey
                        .aggregate2(AggregateOperations.toList(), fileGroupByKey, AggregateOperations.toList());
                // Keeps only keys that have at least one left row, dropping keys present only on
                // the right.
                BatchStage<List<Object>> jdbcBatchStageData = d
                        .filter((PredicateEx<Map.Entry<String, Tuple2<List<Object>, List<Object>>>> & Serializable) entry -> !entry.getValue().f0().isEmpty())
                        .map((FunctionEx<Map.Entry<String, Tuple2<List<Object>, List<Object>>>, List<Object>> & Serializable) entry -> {
                            Map.Entry<String, Tuple2<List<Object>, List<Object>>> e = entry;
                            List<Object> list = new ArrayList<>();
                            // An unmatched left row gets nulls appended after its own values, one
                            // per entry in the right index map. Left [1, "a"] with a 3-entry right
                            // map becomes [1, "a", null, null, null].
                            if(e.getValue().f0().size() > 0 && e.getValue().f1().size() == 0) {
                                e.getValue().f0().forEach(z1 -> {
                                    List<Object> a = new ArrayList<>();
                                    a.addAll((List<Object>) z1);
                                    // The count is read from the cluster map named by id2 for each
                                    // unmatched row.
                                    int k = new HashMap<>(AivEtlObjects.hazelcastInstance.getMap(datasetDetails.getBatchindex().get(join.getId2()).toString())).size();
                                    List<Object> arrayList = new ArrayList<>(Collections.nCopies(k, null));
                                    a.addAll(arrayList);
                                    list.add(a);
                                });
                            }
                            // Matched keys pair each right row with every left row, left values
                            // first, so a key gives left count times right count rows.
                            e.getValue().f1().forEach(z -> {
                                    if(e.getValue().f0().size() > 0) {
                                    e.getValue().f0().forEach(z1 -> {
                                        List<Object> a = new ArrayList<>();
                                        a.addAll((List<Object>) z1);
                                        a.addAll((List<Object>) z);
                                        list.add(a);
                                    });
                                } else {
                                        List<Object> a = new ArrayList<>();
                                        a.addAll((List<Object>) z);
                                        list.add(a);

                                }
                            });
                            return list;

                        });
                // Flattens the per-key lists into single joined rows.
                BatchStage<Object> bd = jdbcBatchStageData.flatMap((FunctionEx<List<Object>, Traverser<Object>> & Serializable) list -> {
                    return Traversers.traverseArray(list.toArray());
                });
                List<DatasetDetails.Criteria> headers;
                Map<String, Object> para;
                boolean added = false;
                // Optional criteria filter, built the same way as in the right join branch.
                if(join.getCriteria().size() > 0) {
                    headers = new ArrayList<>();
                    para = new HashMap<>();
                    headers.addAll(join.getCriteria());
                    if (datasetDetails.getParamValues() != null)
                        para.putAll(datasetDetails.getParamValues());
                    List<String> head = new ArrayList<>();
                    bd = bd.filter((PredicateEx<Object> & Serializable) k -> FilterData.filterItems(headers, datasetDetails, fullJobsList, (List) k, para, datasetDetails.getOwner(), datasetDetails.getDeptCode(), traceId));
                }
                return  bd;

            } else if(StringUtils.equalsIgnoreCase(type, "Inner Join")) {
                String jdbcCol = join.getColumn1();
                String fileCol = join.getColumn2();
                AggregateData ag = new AggregateData();
                Map<String, Object> jdbcCache = new HashMap<>();
                Map<String, Object> fileCache = new HashMap<>();
                BatchStageWithKey<Object, String> jdbcGroupByKey = leftBs.filter((PredicateEx<Object> & Serializable) k -> {
                            // Same filter rules as the outer joins. An exception, such as a row
                            // too short for a child index or a non-Integer index value, is logged
                            // and that row is rejected.
                            try {
                                if (jdbcCache.size() == 0) {
                                    jdbcCache.putAll(new HashMap<>(AivEtlObjects.hazelcastInstance.getMap(datasetDetails.getBatchindex().get(join.getId1()).toString())));
                                }
                                boolean fg = false;
                                if(join.getChildJoins().size() > 0) {
                                    List<DatasetDetails.Join> childJoins = join.getChildJoins();
                                    for (DatasetDetails.Join c : childJoins) {
                                        if ((jdbcCache.containsKey(c.getColumn1())) && ((List) k).get((int) ((Map) jdbcCache.get(c.getColumn1())).get("index")) == null) {
                                            fg = true;
                                            break;
                                        }
                                    }
                                    if(fg) {
                                        return false;
                                    }
                                    return true;
                                }
                                if(!(jdbcCache.containsKey(jdbcCol))) {
                                    return false;
                                }
                                else{
                                    if(((List) k).size() > 0){
                                        return true;
                                    }
                                    else {
                                        return false;
                                    }
                                }
                            }
                            catch (Exception e) {
                                // The row is treated as not matching, so it is left out of the
                                // join output.
                                AuditLoggerUtil.log(1, 2, JoinData.class, "Error while executing query: ", traceId, datasetDetails.getDeptCode(), e);
                                return false;
                            }
                        })
                        .groupingKey((FunctionEx<Object, String> & Serializable) jdbcData -> {
                            try {
                                if (jdbcCache.size() == 0) {
                                    jdbcCache.putAll(new HashMap<>(AivEtlObjects.hazelcastInstance.getMap(datasetDetails.getBatchindex().get(join.getId1()).toString())));
                                }

                                // Same "updatedIndex" rule as the outer joins, for both the join
                                // column and the child columns.
                                int idx = ((int)((Map)jdbcCache.get(jdbcCol)).get("index")) == ((int)((Map)jdbcCache.get(jdbcCol)).get("updatedIndex")) ? (int)((Map)jdbcCache.get(jdbcCol)).get("index") : (int)((Map)jdbcCache.get(jdbcCol)).get("updatedIndex");
                                StringBuilder stringBuilder = new StringBuilder((((List) jdbcData).get(idx) == null ? "" + "null" : ((List) jdbcData).get(idx).toString())).append(",");
                                if (join.getChildJoins().size() > 0) {
                                    List<DatasetDetails.Join> childJoins = join.getChildJoins();
                                    for (DatasetDetails.Join c : childJoins) {
                                        String cName = c.getColumn1();
                                        if (jdbcCache.containsKey(cName)) {
                                            int cidx = ((int)((Map)jdbcCache.get(cName)).get("index")) == ((int)((Map)jdbcCache.get(cName)).get("updatedIndex")) ? (int)((Map)jdbcCache.get(cName)).get("index") : (int)((Map)jdbcCache.get(cName)).get("updatedIndex");

                                            stringBuilder.append((((List) jdbcData).size() <= cidx ? "" : ((List) jdbcData).get(cidx) == null ? null : ((List) jdbcData).get(cidx).toString())).append(",");
                                        }
                                    }
                                    return stringBuilder.substring(0, stringBuilder.toString().length() -1 );
                                } else
                                    return stringBuilder.substring(0, stringBuilder.toString().length() -1 );
                            } catch (Exception e) {
                                // After logging, null is returned as the key for this row.
                                AuditLoggerUtil.log(1, 2, JoinData.class, "Error while executing query: ", traceId, datasetDetails.getDeptCode(), e);
                                return null;
                            }
                        });
                BatchStageWithKey<Object, String> fileGroupByKey = rightBs
                        .filter((PredicateEx<Object> & Serializable) k -> {
                            try {
                                if (fileCache.size() == 0) {
                                    fileCache.putAll(new HashMap<>(AivEtlObjects.hazelcastInstance.getMap(datasetDetails.getBatchindex().get(join.getId2()).toString())));
                                }
                                boolean fg = false;
                                if(join.getChildJoins().size() > 0) {
                                    List<DatasetDetails.Join> childJoins = join.getChildJoins();
                                    for (DatasetDetails.Join c : childJoins) {
                                        if ((fileCache.containsKey(c.getColumn2())) && ((List) k).get((int) ((Map) fileCache.get(c.getColumn2())).get("index")) == null) {
                                            fg = true;
                                            break;
                                        }
                                    }
                                    if(fg) {
                                        return false;
                                    }
                                    return true;
                                }
                                if(!(fileCache.containsKey(fileCol))) {
                                    return false;
                                } else{
                                    if(((List) k).size() > 0){
                                        return true;
                                    }
                                    else {
                                        return false;
                                    }
                                }
                            }
                            catch (Exception e) {
                                AuditLoggerUtil.log(1, 2, JoinData.class, "Error while executing query: ", traceId, datasetDetails.getDeptCode(), e);
                                return false;
                            }

                        })
                        .groupingKey((FunctionEx<Object, String> & Serializable) fileData -> {
                            try {
                                if (fileCache.size() == 0) {
                                    fileCache.putAll(new HashMap<>(AivEtlObjects.hazelcastInstance.getMap(datasetDetails.getBatchindex().get(join.getId2()).toString())));
                                }
                                // Right keys use "index" positions, as in the outer joins.
                                StringBuilder stringBuilder = new StringBuilder((((List) fileData).get((int) ((Map) fileCache.get(fileCol)).get("index")) == null ? "" + "null" : ((List) fileData).get((int) ((Map) fileCache.get(fileCol)).get("index")).toString())).append(",");
                                if (join.getChildJoins().size() > 0) {
                                    List<DatasetDetails.Join> childJoins = join.getChildJoins();
                                    for (DatasetDetails.Join c : childJoins) {
                                        String cName = c.getColumn2();
                                        if (fileCache.containsKey(cName)) {
                                            int cidx = (int) ((Map) fileCache.get(cName)).get("index");
                                            stringBuilder.append((((List) fileData).size() <= cidx ? "" : ((List) fileData).get(cidx) == null ? null : ((List) fileData).get(cidx).toString())).append(",");
                                        }
                                    }
                                    return stringBuilder.substring(0, stringBuilder.toString().length() -1 );
                                } else {
                                    return stringBuilder.substring(0, stringBuilder.toString().length() -1 );
                                }
                            } catch (Exception e) {
                                AuditLoggerUtil.log(1, 2, JoinData.class, "Error while executing query: ", traceId, datasetDetails.getDeptCode(), e);
                                return null;
                            }
                        });
                // The left side is first, so f0 holds the left rows and f1 the right rows.
                BatchStage<Map.Entry<String, Tuple2<List<Object>, List<Object>>>> d = jdbcGroupByKey
                        .aggregate2(AggregateOperations.toList(), fileGroupByKey, AggregateOperations.toList());
                // Requiring both lists to be non-empty is what makes this an inner join, so no
                // null padding is needed.
                BatchStage<List<Object>> jdbcBatchStageData = d
                        .filter((PredicateEx<Map.Entry<String, Tuple2<List<Object>, List<Object>>>> & Serializable) entry -> !entry.getValue().f0().isEmpty() && !entry.getValue().f1().isEmpty())
                        .map((FunctionEx<Map.Entry<String, Tuple2<List<Object>, List<Object>>>, List<Object>> & Serializable) entry -> {
                            Map.Entry<String, Tuple2<List<Object>, List<Object>>> e = entry;
                            try {
                                List<Object> list = new ArrayList<>();
                                // Builds the cross product for the key, left values first: 2 left
                                // rows and 3 right rows give 6 joined rows.
                                e.getValue().f0().forEach(z -> {
                                    if(e.getValue().f1().size() > 0){
                                        e.getValue().f1().forEach(z1 -> {
                                            List<Object> a = new ArrayList<>();
                                            a.addAll((List<Object>) z);
                                            a.addAll((List<Object>) z1);
                                            list.add(a);
                                        });
                                    }
                                });
                                return list;
                            } catch (Exception e1) {
                                // A failure while combining logs the error and returns null for
                                // the key. Jet emits nothing for a null map result, so that key
                                // yields no rows.
                                AuditLoggerUtil.log(1, 2, JoinData.class, "Error while executing query: ", traceId, datasetDetails.getDeptCode(), e1);
                                return null;
                            }

                        });
                // Flattens each key's joined rows into separate items.
                BatchStage<Object> bd = jdbcBatchStageData.flatMap((FunctionEx<List<Object>, Traverser<Object>> & Serializable) list -> {
                    try {
                        return Traversers.traverseArray(list.toArray());
                    } catch (Exception e) {
                        AuditLoggerUtil.log(1, 2, JoinData.class, "Error while executing query: ", traceId, datasetDetails.getDeptCode(), e);
                        return null;
                    }
                });
                List<DatasetDetails.Criteria> headers;
                Map<String, Object> para;
                // Optional criteria filter over the joined rows, as in the other branches.
                if(join.getCriteria().size() > 0) {
                    headers = new ArrayList<>();
                    para = new HashMap<>();
                    headers.addAll(join.getCriteria());
                    if (datasetDetails.getParamValues() != null)
                        para.putAll(datasetDetails.getParamValues());
                    List<String> head = new ArrayList<>();
                    bd = bd.filter((PredicateEx<Object> & Serializable) k -> FilterData.filterItems(headers, datasetDetails, fullJobsList, (List) k, para, datasetDetails.getOwner(), datasetDetails.getDeptCode(), traceId));
                }
                return bd;

            } else {
                // A type other than the three join names returns null instead of a stage.
                return null;
            }
        }
        catch (Exception e) {
            // Catches failures while the stages are being built, such as a null child join or
            // criteria list. Errors inside the lambdas arise later, when the job runs, and are not
            // caught here.
            AuditLoggerUtil.log(1, 2, JoinData.class, "Error while executing query: ", traceId, datasetDetails.getDeptCode(), e);
            return null;
        }
    }

    /**
     * Builds a key from a row of Map.Entry items by appending each requested key's value and an
     * underscore, in joinKeys order. Keys [id, region] over entries id=5 and region=EU give
     * "5_EU_", with the trailing separator kept; an empty key list gives an empty string.
     */
    private static String extractJoinKey(List<Object> data, List<String> joinKeys) {
        try {
            StringBuilder compositeKey = new StringBuilder();
            for (String key : joinKeys) {
                Object value = extractKey(data, key);
                if (value == null) {
                    // A key that is present but holds a null value also ends here, exactly as a
                    // missing key does.
                    return null; // If any key is missing
                }
                compositeKey.append(value).append("_"); // Separator
            }
            return compositeKey.toString();
        } catch (Exception e) {
            // Any exception, such as a null row or a null key list, becomes a null key.
            return null;
        }
    }

    /**
     * Returns the value of the first Map.Entry in the row whose key text equals the requested
     * name; items that are not entries are skipped.
     */
    private static Object extractKey(List<Object> data, String key) {
        try {
            for (Object item : data) {
                // An entry with a null key throws on toString, and the catch then returns null,
                // ending the scan even if a later entry would match.
                if (item instanceof Map.Entry<?, ?> entry && entry.getKey().toString().equals(key)) {
                    return entry.getValue();
                }
            }
            return null; // Key not found
        } catch (Exception e) {
            return null;
        }
    }
}
