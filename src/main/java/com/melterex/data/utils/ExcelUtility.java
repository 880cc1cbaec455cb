/*
 * Classifies spreadsheet cell values into type labels and builds the column metadata for one sheet
 * source. getMetaDataForExcelType maps a single value to a label such as "Integer" or "Date".
 * getMetaDataForExcel resolves each column name to an alias, keeps the requested columns, and
 * records each column's source position, global position and type. It also appends to the caller's
 * indexIncluded list and replaces the metadata on dsdetails, so the caller must pass a mutable
 * list and column maps already filled for this sheet.
 */
package com.melterex.data.utils;

import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ExcelUtility implements Serializable {
	
	/**
	 * Get Data Type of the column for Excel
	 */
	public String getMetaDataForExcelType(Object object) {
		try {
			// fastexcel gives every number as a BigDecimal.
			if (object instanceof Integer || object instanceof Long || (object instanceof BigDecimal && ((BigDecimal) object).stripTrailingZeros().scale() <= 0)) {
				return "Integer";
			} else if (object instanceof Boolean) {
				return  "Boolean";
			} else if (object instanceof Float || object instanceof Double || object instanceof BigDecimal) {
				return "Float";
			} else if (object instanceof String) {
				return "String";
			} else if (object instanceof Time) {
				return "Time";
			} else if (object instanceof java.sql.Date) {
				return "Date Time";
			}  else if (object instanceof java.util.Date) {
				return "Date";
			} else if(!JSONObject.NULL.equals(object)){
				return "String";
			}else {
				return "Null";
			}
		}catch(Exception e) {
			return "Null";
		}
	}
	
	/**
	 * Get the Metadata for EXCEL Sheet
	 */
	public List<MetaData> getMetaDataForExcel(final List<String> objIn, DatasetDetails.Source source, DatasetDetails dsdetails, List<MetaData> metadataIN,
		List<String> colRequested, String name, String executedFrom, List<Integer> indexIncluded,
		Map<Integer,String> dataTypeMap, Map<String,Integer> columnNamemap) {
		
		// number of columns contributed by the sources that come before this one
		int prevCount=0;
		if(source.getSourceIndex()!=-1) {
			// With two earlier sources of 3 and 4 columns, prevCount is 7.
			prevCount=dsdetails.getSources().stream().filter(z->z.getSourceIndex()<source.getSourceIndex()).mapToInt(z->z.getColLength()).sum();
		}
		
		Map<String, MetaData> metData=null;
		if (metadataIN != null) {
			metData = DataCommonUtility.getTransformedMetaData(metadataIN);
		}
		List<MetaData> metadata=new ArrayList<MetaData>();
		int i=0;
		int count=0;
		MetaData metaObj = null;
		for (Object key : objIn) {
			String alias = null;
			// Pipeline runs take the stored key as the alias; other runs take the stored alias,
			// and both fall back to the raw column name.
			if ("pipeline".equalsIgnoreCase(executedFrom)) {
				if(metData!=null && metData.get(key.toString())!=null && StringUtils.isNotBlank(metData.get(key.toString()).getKey())) {
					alias=metData.get(key.toString()).getKey();
				}else {
					alias = key.toString();
				}
			} 
			else {
				if(metData!=null && metData.get(key.toString())!=null && StringUtils.isNotBlank(metData.get(key.toString()).getAlias())) {
					alias=metData.get(key.toString()).getAlias();
				}else {
					alias = key.toString();
				}
			}
			// A null or empty request list keeps every column; otherwise a match on alias or raw
			// name keeps it.
			if (colRequested == null || colRequested.isEmpty() || colRequested.contains(alias) || colRequested.contains(key.toString())) {
				metaObj = new MetaData();
				metaObj.setKey(key.toString());
				metaObj.setAlias(alias);
				// Unboxing throws NullPointerException if the trimmed name is missing from
				// columnNamemap.
				final int index = columnNamemap.get(key.toString().trim());
				indexIncluded.add(index);
				metaObj.setIndex(i);
				metaObj.setType(dataTypeMap.getOrDefault(index,null));
				metaObj.setTableName(name);
				// The index counts only kept columns, so with prevCount 7 the third kept column
				// gets 9.
				metaObj.setUpdatedIndex(prevCount==0?i:prevCount+i);				
				if(metData!=null && metData.get(key.toString())!=null && StringUtils.isNotBlank(metData.get(key.toString()).getCtype())) {
					metaObj.setCtype(metData.get(key.toString()).getCtype());
				}
				if(metData!=null && metData.get(key.toString())!=null && StringUtils.isNotBlank(metData.get(key.toString()).getDtype())) {
					metaObj.setDtype(metData.get(key.toString()).getDtype());
				}
				metadata.add(metaObj);
				i++;
			}
			count++;
		}
		
		dsdetails.setMetaData(metadata);
		return metadata;
		
		
	}

}
