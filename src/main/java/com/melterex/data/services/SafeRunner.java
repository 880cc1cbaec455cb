/*
 * Runs a dataset request end to end on a shared thread pool and builds a response map holding
 * data, format and, on failure, an error message. runProcess sizes the pool, gives the run fresh
 * metadata ids and registers aggregation metadata in the shared finalMeta map. It then either
 * answers straight from a DuckDB query (fetch type "pds") or submits one SafeDataRunner per source
 * and waits for them in submission order. Depending on the output flags, aggregations and joins,
 * the collected rows are returned as they are, returned with metadata in front, or fed into a
 * DuckDB query. A finally block drops the run's shared metadata entries, and null is returned when
 * an exception escapes or no branch answers.
 */
package com.melterex.data.services;

import com.melterex.data.jobservices.PipelineQueryService;
import com.melterex.data.utility.DataUtilities;
import com.melterex.data.utility.UnifiedCommonUtils;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.GlobalVar;
import com.aivhub.data.dao.MetaData;
import com.aivhub.data.dao.PipelineDetails;
import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.duckdb.DuckDBConnection;

public class SafeRunner {
    public String uid = null;
    /**
     * Both flags are set from inside the per-source lambda, where locals cannot be reassigned.
     * They are never reset, so on a reused instance a true from an earlier run carries into later
     * runs.
     */
    public  boolean isAdvanceScript = false;
    public  boolean isOriginalJson=false;
   
