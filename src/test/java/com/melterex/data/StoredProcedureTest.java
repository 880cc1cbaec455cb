package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.fasterxml.jackson.core.type.TypeReference;
import com.melterex.data.services.SafeRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = UnifiedlayerApplication.class)
class StoredProcedureTest {

    static final List<String> COLUMNS = List.of("id", "region", "product", "amount", "sold_on");

    static DatasetDetails request() throws Exception {
        return Requests.read(Files.readString(Path.of("example/procedure-request.json")));
    }

    @Test
    void procedureCursorGivesMetadataThenRowsAndTheMetadataOnceWithMetaFlag() throws Exception {
        Map<String, Object> result = Requests.run(request());
        assertEquals(COLUMNS, Requests.field(((List<?>) result.get("data")).get(0), "alias"));
        assertEquals("[[2,\"South\",\"Coffee\",80.25,\"2024-01-20 00:00:00\"],[5,\"South\",\"Tea\",99.90,\"2024-03-01 00:00:00\"]]", JdbcSourceTest.rows(result));

        DatasetDetails byDefault = request();
        byDefault.setParamValues(null);
        assertEquals(JdbcSourceTest.NORTH, JdbcSourceTest.rows(Requests.run(byDefault)));

        DatasetDetails meta = request();
        meta.setMetaFlag(true);
        result = Requests.run(meta);
        assertEquals(COLUMNS, Requests.field(result.get("metaData"), "alias"));
        assertEquals(1, ((List<?>) result.get("data")).size());
    }

    @Test
    void procedureRowsGoToACdsFileThatReadsBack(@TempDir Path dir) throws Exception {
        Path cds = dir.resolve("sales.cds");
        DatasetDetails details = request();
        details.setMakeCDS(true);
        details.setOutputPath(cds.toString());
        details.setMetaData(Requests.MAPPER.readValue("[{\"key\":\"id\",\"alias\":\"id\",\"type\":\"Integer\"},{\"key\":\"region\",\"alias\":\"region\",\"type\":\"String\"},"
                + "{\"key\":\"product\",\"alias\":\"product\",\"type\":\"String\"},{\"key\":\"amount\",\"alias\":\"amount\",\"type\":\"Decimal\"},"
                + "{\"key\":\"sold_on\",\"alias\":\"sold_on\",\"type\":\"Date\"}]", new TypeReference<List<MetaData>>() {}));
        Requests.run(details);

        Map<String, Object> result = Requests.run("{\"deptCode\":\"demo\",\"dsrc\":\"src/main/resources/datasources.json\","
                + "\"sources\":[{\"name\":\"sales\",\"sourceType\":\"cds\",\"filePath\":" + Requests.MAPPER.writeValueAsString(cds.toString()) + "}]}");
        assertEquals("[[2,\"South\",\"Coffee\",80.25,\"2024-01-20 00:00:00\"],[5,\"South\",\"Tea\",99.9,\"2024-03-01 00:00:00\"]]", JdbcSourceTest.rows(result));
    }
    @Test
    void aFailedCallOrAMemoryLimitAnswersWithTheError() throws Exception {
        DatasetDetails details = request();
        details.getSources().get(0).setQuery("{call no_such_procedure({{region}}, {{result}})}");
        assertTrue(Requests.run(details).get("error").toString().contains("no_such_procedure"));

        assertTrue(new SafeRunner().runProcess(request(), "demo", "t", 0.0, 2, 4).get("error").toString().contains("Memory usage exceeded"));
    }

    @Test
    void theMysqlAndMssqlBindingFallsBackToTheDefaultValue() throws Exception {
        DatasetDetails details = request();
        details.getSources().get(0).setDataSourceType("mysql");
        details.setParamValues(null);
        assertEquals(JdbcSourceTest.NORTH, JdbcSourceTest.rows(Requests.run(details)));
    }

    @Test
    void anAdvanceScriptProcedureGivesItsRowsByColumnName() throws Exception {
        DatasetDetails details = request();
        details.getSources().get(0).setIsAdvanceScript(true);
        assertEquals("[{\"id\":2,\"region\":\"South\",\"product\":\"Coffee\",\"amount\":80.25,\"sold_on\":\"2024-01-20 00:00:00\"},"
                + "{\"id\":5,\"region\":\"South\",\"product\":\"Tea\",\"amount\":99.90,\"sold_on\":\"2024-03-01 00:00:00\"}]", JdbcSourceTest.rows(Requests.run(details)));
    }

    @Test
    void aPipelineRunKeepsTheRequestedColumnsByKey() throws Exception {
        DatasetDetails details = request();
        details.setExecutedFrom("pipeline");
        details.setMetaData(Requests.MAPPER.readValue("[{\"key\":\"id\",\"alias\":\"id\",\"type\":\"Integer\"},{\"key\":\"region\",\"alias\":\"Region\",\"type\":\"String\"}]", new TypeReference<List<MetaData>>() {}));
        details.getSources().get(0).setRequiredCols(new java.util.ArrayList<>(List.of("id", "region")));
        assertEquals("[[2,\"South\"],[5,\"South\"]]", JdbcSourceTest.rows(Requests.run(details)));
    }
    @Test
    void aStatementBeforeTheCallRunsFirst() throws Exception {
        DatasetDetails details = request();
        details.getSources().get(0).setQuery("set search_path to public; {call sales_by_region({{region}}, {{result}})}");
        assertEquals("[[2,\"South\",\"Coffee\",80.25,\"2024-01-20 00:00:00\"],[5,\"South\",\"Tea\",99.90,\"2024-03-01 00:00:00\"]]", JdbcSourceTest.rows(Requests.run(details)));
    }
}
