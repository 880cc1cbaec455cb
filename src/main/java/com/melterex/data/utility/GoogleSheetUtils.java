/*
 * Reads one Google Sheets source and pushes either its column metadata or its data rows to a
 * consumer. fillBuffer authenticates through AivGoogleOAuthServices with the credential file found
 * by datasourceFile, builds a Sheets client and pages through the sheet with
 * getPaginatedSheetData. The first row read is treated as the header: it yields the column
 * metadata and fills indexIncluded, the column positions that later rows are cut down to. Each
 * later row is emitted as a keyed map for advance scripts, as a list, or as the raw row, with date
 * and string columns reformatted per metadataIN. A "STOP" marker ends the stream on most exits.
 */
package com.melterex.data.utility;

import com.melterex.data.jobservices.AivGoogleOAuthServices;
import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for interacting with Google Sheets.
 */
public class GoogleSheetUtils implements Serializable {

    private DatasetDetails dsdetails;
    /**
     * Alias keys to keep when advance-script rows are built without indexIncluded. An empty list
     * keeps every column.
     */
    private List<String> colRequested;
    private String sourceName;
    /**
     * Column metadata looked up by sheet column position: metadataIN.get(i) supplies the key, type
     * and ctype for cell i of a row.
     */
    private List<MetaData> metadataIN;
    /**
     * When set, fillBuffer requests pages of 5 rows and, after the first data row, emits column
     * metadata instead of rows.
     */
    private boolean metaFlag;
    private Connection con;
    private String hdsName, uName;
    final DatasetDetails.Source source;
    /**
     * Selects map output keyed by metadata key instead of positional list output.
     */
    boolean isAdvanceScript;

    /**
     * Constructor for GoogleSheetUtils.
     *
     * @param source      Source details.
     * @param colRequested Columns requested.
     * @param sourceName  Name of the source.
     * @param metadataIN  Metadata.
     * @param metaFlag    Flag indicating whether metadata is needed.
     * @param details     Dataset details.
     * @param traceid     Trace ID for audit logging.
     */
    public GoogleSheetUtils(DatasetDetails.Source source, List<String> colRequested, String sourceName, List<MetaData> metadataIN,
                            boolean metaFlag, final DatasetDetails details, final String traceid) {
        // Only stores the inputs, so no sheet access happens until fillBuffer is called.
        this.dsdetails = details;
        this.colRequested = colRequested;
        this.sourceName = sourceName;
        this.metadataIN = metadataIN;
        this.metaFlag = metaFlag;
        this.uName = source.getuName() != null ? source.getuName() : null;
        this.source = source;
        this.isAdvanceScript = source.getisAdvanceScript();
    }

