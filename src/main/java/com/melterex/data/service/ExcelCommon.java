/*
 * Reads one sheet of an Excel workbook with a streaming reader, from the source's file path when
 * one is set or else from the given stream, and reports results to a consumer. getMetaDataXlsx
 * builds column metadata from the header rows and the first data row. getDataXlsx repeats that
 * header and type pass, then sends every data row, shaped by processRowValues, as either a list or
 * a key-to-value map. Both find the header by the source's row number, header depth and starting
 * column, which columnToIndex turns into an index. Both end each run, including runs that fail
 * inside their try blocks, by sending the string "STOP".
 */
package com.melterex.data.service;

import com.melterex.data.utils.ExcelUtility;
import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DateUtil;
import org.dhatim.fastexcel.reader.Cell;
import org.dhatim.fastexcel.reader.CellType;
import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.ReadingOptions;
import org.dhatim.fastexcel.reader.Row;
import org.dhatim.fastexcel.reader.Sheet;

public class ExcelCommon implements Serializable{

	/**
	 * Sends the metadata list and then "STOP" to cons, and also stores the list on poj. Only
	 * "STOP" is sent when no row follows the header rows or when anything in the try throws.
	 * extra_info is not read.
	 */
	public void getMetaDataXlsx(DatasetDetails poj,DatasetDetails.Source src,Map<String,Object> extra_info,InputStream stream,Consumer<Object> cons,String deptCode, String traceid) {
	    String fname = src.getFilePath();
		String defaultSheetName = src.getDefaultSheetName();
		// Holds the index of each header cell at or after the starting column, in first-seen
		// order, including cells whose text is later rejected as a name; the type pass walks this
		// list.
		List<Integer> indexIncluded = new ArrayList<>();
		// The first flag makes the reader load cell format ids and strings, which the date
		// detection below reads.
		ReadingOptions options = new ReadingOptions(true, false);
	    // A set file path wins over the stream, and whichever is used is closed when the try ends.
	    try (InputStream is = fname != null ? new FileInputStream(fname) : new BufferedInputStream(stream);
	         ReadableWorkbook wbook = new ReadableWorkbook(is, options)) {

	        List<MetaData> columnNames = new ArrayList<>();
	        List<Integer> indexIncluded2 = new ArrayList<>();
		    List<String> headerValues = new ArrayList<>();
	        // Maps header text to column index; a later cell with the same trimmed text, in the
	        // same or a deeper header row, replaces the earlier index.
	        Map<String, Integer> colnames_hm = new HashMap<>();

	        if (src.getRequiredCols() == null) {
	            src.setRequiredCols(new ArrayList<>());
	        }
	        List<String> colRequested = src.getRequiredCols();

	        Map<Integer, String> dataHeaderType = new HashMap<>();
	        Integer rowNumber = src.getRowNumber();
	        // Turns the starting column letters into a zero-based index, so "C" skips columns 0
	        // and 1.
	        Integer col_num = columnToIndex(src.getColumnName());

	        // Get the sheet to process
	        Sheet sheet;
	        if (!StringUtils.isEmpty(defaultSheetName)) {
	            // A named sheet that is absent throws here and ends in the catch below, which logs
	            // it and sends "STOP".
	            sheet = wbook.findSheet(defaultSheetName).orElseThrow(() -> new IOException("Sheet not found: " + defaultSheetName));
	        } else {
	            sheet = wbook.getFirstSheet();
	        }

	        // First, collect all header rows
	        List<Row> headerRows = new ArrayList<>();
	        Row first_row_val = null;

	        // Only the header rows and one data row are pulled from the stream, so the rest of the
	        // sheet is not read.
	        try (Stream<Row> rowStream = sheet.openStream()) {
	            // Skip rows before the header
	            Iterator<Row> headerIterator = rowStream
	                    .dropWhile(r -> r.getRowNum() < rowNumber)
	                    .iterator();

	            // Process header rows
	            for (int i = 0; i < src.getHeaderDepth(); i++) {
	                // With fewer rows than the header depth, the rows found are used and
	                // first_row_val stays null.
	                if (headerIterator.hasNext()) {
	                    headerRows.add(headerIterator.next());
	                } else {
	                    break; // No more rows available
	                }
	            }

	            // Get first data row after headers
	            if (headerIterator.hasNext()) {
	                first_row_val = headerIterator.next();
	            }
	        }

	        // Process all header rows to create column mappings
	        for (Row headerRow : headerRows) {
	            headerRow.forEach(cell -> {
	                if (cell != null) {
	                    int ind = cell.getColumnIndex();

	                    // Skip columns before the starting column
	                    if (ind < col_num) {
	                        // This return leaves only this cell's lambda, and the loop carries on
	                        // with the next cell.
	                        return;
	                    }

	                    // Track included indices
	                    if (!indexIncluded.contains(ind)) {
	                        indexIncluded.add(ind);
	                    }

	                    // Get header value
	                    String header_val = cell.getText();

	                    // Skip invalid headers
	                    if (header_val == null || header_val.contains("::") || StringUtils.isBlank(header_val)) {
		                    // Blank names and names containing "::" get no entry in colnames_hm,
		                    // but their index stays in indexIncluded.
		                    return;
	                    } 
	                    // Add to column map
	                    colnames_hm.put(header_val.trim(), ind);
	                }
	            });
	        }

	        // Process first data row to determine data types
	        if (first_row_val != null) {
	            Row finalFirstRowVal = first_row_val;
	            // This is the index of the last cell the reader holds for the row; columns past it
	            // get STRING.
	            int row_size = finalFirstRowVal.getCellCount() - 1;

	            indexIncluded.forEach(ind -> {
	                String type = null;
	                if (row_size < ind) {
	                    type = "STRING";
	                    dataHeaderType.put(ind, type);
	                } else {
	                    Cell cell = finalFirstRowVal.getCell(ind);

	                    if (cell != null) {
	                        // A number cell with a date format is typed as DATE. Cell types
	                        // are only sampled from this first data row.
	                        if (cell.getType() == CellType.NUMBER && cell.getDataFormatId() != null && DateUtil.isADateFormat(cell.getDataFormatId(), cell.getDataFormatString())) {
	                            type = "DATE";
	                        } else {
	                            // Other cells are typed by ExcelUtility from their value, and a
	                            // null result falls back to STRING.
	                            type = (new ExcelUtility()).getMetaDataForExcelType(cell.getValue());

	                            if (type == null) {
	                                type = "STRING";
	                            }
	                        }

	                        dataHeaderType.put(ind, type);
	                    } else {
	                        type = "STRING";
	                        dataHeaderType.put(ind, type);
	                    }
	                }
	            });

	            // Header names ordered by column position
	            headerValues.addAll(colnames_hm.entrySet().stream()
                        .sorted(Map.Entry.comparingByValue()) 
                        .map(Map.Entry::getKey)  
                        .collect(Collectors.toList()));
	        
	            // indexIncluded2 is passed in empty and is not read after this call.
	            columnNames  = new ExcelUtility().getMetaDataForExcel(headerValues, src, poj, poj.getMetaData(), colRequested,
	                    src.getName(), poj.getExecutedFrom(), indexIncluded2,dataHeaderType,colnames_hm);

	            poj.setMetaData(columnNames);

	            cons.accept(columnNames);
	            // Consumers get the metadata list first and then "STOP" as the end marker.
	            cons.accept("STOP");
	            return;
	        }

	        // With no data row after the headers, no metadata is built or stored and only the end
	        // marker goes out.
	        cons.accept("STOP");
	    } catch (Exception e) {
	    	AuditLoggerUtil.log(6, 2, ExcelCommon.class, e.getMessage(), traceid, deptCode, e);
		    cons.accept("STOP");
	    }
	}

