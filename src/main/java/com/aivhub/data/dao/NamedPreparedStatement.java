package com.aivhub.data.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps a PreparedStatement so parameters can be set by ":name". Each named placeholder is
 * rewritten to "?" and its JDBC positions are recorded in indexMap.
 */
public class NamedPreparedStatement implements AutoCloseable {
        // Statement from delegate object that will be wrapped by this class  
        PreparedStatement statement;   
        // Map of Lists, mapping the named parameters(key) to the corresponding parameter indexes(value)
        @SuppressWarnings("rawtypes")
		private final Map indexMap;    
        //name=?,name1=?
        private List<String> fields = new ArrayList<String>();
        //Constructor, to create an instance of this class. 
        @SuppressWarnings("unchecked")
		public NamedPreparedStatement(Connection connection,String query,Map<String,Object> params) throws SQLException{  
        	  //Initialize the indexMap  
            indexMap = new HashMap();   
            //Stores the index for specific parameter  
            int index=1;   
            // The lookarounds skip a name that has a quote directly before or after it. Names
            // absent from params are left in the SQL untouched.
            final Pattern findParametersPattern = Pattern.compile("(?<!')(:[\\w]*)(?!')");
            // The matcher scans the query as given, while query itself is rewritten below; every
            // match is still visited in order, and index counts JDBC positions from 1.
            Matcher matcher = findParametersPattern.matcher(query);
            //Iterate through the query passed  
            while(matcher.find()) {  
            // A bare ":" yields an empty name, and a cast such as "::int" yields "int"; either is
            // skipped unless params holds that key.
            String name = matcher.group().substring(1);
            if(!params.containsKey(name)) {
                   continue;
            }    
                // One entry per placeholder: an ArrayList is used as it stands, any other
                // Collection is copied in iteration order, and any other value becomes a
                // one-element list.
                List values = null;    
				// A null value, like any single value, counts as one placeholder.
				if (params.get(name) instanceof ArrayList) {
					values = (ArrayList<Object>) params.get(name);
				} else if (!(params.get(name) instanceof Collection)) {
					values = new ArrayList<Object>();
					values.add(params.get(name));
				} 	else {
					values = new ArrayList<Object>();
					values.addAll((Collection<Object>) params.get(name));
				}
                // A list of n values expands into n placeholders stored under name0..name(n-1),
                // e.g. ":ids" with 3 values becomes "?,?,?" and is set by setArray("ids", list).
                if(values.size()>1) {
                       // name holds only word characters, so it is spliced into the replacement
                       // pattern below without quoting.
                       StringBuffer sb=new StringBuffer();
                       for (int g = 0; g < values.size(); g++) {
                             // A later occurrence of the same list appends its positions to the
                             // same name0..name(n-1) lists, so one setArray call binds them all.
                             List indexList = (List) indexMap.get(name + g);
                             // If the parameter is found for the first time, create a list  
                                if(indexList == null) {   
                                       indexList = new LinkedList();
                                       indexMap.put(name + g, indexList);
                                    }
                                fields.add(name + g);
                                // Each position is taken from the running index in query order, so
                                // the indexes stay aligned with the "?" marks left to the left of
                                // this one.
                                if(g<values.size()-1)	{
                                	sb.append("?,");	
                                	indexList.add(index);
                                	index++;
                                	
                                } else	{
                                	sb.append("?");
                                	indexList.add(index);
                                	index++;
                                	
                                }	
                                fields.add(name + g);
                    }
                     // Replaces every case-insensitive occurrence of the whole name, so ":id" leaves
                     // ":idx" alone.
                     query = query.replaceAll("(?i):"+name+"(?!\\w)", sb.toString());   
                }   else   {    
                		// An empty or one-element collection also lands here: one "?" under the
                		// plain name, bound with setObject, not setArray, which looks up name0
                		// onward.
                		List indexList = (List) indexMap.get(name);
    	                if(indexList == null)	{   
    	                    indexList = new LinkedList();
    	                    indexMap.put(name, indexList);
    	                }
 	                  	fields.add(name);
	                	// Every occurrence is replaced at the first one; each later occurrence the
	                	// matcher reaches records its own position in the same list.
	                	query = query.replaceAll("(?i):"+name+"(?!\\w)", "?");
	                	indexList.add(index);
	                	index++;
		                   
	                }   
            }
            // The statement is prepared only after all rewriting, so the SQL holds plain "?"
            // marks.
            statement = connection.prepareStatement(query);  
        }
        
