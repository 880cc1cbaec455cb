/*
 * Streams rows from a group of JSON files that are listed in a ".metadata" JSON file, keeping only
 * the files whose key passes the "groupsParam" filters. getData reads that file as a map from file
 * key to a path relative to the source directory. It calls filterData for each key and passes each
 * accepted path to JsonDatasetReader.iterateJSON through a wrapping consumer that holds back the
 * per-file "STOP" markers. filterData compares the part of the key after "::" with the configured
 * values, by condition and paraDataType, and accepts a file when any parameter entry matches.
 * getMetaData simply reruns getData, and errors are logged and end the stream with "STOP".
 */
package com.melterex.data.jobservices;

import com.melterex.data.services.JsonDatasetReader;
import com.melterex.data.services.JdbcCatalogReader;
import com.aivhub.data.dao.CommonDatasource;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Serializable data source whose data and metadata requests both produce the same filtered row
 * stream.
 */
public class StashServices implements CommonDatasource, Serializable {
    public String name() {
        return "stash";
    }

    /**
     * Every path, including the early return and the failure path, ends with one
     * consumer.accept("STOP").
     */
    @Override
    public void getData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        try {
            // The same limit is handed to every file read, not split across the files.
            int recordLimit = details.getRecordLimit();
            List<MetaData> metaData = details.getMetaData() != null ? details.getMetaData() : null;
            List<String> colRequested = source.getRequiredCols();
            // The metadata file sits in the source directory and is named after the group; for
            // example, directory "/data/s" and group "sales" give "/data/s/sales.metadata".
            String grpFile = source.getFilePath().toString() + "/" + source.getGroupFileName()+".metadata";
            String sourceName = source.getName();
            // A missing metadata file yields no rows, only the "STOP" marker.
            if(!Files.exists(Paths.get(grpFile))){
                consumer.accept("STOP");
                return;
            }
            // The file must hold a JSON object. A parse or read failure goes to the catch below
            // and ends the stream with "STOP". Jackson builds a LinkedHashMap here, so the keys
            // are visited in the order the file lists them.
            Map<String,Object> fContents  = new ObjectMapper().readValue(new String(Files.readAllBytes(Paths.get(grpFile)), "UTF-8"), new TypeReference<Map<String,Object>>() {});

            String fileName = "";
            String filePath = "";
            List<Object> listObject = null;
            int fileCount = 0;
            Iterator<String> iter = fContents.keySet().iterator();
            Map<String,Object> paramsD = source.getParams();
            // Each entry of groupsParam is itself a map holding "condition", "paraDataType",
            // "value1" and, for range conditions, "value2". A missing groupsParam leaves this
            // null, and the first key visited then fails into the catch.
            Map<String,Object> params = (Map<String,Object>) paramsD.get("groupsParam");

            Iterator<String> iterFnames = null;
            Map<String,Object> vals = null;
            boolean filterflag = true;
            // Each file's read ends with its own "STOP"; only the one after the last file is sent on.
            Consumer<Object> rows = data -> { if (!"STOP".equals(data)) consumer.accept(data); };
            while(iter.hasNext()){
                fileName = iter.next();
                // The value is a path relative to source.getFilePath(); its toString() is used, so
                // a non-string JSON value is turned into text.
                filePath = fContents.get(fileName).toString();
                iterFnames = params.keySet().iterator();
                // The trace id falls back to "Stash" when the request carries none. filterData may
                // throw on a malformed key or parameter, and that aborts the whole read rather
                // than skipping one file.
                filterflag = filterData(fileName, params, details.getUserName(), source.getRoles(), details.getDeptCode(), details.getDeptCode(), details.getTraceid() != null?details.getTraceid():"Stash");
                if(filterflag){
                    if(fileCount == 0){
                        // Rows from every accepted file go to the same consumer in metadata order.
                        // For example, directory "/data/s" and value "part1.json" are read from
                        // "/data/s/part1.json".
                        new JsonDatasetReader().iterateJSON(rows, source, details, source.getFilePath().toString()+"/"+filePath, metaData, colRequested, sourceName, details.isMetaFlag(),recordLimit,deptCode,traceid);
                        fileCount++;
                    }else{
                        new JsonDatasetReader().iterateJSON(rows, source, details, source.getFilePath().toString()+"/"+filePath, metaData, colRequested, sourceName, details.isMetaFlag(),recordLimit,deptCode,traceid);
                    }
                }
            }
            // Sent once after the loop. When no file passes the filters, this marker is the only
            // thing the consumer receives.
            consumer.accept("STOP");
        } catch (Exception e) {
            // The exception's message and the exception itself are logged with the caller's trace
            // id and dept code before the stream is closed.
            AuditLoggerUtil.log(6, 2, StashServices.class, e.getMessage(), traceid, deptCode, e);
            consumer.accept("STOP");
            return;
        }
    }

    @Override
    public void getMetaData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        // Metadata requests take the same path as data requests. Any difference between them comes
        // only from details.isMetaFlag(), which getData passes to the reader.
        getData(details, source, extra_info, consumer, deptCode, traceid);
    }

    /**
     * Returns an empty immutable map; this source reports no connection details.
     */
    public Map<String, Object> getDataSourceDetails(Map<String, Object> data, Map<String, Object> extra_info) {
        return Map.of();
    }

    /**
     * Returns an empty immutable map and opens nothing.
     */
    public Map<String, Object> testConnection(Map<String, Object> data) {
        return Map.of();
    }

    /**
     * The paraDataType values that the comparison branches parse with SimpleDateFormat rather than
     * as numbers or strings.
     */
    public static final List<String> listDataType = Arrays.asList("Date","DateTime","Time");
    /**
     * Decides whether one file key passes the filters. The key is split on "::" and its second
     * segment is compared; for example, "region::East::x" compares "East". A key without "::"
     * throws ArrayIndexOutOfBoundsException out of this method. ownerIn and rolesCsv feed the
     * placeholder values, and the result is true when any parameter entry accepts, so an empty
     * params map gives false.
     */
    public boolean filterData(String fileName,Map<String,Object> params, String ownerIn, String rolesCsv,String deptCode,String vdeptCode,String traceid){
        Set<String> paraKeys = params.keySet();
        // anyMatch stops at the first entry that accepts, so entries after it are never evaluated
        // and cannot throw.
        return paraKeys.stream().anyMatch(key->{
            Map<String,Object> tempPara = (Map<String,Object>) params.get(key);
            List paraArray1 = new ArrayList();
            List paraArray2 = new ArrayList();
            // value1 must be a List. It is copied into paraArray1, so the placeholder replacements
            // below leave the caller's parameter map unchanged.
            if (tempPara.containsKey("value1") && tempPara.get("value1") != null) {
                paraArray1.addAll((List) tempPara.get("value1"));
                // Placeholders in the first slot are replaced: "getOwner()" by the user name,
                // "getRoles()" by the comma-split roles, and "now()" by the current local time
                // as "yyyy-MM-dd HH:mm:ss".
                if (paraArray1.size() > 0 && "getOwner()".equals(paraArray1.get(0).toString())) {
                    paraArray1.set(0, ownerIn);
                } else if (paraArray1.size() > 0 && "getRoles()".equals(paraArray1.get(0).toString())) {
                    Map<String, Object> details = new HashMap<>();
                    details.put("owner", ownerIn);
                    details.put("deptCode", deptCode);
                    details.put("vdeptCode", vdeptCode);
                    // The placeholder gives way to the roles themselves, one value each.
                    paraArray1.remove(0);
                    // For example, roles "admin,sales" turn ["getRoles()"] into ["admin","sales"].
                    // A null rolesCsv throws here.
                    paraArray1.addAll(0, Arrays.asList(rolesCsv.split(",")));
                } else if (paraArray1.size() > 0 && "now()".equals(paraArray1.get(0).toString())) {
                    paraArray1.set(0, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                }
            }
            // value2 gets the same copying and placeholder handling. Only the "btw" and "ntbtw"
            // branches read it, as the upper bound.
            if (tempPara.containsKey("value2") && tempPara.get("value2") != null) {
                paraArray2.addAll((List) tempPara.get("value2"));
                if (paraArray2.size() > 0 && "getOwner()".equals(paraArray2.get(0).toString())) {
                    paraArray2.set(0, ownerIn);
                } else if (paraArray2.size() > 0 && "getRoles()".equals(paraArray2.get(0).toString())) {
                    Map<String, Object> details = new HashMap<>();
                    details.put("owner", ownerIn);
                    details.put("deptCode", deptCode);
                    details.put("vdeptCode", vdeptCode);
                    paraArray2.remove(0);
                    paraArray2.addAll(0, Arrays.asList(rolesCsv.split(",")));
                } else if (paraArray2.size() > 0 && "now()".equals(paraArray2.get(0).toString())) {
                    paraArray2.set(0, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                }
            }

            // A missing "condition" throws NullPointerException. A missing or unmatched
            // paraDataType falls to the final else of its condition and rejects the file.
            if (tempPara.get("condition").equals("eq")) {
                // Strings are compared case-insensitively against the first value only, so key
                // "region::East" with value1 ["east"] is accepted. An empty value1 throws
                // IndexOutOfBoundsException.
                if (tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("String")) {

                    if(paraArray1.get(0) instanceof String[]){
                        if(paraArray1.get(0).toString().toLowerCase().equals(fileName.split("::")[1].toString().toLowerCase())){
                            return true;
                        }else{
                            return false;
                        }
                    }else{
                        if(paraArray1.get(0).toString().toLowerCase().equals(fileName.split("::")[1].toString().toLowerCase())){
                            return true;
                        }else{
                            return false;
                        }
                    }
                }else if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Integer")) {
                    // Both sides go through Integer.parseInt, so "007" equals "7". Non-numeric
                    // text throws NumberFormatException, which this method does not catch.
                    if (paraArray1.get(0) instanceof String[]) {
                        if (Integer.parseInt(paraArray1.get(0).toString()) == Integer.parseInt(fileName.split("::")[1].toString())) {
                            return true;
                        } else {
                            return false;
                        }
                    } else if (paraArray1.get(0) instanceof String) {
                        if (Integer.parseInt(paraArray1.get(0).toString()) == Integer.parseInt(fileName.split("::")[1].toString())) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        if (Integer.parseInt(paraArray1.get(0).toString()) == Integer.parseInt(fileName.split("::")[1].toString())) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                }else if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Decimal")){
                    // Compared as doubles, so "1.50" equals "1.5".
                    if(Double.parseDouble(paraArray1.get(0).toString())==Double.parseDouble(fileName.split("::")[1].toString())){
                        return true;
                    }else{
                        return false;
                    }
                }else if(tempPara.containsKey("paraDataType") && listDataType.contains(tempPara.get("paraDataType"))){
                    // "DateTime" maps to "yyyy-MM-dd HH:mm:ss", "Time" to "HH:mm:ss" and "Date" to
                    // "yyyy-MM-dd". DateFormat.parse ignores text after a matching prefix, so a
                    // "now()" timestamp compared as Date keeps only its day part.
                    String type = tempPara.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":tempPara.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
                    try{
                        Date d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                        Date d2 = new SimpleDateFormat(type).parse(fileName.split("::")[1].toString());
                        if(d1.compareTo(d2)==0){
                            return true;
                        }else{
                            return false;
                        }
                    }catch(ParseException e){
                        // An unparsable value or key rejects only this entry; other entries can
                        // still accept the file.
                        return false;
                    }

                }else {
                    return false;
                }
            }
            else if (tempPara.get("condition").equals("neq")) {
                if (tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("String")) {

                    // Accepts when the lower-cased strings differ, so "East" and "east" count as
                    // equal and the file is rejected.
                    if(!paraArray1.get(0).toString().toLowerCase().equals(fileName.split("::")[1].toString().toLowerCase())){
                        return true;
                    }else{
                        return false;
                    }

                }else if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Integer")){
                    // Accepts only when both sides parse and differ; parse failures throw as in
                    // "eq".
                    if(Integer.parseInt(paraArray1.get(0).toString())!=Integer.parseInt(fileName.split("::")[1].toString())){
                        return true;
                    }else{
                        return false;
                    }
                }else if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Decimal")){
                    if(Double.parseDouble(paraArray1.get(0).toString())!=Double.parseDouble(fileName.split("::")[1].toString())){
                        return true;
                    }else{
                        return false;
                    }
                }else if(tempPara.containsKey("paraDataType") && listDataType.contains(tempPara.get("paraDataType"))){
                    String type = tempPara.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":tempPara.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
                    try{
                        // As in "eq", a parse failure rejects the file rather than counting as
                        // "not equal".
                        Date d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                        Date d2 = new SimpleDateFormat(type).parse(fileName.split("::")[1].toString());
                        if(d1.compareTo(d2)==0){
                            return false;
                        }else{
                            return true;
                        }
                    }catch(ParseException e){
                        return false;
                    }

                }else{
                    return false;
                }
            }
            else if (tempPara.get("condition").equals("in")) {
                // For these types the lower-cased key part is checked against every value in
                // paraArray1 through JdbcCatalogReader.containsCaseInsensitive. Because of that, a
                // roles placeholder that expanded into several values all take part here.
                if (tempPara.containsKey("paraDataType") && Arrays.asList("String,Integer,Date,DateTime,Time".split(",")).contains(tempPara.get("paraDataType"))) {

                    if(JdbcCatalogReader.containsCaseInsensitive(fileName.split("::")[1].toString().toLowerCase(),paraArray1)){
                        return true;
                    }else{
                        return false;
                    }

                }else if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Integer")){
                    // Uses List.contains, so the parsed Integer matches only elements equal to it
                    // by equals(), not strings such as "7".
                    if(paraArray1.contains(Integer.parseInt(fileName.split("::")[1].toString()))){
                        return true;
                    }else{
                        return false;
                    }
                }else if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Decimal")){
                    // Likewise, a parsed Double matches only Double elements in value1.
                    if(paraArray1.contains(Double.parseDouble(fileName.split("::")[1].toString()))){
                        return true;
                    }else{
                        return false;
                    }
                }else{
                    return false;
                }
            }
            else if (tempPara.get("condition").equals("nin")) {
                if (tempPara.containsKey("paraDataType") && Arrays.asList("String,Integer,Date,DateTime,Time".split(",")).contains(tempPara.get("paraDataType"))) {

                    // Mirror of "in": JdbcCatalogReader.notContainsCaseInsensitive decides whether
                    // the key part is absent from the values.
                    if(JdbcCatalogReader.notContainsCaseInsensitive(fileName.split("::")[1].toString().toLowerCase(),paraArray1)){
                        return true;
                    }else{
                        return false;
                    }

                }else if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Integer")){
                    // Accepts when no element equals the parsed Integer by equals(), so string
                    // elements never exclude a file here.
                    if(!paraArray1.contains(Integer.parseInt(fileName.split("::")[1].toString()))){
                        return true;
                    }else{
                        return false;
                    }
                }else if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Decimal")){
                    if(!paraArray1.contains(Double.parseDouble(fileName.split("::")[1].toString()))){
                        return true;
                    }else{
                        return false;
                    }
                }else{
                    return false;
                }
            }else if(tempPara.get("condition").equals("gt")){
                if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Integer")){
                    // The key part is on the left. For example, key "year::12" with value1 ["10"]
                    // gives 12 > 10 and is accepted.
                    if(Integer.parseInt(fileName.split("::")[1].toString())> Integer.parseInt(paraArray1.get(0).toString())){
                        return true;
                    }else{
                        return false;
                    }
                }else if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Decimal")){
                    if(Double.parseDouble(fileName.split("::")[1].toString())>Double.parseDouble(paraArray1.get(0).toString())){
                        return true;
                    }else{
                        return false;
                    }
                }else if(tempPara.containsKey("paraDataType") && listDataType.contains(tempPara.get("paraDataType"))){
                    // The date branches of "gt", "lt", "gte" and "lte" all parse value1 as d1 and
                    // the key part as d2, then test d2 against d1.
                    String type = tempPara.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":tempPara.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
                    try{
                        Date d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                        Date d2 = new SimpleDateFormat(type).parse(fileName.split("::")[1].toString());
                        if(d2.compareTo(d1)>0){
                            return true;
                        }else{
                            return false;
                        }
                    }catch(ParseException e){
                        return false;
                    }

                }else{
                    return false;
                }
            }else if(tempPara.get("condition").equals("lt")){
                if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Integer")){
                    // Strict: key "year::10" with value1 ["10"] is rejected.
                    if(Integer.parseInt(fileName.split("::")[1].toString())< Integer.parseInt(paraArray1.get(0).toString())){
                        return true;
                    }else{
                        return false;
                    }
                }else if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Decimal")){
                    if(Double.parseDouble(fileName.split("::")[1].toString())< Double.parseDouble(paraArray1.get(0).toString())){
                        return true;
                    }else{
                        return false;
                    }
                }else if(tempPara.containsKey("paraDataType") && listDataType.contains(tempPara.get("paraDataType"))){
                    String type = tempPara.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":tempPara.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
                    try{
                        Date d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                        Date d2 = new SimpleDateFormat(type).parse(fileName.split("::")[1].toString());
                        if(d2.compareTo(d1)<0){
                            return true;
                        }else{
                            return false;
                        }
                    }catch(ParseException e){
                        return false;
                    }
                }else{
                    return false;
                }

            }else if(tempPara.get("condition").equals("gte")){
                if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Integer")){
                    // Inclusive: key "year::10" with value1 ["10"] is accepted.
                    if(Integer.parseInt(fileName.split("::")[1].toString())>= Integer.parseInt(paraArray1.get(0).toString())){
                        return true;
                    }else{
                        return false;
                    }
                }else if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Decimal")){
                    if(Double.parseDouble(fileName.split("::")[1].toString())>=Double.parseDouble(paraArray1.get(0).toString())){
                        return true;
                    }else{
                        return false;
                    }
                }else if(tempPara.containsKey("paraDataType") && listDataType.contains(tempPara.get("paraDataType"))){
                    String type = tempPara.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":tempPara.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
                    try{
                        Date d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                        Date d2 = new SimpleDateFormat(type).parse(fileName.split("::")[1].toString());
                        if(d2.compareTo(d1)>=0){
                            return true;
                        }else{
                            return false;
                        }
                    }catch(ParseException e){
                        return false;
                    }

                }else{
                    return false;
                }
            }else if(tempPara.get("condition").equals("lte")){
                if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Integer")){
                    // Inclusive upper limit: key "qty::5" with value1 ["5"] is accepted and
                    // "qty::6" is rejected.
                    if(Integer.parseInt(fileName.split("::")[1].toString())<= Integer.parseInt(paraArray1.get(0).toString())){
                        return true;
                    }else{
                        return false;
                    }
                }else if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Decimal")){
                    if(Double.parseDouble(fileName.split("::")[1].toString())<=Double.parseDouble(paraArray1.get(0).toString())){
                        return true;
                    }else{
                        return false;
                    }
                }else if(tempPara.containsKey("paraDataType") && listDataType.contains(tempPara.get("paraDataType"))){
                    String type = tempPara.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":tempPara.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
                    try{
                        Date d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                        Date d2 = new SimpleDateFormat(type).parse(fileName.split("::")[1].toString());
                        // Written as the negation of "after", so equal instants are accepted.
                        if(d2.compareTo(d1)>0){
                            return false;
                        }else{
                            return true;
                        }
                    }catch(ParseException e){
                        return false;
                    }

                }else{
                    return false;
                }
            }else if(tempPara.get("condition").equals("btw")){
                if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Integer")){
                    // Inclusive on both ends, with value1 as the lower and value2 as the upper
                    // bound; key "qty::5" with 1 and 5 is accepted. A missing value2 leaves
                    // paraArray2 empty and throws IndexOutOfBoundsException.
                    if(Integer.parseInt(fileName.split("::")[1].toString())>= Integer.parseInt(paraArray1.get(0).toString())&&Integer.parseInt(fileName.split("::")[1].toString())<= Integer.parseInt(paraArray2.get(0).toString())){
                        return true;
                    }else{
                        return false;
                    }
                }else if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Decimal")){
                    if(Double.parseDouble(fileName.split("::")[1].toString())>=Double.parseDouble(paraArray1.get(0).toString())&&Double.parseDouble(fileName.split("::")[1].toString())<=Double.parseDouble(paraArray2.get(0).toString())){
                        return true;
                    }else{
                        return false;
                    }
                }else if(tempPara.containsKey("paraDataType") && listDataType.contains(tempPara.get("paraDataType"))){
                    // d3 is the upper bound from value2. Only ParseException is caught, so an
                    // empty value2 still propagates out of this method.
                    String type = tempPara.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":tempPara.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
                    try{
                        Date d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                        Date d2 = new SimpleDateFormat(type).parse(fileName.split("::")[1].toString());
                        Date d3 = new SimpleDateFormat(type).parse(paraArray2.get(0).toString());
                        if((d2.compareTo(d1)>=0)&&(d2.compareTo(d3)<=0)){
                            return true;
                        }else{
                            return false;
                        }
                    }catch(ParseException e){
                        return false;
                    }

                }else{
                    return false;
                }
            }else if(tempPara.get("condition").equals("ntbtw")){
                if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Integer")){
                    // Accepts keys outside the inclusive range; with bounds 1 and 5, "qty::0" and
                    // "qty::6" pass and "qty::5" does not.
                    if(Integer.parseInt(fileName.split("::")[1].toString())>= Integer.parseInt(paraArray1.get(0).toString())&&Integer.parseInt(fileName.split("::")[1].toString())<= Integer.parseInt(paraArray2.get(0).toString())){
                        return false;
                    }else{
                        return true;
                    }
                }else if(tempPara.containsKey("paraDataType") && tempPara.get("paraDataType").equals("Decimal")){
                    // The same outside-the-range test, written with strict comparisons against
                    // each bound.
                    if((Double.parseDouble(fileName.split("::")[1].toString())<Double.parseDouble(paraArray1.get(0).toString()))||(Double.parseDouble(fileName.split("::")[1].toString())>Double.parseDouble(paraArray2.get(0).toString()))){
                        return true;
                    }else{
                        return false;
                    }
                }else if(tempPara.containsKey("paraDataType") && listDataType.contains(tempPara.get("paraDataType"))){
                    String type = tempPara.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":tempPara.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
                    try{
                        Date d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                        Date d2 = new SimpleDateFormat(type).parse(fileName.split("::")[1].toString());
                        Date d3 = new SimpleDateFormat(type).parse(paraArray2.get(0).toString());
                        // A key equal to either bound is inside the range and is rejected.
                        if((d2.compareTo(d1)<0)||(d2.compareTo(d3)>0)){
                            return true;
                        }else{
                            return false;
                        }
                    }catch(ParseException e){
                        return false;
                    }

                }else{
                    return false;
                }
            }
            else{
                // A condition outside the supported set rejects the file for this entry.
                return false;
            }
        });
    }

}
