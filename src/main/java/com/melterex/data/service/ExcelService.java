/*
 * Turns a spreadsheet file into column metadata and row values, handing each result to a
 * caller-supplied consumer and finishing, on success or after a caught exception, by passing the
 * string "STOP". getMetaData and getData first reject a missing file path, then choose a reader by
 * extension: ".xlsx" files go to fastexcel stream readers, and every other name goes to Apache POI
 * workbook readers. The metadata paths read the header rows at the row and column set on the
 * Source, note each column index and header text, infer a type per column from the first data row,
 * and build the metadata with ExcelUtility, storing it on the DatasetDetails. The data paths line
 * each row's cells up with the same header columns and pass them to processRowValues, which uses
 * the metadata held on DatasetDetails to shape the row into a list or a map.
 */
package com.melterex.data.service;

import com.melterex.data.utils.ExcelUtility;
import com.aivhub.data.dao.CommonDatasource;
import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.DatasetDetails.Source;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.ReadingOptions;
import org.springframework.stereotype.Service;

/**
 * Holds no fields of its own; each data call builds a new reader object that carries that call's
 * header columns and row count.
 */
@Service
public class ExcelService implements CommonDatasource, Serializable {
	@Override
    public String name() {
        return "";
    }
	/**
	 * Returns an empty immutable map whatever the input.
	 */
	@Override
    public Map<String, Object> testConnection(Map<String, Object> inputData) {
		return Map.of();
	}
	/**
	 * Like testConnection, returns an empty immutable map and reads neither argument.
	 */
	@Override
	public Map<String, Object> getDataSourceDetails(Map<String, Object> inputData,Map<String, Object> extra_info ) {
       return Map.of();
	}
   
	/**
	 * A null or empty path is logged and answered with a lone "STOP", so the consumer still gets
	 * its end marker when nothing is read. Otherwise the extension alone picks the reader:
	 * "Book.XLSX" goes to fastexcel, while ".xls" or any other name goes to POI's WorkbookFactory.
	 */
	@Override
	public void getMetaData(DatasetDetails details, Source source,  Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        String filePath = source.getFilePath();
        
        if (filePath == null || filePath.isEmpty()) {
            AuditLoggerUtil.log(6, 2, ExcelService.class, "File path is missing", traceid, deptCode, null);
            consumer.accept("STOP");
            return;
        }
        
        if (isXlsxFile(filePath)) {
            getMetaDataFastExcel(details, source, extra_info, consumer, deptCode, traceid);
        } else {
            getMetaDataRegularXls(details, source, extra_info, consumer, deptCode, traceid);
        }
    }
	
    /**
     * Same path check and extension dispatch as getMetaData, but for rows; the rows are shaped
     * with details.getMetaData(), which the metadata readers set on the same DatasetDetails.
     */
    public void getData(DatasetDetails details, Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        String filePath = source.getFilePath();
        
        if (filePath == null || filePath.isEmpty()) {
            AuditLoggerUtil.log(6, 2, ExcelService.class, "File path is missing", traceid, deptCode, null);
            consumer.accept("STOP");
            return;
        }
        
        if (isXlsxFile(filePath)) {
            getDataFastExcelStreaming(details, source, extra_info, consumer, deptCode, traceid);
        } else {
            getDataXlsStreaming(details, source, extra_info, consumer, deptCode, traceid);
        }
    }
    
    /**
     * Helper class for streaming XLS file processing
     */
    private class StreamingXlsReader {
        private final String filePath;
        private final Source source;
        private final DatasetDetails details;
        private final Consumer<Object> consumer;
        private final String deptCode;
        private final String traceid;
        private final int recordLimit;
        /**
         * Counts rows handed to processRowValues and is checked against recordLimit in both the
         * chunk loop and the row loop; a recordLimit of zero or less means no limit.
         */
        private int rowCount = 0;
        private Map<String, Integer> columnNamesMap = new HashMap<>();
        /**
         * Column indexes in the order first met across the header rows, not sorted; each row's
         * values are built in this order.
         */
        private List<Integer> columnIndexes = new ArrayList<>();
        private final List<String> colRequested;
        /**
         * Nothing in this class adds to this list, so processRowValues always receives it empty
         * and shapes rows without index selection.
         */
        private final List<Integer> indexIncluded = new ArrayList<>();
        
        // Chunk size for batch processing
        private static final int CHUNK_SIZE = 1000;
        /**
         * Last 0-based row index of the sheet, set by readHeaders; the row loop stops past it, so
         * readHeaders has to run before processInChunks, as processFile arranges.
         */
        private int sheetLastRow = 0;
        
        /**
         * Reads the record limit once from details; a null required-column list is replaced by a
         * fresh empty list held here, leaving the Source unchanged, whereas the metadata readers
         * write the empty list back onto the Source.
         */
        public StreamingXlsReader(String filePath, Source source, DatasetDetails details, 
                                Consumer<Object> consumer, String deptCode, String traceid) {
            this.filePath = filePath;
            this.source = source;
            this.details = details;
            this.consumer = consumer;
            this.deptCode = deptCode;
            this.traceid = traceid;
            this.recordLimit = details.getRecordLimit();
            this.colRequested = source.getRequiredCols() != null ? source.getRequiredCols() : new ArrayList<>();
        }
        
        /**
         * Main method to process the XLS file in streaming fashion
         */
        public void processFile() throws Exception {
            // First, read header rows to get column names
            readHeaders();
            
            // Then process data in chunks
            processInChunks();
        }
        
