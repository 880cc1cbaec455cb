/*
 * Links a department's Google account to read-only Sheets and Drive access, then lists
 * spreadsheets and reads their cells and column metadata. Either setup method builds the OAuth
 * code flow, with credentials stored as files under the repository's department Datasources
 * folder. Every other flow-based method depends on that flow, so setup must run first; until then
 * each such call fails inside its own try and returns null, false or nothing. Sign-in runs
 * getAuthorizationUrl, then handleCallback, which stores tokens under a user id; refreshToken and
 * isAuthenticated check those tokens, and the listing and reading methods load them. Errors are
 * logged through AuditLoggerUtil rather than thrown.
 */
package com.melterex.data.jobservices;

import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;
import com.melterex.data.utility.AppSettings;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleRefreshTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.DataStore;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

// Each use gets its own instance: the flow and secrets below belong to one department's sign-in.
@Service
@Scope("prototype")
public class AivGoogleOAuthServices {

    /**
     * Shared by every instance for parsing secrets and API responses.
     */
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    /**
     * Stays null until a setup method succeeds, and keeps its old value if setup fails, because
     * the exception is only logged.
     */
    private GoogleAuthorizationCodeFlow flow;
    /**
     * Kept for refreshToken, which needs the client id and secret for its own refresh request.
     */
    private GoogleClientSecrets clientSecrets;

    /**
     * These two read-only scopes are what the consent URL asks for, so stored tokens grant no
     * write access to sheets or files.
     */
    private static final List<String> SCOPES = Arrays.asList(
        "https://www.googleapis.com/auth/spreadsheets.readonly",
        "https://www.googleapis.com/auth/drive.readonly"
    );

