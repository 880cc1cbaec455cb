/*
 * Declares what a data source must provide: a name, Jet batch stages for its data and its
 * metadata, and map-based calls that return source details and connection-test results.
 */
package com.melterex.data.dao;

import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.PipelineDetails;
import com.hazelcast.jet.pipeline.BatchStage;
import com.hazelcast.jet.pipeline.Pipeline;

import java.util.Map;

public interface DataService {

    String name();

    /**
     * The data and metadata stages take the same arguments: the pipeline p, the dataset and
     * pipeline details, a batch size and a parameter map.
     */
    BatchStage<Object> getData(
            Pipeline p, 
            DatasetDetails datasetDetails, 
            PipelineDetails pd, 
            int batchSize, 
            Map<String, Object> parameters) ;

    BatchStage<Object> getMetaData(
            Pipeline p,
            DatasetDetails datasetDetails, 
            PipelineDetails pd, 
            int batchSize, 
            Map<String, Object> parameters) ;
    
    public Map<String, Object> getDataSourceDetails(
                        Map<String, Object> parameters, 
                        Map<String, Object> datasetDetails
                        ) ;

    public Map<String, Object> testConnection(
                        Map<String, Object> datasetDetails
                        ) ;
}