    /**
     * Fills the buffer with data fetched from Google Sheets.
     *
     * @param consumer      Consumer to process retrieved data.
     * @param executedFrom  Execution source.
     * @param recordLimit   Record limit.
     * @param deptCode      Department code for audit logging.
     * @param traceid       Trace ID for audit logging.
     */
    public void fillBuffer(Consumer<Object> consumer, String executedFrom, int recordLimit, String deptCode,
                           String traceid) {
        try {
            Map<String, MetaData> metData = null;
            // metData stays null when no metadata came in; it is handed to metaDataSpreadsheet for
            // the header row.
            if (metadataIN != null) {
                metData = DataCommonUtility.getTransformedMetaData(metadataIN);
            }
            String spreadsheetId = source.getSpreadsheetId();
            String range = source.getSheetrange();
            // This check runs before the OAuth setup, so a missing ID fails without touching the
            // credential file.
            if (spreadsheetId == null) {
                throw new IllegalArgumentException("Spreadsheet ID is required");
            }
            // ext_ds must be present, because its user name, name and credential file name drive
            // authentication below.
            DatasetDetails.DataSource ext_ds = source.getDataSource();
            List<MetaData> columnNames = new ArrayList<>();
            new GsonBuilder().serializeNulls().create();
            Map<String, Object> commonObject = new HashMap<>();
            commonObject.put("spreadsheetId", spreadsheetId);
            commonObject.put("range", range);
            commonObject.put("metaResults", new ArrayList<>());
            commonObject.put("ext_ds", ext_ds);
            String userId = ext_ds.getUserName();
            AivGoogleOAuthServices aivGoogleOAuthService = new AivGoogleOAuthServices();
            Map<String, Object> storeDetails = new HashMap<>();
            storeDetails.put("userName", ext_ds.getUserName());
            storeDetails.put("name", ext_ds.getName());
            storeDetails.put("deptCode", deptCode);
            storeDetails.put("cred_file", ext_ds.getG_filename());
            String repoPath = dsdetails.getRepoLoc();
            String uuid = UUID.randomUUID().toString();
            // The credential file is resolved under the dataset's repository location and the
            // given department code. A name leading outside the Datasources folder throws here,
            // before any network call.
            aivGoogleOAuthService.setAivGoogleOAuthService(consumer, dsdetails, source, ext_ds.getUserName(),
                    ext_ds.getName(), datasourceFile(repoPath, deptCode, ext_ds.getG_filename()),
                    deptCode);
            // The token is refreshed only for an already authorized user. getCredential is then
            // asked for the credential in either case.
            if (aivGoogleOAuthService.isAuthenticated(ext_ds.getUserName())) {
                aivGoogleOAuthService.refreshToken(ext_ds.getUserName());
            }
            Credential credential = aivGoogleOAuthService.getCredential(ext_ds.getUserName());

            Sheets sheets = aivGoogleOAuthService.getSheetServices(credential);
            commonObject.put("aivGoogleOAuthService", aivGoogleOAuthService);
            commonObject.put("credential", credential);
            commonObject.put("sheets", sheets);
            commonObject.put("userId", userId);
            // Reading happens when lazy loading is on, or when the source type is set and is
            // neither "pipeline" nor "pds". Example: type "pds" without lazy load, or a null type
            // without lazy load, skips the whole block, and this method then sends neither rows
            // nor "STOP". Type "pds" with lazy load reads.
            if ((source.getType() == null
                    || ((source.getType().equalsIgnoreCase("pipeline") || source.getType().equalsIgnoreCase("pds")) && !dsdetails.isLazyLoad())) == false
                    || dsdetails.isLazyLoad()) {
                int startRow = dsdetails.getOffset();
                // Metadata mode needs only the header and one data row, so 5 rows are requested.
                // Otherwise the dataset limit sets the page size, and a limit of zero or less
                // means 99999999 rows, which in practice is one page for the whole sheet.
                int pageSize = metaFlag ? 5
                        : (dsdetails.getLimit() > 0 ? dsdetails.getLimit() : 99999999);
                int totalRecordsRetrieved = 0,firstColumnIndex = 0;
                List<Object> sampleData = null;
                List<Integer> indexIncluded = new ArrayList<>();
                // rangeName is the default sheet name. The configured range is passed separately,
                // and a non-empty range limits reading to a single page through the break below.
                String rangeName = source.getDefaultSheetName();
                String firstCol = null, lastCol = null;
                boolean isLazyNotNull=false;
                // Lazy loading fixes the column window from row 1 and restarts reading at row 1,
                // so the dataset offset read above has no effect in this mode.
                if (dsdetails.isLazyLoad()) {
                    // Read the header row to find the column span of the sheet
                    String cellRange = String.format("%s!%d:%d", source.getDefaultSheetName(), 1, 1);
                    ValueRange firstRowResponse = sheets.spreadsheets().values().get(spreadsheetId, cellRange)
                            .execute();
                    List<List<Object>> samData = firstRowResponse.getValues()!=null?firstRowResponse.getValues():new ArrayList<>();
                    int lastColumnIndex =0;                  
                    // lastColumnIndex becomes the longest row's cell count, and firstColumnIndex
                    // the 1-based position of the first non-blank cell. Both stay 0 when row 1
                    // comes back empty.
                    for( List<Object> data:samData)    
                    {
                        if(data.size()>lastColumnIndex) {
                            lastColumnIndex=data.size();
                        }
                        
                    	if(firstColumnIndex==0) {
                    		for( int i=0;i<data.size();i++) {
                    			 if(data.get(i)!=null && !data.get(i).toString().trim().isEmpty()) {    
                    			 firstColumnIndex = i+1; 
                    			 break;	 
                    			 }
                    		  }
                    	 }
                    }
                    // Example: header cells ["", "Name", "Age"] give firstColumnIndex 2 and
                    // lastColumnIndex 3, so firstCol is "B" and lastCol is "C". Index 0 converts
                    // to an empty string.
                    firstCol=getColumnLetter(firstColumnIndex);
                    lastCol = getColumnLetter(lastColumnIndex);
                    // isLazyNotNull is passed to getPaginatedSheetData with firstCol and lastCol,
                    // and it is the only case in which the loop below requests more than one page.
                    isLazyNotNull=true;
                    // The first window starts at the header row
                    startRow = 1;
                }

                while (true) {
                    List<List<Object>> data = aivGoogleOAuthService.getPaginatedSheetData(userId, spreadsheetId,
                            rangeName, startRow, pageSize, credential, sheets, range, firstCol, lastCol,isLazyNotNull);

                    // A null or empty page ends the method without a "STOP" from here; the
                    // GoogleSheetServices callers send one after fillBuffer returns.
                    if (data == null || data.isEmpty()) {
                        return;
                    }
                    for (List<Object> row : data) {
                        // A row passes while recordLimit is -1, or while it is positive and not
                        // below the count so far, with the header counted as row 0. Example:
                        // recordLimit 3 lets the header and three data rows through, and the fifth
                        // row triggers "STOP". recordLimit 0, or any negative value other than -1,
                        // stops at the first row before the header is read.
                        if (recordLimit == -1
                                || (recordLimit > 0 && recordLimit >= totalRecordsRetrieved)) {
                            if (totalRecordsRetrieved == 0) {
                                // Only the very first row read is treated as the header, whatever
                                // startRow was. It is turned into column metadata, and
                                // indexIncluded, passed in here, is afterwards read as the column
                                // positions that every later row is reduced to.
                                columnNames.addAll(aivGoogleOAuthService.metaDataSpreadsheet(row, metData, source,
                                        sourceName, dsdetails, source.getRequiredCols(), deptCode, traceid,
                                        indexIncluded));
                            } else if (totalRecordsRetrieved != 0) {
                                if (metaFlag) {
                                    // In metadata mode, the first data row is cut to the included
                                    // columns, with null for cells past the row's end, and handed
                                    // to metaDataSpreadsheetType with the header's metadata. The
                                    // list is then emitted, followed by "STOP", and no further
                                    // rows are read.
                                    aivGoogleOAuthService.metaDataSpreadsheetType(indexIncluded.stream()
                                            .map(c -> c < row.size() ? row.get(c) : null).toList(), columnNames);
                                    consumer.accept(columnNames);
                                    consumer.accept("STOP");
                                    return;
                                } else {
                                    // Advance-script rows become maps keyed by each column's
                                    // metadata key instead of positional lists.
                                    if (isAdvanceScript) {
                                        if (indexIncluded.size() > 0) {
                                            Map<String, Object> valueMap = new HashMap<>();
                                            indexIncluded.forEach(index -> {
                                                // A missing or blank key becomes "", so several such
                                                // columns share one map entry and the last one
                                                // written wins.
                                                String aliasKey = metadataIN != null && metadataIN.get(index) != null
                                                        && StringUtils.isNotBlank(metadataIN.get(index).getKey())
                                                        ? metadataIN.get(index).getKey()
                                                        : "";
                                                // Date, timestamp and datetime columns with a
                                                // non-blank ctype go through changeDateFormat, and
                                                // string columns with a non-blank ctype through
                                                // changeStringFormat. A cell that is null, or
                                                // missing from a short row, becomes null instead of
                                                // being converted.
                                                if ((metadataIN.get(index).getType().equalsIgnoreCase("date")
                                                        || metadataIN.get(index).getType()
                                                        .equalsIgnoreCase("timestamp")
                                                        || metadataIN.get(index).getType()
                                                        .equalsIgnoreCase("datetime"))
                                                        && (metadataIN.get(index)
                                                        .getCtype() != null
                                                        && StringUtils
                                                        .isNotBlank(metadataIN.get(index)
                                                                .getCtype()))) {
                                                    if (index < row.size() && row.get(index) != null) {
                                                        valueMap.put(aliasKey, DataCommonUtility.changeDateFormat(
                                                                row.get(index).toString(),
                                                                metadataIN.get(index).getCtype(), deptCode, traceid));
                                                    } else {
                                                        valueMap.put(aliasKey, null);
                                                    }
                                                } else if (metadataIN.get(index).getType()
                                                        .equalsIgnoreCase("string")
                                                        && metadataIN.get(index).getCtype() != null
                                                        && StringUtils.isNotBlank(metadataIN.get(index).getCtype())) {
                                                    if (index < row.size() && row.get(index) != null) {
                                                        valueMap.put(aliasKey, DataCommonUtility.changeStringFormat(
                                                                row.get(index).toString(),
                                                                metadataIN.get(index).getCtype(), deptCode, traceid));
                                                    } else {
                                                        valueMap.put(aliasKey, null);
                                                    }
                                                } else {
                                                    // Every other column passes its cell through
                                                    // unchanged, or null when the cell lies past the
                                                    // row's end.
                                                    valueMap.put(aliasKey, index < row.size() ? row.get(index) : null);
                                                }
                                            });
                                            consumer.accept(valueMap);
                                        } else {
                                            // Without included indexes, each cell is keyed by
                                            // metadataIN.get(j) by position and kept when
                                            // colRequested is empty or names that key. Cells are
                                            // not converted on this path.
                                            Map<String, Object> copy = new HashMap<>();
                                            for (int j = 0; j < row.size(); j++) {
                                                String aliasKey = metadataIN != null && metadataIN.get(j) != null
                                                        && StringUtils.isNotBlank(metadataIN.get(j).getKey())
                                                        ? metadataIN.get(j).getKey()
                                                        : "";
                                                if (colRequested.size() == 0 || (colRequested.size() > 0
                                                        && colRequested.contains(aliasKey))) {
                                                    copy.put(aliasKey, row.get(j));
                                                }
                                            }
                                            consumer.accept(copy);
                                        }
                                    } else {
                                        if (indexIncluded.size() > 0) {
                                            List<Object> valueList = new ArrayList<>();
                                            indexIncluded.forEach(index -> {
                                                // Same conversion rules as the map branch above, but
                                                // values are appended in indexIncluded order, so
                                                // list positions follow that order rather than sheet
                                                // order.
                                                if ((metadataIN.get(index).getType().equalsIgnoreCase("date")
                                                        || metadataIN.get(index).getType()
                                                        .equalsIgnoreCase("timestamp")
                                                        || metadataIN.get(index).getType()
                                                        .equalsIgnoreCase("datetime"))
                                                        && (metadataIN.get(index)
                                                        .getCtype() != null
                                                        && StringUtils
                                                        .isNotBlank(metadataIN.get(index)
                                                                .getCtype()))) {
                                                    if (index < row.size() && row.get(index) != null) {
                                                        valueList.add(DataCommonUtility.changeDateFormat(
                                                                row.get(index).toString(),
                                                                metadataIN.get(index).getCtype(), deptCode, traceid));
                                                    } else {
                                                        valueList.add(null);
                                                    }
                                                } else if (metadataIN.get(index).getType()
                                                        .equalsIgnoreCase("string")
                                                        && metadataIN.get(index).getCtype() != null
                                                        && StringUtils.isNotBlank(metadataIN.get(index).getCtype())) {
                                                    if (index < row.size() && row.get(index) != null) {
                                                        valueList.add(DataCommonUtility.changeStringFormat(
                                                                row.get(index).toString(),
                                                                metadataIN.get(index).getCtype(), deptCode, traceid));
                                                    } else {
                                                        valueList.add(null);
                                                    }
                                                } else {
                                                    if (row.size() - 1 < index) {
                                                        valueList.add(null);
                                                    } else {
                                                        valueList.add(row.get(index));
                                                    }
                                                }
                                            });
                                            consumer.accept(valueList);
                                        } else {
                                            // With no included indexes, the row list is passed on
                                            // exactly as the sheet returned it.
                                            consumer.accept(row);
                                        }
                                    }
                                }
                            }
                            // The counter includes the header row, and it is this count that the
                            // limit check above compares against.
                            totalRecordsRetrieved++;
                        } else {
                            // Limit reached: the stream ends here, even in the middle of a page.
                            consumer.accept("STOP");
                            return;
                        }
                    }

                    // Without a row window (no lazyLoad, or a range) the read above held every row;
                    // a window shorter than pageSize is the sheet's last. The record limit stops the loop above.
                    if (!isLazyNotNull || StringUtils.isNotEmpty(range) || data.size() < pageSize) {
                        break;
                    }

                    // Example: pageSize 100 starting at row 1 requests row 101 next. A page of 40
                    // rows would already have ended the loop.
                    startRow += pageSize;
                }

                // Reached once the paging loop ends normally, so "STOP" follows the final row.
                consumer.accept("STOP");
            }
        } catch (Exception e) {
            // Any failure, including the spreadsheet ID check above, is audit-logged and the
            // stream is still closed with "STOP".
            AuditLoggerUtil.log(6, 2, GoogleSheetUtils.class, e.getMessage(), traceid, deptCode, e);
            consumer.accept("STOP");
        }
    }

