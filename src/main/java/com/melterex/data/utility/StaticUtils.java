/*
 * Streams rows from a source's inline JSON data to a consumer, reshaped by column metadata.
 * fillBuffer parses the JSON, trims it to the limit and renames columns to their aliases with
 * getTransformedData. It then pushes each row, either as a map keyed by metadata key or as an
 * ordered list of values, and finishes with the marker "STOP". getMetaData builds the output
 * column descriptors, numbering them after the columns of earlier sources in the same dataset.
 * getConvertedType and needsModification back the "TYPE" mode of getTransformedData, which coerces
 * values to declared type names.
 */
package com.melterex.data.utility;

import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.DatasetDetails.Source;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class StaticUtils implements Serializable {


    private DatasetDetails dsdetails;
    private List<String> colRequested;
    private String sourceName;
    private List<MetaData> metadataIN;
    /**
     * When true, fillBuffer sends only the column metadata list and then "STOP", with no rows.
     */
    private boolean metaFlag;
    private String hdsName;
    private String uName;
    private String query;
    final Source source;
    /**
     * Chooses the row shape fillBuffer emits: true gives a map per row keyed by metadata key,
     * false gives a list of values in metadata order.
     */
    boolean isAdvanceScript;

    /**
     * The user name, query and advance-script flag are read from source once here; the inline data
     * itself is parsed only when fillBuffer runs.
     */
    public StaticUtils(final Source source, final List<String> colRequested, final String srcName, final List<MetaData> metadataIN,
                       final boolean metaFlag, final DatasetDetails details, final String traceId) {
        this.dsdetails = details;
        this.colRequested = colRequested;
        this.sourceName = srcName;
        this.metadataIN = metadataIN;
        this.metaFlag = metaFlag;
        this.uName = source.getuName() != null ? source.getuName() : null;
        this.query = source.getNewquery();
        this.source = source;
        this.isAdvanceScript = source.getisAdvanceScript();

    }

    /**
     * The consumer receives zero or more rows and then "STOP". A row is a Map or a List, or the
     * raw row map when no column matches metadata. Every exit, including a caught exception, sends
     * "STOP", so callers can read until that marker. A limit of zero or less means no limit.
     */
    public void fillBuffer(final Consumer<Object> buf, final String executedFrom, final int limit,
                           final String deptCode, final String traceId) {
        try {
            final List<MetaData> metadataOUT = new ArrayList<>();
            // The static data must be a JSON array of objects; anything else throws, which is
            // caught below, so the consumer then sees only "STOP".
            List<Map<String, Object>> data = new ObjectMapper().readValue(source.getStaticData(),
                    new TypeReference<List<Map<String, Object>>>() {
            });
            int index = 0;
            // subList keeps the first rows in input order; for example, 10 rows with limit 3 keep
            // rows 0 to 2.
            if (limit > 0 && !data.isEmpty() && data.size() > limit) {
                data = data.subList(0,limit);
            }
            if (metadataIN != null) {
                // Renaming the keys to aliases here is what lets the alias-keyed metData below
                // match the row keys.
                data = StaticUtils.getTransformedData(data, DataCommonUtility.getTransformedMetaData(metadataIN), "ALIAS");
            }
            // Keyed by alias, in metadata order, as the renamed rows are.
            final Map<String, MetaData> metData = new LinkedHashMap<String, MetaData>();
            if (metadataIN != null) {
                metadataIN.forEach(m -> metData.put(m.getAlias(), m));
            }
            Map<String, Object> row = null;
            for ( final Iterator<Map<String, Object>> ite = data.iterator(); ite.hasNext(); ++index) {
                // Metadata-only mode sends the column metadata once and no rows, then the trailing
                // "STOP".
                if (metaFlag) {
                    // getMetaData returns null on failure, which makes addAll throw and ends in
                    // the catch below. With no rows the loop body never runs, so metadata-only
                    // mode then sends just "STOP".
                    metadataOUT.addAll(getMetaData(source, dsdetails, metadataIN, colRequested, dsdetails.getExecutedFrom(), sourceName, deptCode, traceId));
                    buf.accept(metadataOUT);
                    break;
                }
                if (index == 0) {
                    metadataOUT.addAll(getMetaData(source, dsdetails, metadataIN, colRequested, dsdetails.getExecutedFrom(), sourceName, deptCode, traceId));
                }
            	if(isAdvanceScript) {
                    if (ite.hasNext()) {
                        row = ite.next();
                    } else {
                        buf.accept("STOP");
                        return;
                    }
                List<String> keys = null;
                // The Guava view iterates in the order of its first set, which is the
                // LinkedHashMap's alias order, so output columns follow metadata order; row keys
                // missing from metadata are dropped.
                final Set<String> intersection = Sets.intersection(metData.keySet(), row.keySet());
                keys = new LinkedList<String>(intersection);
                final Map<String, Object> rowByKey = new HashMap<String, Object>();
                // With no overlap, as when metadataIN is null and metData is empty, the row is
                // forwarded with its own keys and values unchanged.
                if (keys.isEmpty()) {
                    buf.accept(row);
                } else {
                    for (final String key : keys) {
                        // An empty colRequested means every column is kept; otherwise only columns
                        // whose alias is listed, or in a pipeline run whose key.
                        if (colRequested.size() == 0 || (colRequested.size() > 0 && colRequested.contains("pipeline".equalsIgnoreCase(dsdetails.getExecutedFrom()) ? metData.get(key).getKey() : key))) {
                            // Type names are matched ignoring case. A date, timestamp or datetime
                            // column with a non-blank ctype is reformatted, and a string column
                            // with a non-blank ctype goes through changeStringFormat.
                            if (metData.get(key).getType() != null && (metData.get(key).getType().equalsIgnoreCase("date") || metData.get(key).getType().equalsIgnoreCase("timestamp")
                                    || metData.get(key).getType().equalsIgnoreCase("datetime")) && metData.get(key).getCtype() != null
                                    && StringUtils.isNotBlank(metData.get(key).getCtype())) {
                                // A null cell value stays null.
                                rowByKey.put(metData.get(key).getKey(),
                                        DataCommonUtility.changeDateFormat(Objects.toString(row.remove(key), null), metData.get(key).getCtype(),deptCode,traceId));
                            } else if (metData.get(key).getType() != null && metData.get(key).getType().equalsIgnoreCase("string") && metData.get(key).getCtype() != null
                                    && StringUtils.isNotBlank(metData.get(key).getCtype())) {
                                rowByKey.put(metData.get(key).getKey(),
                                        DataCommonUtility.changeStringFormat(Objects.toString(row.remove(key), null), metData.get(key).getCtype(),deptCode,traceId));

                            } else {
                                // remove moves the value out, leaving the row map holding only the
                                // columns that were not copied.
                                rowByKey.put(metData.get(key).getKey(), row.remove(key));
                            }
                        }
                    }
                    // The map is keyed by each column's metadata key, not its alias, which undoes
                    // the rename made before the loop.
                    buf.accept(rowByKey);
                }
            	}
            	else {
                    if (ite.hasNext()) {
                        row = ite.next();
                    } else {
                        buf.accept("STOP");
                        return;
                    }
                    List<String> keys = null;
                    final Set<String> intersection = Sets.intersection(metData.keySet(), row.keySet());
                    keys = new LinkedList<String>(intersection);
                    // Values are added in the iteration order of the key intersection, so the list
                    // positions follow the metadata order.
                    final List<Object> rowlistInOrder = new ArrayList<Object>();
                    if (keys.isEmpty()) {
                        buf.accept(row);
                    } else {
                        for (final String key : keys) {
                            // This branch uses the same column filter and conversions as the map
                            // branch; only the output container differs.
                            if (colRequested.size() == 0 || (colRequested.size() > 0 && colRequested.contains("pipeline".equalsIgnoreCase(dsdetails.getExecutedFrom()) ? metData.get(key).getKey() : key))) {
                                if (metData.get(key).getType() != null
                                        && ((metData.get(key).getType().equalsIgnoreCase("date") || metData.get(key).getType().equalsIgnoreCase("timestamp")
                                        || metData.get(key).getType().equalsIgnoreCase("datetime")) && metData.get(key).getCtype() != null
                                        && StringUtils.isNotBlank(metData.get(key).getCtype()))) {
                                    rowlistInOrder.add(
                                            DataCommonUtility.changeDateFormat(Objects.toString(row.remove(key), null), metData.get(key).getCtype(),deptCode,traceId));
                                } else if (metData.get(key).getType() != null && metData.get(key).getType().equalsIgnoreCase("string") && metData.get(key).getCtype() != null
                                        && StringUtils.isNotBlank(metData.get(key).getCtype())) {
                                    rowlistInOrder
                                            .add(DataCommonUtility.changeStringFormat(Objects.toString(row.remove(key), null), metData.get(key).getCtype(),deptCode,traceId));

                                } else {
                                    rowlistInOrder.add(row.remove(key));
                                }
                            }
                        }
                        // The list holds only the kept columns, so a column dropped by
                        // colRequested shifts every later value one position to the left.
                        buf.accept(rowlistInOrder);
                    }
                }

            }
            // Reached after the last row or after the metadata-only break.
            buf.accept("STOP");
            data = null;
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, StaticUtils.class, e.getMessage(), traceId, deptCode,e);
            buf.accept("STOP");
        }

    }

    /**
     * Builds one descriptor for each column of metaDataIN whose alias passes the colRequested
     * filter, in metaDataIN order. index counts only kept columns, so the numbering has no gaps.
     */
    public List<MetaData> getMetaData(final Source source, final DatasetDetails dsdetails, final List<MetaData> metaDataIN, final List<String> colRequested,
                                      final String executedFrom, final String sourceName, final String deptCode, final String traceId) {
        try {
            final List<MetaData> metadata = new ArrayList<MetaData>();
            final int sIndex = source.getSourceIndex();
            // Columns of all dataset sources with a lower source index come first. Example:
            // sources with index 0 and 1 having 3 and 2 columns give this source (index 2) a
            // startCount of 5; an sIndex of -1 gives 0.
            final int startCount = sIndex == -1 ? 0
                    : dsdetails.getSources().stream().filter(z -> z.getSourceIndex() < sIndex).mapToInt(z -> z.getColLength()).sum();
            int index = 0;
            int i = 0;
            final Map<String, MetaData> metData = metaDataIN != null ? DataCommonUtility.getTransformedMetaData(metaDataIN) : null;
            // A null metaDataIN gives no columns.
            while (metaDataIN != null && i < metaDataIN.size()) {
                final MetaData md = metaDataIN.get(i);
                // The alias from the transformed metadata, looked up by this column's key, is the
                // name that is matched and stored; without an alias the key itself is used.
                final String key = (metData != null && metData.get(md.getKey()) != null && metData.get(md.getKey()).getAlias() != null)
                        ? metData.get(md.getKey()).getAlias()
                        : md.getKey();
                // A null or empty colRequested keeps every column.
                if (colRequested == null || colRequested.size() == 0 || (colRequested.size() > 0 && colRequested.contains(key))) {
                    final MetaData data = new MetaData();
                    // The stored key is md.getKey() whatever executedFrom holds.
                    data.setKey("pipeline".equalsIgnoreCase(executedFrom) ? md.getKey() : md.getKey());
                    data.setAlias(key);
                    data.setIndex(index);
                    data.setTableName(sourceName);
                    // With startCount 5, the kept columns get updatedIndex 5, 6 and 7 while index
                    // stays 0, 1 and 2.
                    data.setUpdatedIndex(startCount == 0 ? index : startCount + index);
                    metadata.add(data);
                    ++index;
                }
                ++i;
            }
            return metadata;
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, StaticUtils.class, "Error while reading metadata: ", traceId, deptCode,e);
            // Callers get null, not an empty list, when anything here throws.
            return null;
        }
    }

    /**
     * Rewrites rows in place for one of two modes: "ALIAS" renames columns to their metadata alias
     * and "TYPE" coerces values to the declared type. Any other mode returns the rows unchanged.
     * The returned list holds the same map objects as dataIN.
     */
    public static List<Map<String, Object>> getTransformedData(final List<Map<String, Object>> dataIN, final Map<String, MetaData> metadataIN, final String modifiedBy) {
        if (dataIN == null || dataIN.isEmpty() || metadataIN == null || metadataIN.isEmpty()) {
            return dataIN;
        }
        List<String> keys = null;
        // Only the first row's keys are inspected, so every row is taken to have the first row's
        // columns; the view follows that row's key order.
        final Set<String> intersection = Sets.intersection(dataIN.get(0).keySet(), metadataIN.keySet());
        keys = new LinkedList<String>(intersection);
        if ("TYPE".equals(modifiedBy)) {
            for (final String key : metadataIN.keySet()) {
                if (((Map) metadataIN.get(key)).containsKey("alias") && !key.equals(((Map) metadataIN.get(key)).get("alias").toString())
                        && dataIN.get(0).containsKey(((Map) metadataIN.get(key)).get("alias").toString())) {
                    keys.add(key);
                }
            }
        }
        if (keys.isEmpty()) {
            return dataIN;
        }
        for (final Iterator<String> iter = keys.iterator(); iter.hasNext();) {
            final String key = iter.next();
            // A column whose alias equals its key needs no rename and is dropped from the work
            // list.
            if ("ALIAS".equals(modifiedBy) && dataIN.get(0).containsKey(key) && key.equals(metadataIN.get(key).getAlias())) {
                iter.remove();
            }
            // A column whose first-row value already fits its type, as judged by
            // needsModification, is left alone in every row.
            if ("TYPE".equals(modifiedBy) && (dataIN.get(0).containsKey(key) || dataIN.get(0).containsKey(metadataIN.get(key).getAlias()))) {
                if (!needsModification(
                        dataIN.get(0).containsKey(key) ? dataIN.get(0).get(key) : dataIN.get(0).get(metadataIN.get(key).getAlias()), metadataIN.get(key).getType())) {
                    iter.remove();
                }
            }
        }
        final List<Map<String, Object>> dataOUT = new ArrayList<Map<String, Object>>();
        for (final Map<String, Object> row : dataIN) {
            if ("ALIAS".equals(modifiedBy)) {
                for (final String key2 : keys) {
                    // Example: metadata mapping key c1 to alias Name turns a row {c1=x, c2=1} into
                    // one holding c2=1 and Name=x.
                    row.put(metadataIN.get(key2).getAlias(), row.remove(key2));
                }
            }
            if ("TYPE".equals(modifiedBy)) {
                for (final String key2 : keys) {
                    // getConvertedType hands back the original value when it cannot convert it.
                    row.put(key2, getConvertedType(row.get(key2), metadataIN.get(key2).getType()));
                }
            }
            dataOUT.add(row);
        }
        return dataOUT;
    }

    /**
     * Converts by exact, case-sensitive type name. Null input, an unknown type or any parse
     * failure returns the value as given. Example: "12.5" as Integer fails to parse and comes back
     * as "12.5", while as Decimal it becomes 12.5.
     */
    private static Object getConvertedType(final Object valueIN, final String typeIN) {
        if (valueIN == null || typeIN == null) {
            return valueIN;
        }
        try {
            if ("String".equals(typeIN)) {
                return String.valueOf(valueIN);
            }
            if ("Integer".equals(typeIN)) {
                return Integer.valueOf(valueIN.toString());
            }
            if ("Boolean".equals(typeIN)) {
                return Boolean.valueOf(valueIN.toString());
            }
            if ("Date".equals(typeIN)) {
                // Strict parsing tries each pattern in turn; a value in yyyy-MM-dd form comes back
                // in dd/MM/yyyy form.
                return new SimpleDateFormat("dd/MM/yyyy").format(DateUtils.parseDateStrictly(valueIN.toString(),
                        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "HH:mm:ss", "yyyy-MM-dd HH:mm:ss z", "yyyy-MM-dd z", "HH:mm:ss z", "yyyy/MM/dd'T'HH:mm:ss",
                        "dd/MM/yyyy'T'HH:mm:ss", "dd/MM/yyyy"));
            }
            if ("Date Time".equals(typeIN)) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateUtils.parseDateStrictly(valueIN.toString(),
                        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "HH:mm:ss", "yyyy-MM-dd HH:mm:ss z", "yyyy-MM-dd z", "HH:mm:ss z", "yyyy/MM/dd'T'HH:mm:ss",
                        "dd/MM/yyyy'T'HH:mm:ss", "dd/MM/yyyy"));
            }
            if ("Time".equals(typeIN)) {
                return new SimpleDateFormat("HH:mm:ss").format(DateUtils.parseDateStrictly(valueIN.toString(),
                        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "HH:mm:ss", "yyyy-MM-dd HH:mm:ss z", "yyyy-MM-dd z", "HH:mm:ss z", "yyyy/MM/dd'T'HH:mm:ss",
                        "dd/MM/yyyy'T'HH:mm:ss", "dd/MM/yyyy"));
            }
            if ("Decimal".equals(typeIN)) {
                return Double.valueOf(valueIN.toString());
            }
            return valueIN;
        } catch (Exception e) {
            return valueIN;
        }
    }

    /**
     * Returns true when the value should go through getConvertedType. It returns false for null
     * input, for a value already of the matching Java class, or for a date, date-time or time
     * string that strictly parses under that type's patterns. Example: type Integer with the
     * String "7" gives true, and with Integer 7 gives false.
     */
    private static boolean needsModification(final Object valueIN, final String typeIN) {
        if (valueIN == null || typeIN == null) {
            return false;
        }
        if ("String".equals(typeIN) && (valueIN instanceof String)) {
            return false;
        }
        if ("Decimal".equals(typeIN) && (valueIN instanceof Double)) {
            return false;
        }
        if ("Integer".equals(typeIN) && (valueIN instanceof Integer)) {
            return false;
        }
        if ("Boolean".equals(typeIN) && (valueIN instanceof Boolean)) {
            return false;
        }
        if ("Date".equals(typeIN)) {
            try {
                DateUtils.parseDateStrictly(valueIN.toString(), "yyyy-MM-dd", "yyyy/MM/dd", "yyyy-MM-dd z", "yyyy/MM/dd z", "dd/MM/yyyy", "dd-MM-yyyy");
                return false;
            } catch (Exception e) {
                return true;
            }
        }
        if ("Date Time".equals(typeIN)) {
            try {
                DateUtils.parseDateStrictly(valueIN.toString(), "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss z", "dd-MM-yyyy HH:mm:ss", "dd/MM/yyyy HH:mm:ss");
                return false;
            } catch (Exception e) {
                return true;
            }
        }
        if ("Time".equals(typeIN)) {
            try {
                DateUtils.parseDateStrictly(valueIN.toString(), "HH:mm:ss", "h:mm:ss", "k:mm:ss", "K:mm:ss");
                return false;
            } catch (Exception e) {
                return true;
            }
        }
        // Any other type name, or a value of the wrong class for a listed type, counts as needing
        // conversion.
        return true;
    }
}
