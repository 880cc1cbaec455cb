package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * sales.xlsx and sales.xls hold the same workbook, written with POI: a first sheet "Notes", then
 * "Sales" with a title in row 1, headers in row 2 ("#" in column A, then Region, Units, Price, Paid,
 * Sold) and four rows, the last of which has no Paid or Sold.
 */
@SpringBootTest(classes = UnifiedlayerApplication.class)
class ExcelSourceTest {
    private static final String REQUEST = """
            {"deptCode": "test", "traceid": "excel", "dsrc": "src/main/resources/datasources.json", "metaFlag": %1$s,
             "recordLimit": %2$d, "metaData": %3$s, "sources": [{"name": "sales", "sourceType": "existingExcel", "metaData": %3$s,
             "filePath": "%4$s", "defaultSheetName": "Sales", "rowNumber": 2, "columnName": "B", "requiredCols": %5$s}]}""";

    private static Map<String, Object> run(boolean metaFlag, int recordLimit, Object metaData, String file, String requiredCols) throws Exception {
        return Requests.run(String.format(REQUEST, metaFlag, recordLimit, Requests.MAPPER.writeValueAsString(metaData), file, requiredCols));
    }

    private static List<String> columns(Object metaData) {
        return Requests.MAPPER.convertValue(metaData, List.class).stream()
                .map(m -> ((Map<?, ?>) m).get("key") + ":" + ((Map<?, ?>) m).get("type")).toList();
    }

    @ParameterizedTest
    @ValueSource(strings = {"xlsx", "xls"})
    void metadataThenDataOfASheet(String extension) throws Exception {
        String file = "src/test/resources/excel/sales." + extension;
        Object metaData = run(true, -1, List.of(), file, "null").get("metaData");
        assertEquals(List.of("Region:STRING", "Units:INTEGER", "Price:DOUBLE", "Paid:BOOLEAN", "Sold:DATE"), columns(metaData));

        List<?> all = (List<?>) run(false, -1, metaData, file, "null").get("data");
        assertEquals(List.of("Region:STRING", "Units:INTEGER", "Price:DOUBLE", "Paid:BOOLEAN", "Sold:DATE"), columns(all.get(0)));
        assertEquals(List.of(List.of("North", "12", "2.5", "true", "2024-03-05T00:00"), List.of("South", "7", "10.25", "false", "2024-04-18T00:00"),
                List.of("East", "30", "1.75", "true", "2024-05-01T00:00"), List.of("West", "3", "4.5", "", "")), all.subList(1, all.size()));

        List<?> some = (List<?>) run(false, 2, metaData, file, "[\"Region\", \"Sold\"]").get("data");
        assertEquals(List.of("Region:STRING", "Sold:DATE"), columns(some.get(0)));
        assertEquals(List.of(List.of("North", "2024-03-05T00:00"), List.of("South", "2024-04-18T00:00")), some.subList(1, some.size()));
    }

    @Test
    void aFileThatIsNotThereGivesAnError() throws Exception {
        Map<String, Object> result = run(true, -1, List.of(), "src/test/resources/excel/missing.xlsx", "null");
        assertEquals("Not able to fetch data please check logs.", result.get("error"));
    }
}
