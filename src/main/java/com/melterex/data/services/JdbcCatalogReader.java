/*
 * Reads a database catalog through JDBC metadata and returns its table and view names with their
 * column names, using a DataSource bean looked up from UnifiedBean.context.
 * getDataSourceDetailsALL can narrow the result to a given list of table keys.
 * getDataSourceDetails also lists stored procedures and can write the same data as JSON to a file.
 * Both methods merge additionalDetails into the caller's map, pick schema and catalog by
 * databaseType, key tables as name_type (name_type_schema on postgresql), close the connection in
 * finally, and log and return null on any failure.
 */
package com.melterex.data.services;

import com.aivhub.logs.AuditLoggerUtil;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class JdbcCatalogReader {
	/**
	 * Only the list element is lower-cased, so s matches only if already given in lower case;
	 * String[] elements are searched for an exact match instead, and an empty list gives false.
	 */
	public static  boolean containsCaseInsensitive(String s, List l) {
	    return l.stream().anyMatch(x -> {
	        if(x instanceof String[]) {
	            return Arrays.asList((String[])x).contains(s);
	        } else {
	            return x.toString().toLowerCase().compareTo(s)==0;
	        }
	    });
	}
	public static boolean notContainsCaseInsensitive(String s, List l) {
	    // True when no element matches under the same rules as containsCaseInsensitive; an empty
	    // list gives true.
	    return l.stream().allMatch(x -> {
	        if(x instanceof String[]) {
	            return !Arrays.asList((String[])x).contains(s);
	        } else {
	            return x.toString().toLowerCase().compareTo(s)!=0;
	        }
	    });
	}

	public Map<String,Object> getDataSourceDetailsALL(Map<String, Object> dsDetailsIN,   Map<String, Object> additionalDetails,String deptCode,String traceid) {
		Connection con=null;
		String catalog=null;
		String schema=null;
		ResultSet rs =null;
		Map<String,Object> details=new HashMap<String,Object>();
		// putAll modifies the caller's map, and additionalDetails wins on duplicate keys.
		dsDetailsIN.putAll(additionalDetails);
		// An absent or empty tableslist returns every table; otherwise only keys in the form built
		// below are kept.
		List<String> tableslist=(dsDetailsIN.containsKey("tableslist"))?(List<String>)dsDetailsIN.get("tableslist"):new ArrayList<String>();
		try{
			Map<String,String> ext_ds=(Map<String,String>)dsDetailsIN.get("ext_ds");
			DataSource dataSource = (DataSource) UnifiedBean.context.getBean(ext_ds.get("dataSourceName"));
			con=dataSource.getConnection();
			DatabaseMetaData dmd=con.getMetaData();
			if(((String) dsDetailsIN.get("databaseType")).equalsIgnoreCase("oracle")) {
				schema=dmd.getUserName();
			}
			String[] tableTypes = { "TABLE", "VIEW","ALIAS","SYNONYM","GLOBAL TEMPORARY","LOCAL TEMPORARY" };
			Map<String, List<String>> tables=new HashMap<>();
			if(((String) dsDetailsIN.get("databaseType")).equalsIgnoreCase("oracle")) {
				schema=dmd.getUserName();
			}else if(((String) dsDetailsIN.get("databaseType")).equalsIgnoreCase("mysql")) {
				// If the driver reports any schema, the connection's current schema is used;
				// otherwise the catalog name stands in for it.
				schema=dmd.getSchemas().next()?con.getSchema():con.getCatalog();
				catalog=con.getCatalog();
			}

			Map<String,Object> tables2 =new HashMap<>();
			// A null catalog or schema does not narrow getTables under JDBC, so other database
			// types scan every schema.
			rs = dmd.getTables(catalog, schema, "%", tableTypes);
			while (rs.next()) {
				List<String> columnsList = new ArrayList<String>();
				// As JDBC defines them, column 3 of a getTables row is TABLE_NAME and column 4 of
				// a getColumns row is COLUMN_NAME.
				ResultSet rs1 =  dmd.getColumns(catalog, rs.getString("TABLE_SCHEM"), rs.getString(3), "%");
				AuditLoggerUtil.log(1, 2,JdbcCatalogReader.class,"NAme: "+rs.getString("TABLE_NAME") , traceid, deptCode, null);
				AuditLoggerUtil.log(1, 2,JdbcCatalogReader.class,"TYPE: "+rs.getString("TABLE_TYPE") , traceid, deptCode, null);
				// Table orders of type TABLE in schema public gives orders_TABLE_public on
				// postgresql and orders_TABLE elsewhere; this postgresql test is case-sensitive,
				// unlike the oracle and mysql ones.
				String tableName =(dsDetailsIN.get("databaseType").toString().equals("postgresql"))?rs.getString("TABLE_NAME") + "_" + rs.getString("TABLE_TYPE")+"_"+rs.getString("TABLE_SCHEM"):rs.getString("TABLE_NAME") + "_" +rs.getString("TABLE_TYPE") ;
				if(tableslist.contains(tableName)){
					AuditLoggerUtil.log(1, 2,JdbcCatalogReader.class,tableslist.toString() , traceid, deptCode, null);
					AuditLoggerUtil.log(1, 2,JdbcCatalogReader.class,tableName.toString() , traceid, deptCode, null);
					while(rs1.next()){
						AuditLoggerUtil.log(1, 2,JdbcCatalogReader.class,rs1.getString(4) , traceid, deptCode, null);
						columnsList.add(rs1.getString(4));
					}
					if(dsDetailsIN.get("databaseType").toString().equals("postgresql")) {
						tables2.put(rs.getString("TABLE_NAME") + "_" +rs.getString("TABLE_TYPE") +"_"+rs.getString("TABLE_SCHEM"), columnsList);
					}else {
						tables2.put(rs.getString("TABLE_NAME") + "_" +rs.getString("TABLE_TYPE"), columnsList);
					}
					rs1.close();
				}else if(tableslist.size()==0) {
					while(rs1.next())
						columnsList.add(rs1.getString(4));
					if(dsDetailsIN.get("databaseType").toString().equals("postgresql")) {
						tables2.put(rs.getString("TABLE_NAME") + "_" + rs.getString("TABLE_TYPE")+"_"+rs.getString("TABLE_SCHEM"), columnsList);
					}else {
						tables2.put(rs.getString("TABLE_NAME") + "_" + rs.getString("TABLE_TYPE"), columnsList);
					}
					rs1.close();
				}else {
					rs1.close();
				}
			}
			// The result holds one TABLES entry that maps each key to its column names in driver
			// order.
			details.put("TABLES",tables2);
			rs.close();
			return details;
		}catch(Exception e){
			AuditLoggerUtil.log(6, 2,JdbcCatalogReader.class,e.getMessage() , traceid, deptCode, e);
			return null ;
		}finally{
			try {
				if (con!=null && !con.isClosed())
					con.close();

			} catch (Exception ae) {
				AuditLoggerUtil.log(6, 2,JdbcCatalogReader.class,ae.getMessage() , traceid, deptCode, ae);
			}
		}

	}


	@SuppressWarnings("deprecation")
	public Map<String,Object> getDataSourceDetails(Map<String, Object> dsDetailsIN,   Map<String, Object> additionalDetails,String deptCode,String traceid){
		Connection con=null;
		String catalog=null;
		String schema=null;
		ResultSet rs =null;
		Map<String,Object> details=new HashMap<String,Object>();
		dsDetailsIN.putAll(additionalDetails);



		try {
			// A JSON file is written only when filePath is non-blank, and filePath must be present
			// in the map; every write is guarded, so the returned map is built either way.
			JsonWriter  writer=(StringUtils.isNotBlank(dsDetailsIN.get("filePath").toString()))?new JsonWriter(new OutputStreamWriter(new FileOutputStream(new File(dsDetailsIN.get("filePath").toString())), StandardCharsets.UTF_8)):null;
			if (writer!=null)writer.beginObject();
			Map<String,String> ext_ds=(Map<String,String>)dsDetailsIN.get("ext_ds");
			// Unlike getDataSourceDetailsALL, the bean is looked up by the map's name entry, not
			// by ext_ds.
			DataSource dataSource = (DataSource) UnifiedBean.context.getBean(dsDetailsIN.get("name").toString());
			con=dataSource.getConnection();
			DatabaseMetaData dmd=con.getMetaData();
			if(((String) dsDetailsIN.get("databaseType")).equalsIgnoreCase("oracle")){
				schema=dmd.getUserName();
			}else if(((String) dsDetailsIN.get("databaseType")).equalsIgnoreCase("postgresql")){
				catalog=con.getCatalog();
				String url = dmd.getURL();
				// Takes the decoded URL's currentSchema parameter, so
				// ?ssl=true&currentSchema=sales gives sales; without a query string or that
				// parameter, schema stays null and every schema is read.
				schema=(url.contains("?"))?Arrays.stream(URLDecoder.decode(url,"UTF-8").split("\\?")[1].split("&"))
						.filter(p -> p.startsWith("currentSchema="))
						.map(p -> p.split("=")[1]).findFirst().orElse(null):null;
			}else if(((String)dsDetailsIN.get("databaseType")).equalsIgnoreCase("mysql")){
				schema=dmd.getSchemas().next()?con.getSchema():con.getCatalog();
				catalog=con.getCatalog();
			}else{
				schema=dmd.getSchemas().next()?con.getSchema():con.getCatalog();
				catalog=con.getCatalog();
			}
			// Procedures use the connection's own catalog, and each maps to an empty list because
			// no procedure columns are read.
			rs = dmd.getProcedures( con.getCatalog(), schema, "%");
			Map<String,Object> procedure =new HashMap<>();
			if (writer!=null) {
				writer.name("StoreProcedures");
				writer.beginObject();
			}
			while(rs.next()){
				// A failure on one procedure row is logged, that row is skipped, and the loop goes
				// on.
				try {
					String procedureName = rs.getString("PROCEDURE_NAME");
					if(((String) dsDetailsIN.get("databaseType")).equalsIgnoreCase("postgresql")){
						String procedureSchema=rs.getString("PROCEDURE_SCHEM");
						// PostgreSQL system schemas are skipped, so only user routines are listed.
						if (procedureSchema != null && (procedureSchema.equals("pg_catalog") || procedureSchema.equals("information_schema"))) {
							continue;
						}}
					List<String> columnsList = new ArrayList<String>();
					if ( dmd!=null && rs!=null && procedureName!=null) {
						procedure.put(procedureName,columnsList);
						if (writer!=null) {
							writer.name(procedureName);
							writer.jsonValue(new JSONArray(columnsList).toString());
						}
					}
				} catch (Exception e) {
					AuditLoggerUtil.log(7,2,JdbcCatalogReader.class,e.getMessage() , traceid, deptCode, e);;
				}
			}
			rs.close();
			if (writer!=null) writer.endObject();
			details.put("StoreProcedures",procedure);
			// Only tables and views are read here, fewer types than getDataSourceDetailsALL asks
			// for.
			ResultSet tablesAndViews = dmd.getTables(catalog, schema, "%", new String[] { "TABLE", "VIEW" });
			Map<String, List<String>> tables = new HashMap<>();
			if (writer!=null){
				writer.name("TABLES");
				writer.beginObject();
			}
			while (tablesAndViews.next()) {
				List<String> columnsList = new ArrayList<String>();
				String tableName=tablesAndViews.getString("TABLE_NAME").toString();
				String tableType=tablesAndViews.getString("TABLE_TYPE").toString();
				String tableSchema=tablesAndViews.getString("TABLE_SCHEM");
				ResultSet rs1 = dmd.getColumns(catalog, tableSchema, tableName, "%");
				while(rs1.next())
					columnsList.add(rs1.getString(4));
				rs1.close();
				if(dsDetailsIN.get("databaseType").toString().equals("postgresql")) {
					tables.put(tableName+"_"+tableType+"_"+tableSchema, columnsList);
					// The JSON key is built the same way as the map key, so the file and the
					// result share keys.
					if (writer!=null)	writer.name(tablesAndViews.getString("TABLE_NAME")+"_"+tablesAndViews.getString("TABLE_TYPE")+"_"+tablesAndViews.getString("TABLE_SCHEM"));
				}else {
					if (writer!=null)	writer.name(tablesAndViews.getString("TABLE_NAME") + "_" + tablesAndViews.getString("TABLE_TYPE"));
					tables.put(tableName+"_"+tableType, columnsList);
				}
				// jsonValue writes the array text as it is, e.g. ["id","name"].
				if (writer!=null)	writer.jsonValue(new JSONArray(columnsList).toString());
			}
			if (writer!=null) writer.endObject();
			details.put("TABLES",tables);
			rs.close();
			// Closes the outer object, so the file reads {"StoreProcedures": {...}, "TABLES":
			// {...}}.
			if (writer!=null)	writer.endObject();
			if (writer!=null)   writer.close();
			return details;
		}catch(Exception e){
			AuditLoggerUtil.log(6, 2,JdbcCatalogReader.class,e.getMessage() , traceid, deptCode, e);
			return null ;
		}finally{
			try {
				if (con!=null && !con.isClosed())
					con.close();

			} catch (Exception ae) {
				AuditLoggerUtil.log(6, 2,JdbcCatalogReader.class,ae.getMessage() , traceid, deptCode, ae);
			}
		}
	}


}
