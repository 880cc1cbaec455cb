package com.aivhub.data.dao;

import com.aivhub.logs.AuditLoggerUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Helpers shared by the readers: metadata indexed by column key, values rewritten in a column's
 * custom format, and parameter values converted to the SQL type that names them.
 */
public class DataCommonUtility {

    /** The date and time layouts that readers hand over, the first being how they render dates. */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss.S",
            "yyyy-MM-dd'T'HH:mm:ss.S", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy",
            "dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy", "HH:mm:ss"};

    /** Indexes the metadata by column key; a later entry with the same key replaces an earlier one. */
    public static Map<String, MetaData> getTransformedMetaData(List<MetaData> metaDataIN) {
        // This is a HashMap, so iteration does not follow the list order. A null list throws
        // NullPointerException.
        Map<String, MetaData> transfMeta = new HashMap<>();
        for (MetaData obj : metaDataIN) {
            transfMeta.put(obj.getKey(), obj);
        }
        return transfMeta;
    }

    /** The same, for metadata already in map form, indexed by its "key" entry. */
    public static Map<String, Map<String, Object>> getTransformedMetaDatas(List<Map<String, Object>> metaDataIN) {
        Map<String, Map<String, Object>> transfMeta = new HashMap<>();
        for (Map<String, Object> obj : metaDataIN) {
            // String.valueOf turns a missing or null "key" into the text "null", so all such
            // entries share one slot and only the last one is kept.
            transfMeta.put(String.valueOf(obj.get("key")), obj);
        }
        return transfMeta;
    }

    /**
     * Rewrites date text in the column's pattern ctype, e.g. "2024-03-05 00:00:00" with "dd/MM/yyyy"
     * gives "05/03/2024". Null stays null; text that is no date is returned as it came.
     */
    public static String changeDateFormat(String value, String ctype, String deptCode, String traceid) {
        if (value == null || StringUtils.isBlank(ctype)) {
            return value;
        }
        try {
            // parseDateStrictly tries the patterns in order and rejects impossible dates such as
            // "2024-02-30". A bad ctype pattern also throws, and both cases land in the catch. A
            // new SimpleDateFormat is made on each call because the class is not thread-safe.
            return new SimpleDateFormat(ctype).format(DateUtils.parseDateStrictly(value, DATE_PATTERNS));
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, DataCommonUtility.class, "Cannot format " + value + " as " + ctype, traceid, deptCode, e);
            return value;
        }
    }

    /**
     * Rewrites the text of a string column by its ctype: "uppercase", "lowercase" or "capitalize";
     * other ctypes leave it as it is.
     */
    public static String changeStringFormat(String value, String ctype, String deptCode, String traceid) {
        if (value == null || ctype == null) {
            return value;
        }
        // Matching ignores case, so "UpperCase" works. The rewrites use the default locale.
        switch (ctype.toLowerCase()) {
            case "uppercase":
                return value.toUpperCase();
            case "lowercase":
                return value.toLowerCase();
            case "capitalize":
                // The rest is lowered first: "mcDONALD" becomes "Mcdonald".
                return StringUtils.capitalize(value.toLowerCase());
            default:
                return value;
        }
    }

    /**
     * Converts a parameter value to the Java type of the SQL type name, e.g. "INTEGER" or "DATE" (the
     * part after "Types." or "OracleTypes."); a collection is converted element by element.
     */
    public static Object getConvertedValueType(Object value, String typeName) {
        if (value == null || typeName == null) {
            return value;
        }
        if (value instanceof Collection) {
            // The result is always an ArrayList in the collection's iteration order, even when the
            // input is a Set.
            List<Object> converted = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                converted.add(getConvertedValueType(item, typeName));
            }
            return converted;
        }
        String text = value.toString().trim();
        try {
            switch (typeName.toUpperCase()) {
                case "INTEGER":
                case "TINYINT":
                    // Going through BigDecimal lets "42.0" become 42. "42.5", or a value beyond
                    // int range, throws, and the original value is returned. TINYINT is checked
                    // only against int range.
                    return new BigDecimal(text).intValueExact();
                case "BIGINT":
                    return new BigDecimal(text).longValueExact();
                case "DOUBLE":
                case "FLOAT":
                    return Double.valueOf(text);
                case "DECIMAL":
                case "NUMERIC":
                case "NUMBER":
                    return new BigDecimal(text);
                case "BOOLEAN":
                    // This never fails: any text other than "true", in any case, gives false.
                    return Boolean.valueOf(text);
                case "DATE":
                    return value instanceof Date ? new java.sql.Date(((Date) value).getTime())
                            : new java.sql.Date(DateUtils.parseDateStrictly(text, DATE_PATTERNS).getTime());
                case "TIMESTAMP":
                    return value instanceof Date ? new Timestamp(((Date) value).getTime())
                            : new Timestamp(DateUtils.parseDateStrictly(text, DATE_PATTERNS).getTime());
                case "TIME":
                    // The text must be exactly "HH:mm:ss"; anything else falls to the catch.
                    return java.sql.Time.valueOf(text);
                case "CHAR":
                case "VARCHAR":
                case "NVARCHAR":
                case "LONGVARCHAR":
                    return value.toString();
                default:
                    return value;
            }
        } catch (Exception e) {
            AuditLoggerUtil.log(6, 2, DataCommonUtility.class, "Cannot convert " + value + " to " + typeName, null, null, e);
            return value;
        }
    }
}