    public  Map<String, Object> runProcess(DatasetDetails datasetDetails,
                                    String deptCode,
                                    String traceid, double memoryThreshold, int checkFrequency, int poolsize) {
        
        ObjectMapper objectMapper = new ObjectMapper();
        PipelineDetails pipelineDetails=new PipelineDetails();
        try {
            // The pool lives in a global shared by every caller. It is created once, with poolsize
            // threads, a ten-second keep-alive and an unbounded queue, so extra submissions wait
            // in the queue. A poolsize of zero or less makes the constructor throw; that ends in
            // the outer catch and returns null.
            if (GlobalVar.pool == null)
                GlobalVar.pool = new ThreadPoolExecutor(poolsize, poolsize, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            // Core threads are allowed to time out, so idle threads end after the keep-alive
            // instead of staying alive.
            GlobalVar.pool.allowCoreThreadTimeOut(true);
            // Order matters here. When growing, the maximum is raised first, because a core size
            // above the current maximum is rejected; when shrinking, the core is lowered before
            // the maximum. For example, 4 to 8 gives max 8, core 8, max 8, and 8 to 4 gives core
            // 4, then max 4. The new size applies to every run sharing the pool.
            if (poolsize > GlobalVar.pool.getMaximumPoolSize()) GlobalVar.pool.setMaximumPoolSize(poolsize);
            GlobalVar.pool.setCorePoolSize(poolsize);
            GlobalVar.pool.setMaximumPoolSize(poolsize);
            GlobalVar.pool.setKeepAliveTime(10, TimeUnit.SECONDS);
            
            //create a new id and add to metadata index
            // Fresh ids keep this run's metadata entries in the shared maps apart from other runs.
            pipelineDetails.setMetaIndex(UUID.randomUUID().toString());
            pipelineDetails.setFinalMeta(UUID.randomUUID().toString());
            // finalresult gathers the response keys (data, format, metaData, error); result is the
            // one row list that the waits below append to.
            Map<String, Object> finalresult= new HashMap<String, Object>();
            List<Object> result = new ArrayList<>();
            // One futures list is reused by every wait and cleared after each.
            List<Future<List<Object>>> futures = new ArrayList<Future<List<Object>>>();
            if (datasetDetails.getAggregation() != null && datasetDetails.getAggregation().size() > 0) {
                int pi = -1;List<MetaData> metaDataList = datasetDetails.getMetaData();
                datasetDetails.setMetaData(metaDataList);
                // Each aggregation found in the metadata gets a negative index, starting at -1 and
                // stepping down only on a match. For example, sum(amount) and count(id), both
                // found, become -1 and -2; an aggregation that is not found uses no index.
                for (DatasetDetails.Aggregation aggData : datasetDetails.getAggregation()) {
                    Map<String,MetaData> metaByKey = DataUtilities.getTransformedMetaDataOperator(datasetDetails.getMetaData());
                    // The lookup key is the lowercased operator, an underscore and the field, such
                    // as "sum_amount".
                    if(metaByKey.containsKey(aggData.getOperator().toLowerCase() + "_" +  aggData.getField().toString())){
                        MetaData aggMeta = metaByKey.get(aggData.getOperator().toLowerCase() + "_" +  aggData.getField());
                        aggMeta.setUpdatedIndex(pi);
                        // The run's inner map, keyed by index, is created on the first match.
                        if(!AivEtlObjects.finalMeta.containsKey(pipelineDetails.getFinalMeta())){
                            AivEtlObjects.finalMeta.put(pipelineDetails.getFinalMeta(), new HashMap<Integer,MetaData>());
                        }
                        AivEtlObjects.finalMeta.get(pipelineDetails.getFinalMeta()).put(pi,aggMeta);
                        pi--;
                    } 
                }
            }

                // Fetch type "pds", in any case, skips the per-source tasks and answers from a
                // DuckDB query built from the joins, aggregations, metadata and output location.
                if (datasetDetails.getFetchType() != null
                                && datasetDetails.getFetchType().equalsIgnoreCase("pds")) {

                        try {
                        // Any removal marker under this run's id is cleared before the query is
                        // built.
                        if(AivEtlObjects.finalRemoval.containsKey(pipelineDetails.getFinalMeta()+"_removal")){
                            AivEtlObjects.finalRemoval.remove(pipelineDetails.getFinalMeta()+"_removal");
                        }
                        String query = new DuckDBQueryUtil().buildDynamicSQL(datasetDetails.getJoins(), datasetDetails.getAggregation(),
                                datasetDetails.getMetaData(),datasetDetails.getOpPathName(),datasetDetails.getOutputPath()); 
                                // The URL has no path, so DuckDB opens an in-memory database. The
                                // wait on the future happens inside this block, so
                                // try-with-resources closes the connection only after the query
                                // task has ended.
                                try (DuckDBConnection conn= (DuckDBConnection) DriverManager.getConnection("jdbc:duckdb:")){ 
                                    finalresult.put("format","sjson");
                                    Map<String, Object> allGrp = new HashMap<>();
                                     if(Paths.get(datasetDetails.getDsrc()).toFile().exists()){
                                        allGrp.putAll( new ObjectMapper().readValue(Files.readAllBytes(Paths.get(datasetDetails.getDsrc())), new TypeReference<Map<String, Object>>(){}));
                                    }
                                    PipelineQueryService sdr = new PipelineQueryService(datasetDetails,
                                    deptCode, traceid,conn,datasetDetails.getRecordLimit(),query);
                                    futures.add(GlobalVar.pool.submit(sdr));
                                        // f.get blocks until the query task ends. A failed or
                                        // cancelled task is logged and recorded as an error
                                        // message, but data is still set, possibly to an empty
                                        // list.
                                        for (Future<List<Object>> f : futures) {
                                                    try {
                                                        result.addAll(f.get());
                                                    } catch (CancellationException ce) {
                                                        AuditLoggerUtil.log(6, 2, SafeRunner.class, ce.getMessage(), traceid, deptCode, ce);
                                                        finalresult.put("error", "Not able to fetch data please check logs.");
                                                    } catch (Exception e) {
                                                        AuditLoggerUtil.log(6, 2, SafeRunner.class, e.getMessage(), traceid, deptCode, e);
                                                        finalresult.put("error", "Not able to fetch data please check logs.");
                                                    }
                                                }
                                                futures.clear();
                                                finalresult.put("data", result);
                                    
                               }
                               // Temporary parquet files are cleaned up whether this branch
                               // succeeds or fails.
                               new UnifiedCommonUtils().cleanupTempParquet(datasetDetails, deptCode, traceid);
                        return finalresult;    
                    }
                    catch (Exception e) {
                        new UnifiedCommonUtils().cleanupTempParquet(datasetDetails, deptCode, traceid);
                        AuditLoggerUtil.log(6, 2, SafeRunner.class, e.getMessage(), traceid, deptCode, e);
                        return null;
                    }             
                } else if (datasetDetails.getSources() != null && datasetDetails.getSources().size() > 0) {  
                            List<DatasetDetails.Source> src = datasetDetails.getSources();
                            Map<String, Object> allGrp = new HashMap<>();
                            // The JSON object at the dsrc path, if that file exists, becomes
                            // allGrp, which every SafeDataRunner uses to look up its source class.
                            // A null path throws and ends in the outer catch.
                            if(Paths.get(datasetDetails.getDsrc()).toFile().exists()){
                                allGrp.putAll( new ObjectMapper().readValue(Files.readAllBytes(Paths.get(datasetDetails.getDsrc())), new TypeReference<Map<String, Object>>(){}));
                            }
                            // A one-element array serves as a counter the lambda can change. Each
                            // source gets its list position 0, 1, 2 and so on, because forEach on
                            // this sequential stream runs in list order.
                            int[] srcidx = {0};
                            src.stream().forEach(z -> {
                            try {
                                    // The advance-script flag is taken only when the dataset has
                                    // exactly one source.
                                    if (src.size() == 1) {
                                        if (z.getisAdvanceScript()) {
                                            isAdvanceScript = z.getisAdvanceScript();
                                            UUID.randomUUID();
                                        }
                                    }
                                    if (z.isOriginalJson()) {
                                        isOriginalJson = z.isOriginalJson();
                                    }
                                    // Output format becomes "sjson" for the pipeline fetch type;
                                    // otherwise it becomes "sjson" only when a format was already
                                    // set, and a null format stays null.
                                    if ("pipeline".equalsIgnoreCase(datasetDetails.getFetchType())) {
                                        datasetDetails.setOutput_format("sjson");

                                    } else {
                                        if (datasetDetails.getOutput_format() != null) {
                                            if (!"existingJson".equalsIgnoreCase(z.getSourceType())) {
                                                datasetDetails.setOutput_format("sjson");
                                            } else {
                                                datasetDetails.setOutput_format("sjson");

                                            }
                                        }
                                    }

                                    // All runners share the same dataset, pipeline details and
                                    // allGrp; only the source and the index differ.
                                    SafeDataRunner sdr = new SafeDataRunner(datasetDetails, z,pipelineDetails, allGrp, srcidx[0], deptCode, traceid,memoryThreshold,checkFrequency);
                                    futures.add(GlobalVar.pool.submit(sdr));

                                    if (src.size() == 1) {
                                        if (z.getisAdvanceScript()) {
                                            Map<String, Object> body = new HashMap<>();
                                            body.put("file_name", z.getFilename());
                                            body.put("script", z.getAdvanceScriptInfo());
                                            body.put("file_format", "sjson");
                                            body.put("language", z.getSelectedLang());
                                            String uid = UUID.randomUUID().toString();
                                        }
                                    }
                                    if (datasetDetails.getJoins() != null && datasetDetails.getJoins().size() == 0) {
                                    }

                                } catch (Exception e1) {
                                    // A failure while setting up one source is logged and the loop
                                    // goes on; the counter still advances, so later sources keep
                                    // their positions.
                                    AuditLoggerUtil.log(6, 2, SafeRunner.class, e1.getMessage(), traceid, deptCode, e1);
                                }
                                srcidx[0]++;

                        });
                            
                            // Futures are read in submission order, so result holds each source's
                            // rows in source order. A task that returned null makes addAll throw;
                            // the generic catch logs it, and that source adds nothing.
                            for (Future<List<Object>> f : futures) {
                                try {
                                    result.addAll(f.get());
                                } catch (CancellationException ce) {
                                    AuditLoggerUtil.log(6, 2, SafeRunner.class, ce.getMessage(), traceid, deptCode, ce);
                                } catch (Exception e) {
                                    AuditLoggerUtil.log(6, 2, SafeRunner.class, e.getMessage(), traceid, deptCode, e);
                                }
                            }
                            futures.clear();
                            
                            // CDS, parquet and front requests return whatever the tasks produced,
                            // with no metadata in front and no format key.
                            if (datasetDetails.isMakeCDS() || datasetDetails.isMakeParquet()  ||datasetDetails.isIsfront()) {
                                try
                                {
                                    finalresult.put("data", result);
                                    return finalresult;

                                }
                                catch(Exception ex)
                                {
                                    return null;
                                }
                                
                            
                            }
                            else if((datasetDetails.getAggregation() == null || datasetDetails.getAggregation().size() == 0)
                                    // a pipeline join runs below, with or without aggregation
                                    && !("pipeline".equalsIgnoreCase(datasetDetails.getFetchType()) && datasetDetails.getJoins() != null && datasetDetails.getJoins().size() > 0))
                                {
                                    // This branch serves requests with no aggregation that are not
                                    // pipeline joins; only the first element of result is checked
                                    // for failure.
                                    Object firstResult = result != null && result.size() > 0 ? result.get(0): null;
                                    // No element means no task gave rows; the error is set, and
                                    // the fallback below adds the empty list as data.
                                    if(firstResult == null)  {
                                        finalresult.put("error", "Not able to fetch data please check logs."); 
                                    }
                                    else if(firstResult != null && firstResult instanceof Map && ((Map)firstResult).containsKey("error")){
                                            // A map carrying an "error" key as the first element
                                            // turns the response into an empty data list plus that
                                            // error.
                                            finalresult.put("data", new ArrayList<>()); finalresult.put("error", ((Map)firstResult).get("error"));
                                    }
                                    else if (isOriginalJson) {
                                        // Original-JSON requests return only the first task's
                                        // result, tagged nestedjson.
                                        finalresult.put("format", "nestedjson");
                                        finalresult.put("data", result.get(0));
                                    } else if (datasetDetails.isMetaFlag()) {
                                        if (datasetDetails.getSources().get(0).getSourceType().equalsIgnoreCase("jdbc")) {
                                            finalresult.put("metaData", result.get(0));
                                        } else {
                                            finalresult.put("metaData", result.get(0));
                                        }
                                    } else if(AivEtlObjects.finalMeta.get(pipelineDetails.getFinalMeta())!=null && AivEtlObjects.finalMeta.get(pipelineDetails.getFinalMeta()).size()!=0) {
                                                List<Map<String,Object>> sortedList = new ArrayList<>();
                                                List<Map.Entry<Integer,MetaData>> sortedEntries = new ArrayList<>(AivEtlObjects.finalMeta.get(pipelineDetails.getFinalMeta()).entrySet()); 
                                                // Non-negative indexes come first, in ascending
                                                // order, then negative ones from -1 downward, so
                                                // aggregation entries follow in the order they were
                                                // registered. For example, keys 2, -1, 0, -2 sort to
                                                // 0, 2, -1, -2.
                                                sortedEntries.sort((e1, e2) -> {
                                                    if (e1.getKey() < 0 && e2.getKey() >= 0) return 1;
                                                    if (e1.getKey() >= 0 && e2.getKey() < 0) return -1;
                                                    if (e1.getKey() < 0 && e2.getKey() < 0) return Integer.compare(e1.getKey(), e2.getKey())>0?-1:1;
                                                    return Integer.compare(e1.getKey(), e2.getKey());
                                                });
                                                // Null properties are left out of the converted
                                                // maps; the mapper belongs to this call, so the
                                                // setting reaches no other run.
                                                objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                                                for ( Map.Entry<Integer,MetaData> entry : sortedEntries) {                                                    
                                                    sortedList.add(objectMapper.convertValue(entry.getValue(), new TypeReference<Map<String, Object>>(){}));
                                                }
                                                if(sortedList.size()>0){
                                                    // The metadata list goes in front, so data[0] is the
                                                    // metadata and the rows follow it.
                                                    result.add(0,sortedList);
                                                }
                                            
                                    }
                                     else if (datasetDetails.getMetaData().size() > 0) {
                                            // With no registered aggregation metadata, the
                                            // dataset's own metadata list is put in front instead,
                                            // but only when it is non-empty.
                                            result.add(0, datasetDetails.getMetaData());
                                    }
                                    // data is set only if no earlier step set it, which keeps the
                                    // nestedjson result, its format and the empty error list as
                                    // they are.
                                    if (!finalresult.containsKey("data")) { finalresult.put("data", result); finalresult.put("format", "sjson"); }
                                    return finalresult;
                                }
                            else if ((datasetDetails.getJoins() != null 
                            && datasetDetails.getJoins().size() > 0)
                                || (datasetDetails.getAggregation() != null 
                                && datasetDetails.getAggregation().size() > 0)) {
                                    // Joins or aggregations run a DuckDB query in the same way as
                                    // the pds branch. Its rows are appended to the same result
                                    // list, after the per-source results.
                                    try {finalresult.put("data", result);
                                        if(AivEtlObjects.finalRemoval.containsKey(pipelineDetails.getFinalMeta()+"_removal")){
                                            AivEtlObjects.finalRemoval.remove(pipelineDetails.getFinalMeta()+"_removal");
                                        }
                                        String query = new DuckDBQueryUtil().buildDynamicSQL(datasetDetails.getJoins(), datasetDetails.getAggregation(),
                                                datasetDetails.getMetaData(),datasetDetails.getOpPathName(),datasetDetails.getOutputPath()); 
                                                try (DuckDBConnection conn= (DuckDBConnection) DriverManager.getConnection("jdbc:duckdb:")){ 
                                                    finalresult.put("format","sjson");                                                  
                                                    PipelineQueryService sdr = new PipelineQueryService(datasetDetails,
                                                    deptCode, traceid,conn,datasetDetails.getRecordLimit(),query);
                                                    futures.add(GlobalVar.pool.submit(sdr));
                                                    for (Future<List<Object>> f : futures) {
                                                                try {
                                                                    result.addAll(f.get());
                                                                } catch (CancellationException ce) {
                                                                    AuditLoggerUtil.log(6, 2, SafeRunner.class, ce.getMessage(), traceid, deptCode, ce);
                                                                    finalresult.put("error", "Not able to fetch data please check logs.");
                                                                } catch (Exception e) {
                                                                    AuditLoggerUtil.log(6, 2, SafeRunner.class, e.getMessage(), traceid, deptCode, e);
                                                                    finalresult.put("error", "Not able to fetch data please check logs.");
                                                                }
                                                            }
                                                            futures.clear();
                                                            finalresult.put("data", result);
                                                  
                                              }
                                              // Cleanup runs on both success and failure, as in
                                              // the pds branch.
                                              new UnifiedCommonUtils().cleanupTempParquet(datasetDetails, deptCode, traceid);
                                              return finalresult;    
                                        }
                                        catch (Exception e) {
                                            new UnifiedCommonUtils().cleanupTempParquet(datasetDetails, deptCode, traceid);
                                            AuditLoggerUtil.log(6, 2, SafeRunner.class, e.getMessage(), traceid, deptCode, e);
                                            return null;
                                        }   
                                } else {
                                   
                                    try
                                    {
                                        
                                            List<MetaData> globalmetaData = datasetDetails.getMetaData();
                                            UUID intUuid = UUID.randomUUID();
                                            // A simple JDBC dataset gets its own metadata in
                                            // front; any other dataset gets the run's registered
                                            // metadata, sorted as above.
                                            if(datasetDetails.isSimpleDS() && datasetDetails.getSources().get(0).getSourceType().toString().equals("jdbc")){
                                                finalresult.put("format", "sjson");    
                                                result.add(0, datasetDetails.getMetaData());
                                                
                                            }else {                                                
                                                List<Map<String,Object>> sortedList = new ArrayList<>();
                                                // If no entries were registered for this run, get
                                                // returns null and this line throws; the catch below
                                                // logs it, and the method returns null.
                                                List<Map.Entry<Integer,MetaData>> sortedEntries = new ArrayList<>(AivEtlObjects.finalMeta.get(pipelineDetails.getFinalMeta()).entrySet()); 
                                                sortedEntries.sort((e1, e2) -> {
                                                    if (e1.getKey() < 0 && e2.getKey() >= 0) return 1;
                                                    if (e1.getKey() >= 0 && e2.getKey() < 0) return -1;
                                                    if (e1.getKey() < 0 && e2.getKey() < 0) return Integer.compare(e1.getKey(), e2.getKey())>0?-1:1;
                                                    return Integer.compare(e1.getKey(), e2.getKey());
                                                });
                                                // This mapper has no NON_NULL setting on this path,
                                                // so null properties stay in these maps.
                                                for ( Map.Entry<Integer,MetaData> entry : sortedEntries) {                                                    
                                                    sortedList.add(objectMapper.convertValue(entry.getValue(), new TypeReference<Map<String, Object>>(){}));
                                                }
                                              
                                                 // An entry is kept when its key is one of the
                                                 // dataset's metadata keys, or when no aggregation
                                                 // uses it as a field. For example, a key that is
                                                 // only an aggregation field and not in the metadata
                                                 // is dropped.
                                                 List<Map<String,Object>>finalMeta =  sortedList.stream().filter(item1 -> {
                                                        String key = (String) item1.get("key");
                                                        return globalmetaData.stream()
                                                            .map(st->st.getKey())
                                                                .anyMatch(key::equals)
                                                                ||datasetDetails.getAggregation().stream()
                                                                .map(item -> item.getField())
                                                                        .noneMatch(key::equals);
                                                    }).collect(Collectors.toList());
                                                    if(finalMeta.size()>0){
                                                        result.add(0,finalMeta);
                                                    }
                                                    finalresult.put("format", "sjson"); 
                                            }                                     
                                               
                                        finalresult.put("data", result);                                    
                                        // Also removed in finally; removing a key that is already
                                        // gone changes nothing.
                                        AivEtlObjects.finalMeta.remove(pipelineDetails.getFinalMeta());
                                        if(AivEtlObjects.finalRemoval.containsKey(pipelineDetails.getFinalMeta()+"_removal")){
                                            AivEtlObjects.finalRemoval.remove(pipelineDetails.getFinalMeta()+"_removal");
                                        }
                                        return finalresult;
                                    }
                                    catch(Exception e)
                                    {
                                        AuditLoggerUtil.log(6, 2, SafeRunner.class, e.getMessage(), traceid, deptCode, e);
                                }                   
                        }          
                } 
        } catch (Exception e) {
              
            // Errors that escape a branch, including pool setup, are logged, and the method
            // returns null after finally runs.
            AuditLoggerUtil.log(6, 2, SafeRunner.class, e.getMessage(), traceid, deptCode, e);

        } finally {
            // The run's metadata entries are dropped from the shared maps however the run ends.
            AivEtlObjects.finalMeta.remove(pipelineDetails.getFinalMeta());
            AivEtlObjects.allMeta.remove(pipelineDetails.getMetaIndex());
        }

        // Reached after a logged exception, or when no branch returned a response.
        return null;
    }
}