		// Retrieves the indexes for a specific key  
         @SuppressWarnings("rawtypes")
		private List getIndexes(String name) {  
            // Callers set every parameter of the request, so a name that this statement does not
            // hold has no positions and is skipped.
            List indexes = (List) indexMap.get(name);  
            // An empty list rather than null, so the setters loop zero times.
            return indexes != null ? indexes : new LinkedList();  
        }  
         
         /**
          * A name expanded into name0..name(n-1) has no entry under the plain name, so this binds
          * nothing for it.
          */
         public void setObject(String name, Object value) throws SQLException {     
                 @SuppressWarnings("rawtypes")
				List indexes = getIndexes(name);  
                 for(int i = 0; i < indexes.size(); i++) {  
                       statement.setObject((Integer) indexes.get(i), value);  
                 }   
         }  
         // Sets the values for list parameters, one per expanded placeholder  
         public void setArray(String parameter, @SuppressWarnings("rawtypes") List objects) throws SQLException {    
        	 // Each list element goes to the placeholder named parameter plus its position; the
        	 // list must not be longer than the one given at construction.
        	 for(int i = 0; i < objects.size(); i++) {  
                 // Extra elements find no positions and are skipped; with fewer elements the
                 // remaining placeholders stay unbound.
                 @SuppressWarnings("rawtypes")
				List indexes = getIndexes(parameter + i);  
                 for(Object index : indexes){
            	 statement.setObject((Integer) index, objects.get(i));
                 }
             }  
 		}
         // Sets the value for String parameters  
         public void setString(String name, String value) throws SQLException {     
                 List indexes = getIndexes(name);  
                 for(int i = 0; i < indexes.size(); i++) {  
                       statement.setString((Integer) indexes.get(i), value);  
                 }   
         }
         // Sets SQL NULL for the parameter; the value is ignored  
         public void setNull(String name, String value) throws SQLException {     
        	 @SuppressWarnings("rawtypes")
			List indexes = getIndexes(name);  
                 for(int i = 0; i < indexes.size(); i++) {  
                	 statement.setNull((Integer) indexes.get(i),Types.NULL);  
                 }   
         }
       // Sets the value for Integer parameters  
         public void setInt(String name, int value) throws SQLException {     
        	 List indexes = getIndexes(name);  
                 for(int i = 0; i < indexes.size(); i++) {  
                       statement.setInt((Integer) indexes.get(i), value);  
                 }   
         }
       // Sets the value for Long parameters  
         public void setLong(String name, long value) throws SQLException {     
        	 List indexes = getIndexes(name);  
                 for(int i = 0; i < indexes.size(); i++) {  
                       statement.setLong((Integer) indexes.get(i), value);  
                 }   
         }
       // Sets the value for Timestamp parameters  
         public void setTimestamp(String name, java.sql.Timestamp value) throws SQLException {     
        	 List indexes = getIndexes(name);  
                 for(int i = 0; i < indexes.size(); i++) {  
                       statement.setTimestamp((Integer) indexes.get(i), value);  
                 }   
         }
         
       // Delegate methods for PreparedStatement  
      	public PreparedStatement getStatement()	{
    		// The statement holds the rewritten SQL, so positional setters on it must use the
    		// indexes recorded in indexMap.
    		return statement;
    	}
      	
      	public boolean execute() throws SQLException	{
    		return statement.execute();
    	}
    	public ResultSet executeQuery() throws SQLException	{
    		return statement.executeQuery();
    	}
    	public int executeUpdate() throws SQLException	{
    		return statement.executeUpdate();
    	}
    	public void setQueryTimeout(int seconds) throws SQLException	{
    		statement.setQueryTimeout(seconds);
    	}
    	@Override
    	public void close() throws SQLException	{
    		// Closes the statement only; the connection passed to the constructor stays open for
    		// the caller.
    		statement.close();
    	}
    	public void clearParameters() throws SQLException	{
    		statement.clearParameters();
    	}
    	public void setMaxRows(int rows) throws SQLException	{
    		// The fetch size is set to the same value as the row limit.
    		statement.setMaxRows(rows);
    		statement.setFetchSize(rows);
    	}
    	public void addBatch() throws SQLException	{
    		statement.addBatch();
    	}
    	public int[] executeBatch() throws SQLException	{
    		return statement.executeBatch();
    	}
    }
