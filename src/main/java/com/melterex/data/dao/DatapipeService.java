/*
 * Declares the contract the data sources implement: a name, a row fetch that can stream to a
 * DataWriter, a metadata fetch, a catalog lookup and a connection test. getData and getMetaData
 * take the same dataset, source, pipeline details, buffer and index, and getData alone also takes
 * a writer.
 */
package com.melterex.data.dao;

import com.melterex.data.secure.CancellableBuffer;
import com.melterex.data.services.DataWriter;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.DatasetDetails.Source;
import com.aivhub.data.dao.PipelineDetails;

import java.util.List;
import java.util.Map;

public interface DatapipeService {
	
	public String name();
	
	public List<Object> getData(DatasetDetails datasetDetails,Source src,PipelineDetails pipedetails,CancellableBuffer<Object> buf,int index,Map<String, Object> extralogdetails, DataWriter writer);
	
	public List<Object> getMetaData(DatasetDetails datasetDetails,Source src,PipelineDetails pipedetails,CancellableBuffer<Object> buf,int index,Map<String, Object> extralogdetails);
	
	public Map<String, Object> getDataSourceDetails(Map<String, Object> dsDetailsIN,Map<String, Object> additionalDetails);
	
	public Map<String, Object> testConnection(Map<String, Object> data);
	
}