        /**
         * Read header rows to extract column names
         */
        private void readHeaders() throws Exception {
            // The workbook is opened here only for the headers and closed when this block ends;
            // each chunk opens and parses the file again.
            try (InputStream is = new FileInputStream(filePath);
                 Workbook workbook = WorkbookFactory.create(is)) {
                
                String sheetName = source.getDefaultSheetName();
                // The Source's row number is 1-based, so row 1 becomes index 0; with row number 3
                // and a header depth of 2, the rows at indexes 2 and 3 are read as headers.
                Integer startRow = source.getRowNumber() - 1;
                // Column letters give the first column to keep, e.g. "C" gives 2; cells left of it
                // are ignored.
                Integer startColumn = columnToIndex(source.getColumnName());
                int headerDepth = source.getHeaderDepth();
                
                Sheet sheet;
                if (!StringUtils.isEmpty(sheetName)) {
                    sheet = workbook.getSheet(sheetName);
                    if (sheet == null) {
                        throw new IOException("Sheet not found: " + sheetName);
                    }
                } else {
                    sheet = workbook.getSheetAt(0);
                }
                
                // getLastRowNum is 0-based; it is kept so processChunk knows where the sheet ends.
                sheetLastRow = sheet.getLastRowNum();
                
                // Extract header rows
                for (int i = 0; i < headerDepth; i++) {
                    Row row = sheet.getRow(startRow + i);
                    if (row != null) {
                        // Iterating a POI row yields only the cells present in it, so a gap in the
                        // header adds no index.
                        for (Cell cell : row) {
                            if (cell == null) continue;
                            int columnIndex = cell.getColumnIndex();
                            if (columnIndex < startColumn) continue;
                            // A column that has a cell in more than one header row is listed once,
                            // at the position where it was first met.
                            if (!columnIndexes.contains(columnIndex)) {
                                columnIndexes.add(columnIndex);
                            }
                            String header = getCellValueAsString(cell);
                            // Text containing "::" or blank text gets no name, yet its index stays
                            // in columnIndexes; when two header cells share the same text, the
                            // later one's index wins.
                            if (header != null && !header.contains("::") && !StringUtils.isBlank(header)) {
                                columnNamesMap.put(header.trim(), columnIndex);
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * Process data rows in chunks to avoid loading entire file into memory
         */
        private void processInChunks() throws Exception {
            // First 0-based data row, right after the headers: row number 3 with depth 2 gives 3 -
            // 1 + 2 = 4, the sheet's fifth row.
            int chunkRowStart = source.getRowNumber() - 1 + source.getHeaderDepth();
            int lastRow = -1;
            
            while (recordLimit <= 0 || rowCount < recordLimit) {
                // Chunks cover CHUNK_SIZE rows inclusive, e.g. 4 to 1003.
                int chunkRowEnd = chunkRowStart + CHUNK_SIZE - 1;
                
                // Process a chunk of rows
                lastRow = processChunk(chunkRowStart, chunkRowEnd);
                
                // If we haven't processed all requested rows or reached the end of file, process next chunk
                if (lastRow >= chunkRowEnd && (recordLimit <= 0 || rowCount < recordLimit)) {
                    // Reached only when processChunk returned the chunk's end, meaning it walked
                    // every row of the chunk; a shorter return means the sheet ended or the limit
                    // was hit, so the loop breaks. If the sheet ends exactly on a chunk end, one
                    // more chunk is opened, reads no row and returns its start minus one, which
                    // ends the loop.
                    chunkRowStart = chunkRowEnd + 1;
                    
                    // Force GC to free memory between chunks for large files
                    System.gc();
                } else {
                    break;
                }
            }
            
            // Sent once after the last chunk; an exception from a chunk skips this, and
            // getDataXlsStreaming sends "STOP" instead.
            consumer.accept("STOP");
        }
        
        /**
         * Process a chunk of rows and return the last row processed
         */
        private int processChunk(int startRowNum, int endRowNum) throws Exception {
            // Starting at startRowNum - 1 means a chunk that reads no row returns a value below
            // its own start, which tells processInChunks to stop.
            int lastProcessedRow = startRowNum - 1;
            
            // Each chunk parses the whole workbook again with POI and then reads only its own row
            // range.
            try (InputStream is = new FileInputStream(filePath);
                 Workbook workbook = WorkbookFactory.create(is)) {
                
                String sheetName = source.getDefaultSheetName();
                Sheet sheet;
                
                if (!StringUtils.isEmpty(sheetName)) {
                    sheet = workbook.getSheet(sheetName);
                    if (sheet == null) {
                        throw new IOException("Sheet not found: " + sheetName);
                    }
                } else {
                    sheet = workbook.getSheetAt(0);
                }
                
                // Process rows in this chunk
                for (int rowNum = startRowNum; 
                     rowNum <= endRowNum && (recordLimit <= 0 || rowCount < recordLimit) && rowNum <= sheetLastRow; 
                     rowNum++) {
                    
                    // The loop stops at the chunk end, at the record limit or past sheetLastRow,
                    // whichever comes first.
                    Row row = sheet.getRow(rowNum);
                    // An absent row is skipped without output and is not counted toward
                    // recordLimit, but it still moves lastProcessedRow so the caller sees the
                    // chunk as walked.
                    if (row == null) {
                        lastProcessedRow = rowNum;
                        continue;
                    }
                    
                    List<Object> vals = new ArrayList<>();
                    for (Integer index : columnIndexes) {
                    	// getLastCellNum is the last cell index plus one, or -1 for a row with no
                    	// cells, so for a row holding cells A to C it is 3.
                    	int rowsize = row.getLastCellNum();
                    	// Only indexes above that value take the default, "FALSE" for a Boolean
                    	// column and an empty string otherwise, e.g. index 5 with rowsize 3; index
                    	// 3 equals rowsize, reaches getCell, gets null and adds "".
                    	if(rowsize <index) {
	                		// Metadata entries follow columnIndexes by position, as the row's values do.
	                		if(details.getMetaData().get(columnIndexes.indexOf(index)).getType().equalsIgnoreCase("Boolean")) {
	                			vals.add("FALSE");
	                		}else {
	                			vals.add("");
	                		}
	                	}else {
	                        // getCell returns null for a cell missing inside the row's range,
	                        // which is stored as an empty string.
	                        Cell cell = row.getCell(index); 
	                        if(cell == null) vals.add("");
	                        else vals.add(getCellValueAsString(cell));
	                	}
                    }
                    
                    // Process the row values
                    processRowValues(source, details.getMetaData(), colRequested, indexIncluded, vals, consumer, deptCode, traceid);
                    
                    // Counted only for rows that exist, after processRowValues returns; an
                    // exception thrown by the consumer propagates and ends the whole read.
                    rowCount++;
                    lastProcessedRow = rowNum;
                }
                
                return lastProcessedRow;
            }
        }
    }
    /**
     * Any exception from reading headers or chunks is logged and followed by "STOP"; rows already
     * sent before the failure stay with the consumer.
     */
    private void getDataXlsStreaming(DatasetDetails details, Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        String filePath = source.getFilePath();
        try {
            // Create a streaming processor to handle the XLS file in chunks
            StreamingXlsReader reader = new StreamingXlsReader(filePath, source, details, consumer, deptCode, traceid);
            reader.processFile();
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, ExcelService.class, e.getMessage(), traceid, deptCode, e);
            consumer.accept("STOP");
        }
    }
 // uses regular xls file reader
    private void getMetaDataRegularXls(DatasetDetails details, Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        String filePath = source.getFilePath();
        try (InputStream is = new FileInputStream(filePath);
             Workbook workbook = WorkbookFactory.create(is)) {
        	
        	 String sheetName = source.getDefaultSheetName();
        	 List<Integer> columnIndexes = new ArrayList<>();
             List<MetaData> columnNames = new ArrayList<>();
             List<Integer> indexIncluded = new ArrayList<>();
             List<String> firstRow = new ArrayList<>();
             Map<String, Integer> columnNamesMap = new HashMap<>();
             // A missing required-column list is replaced on the Source itself, so later reads of
             // this Source see an empty list rather than null.
             if(source.getRequiredCols() == null) { source.setRequiredCols(new ArrayList<>());}
             List<String> colRequested =source.getRequiredCols();
             Map<Integer,String> dataTypeMap = new HashMap<>();
        	
        	 // Same conversions as the streaming reader: the 1-based row number to a 0-based
        	 // index, and the column letters to a 0-based column.
        	 Integer startRow = source.getRowNumber() - 1;
             Integer startColumn = 	columnToIndex(source.getColumnName());
            Sheet sheet;
            if (!StringUtils.isEmpty(sheetName)) {
                sheet = workbook.getSheet(sheetName);
                if (sheet == null) {
                    throw new IOException("Sheet not found: " + sheetName);
                }
            } else {
                sheet = workbook.getSheetAt(0);
            }

            int headerDepth = source.getHeaderDepth();
            // Only header rows that exist are kept; a missing one is skipped without error.
            List<Row> headerRows = new ArrayList<>();
            for (int i = 0; i < headerDepth; i++) {
                Row row = sheet.getRow(startRow + i);
                if (row != null) {
                    headerRows.add(row);
                }
            }
            // Taken at the exact index below the header block, so a blank row there means no type
            // inference and no metadata.
            Row firstDataRow = sheet.getRow(startRow + headerDepth);
            for (Row row : headerRows) {
            	if(row == null) continue; // Skip null rows
                // Same header scan as StreamingXlsReader.readHeaders: present cells only, columns
                // left of the start skipped, each index kept once in first-seen order, and names
                // only for non-blank text without "::".
                for (Cell cell : row) {
                	if(cell == null) continue; // Skip null cells
                    int columnIndex = cell.getColumnIndex();
                    if (columnIndex < startColumn) continue;
                    if (!columnIndexes.contains(columnIndex)) {
                        columnIndexes.add(columnIndex);
                    }
                    String header = getCellValueAsString(cell);
                    if (header != null && !header.contains("::") && !StringUtils.isBlank(header)) {
                        columnNamesMap.put(header.trim(), columnIndex);
                    }
                }
            }
            if(firstDataRow!= null) {
	            	int rowsize = firstDataRow.getLastCellNum();
	            	for(int index:columnIndexes) {
	                	// The entry made here is replaced below, where getCell past the last cell
	                	// returns null and the column is typed STRING as well.
	                	if(rowsize<index) {
	                		dataTypeMap.put(index, "STRING");
	                	}
	                	// The cell's type comes from getCellType; a missing cell is typed STRING.
	                	Cell cell = firstDataRow.getCell(index);
	                	String type = null;
	                	if(cell!= null) {
	                		type = getCellType(cell);
	                		if(type == null) {type = "STRING";}
	                		dataTypeMap.put(index, type);
	                	}
	                	else {type = "STRING";
	                	dataTypeMap.put(index, type);
	                	}
	            	}
            	// Header names ordered by column index: {"Qty"=4, "Name"=1} becomes ["Name",
            	// "Qty"]; unnamed columns appear in columnIndexes and dataTypeMap but not here.
            	firstRow.addAll(columnNamesMap.entrySet()
            			  .stream()
            			  .sorted(Map.Entry.comparingByValue())
            			  .map(Map.Entry::getKey)
            			  .collect(Collectors.toList()));
            	// indexIncluded starts empty and is passed to ExcelUtility with the names, types,
            	// prior metadata and requested columns.
            	columnNames  = new ExcelUtility().getMetaDataForExcel(firstRow, source, details, details.getMetaData(),colRequested, source.getName(), details.getExecutedFrom(),indexIncluded,dataTypeMap,columnNamesMap);
            	// Stored on details so the data readers shape rows with it, and also sent to the
            	// consumer before "STOP".
            	details.setMetaData(columnNames);
            	consumer.accept(columnNames);
            }
            consumer.accept("STOP");
        }catch (Exception e) {
            // Any failure, including an unknown sheet name, is logged and answered with "STOP"
            // alone.
            AuditLoggerUtil.log(6, 2, ExcelService.class, e.getMessage(), traceid, deptCode, e);
            consumer.accept("STOP");
        }
    }
    
    /**
     * Maps a POI cell to a type label: date-formatted numbers are "DATE", whole numbers such as
     * 3.0 are "INTEGER", others such as 3.5 are "DOUBLE", booleans are "BOOLEAN", and every other
     * kind, formulas included, is "STRING".
     */
    private String getCellType(Cell cell) {
	    if (cell == null) return "STRING";

	    switch (cell.getCellType()) {
	        case BOOLEAN:
	            return "BOOLEAN";

	        case NUMERIC:
	            // The date test comes first, since dates are stored as numbers and would otherwise
	            // be typed INTEGER or DOUBLE.
	            if (DateUtil.isCellDateFormatted(cell)) {
	                return "DATE";
	            } else {
	                double value = cell.getNumericCellValue();
	                if(value == Math.floor(value)) {
	                	return "INTEGER";
	                }
	                return "DOUBLE";
	            }

	        default:
	            return "STRING";
	    }
	}
        	/**
        	 * Turns a POI cell into text for headers and row values; blank, error and unknown
        	 * cells give an empty string.
        	 */
        	private String getCellValueAsString(Cell cell) {
                if (cell == null) return "";

                switch (cell.getCellType()) {
                    case NUMERIC:
                        if (DateUtil.isCellDateFormatted(cell)) {
                            // Rendered as LocalDateTime, as the fastexcel reader renders dates.
                            return cell.getLocalDateTimeCellValue().toString();
                        } else {
                            // Handle large numbers without scientific notation
                            double value = cell.getNumericCellValue();
                            // Check if it's a whole number
                            if (value == Math.floor(value)) {
                                // Whole numbers print without a decimal point, e.g. 1.0E10 becomes
                                // "10000000000"; values beyond the long range saturate at
                                // Long.MAX_VALUE or Long.MIN_VALUE through the cast.
                                return String.valueOf((long) value);  
                            
                            }
                            // For decimal numbers
                            return String.valueOf(value);
                        }
                    // Gives "true" or "false".
                    case BOOLEAN:
                        return String.valueOf(cell.getBooleanCellValue());

                    case STRING:
                        return cell.getStringCellValue();
                        
                    // A numeric formula result prints through String.valueOf(double), so a result
                    // of 5 reads "5.0", unlike a plain numeric cell; a text result makes
                    // getNumericCellValue throw and falls back to the string, and if that fails
                    // too, the formula text itself is returned.
                    case FORMULA:
                        // For formula cells, try to get the value as number first
                        try {
                            return String.valueOf(cell.getNumericCellValue());
                        } catch (Exception e) {
                            // If not numeric, try to get as string
                            try {
                                return cell.getStringCellValue();
                            } catch (Exception ex) {
                                // If both fail, get the formula string
                                return cell.getCellFormula();
                            }
                        }
                        
                    case BLANK:
                        return "";
                    case ERROR:
                        return "";
                    default:
                        return "";
                }
            }
    /**
     * Checks if the file is an XLSX file based on its extension
     */
    private boolean isXlsxFile(String filePath) {
        if (filePath == null) return false;
        return filePath.toLowerCase().endsWith(".xlsx");
    }
    
    /**
     * Implementation specific to handling XLSX files
     * Uses fastexcel-reader library
     */
    private void getMetaDataFastExcel(DatasetDetails details, Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        // Same flow as getMetaDataRegularXls but over fastexcel row streams; it also names blank
        // headers, and it takes the first present row after the headers for type inference.
        String filePath = source.getFilePath();
        
        try (InputStream is = new FileInputStream(filePath);
             ReadableWorkbook workbook = new ReadableWorkbook(is, new ReadingOptions(true, false))) {
            
            // Get sheet - either by name or by index
            String sheetName = source.getDefaultSheetName();
            List<Integer> columnIndexes = new ArrayList<>();
            List<MetaData> columnNames = new ArrayList<>();
            List<Integer> indexIncluded = new ArrayList<>();
            List<String> firstRow = new ArrayList<>();
            Map<String, Integer> columnNamesMap = new HashMap<>();
            
            // As in the POI version, a null required-column list is set on the Source.
            if(source.getRequiredCols() == null) { source.setRequiredCols(new ArrayList<>());}
            List<String> colRequested = source.getRequiredCols();
            
            Map<Integer, String> dataTypeMap = new HashMap<>();
            Integer startRow = source.getRowNumber() - 1;
            Integer startColumn = columnToIndex(source.getColumnName());
            
            org.dhatim.fastexcel.reader.Sheet sheet;

            // Find the sheet properly with error handling
            if (!StringUtils.isEmpty(sheetName)) {
                // findSheet returns an Optional, which becomes an IOException here when the name
                // is unknown.
                sheet = workbook.findSheet(sheetName).orElse(null);
                if (sheet == null) {
                    throw new IOException("Sheet not found: " + sheetName);
                }
            } else {
                // With no sheet name, the first sheet is used.
                sheet = workbook.getFirstSheet();
            }
            
            int headerDepth = source.getHeaderDepth();
            
            // Read header rows
            try (Stream<org.dhatim.fastexcel.reader.Row> rows = sheet.openStream()) {
                // The stream leaves out rows absent from the file, so rows are found by their
                // 1-based number: those up to startRow (0-based) come before the header.
                List<org.dhatim.fastexcel.reader.Row> headerRows = rows
                        .dropWhile(row -> row.getRowNum() <= startRow)
                        .limit(headerDepth)
                        .collect(Collectors.toList());
                
                // Each header row's cells are scanned in order; lastindex supplies the next
                // position when a cell is null.
                for (org.dhatim.fastexcel.reader.Row row : headerRows) {
                	int lastindex =-1;
                    for (org.dhatim.fastexcel.reader.Cell cell : row) {
                        // Use cell.getColumnIndex() if available, or fallback to position in row
                        int columnIndex = cell != null ? cell.getColumnIndex() : lastindex + 1;
                        lastindex = columnIndex;
                        if (columnIndex < startColumn) continue;
                        
                        if (!columnIndexes.contains(columnIndex)) {
                            columnIndexes.add(columnIndex);
                        }
                        
                         String header = getCellValueAsString(cell);
                         // Unlike the POI readers, a blank or "::" header still gets a name,
                         // "Column " plus the 1-based column number, so index 2 becomes "Column
                         // 3".
                         if (header != null && !header.contains("::") && !StringUtils.isBlank(header)) {
                             // Regular processing for valid headers
                             columnNamesMap.put(header.trim(), columnIndex);
                         } else {
                             // Handle empty or invalid headers
                             columnNamesMap.put("Column " + (columnIndex + 1), columnIndex);
                         }
                    }
                }
            }
            
            // Get first data row for type inference
            try (Stream<org.dhatim.fastexcel.reader.Row> rows = sheet.openStream()) {
                // A fresh stream is needed because the first one was consumed; rows numbered up to
                // startRow + headerDepth are dropped, so row number 3 with depth 2 skips rows 1 to
                // 4 and takes the next row present, even if blank rows come between.
                Optional<org.dhatim.fastexcel.reader.Row> firstDataRowOpt = rows
                        .dropWhile(row -> row.getRowNum() <= startRow + headerDepth)
                        .findFirst();
                
                // With no row after the headers, no metadata is built and only "STOP" follows.
                if (firstDataRowOpt.isPresent()) {
                    org.dhatim.fastexcel.reader.Row firstDataRow = firstDataRowOpt.get();
                    
                    // Efficiently map cells by their column index
                    Map<Integer, org.dhatim.fastexcel.reader.Cell> cellMap = new HashMap<>();
                    int rowsize = firstDataRow.getCellCount()-1;
                    // Cells are keyed by their own column index so lookups by header index don't
                    // depend on cell order.
                    for (org.dhatim.fastexcel.reader.Cell cell : firstDataRow) {
                        if (cell != null) {
                            cellMap.put(cell.getColumnIndex(), cell);
                        }
                    }
                    
                    // Process each column with its type information
                    for (int index : columnIndexes) {
                        // A header column with no cell in the first data row is typed STRING.
                        org.dhatim.fastexcel.reader.Cell cell = cellMap.get(index);
                        
                        if (cell == null) {
                            dataTypeMap.put(index, "STRING"); // Default type for empty cells
                            continue;
                        }
                        String type = getCellType(cell);
                        if(type == null) {type = "STRING";}
                        dataTypeMap.put(index, type);                        
                    }
                    
                    // Build the column names based on the header row
                    firstRow.addAll(columnNamesMap.entrySet()
                            .stream()
                            .sorted(Map.Entry.comparingByValue())
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList()));
                    
                    // Same ExcelUtility call as the POI path, with the names sorted by column
                    // index.
                    columnNames  = new ExcelUtility().getMetaDataForExcel(firstRow, source, details, details.getMetaData(),colRequested, source.getName(), details.getExecutedFrom(),indexIncluded,
                    		dataTypeMap,columnNamesMap);
                    // Stored on details for the data readers, then sent to the consumer.
                    details.setMetaData(columnNames);
                    consumer.accept(columnNames);
                }
            }
            
            consumer.accept("STOP");
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, ExcelService.class, e.getMessage(), traceid, deptCode, e);
            consumer.accept("STOP");
        }
    }
    
    /**
     * Implementation specific to handling XLSX files
     * Uses fastexcel-reader library for streaming
     */
    private void getDataFastExcelStreaming(DatasetDetails details, Source source, Map<String, Object> extra_info, 
                                    Consumer<Object> consumer, String deptCode, String traceid) {
        // processFile catches its own exceptions and sends "STOP", so this catch covers what
        // escapes it, such as a failure while building the reader.
        String filePath = source.getFilePath();
        
        try {
            // Create a streaming processor to handle the XLSX file
            StreamingFastExcelReader reader = new StreamingFastExcelReader(filePath, source, details, consumer, deptCode, traceid);
            reader.processFile();
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, ExcelService.class, e.getMessage(), traceid, deptCode, e);
            consumer.accept("STOP");
        }
    }
    
    /**
     * Helper class for streaming FastExcel XLSX file processing
     */
    private class StreamingFastExcelReader {
        private final String filePath;
        private final Source source;
        private final DatasetDetails details;
        private final Consumer<Object> consumer;
        private final String deptCode;
        private final String traceid;
        private final int recordLimit;
        /**
         * Rows handed to processRowValues without error; the takeWhile in processFile reads it to
         * stop the stream at recordLimit, where zero or less means no limit.
         */
        private int rowCount = 0;
        private Map<String, Integer> columnNamesMap = new HashMap<>();
        /**
         * Filled in first-seen order from the header rows, then sorted ascending before data rows
         * are read.
         */
        private List<Integer> columnIndexes = new ArrayList<>();
        private final List<String> colRequested;
        /**
         * As in StreamingXlsReader, nothing adds to this list, so rows are shaped without index
         * selection.
         */
        private final List<Integer> indexIncluded = new ArrayList<>();
        
        /**
         * Same constructor rules as StreamingXlsReader: the record limit is read once, and a null
         * required-column list becomes a local empty list.
         */
        public StreamingFastExcelReader(String filePath, Source source, DatasetDetails details, 
                                    Consumer<Object> consumer, String deptCode, String traceid) {
            this.filePath = filePath;
            this.source = source;
            this.details = details;
            this.consumer = consumer;
            this.deptCode = deptCode;
            this.traceid = traceid;
            this.recordLimit = details.getRecordLimit();
            this.colRequested = source.getRequiredCols() != null ? source.getRequiredCols() : new ArrayList<>();
        }
        
        /**
         * Main method to process the XLSX file in streaming fashion
         */
        public void processFile() throws Exception {
            // One workbook serves the whole read: the sheet is streamed once for headers and once
            // more for data.
            try (InputStream is = new FileInputStream(filePath);
                 ReadableWorkbook workbook = new ReadableWorkbook(is, new ReadingOptions(true, false))) {
                
                String sheetName = source.getDefaultSheetName();
                // Kept 0-based so that comparing it with fastexcel's 1-based row numbers drops
                // exactly the rows above the headers.
                Integer startRow = source.getRowNumber()-1;
                Integer startColumn = columnToIndex(source.getColumnName());
                int headerDepth = source.getHeaderDepth();
                
                org.dhatim.fastexcel.reader.Sheet sheet;
                if (!StringUtils.isEmpty(sheetName)) {
                    sheet = workbook.findSheet(sheetName).orElse(null);
                    if (sheet == null) {
                        throw new IOException("Sheet not found: " + sheetName);
                    }
                } else {
                    sheet = workbook.getFirstSheet();
                }
                
                // Process header rows first (we need this information for all rows)
                try (Stream<org.dhatim.fastexcel.reader.Row> headerStream = sheet.openStream()) {
                    // Same header selection and naming as getMetaDataFastExcel, blank headers
                    // included.
                    List<org.dhatim.fastexcel.reader.Row> headerRows = headerStream
                            .dropWhile(row -> row.getRowNum() <= startRow)
                            .limit(headerDepth)
                            .collect(Collectors.toList());
                    
                    for (org.dhatim.fastexcel.reader.Row row : headerRows) {
                    	int lastindex =-1;
                        for (org.dhatim.fastexcel.reader.Cell cell : row) {
                            int columnIndex = cell != null ? cell.getColumnIndex() : lastindex + 1;
                            lastindex = columnIndex;
                            if (columnIndex < startColumn) continue;
                            
                            if (!columnIndexes.contains(columnIndex)) {
                                columnIndexes.add(columnIndex);
                            }
                            
                             String header = getCellValueAsString(cell);
                             if (header != null && !header.contains("::") && !StringUtils.isBlank(header)) {
                                 columnNamesMap.put(header.trim(), columnIndex);
                             } else {
                                 columnNamesMap.put("Column " + (columnIndex + 1), columnIndex);
                             }
                        }
                    }
                }
                
                // Sort column indexes for correct order processing
                Collections.sort(columnIndexes);
                
                // Process data rows in a streaming fashion
                try (Stream<org.dhatim.fastexcel.reader.Row> dataStream = sheet.openStream()) {
                    // Sorting before this point makes values follow the columns left to right,
                    // e.g. first-seen [3, 1, 2] becomes [1, 2, 3]. takeWhile reads rowCount, which
                    // forEach raises after each row, so with a limit of 100 the stream ends when
                    // it reaches the row after the hundredth.
                    dataStream
                        .dropWhile(row -> row.getRowNum() <= startRow + headerDepth)
                        // Limit rows if needed
                        .takeWhile(row -> recordLimit <= 0 || rowCount < recordLimit)
                        .forEach(row -> {
                            // A row that throws is logged and skipped without counting toward the
                            // limit, and the stream goes on.
                            try {
                                List<Object> vals = new ArrayList<>();
                                
                                // Map cells by their column index for efficient access
                                Map<Integer, org.dhatim.fastexcel.reader.Cell> cellMap = new HashMap<>();
                                // Cells are keyed by their own column index so gaps in the row
                                // don't shift values.
                                for (org.dhatim.fastexcel.reader.Cell cell : row) {
                                    if (cell != null) {
                                        cellMap.put(cell.getColumnIndex(), cell);
                                    }
                                }
                                
                                // Extract values for required columns
                                for (Integer index : columnIndexes) {
                                    // A column with no cell in this row gives an empty string,
                                    // with no Boolean default as in the POI reader.
                                    org.dhatim.fastexcel.reader.Cell cell = cellMap.get(index);
                                    if (cell == null) {
                                        vals.add("");
                                    } else {
                                        vals.add(getCellValueAsString(cell));
                                    }
                                }
                                
                                // Process each row immediately
                                processRowValues(source, details.getMetaData(), colRequested, indexIncluded, vals, consumer, deptCode, traceid);
                                
                                rowCount++;
                            } catch (Exception e) {
                                AuditLoggerUtil.log(6, 2, ExcelService.class, "Error processing row: " + e.getMessage(), traceid, deptCode, e);
                            }
                        });
                }
                // Sent after the stream ends, whether it ended at the limit or at the last row.
                consumer.accept("STOP");
            } catch (Exception e) {
                // Failures outside a single row, such as an unknown sheet, are logged and answered
                // with "STOP"; rows already sent stay sent.
                AuditLoggerUtil.log(6, 2, ExcelService.class, e.getMessage(), traceid, deptCode, e);
                consumer.accept("STOP");
            }
        }
    }
    
    /**
     * Helper method to process row values and send them to the consumer
     * This centralizes the row handling shared by the readers
     */
    private void processRowValues(Source source, List<MetaData> metaData, List<String> colRequested, 
                                List<Integer> indexIncluded, List<Object> vals, 
                                Consumer<Object> consumer, String deptCode, String traceid) {
    
    	// Shapes one row of values. With the advanced-script flag it emits a map keyed by metadata
    	// key, otherwise a list; when indexIncluded is non-empty, values are picked by those
    	// positions in that order and converted by type, otherwise they are matched to metadata by
    	// position and filtered by colRequested.
    	if (source.getisAdvanceScript()) {
            if (indexIncluded.size() > 0) {
            Map<String, Object> vlp = new HashMap<>();
            indexIncluded.forEach(g->{
            	// A missing or blank metadata key becomes "", so several such columns share one
            	// map entry and the last one wins.
            	String aliasKey = metaData != null && g < metaData.size() 
                        && metaData.get(g) != null && StringUtils.isNotBlank(metaData.get(g).getKey()) ? metaData.get(g).getKey() : "";
            	// Date, timestamp and datetime columns with a non-blank ctype are reformatted with
            	// changeDateFormat; a missing value becomes null.
            	if(metaData!= null && metaData.size()>0 && g<metaData.size()  && (metaData.get(g).getType().equalsIgnoreCase("date")||metaData.get(g).getType().equalsIgnoreCase("timestamp")
            			|| metaData.get(g).getType().equalsIgnoreCase("datetime")) && metaData.get(g).getCtype() != null && StringUtils.isNotBlank(metaData.get(g).getCtype())) {
            		if(g < vals.size() && vals.get(g) != null){
                        vlp.put(aliasKey, DataCommonUtility.changeDateFormat(vals.get(g).toString(),metaData.get(g).getCtype(),deptCode,traceid));
            		}
            		else {
            			vlp.put(aliasKey, null);
            		}
            	}
            	else if(metaData!= null && metaData.size()>0 && g<metaData.size() && metaData.get(g).getType().equalsIgnoreCase("string") && metaData.get(g).getCtype() != null && StringUtils.isNotBlank(metaData.get(g).getCtype())) {
            		if(g < vals.size() && vals.get(g) != null){
                        vlp.put(aliasKey, DataCommonUtility.changeStringFormat(vals.get(g).toString(),metaData.get(g).getCtype(),deptCode,traceid));
                    }
            		else {
            			vlp.put(aliasKey, null);
            		}
            	}
            	else if(g < vals.size()){
                    vlp.put(aliasKey, vals.get(g));
                }
            	else {
                    vlp.put(aliasKey, null);
                }                
            });
            consumer.accept(vlp);
            } else {
                // Maps by position: with keys [id, name, age], values [7, "Ann", 30] and
                // colRequested [name], the result is {name="Ann"}; values past the end of the
                // metadata are dropped, and an empty colRequested keeps every key.
                Map<String, Object> copy = new HashMap<>();
                // Use metaData instead of colRequested to map values to columns
                for (int j = 0; j < vals.size(); j++) {
                    if (j < metaData.size()) {
                        // Get the alias from metadata for this column position
                        String aliasKey = metaData.get(j) != null && StringUtils.isNotBlank(metaData.get(j).getKey()) 
                                ? metaData.get(j).getKey() : "";
                        
                        // If colRequested is empty or contains this column, add it to results
                        if (colRequested.isEmpty() || colRequested.contains(aliasKey)) {
                            copy.put(aliasKey, vals.get(j));
                        }
                    }
                }
                consumer.accept(copy);
            }
        } else {
            // List form of the index selection above: the same conversions apply, but a missing
            // position adds null so the list keeps one slot per listed index.
            if (indexIncluded.size() > 0) {
                List<Object> vlp = new ArrayList<>();
                indexIncluded.forEach(g->{
                	if(g < vals.size()){
                		if(metaData!= null && g<metaData.size() && metaData.size()>0 && (metaData.get(g).getType().equalsIgnoreCase("date")|| metaData.get(g).getType().equalsIgnoreCase("timestamp") 
                        		|| metaData.get(g).getType().equalsIgnoreCase("datetime")) && metaData.get(g).getCtype() != null && StringUtils.isNotBlank(metaData.get(g).getCtype())) {
                        	if(vals.get(g) != null){
                                vlp.add(DataCommonUtility.changeDateFormat(vals.get(g).toString(),  metaData.get(g).getCtype(),deptCode,traceid));
                        	}
                        	else {
                        		vlp.add(null); 
                        	}
                        }
                        else if(metaData!= null && g<metaData.size()&& metaData.size()>0 && metaData.get(g).getType().equalsIgnoreCase("string") && metaData.get(g).getCtype() != null && StringUtils.isNotBlank(metaData.get(g).getCtype())) {
                        	if(vals.get(g) != null){
                                vlp.add(DataCommonUtility.changeStringFormat(vals.get(g).toString(),  metaData.get(g).getCtype(),deptCode,traceid));
                        	}
                        	else {
                        		vlp.add(null); 
                        	}
                        }else {vlp.add(vals.get(g));}
                    }
                    else {
                		vlp.add(null);
                	}
                });
                consumer.accept(vlp);
            } else {
                // Keeps, in metadata order, every column whose alias or key is requested; a column
                // with no value at its position adds "". With aliases [A, B], keys [a, b],
                // colRequested [b] and values ["1", "2"], the result is ["2"].
                if (!colRequested.isEmpty() && metaData != null) {
                    // Create a list to hold filtered values
                    List<Object> filteredVals = new ArrayList<>();
                    
                    // For each column in metadata
                    for (int j = 0; j < metaData.size(); j++) {
                        String aliasKey = metaData.get(j).getAlias();
                        String key = metaData.get(j).getKey();
                        
                        // If this column is requested (match either alias or key)
                        if (colRequested.contains(aliasKey) || colRequested.contains(key)) {
                            // If we have a value for this position from vals, use it
                            if (j < vals.size()) {
                                filteredVals.add(vals.get(j));
                            } else {
                                // If not, add empty string
                                filteredVals.add("");
                            }
                        }
                    }
                    consumer.accept(filteredVals);
                } else {
                    // With nothing requested or no metadata, the row goes out as read, one value
                    // per header column.
                    consumer.accept(vals);
                }
            }
        }
    }
    
    /**
     * Gets a cell value as a string, handling different cell types appropriately
     */
    private String getCellValueAsString(org.dhatim.fastexcel.reader.Cell cell) {
        // Turns a fastexcel cell into text; any exception while reading it gives an empty string.
        if (cell == null) return "";
        
        try {
            // Date-formatted numbers are read through asDate, so they print in LocalDateTime's ISO
            // text, as the POI reader does; other cells use their raw value.
            Object value = isDateCell(cell) ? cell.asDate() : cell.getValue();
            if (value == null) return "";
            
            if (value instanceof String) {
                return (String) value;
            } else if (value instanceof Number) {
                Number num = (Number) value;
                
                // Handle large decimal numbers
                if (num instanceof java.math.BigDecimal) {
                    java.math.BigDecimal bd = (java.math.BigDecimal) num;
                    // A BigDecimal is whole when stripping trailing zeros leaves a scale of 0 or
                    // below: 12.000 gives "12" and 1.2E+3 gives "1200"; BigDecimal.longValue keeps
                    // only the low 64 bits, so values past the long range wrap.
                    if (bd.stripTrailingZeros().scale() <= 0) {
                        // Remove unnecessary decimal places
                        return String.valueOf(bd.longValue());
                    }
                    // Fractions keep BigDecimal's own text, so 12.50 stays "12.50".
                    return bd.toString();
                }
                
                // Regular numeric handling
                if (num.doubleValue() == Math.floor(num.doubleValue())) {
                    return String.valueOf(num.longValue());
                } else {
                    return num.toString();
                }
            } else if (value instanceof Boolean) {
                return String.valueOf(value);
            } else if (value instanceof java.time.LocalDate) {
                return value.toString();
            } else if (value instanceof java.time.LocalDateTime) {
                return value.toString();
            }
            
            return value.toString();
        } catch (Exception e) {
            // A cell that can't be read is emitted as an empty value.
            return "";
        }
    }
    
    // The same labels as the POI getCellType, so that .xlsx and .xls files give the same types.
    private String getCellType(org.dhatim.fastexcel.reader.Cell cell) {
        if (cell == null) return "STRING";
        switch (cell.getType()) {
            case BOOLEAN:
                return "BOOLEAN";
            // Same date-first order as the POI version, since a date is a number with a date
            // format; 7 is "INTEGER" and 7.25 is "DOUBLE".
            case NUMBER:
                if (isDateCell(cell)) {
                    return "DATE";
                }
                double value = cell.asNumber().doubleValue();
                return value == Math.floor(value) ? "INTEGER" : "DOUBLE";
            // Any other cell type is "STRING".
            default:
                return "STRING";
        }
    }

    // fastexcel gives a date as a number; its format, read when the workbook opens with ReadingOptions(true, false), tells it apart.
    private boolean isDateCell(org.dhatim.fastexcel.reader.Cell cell) {
        // A null format id means no number format was read, which counts as not a date; otherwise
        // POI's DateUtil decides from the format id and the pattern text.
        return cell.getType() == org.dhatim.fastexcel.reader.CellType.NUMBER && cell.getDataFormatId() != null
                && DateUtil.isADateFormat(cell.getDataFormatId(), cell.getDataFormatString());
    }
    /**
     * Converts column letters to a 0-based index in base 26, with A counting as 1: "A" gives 0,
     * "Z" gives 25, and "AA" gives 1*26+1-1 = 26. Null or empty means column A. Letters are
     * expected in uppercase; other characters are counted by their offset from 'A', so "a" gives
     * 32, and long strings can pass the int range.
     */
    public int columnToIndex(String column) {
	    if (column == null || column.isEmpty()) return 0;
	    int index = 0;
	    for (char c : column.toCharArray()) {
	        index = index * 26 + (c - 'A' + 1);
	    }
	    return index - 1;
	}
  
}
