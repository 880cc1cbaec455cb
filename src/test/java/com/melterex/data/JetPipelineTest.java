/*
 * Tests the Hazelcast Jet filter, aggregate and join stages, and a full front-end run, on one
 * embedded member started once for the class. The stages read column positions from the shared
 * AivEtlObjects.allMeta map; pipeline() registers a fresh entry under a random key and points the
 * PipelineDetails at it. run() sends a stage to a uniquely named list, runs the job and reads the
 * list back as a set, so row order does not matter. startJet has to run before any test, and
 * stopJet clears the static handles afterwards.
 */
package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.data.dao.PipelineDetails;
import com.hazelcast.jet.pipeline.BatchStage;
import com.hazelcast.jet.pipeline.Pipeline;
import com.hazelcast.jet.pipeline.Sinks;
import com.hazelcast.jet.pipeline.test.TestSources;
import com.melterex.data.services.AggregateData;
import com.melterex.data.services.AivEtlObjects;
import com.melterex.data.services.FilterData;
import com.melterex.data.services.JoinData;
import com.melterex.data.services.MelteRexFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The older Hazelcast Jet classes, run on one embedded member. */
class JetPipelineTest {

    static MelteRexFactory factory = new MelteRexFactory("jet-test");

    @BeforeAll
    static void startJet() {
        // Builds the member and sets AivEtlObjects.hazelcastInstance, which run() and the join
        // test then use.
        factory.buildJetInstance("dept", "trace", "100", "60");
    }

    @AfterAll
    static void stopJet() {
        // Besides shutting the member down, the static fields are reset so no later code in the
        // JVM sees a dead instance or a started flag.
        AivEtlObjects.hazelcastInstance.shutdown();
        AivEtlObjects.hazelcastInstance = null;
        AivEtlObjects.jetService = null;
        AivEtlObjects.jetStart = false;
    }

    static Set<Object> run(Pipeline p, BatchStage<?> stage) {
        // A random list name keeps one test's output from mixing with another's.
        String name = UUID.randomUUID().toString();
        stage.writeTo(Sinks.list(name));
        factory.joinPipeToJet(p, name);
        // The list is read only after joinPipeToJet returns. Copying it into a HashSet drops order
        // and collapses duplicate rows.
        return new HashSet<>(AivEtlObjects.hazelcastInstance.getList(name));
    }

    /**
     * The map passed in goes from column name to its position map. It is stored in the global
     * allMeta, and both the meta index and the final meta use its key.
     */
    static PipelineDetails pipeline(Map<String, Object> columns) {
        PipelineDetails pd = new PipelineDetails();
        pd.setMetaIndex(UUID.randomUUID().toString());
        pd.setFinalMeta(pd.getMetaIndex());
        AivEtlObjects.allMeta.put(pd.getMetaIndex(), columns);
        return pd;
    }

    /**
     * Sets index and updatedIndex to the same position within a row list; a mutable HashMap is
     * returned.
     */
    static Map<String, Object> at(int index) {
        return new HashMap<>(Map.of("index", index, "updatedIndex", index));
    }

    static MetaData meta(String key, String operator) {
        MetaData m = new MetaData();
        m.setKey(key);
        m.setOperator(operator);
        return m;
    }

    /**
     * This group rule overload holds a condition and nested rules, but no field.
     */
    static DatasetDetails.Rules rule(String condition, DatasetDetails.Rules... rules) {
        DatasetDetails.Rules r = new DatasetDetails.Rules();
        r.setCondition(condition);
        r.setRules(Arrays.asList(rules));
        return r;
    }

    /**
     * This leaf rule compares one field by operator with a value, always typed as String.
     */
    static DatasetDetails.Rules rule(String field, String operator, Object value) {
        DatasetDetails.Rules r = new DatasetDetails.Rules();
        r.setField(field);
        r.setOperator(operator);
        r.setType("String");
        r.setValue(value);
        return r;
    }

    /**
     * Sets passed to filterItems together are combined with and, as the first assertions show.
     */
    static DatasetDetails.Criteria set(String condition, DatasetDetails.Rules... rules) {
        DatasetDetails.Criteria c = new DatasetDetails.Criteria();
        c.setCondition(condition);
        c.setRules(Arrays.asList(rules));
        return c;
    }

    @Test
    void filterCombinesSetsWithAndAndEachSetWithItsOwnCondition() {
        // City sits at position 0 and country at 1. The test row is Porto with a null country.
        PipelineDetails pd = pipeline(Map.of("city", at(0), "country", at(1)));
        List<Object> porto = Arrays.asList("Porto", null);
        DatasetDetails.Rules isLisbon = rule("city", "eq", "Lisbon");
        DatasetDetails.Rules isPorto = rule("city", "eq", "Porto");
        DatasetDetails.Rules orGroup = rule("or", isPorto, isLisbon);
        // A failing plain rule in an "and" set, or a failing earlier set, fails the row.
        assertFalse(FilterData.filterItems(List.of(set("and", isLisbon, orGroup)), null, pd, porto, Map.of(), "o", "d", "t"));
        // The first set fails because the city is not Lisbon. The second set cannot rescue the
        // row, even though isPorto is true in it.
        assertFalse(FilterData.filterItems(List.of(set("and", isLisbon), set("and", isPorto, orGroup)), null, pd, porto, Map.of(), "o", "d", "t"));
        // An "OR" set passes on one true rule, whatever its group gives.
        assertTrue(FilterData.filterItems(List.of(set("OR", isPorto, rule("OR", isLisbon))), null, pd, porto, Map.of(), "o", "d", "t"));
        // Comparing with a null cell fails the rule.
        DatasetDetails.Rules sameAsCountry = rule("city", "eq", "country");
        // withField makes the value "country" name a column rather than a literal string.
        sameAsCountry.setWithField(true);
        assertFalse(FilterData.filterItems(List.of(set("and", sameAsCountry)), null, pd, porto, Map.of(), "o", "d", "t"));
    }