    public void setAivInternalGoogleOAuthService(String repoLoc, String userName, String name, String path, String deptCode) {
        try {
            clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, new FileReader(path));
            // With repoLoc "/data" and deptCode "D1" the store lives in
            // "/data/D1/Resources/Datasources/"; the store name picks one data store, kept as a
            // file named by that id in this directory.
            File dataStoreDir = new File(repoLoc + "/" + deptCode + "/Resources/Datasources/");
            FileDataStoreFactory dataStoreFactory = new FileDataStoreFactory(dataStoreDir);
            
            DataStore<StoredCredential> credentialDataStore = dataStoreFactory.getDataStore(name);
            
            // Offline access makes the token endpoint return a refresh token with the first access
            // token.
            flow = new GoogleAuthorizationCodeFlow.Builder(
                    GoogleNetHttpTransport.newTrustedTransport(), JSON_FACTORY, clientSecrets, SCOPES)
                    .setCredentialDataStore(credentialDataStore)
                    .setTokenServerUrl(new GenericUrl(AppSettings.GOOGLE_TOKEN_SERVER_URL))
                    .setAccessType("offline")
                    .build();
        } catch (Exception e) {
            // Nothing is rethrown, so a bad secrets path only shows up later, when flow is still
            // null.
            AuditLoggerUtil.log(6, 2, AivGoogleOAuthServices.class, e.getMessage(), "Google Sheet", "Default", e);
        }
    }

    /**
     * Builds the same flow as setAivInternalGoogleOAuthService but takes the repository location
     * from the dataset details.
     */
    public void setAivGoogleOAuthService(Consumer<Object> buf, DatasetDetails details, DatasetDetails.Source source,
			String userName, String name, String path, String deptCode) {
		try {

			clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, new FileReader(path));
			File dataStoreDir = new File(details.getRepoLoc() + "/" + deptCode + "/Resources/Datasources/");
			FileDataStoreFactory dataStoreFactory = new FileDataStoreFactory(dataStoreDir);

			DataStore<StoredCredential> credentialDataStore = dataStoreFactory.getDataStore(name);

			flow = new GoogleAuthorizationCodeFlow.Builder(GoogleNetHttpTransport.newTrustedTransport(), JSON_FACTORY,
					clientSecrets, SCOPES).setCredentialDataStore(credentialDataStore)
					.setTokenServerUrl(new GenericUrl(AppSettings.GOOGLE_TOKEN_SERVER_URL)).setAccessType("offline").build();
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, AivGoogleOAuthServices.class, e.getMessage(), "Google Sheet", "Default", e);
		}
	}
    
    /**
     * The redirect URI built here must match the one handleCallback sends when it exchanges the
     * code, or the token request is refused. The prompt forces both the account chooser and the
     * consent screen, so Google issues a refresh token again. The state value comes back on the
     * callback.
     */
    public String getAuthorizationUrl(String state, String baseurl) {
    	try {
        return flow.newAuthorizationUrl()
                .setRedirectUri(baseurl+"/v5/allow/callback")
                .setState(state)
                .setAccessType("offline")
                .set("prompt", "consent select_account").build();
    	}catch (Exception e) {
    		AuditLoggerUtil.log(6, 2, AivGoogleOAuthServices.class, e.getMessage(), "Google Sheet", "Default", e);
			return null;
		}
    }

    /**
     * Exchanges the callback's code for tokens and writes them to the flow's data store under
     * userId, the key that getCredential, listSheets and listInnerSheets later load.
     */
    public void handleCallback(String code, String userId, String baseurl) {
        try {
            GoogleTokenResponse tokenResponse = flow.newTokenRequest(code)
                    .setRedirectUri(baseurl+"/v5/allow/callback")
                    .execute();

            StoredCredential credential = new StoredCredential();
            credential.setAccessToken(tokenResponse.getAccessToken());
            // If the response carries no refresh token, null is stored, and refreshToken will
            // later log that re-authentication is needed.
            credential.setRefreshToken(tokenResponse.getRefreshToken());
            // An expires-in of 3599 seconds gives an expiry of now plus 3,599,000 ms.
            credential.setExpirationTimeMilliseconds(System.currentTimeMillis() + tokenResponse.getExpiresInSeconds() * 1000);

            flow.getCredentialDataStore().set(userId, credential);
        } catch (Exception e) {
			AuditLoggerUtil.log(6, 2, AivGoogleOAuthServices.class, e.getMessage(), "Google Sheet", "Default", e);
		}
    }

    /**
     * Renews the access token only when it expires within the next 60 seconds; a user with no
     * stored credential is left alone.
     */
    public void refreshToken(String userId) {
        try {
            StoredCredential credential = flow.getCredentialDataStore().get(userId);
            if (credential != null) {
                String refreshToken = credential.getRefreshToken();
                if (refreshToken == null) {
                    // Thrown into this method's own catch, so the caller sees only a log entry.
                    throw new IOException("Refresh token is missing. Re-authentication is required.");
                }

                long currentTime = System.currentTimeMillis();
                // With expiry 30 s away, 30,000 ≤ 60,000 ms and the token is renewed; with expiry
                // 5 minutes away nothing happens.
                if (credential.getExpirationTimeMilliseconds() <= currentTime + 60 * 1000) {
                    GoogleTokenResponse response = new GoogleRefreshTokenRequest(
                        GoogleNetHttpTransport.newTrustedTransport(),
                        JSON_FACTORY,
                        refreshToken,
                        clientSecrets.getDetails().getClientId(),
                        clientSecrets.getDetails().getClientSecret()
                    ).setTokenServerUrl(new GenericUrl(AppSettings.GOOGLE_TOKEN_SERVER_URL)).execute();

                    credential.setAccessToken(response.getAccessToken());
                    // Puts back the refresh token that was already stored; any refresh token in
                    // the response is ignored.
                    credential.setRefreshToken(refreshToken);
                    credential.setExpirationTimeMilliseconds(System.currentTimeMillis() + response.getExpiresInSeconds() * 1000);

                    // Writing back lets later loadCredential calls see the new access token.
                    flow.getCredentialDataStore().set(userId, credential);
                }
            }
        } catch (Exception e) {
			AuditLoggerUtil.log(6, 2, AivGoogleOAuthServices.class, e.getMessage(), "Google Sheet", "Default", e);
		}
    }
    
    /**
     * Reports true when the access token is good for more than another minute, or else when a
     * refresh token exists to renew it; it never refreshes by itself.
     */
    public boolean isAuthenticated(String userId) {
        try {
            StoredCredential credential = flow.getCredentialDataStore().get(userId);
            if (credential == null) {
                return false;
            }

            long currentTime = System.currentTimeMillis();
            // Uses the same 60-second margin as refreshToken, so a token judged valid here is one
            // refreshToken would not renew.
            if (credential.getExpirationTimeMilliseconds() > currentTime + 60 * 1000) {
                return true;
            }

            return credential.getRefreshToken() != null;
            
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, AivGoogleOAuthServices.class, e.getMessage(), "Google Sheet", "Default", e);
            return false;
        }
    }
    
    /**
     * Treats values as one row and sets the type of column j to the type inferred from
     * values.get(j), changing the passed MetaData objects in place. For example values ["12",
     * "3.5"] with three columns give Integer, Double and String. An empty values list leaves every
     * type unchanged.
     */
    public List<MetaData> metaDataSpreadsheetType(List<Object> values, List<MetaData> columnNames) {
        try {
           
            for (int i = 0; i < values.size(); i++) { 
                List<Object> row = new ArrayList<>();
                for (int j = 0; j < columnNames.size(); j++) {
                    // Columns past the end of the row, where j > values.size() - 1, have no cell
                    // and fall back to String.
                    if((values.size()-1<j)) {
                    	columnNames.get(j).setType("String");
                    }else {
                    	Object cellValue = values.get(j);
                        String inferredType = inferTypeFromValue(cellValue);
                         
                        if(!inferredType.equals("String")) {
                        	columnNames.get(j).setType(inferredType);
                        }else {
                        	columnNames.get(j).setType("String");
                        }
                    }
                }
            }
            return columnNames;
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, AivGoogleOAuthServices.class, e.getMessage(), "Google Sheet", "Default", e);
            return null;
        }
    }
    
    /**
     * Builds metadata for a header row. A saved MetaData in metData supplies the alias, reqCols
     * keeps only matching aliases (empty keeps all), and idx gets the sheet positions of kept
     * columns appended. A null header cell makes toString throw, and the method then returns null.
     */
    public List<MetaData> metaDataSpreadsheet(List<Object> row,Map<String,MetaData> metData, DatasetDetails.Source source,
    		String name,DatasetDetails dsdetails, List<String> reqCols, String deptCode, String traceid, List<Integer> idx) {
    	try {
	    		// Column count of all sources placed before this one
	    		int frontSize = source.getSourceIndex()!=-1?
	    		dsdetails.getSources().stream().filter(z-> z.getSourceIndex()<source.getSourceIndex()).mapToInt(z->z.getColLength()).sum():0;
	    		
	    		Map<String, MetaData> metaDataMap=new HashMap<>();
	    		List<MetaData> metaDataList = new ArrayList<>();
	    		
	    		MetaData metaRow=null;
	    		int index=0;
	    		for(int column=0;column<row.size();column++) {
	    			// With header "Amt" and a metData entry for "Amt" whose key is "Amount", the
	    			// alias becomes "Amount" while the key stays "Amt".
	    			String key=row.get(column).toString();
	    				String alias=metData!=null && metData.containsKey(key) && StringUtils.isNotBlank(metData.get(key).getKey())?metData.get(key).getKey().toString():key;
	    				
	    				key=source.getType()!=null && "pipeline".equalsIgnoreCase(source.getType())?key:key;
	    				
	    			// The filter compares aliases, not raw header names.
	    			if(reqCols.size()==0 || ( reqCols.size()>0 &&  reqCols.contains(alias))) {
		    			metaRow=new MetaData();
		    			metaRow.setKey(key);
		    			metaRow.setAlias(alias);
		    			// idx holds the sheet position while index counts only kept columns:
		    			// keeping columns 0 and 2 gives idx [0, 2] and indexes 0 and 1.
		    			idx.add(column);
		    			metaRow.setIndex(index);
		    			// With earlier sources of 3 and 2 columns, frontSize is 5 and the kept
		    			// columns get updated indexes 5, 6 and so on, placing them after those
		    			// sources in the combined column order.
		    			metaRow.setUpdatedIndex(frontSize==0?index:frontSize+index);
		    			index++;
		    			
						metaDataList.add(metaRow);
	    			}
	    		}
	    		return metaDataList;
	    	
    	}catch(Exception e) {
    		AuditLoggerUtil.log(6, 2, AivGoogleOAuthServices.class, e.getMessage(), "Google Sheet", "Default", e);
            return null;
    	}
    
    }
    
    /**
     * Loads what handleCallback stored for userId; a missing entry is logged and turns into null.
     */
    public Credential getCredential(String userId) {
        try {            
            Credential credential = flow.loadCredential(userId);
            if (credential == null) {
                throw new IOException("No credential found for user: " + userId);
            }            
            return credential;            
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, AivGoogleOAuthServices.class, e.getMessage(), "Google Sheet", "Default", e);
            return null;
        }
    }
     
    public Sheets getSheetServices(Credential credential) {
        try {            
             
        		// Any failure while building the client returns null instead of a service.
        		return new Sheets.Builder(GoogleNetHttpTransport.newTrustedTransport(), JSON_FACTORY, credential)
                    .setRootUrl(AppSettings.GOOGLE_SHEETS_ROOT_URL)
                    .setApplicationName("AIV")
                    .build();
         
            } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, AivGoogleOAuthServices.class, e.getMessage(), "Google Sheet", "Default", e);
            return null;
        }
    }
     
    /**
     * An explicit range always wins, giving "Sheet1!B2:D9" for range "B2:D9". In lazy mode without
     * one, sheet "Data", columns A to F, startRow 101 and pageSize 100 give "Data!A101:F200".
     * Otherwise the range is null and the whole sheet is read by its name.
     */
    public List<List<Object>> getPaginatedSheetData(String userId, String spreadsheetId, String sheetName, int startRow, int pageSize, Credential credential, Sheets sheetsService, String range, String firstColumnLetter, String lastColumnLetter, boolean lazyload) {
        try {
    		String FullRange;
        	
        	// Subtracting one keeps the end row inclusive, so exactly pageSize rows are asked for.
        	int endRow = startRow + pageSize-1;  
        	FullRange = !lazyload?
        				(range!=null && !range.isEmpty()?sheetName+"!"+range:null):
        				(range!=null && !range.isEmpty()?sheetName+"!"+range:   
        				String.format("%s!%s%d:%s%d", sheetName, firstColumnLetter, startRow, lastColumnLetter, endRow));
        				
        	// Without a range the whole sheet is read
        	ValueRange response =
        			FullRange!=null && !FullRange.isEmpty()?sheetsService.spreadsheets().values()
                    .get(spreadsheetId, FullRange)
                    .setMajorDimension("ROWS")
                    .execute():sheetsService.spreadsheets().values()
                    .get(spreadsheetId, sheetName)
                    .setMajorDimension("ROWS")
                    .execute();
            // The API leaves values null for a range with no data; that becomes an empty list,
            // while a failed call returns null.
            List<List<Object>> values = response.getValues();
            return values == null ? new ArrayList<>() : values;
            
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, AivGoogleOAuthServices.class, e.getMessage(), "Google Sheet", "Default", e);
            return null;
        }
    }

    /**
     * Skips row 0 as the header and returns the first non-String type found in the column, so
     * cells "abc" then "42" give Integer. Rows too short to reach colIdx are skipped, and a column
     * with no typed cell stays String.
     */
    private String detectColumnType(List<List<Object>> values, int colIdx) {
        for (int i = 1; i < values.size(); i++) {
            List<Object> row = values.get(i);
            if (colIdx < row.size()) {
                Object cellValue = row.get(colIdx);                
                String type = inferTypeFromValue(cellValue);
                
                if (!type.equals("String")) {
                    return type;
                }
            }
        }
        return "String";
    }

    /**
     * The order of checks decides ties: "42" is Integer, not Double; "3000000000" overflows int
     * and becomes Double; "TRUE" is Boolean; and only text that is none of these is tried as a
     * date.
     */
    private String inferTypeFromValue(Object value) {
         if (value == null) {
            return "String";
        }

        String str = value.toString();
        try {
            // parseInt rejects surrounding spaces but parseDouble trims them, so " 42" is typed
            // Double.
            Integer.parseInt(str);
            return "Integer";
        } catch (NumberFormatException e1) {
             try {
                Double.parseDouble(str);
                return "Double";
            } catch (NumberFormatException e2) {
             if (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("false")) {
                    return "Boolean";
                }
             if (isDate(str)) {
                    return "Date";
                }
                return "String";
            }
        }
    }

    /**
     * Non-lenient parsing rejects impossible fields such as month 13, so "13/05/2020" fails
     * MM/dd/yyyy and then matches dd/MM/yyyy. parse(String) only needs the start of the text to
     * match, so trailing extra text still counts as a date.
     */
    private boolean isDate(String value) {
        String[] dateFormats = {"yyyy-MM-dd", "MM/dd/yyyy", "dd/MM/yyyy"};
        for (String format : dateFormats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                sdf.setLenient(false);
                sdf.parse(value);
                return true;
            } catch (ParseException e) {
                continue;
            }
        }
        return false;
    }

    /**
     * Converts a cell to the Java value for its inferred type: unparsable Integer and Double cells
     * become 0 and 0.0, Boolean is true only for "true" in any case, and Date and any other type
     * stay strings. cellValue must be non-null, since toString is called on it outside any catch.
     */
    private Object parseCellValue(Object cellValue, String type) {
        if (type.equals("Integer")) {
            try {
                return Integer.parseInt(cellValue.toString());
            } catch (NumberFormatException e) {
                return 0;
            }
        } else if (type.equals("Double")) {
            try {
                return Double.parseDouble(cellValue.toString());
            } catch (NumberFormatException e) {
                return 0.0;
            }
        } else if (type.equals("Boolean")) {
            return Boolean.parseBoolean(cellValue.toString());
        } else if (type.equals("Date")) {
            return cellValue.toString();
        }
        return cellValue.toString();
    }
    
    /**
     * Returns every spreadsheet visible to the user's Drive, keyed by file name, each mapped to
     * its name and id; no files give an empty map, and any failure gives null.
     */
    public Map<String,Object> listSheets(String userId) {
        
        try {      
            Credential credential = flow.loadCredential(userId);
            if (credential == null) {
                throw new IOException("No credential found for user: " + userId);
            }
            Drive driveService = new Drive.Builder(GoogleNetHttpTransport.newTrustedTransport(),
                    JacksonFactory.getDefaultInstance(),
                    credential)
                    .setRootUrl(AppSettings.GOOGLE_DRIVE_ROOT_URL)
                    .setApplicationName("AIV")
                    .build();

            
            // The query limits results to native Google spreadsheets, and the fields list must
            // include nextPageToken or the paging loop below would stop after the first page.
            Drive.Files.List request = driveService.files().list()
                    .setQ("mimeType='application/vnd.google-apps.spreadsheet'")
                    .setFields("nextPageToken, files(id, name)");
            List<com.google.api.services.drive.model.File> files = new ArrayList<>();
            do {
                FileList result = request.execute();
                if (result.getFiles() != null) {
                    files.addAll(result.getFiles());
                }
                // The loop ends once a page comes back without a next-page token.
                request.setPageToken(result.getNextPageToken());
            } while (request.getPageToken() != null);
            if (files == null || files.isEmpty()) {
                return new HashMap<String,Object>();
            }
            
            Map<String,Object> sheetObj=new HashMap<>();
            for (com.google.api.services.drive.model.File file : files) {
            	Map<String, Object> sheetInfo=new HashMap<>();
            	sheetInfo.put("name", file.getName());
            	sheetInfo.put("id",  file.getId());
            	// Because the key is the file name, a second spreadsheet with the same name
            	// replaces the first.
            	sheetObj.put(file.getName(), sheetInfo);
            }
            return sheetObj;
            
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, AivGoogleOAuthServices.class, e.getMessage(), "Google Sheet", "Default", e);
            return null;
        }
    }
    
    /**
     * Returns the tab titles of one spreadsheet in the order the API lists them; id is a file id
     * such as listSheets returns.
     */
    public List<String> listInnerSheets(String userId, String id) {
        try {
            Credential credential = flow.loadCredential(userId);
            if (credential == null) {
                throw new IOException("No credential found for user: " + userId);
            }

            Sheets sheetsService = new Sheets.Builder(GoogleNetHttpTransport.newTrustedTransport(),
                    JacksonFactory.getDefaultInstance(),
                    credential)
                    .setRootUrl(AppSettings.GOOGLE_SHEETS_ROOT_URL)
                    .setApplicationName("AIV")
                    .build();

            
            Spreadsheet spreadsheet = sheetsService.spreadsheets().get(id)
                    .execute();

            List<Sheet> sheets = spreadsheet.getSheets();
            List<String> sheetList=new ArrayList<>();
            for (Sheet sheet : sheets) {
                String sheetName = sheet.getProperties().getTitle();
                sheetList.add(sheetName);
            }
            return sheetList;
        } catch (Exception e) {
             AuditLoggerUtil.log(6, 2, AivGoogleOAuthServices.class, e.getMessage(), "Google Sheet", "Default", e);
            return null;
        }
    }
}
