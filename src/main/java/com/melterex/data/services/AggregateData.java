/*
 * Turns Jet batch stages of rows into output rows. Each row is a List of column values.
 * noaggregate only drops columns from each row. aggregate filters the rows, groups them by a key
 * built from selected columns, and folds each group into a single row. Both methods read shared
 * state from AivEtlObjects: allMeta, found by the pipeline's meta index, maps column names to
 * their positions, and finalRemoval lists column positions to drop. aggregate first turns the
 * configured aggregations and the metadata into parallel alias and field lists and a new group-by,
 * then chains filter, groupingKey, aggregate to list, and map.
 */
package com.melterex.data.services;

import com.melterex.data.utility.BreakException;
import com.melterex.data.utility.DataUtilities;
import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.data.dao.PipelineDetails;
import com.hazelcast.function.FunctionEx;
import com.hazelcast.function.PredicateEx;
import com.hazelcast.jet.aggregate.AggregateOperations;
import com.hazelcast.jet.pipeline.BatchStage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Holds only static stage builders. The lambdas they return capture method arguments such as
 * sourceConfig and the alias lists, so those captured values must be serializable for Jet to run
 * the stages.
 */
public class AggregateData implements Serializable{

    private static final long serialVersionUID = 1L;
    public static final String AGG_RECORDS = "aggRecords";
    
