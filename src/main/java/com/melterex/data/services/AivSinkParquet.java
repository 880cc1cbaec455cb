/*
 * Writes records to Parquet files under opPath through a local Spark session that is set up lazily
 * on the first write. Unless the source is original JSON, a Spark schema is built from the
 * metadata, each record is turned into a Row by column position with values converted to the
 * column type, and rows are buffered and appended in batches of the dataset batch size; close
 * flushes what is left. Original JSON records skip the schema and buffer: each is read back by
 * Spark as JSON and appended on its own. Failures are audit-logged and rethrown as BreakException.
 */
package com.melterex.data.services;

import com.melterex.data.utility.BreakException;
import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.data.dao.PipelineDetails;
import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.NumericType;
import org.apache.spark.sql.types.StructField;

public class AivSinkParquet implements DataWriter {
    private final String opPath, opName;
    private final DatasetDetails datasetDetails;
    private final DatasetDetails.Source dsDetailsIN;
    private final PipelineDetails pipelineDetails;
    private final List<MetaData> metaData;
    private final String type, deptCode, traceid;

    private SparkSession spark;
    private Path parquetPath;
    private org.apache.spark.sql.types.StructType schema;
    private List<org.apache.spark.sql.Row> buffer;
    private int bufferSize;
    private boolean pipelineCds;
    private List<SimpleDateFormat> dateFormats;
    private ObjectMapper objectMapper;
    private boolean initialized = false;

    public AivSinkParquet(String opPath, String opName, DatasetDetails datasetDetails, 
            DatasetDetails.Source dsDetailsIN, PipelineDetails pipelineDetails, List<MetaData> metaData, 
            String type, String deptCode, String traceid) {
    	
        this.opPath = opPath;
        this.opName = opName;
        this.datasetDetails = datasetDetails;
        this.dsDetailsIN = dsDetailsIN;
        this.pipelineDetails = pipelineDetails;
        // Copied because initializeSchema clears and refills this list, which leaves the caller's
        // list unchanged.
        this.metaData = new ArrayList<>(metaData);
        this.type = type;
        this.deptCode = deptCode;
        this.traceid = traceid;
        this.pipelineCds = dsDetailsIN.isPipelinecds();

        // Tried in this order when parsing date and timestamp text; the first pattern that parses
        // wins.
        this.dateFormats = Arrays.asList(
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
            new SimpleDateFormat("yyyy-MM-dd"),
            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"),
            new SimpleDateFormat("yyyy/MM/dd"),
            new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy")
        );
        this.objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();
    }
    