	/**
	 * Every row after the header is buffered in memory before any is sent. The method then sends
	 * each row through processRowValues and finishes with "STOP".
	 */
	public void getDataXlsx(DatasetDetails poj,DatasetDetails.Source src,Map<String,Object> extra_info,InputStream fil,Consumer<Object> cons,String deptCode, String traceid) {
		String fname = src.getFilePath();
		String defaultSheetName = src.getDefaultSheetName();
		Integer rowNumber = src.getRowNumber();
		Integer col_num = columnToIndex(src.getColumnName());
		ReadingOptions options = new ReadingOptions(true, false);

		// Unlike getMetaDataXlsx, the given stream is used here without a buffering wrapper.
		try (InputStream is = fname != null ? new FileInputStream(fname) : fil;
			 ReadableWorkbook wb = new ReadableWorkbook(is, options)) {

			if (src.getRequiredCols() == null) {
				src.setRequiredCols(new ArrayList<>());
			}

			List<String> colRequested = src.getRequiredCols();
			int limit = poj.getRecordLimit();

			Sheet sheet;

			if (!StringUtils.isEmpty(defaultSheetName)) {
				sheet = wb.findSheet(defaultSheetName)
						.orElseThrow(() -> new IOException("Sheet not found: " + defaultSheetName));
			} else {
				sheet = wb.getFirstSheet();
			}

			// rowcount counts passes of the send loop below; the record limit is compared against
			// it.
			Map<String, Object> obj = new HashMap<>();
			obj.put("rowcount", 0);
			List<Integer> indexIncluded = new ArrayList<>();
			List<String> headerValues = new ArrayList<>();
			List<MetaData> columnNames = new ArrayList<>();
			Map<String, Integer> colnames_hm = new HashMap<>();
			Map<Integer, String> dataHeaderType = new HashMap<>();
			List<Row> headerRows = new ArrayList<>();
			Row first_row_val = null;
			// Holds every row after the first data row, so memory use grows with the sheet.
			List<Row> dataRows = new ArrayList<>();

			// Read header rows, the first data row and all remaining rows
			try (Stream<Row> rowStream = sheet.openStream()) {
				Iterator<Row> iterator = rowStream
						.dropWhile(r -> r.getRowNum() < rowNumber)
						.iterator();

				// Collect header rows based on depth
				for (int i = 0; i < src.getHeaderDepth(); i++) {
					if (iterator.hasNext()) {
						headerRows.add(iterator.next());
					}
				}

				// Get first data row
				if (iterator.hasNext()) {
					first_row_val = iterator.next();
				}

				// Collect all remaining data rows
				while (iterator.hasNext()) {
					dataRows.add(iterator.next());
				}
			}

			// Process headers (same as getMetaDataXlsx)
			for (Row headerRow : headerRows) {
				// Uses the same header rules as getMetaDataXlsx: earlier columns are skipped,
				// every other index is tracked, and only non-blank names without "::" are mapped.
				headerRow.forEach(cell -> {
					if (cell != null) {
						int ind = cell.getColumnIndex();
						if (ind < col_num) return;

						if (!indexIncluded.contains(ind)) {
							indexIncluded.add(ind);
						}

						String header_val = cell.getText();
						if (header_val == null || header_val.contains("::") || StringUtils.isBlank(header_val)) return;

						colnames_hm.put(header_val.trim(), ind);
					}
				});
			}

			// Process data types from first data row
			if (first_row_val != null) {
				// Types come from the first data row only; with no data row, dataHeaderType stays
				// empty.
				Row finalFirstRowVal = first_row_val;
				int row_size = finalFirstRowVal.getCellCount() - 1;

				indexIncluded.forEach(ind -> {
					String type = null;
					if (row_size < ind) {
						type = "STRING";
						dataHeaderType.put(ind, type);
					} else {
						Cell cell = finalFirstRowVal.getCell(ind);
						if (cell != null) {
							if (cell.getType() == CellType.NUMBER && cell.getDataFormatId() != null && DateUtil.isADateFormat(cell.getDataFormatId(), cell.getDataFormatString())) {
								type = "DATE";
							} else {
								type = new ExcelUtility().getMetaDataForExcelType(cell.getValue());
								if (type == null) type = "STRING";
							}
							dataHeaderType.put(ind, type);
						} else {
							type = "STRING";
							dataHeaderType.put(ind, type);
						}
					}
				});
			}

			try {
				// Combine first data row and remaining rows
				List<Row> remainingDataRows = new ArrayList<>();
				// The first data row was held back for typing, so it is put back at the front
				// here.
				if (first_row_val != null) {
					remainingDataRows.add(first_row_val);
				}
				remainingDataRows.addAll(dataRows); // Add all remaining rows

				// Iterate over the buffered data rows
				Iterator<Row> iterator = remainingDataRows.iterator();
				// This loop body runs once, because the break after the inner loop ends it.
				while (true) {
					// Handle metadata generation
					if (!poj.isMetaFlag() && ((int)obj.get("rowcount")) == 0) {
						headerValues.addAll(colnames_hm.entrySet().stream()
								.sorted(Map.Entry.comparingByValue())
								.map(Map.Entry::getKey)
								.collect(Collectors.toList()));

						// getMetaDataForExcel refills indexIncluded with the metadata's columns, in its order.
						indexIncluded.clear();
						columnNames = new ExcelUtility().getMetaDataForExcel(
								headerValues,
								src, poj, poj.getMetaData(),
								colRequested,
								src.getName(),
								src.getType(),
								indexIncluded,
								dataHeaderType,
								colnames_hm
						);
						poj.setMetaData(columnNames);
					}

					// Process data rows
					while (iterator.hasNext()) {
						// The limit counts loop passes, and the first pass reads no row, so the
						// count runs one ahead of the rows sent. A limit of zero or below means
						// no limit.
						if (limit > 0 && ((int)obj.get("rowcount")) > limit) {
							// Worked through with a limit of 2: pass 0 reads nothing and sets
							// rowcount to 1, and passes 1 and 2 send two rows. At rowcount 3 this
							// branch is taken, so exactly two rows go out.
							cons.accept("STOP");
							return;
						}
						List<MetaData> metaData = poj.getMetaData();

						// The pass with rowcount 0 consumes no row
						if (((int)obj.get("rowcount")) != 0) {
							// next follows the loop's hasNext check, and the rowcount-0 pass
							// leaves the iterator where it was.
							Row row = iterator.next();

							int row_size = row.getCellCount() - 1;
							// Builds one value per tracked column in indexIncluded order, finding
							// each column's metadata by its position in that list.
							List<Object> vals = indexIncluded.stream()
									.map(index -> {
										if (row_size < index) {
											// Missing cells: "FALSE" for booleans, empty string otherwise
											if (metaData.get(indexIncluded.indexOf(index)).getType().equalsIgnoreCase("Boolean"))
												return "FALSE";
											else
												return "";
										}

										// Date columns keep only the date part, datetime columns
										// the full date-time text, and time columns only the time
										// part; other types use the value's own toString.
										Object value = row.getCell(index) == null
												? ""   // No cell in sheet, regardless of type
												: row.getCell(index).getValue() == null
												? ""   // Cell exists but no value, regardless of type
												:
												(metaData.get(indexIncluded.indexOf(index)).getType().equalsIgnoreCase("date")) ?
														row.getCell(index).asDate().toLocalDate().toString()
														: metaData.get(indexIncluded.indexOf(index)).getType().equalsIgnoreCase("datetime") ?
														row.getCell(index).asDate().toString()
														: metaData.get(indexIncluded.indexOf(index)).getType().equalsIgnoreCase("time") ?
														row.getCell(index).asDate().toLocalTime().toString()
														: row.getCell(index).getValue().toString()

										;  // Has value: use it

										return value;
									})
									.collect(Collectors.toList());
							processRowValues(src, metaData, colRequested, indexIncluded, vals, cons,deptCode, traceid);
						}
						// This runs on every pass, including the first pass that reads no row.
						obj.put("rowcount", (int)obj.get("rowcount") + 1);
					}
					break;
				}

				// Reached once all buffered rows are sent without hitting the limit.
				cons.accept("STOP");
			} catch (Exception e) {
				// A failure partway through still ends with "STOP", after any rows already sent.
				AuditLoggerUtil.log(6, 2, ExcelService.class, e.getMessage(), traceid, deptCode, e);
				cons.accept("STOP");
			}

		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, ExcelService.class, e.getMessage(), traceid, deptCode, e);
			cons.accept("STOP");
		}
	}

	// Helper method to process row values
	private void processRowValues(DatasetDetails.Source src, List<MetaData> metaData, List<String> colRequested,
								  List<Integer> indexIncluded, List<Object> vals,
								  Consumer<Object> cons,String deptCode, String traceid) {
		// Advanced-script sources get one map per row, keyed by metadata key; other sources get a
		// list in column order.
		if(src.getisAdvanceScript())
		{
			if(indexIncluded.size()>0)
			{
				Map<String,Object> vlp = new HashMap<>();
				// g is the column's position in indexIncluded, which vals and metaData follow.
				IntStream.range(0, indexIncluded.size()).boxed().forEach(g -> {
					// Columns whose metadata has no key are stored under "", and later columns
					// overwrite earlier ones.
					String aliasKey1 = (metaData !=null && (g < metaData.size()) && (metaData.get(g) != null) && StringUtils.isNotBlank(metaData.get(g).getKey())) ? metaData.get(g).getKey() : "";
					// Formatting applies only when the column has a non-blank ctype. Date,
					// timestamp and datetime values go through changeDateFormat, string values
					// through changeStringFormat, and everything else is passed unchanged.
					if(metaData != null && metaData.size() >0 && g < metaData.size() && (metaData.get(g).getType().equalsIgnoreCase("date") || metaData.get(g).getType().equalsIgnoreCase("timestamp") || metaData.get(g).getType().equalsIgnoreCase("datetime")) && (metaData.get(g).getCtype() != null && StringUtils.isNotBlank(metaData.get(g).getCtype())))
					{
						if(g < vals.size() && vals.get(g) != null)
							vlp.put(aliasKey1, DataCommonUtility.changeDateFormat(vals.get(g).toString(),metaData.get(g).getCtype(), deptCode, traceid));
						else
							vlp.put(aliasKey1,null);
					}
					else if(metaData != null && metaData.size() >0 && g < metaData.size() && (metaData.get(g).getType().equalsIgnoreCase("string")) && ( metaData.get(g).getCtype() != null && StringUtils.isNotBlank(metaData.get(g).getCtype())))
					{
						if(g < vals.size() && vals.get(g) != null)
							vlp.put(aliasKey1,DataCommonUtility.changeStringFormat(vals.get(g).toString(),metaData.get(g).getCtype(), deptCode, traceid));
						else
							vlp.put(aliasKey1,null);
					}
					else
					{
						// When vals has no value at this position, the column is stored as null.
						if(g < vals.size())
							vlp.put(aliasKey1,vals.get(g));
						else
							vlp.put(aliasKey1,null);
					}
				});

				cons.accept(vlp);
			}
			else
			{
				// With no tracked columns, vals are paired with metaData by position and kept only
				// when colRequested is empty or names the key; values beyond metaData's size are
				// dropped.
				Map<String,Object> copy = new HashMap<>();

				for(int j=0; j<vals.size(); j++) {

					if(j < metaData.size()) {
						String aliasKey = (metaData.get(j) != null && StringUtils.isNotBlank(metaData.get(j).getKey()))
								? metaData.get(j).getKey() : "";

						if(colRequested.isEmpty() || colRequested.contains(aliasKey)) {

							copy.put(aliasKey, vals.get(j));

						}

					}

				}

				cons.accept(copy);
			}
		}
		else
		{
			if(indexIncluded.size()>0)
			{
				// Follows the same formatting rules as the map branch but adds values in order,
				// filling with null where vals is short, so the list has one entry per tracked
				// column.
				List<Object> vlp = new ArrayList<>();
				IntStream.range(0, indexIncluded.size()).boxed().forEach(g -> {

					if(g < vals.size()) {

						if (metaData != null && g < metaData.size() && metaData.size() > 0 && (metaData.get(g).getType().equalsIgnoreCase("date") || metaData.get(g).getType().equalsIgnoreCase("timestamp") || metaData.get(g).getType().equalsIgnoreCase("datetime")) && (metaData.get(g).getCtype() != null && StringUtils.isNotBlank(metaData.get(g).getCtype()))) {
							if (vals.get(g) != null)
								vlp.add(DataCommonUtility.changeDateFormat(vals.get(g).toString(), metaData.get(g).getCtype(), deptCode, traceid));
							else
								vlp.add(null);
						} else if (metaData != null && g < metaData.size() && metaData.size() > 0 && (metaData.get(g).getType().equalsIgnoreCase("string")) && (metaData.get(g).getCtype() != null && StringUtils.isNotBlank(metaData.get(g).getCtype()))) {
							if (vals.get(g) != null)
								vlp.add(DataCommonUtility.changeStringFormat(vals.get(g).toString(), metaData.get(g).getCtype(), deptCode, traceid));
							else
								vlp.add(null);
						} else
							vlp.add(vals.get(g));
					}
					else
					{
						vlp.add(null);
					}

				});

				cons.accept(vlp);
			}
			else if(!colRequested.isEmpty() && metaData != null)
			{
				// Walks metaData rather than vals, keeping a column when colRequested names its
				// alias or key and adding "" when vals does not reach it.
				List<Object> filteredVals = new ArrayList<>();
				for(int j=0; j<metaData.size(); j++) {
					String aliasKey = metaData.get(j).getAlias();

					String key = metaData.get(j).getKey();

					if(colRequested.contains(aliasKey) || colRequested.contains(key)) {
						if(j < vals.size()) {
							filteredVals.add(vals.get(j));
						}
						else
						{
							filteredVals.add("");
						}
					}
				}
				cons.accept(filteredVals);
			}
			else
			{
				// With no tracked columns and nothing requested, the row is sent as built.
				cons.accept(vals);
			}

		}
	}
	/**
	 * Reads the letters as base-26 digits with A as 1, then subtracts one: "A" gives 0, "Z" gives
	 * 25, and "AB" gives 1*26+2-1 = 27. Only capital letters map this way, and an empty string
	 * gives -1, which lets every column through.
	 */
	public int columnToIndex(String column) {
		int index = 0;
		for (char c : column.toCharArray())
			index=index*26+(c-'A'+1);
		return index-1;
	}
}