    /**
     * Emits exactly one row per input row, with the finalRemoval positions taken out. Nothing is
     * filtered or grouped.
     */
    public static BatchStage<List<Object>> noaggregate(
            DatasetDetails sourceConfig,
            PipelineDetails pipelineDetails,
            BatchStage<Object> list,
            List<MetaData> metadataIN) {
        try {
        // The intersection casts here and below make each lambda serializable, which Jet needs
        // before it can send the function to the members that run the stage.
        return  list.map((FunctionEx & Serializable) (Object entry) -> {
            try {
            // The incoming row itself is changed in place and returned, so it must be a mutable
            // list; otherwise the removal throws and the error surfaces as BreakException.
            List<Object> rs = (List<Object>) entry;
            Map<String, Object> metaData = (Map<String, Object>) AivEtlObjects.allMeta.get(pipelineDetails.getMetaIndex());
            // Removal positions are stored under the pipeline's final meta name followed by
            // _removal. When there is no entry, no column is dropped.
            List<Integer> tobeRemoved = AivEtlObjects.finalRemoval.get(
                    pipelineDetails.getFinalMeta() + "_removal");
            // Copying into a new list lets the sort below run without reordering the shared
            // finalRemoval entry.
            List<Integer>  allremoves = new ArrayList<>();
            if(tobeRemoved != null){
                allremoves.addAll(tobeRemoved);
            }
            // Sorting ascending is what makes the shift by f correct, because every earlier
            // removal sits at a smaller position. For example, positions [3, 1] on [a, b, c, d, e]
            // sort to [1, 3]: b is dropped, then position 3 - 1 = 2, which is d, leaving [a, c,
            // e].
            Collections.sort(allremoves);
            // Each removal shifts later indexes left by one
            AtomicInteger f = new AtomicInteger(0);
                    IntStream.range(0, allremoves.size()).forEach((int d) -> {
                        if (d == 0) {
                            // A position at or beyond the current row length is skipped rather
                            // than failing the row.
                            if (rs.size() > allremoves.get(d)) {
                            rs.remove(allremoves.get(d).intValue());
                            }
                        }else{
                            if (rs.size() > (allremoves.get(d)-f.get())) {
                               rs.remove(allremoves.get(d).intValue()-f.get());
                            }
                        }
                         f.getAndIncrement();
                    });
                    return rs ; 
            } catch (Exception e) {
                    // A failure on one row is rethrown as BreakException carrying the pipeline
                    // details.
                    throw new BreakException(pipelineDetails, e);
            }
        });
        } catch (Exception e) {
                    // This catch covers failures while the map stage is being built, not while
                    // rows are processed.
                    throw new BreakException(pipelineDetails, e);
        }
    }
    /**
     * Builds the filter, group and fold chain for sourceConfig's aggregations. traceid is only
     * passed on to FilterData. The group-by on sourceConfig is replaced with one derived from the
     * metadata, so the caller's group-by only has to be non-null.
     */
    public static BatchStage<List<Object>> aggregate(
            DatasetDetails sourceConfig,
            PipelineDetails pipelineDetails,
            BatchStage<Object> list,
            List<MetaData> metadataIN, String traceid) {
        try {
            // The exception thrown here is caught by the outermost catch and reaches the caller
            // wrapped in BreakException.
            if (sourceConfig.getGroupBy() == null) {
                    throw new IllegalArgumentException("GroupBy object is required to do Aggregation.");
            }
        try {
            Set<String> groups = new HashSet<String>();
        
            Set<String> groupBy = new HashSet<String>();
            
            Set<String> aggCols = new HashSet<String>();
            
            // mm maps transformed column names to their metadata. Its keys drive the group-by
            // sets, and an aggregated field missing from it has its raw column dropped from the
            // output.
            Map<String, MetaData> mm = DataUtilities.getTransformedMetaDataOperator(metadataIN);
        
            List<DatasetDetails.Aggregation> medianAgg  = new ArrayList<DatasetDetails.Aggregation>();
        
            // qr maps a table name to the columns queried from that table.
            Map<String, List<String>> qr = sourceConfig.getQueryColumn();
        
            Set<Entry<String, MetaData>> keyset = mm.entrySet();
            
           Set<Entry<String, List<String>>> qrKeyset = qr.entrySet();
            
           Map<String, MetaData> metData = new HashMap<>();
            
           // metData is a copy of mm, used below to look up an alias by its operator_field name.
           metData.putAll(metadataIN != null ? mm : null);
            
           // Each operator gets a pair of parallel lists: the alias at position k names the
           // storeAgg slot that holds the result for the field at position k.
           List<String> countAlias = new ArrayList<String>();
           List<String> countField = new ArrayList<String>();
            
           List<String> dcAlias = new ArrayList<String>();
           List<String> dcField = new ArrayList<String>();
            
           List<String> sumAlias = new ArrayList<String>();
           List<String> sumField = new ArrayList<String>();
            
           List<String> avgAlias = new ArrayList<String>();
           List<String> avgField = new ArrayList<String>();
            
           List<String> maxAlias = new ArrayList<String>();
           List<String> maxField = new ArrayList<String>();
        
           List<String> minAlias = new ArrayList<String>();
           List<String> minField = new ArrayList<String>();
            
          List<DatasetDetails.Aggregation> aggregations = sourceConfig.getAggregation();
            
          int pi = -1;
          // For each configured aggregation, every metadata key is sorted into the group-by set,
          // the aggregated-column set and the full key set.
          for(DatasetDetails.Aggregation aggData : aggregations) {
              for(Entry<String, MetaData> d : keyset) {
                  // A key joins groupBy unless it is the aggregated field or its operator_field
                  // name. For sum on price, price and sum_price stay out while region is added.
                  // The set is shared by all aggregations, so with sum on price and count on qty,
                  // the count pass adds price and the sum pass adds qty.
                  if(!d.getKey().equals(aggData.getField()) && 
                          !d.getKey().equals(aggData.getOperator().toLowerCase() + "_" + aggData.getField())) {
                      groupBy.add(d.getKey());
                  }
                  // fieldQueried is true when the aggregated field appears among qr's columns for
                  // the aggregation's own table.
                  boolean fieldQueried = qrKeyset.stream().anyMatch(j -> j.getValue().stream().anyMatch(k -> {
                                                                                    return ((k.equals(aggData.getField())) && 
                                                                                            j.getKey().equals(aggData.getTableName()));
                                                                                }));
                  if(fieldQueried) {
                      if(d.getKey().equals(aggData.getOperator().toLowerCase() + "_" + aggData.getField())) {
                          // Splitting sum_price on sum_ gives an empty first part and price, so
                          // the field name is taken from position 1.
                          aggCols.add(d.getKey().split(aggData.getOperator().toLowerCase() + "_")[1]);
                      }else {
                          groupBy.add(d.getKey());
                      }
                  }
                  // groups ends up holding every metadata key, whichever branch was taken.
                  groups.add(d.getKey());
                  if(!groups.contains(aggData.getField()) && (d.equals(aggData.getOperator().toLowerCase() + "_" + aggData.getField())))
                      groups.add(aggData.getField());
              } 
          
              String opt = aggData.getOperator().toLowerCase();
              // The operator is lowercased before the switch, so the mixed-case and uppercase
              // labels here never match. Only the lowercase spellings reach a branch. Any
              // unlisted operator is silently ignored.
              switch(opt) {
                  case "average" :
                  case "avg" :
                      // The alias is opt + "_" + the metadata key for opt_field, or opt + "_" +
                      // the default name when that entry or its key is missing.
                      avgAlias.add(opt + "_" + (metData != null && metData.get(opt + "_" + aggData.getField()) != null ? 
                                              metData.get(opt + "_" + aggData.getField()).getKey() : 
                                                    (metData.get(opt + "_" + aggData.getField()) != null && metData.get(opt + "_" + aggData.getField()).getKey() != null ? 
                                                            metData.get(opt + "_" + aggData.getField()).getKey() :
                                                    (metData.get(opt + "_" + aggData.getField()) != null && 
                                                     metData.get(opt + "_" + aggData.getField()).getKey() != null ? 
                                                     metData.get(opt + "_" + aggData.getField()).getKey() : "avg"))));
                      // The raw field name goes into the field list, while the alias above is what
                      // storeAgg and the output order use.
                      avgField.add( aggData.getField());
                      break;
                  case "maximum" :
                  case "max" :
                      maxAlias.add(opt + "_" + (metData != null && metData.get(opt + "_" + aggData.getField()) != null ? 
                              metData.get(opt + "_" + aggData.getField()).getKey() : 
                                    (metData.get(opt + "_" + aggData.getField()) != null && metData.get(opt + "_" + aggData.getField()).getKey() != null ? 
                                            metData.get(opt + "_" + aggData.getField()).getKey() :
                                    (metData.get(opt + "_" + aggData.getField()) != null && 
                                     metData.get(opt + "_" + aggData.getField()).getKey() != null ? 
                                     metData.get(opt + "_" + aggData.getField()).getKey() : "max"))));
                    maxField.add( aggData.getField());
                      break;
                  case "minimum" :
                  case "min" :
                      minAlias.add(opt + "_" + (metData != null && metData.get(opt + "_" + aggData.getField()) != null ? 
                              metData.get(opt + "_" + aggData.getField()).getKey() : 
                                    (metData.get(opt + "_" + aggData.getField()) != null && metData.get(opt + "_" + aggData.getField()).getKey() != null ? 
                                            metData.get(opt + "_" + aggData.getField()).getKey() :
                                    (metData.get(opt + "_" + aggData.getField()) != null && 
                                     metData.get(opt + "_" + aggData.getField()).getKey() != null ? 
                                     metData.get(opt + "_" + aggData.getField()).getKey() : "min"))));
                    minField.add( aggData.getField());
                      break;
                   case "Count" :
                   case "COUNT" :
                   case "count" :
                     // Here a non-null key is checked before it is used.
                     countAlias.add(opt + "_" + (metData != null && 
                                                 metData.get(opt + "_" + aggData.getField()) != null &&
                                                         metData.get(opt + "_" + aggData.getField()).getKey() != null   ? 
                                                         metData.get(opt + "_" + aggData.getField()).getKey() : 
                                              (metData.get(opt + "_" + aggData.getField()) != null && metData.get(opt + "_" + aggData.getField()).getKey() != null ? 
                                                              metData.get(opt + "_" + aggData.getField()).getKey() : "count")));
                      countField.add( aggData.getField());
                      break;
                   case "distinct count" :
                   case "distinctcount" :
                      dcAlias.add(opt + "_" + (metData != null && metData.get(opt + "_" + aggData.getField()) != null ? 
                                               metData.get(opt + "_" + aggData.getField()).getKey() : 
                                                     (metData.get(opt + "_" + aggData.getField()) != null && metData.get(opt + "_" + aggData.getField()).getKey() != null ? 
                                                      metData.get(opt + "_" + aggData.getField()).getKey() : "Distinct Count")));
                     dcField.add( aggData.getField());
                      break;
                   case "Sum" :
                   case "SUM" :
                   case "sum" :
                     sumAlias.add(opt + "_" + (metData != null && metData.get(opt + "_" + aggData.getField()) != null ? 
                                               metData.get(opt + "_" + aggData.getField()).getKey() : 
                                                     (metData.get(opt + "_" + aggData.getField()) != null && metData.get(opt + "_" + aggData.getField()).getKey() != null ? 
                                                      metData.get(opt + "_" + aggData.getField()).getKey() : 
                                         (metData.get(opt + "_" + aggData.getField()) != null && 
                                                      metData.get(opt + "_" + aggData.getField()).getKey() != null ? 
                                                              metData.get(opt + "_" + aggData.getField()).getKey() : "sum"))));
                    sumField.add( aggData.getField());
                      break;
                   // Median aggregations are collected here but get no branch in the fold below,
                   // so they add nothing to output rows.
                   case "median" :  
                       medianAgg.add(aggData);
                       break;
              }
          }
          
          // The derived group-by replaces the one on sourceConfig. fields holds every metadata key
          // and fields1 holds the keys to group on; the grouping key below reads fields1.
          DatasetDetails.GroupBy gp = new DatasetDetails.GroupBy();
         
          gp.setFields(groups);
         
          gp.setFields1(groupBy);
         
          sourceConfig.setGroupBy(gp);
          
          Set<String> fields1 = sourceConfig.getGroupBy().getFields1();
          
          // The per-operator counts are fixed before the lambdas are built, so every group loops
          // over the same aggregations.
          int cAggCount = countField != null ? countField.size() : 0;
          
          int dcAggCount = dcField != null ? dcField.size() : 0;
          
          int sumAggCount = sumField != null ? sumField.size() : 0;
          
          int avgAggCount = avgField != null ? avgField.size() : 0;
          
          int maxAggCount = maxField != null ? maxField.size() : 0;
          
          int minAggCount = minField != null ? minField.size() : 0;
          
          int medianAggCount = medianAgg != null ? medianAgg.size() : 0;
          
          Set<String> filters = sourceConfig.getGroupBy().getFields();
                
          // Copies of the criteria and parameter values are taken here and captured by the filter
          // lambda.
          List<DatasetDetails.Criteria> headers = new ArrayList<>();
                
          Map<String, Object> para = new HashMap<>();
          headers.addAll(sourceConfig.getCriteria());
          if(sourceConfig.getParamValues() != null){
          para.putAll(sourceConfig.getParamValues());
          }
          
                // doFilter is worked out once, so when there are no criteria every row passes
                // without calling FilterData.
                boolean doFilter = (sourceConfig.getCriteria() != null && sourceConfig.getCriteria().size() > 0);
                // A row reaches grouping only when FilterData.filterItems returns true for it.
                return list.filter((PredicateEx & Serializable) (Object k) -> {
                    return ( doFilter ? FilterData.filterItems(headers, sourceConfig, pipelineDetails, 
                            (List<Object> ) k, para, sourceConfig.getDeptCode(),sourceConfig.getDeptCode(),traceid) : true);
                }).groupingKey((FunctionEx & Serializable) (Object data) -> {
                    try {
                            // The metadata map is fetched again for each row, from the same shared
                            // allMeta entry the fold reads.
                            Map<String, Object> metaData = (Map<String, Object>) AivEtlObjects.allMeta.get(pipelineDetails.getMetaIndex());
                          // Row positions of the group-by columns; -1 when a column is unknown
                          List<Integer> indexes = fields1.stream().map(dataValue -> {
                              try {
                                  // updatedIndex is preferred over index, so a column moved by an
                                  // earlier step is read at its new position. An unknown column
                                  // gives -1.
                                  int i = !metaData.containsKey(dataValue.toString()) ? -1 : 
                                      ((Map<String, Object>) metaData.get(dataValue.toString())).containsKey("updatedIndex") ?
                                                             (int) ((Map<String, Object>) metaData.get(dataValue.toString())).get("updatedIndex") 
                                : (int) ((Map<String, Object>) metaData.get(dataValue.toString())).get("index");
                              if (i == -1 || !metaData.containsKey(dataValue.toString())) {
                                         return -1;
                                }else {
                                    return i;
                                }
                            } catch (Exception e) {
                                throw new BreakException(pipelineDetails, e);
                            }}).collect(Collectors.toList());
                            List<Object> value = new ArrayList<>();
                            Map<String, Object> finalData = new HashMap<>();
                            List<Object> val = (List<Object>) data;
                            // Values are joined with commas in fields1's iteration order. A -1
                            // position, a row too short for the position, or a null value each
                            // become the text null. For example, positions [2, -1] on row [x, y,
                            // NY] give NY,null, so a null value and a missing column fall into the
                            // same group.
                            String key = indexes.stream().map(ind -> {int p = (int) ind;
                                if (p == -1 || val.size() <= p) 
                                    return "" + "null";
                                    if(val.get(p) == null) {
                                    return "" + "null";
                                }else {
                                    return val.get(p).toString();
                                }
                             }).collect(Collectors.joining(","));
                    return key;
                } catch (Exception e) {
                        throw new BreakException(pipelineDetails, e);
                    }
                }).aggregate(AggregateOperations.toList()) 
             .map((FunctionEx & Serializable) (Object group) -> {
                 // After aggregate(toList()), each item is an entry mapping a group key to every
                 // row that has that key.
                 Entry<String, List<Object>> entry = (Entry<String, List<Object>>) group;
                 try {
                        Map<String, Object> metaData = (Map<String, Object>) AivEtlObjects.allMeta.get(pipelineDetails.getMetaIndex());
                      // The same finalRemoval entry used by noaggregate is applied to each grouped
                      // row.
                      List<Integer> tobeRemoved = AivEtlObjects.finalRemoval.get(
                                                                pipelineDetails.getFinalMeta() + "_removal");
                      // All state below is created inside the map function, so nothing carries
                      // over from one group to the next.
                      List<Object> resultRow = new ArrayList<>();
                      List<Object> rs = new ArrayList<>();
                      List<Object> allVals = entry.getValue();
                    // storeAgg keys are lowercase aliases and its values are running results.
                    // removeAgg holds raw aggregated column positions, and its set form lists each
                    // position once however many rows add it. seqOpp records every alias the fold
                    // touched. ds maps a field to its distinct values.
                    Map<String, Double> storeAgg = new HashMap<>();
                     Set<Integer>  removeAgg = new LinkedHashSet<>();
                     Set<String>  seqOpp = new LinkedHashSet<>();
                     Map<String,Set<String>> ds = new HashMap<>();
                     // Rows are visited in list order. Each operator block updates storeAgg, and
                     // some finish their result only at the last index.
                     IntStream.range(0, allVals.size()).forEach((int s) -> {
                          List<Object> val = (List<Object>)  allVals.get(s);
                        // The first row of the group provides the non-aggregated columns
                        if (s == 0) {
                            rs.addAll(val);
                        }
                        // Sum starts from the first non-blank value and adds each later one, so 2,
                        // blank, 5 gives 7.0. A value that does not parse as a double fails the
                        // group with BreakException.
                        if (sumAggCount > 0) {
                            IntStream.range(0, sumAggCount).forEach((int k) -> {
                                seqOpp.add(sumAlias.get(k));
                                    if (storeAgg.containsKey(sumAlias.get(k).toLowerCase()) && rs.size() >0) {
                                        String o = Objects.toString(val.get((int)((Map<String, Object>) metaData.get(sumField.get(k))).get("updatedIndex")), null);
                                        if (o != null && !o.isBlank()) {
                                            storeAgg.put(sumAlias.get(k).toLowerCase(), 
                                                    Double.parseDouble(o) + storeAgg.get(sumAlias.get(k).toLowerCase()));
                                            }
                                        }else {
                                        // When the field has no entry in mm, its raw column
                                        // position is queued for removal so the output keeps only
                                        // the aggregate.
                                        if(!mm.containsKey(sumField.get(k))) {
                                            removeAgg.add((int)((Map<String, Object>) metaData.get(sumField.get(k))).get("updatedIndex"));
                                        }
                                        String o = Objects.toString(val.get((int)((Map<String, Object>) metaData.get(sumField.get(k))).get("updatedIndex")), null);
                                        if (o != null && !o.isBlank()) {
                                            storeAgg.put(sumAlias.get(k).toLowerCase(), Double.parseDouble(o));
                                        }
                                        }
                                });
                        }
                        // Count adds 1.0 for every row, blank or not, so a group of three rows
                        // gives 3.0.
                        if (cAggCount > 0) {
                            IntStream.range(0, cAggCount).forEach((int k) -> {
                                seqOpp.add(countAlias.get(k));
                                    if (storeAgg.containsKey(countAlias.get(k).toLowerCase()) && rs.size() >0) {
                                            storeAgg.put(countAlias.get(k).toLowerCase(), 1.0 + storeAgg.get(countAlias.get(k).toLowerCase()));
                                        }else {
                                            if(!mm.containsKey(countField.get(k))) {
                                                removeAgg.add((int)((Map<String, Object>) metaData.get(countField.get(k))).get("updatedIndex"));
                                            }
                                            storeAgg.put(countAlias.get(k).toLowerCase(),1.0);
                                        }
                                });
                        }
                        // The sets are keyed by field name, so two distinct counts on the same
                        // field share one set.
                        if (dcAggCount > 0) {
                            IntStream.range(0, dcAggCount).forEach((int k) -> {
                                seqOpp.add(dcAlias.get(k));
                                // Each row's value joins the field's set, which lives for the
                                // whole group.
                                if (metaData.containsKey(dcField.get(k)) && ds.containsKey(dcField.get(k))) {
                                    String o = Objects.toString(val.get((int)((Map<String, Object>) metaData.get(dcField.get(k))).get("updatedIndex")), null);
                                    if (o != null && !o.isBlank()) {
                                        ds.get(dcField.get(k)).add(o);
                                    }
                                }else {
                                    if(!mm.containsKey(dcField.get(k))) {
                                        removeAgg.add((int)((Map<String, Object>) metaData.get(dcField.get(k))).get("updatedIndex"));
                                    }
                                    ds.put(dcField.get(k), new HashSet<>());
                                    String o = Objects.toString(val.get((int)((Map<String, Object>) metaData.get(dcField.get(k))).get("updatedIndex")), null);
                                    if (o != null && !o.isBlank()) {
                                        ds.get(dcField.get(k)).add(o);
                                    }
                                }
                                    // At the last row the set size becomes the result, so the
                                    // values a, a, b give 2.0.
                                    if (s == allVals.size()-1) {
                                        storeAgg.put(dcAlias.get(k).toLowerCase(), Double.valueOf(ds.get(dcField.get(k)).size()));
                                    }
                                });
                        }
                        if (avgAggCount > 0) {
                            IntStream.range(0, avgAggCount).forEach((int k) -> {
                                seqOpp.add(avgAlias.get(k));
                                // Until the last row this slot holds a running sum; it becomes an
                                // average only when the division below runs.
                                if (storeAgg.containsKey(avgAlias.get(k).toLowerCase()) && rs.size() >0) {
                                    String o = Objects.toString(val.get((int)((Map<String, Object>) metaData.get(avgField.get(k))).get("updatedIndex")), null);
                                    if (o != null && !o.isBlank()) {
                                        storeAgg.put(avgAlias.get(k).toLowerCase(), 
                                            Double.parseDouble(o) + storeAgg.get(avgAlias.get(k).toLowerCase()));
                                        }
                                }else {
                                    if(!mm.containsKey(avgField.get(k))) {
                                        removeAgg.add((int)((Map<String, Object>) metaData.get(avgField.get(k))).get("updatedIndex"));
                                    }
                                    String o = Objects.toString(val.get((int)((Map<String, Object>) metaData.get(avgField.get(k))).get("updatedIndex")), null);
                                    if (o != null && !o.isBlank()) {
                                        storeAgg.put(avgAlias.get(k).toLowerCase(), Double.parseDouble(o));
                                    }
                                }
                                // The average divides by the number of rows in the group, blanks
                                // included. For example, the values 4, blank and 8 give 12/3 = 4.
                                // A group whose values are all blank has no average.
                                if (s == allVals.size()-1 && storeAgg.containsKey(avgAlias.get(k).toLowerCase())) {
                                    storeAgg.put(avgAlias.get(k).toLowerCase(),storeAgg.get(avgAlias.get(k).toLowerCase())/allVals.size());
                                }
                                    
                                });
                        }
                        if (maxAggCount > 0) {
                            IntStream.range(0, maxAggCount).forEach((int k) -> {
                                seqOpp.add(maxAlias.get(k));
                                // Max and min compare the running result with the current row.
                                // A blank row leaves the result as it is.
                                if (storeAgg.containsKey(maxAlias.get(k).toLowerCase()) && rs.size() >0) {
                                    double runningMax = storeAgg.get(maxAlias.get(k).toLowerCase());
                                    double rowValue = runningMax;
                                    String o = Objects.toString(val.get((int)((Map<String, Object>) metaData.get(maxField.get(k))).get("updatedIndex")), null);
                                    if (o != null && !o.isBlank()) {
                                         rowValue = Double.parseDouble(o);
                                        }
                                    storeAgg.put(maxAlias.get(k).toLowerCase(),runningMax > rowValue ? runningMax : rowValue );
                                }else {
                                    if(!mm.containsKey(maxField.get(k))) {
                                        removeAgg.add((int)((Map<String, Object>) metaData.get(maxField.get(k))).get("updatedIndex"));
                                    }
                                    // When there is no earlier result, the first non-blank value
                                    // seeds the running maximum.
                                    String o = Objects.toString(val.get((int)((Map<String, Object>) metaData.get(maxField.get(k))).get("updatedIndex")), null);
                                    if (o != null && !o.isBlank()) {
                                        storeAgg.put(maxAlias.get(k).toLowerCase(), Double.parseDouble(o));
                                    }
                                }
                                });
                        }
                        // Min mirrors max but keeps the smaller value, so 7, blank, 3 gives 3.0.
                        if (minAggCount > 0) {
                            IntStream.range(0, minAggCount).forEach((int k) -> {
                                seqOpp.add(minAlias.get(k));
                                if (storeAgg.containsKey(minAlias.get(k).toLowerCase()) && rs.size() >0) {
                                    double runningMin = storeAgg.get(minAlias.get(k).toLowerCase());
                                    double rowValue = runningMin;
                                    String o = Objects.toString(val.get((int)((Map<String, Object>) metaData.get(minField.get(k))).get("updatedIndex")), null);
                                    if (o != null && !o.isBlank()) {
                                         rowValue = Double.parseDouble(o);
                                    }
                                    storeAgg.put(minAlias.get(k).toLowerCase(), runningMin < rowValue ? runningMin : rowValue);
                                }else {
                                    if(!mm.containsKey(minField.get(k))) {
                                        removeAgg.add((int)((Map<String, Object>) metaData.get(minField.get(k))).get("updatedIndex"));
                                    }
                                    String o = Objects.toString(val.get((int)((Map<String, Object>) metaData.get(minField.get(k))).get("updatedIndex")), null);
                                    if (o != null && !o.isBlank()) {
                                        storeAgg.put(minAlias.get(k).toLowerCase(), Double.parseDouble(o));
                                    }
                                }
                                });
                        }
                        
                       
                    });
                    
                        // Drop removed columns and raw aggregated source columns by index
                        List<Integer>  allremoves = new ArrayList<>();
                        // The positions to drop are the pipeline's final removals plus the raw
                        // columns of aggregated fields that have no entry in mm.
                        if(tobeRemoved != null){
                            allremoves.addAll(tobeRemoved);
                        }
                        allremoves.addAll(removeAgg);
                        // The sorted, shifted removal here works the same way as in noaggregate
                        // and is applied to the copy of the group's first row.
                        Collections.sort(allremoves);
                        AtomicInteger f = new AtomicInteger(0);
                                IntStream.range(0, allremoves.size()).forEach((int d) -> {
                                    if (d == 0) {
                                        if (rs.size() > allremoves.get(d)) {
                                        rs.remove(allremoves.get(d).intValue());
                                        }
                                    }else{
                                        if (rs.size() > (allremoves.get(d)-f.get())) {
                                           rs.remove(allremoves.get(d).intValue()-f.get());
                                        }
                                    }
                                     f.getAndIncrement();
                                });
                        
                          // Append aggregate results in the configured order
                          for(DatasetDetails.Aggregation aggData : aggregations) { 
                              // The lookup name is the configured operator plus the field. A value
                              // is appended only when a recorded alias equals it ignoring case,
                              // and storeAgg is read with its lowercase form. An alias that
                              // matches but never saw a non-blank value appends null.
                              String opp = aggData.getOperator() + "_" + aggData.getField(); 
                              if(seqOpp.stream().anyMatch(agg -> agg.equalsIgnoreCase(opp))) {
                                  rs.add(storeAgg.get(opp.toLowerCase()));
                              }
                          
                          }
                      storeAgg.clear();
                      // The output row is the first row of the group minus the dropped columns,
                      // followed by the aggregate values in configuration order.
                      resultRow.addAll(rs);
                      return resultRow;
                } catch (Exception e) {
                        throw new BreakException(pipelineDetails, e);
                }
            });
       } catch (Exception e1) {
                   // Failures while deriving the aliases, the group-by or the stage chain are
                   // rethrown here as BreakException.
                   throw new BreakException(pipelineDetails, e1);
       }
       
        } catch (Exception e) {
                throw new BreakException(pipelineDetails, e);
        }
}
}
