/*
 * Connects Google Sheets to the CommonDatasource contract under the name "googlesheets". Row reads
 * and metadata reads both pass the dataset's source to GoogleSheetUtils.fillBuffer and then close
 * the consumer stream with a "STOP" marker. testConnection and getDataSourceDetails call
 * AivGoogleOAuthServices directly: they configure it with a credential file under the repository,
 * refresh the token when the user is already authorized, and then list spreadsheets or the tabs of
 * one spreadsheet. The connection paths record the user's details in the shared static
 * AppSettings.storedetails map under a fresh UUID. Each path into a department's Datasources
 * folder is built and checked by datasourceFile.
 */
package com.melterex.data.jobservices;

import com.melterex.data.utility.GoogleSheetUtils;
import com.melterex.data.utility.AppSettings;
import com.aivhub.data.dao.CommonDatasource;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * GoogleSheetServices class provides methods to fetch data, metadata, and manage connections with Google Sheets.
 * 
 */
public class GoogleSheetServices implements CommonDatasource, Serializable {

	/**
	 * Returns the name of the data source.
	 * 
	 * @return The name of the data source.
	 */
	@Override
	public String name() {
		return "googlesheets";
	}

	/**
	 * Fetches data from Google Sheets based on the provided dataset details.
	 * 
	 * @param details    Dataset details.
	 * @param source     Specific source configuration.
	 * @param extra_info Additional information for retrieval.
	 * @param consumer   Consumer to process retrieved data.
	 * @param deptCode   Department code for audit logging.
	 * @param traceid    Trace ID for audit logging.
	 */
	@Override
	public void getData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info,
			Consumer<Object> consumer, String deptCode, String traceid) {
		// Builds a GoogleSheetUtils from the dataset and source, lets fillBuffer push rows to the
		// consumer, then sends "STOP". The catch also sends "STOP", so the consumer gets the end
		// marker on both the normal path and the failing path.
		try {
			int limit = details.getRecordLimit();
			List<MetaData> meta = details.getMetaData() != null ? details.getMetaData() : null;
			List<String> inpCols = source.getRequiredCols();
			GoogleSheetUtils googleSheetUtils = new GoogleSheetUtils(source, inpCols, source.getName(), meta,
					details.isMetaFlag(), details, traceid);
			// Department code and trace id here come from details, not from the deptCode and
			// traceid parameters, which are used only by the audit log in the catch.
			googleSheetUtils.fillBuffer(consumer, source.getType() != null ? source.getType() : null, limit,
					details.getDeptCode(), details.getTraceid());
			consumer.accept("STOP");
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, GoogleSheetServices.class, e.getMessage(), traceid, deptCode, e);
			consumer.accept("STOP");
		}
	}

	/**
	 * Retrieves metadata from Google Sheets based on the provided dataset details.
	 * 
	 * @param details    Dataset details.
	 * @param source     Specific source configuration.
	 * @param extra_info Additional information for retrieval.
	 * @param consumer   Consumer to process retrieved metadata.
	 * @param deptCode   Department code for audit logging.
	 * @param traceid    Trace ID for audit logging.
	 */
	@Override
	public void getMetaData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info,
			Consumer<Object> consumer, String deptCode, String traceid) {
		// Same steps as getData. Whether fillBuffer emits column metadata or rows depends on
		// details.isMetaFlag(), not on which of the two methods is called.
		try {
			int limit = details.getRecordLimit();
			List<MetaData> meta = details.getMetaData() != null ? details.getMetaData() : null;
			List<String> inpCols = source.getRequiredCols();
			GoogleSheetUtils googleSheetUtils = new GoogleSheetUtils(source, inpCols, source.getName(), meta,
					details.isMetaFlag(), details, traceid);
			googleSheetUtils.fillBuffer(consumer, source.getType() != null ? source.getType() : null, limit,
					details.getDeptCode(), details.getTraceid());
			consumer.accept("STOP");
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, GoogleSheetServices.class, e.getMessage(), traceid, deptCode, e);
			consumer.accept("STOP");
		}
	}

	/**
	 * Retrieves details about a data source based on the provided dataset details.
	 * 
	 * @param detailsIN   Input dataset details.
	 * @param extra_info  Additional information for retrieval.
	 * @return Map containing details about the data source.
	 */
	@Override
	public Map<String, Object> getDataSourceDetails(Map<String, Object> detailsIN, Map<String, Object> extra_info) {
		Map<String, Object> result = new HashMap<>();
		try {
			// A "sheets" key selects listing the tabs inside the spreadsheet named by
			// "spreadsheetId". Without it, every spreadsheet the user can list is returned.
			if (detailsIN.containsKey("sheets")) {
				Map<String, String> dataSourceMap = (Map<String, String>) detailsIN.get("ext_ds");
				AivGoogleOAuthServices aivGoogleOAuthService = new AivGoogleOAuthServices();
		        aivGoogleOAuthService.setAivInternalGoogleOAuthService(AppSettings.REPOSITORYLOCATION_PATH,
		        		dataSourceMap.get("username").toString(),dataSourceMap.get("name").toString(),
		        		datasourceFile(AppSettings.REPOSITORYLOCATION_PATH, dataSourceMap.get("department"), dataSourceMap.get("g_filename")),
		        				dataSourceMap.get("department").toString());
		        // The token is refreshed only for a user who already holds an authorization.
		        // Unlike the other branch, an unauthorized user still goes on to listInnerSheets.
		        if(aivGoogleOAuthService.isAuthenticated(dataSourceMap.get("username").toString())) {
					aivGoogleOAuthService.refreshToken(dataSourceMap.get("username").toString());
				}
		        List<String> sheets = aivGoogleOAuthService.listInnerSheets(dataSourceMap.get("username").toString(),detailsIN.get("spreadsheetId").toString());
		        Map<String,Object> sheetsMap=new HashMap<>();
		        sheetsMap.put("sheets", sheets);
		        // Returns a new map holding only "sheets" mapped to the tab names, not the shared
		        // result map.
		        return sheetsMap;
			} else {
				com.google.gson.stream.JsonWriter writer = null;
			    // "filePath" must be present, because a missing key makes toString throw and the
			    // catch reports Failed. A blank value skips file output, so only the returned map
			    // carries the listing.
			    if (StringUtils.isNotBlank(detailsIN.get("filePath").toString())) {
					writer = new com.google.gson.stream.JsonWriter(new OutputStreamWriter(
							new FileOutputStream(new File(detailsIN.get("filePath").toString())), StandardCharsets.UTF_8));
				}
			    if (writer != null) {
					writer.beginObject();
				}
				Map<String, String> ext_ds = (Map<String, String>) detailsIN.get("ext_ds");
				AivGoogleOAuthServices aivGoogleOAuthService = new AivGoogleOAuthServices();
				Map<String, Object> storeDetails = new HashMap<>();
				storeDetails.put("userName", ext_ds.get("username").toString());
				storeDetails.put("name", ext_ds.get("name").toString());
				storeDetails.put("deptCode", ext_ds.get("department"));
				storeDetails.put("cred_file", ext_ds.get("g_filename"));
				String uuid = UUID.randomUUID().toString();
				// Each call adds an entry under a new random UUID to the static
				// AppSettings.storedetails map.
				AppSettings.storedetails.put(uuid, storeDetails);
				String credFile = datasourceFile(AppSettings.REPOSITORYLOCATION_PATH, ext_ds.get("department"),
						ext_ds.get("g_filename"));
				aivGoogleOAuthService.setAivInternalGoogleOAuthService(AppSettings.REPOSITORYLOCATION_PATH.toString(),
						ext_ds.get("username").toString(), ext_ds.get("name").toString(), credFile,
						ext_ds.get("department").toString());
				if (aivGoogleOAuthService.isAuthenticated(ext_ds.get("username").toString())) {
					aivGoogleOAuthService.refreshToken(ext_ds.get("username").toString());
				} else {
					// Without an authorization, the file named by ext_ds "name" (not the
					// g_filename credential file) is deleted from the Datasources folder and
					// re-authentication is reported. Files.delete throws when that file does not
					// exist, which turns the reply into Failed.
					Files.delete(Paths.get(datasourceFile(AppSettings.REPOSITORYLOCATION_PATH, ext_ds.get("department"), ext_ds.get("name"))));
					result.put("connection", "Re-authentication is required.");
					return result;
				}
				Map<String, Object> list = aivGoogleOAuthService.listSheets(ext_ds.get("username").toString());
				result.put("sheets", list);
				if (writer != null) {
					writer.name("sheets");
					// The listing is written as raw JSON under "sheets", so the file holds the
					// same object as result's "sheets" entry.
					writer.jsonValue(new JSONObject(list).toString());
					writer.endObject();
					writer.close();
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing key in detailsIN, yields connection "Failed" and an
			// HTML message holding the exception's toString. The trace id falls back to "BigQuery"
			// when detailsIN has none.
			result.put("connection", "Failed");
			result.put("message", "<h4>Connection Failed</h4> <br> <p>" + e + "</p>");
			AuditLoggerUtil.log(6, 2, GoogleSheetServices.class, e.getMessage(),
					detailsIN.containsKey("traceid") ? detailsIN.get("traceid").toString() : "BigQuery",
					detailsIN.get("vdeptCode").toString(), e);
		}
		return result;
	}

	/**
	 * Tests the connection to Google Sheets based on the provided dataset details.
	 * 
	 * @param detailsIN   Input dataset details.
	 * @return Map containing connection test results.
	 */
	@Override
	public Map<String, Object> testConnection(Map<String, Object> detailsIN) {
		// For an already authorized user, the token is refreshed and "Success" is reported.
		// Otherwise "connection" carries an authorization URL instead of a status. The department
		// code is read from "vdeptCode" here, not from a nested "department" entry.
		Map<String, Object> result = new HashMap<>();
		try {
			AivGoogleOAuthServices aivGoogleOAuthService = new AivGoogleOAuthServices();
			Map<String, Object> storeDetails = new HashMap<>();
			storeDetails.put("userName", detailsIN.get("username").toString());
			storeDetails.put("name", detailsIN.get("name").toString());
			storeDetails.put("deptCode", detailsIN.get("vdeptCode"));
			storeDetails.put("cred_file", detailsIN.get("g_filename"));
			String uuid = UUID.randomUUID().toString();
			// The uuid that keys these stored details is the same one passed to
			// getAuthorizationUrl, so the URL and the stored entry share that key.
			AppSettings.storedetails.put(uuid, storeDetails);
			aivGoogleOAuthService.setAivInternalGoogleOAuthService(AppSettings.REPOSITORYLOCATION_PATH.toString(),
					detailsIN.get("username").toString(), detailsIN.get("name").toString(),
					datasourceFile(AppSettings.REPOSITORYLOCATION_PATH, detailsIN.get("vdeptCode"), detailsIN.get("g_filename")),
					detailsIN.get("vdeptCode").toString());
			if (aivGoogleOAuthService.isAuthenticated(detailsIN.get("username").toString())) {
				aivGoogleOAuthService.refreshToken(detailsIN.get("username").toString());
				// listSheets serves as a live check, and its result is only printed to standard
				// output.
				System.out.println(aivGoogleOAuthService.listSheets(detailsIN.get("username").toString()));
				result.put("connection", "Success");
			} else {
				result.put("connection", aivGoogleOAuthService.getAuthorizationUrl(uuid,
						detailsIN.get("baseurl").toString()));
			}
		} catch (Exception e) {
			result.put("connection", "Failed");
			result.put("message", "<h4>Connection Failed</h4> <br> <p>" + e + "</p>");
			AuditLoggerUtil.log(6, 2, GoogleSheetServices.class, e.getMessage(),
					detailsIN.containsKey("traceid") ? detailsIN.get("traceid").toString() : "BigQuery",
					detailsIN.get("vdeptCode").toString(), e);
		}
		return result;
	}

	/**
	 * Builds repository/department/Resources/Datasources/fileName and throws
	 * IllegalArgumentException in three cases: the department leads outside the repository, the
	 * file name leads outside the folder, or the name resolves to the folder itself. Example:
	 * "/repo", "d1", "cred.json" gives "/repo/d1/Resources/Datasources/cred.json", while fileName
	 * "../x" normalizes to /repo/d1/Resources/x and is refused. An empty name equals the folder
	 * and is refused too. The joined string is returned, not the normalized path.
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
}