    private void initialize() throws Exception {
        // Runs once per writer; write calls it every time, and close flushes only if it ran, so a
        // writer that never got a write makes no output.
        if (initialized) return;
        
        try {
            // Runs Spark in local mode against the local file system, so the output path is a
            // local directory.
            this.spark = SparkSession.builder()
                    .appName("AIV Logging")
                    .config("spark.master", "local")
                    .config("spark.hadoop.fs.defaultFS", "file:///")
                    .getOrCreate();

            // Disable _SUCCESS marker files and Parquet summary metadata
            spark.sparkContext().hadoopConfiguration().set("mapreduce.fileoutputcommitter.marksuccessfuljobs", "false");
            spark.sparkContext().hadoopConfiguration().set("parquet.enable.summary-metadata", "false");

            this.parquetPath = Paths.get(opPath);
            this.buffer = new ArrayList<>();
            // A batch size of 0 or less makes every row flush on its own, since the size check in
            // write then passes after each add.
            this.bufferSize = datasetDetails.getBatchSize();

            // Original JSON records have their columns inferred per record, so no schema is built
            // for them.
            if (!dsDetailsIN.isOriginalJson()) {
                initializeSchema();
            }
            
            initialized = true;
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, AivSinkParquet.class, "Error while initializing parquet writer: ", traceid, deptCode, e);
			throw new BreakException(pipelineDetails, e);
		}
    }

    private void initializeSchema() throws Exception {
    	// For pipeline fetches, keeps only columns present in both lists, taking alias and type
    	// from the table metadata first; a source that tables does not list keeps its metadata.
    	if(datasetDetails.getFetchType() != null && datasetDetails.getFetchType().equalsIgnoreCase("pipeline")
    			&& datasetDetails.getTables() != null && datasetDetails.getTables().get(dsDetailsIN.getName()) != null) {
	    	// The table's metadata entry is converted by Jackson into MetaData objects; the merged
	    	// result follows its order, not the order of metaData.
	    	List<MetaData> originalMetadata = objectMapper.convertValue(datasetDetails.getTables().get(dsDetailsIN.getName()), new TypeReference<List<MetaData>>() {});
	    	Map<String, MetaData> metData, finalMetData = null;
	        if(originalMetadata != null) {
	        	DataCommonUtility duObj = new DataCommonUtility();
	        	finalMetData = duObj.getTransformedMetaData(originalMetadata);
	        }
	        metData = finalMetData;
	    	// Create a lookup map from metaData
	        Map<String, MetaData> lookup = new HashMap<String, MetaData>();
	        for (MetaData m : metaData) {
	            // Keys join table name and column key, so a column with the same key in two tables
	            // stays separate; a null table name yields the text null in the key.
	            lookup.put(m.getTableName() + "::" + m.getKey(), m);
	        }
	
	        // Process original metadata and merge values
	        List<MetaData> result = new ArrayList<MetaData>();
	        for(MetaData m1: originalMetadata) {
	        	String key = m1.getTableName() + "::" + m1.getKey();
	            if (lookup.containsKey(key)) {
	                MetaData m2 = lookup.get(key);
	
	                MetaData merged = new MetaData();
	                merged.setTableName(m1.getTableName());
	                merged.setKey(m1.getKey());
	                merged.setAlias(m1.getAlias() != null ? m1.getAlias() : m2.getAlias());
	                merged.setType(m1.getType() != null ? m1.getType() : m2.getType());
	
	                result.add(merged);
	            }
	        }
	        // Replaces the working list in place, so processValue and processStringValue later
	        // index this merged list.
	        metaData.clear();
	        metaData.addAll(result);
    	}
    	// Keeps columns with no table name or whose table matches this source, ignoring case.
    	List<MetaData> filteredMetaData = metaData.stream()
                .filter(mo -> mo.getTableName() == null || mo.getTableName().isBlank() || mo.getTableName().equalsIgnoreCase(dsDetailsIN.getName()))
                .toList();
    	// Rows hold this source's columns only, so the values are matched by index against these.
    	metaData.retainAll(filteredMetaData);
    	StructField[] allcols = new StructField[filteredMetaData.size()];
        int i = 0;
        // The test repeats the filter above, so i ends equal to the array length and no slot stays
        // null; every column is nullable.
        for (MetaData m : metaData) {
            if (m.getTableName() == null || m.getTableName().isBlank() || 
                (m.getTableName() != null && !m.getTableName().isBlank() && 
                 m.getTableName().equalsIgnoreCase(dsDetailsIN.getName()))) {

                DataType dataType = getSparkDataType(m.getType());
                allcols[i] = DataTypes.createStructField(m.getKey(), dataType, true, Metadata.empty());
                i++;
            }
        }
        schema = DataTypes.createStructType(allcols);
    }

    private org.apache.spark.sql.types.DataType getSparkDataType(String type) {
        // Unknown or null types fall back to string; decimal maps to double, and BigDecimal, not
        // listed, ends up as a string column.
        if (type == null) return DataTypes.StringType;
        
        switch (type.toLowerCase()) {
            case "string": return DataTypes.StringType;
            case "long": return DataTypes.LongType;
            case "integer": return DataTypes.IntegerType;
            case "date":
            case "localdate": return DataTypes.DateType;
            case "boolean": return DataTypes.BooleanType;
            case "timestamp": return DataTypes.TimestampType;
            case "decimal":
            case "double": return DataTypes.DoubleType;
            case "float": return DataTypes.FloatType;
            default: return DataTypes.StringType;
        }
    }

    @Override
    public void write(Object item) throws Exception {
        if (!initialized) initialize();
        
        try {
            if (dsDetailsIN.isOriginalJson()) {
                writeJsonData(item);
            } else {
                org.apache.spark.sql.Row row = createRowFromItem(item);
                buffer.add(row);
                
                // With a batch size of 1000, the thousandth buffered row triggers the flush.
                if (buffer.size() >= bufferSize) {
                    flushBuffer();
                }
            }
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, AivSinkParquet.class, "Error while writing to parquet: ", traceid, deptCode, e);
            throw new BreakException(pipelineDetails, e);
        }
    }
    
    private void writeJsonData(Object item) throws Exception {
        String json = objectMapper.writeValueAsString(item);
        // Each record becomes a one-row dataset, so every call runs its own Spark read and append,
        // with columns inferred from that record alone.
        Dataset<String> jsonDataset = spark.createDataset(Collections.singletonList(json), Encoders.STRING());
        Dataset<org.apache.spark.sql.Row> df = spark.read().json(jsonDataset);
        df.write().mode("append").parquet(parquetPath.toString());
    }

    private org.apache.spark.sql.Row createRowFromItem(Object item) throws Exception {
        Object[] objectArray;

        // In the sjson or pipeline CDS layout a record is a list whose i-th value belongs to the
        // i-th schema column; otherwise it is a map whose values are taken in the map's iteration
        // order.
        if ("sjson".equalsIgnoreCase(type) || pipelineCds) {
        	@SuppressWarnings("unchecked")
			List<Object> items = (List<Object>) item;
            objectArray = new Object[items.size()];
            
            for (int i = 0; i < items.size(); i++) {
                objectArray[i] = processValue(items.get(i), i);
            }
        } else {
        	@SuppressWarnings("unchecked")
			Map<String, Object> items = (Map<String, Object>) item;
            Object[] values = items.values().toArray(new Object[0]);
            objectArray = new Object[values.length];
            
            for (int i = 0; i < values.length; i++) {
                objectArray[i] = processValue(values[i], i);
            }
        }
        return RowFactory.create(objectArray);
    }

    private Object processValue(Object value, int index) throws Exception {

        // Boolean columns never hold null: null or blank becomes false, and any text other than
        // true in any case, such as yes, also becomes false.
        if (schema != null && schema.fields() != null && index < schema.fields().length && 
        	schema.fields()[index] != null && schema.fields()[index].dataType() != null &&
        	schema.fields()[index].dataType().typeName().equalsIgnoreCase("Boolean")) {
        	if(value == null || value.toString().isBlank()) return Boolean.parseBoolean("FALSE");
        	else return Boolean.parseBoolean(value + "");
        	
        } else if (value == null) {
            return null;
        } else if ((value instanceof Number || value instanceof String) && index < schema.fields().length && schema.fields()[index].dataType() instanceof NumericType) {
            // A number, or a number given as text (blank is null), goes in as its column's type.
            DataType dataType = schema.fields()[index].dataType();
            if (value.toString().isBlank()) return null;
            // Text that is not a number throws here and ends the write in BreakException;
            // narrowing truncates, so 3.9 in an integer column becomes 3.
            Number number = value instanceof Number ? (Number) value : new BigDecimal(value.toString().trim());
            return dataType == DataTypes.IntegerType ? (Object) number.intValue() : dataType == DataTypes.LongType ? (Object) number.longValue()
                    : dataType == DataTypes.FloatType ? (Object) number.floatValue() : number.doubleValue();
        } else if (value instanceof Boolean) {
        	if(value.toString().isBlank()) return Boolean.parseBoolean("FALSE");
        	else return Boolean.parseBoolean(value + "");
            
        } else if (value instanceof String) {
            // Non-numeric text is trimmed and, for Timestamp or Date metadata, parsed; any other
            // text stays as it is.
            String strValue = value.toString().trim();
            return processStringValue(strValue, index);
        } else {
        	// Other objects pass through, except that BigDecimal metadata turns them into
        	// BigDecimal text, matching the string column that type maps to.
        	if (index < metaData.size() && "BigDecimal".equalsIgnoreCase(metaData.get(index).getType())) {
	            return new BigDecimal(value.toString()).toString();
	        } else {
	            return value;
	        }
        }
    }

    private Object processStringValue(String strValue, int index) throws Exception {
        // Indexes beyond the metadata keep the raw text.
        if (index >= metaData.size()) return strValue;
        
        MetaData meta = metaData.get(index);
        String metaType = meta.getType();

        if ("Timestamp".equalsIgnoreCase(metaType)) {
            return parseTimestamp(strValue, meta);
        } else if ("Date".equalsIgnoreCase(metaType) || "LocalDate".equalsIgnoreCase(metaType)) {
            return parseDate(strValue, meta);
        }
        return strValue;
    }

    private Object parseTimestamp(String strValue, MetaData meta) {
        // A copy, so the ctype pattern is added only for this value and is tried after the
        // built-in patterns; text that no pattern parses gives null.
        List<SimpleDateFormat> formats = new ArrayList<>(dateFormats);
        if (meta.getCtype() != null && !meta.getCtype().isEmpty()) {
            formats.add(new SimpleDateFormat(meta.getCtype()));
        }
        
        return formats.stream()
            .map(format -> {
                try {
                    return Optional.of(new Timestamp(format.parse(strValue).getTime()));
                } catch (Exception e) {
                    return Optional.empty();
                }
            })
            .filter(Optional::isPresent)
            .map(Optional::get)
            .findFirst()
            .orElse(null);
    }

    private Object parseDate(String strValue, MetaData meta) {
        // Same search as parseTimestamp, returning java.sql.Date instead.
        List<SimpleDateFormat> formats = new ArrayList<>(dateFormats);
        if (meta.getCtype() != null && !meta.getCtype().isEmpty()) {
            formats.add(new SimpleDateFormat(meta.getCtype()));
        }
        
        return formats.stream()
            .map(format -> {
                try {
                    return Optional.of(new Date(format.parse(strValue).getTime()));
                } catch (Exception e) {
                    return Optional.empty();
                }
            })
            .filter(Optional::isPresent)
            .map(Optional::get)
            .findFirst()
            .orElse(null);
    }

    private void flushBuffer() throws Exception {
        if (buffer.isEmpty()) return;
        
        // The buffer is emptied before the write, so a failed flush does not come back in the next.
        Dataset<org.apache.spark.sql.Row> df = spark.createDataFrame(new ArrayList<>(buffer), schema);
        buffer.clear();
        // For front datasets the rows are coalesced to one partition, giving one part file per
        // flush; otherwise up to two part files are written.
        if (datasetDetails.isIsfront()) {
            df.repartition(2).coalesce(1).write().mode("append").parquet(parquetPath.toString());
        } else {
            df.repartition(2).write().mode("append").parquet(parquetPath.toString());
        }
    }

    @Override
    public void close() throws Exception {
        try {
			// Original JSON records are written at once, so only the row buffer needs flushing; a
			// failure here is logged and rethrown the same way as in write.
			if (initialized && !dsDetailsIN.isOriginalJson()) flushBuffer();
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, AivSinkParquet.class, "Error while closing parquet writer: ", traceid, deptCode, e);
			throw new BreakException(pipelineDetails, e);
		}
    }
}
