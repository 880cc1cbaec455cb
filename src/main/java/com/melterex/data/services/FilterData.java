/*
 * Decides whether one positional result row passes a tree of filter rules. filterItems takes the
 * top-level criteria sets and filterRulesItems takes rule groups. Both first build a
 * column-to-position map from the "updatedIndex" entries of the pipeline's metadata in
 * AivEtlObjects.allMeta. For each plain rule they then substitute owner, time and {{name}}
 * parameter values into the operands, read the row cell and test it with the rule's operator and
 * declared type. Plain rule results are reduced with the set's "or" or AND condition, nested
 * groups are evaluated by a recursive call to filterRulesItems and folded separately, and the two
 * results are then merged with the same condition. The only state the methods share is the static
 * metadata, which is only read here, and the fixed listDataType list; containsCaseInsensitive and
 * notContainsCaseInsensitive serve the "in" and "nin" operators.
 */
package com.melterex.data.services;

import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.PipelineDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Holds only static members, so nothing is kept between calls. Every call rebuilds its column
 * index map and its operand lists from its own arguments.
 */
public class FilterData {

    /**
     * Declared type names that send eq, neq, gt, lt, gte, lte, btw and ntbtw to date parsing. Each
     * branch matches them with equalsIgnoreCase, so "datetime" and "DATETIME" both qualify. The in
     * and nin operators use their own hard-coded list of names instead of this one. Arrays.asList
     * gives a fixed-size list, so adding or removing a name at run time throws
     * UnsupportedOperationException.
     */
    public static final List<String> listDataType = Arrays.asList("Date","DateTime","Time","TimeStamp");
    /**
     * Returns true only when every criteria set in innerrules evaluates to true, so the sets are
     * ANDed together. An empty innerrules list adds nothing to outBool and returns true. Inside a
     * set, plain rules and nested group results are combined with the set's condition, and each
     * nested group combines its own rules with its own condition.
     */
    public static Boolean filterItems(final List<DatasetDetails.Criteria> innerrules, final DatasetDetails datasetDetails,
                                      PipelineDetails pipelineDetails, final List<Object> result ,
                                      final Map<String, Object> params, String ownerIn, String deptCode,String traceid)  {
        boolean  roles = false;
        // Holds one Boolean per criteria set, appended in set order. When a set has nested groups,
        // its entry is replaced by the merged value, so the list never holds more than one entry
        // per set.
        List<Boolean> outBool = new ArrayList<>();
        // The metadata for this pipeline is fetched by its meta index and cast to a Map. Only
        // values that are themselves maps and carry an "updatedIndex" key are used, and each such
        // key gives the position of that column in the result row.
        Map<String, Object> metaData = (Map) AivEtlObjects.allMeta.get(pipelineDetails.getMetaIndex());
        Map<String, Integer> updatedIndexMap = new HashMap<>();
        // Example: metadata {"amount": {"updatedIndex": 3}, "note": "x"} yields {"amount": 3},
        // because the plain string value is skipped, so a rule on "amount" later reads
        // result.get(3). The (int) cast unboxes the stored object, so the stored value must be an
        // Integer; a Long there throws ClassCastException. The map is rebuilt on every call,
        // including each recursive call for a nested group.
        for (Map.Entry<String, Object> entry : metaData.entrySet()) {
            if (entry.getValue() instanceof Map) {

                Map<String, Object> innerMap = (Map<String, Object>) entry.getValue();
                if (innerMap.containsKey("updatedIndex")) {
                    updatedIndexMap.put(entry.getKey(), (int)innerMap.get("updatedIndex"));
                }

            }
        }
        // Each criteria set is evaluated on its own, in list order, and adds one result to
        // outBool.
        innerrules.forEach(vals ->{
                // "or" in any letter case selects OR logic. Every other value, null included,
                // selects AND, because "or".equalsIgnoreCase(null) is false.
                String cond = vals.getCondition();
                // Lambdas may capture only effectively final locals, so this StringBuilder serves
                // as a mutable flag. It stays empty unless the set holds a nested group, and only
                // its length is read when the set is reduced after the loop.
                StringBuilder cond1 = new StringBuilder();
                // inBool collects one result per plain rule in this set. inBool1 holds the running
                // result of the set's nested groups, which is folded back to a single value after
                // each group.
                List<Boolean> inBool = new ArrayList<>();
                List<Boolean> inBool1 = new ArrayList<>();
                // fg is true when any rule in the set has a non-null condition. That includes
                // every rule that takes the nested-group branch below, so fg is always true inside
                // that branch.
                boolean fg = vals.getRules().stream().filter(f-> f.getCondition() != null).collect(Collectors.toList()).size()>0;
                vals.getRules().forEach(data ->{
                    // A rule counts as a nested group only when it has both child rules and a
                    // condition. A rule with just one of the two is evaluated as a plain
                    // comparison, and its condition is ignored.
                    if(data.getRules() != null && data.getCondition() != null){ // nested rule group, evaluated recursively
                        // Wrapping the group in a one-element list lets filterRulesItems treat it
                        // as a single group, with the group's own condition and child rules as its
                        // cond and rule list.
                        List<DatasetDetails.Rules> ir = new ArrayList<>();
                        ir.add(data);
                        cond1.setLength(0);
                        cond1.append(data.getCondition());

                        // The recursive call gets the same row, parameters, owner and department,
                        // so nested groups test the same cells as the outer rules. Each level of
                        // nesting adds one call and one rebuild of the index map.
                        inBool1.add(filterRulesItems(ir,datasetDetails,pipelineDetails,result,params,ownerIn,deptCode,traceid));
                        // After every nested group, inBool1 is folded with the set's condition,
                        // so the accumulated result and the new one are combined left to right.
                        // Example: in an "and" set, group A gives true, so inBool1 is [true].
                        // Group B gives false, so inBool1 is [true, false] and folds to [false].
                        if ((fg && inBool1.size() > 0) || (!fg && inBool1.size() == vals.getRules().size())){
                            if(!fg) {
                                cond1.setLength(0);
                                cond1.append(cond);
                            }
                            // For "or", one true among the earlier fold and the new group result
                            // makes the folded value true.
                            if("or".equalsIgnoreCase(cond)){
                                if(inBool1.contains(true)) {
                                    inBool1.clear();
                                    inBool1.add(true);
                                }
                                else {
                                    inBool1.clear();
                                    inBool1.add(false);
                                }
                            }
                            else {
                                // For any other condition, one false makes the folded value false;
                                // otherwise it is true.
                                if(inBool1.contains(false)) {
                                    inBool1.clear();
                                    inBool1.add(false);
                                }
                                else {
                                    inBool1.clear();
                                    inBool1.add(true);
                                }
                            }
                        }

                    }
                    else {
                        // paraArray1 holds the operands from value. paraArray2 holds those from
                        // value1, which only btw and ntbtw read, as the upper bound. Both are raw
                        // lists built fresh for every rule and every row.
                        List paraArray1 = new ArrayList<>();
                        List paraArray2 = new ArrayList<>();
                        // A null value leaves paraArray1 empty. That is harmless for null,
                        // notnull, blank and notblank, but any operator that reads the first
                        // operand with get(0) then throws IndexOutOfBoundsException.
                        if (data.getValue() != null) {

                            // A list value is copied element by element, and any other value
                            // becomes a one-element list. Example: value ["a","b"] gives [a, b],
                            // and value "x" gives [x].
                            if(data.getValue() instanceof  List<?>)
                                paraArray1.addAll((List)data.getValue());
                            else paraArray1.add(data.getValue());
                            // Only the first operand is checked for the literal tokens.
                            // "getOwner()" is replaced by ownerIn, so a rule whose value is
                            // "getOwner()" compares the cell with the caller's owner.
                            if (paraArray1.size() > 0 && ("getOwner()".equals(paraArray1.get(0).toString()))) {
                                paraArray1.set(0, ownerIn);
                            }
                            else if (paraArray1.size() > 0 && ("getRoles()".equals(paraArray1.get(0).toString()))) {
                                Map<String,Object> details = new HashMap<>();
                                details.put("owner",ownerIn);
                                details.put("deptCode",deptCode);
                                details.put("vdeptCode",deptCode);

                            }else if (paraArray1.size() > 0 && ("now()".equals(paraArray1.get(0).toString()))) {
                                // "now()" becomes the current local time formatted as "yyyy-MM-dd
                                // HH:mm:ss". A date rule compares against it only if its pattern
                                // can read that text; the Date pattern "yyyy-MM-dd" reads just the
                                // leading date part.
                                paraArray1.set(0, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                            }
                        }
                        // value1 gets the same token replacement as value and supplies the upper
                        // bound for range rules.
                        if (data.getValue1() != null) {
                            if(data.getValue()  instanceof  List<?>)
                                paraArray2.addAll((List)data.getValue1());
                            else paraArray2.add(data.getValue1());
                            if (paraArray2.size() > 0 && ("getOwner()".equals(paraArray2.get(0).toString()))) {
                                paraArray2.set(0, ownerIn);

                            }else if (paraArray2.size() > 0 && ("getRoles()".equals(paraArray2.get(0).toString()))) {
                                Map<String,Object> details = new HashMap<>();
                                details.put("owner",ownerIn);
                                details.put("deptCode",deptCode);
                                details.put("vdeptCode",deptCode);

                            }
                            else if (paraArray2.size() > 0 && ("now()".equals(paraArray2.get(0).toString()))) {
                                paraArray2.set(0, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                            }
                        }

                        // Each "{{name}}" match looks up params by the text between the braces. A
                        // List parameter replaces the whole operand list, and any other value
                        // overwrites only the first operand. Example: value "{{regions}}" with
                        // params {regions: ["N","S"]} gives paraArray1 [N, S]. With several
                        // placeholders, each match overwrites the previous one, so the last match
                        // wins.
                        if(data.getValue() != null && data.getValue().toString().contains("{{")) {
                            // The group is non-greedy, so "{{a}}-{{b}}" yields the names "a" and
                            // "b" in turn rather than one name spanning both.
                            Pattern pattern = Pattern.compile("\\{\\{(.*?)}}");
                            Matcher matchPattern = pattern.matcher(data.getValue().toString());
                            while (matchPattern.find()) {
                                if (params.get(matchPattern.group(1)) instanceof List<?>) {
                                    paraArray1.clear();
                                    paraArray1.addAll((List) params.get(matchPattern.group(1)));
                                } else paraArray1.set(0, params.get(matchPattern.group(1)));
                            }
                        }
                        // value1 placeholders are resolved the same way and fill paraArray2 for
                        // range rules.
                        if(data.getValue1() != null && data.getValue1().toString().contains("{{")) {
                            Pattern pattern = Pattern.compile("\\{\\{(.*?)}}");
                            Matcher matchPattern = pattern.matcher(data.getValue1().toString());
                            while (matchPattern.find()) {

                                if (params.get(matchPattern.group(1)) instanceof List<?>){
                                    paraArray2.clear();
                                    paraArray2.addAll((List) params.get(matchPattern.group(1)));
                                }
                                else
                                    paraArray2.set(0,params.get(matchPattern.group(1)));
                            }
                        }
                        // A field written with "::" is looked up by the part after the first "::".
                        // For example, "orders::amount" becomes "amount", and "a::b::c" becomes
                        // "b" because split index 1 is taken. A field without "::" is used as is.
                        String field  = data.getField().toString().contains("::") ? data.getField().toString().split("::")[1]
                                : data.getField().toString();
                        Boolean withField = data.isWithField();
                        // The field must have an "updatedIndex" entry in the metadata. A missing
                        // key returns null from the map, and unboxing that into int throws
                        // NullPointerException.
                        int placeIdx = updatedIndexMap.get(field);
                        // The cell is read by position, so a placeIdx outside the row size throws
                        // IndexOutOfBoundsException.
                        Object val = result.get(placeIdx);
                        // getOperator() and getType() must be non-null here, because toString is
                        // called on both. Operator names below are matched case-sensitively with
                        // equals, so "EQ" reaches no branch and the rule fails.
                        String operator = data.getOperator().toString();
                        String dataType = data.getType().toString();
                        // In field-to-field mode, value names a second column. The two cells are
                        // compared by their exact, case-sensitive string forms, and the operator
                        // is not consulted. A null in either cell fails the rule.
                        if (withField) { // compare against another field's value
                            // The second column name in value is looked up directly in
                            // updatedIndexMap, without the "::" stripping applied to field, so it
                            // needs its own "updatedIndex" entry. An Integer 5 and a String "5"
                            // match here, since both print as "5".
                            Object other = result.get(updatedIndexMap.get(data.getValue().toString()));
                            if(val != null && other != null && val.toString().equals(other.toString()))
                                inBool.add(true);
                            else inBool.add(false);
                        }
                        else {

                            // A null cell fails every operator other than "null" at this point,
                            // which also gives "notnull" its false result. Because of this guard,
                            // the later branches can call val.toString() and cast val without
                            // checking for null.
                            if (!operator.equals("null") && val == null) {
                                inBool.add(false);
                            } else if (operator.equals("notnull")) {
                                if (val != null) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (operator.equals("null")) {
                                if (val == null) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (operator.equals("notblank")) {
                                if (!val.toString().isEmpty()) {
                                    inBool.add(true);
                                } else
                                    inBool.add(false);
                            } else if (operator.equals("blank")) {
                                if (val.toString().isEmpty()) {
                                    inBool.add(true);
                                } else
                                    inBool.add(false);
                            } else if (operator.equals("like")) {
                                // like is a case-insensitive substring test against the first
                                // operand only. Example: cell "Hello World" with value "WORLD"
                                // passes, and with value "planet" it fails.
                                if (data.getType() != null && "String".equalsIgnoreCase(dataType)) {
                                    if (val.toString().toLowerCase().contains(paraArray1.get(0).toString().toLowerCase())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                }
                            } else if (operator.equals("notlike")) {
                                // notlike passes when the lowercased first operand does not occur
                                // anywhere in the lowercased cell text.
                                if (data.getType() != null && "String".equalsIgnoreCase(dataType)) {
                                    if (!val.toString().toLowerCase().contains(paraArray1.get(0).toString().toLowerCase())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                }
                            } else if ((operator.equals("eq") || operator.equals("equal"))) {
                                // For String types, equality ignores case and compares the whole
                                // text, so "ABC" eq "abc" passes but "ABC" eq "AB" fails.
                                if (data.getType() != null && "String".equalsIgnoreCase(dataType)) {
                                    if (paraArray1.get(0) instanceof String[]) {
                                        if (paraArray1.get(0).toString().toLowerCase().equals(val.toString().toLowerCase()))
                                            inBool.add(true);
                                        else inBool.add(false);
                                    } else if (paraArray1.get(0).toString().toLowerCase().equals(val.toString().toLowerCase())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && "Integer".equalsIgnoreCase(dataType)) {
                                    // For Integer types, the first operand is parsed with
                                    // Integer.parseInt, so "42" matches a cell holding Integer 42.
                                    // With a String operand the cell must be an Integer, because
                                    // the cast otherwise throws ClassCastException. With an
                                    // operand of another type, such as an Integer taken from
                                    // params, both sides are parsed from their text instead.
                                    if (paraArray1.get(0) instanceof String[]) {
                                        if (Integer.parseInt(paraArray1.get(0).toString()) == (Integer) val)
                                            inBool.add(true);
                                        else inBool.add(false);
                                    } else if (paraArray1.get(0) instanceof String) {
                                        if (Integer.parseInt(paraArray1.get(0).toString()) == (Integer) val)
                                            inBool.add(true);
                                        else inBool.add(false);
                                    } else if (Integer.parseInt(paraArray1.get(0).toString()) == Integer.parseInt(val.toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                    // For Long types, the operand is parsed with Long.parseLong
                                    // and the cell is cast to Long before unboxing. An Integer
                                    // cell therefore throws ClassCastException rather than
                                    // matching.
                                    if (paraArray1.get(0) instanceof String[]) {
                                        if (Long.parseLong(paraArray1.get(0).toString()) == (Long) val)
                                            inBool.add(true);
                                        else inBool.add(false);
                                    } else if (paraArray1.get(0) instanceof String) {
                                        if (Long.parseLong(paraArray1.get(0).toString()) == (Long) val)
                                            inBool.add(true);
                                        else inBool.add(false);
                                    } else if (Long.parseLong(paraArray1.get(0).toString()) == (Long) val) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {
                                    // Decimal and Float use exact double equality, and the cell
                                    // must be a Double because of the cast. Example: value "2.50"
                                    // matches a cell of 2.5, since both become the same double.
                                    if (Double.parseDouble(paraArray1.get(0).toString()) == (Double) val) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && listDataType.stream().filter(j -> j.equalsIgnoreCase(dataType)).findAny().isPresent()) {
                                    // The parse pattern is ctype when it is set. Otherwise
                                    // DateTime and TimeStamp use "yyyy-MM-dd HH:mm:ss", Time uses
                                    // "HH:mm:ss", and the remaining name, Date, uses "yyyy-MM-dd".
                                    // Trace: type "time" is neither DateTime nor TimeStamp and
                                    // equals Time ignoring case, so it gets "HH:mm:ss".
                                    String type = data.getCtype() != null ? data.getCtype().toString() : !dataType.equalsIgnoreCase("DateTime") && !dataType.equalsIgnoreCase("TimeStamp") ?
                                            dataType.equalsIgnoreCase("Time") ? "HH:mm:ss" : "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                    Date d1 = null;
                                    Date d2 = null;
                                    try {
                                        // Operand and cell are parsed with the same pattern.
                                        // SimpleDateFormat.parse reads from the start of the text
                                        // and need not consume all of it, so with "yyyy-MM-dd" a
                                        // cell that also carries a time is compared by its date
                                        // part only. The formatter is lenient by default, so a
                                        // month of 13 rolls into the next year instead of failing.
                                        d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                                        d2 = new SimpleDateFormat(type).parse(val.toString());
                                        if (d1.compareTo(d2) == 0) {
                                            inBool.add(true);
                                        } else inBool.add(false);
                                    } catch (ParseException e) {
                                        // A parse failure in either the operand or the cell fails
                                        // the rule instead of propagating the exception.
                                        inBool.add(false);
                                    }
                                } else inBool.add(false);
                            } else if (operator.equals("neq") || operator.equals("notequal")) {
                                // neq tests the opposite of eq. String compares lowercased text,
                                // Integer and Long unbox the cast cell, and Decimal and Float need
                                // a Double cell.
                                if (data.getType() != null && "String".equalsIgnoreCase(dataType)) {
                                    if (!paraArray1.get(0).toString().toLowerCase().equals(val.toString().toLowerCase())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && "Integer".equalsIgnoreCase(dataType)) {
                                    if (Integer.parseInt(paraArray1.get(0).toString()) != (Integer) val) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                    if (Long.parseLong(paraArray1.get(0).toString()) != (Long) val) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {
                                    if (Double.parseDouble(paraArray1.get(0).toString()) != (Double) val) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && listDataType.stream().filter(j -> j.equalsIgnoreCase(dataType)).findAny().isPresent()) {
                                    String type = data.getCtype() != null ? data.getCtype().toString() : !dataType.equalsIgnoreCase("DateTime") && !dataType.equalsIgnoreCase("TimeStamp") ?
                                            dataType.equalsIgnoreCase("Time") ? "HH:mm:ss" : "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                    Date d1 = null;
                                    Date d2 = null;
                                    try {
                                        d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                                        d2 = new SimpleDateFormat(type).parse(val.toString());
                                        // An unparseable date fails neq as well, so invalid text
                                        // is never reported as different.
                                        if (d1.compareTo(d2) != 0) {
                                            inBool.add(true);
                                        } else inBool.add(false);
                                    } catch (ParseException e) {
                                        inBool.add(false);
                                    }
                                } else inBool.add(false);
                            }
                            else if (operator.equals("in")) {
                                // The type name is upper-cased and checked against a fixed list,
                                // so String, Integer and the four date types all use text
                                // membership: the cell's text is lowercased and compared with each
                                // operand. Example: an Integer cell 7 with operands [7, "8"]
                                // passes, since "7" equals the text of the first element.
                                if (data.getType() != null && Arrays.asList("STRING,INTEGER,DATE,DATETIME,TIME,TIMESTAMP".split(",")).contains(dataType.toUpperCase())) {
                                    if (containsCaseInsensitive(val.toString().toLowerCase(), paraArray1))
                                        inBool.add(true);
                                    else inBool.add(false);
                                }
                                else if (data.getType() != null && "Integer".equalsIgnoreCase(dataType)) {
                                    if (paraArray1.contains((Integer)val))
                                        inBool.add(true);
                                    else inBool.add(false);
                                }  else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                    // For Long, List.contains uses equals, and a Long never equals
                                    // an Integer or a String. A Long cell 5 therefore matches only
                                    // an operand that is itself the Long 5.
                                    if (paraArray1.contains((Long)val))
                                        inBool.add(true);
                                    else inBool.add(false);
                                } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {

                                    // Every operand is parsed from its text into a Double before
                                    // the lookup, and one unparseable operand throws
                                    // NumberFormatException. Example: operands ["1.5", 2] become
                                    // [1.5, 2.0], so a Double cell of 2.0 passes.
                                    List<Double> floatList = (List<Double>) paraArray1.stream().map(m -> Double.parseDouble(m.toString())).collect(Collectors.toList());
                                    if (floatList.contains((Double) val))
                                        inBool.add(true);
                                    else inBool.add(false);
                                } else  inBool.add(false);
                            }
                            else if (operator.equals("nin") || operator.equals("notin")) {
                                // nin and notin are the complement of in for the same type groups.
                                // With an empty operand list nin passes, because allMatch over no
                                // elements is true, while in fails.
                                if (data.getType() != null && Arrays.asList("STRING,INTEGER,DATE,DATETIME,TIME,TIMESTAMP".split(",")).contains(dataType.toUpperCase())) {
                                    if (notContainsCaseInsensitive(val.toString().toLowerCase(), paraArray1))
                                        inBool.add(true);
                                    else inBool.add(false);
                                }
                                else if (data.getType() != null && "Integer".equalsIgnoreCase(dataType)) {
                                    if (!paraArray1.contains((Integer)val))
                                        inBool.add(true);
                                    else inBool.add(false);
                                }  else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                    if (!paraArray1.contains((Long)val))
                                        inBool.add(true);
                                    else inBool.add(false);
                                } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {

                                    List<Double> floatList = (List<Double>) paraArray1.stream().map(m -> Double.parseDouble(m.toString())).collect(Collectors.toList());
                                    if (!floatList.contains((Double) val))
                                        inBool.add(true);
                                    else inBool.add(false);
                                } else inBool.add(false);
                            }
                            else if (operator.equals("gt")) {
                                // gt passes when the cell is strictly greater than the first
                                // operand, using the cell's own Integer, Double or Long value
                                // through a cast.
                                if (data.getType() != null && "Integer".equalsIgnoreCase(dataType)) {
                                    if ((Integer) val > Integer.parseInt(paraArray1.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {
                                    if ((Double) val > Double.parseDouble(paraArray1.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                    if ((Long) val > Long.parseLong(paraArray1.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && "String".equalsIgnoreCase(dataType)) {
                                    // For String types, both sides are parsed as doubles, so the
                                    // comparison is numeric. "10" gt "9" passes even though "10"
                                    // sorts before "9" as text, and non-numeric text throws
                                    // NumberFormatException.
                                    if (Double.parseDouble(val.toString()) > Double.parseDouble(paraArray1.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);

                                } else if (data.getType() != null && listDataType.stream().filter(j -> j.equalsIgnoreCase(dataType)).findAny().isPresent()) {
                                    String type = data.getCtype() != null ? data.getCtype().toString() : !dataType.equalsIgnoreCase("DateTime") && !dataType.equalsIgnoreCase("TimeStamp") ?
                                            dataType.equalsIgnoreCase("Time") ? "HH:mm:ss" : "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                    Date d1 = null;
                                    Date d2 = null;
                                    try {
                                        d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                                        d2 = new SimpleDateFormat(type).parse(val.toString());
                                        // d2 is the cell and d1 the operand, so a positive
                                        // compareTo means the cell is strictly later than the
                                        // operand.
                                        if (d2.compareTo(d1) > 0) {
                                            inBool.add(true);
                                        } else inBool.add(false);
                                    } catch (ParseException e) {
                                        inBool.add(false);
                                    }
                                } else inBool.add(false);
                            } else if (operator.equals("lt")) {
                                // lt applies a strict less-than test to each type in the same way.
                                if (data.getType() != null && "Integer".equalsIgnoreCase(dataType)) {
                                    if ((Integer) val < Integer.parseInt(paraArray1.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {
                                    if ((Double) val < Double.parseDouble(paraArray1.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                    if ((Long) val < Long.parseLong(paraArray1.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                }
                                else if (data.getType() != null && "String".equalsIgnoreCase(dataType)) {
                                    // String cells are again compared as parsed doubles. Example:
                                    // "2.5" lt "10" passes.
                                    if (Double.parseDouble(val.toString()) < Double.parseDouble(paraArray1.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);

                                }
                                else if (data.getType() != null && listDataType.stream().filter(j -> j.equalsIgnoreCase(dataType)).findAny().isPresent()) {
                                    String type = data.getCtype() != null ? data.getCtype().toString() : !dataType.equalsIgnoreCase("DateTime") && !dataType.equalsIgnoreCase("TimeStamp") ?
                                            dataType.equalsIgnoreCase("Time") ? "HH:mm:ss" : "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                    Date d1 = null;
                                    Date d2 = null;
                                    try {
                                        d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                                        d2 = new SimpleDateFormat(type).parse(val.toString());
                                        // A negative result means the cell is strictly earlier
                                        // than the operand.
                                        if (d2.compareTo(d1) < 0) {
                                            inBool.add(true);
                                        } else inBool.add(false);
                                    } catch (ParseException e) {
                                        inBool.add(false);
                                    }
                                } else inBool.add(false);
                            } else if (operator.equals("gte")) {
                                // gte includes equality. Example: an Integer cell 5 with value "5"
                                // passes.
                                if (data.getType() != null && "Integer".equalsIgnoreCase(dataType)) {
                                    if ((Integer) val >= Integer.parseInt(paraArray1.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {
                                    if ((Double) val >= Double.parseDouble(paraArray1.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                    if ((Long) val >= Long.parseLong(paraArray1.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && "String".equalsIgnoreCase(dataType)) {
                                    if (Double.parseDouble(val.toString()) >= Double.parseDouble(paraArray1.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && listDataType.stream().filter(j -> j.equalsIgnoreCase(dataType)).findAny().isPresent()) {
                                    String type = data.getCtype() != null ? data.getCtype().toString() : !dataType.equalsIgnoreCase("DateTime") && !dataType.equalsIgnoreCase("TimeStamp") ?
                                            dataType.equalsIgnoreCase("Time") ? "HH:mm:ss" : "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                    Date d1 = null;
                                    Date d2 = null;
                                    try {
                                        d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                                        d2 = new SimpleDateFormat(type).parse(val.toString());
                                        // Equal instants pass gte, as do cells later than the
                                        // operand.
                                        if (d2.compareTo(d1) >= 0) {
                                            inBool.add(true);
                                        } else inBool.add(false);
                                    } catch (ParseException e) {
                                        inBool.add(false);

                                    }
                                } else inBool.add(false);
                            } else if (operator.equals("lte")) {
                                // lte passes when the cell is at most the operand. Example: a
                                // Double cell 3.0 with value "3" passes, since "3" parses to 3.0.
                                if (data.getType() != null && "integer".equalsIgnoreCase(dataType)) {
                                    if ((Integer) val <= Integer.parseInt(paraArray1.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {
                                    if ((Double) val <= Double.parseDouble(paraArray1.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                    if ((Long) val <= Long.parseLong(paraArray1.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && "String".equalsIgnoreCase(dataType)) {
                                    if (Double.parseDouble(val.toString()) <= Double.parseDouble(paraArray1.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);

                                } else if (data.getType() != null && listDataType.stream().filter(j -> j.equalsIgnoreCase(dataType)).findAny().isPresent()) {
                                    String type = data.getCtype() != null ? data.getCtype().toString() : !dataType.equalsIgnoreCase("DateTime") && !dataType.equalsIgnoreCase("TimeStamp") ?
                                            dataType.equalsIgnoreCase("Time") ? "HH:mm:ss" : "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                    Date d1 = null;
                                    Date d2 = null;
                                    try {
                                        d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                                        d2 = new SimpleDateFormat(type).parse(val.toString());
                                        if (d2.compareTo(d1) <= 0) {
                                            inBool.add(true);
                                        } else inBool.add(false);
                                    } catch (ParseException e) {
                                        inBool.add(false);
                                    }
                                } else inBool.add(false);
                            } else if (operator.equals("btw") || operator.equals("between")) {
                                // btw is inclusive at both ends, with value as the lower bound and
                                // value1 as the upper bound. Example: bounds "10" and "20" pass
                                // cells 10, 15 and 20 but not 21. A missing value1 leaves
                                // paraArray2 empty, so get(0) throws IndexOutOfBoundsException.
                                if (data.getType() != null && "Integer".equalsIgnoreCase
                                        (dataType)) {
                                    // The upper-bound side reads the same cell again from result,
                                    // so both sides test the same value.
                                    if ((Integer) val >= Integer.parseInt(paraArray1.get(0).toString()) && (Integer) result.get(updatedIndexMap.get(field)) <= Integer.parseInt(paraArray2.get(0).toString())) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {
                                    if (((Double) val >= Double.parseDouble(paraArray1.get(0).toString())) && ((Double)val <= Double.parseDouble(paraArray2.get(0).toString()))) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                    if (((Long)val  >= Long.parseLong(paraArray1.get(0).toString()) && (Long)val<= Long.parseLong(paraArray2.get(0).toString()))) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                }
                                else if (data.getType() != null && listDataType.stream().filter(j -> j.equalsIgnoreCase(dataType)).findAny().isPresent()) {
                                    String type = data.getCtype() != null ? data.getCtype().toString() : !dataType.equalsIgnoreCase("DateTime") && !dataType.equalsIgnoreCase("TimeStamp") ?
                                            dataType.equalsIgnoreCase("Time") ? "HH:mm:ss" : "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                    Date d1 = null;
                                    Date d2 = null;
                                    Date d3 = null;
                                    try {
                                        d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                                        d2 = new SimpleDateFormat(type).parse(val.toString());
                                        d3 = new SimpleDateFormat(type).parse(paraArray2.get(0).toString());
                                        // For dates the cell must be no earlier than the start and
                                        // no later than the end, so both endpoints pass.
                                        if (d2.compareTo(d1) >= 0 && d2.compareTo(d3) <= 0) {
                                            inBool.add(true);
                                        } else inBool.add(false);
                                    } catch (ParseException e) {
                                        inBool.add(false);
                                    }
                                } else inBool.add(false);

                            } else if (operator.equals("ntbtw")  || operator.equals("notbetween")) {
                                // ntbtw is the complement of the inclusive range. With bounds "10"
                                // and "20", cell 10 fails while 9 and 21 pass.
                                if (data.getType() != null && "Integer".equalsIgnoreCase(dataType)) {
                                    if ((Integer) val >= Integer.parseInt(paraArray1.get(0).toString()) && (Integer) val <= Integer.parseInt(paraArray2.get(0).toString())) {
                                        inBool.add(false);
                                    } else inBool.add(true);
                                } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {
                                    // The Decimal branch tests below-low or above-high directly,
                                    // which gives the same result as negating the inclusive range
                                    // for ordinary numbers.
                                    if (((Double) val < Double.parseDouble(paraArray1.get(0).toString())) || (((Double)val > Double.parseDouble(paraArray2.get(0).toString())))) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                    if ((Long) val >= Long.parseLong(paraArray1.get(0).toString()) && (Long) val <= Long.parseLong(paraArray2.get(0).toString())) {
                                        inBool.add(false);
                                    } else inBool.add(true);
                                }
                                else if (data.getType() != null && listDataType.stream().filter(j -> j.equalsIgnoreCase(dataType)).findAny().isPresent()) {
                                    String type = data.getCtype() != null ? data.getCtype().toString() : !dataType.equalsIgnoreCase("DateTime") && !dataType.equalsIgnoreCase("TimeStamp") ?
                                            dataType.equalsIgnoreCase("Time") ? "HH:mm:ss" : "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                    Date d1 = null;
                                    Date d2 = null;
                                    Date d3 = null;
                                    try {
                                        d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                                        d2 = new SimpleDateFormat(type).parse(val.toString());
                                        d3 = new SimpleDateFormat(type).parse(paraArray2.get(0).toString());
                                        if (d2.compareTo(d1) >= 0  && d2.compareTo(d3) <= 0) {
                                            inBool.add(false);
                                        } else inBool.add(true );
                                    } catch (ParseException e) {
                                        // A date parse failure fails ntbtw, so an unparseable date
                                        // is not treated as outside the range.
                                        inBool.add(false);
                                    }
                                } else inBool.add(false);
                            } else inBool.add(false);
                        }
                    }
                });
                // No nested group was seen, so the set's result is its plain rules reduced alone:
                // "or" needs one true, and anything else needs no false. Example: [true, false]
                // gives true under "or" and false under "and". An empty list gives false under
                // "or" and true under "and".
                if(cond1.length() == 0){
                    if("or".equalsIgnoreCase(cond)) {
                        if(inBool.contains(true))
                            outBool.add(true);
                        else outBool.add(false);
                    }
                    else {
                        if(inBool.contains(false))
                            outBool.add(false);
                        else outBool.add(true);

                    }
                }else {

                    // With nested groups present, the plain rules are reduced the same way first.
                    // A set made only of nested groups has an empty inBool, which reduces to false
                    // under "or" and true under "and". That is the neutral value for each
                    // condition, so the merge below then rests on the nested result alone.
                    if("or".equalsIgnoreCase(cond)) {
                        if(inBool.contains(true))
                            outBool.add(true);
                        else outBool.add(false);
                    }
                    else {
                        if(inBool.contains(false))
                            outBool.add(false);
                        else outBool.add(true);

                    }
                    // This set's reduced plain result and the folded nested result are then
                    // merged using the set's own condition, in any case.
                    List<Boolean> outBool11 = new ArrayList<>();
                    // The plain result just appended and the folded nested result, a single value,
                    // are the two inputs to the merge.
                    outBool11.add(outBool.get(outBool.size() - 1));
                    outBool11.addAll(inBool1);
                    // Only this set's plain result is replaced by the merge result. The results
                    // of earlier criteria sets stay in outBool.
                    outBool.remove(outBool.size() - 1);
                    // Example: an "or" set whose plain rules give false and whose nested groups
                    // fold to true ends as true. Under "and" the same inputs give false.
                    if ("or".equalsIgnoreCase(cond)) {
                        if(outBool11.contains(true))
                            outBool.add(true);
                        else outBool.add(false);
                    }
                    else {
                        if(outBool11.contains(false))
                            outBool.add(false);
                        else outBool.add(true);

                    }

                }
            });
            // forEach does not stop early, so every set has been evaluated by now. An exception in
            // a later set therefore still propagates even if an earlier set already failed.
            if(outBool.contains(false)) {
                return false;
            }
            else {
                return true;
            }

    }

    /**
     * Evaluates a list of rule groups against the same row and returns true only when every group
     * passes; each group is a DatasetDetails.Rules carrying its own condition and child rules.
     * filterItems and this method itself call it with a one-element list for each nested group, so
     * in those calls its result is that group's result, and recursion depth follows how deeply
     * groups nest. Its per-rule handling repeats filterItems, so an operator change must be made
     * in both methods to keep top-level and nested rules consistent. An empty list returns true.
     */
    public static Boolean filterRulesItems(final List<DatasetDetails.Rules> innerrules, final DatasetDetails datasetDetails,
                                      PipelineDetails pipelineDetails, final List<Object> result ,
                                      final Map<String, Object> params, String ownerIn, String deptCode,String traceid)  {
        boolean  roles = false;
        // Holds one Boolean per group in innerrules. For the one-element lists passed by recursive
        // calls it ends with a single entry.
        List<Boolean> outBool = new ArrayList<>();
        // The pipeline's meta map is read and its "updatedIndex" entries are turned into a
        // column-to-position map on every call, so each nesting level repeats this work.
        Map<String, Object> metaData = (Map) AivEtlObjects.allMeta.get(pipelineDetails.getMetaIndex());
        Map<String, Integer> updatedIndexMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : metaData.entrySet()) {
            if (entry.getValue() instanceof Map) {

                Map<String, Object> innerMap = (Map<String, Object>) entry.getValue();
                // Example: {"qty": {"updatedIndex": 0}} gives {"qty": 0}. Entries without the key
                // are not indexed, so rules naming them fail at the unboxing further down.
                if (innerMap.containsKey("updatedIndex")) {
                    updatedIndexMap.put(entry.getKey(), (int)innerMap.get("updatedIndex"));
                }

            }
        }
        // Each group is reduced with its own condition into one entry of outBool.
        innerrules.forEach(vals ->{
            // "or" in any case means OR, and every other condition, null included, means AND.
            String cond = vals.getCondition();
            // Stays empty until a nested subgroup is seen; its length alone chooses the reduce
            // path after the loop.
            StringBuilder cond1 = new StringBuilder();
            List<Boolean> inBool = new ArrayList<>();
            List<Boolean> inBool1 = new ArrayList<>();
            // True when any child has a non-null condition, which always holds when the subgroup
            // branch below runs.
            boolean fg = vals.getRules().stream().filter(f-> f.getCondition() != null).collect(Collectors.toList()).size()>0;
            vals.getRules().forEach(data ->{
                // Only a child with both rules and a condition recurses, and deeper groups pass
                // through this same method again.
                if(data.getRules() != null && data.getCondition() != null){ // nested rule group, evaluated recursively
                    List<DatasetDetails.Rules> ir = new ArrayList<>();
                    ir.add(data);
                    cond1.setLength(0);
                    cond1.append(data.getCondition());

                    // The subgroup is wrapped in a one-element list, so the recursive call returns
                    // exactly that subgroup's result.
                    inBool1.add(filterRulesItems(ir,datasetDetails,pipelineDetails,result,params,ownerIn,deptCode,traceid));
                    // Nested results fold left to right with this group's condition. For
                    // example, in an "and" group, [true] followed by a false becomes [false].
                    if ((fg && inBool1.size() > 0) || (!fg && inBool1.size() == vals.getRules().size())){
                        if(!fg) {
                            cond1.setLength(0);
                            cond1.append(cond);
                        }
                        // OR fold: any true makes the accumulated subgroup result true.
                        if("or".equalsIgnoreCase(cond)){
                            if(inBool1.contains(true)) {
                                inBool1.clear();
                                inBool1.add(true);
                            }
                            else {
                                inBool1.clear();
                                inBool1.add(false);
                            }
                        }
                        else {
                            // AND fold: any false makes the accumulated subgroup result false.
                            if(inBool1.contains(false)) {
                                inBool1.clear();
                                inBool1.add(false);
                            }
                            else {
                                inBool1.clear();
                                inBool1.add(true);
                            }
                        }
                    }

                }
                else {
                    // Operand lists for value and value1 are built fresh for each child rule,
                    // exactly as filterItems builds them.
                    List paraArray1 = new ArrayList<>();
                    List paraArray2 = new ArrayList<>();
                    if (data.getValue() != null) {

                        // Example: value [3, 4] gives paraArray1 [3, 4], and value 3 gives [3].
                        if(data.getValue() instanceof  List<?>)
                            paraArray1.addAll((List)data.getValue());
                        else paraArray1.add(data.getValue());
                        // "getOwner()" in the first operand becomes ownerIn, and the other
                        // operands are left untouched.
                        if (paraArray1.size() > 0 && ("getOwner()".equals(paraArray1.get(0).toString()))) {
                            paraArray1.set(0, ownerIn);
                        }
                        else if (paraArray1.size() > 0 && ("getRoles()".equals(paraArray1.get(0).toString()))) {
                            Map<String,Object> details = new HashMap<>();
                            details.put("owner",ownerIn);
                            details.put("deptCode",deptCode);
                            details.put("vdeptCode",deptCode);

                        }else if (paraArray1.size() > 0 && ("now()".equals(paraArray1.get(0).toString()))) {
                            // "now()" becomes the current time as "yyyy-MM-dd HH:mm:ss". A
                            // DateTime rule with operator gt and value "now()" therefore passes
                            // rows whose cell is later than the moment of evaluation.
                            paraArray1.set(0, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                        }
                    }
                    // value1 supplies the upper bound for btw and ntbtw and gets the same token
                    // replacement as value.
                    if (data.getValue1() != null) {
                        if(data.getValue()  instanceof  List<?>)
                            paraArray2.addAll((List)data.getValue1());
                        else paraArray2.add(data.getValue1());
                        if (paraArray2.size() > 0 && ("getOwner()".equals(paraArray2.get(0).toString()))) {
                            paraArray2.set(0, ownerIn);

                        }else if (paraArray2.size() > 0 && ("getRoles()".equals(paraArray2.get(0).toString()))) {
                            Map<String,Object> details = new HashMap<>();
                            details.put("owner",ownerIn);
                            details.put("deptCode",deptCode);
                            details.put("vdeptCode",deptCode);

                        }
                        else if (paraArray2.size() > 0 && ("now()".equals(paraArray2.get(0).toString()))) {
                            paraArray2.set(0, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                        }
                    }

                    // A "{{name}}" in value is filled from params: a List replaces all operands,
                    // and a scalar replaces only the first. Example: value "{{limit}}" with params
                    // {limit: 100} turns paraArray1 ["{{limit}}"] into [100].
                    if(data.getValue() != null && data.getValue().toString().contains("{{")) {
                        Pattern pattern = Pattern.compile("\\{\\{(.*?)}}");
                        Matcher matchPattern = pattern.matcher(data.getValue().toString());
                        while (matchPattern.find()) {

                            if (params.get(matchPattern.group(1)) instanceof List<?>){
                                paraArray1.clear();
                                paraArray1.addAll((List) params.get(matchPattern.group(1)));
                            }
                            else
                                paraArray1.set(0,params.get(matchPattern.group(1)));
                        }
                    }
                    // value1 placeholders fill paraArray2 the same way; for example, "{{to}}"
                    // becomes the "to" parameter.
                    if(data.getValue1() != null && data.getValue1().toString().contains("{{")) {
                        Pattern pattern = Pattern.compile("\\{\\{(.*?)}}");
                        Matcher matchPattern = pattern.matcher(data.getValue1().toString());
                        while (matchPattern.find()) {

                            if (params.get(matchPattern.group(1)) instanceof List<?>){
                                paraArray2.clear();
                                paraArray2.addAll((List) params.get(matchPattern.group(1)));
                            }
                            else
                                paraArray2.set(0,params.get(matchPattern.group(1)));
                        }
                    }
                    // Only the part after the first "::" names the column, so "sales::qty" reads
                    // column "qty".
                    String field  = data.getField().toString().contains("::") ? data.getField().toString().split("::")[1]
                            : data.getField().toString();
                    Boolean withField = data.isWithField();
                    // Throws NullPointerException on unboxing when the column has no
                    // "updatedIndex" entry.
                    int placeIdx = updatedIndexMap.get(field);
                    Object val = result.get(placeIdx);
                    // Operator and type are converted with toString, so both must be non-null.
                    // Operator names are matched case-sensitively.
                    String operator = data.getOperator().toString();
                    String dataType = data.getType().toString();
                    // Two columns are compared by exact string form, and the operator is ignored.
                    // A null in either cell fails the rule.
                    if (withField) { // compare against another field's value
                        // value names the other column directly, so that column needs its own
                        // "updatedIndex" entry. A Long 7 and a String "7" count as equal here.
                        Object other = result.get(updatedIndexMap.get(data.getValue().toString()));
                        if(val != null && other != null && val.toString().equals(other.toString()))
                            inBool.add(true);
                        else inBool.add(false);
                    }
                    else {

                        // A null cell fails every operator except "null" at this point, which
                        // guards the toString calls and casts that follow.
                        if (!operator.equals("null") && val == null) {
                            inBool.add(false);
                        } else if (operator.equals("notnull")) {
                            if (val != null) {
                                inBool.add(true);
                            } else inBool.add(false);
                        } else if (operator.equals("null")) {
                            if (val == null) {
                                inBool.add(true);
                            } else inBool.add(false);
                        } else if (operator.equals("notblank")) {
                            // notblank passes any non-empty text, including a single space.
                            if (!val.toString().isEmpty()) {
                                inBool.add(true);
                            } else
                                inBool.add(false);
                        } else if (operator.equals("blank")) {
                            if (val.toString().isEmpty()) {
                                inBool.add(true);
                            } else
                                inBool.add(false);
                        } else if (operator.equals("like")) {
                            // Case-insensitive substring match. Example: cell "Report-Final" with
                            // value "final" passes.
                            if (data.getType() != null && "String".equalsIgnoreCase(dataType)) {
                                if (val.toString().toLowerCase().contains(paraArray1.get(0).toString().toLowerCase())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            }
                        } else if (operator.equals("notlike")) {
                            if (data.getType() != null && "String".equalsIgnoreCase(dataType)) {
                                if (!val.toString().toLowerCase().contains(paraArray1.get(0).toString().toLowerCase())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            }
                        } else if ((operator.equals("eq") || operator.equals("equal"))) {
                            // String equality ignores case over the whole text. Example: "Yes" eq
                            // "YES" passes, and "Yes" eq "Y" fails.
                            if (data.getType() != null && "String".equalsIgnoreCase(dataType)) {
                                if (paraArray1.get(0) instanceof String[]) {
                                    if (paraArray1.get(0).toString().toLowerCase().equals(val.toString().toLowerCase()))
                                        inBool.add(true);
                                    else inBool.add(false);
                                } else if (paraArray1.get(0).toString().toLowerCase().equals(val.toString().toLowerCase())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && "Integer".equalsIgnoreCase(dataType)) {
                                // The operand text is parsed as an int. With a String operand the
                                // cell must be an Integer; with an operand of another type, both
                                // sides are parsed from their text.
                                if (paraArray1.get(0) instanceof String[]) {
                                    if (Integer.parseInt(paraArray1.get(0).toString()) == (Integer) val)
                                        inBool.add(true);
                                    else inBool.add(false);
                                } else if (paraArray1.get(0) instanceof String) {
                                    if (Integer.parseInt(paraArray1.get(0).toString()) == (Integer) val)
                                        inBool.add(true);
                                    else inBool.add(false);
                                } else if (Integer.parseInt(paraArray1.get(0).toString()) == Integer.parseInt(val.toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                // The cell is cast to Long before unboxing, so it must hold a
                                // Long.
                                if (paraArray1.get(0) instanceof String[]) {
                                    if (Long.parseLong(paraArray1.get(0).toString()) == (Long) val)
                                        inBool.add(true);
                                    else inBool.add(false);
                                } else if (paraArray1.get(0) instanceof String) {
                                    if (Long.parseLong(paraArray1.get(0).toString()) == (Long) val)
                                        inBool.add(true);
                                    else inBool.add(false);
                                } else if (Long.parseLong(paraArray1.get(0).toString()) == (Long) val) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {
                                // Exact double equality on a Double cell. Example: "0.5" matches
                                // 0.5.
                                if (Double.parseDouble(paraArray1.get(0).toString()) == (Double) val) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && listDataType.stream().filter(j -> j.equalsIgnoreCase(dataType)).findAny().isPresent()) {
                                // ctype wins when set; otherwise DateTime and TimeStamp get date
                                // and time, Time gets time only, and Date gets date only. Trace:
                                // "TIMESTAMP" matches TimeStamp ignoring case, so it gets
                                // "yyyy-MM-dd HH:mm:ss".
                                String type = data.getCtype() != null ? data.getCtype().toString() : !dataType.equalsIgnoreCase("DateTime") && !dataType.equalsIgnoreCase("TimeStamp") ?
                                        dataType.equalsIgnoreCase("Time") ? "HH:mm:ss" : "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                Date d1 = null;
                                Date d2 = null;
                                try {
                                    // Both sides use the same pattern, and parse ignores text left
                                    // after the pattern. A time-only pattern therefore compares
                                    // only the leading time of each string.
                                    d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                                    d2 = new SimpleDateFormat(type).parse(val.toString());
                                    if (d1.compareTo(d2) == 0) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } catch (ParseException e) {
                                    // A parse failure on either side yields false.
                                    inBool.add(false);
                                }
                            } else inBool.add(false);
                        } else if (operator.equals("neq") || operator.equals("notequal")) {
                            // neq: String compares lowercased text, Integer and Long compare
                            // unboxed numbers, and Decimal and Float need a Double cell.
                            if (data.getType() != null && "String".equalsIgnoreCase(dataType)) {
                                if (!paraArray1.get(0).toString().toLowerCase().equals(val.toString().toLowerCase())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && "Integer".equalsIgnoreCase(dataType)) {
                                if (Integer.parseInt(paraArray1.get(0).toString()) != (Integer) val) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                if (Long.parseLong(paraArray1.get(0).toString()) != (Long) val) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {
                                if (Double.parseDouble(paraArray1.get(0).toString()) != (Double) val) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && listDataType.stream().filter(j -> j.equalsIgnoreCase(dataType)).findAny().isPresent()) {
                                String type = data.getCtype() != null ? data.getCtype().toString() : !dataType.equalsIgnoreCase("DateTime") && !dataType.equalsIgnoreCase("TimeStamp") ?
                                        dataType.equalsIgnoreCase("Time") ? "HH:mm:ss" : "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                Date d1 = null;
                                Date d2 = null;
                                try {
                                    d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                                    d2 = new SimpleDateFormat(type).parse(val.toString());
                                    if (d1.compareTo(d2) != 0) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } catch (ParseException e) {
                                    // An unparseable date fails neq rather than counting as
                                    // unequal.
                                    inBool.add(false);
                                }
                            } else inBool.add(false);
                        }
                        else if (operator.equals("in")) {
                            // String, Integer and the date names all compare lowercased text.
                            // Example: cell "2" with operands ["1","2"] passes.
                            if (data.getType() != null && Arrays.asList("STRING,INTEGER,DATE,DATETIME,TIME,TIMESTAMP".split(",")).contains(dataType.toUpperCase())) {
                                if (containsCaseInsensitive(val.toString().toLowerCase(), paraArray1))
                                    inBool.add(true);
                                else inBool.add(false);
                            }
                            else if (data.getType() != null && "Integer".equalsIgnoreCase(dataType)) {
                                if (paraArray1.contains((Integer)val))
                                    inBool.add(true);
                                else inBool.add(false);
                            }  else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                // Long membership uses Long.equals, so only Long operands can
                                // match.
                                if (paraArray1.contains((Long)val))
                                    inBool.add(true);
                                else inBool.add(false);
                            } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {

                                // Operands are parsed to Double first. Example: a cell of 1.0
                                // matches the operand "1".
                                List<Double> floatList = (List<Double>) paraArray1.stream().map(m -> Double.parseDouble(m.toString())).collect(Collectors.toList());
                                if (floatList.contains((Double) val))
                                    inBool.add(true);
                                else inBool.add(false);
                            } else  inBool.add(false);
                        }
                        else if (operator.equals("nin") || operator.equals("notin")) {
                            // nin passes only when no operand matches, so an empty operand list
                            // passes.
                            if (data.getType() != null && Arrays.asList("STRING,INTEGER,DATE,DATETIME,TIME,TIMESTAMP".split(",")).contains(dataType.toUpperCase())) {
                                if (notContainsCaseInsensitive(val.toString().toLowerCase(), paraArray1))
                                    inBool.add(true);
                                else inBool.add(false);
                            }
                            else if (data.getType() != null && "Integer".equalsIgnoreCase(dataType)) {
                                if (!paraArray1.contains((Integer)val))
                                    inBool.add(true);
                                else inBool.add(false);
                            }  else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                if (!paraArray1.contains((Long)val))
                                    inBool.add(true);
                                else inBool.add(false);
                            } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {

                                List<Double> floatList = (List<Double>) paraArray1.stream().map(m -> Double.parseDouble(m.toString())).collect(Collectors.toList());
                                if (!floatList.contains((Double) val))
                                    inBool.add(true);
                                else inBool.add(false);
                            } else inBool.add(false);
                        }
                        else if (operator.equals("gt")) {
                            // gt is a strict test. Example: for String types, "100" gt "20" passes
                            // because both are parsed as doubles.
                            if (data.getType() != null && "Integer".equalsIgnoreCase(dataType)) {
                                if ((Integer) val > Integer.parseInt(paraArray1.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {
                                if ((Double) val > Double.parseDouble(paraArray1.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                if ((Long) val > Long.parseLong(paraArray1.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && "String".equalsIgnoreCase(dataType)) {
                                if (Double.parseDouble(val.toString()) > Double.parseDouble(paraArray1.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);

                            } else if (data.getType() != null && listDataType.stream().filter(j -> j.equalsIgnoreCase(dataType)).findAny().isPresent()) {
                                String type = data.getCtype() != null ? data.getCtype().toString() : !dataType.equalsIgnoreCase("DateTime") && !dataType.equalsIgnoreCase("TimeStamp") ?
                                        dataType.equalsIgnoreCase("Time") ? "HH:mm:ss" : "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                Date d1 = null;
                                Date d2 = null;
                                try {
                                    d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                                    d2 = new SimpleDateFormat(type).parse(val.toString());
                                    // The cell d2 is compared to the operand d1, and a positive
                                    // result means the cell is later.
                                    if (d2.compareTo(d1) > 0) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } catch (ParseException e) {
                                    inBool.add(false);
                                }
                            } else inBool.add(false);
                        } else if (operator.equals("lt")) {
                            // lt is strict, and a Long cell must be a Long because of the cast.
                            if (data.getType() != null && "Integer".equalsIgnoreCase(dataType)) {
                                if ((Integer) val < Integer.parseInt(paraArray1.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {
                                if ((Double) val < Double.parseDouble(paraArray1.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                if ((Long) val < Long.parseLong(paraArray1.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            }
                            else if (data.getType() != null && "String".equalsIgnoreCase(dataType)) {
                                if (Double.parseDouble(val.toString()) < Double.parseDouble(paraArray1.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);

                            }
                            else if (data.getType() != null && listDataType.stream().filter(j -> j.equalsIgnoreCase(dataType)).findAny().isPresent()) {
                                String type = data.getCtype() != null ? data.getCtype().toString() : !dataType.equalsIgnoreCase("DateTime") && !dataType.equalsIgnoreCase("TimeStamp") ?
                                        dataType.equalsIgnoreCase("Time") ? "HH:mm:ss" : "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                Date d1 = null;
                                Date d2 = null;
                                try {
                                    d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                                    d2 = new SimpleDateFormat(type).parse(val.toString());
                                    // A negative result means the cell is earlier than the
                                    // operand.
                                    if (d2.compareTo(d1) < 0) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } catch (ParseException e) {
                                    inBool.add(false);
                                }
                            } else inBool.add(false);
                        } else if (operator.equals("gte")) {
                            // gte includes equality. Example: an Integer cell 0 with value "0"
                            // passes.
                            if (data.getType() != null && "Integer".equalsIgnoreCase(dataType)) {
                                if ((Integer) val >= Integer.parseInt(paraArray1.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {
                                if ((Double) val >= Double.parseDouble(paraArray1.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                if ((Long) val >= Long.parseLong(paraArray1.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && "String".equalsIgnoreCase(dataType)) {
                                if (Double.parseDouble(val.toString()) >= Double.parseDouble(paraArray1.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && listDataType.stream().filter(j -> j.equalsIgnoreCase(dataType)).findAny().isPresent()) {
                                String type = data.getCtype() != null ? data.getCtype().toString() : !dataType.equalsIgnoreCase("DateTime") && !dataType.equalsIgnoreCase("TimeStamp") ?
                                        dataType.equalsIgnoreCase("Time") ? "HH:mm:ss" : "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                Date d1 = null;
                                Date d2 = null;
                                try {
                                    d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                                    d2 = new SimpleDateFormat(type).parse(val.toString());
                                    // Equal dates pass gte.
                                    if (d2.compareTo(d1) >= 0) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } catch (ParseException e) {
                                    inBool.add(false);

                                }
                            } else inBool.add(false);
                        } else if (operator.equals("lte")) {
                            // lte includes equality. Example: the String "7.0" lte "7" passes
                            // numerically.
                            if (data.getType() != null && "integer".equalsIgnoreCase(dataType)) {
                                if ((Integer) val <= Integer.parseInt(paraArray1.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {
                                if ((Double) val <= Double.parseDouble(paraArray1.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                if ((Long) val <= Long.parseLong(paraArray1.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && "String".equalsIgnoreCase(dataType)) {
                                if (Double.parseDouble(val.toString()) <= Double.parseDouble(paraArray1.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);

                            } else if (data.getType() != null && listDataType.stream().filter(j -> j.equalsIgnoreCase(dataType)).findAny().isPresent()) {
                                String type = data.getCtype() != null ? data.getCtype().toString() : !dataType.equalsIgnoreCase("DateTime") && !dataType.equalsIgnoreCase("TimeStamp") ?
                                        dataType.equalsIgnoreCase("Time") ? "HH:mm:ss" : "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                Date d1 = null;
                                Date d2 = null;
                                try {
                                    d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                                    d2 = new SimpleDateFormat(type).parse(val.toString());
                                    // A cell that is earlier than the operand, or the same
                                    // instant, passes.
                                    if (d2.compareTo(d1) <= 0) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } catch (ParseException e) {
                                    inBool.add(false);
                                }
                            } else inBool.add(false);
                        } else if (operator.equals("btw") || operator.equals("between")) {
                            // Inclusive range from value to value1: bounds "1" and "5" pass 1 and
                            // 5 and fail 0 and 6. value1 must be present, or get(0) on paraArray2
                            // throws IndexOutOfBoundsException.
                            if (data.getType() != null && "Integer".equalsIgnoreCase
                                    (dataType)) {
                                if ((Integer) val >= Integer.parseInt(paraArray1.get(0).toString()) && (Integer) result.get(updatedIndexMap.get(field)) <= Integer.parseInt(paraArray2.get(0).toString())) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {
                                if (((Double) val >= Double.parseDouble(paraArray1.get(0).toString())) && ((Double)val <= Double.parseDouble(paraArray2.get(0).toString()))) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                if (((Long)val  >= Long.parseLong(paraArray1.get(0).toString()) && (Long)val<= Long.parseLong(paraArray2.get(0).toString()))) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            }
                            else if (data.getType() != null && listDataType.stream().filter(j -> j.equalsIgnoreCase(dataType)).findAny().isPresent()) {
                                String type = data.getCtype() != null ? data.getCtype().toString() : !dataType.equalsIgnoreCase("DateTime") && !dataType.equalsIgnoreCase("TimeStamp") ?
                                        dataType.equalsIgnoreCase("Time") ? "HH:mm:ss" : "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                Date d1 = null;
                                Date d2 = null;
                                Date d3 = null;
                                try {
                                    d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                                    d2 = new SimpleDateFormat(type).parse(val.toString());
                                    d3 = new SimpleDateFormat(type).parse(paraArray2.get(0).toString());
                                    // The start and end instants themselves pass.
                                    if (d2.compareTo(d1) >= 0 && d2.compareTo(d3) <= 0) {
                                        inBool.add(true);
                                    } else inBool.add(false);
                                } catch (ParseException e) {
                                    inBool.add(false);
                                }
                            } else inBool.add(false);

                        } else if (operator.equals("ntbtw")  || operator.equals("notbetween")) {
                            // Complement of the inclusive range: bounds "1" and "5" fail 1 and 5
                            // and pass 6.
                            if (data.getType() != null && "Integer".equalsIgnoreCase(dataType)) {
                                if ((Integer) val >= Integer.parseInt(paraArray1.get(0).toString()) && (Integer) val <= Integer.parseInt(paraArray2.get(0).toString())) {
                                    inBool.add(false);
                                } else inBool.add(true);
                            } else if (data.getType() != null && ("Decimal".equalsIgnoreCase(dataType) || "Float".equalsIgnoreCase(dataType))) {
                                if (((Double) val < Double.parseDouble(paraArray1.get(0).toString())) || (((Double)val > Double.parseDouble(paraArray2.get(0).toString())))) {
                                    inBool.add(true);
                                } else inBool.add(false);
                            } else if (data.getType() != null && "Long".equalsIgnoreCase(dataType)) {
                                if ((Long) val >= Long.parseLong(paraArray1.get(0).toString()) && (Long) val <= Long.parseLong(paraArray2.get(0).toString())) {
                                    inBool.add(false);
                                } else inBool.add(true);
                            }
                            else if (data.getType() != null && listDataType.stream().filter(j -> j.equalsIgnoreCase(dataType)).findAny().isPresent()) {
                                String type = data.getCtype() != null ? data.getCtype().toString() : !dataType.equalsIgnoreCase("DateTime") && !dataType.equalsIgnoreCase("TimeStamp") ?
                                        dataType.equalsIgnoreCase("Time") ? "HH:mm:ss" : "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                Date d1 = null;
                                Date d2 = null;
                                Date d3 = null;
                                try {
                                    d1 = new SimpleDateFormat(type).parse(paraArray1.get(0).toString());
                                    d2 = new SimpleDateFormat(type).parse(val.toString());
                                    d3 = new SimpleDateFormat(type).parse(paraArray2.get(0).toString());
                                    if (d2.compareTo(d1) >= 0  && d2.compareTo(d3) <= 0) {
                                        inBool.add(false);
                                    } else inBool.add(true );
                                } catch (ParseException e) {
                                    // An unparseable date fails ntbtw too.
                                    inBool.add(false);
                                }
                            } else inBool.add(false);
                        } else inBool.add(false);
                    }
                }
            });
            // No subgroups were seen, so the plain results are reduced alone. An empty list gives
            // true under AND and false under OR.
            if(cond1.length() == 0){
                if("or".equalsIgnoreCase(cond)) {
                    if(inBool.contains(true))
                        outBool.add(true);
                    else outBool.add(false);
                }
                else {
                    if(inBool.contains(false))
                        outBool.add(false);
                    else outBool.add(true);

                }
            }else {

                // With subgroups present, the plain rules are reduced first. An empty plain list
                // gives the neutral value, so the subgroup result decides.
                if("or".equalsIgnoreCase(cond)) {
                    if(inBool.contains(true))
                        outBool.add(true);
                    else outBool.add(false);
                }
                else {
                    if(inBool.contains(false))
                        outBool.add(false);
                    else outBool.add(true);

                }
                // This group's plain and nested results are merged with the group's own
                // condition, in any case.
                List<Boolean> outBool11 = new ArrayList<>();
                // The merge inputs are this group's plain result and the folded subgroup result.
                outBool11.add(outBool.get(outBool.size() - 1));
                outBool11.addAll(inBool1);
                // Only this group's entry is replaced, and entries of earlier groups are kept.
                outBool.remove(outBool.size() - 1);
                // Example: an "and" group with plain result true and subgroups folding to false
                // ends false.
                if ("or".equalsIgnoreCase(cond)) {
                    if(outBool11.contains(true))
                        outBool.add(true);
                    else outBool.add(false);
                }
                else {
                    if(outBool11.contains(false))
                        outBool.add(false);
                    else outBool.add(true);

                }

            }
        });
        // Any false among the group entries fails the whole call, and an empty innerrules list
        // returns true.
        if(outBool.contains(false)) {
            return false;
        }
        else {
            return true;
        }

    }

    /**
     * True when any operand matches s, which both callers pass already lowercased. Plain operands
     * are lowercased and compared with compareTo, which returns 0 exactly when the strings are
     * equal. String[] operands are checked without lowercasing, so only entries already in lower
     * case can match: {"north"} matches s "north", while {"North"} does not. A null operand throws
     * NullPointerException at toString, and an empty list gives false.
     */
    public static  boolean containsCaseInsensitive(String s, List l){
        return l.stream().anyMatch(x ->
            {
                if(x instanceof String[])
                   return  Arrays.<String>asList((String[])x).contains(s);
                else return x.toString().toLowerCase().compareTo(s)==0;
            }
        );
    }

    /**
     * True only when no operand matches s, under the same rules as containsCaseInsensitive.
     * allMatch returns true for an empty list, so nin with no operands passes. Example: s "east"
     * against ["North","South"] gives true.
     */
    public static  boolean notContainsCaseInsensitive(String s, List l){
        return l.stream().allMatch(x ->
            {
                if(x instanceof String[])
                    return !Arrays.<String>asList((String[])x).contains(s);
                else return x.toString().toLowerCase().compareTo(s)!=0;
            }
        );
    }

}
