/*
 * Runs one dataset source as a pool task. call picks a data-service implementation by class name
 * and builds an extra-info map from the pipeline details plus the two memory settings. It then
 * either fetches metadata, or fetches data through a writer that may be null. Stored-procedure
 * sources go to the stored-procedure implementation with format forced to json; other sources go
 * to the unified or the JDBC implementation, depending on their type. Any exception is logged and
 * turns into a null result. The Source and PipelineDetails objects are the caller's own and are
 * changed in place.
 */
package com.melterex.data.services;

import com.melterex.data.dao.DatapipeService;
import com.melterex.data.secure.CancellableBuffer;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.PipelineDetails;
import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SafeDataRunner implements Callable {
    
	DatasetDetails datasetDetails ;
    DatasetDetails.Source source;
    PipelineDetails pipelineDetails;
    /**
     * Maps a source-type or data-source-type name to a value whose string form becomes the source
     * class for the unified implementation; a missing key makes call throw and return null.
     */
    Map<String, Object> allGrp;
    String deptCode;
    String traceid;
    /**
     * This source's position in the dataset's source list, passed unchanged to the service.
     */
    int index;
    /**
     * memoryThreshold and checkFrequency are only forwarded, as entries of the extra-info map.
     */
    double memoryThreshold;
    int checkFrequency ;
    public SafeDataRunner(
                          DatasetDetails datasetDetails,
                          DatasetDetails.Source source,
                          PipelineDetails pipelineDetails,
                          Map<String, Object> allGrp,
                          int index,
                          String deptCode,
                          String traceid,double memoryThreshold,int checkFrequency) {
    	this.datasetDetails=datasetDetails;
        this.source= source;
        this.pipelineDetails=pipelineDetails;
        this.allGrp=allGrp;
        this.index=index;
        this.deptCode=deptCode;
        this.traceid= traceid;
        this.memoryThreshold=memoryThreshold;
        this.checkFrequency=checkFrequency;
    }


    @Override
    public List< Object> call() {
        // A fresh buffer per task, so sources running at the same time never share one.
        CancellableBuffer<Object> buf = new CancellableBuffer<>();

        try {
          if(source.isStoredProc()) {
            // The format is set on the caller's Source object before the service sees it, so the
            // change is still there after the call.
            source.setFormat("json");
            // The implementation is loaded by name through reflection; a missing class or a
            // failing constructor ends in the catch below, and the task yields null.
            Class cls = Class.forName("com.melterex.data.impl.SPDataSource");
            DatapipeService ds = (DatapipeService)cls.getDeclaredConstructor().newInstance();
            // Jackson turns the pipeline details into a new map, so adding the two memory keys
            // never touches the pipeline object, and each task gets its own map.
            Map<String, Object> extra_info = new ObjectMapper().convertValue(pipelineDetails, new TypeReference<Map<String, Object>>() {});
            extra_info.put("memoryThreshold", memoryThreshold);
            extra_info.put("checkFrequency", checkFrequency);
            // When only metadata is wanted, no writer is built and the service's metadata list is
            // returned.
            if(datasetDetails.isMetaFlag()) {
                return ds.getMetaData(datasetDetails, source,pipelineDetails, buf, index, extra_info);

            } else {
                String opPath=datasetDetails.getOutputPath();
                DataWriter writer=null;
                boolean isAdvanceScript = source.getisAdvanceScript();
                // Parquet output is chosen when an output path exists and the dataset asks for
                // parquet, is a front request, or has at least one join; it wins over CDS when
                // both flags are set. With no path and no flag, writer stays null and the service
                // receives null.
                if(opPath!=null &&(datasetDetails.isMakeParquet()  ||datasetDetails.isIsfront() || (datasetDetails.getJoins()!=null &&  datasetDetails.getJoins().size()>0))){
                    // Temporary outputs get a file name per source: for example, path "/tmp/out/",
                    // op name "aivtemp_7" and source "orders" give
                    // "/tmp/out/aivtemp_7_orders.parquet". No separator is inserted. A null op
                    // name throws here, and the task returns null.
                    if(datasetDetails.getOpPathName().contains("aivtemp_")){
                    opPath=opPath+datasetDetails.getOpPathName()+"_"+source.getName()+".parquet";
                    }
                    writer=new AivSinkParquet(opPath, datasetDetails.getOpPathName(), datasetDetails,source,pipelineDetails, datasetDetails.getMetaData(), "sjson", deptCode,traceid);
                }else if(opPath!=null && datasetDetails.isMakeCDS()) {
                    writer=new AivSinkCds(opPath, source,pipelineDetails, datasetDetails.getMetaData(), "sjson", deptCode,traceid);
                } else if (isAdvanceScript) {
                    String path = datasetDetails.getDump_loc() + "/" + source.getFilename();
                    File asfile = new File(path);
                }
                return ds.getData(datasetDetails,source, pipelineDetails,buf, index, extra_info,writer);

            }
          }else {

        Map<String, Object> extra_info = new ObjectMapper().convertValue(pipelineDetails, new TypeReference<Map<String, Object>>() {});
        extra_info.put("memoryThreshold", memoryThreshold);
        extra_info.put("checkFrequency", checkFrequency);
        DatapipeService ds;
        if(source.isStoredProc()) {
            source.setFormat("json");
            Class cls = Class.forName("com.melterex.data.impl.SPDataSource");
            ds = (DatapipeService)cls.getDeclaredConstructor().newInstance();
        } 
        else if ( (source.getDataSourceType() != null  && source.getDataSourceType().equalsIgnoreCase("dremio")) || ( !source.getSourceType().equalsIgnoreCase("jdbc") && !source.getSourceType().equalsIgnoreCase("tablesView"))) {
            Class cls = Class.forName("com.melterex.data.impl.UnifiedDataSource");
            ds = (DatapipeService)cls.getDeclaredConstructor().newInstance();
            // The key is the data source type when that test matched, and the source type
            // otherwise; a key absent from allGrp makes toString throw.
            source.setSourceclass((source.getDataSourceType() != null  && source.getDataSourceType().equalsIgnoreCase("dremio"))? allGrp.get(source.getDataSourceType()).toString() :allGrp.get(source.getSourceType()).toString());
        }
        else {
            Class cls = Class.forName("com.melterex.data.impl.JDBCDataSource");
            ds = (DatapipeService)cls.getDeclaredConstructor().newInstance();
        }
        if(datasetDetails.isMetaFlag()) {
            return ds.getMetaData(datasetDetails, source,pipelineDetails, buf, index, extra_info);

        }else {
            String opPath=datasetDetails.getOutputPath();
            DataWriter writer=null;
            boolean isAdvanceScript = source.getisAdvanceScript();
            if(opPath!=null &&(datasetDetails.isMakeParquet()  ||datasetDetails.isIsfront() || (datasetDetails.getJoins()!=null &&  datasetDetails.getJoins().size()>0))){
                if(datasetDetails.getOpPathName().contains("aivtemp_")){
                opPath=opPath+datasetDetails.getOpPathName()+"_"+source.getName()+".parquet";
                }
                writer=new AivSinkParquet(opPath, datasetDetails.getOpPathName(), datasetDetails,source,pipelineDetails, datasetDetails.getMetaData(), "sjson", deptCode,traceid);
            }
            else if(opPath!=null && datasetDetails.isMakeCDS()) {
                writer=new AivSinkCds(opPath, source,pipelineDetails, datasetDetails.getMetaData(), "sjson", deptCode,traceid);
            } else if (isAdvanceScript) {
                String path = datasetDetails.getDump_loc() + "/" + source.getFilename();
                File asfile = new File(path);
            }
            return ds.getData(datasetDetails,source, pipelineDetails,buf, index, extra_info,writer);
            

        }
          }

        } catch (Exception e) {
            // The failure is logged with the trace id and department code, and null is returned
            // instead of rethrowing, so Future.get in the caller sees a normal completion.
            AuditLoggerUtil.log(6, 2, SafeDataRunner.class, e.getMessage(), traceid, deptCode, e);
            return null;
        }
    }
}