    @Test
    void aggregateComputesEachGroupOverAllItsRows() {
        PipelineDetails pd = pipeline(Map.of("region", at(0), "amount", at(1), "Code", at(2)));
        DatasetDetails details = new DatasetDetails();
        details.setGroupBy(new DatasetDetails.GroupBy());
        details.setQueryColumn(new HashMap<>());
        // Region has no operator, so it is the group column; each operator column adds one output
        // value per group.
        details.setMetaData(List.of(meta("region", null), meta("amount", "max"), meta("amount", "min"), meta("amount", "avg"), meta("Code", "Distinct Count")));
        List<DatasetDetails.Aggregation> aggregations = new ArrayList<>();
        // The sum has no metadata column, so it gives no value.
        for (String[] a : new String[][] {{"amount", "max"}, {"amount", "min"}, {"amount", "avg"}, {"Code", "Distinct Count"}, {"amount", "sum"}}) {
            DatasetDetails.Aggregation agg = new DatasetDetails.Aggregation();
            agg.setField(a[0]);
            agg.setOperator(a[1]);
            aggregations.add(agg);
        }
        details.setAggregation(aggregations);

        Pipeline p = factory.createPipeline();
        BatchStage<Object> rows = p.readFrom(TestSources.<Object>items(List.of(
                new ArrayList<>(Arrays.asList("A", 3.0, "x")), new ArrayList<>(Arrays.asList("A", 9.0, "y")),
                new ArrayList<>(Arrays.asList("A", 1.0, "x")), new ArrayList<>(Arrays.asList("A", 5.0, "z")),
                new ArrayList<>(Arrays.asList("B", null, "x")), new ArrayList<>(Arrays.asList("B", "", "x")))));
        // Group A has amounts 3, 9, 1 and 5, so max 9, min 1 and avg 18/4 = 4.5, with codes x, y
        // and z giving a distinct count of 3. Group B has only a null and an empty amount, so its
        // numeric values are null, and its single code x counts 1.
        Set<Object> result = run(p, AggregateData.aggregate(details, pd, rows, details.getMetaData(), "t"));

        assertEquals(Set.of(Arrays.asList("A", 9.0, 1.0, 4.5, 3.0), Arrays.asList("B", null, null, null, 1.0)), result);
    }

    @Test
    void rightJoinPutsTheLeftColumnsFirstInEveryRow() {
        // The batchindex below maps each join id to one of these maps, which give the column
        // positions of each side.
        AivEtlObjects.hazelcastInstance.getMap("jet-test-left").putAll(Map.of("city_id", at(0), "city", at(1)));
        AivEtlObjects.hazelcastInstance.getMap("jet-test-right").putAll(Map.of("city_id", at(0), "amount", at(1)));
        DatasetDetails.Join join = new DatasetDetails.Join();
        join.setJoin("Right Join");
        join.setId1("cities");
        join.setId2("sales");
        join.setColumn1("city_id");
        join.setColumn2("city_id");
        DatasetDetails details = new DatasetDetails();
        details.setJoins(List.of(join));
        details.setBatchindex(Map.of("cities", "jet-test-left", "sales", "jet-test-right"));

        Pipeline p = factory.createPipeline();
        BatchStage<Object> cities = p.readFrom(TestSources.<Object>items(List.of(new ArrayList<>(Arrays.asList(1, "Lisbon")))));
        BatchStage<Object> sales = p.readFrom(TestSources.<Object>items(List.of(new ArrayList<>(Arrays.asList(1, 100.0)), new ArrayList<>(Arrays.asList(9, 70.0)))));
        Set<Object> result = run(p, JoinData.join(details, pipeline(Map.of()), cities, sales, join, p, new HashSet<>(), "t"));

        // A right join keeps every sale. Sale 1 matches Lisbon; sale 9 has no city, so the left
        // columns are null but still come first.
        assertEquals(Set.of(Arrays.asList(1, "Lisbon", 1, 100.0), Arrays.asList(null, null, 9, 70.0)), result);
    }

    @Test
    void frontEndRunLeavesNoMetadataBehind() {
        DatasetDetails.Source source = new DatasetDetails.Source();
        source.setId("s1");
        // A static source with no data and a sum aggregation is enough for runProcess to answer a
        // "data" entry.
        source.setSourceType("static");
        DatasetDetails.Aggregation sum = new DatasetDetails.Aggregation();
        sum.setField("amount");
        sum.setOperator("sum");
        DatasetDetails details = new DatasetDetails();
        details.setSources(List.of(source));
        details.setAggregation(List.of(sum));
        details.setMetaData(List.of(meta("amount", "sum")));
        details.setDsrc("src/main/resources/datasources.json");
        details.setIsfront(true);
        // The finalMeta keys are copied before the run so the test can check afterwards that the
        // run removed what it added.
        Set<String> before = new HashSet<>(AivEtlObjects.finalMeta.keySet());

        Pipeline p = factory.createPipeline();
        // The job only reads one item into a no-op sink; runProcess is what the test exercises.
        p.readFrom(TestSources.items(1)).writeTo(Sinks.noop());
        assertTrue(factory.runProcess(p, details, "d", "t").containsKey("data"));
        assertEquals(before, AivEtlObjects.finalMeta.keySet());
    }
}