    /**
     * Builds repository/department/Resources/Datasources/fileName and throws
     * IllegalArgumentException when the path leaves the repository, leaves the folder, or names
     * the folder itself. Example: with repository "/repo", department "../other" resolves the
     * folder to /other/Resources/Datasources, outside /repo, so the call is refused before the
     * file name is considered.
     */
    private static String datasourceFile(String repository, Object department, Object fileName) {
        String folderName = repository + "/" + department + "/Resources/Datasources";
        Path root = Paths.get(repository + "/").toAbsolutePath().normalize();
        Path folder = Paths.get(folderName).toAbsolutePath().normalize();
        Path file = Paths.get(folderName + "/" + fileName).toAbsolutePath().normalize();
        if (!folder.startsWith(root) || !file.startsWith(folder) || file.equals(folder)) {
            throw new IllegalArgumentException("Invalid datasource file: " + fileName);
        }
        return folderName + "/" + fileName;
    }

    // Helper method to convert column index to Excel-style letters
    private String getColumnLetter(int columnIndex) {
        // Converts a 1-based column number to sheet letters in bijective base 26: subtracting 1
        // before each step makes 26 give "Z" and 27 give "AA". Example: 28 gives remainder 1
        // ('B'), then 27 / 26 = 1 gives remainder 0 ('A'), so the result is "AB". Zero or a
        // negative number gives "".
        StringBuilder columnLetter = new StringBuilder();
        while (columnIndex > 0) {
            int remainder = (columnIndex - 1) % 26;
            columnLetter.insert(0, (char) (remainder + 'A'));
            columnIndex = (columnIndex - 1) / 26;
        }
        return columnLetter.toString();
    }
}
