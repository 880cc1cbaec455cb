/*
 * Reads the sales workbook in both formats through the existingExcel source and through
 * ExcelCommon directly, and checks inferred column types, values returned as strings, column
 * subsets, record limits and failure handling. run fills the REQUEST template with metaFlag,
 * recordLimit, the metadata as JSON at both request and source level, the file path and the
 * required columns. The usual flow asks for metadata first and passes that answer back to fetch
 * rows. ExcelCommon calls give their own sequence ending in STOP, with type names and value forms
 * that differ from those of the Requests.run path.
 */
package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aivhub.data.dao.DatasetDetails;
import com.melterex.data.service.ExcelCommon;
import com.melterex.data.utils.ExcelUtility;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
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
    /**
     * Headers are read from row 2 starting at column B, so the # column in A is left out. The
     * positional %3$s lets one metadata JSON fill both places.
     */
    private static final String REQUEST = """
            {"deptCode": "test", "traceid": "excel", "dsrc": "src/main/resources/datasources.json", "metaFlag": %1$s,
             "recordLimit": %2$d, "metaData": %3$s, "sources": [{"name": "sales", "sourceType": "existingExcel", "metaData": %3$s,
             "filePath": "%4$s", "defaultSheetName": "Sales", "rowNumber": 2, "columnName": "B", "requiredCols": %5$s}]}""";

    /**
     * Serialising metaData turns an empty list into [] and passes a parsed answer back as it came.
     * requiredCols is raw JSON text, and "null" gives every column.
     */
    private static Map<String, Object> run(boolean metaFlag, int recordLimit, Object metaData, String file, String requiredCols) throws Exception {
        return Requests.run(String.format(REQUEST, metaFlag, recordLimit, Requests.MAPPER.writeValueAsString(metaData), file, requiredCols));
    }

    /**
     * Each metadata entry as key:type, the form the assertions compare.
     */
    private static List<String> columns(Object metaData) {
        return Requests.MAPPER.convertValue(metaData, List.class).stream()
                .map(m -> ((Map<?, ?>) m).get("key") + ":" + ((Map<?, ?>) m).get("type")).toList();
    }

    @ParameterizedTest
    @ValueSource(strings = {"xlsx", "xls"})
    void metadataThenDataOfASheet(String extension) throws Exception {
        String file = "src/test/resources/excel/sales." + extension;
        // Metadata mode with an empty list infers one type a column from the cells: Units INTEGER,
        // Price DOUBLE, Paid BOOLEAN, Sold DATE.
        Object metaData = run(true, -1, List.of(), file, "null").get("metaData");
        assertEquals(List.of("Region:STRING", "Units:INTEGER", "Price:DOUBLE", "Paid:BOOLEAN", "Sold:DATE"), columns(metaData));

        // With the inferred metadata passed back, every value comes as a string: dates as
        // date-times at midnight, and West's missing Paid and Sold as empty strings.
        List<?> all = (List<?>) run(false, -1, metaData, file, "null").get("data");
        assertEquals(List.of("Region:STRING", "Units:INTEGER", "Price:DOUBLE", "Paid:BOOLEAN", "Sold:DATE"), columns(all.get(0)));
        assertEquals(List.of(List.of("North", "12", "2.5", "true", "2024-03-05T00:00"), List.of("South", "7", "10.25", "false", "2024-04-18T00:00"),
                List.of("East", "30", "1.75", "true", "2024-05-01T00:00"), List.of("West", "3", "4.5", "", "")), all.subList(1, all.size()));

        // Limit 2 with Region and Sold required gives only North and South, each cut to those two
        // columns, with the metadata in the same order.
        List<?> some = (List<?>) run(false, 2, metaData, file, "[\"Region\", \"Sold\"]").get("data");
        assertEquals(List.of("Region:STRING", "Sold:DATE"), columns(some.get(0)));
        assertEquals(List.of(List.of("North", "2024-03-05T00:00"), List.of("South", "2024-04-18T00:00")), some.subList(1, some.size()));
    }

    @Test
    void aFileThatIsNotThereGivesAnError() throws Exception {
        // A missing workbook gives the same generic error text as a missing cds file.
        Map<String, Object> result = run(true, -1, List.of(), "src/test/resources/excel/missing.xlsx", "null");
        assertEquals("Not able to fetch data please check logs.", result.get("error"));
    }

    /** What ExcelCommon.getDataXlsx (or, with metaFlag and no metadata, getMetaDataXlsx) hands its consumer. */
    private static List<Object> readWithExcelCommon(boolean metaFlag, int recordLimit, Object metaData, String file) throws Exception {
        // The request is parsed, not run, so the service's raw output, STOP included, lands in
        // out.
        DatasetDetails details = Requests.read(String.format(REQUEST, metaFlag, recordLimit, Requests.MAPPER.writeValueAsString(metaData), file, "null"));
        List<Object> out = new ArrayList<>();
        if (metaFlag && metaData.equals(List.of()))
            new ExcelCommon().getMetaDataXlsx(details, details.getSources().get(0), Map.of(), null, out::add, "test", "excel");
        else
            new ExcelCommon().getDataXlsx(details, details.getSources().get(0), Map.of(), null, out::add, "test", "excel");
        return out;
    }

    @Test
    void excelCommonTypesAndReadsASheetFromColumnBUpToTheLimit() throws Exception {
        String file = "src/test/resources/excel/sales.xlsx";
        // ExcelCommon's own metadata names types String, Integer, Float and Boolean, while Sold
        // stays DATE.
        List<Object> meta = readWithExcelCommon(true, -1, List.of(), file);
        assertEquals(List.of("Region:String", "Units:Integer", "Price:Float", "Paid:Boolean", "Sold:DATE"), columns(meta.get(0)));

        // With no metadata and a limit of 1, the output is North, with Units as 12.0 and the date
        // without a time, then STOP.
        assertEquals(List.of(List.of("North", "12.0", "2.5", "true", "2024-03-05"), "STOP"), readWithExcelCommon(false, 1, List.of(), file));

        // metaFlag is true but the list is not empty, so getDataXlsx runs. Sold typed datetime
        // reads with T00:00, and West's missing Paid under BOOLEAN reads FALSE while its missing
        // Sold stays empty.
        List<Map<String, String>> typed = List.of(Map.of("key", "Region", "type", "STRING"), Map.of("key", "Units", "type", "INTEGER"),
                Map.of("key", "Price", "type", "DOUBLE"), Map.of("key", "Paid", "type", "BOOLEAN"), Map.of("key", "Sold", "type", "datetime"));
        // The limit of -1 reads all four rows before STOP.
        assertEquals(List.of(List.of("North", "12.0", "2.5", "true", "2024-03-05T00:00"), List.of("South", "7.0", "10.25", "false", "2024-04-18T00:00"),
                List.of("East", "30.0", "1.75", "true", "2024-05-01T00:00"), List.of("West", "3.0", "4.5", "FALSE", ""), "STOP"), readWithExcelCommon(true, -1, typed, file));
    }

    @Test
    void excelCommonEndsWithStopOnAFileThatIsNoWorkbook(@TempDir Path dir) throws Exception {
        // A zip with one text entry has an xlsx name but holds no workbook.
        Path file = dir.resolve("notes.xlsx");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("notes.txt"));
        }
        // The read sends only STOP, with no row and no error entry.
        assertEquals(List.of("STOP"), readWithExcelCommon(false, -1, List.of(), file.toString()));
    }

    @Test
    void excelUtilityTypesSqlTimesAndDates() {
        // java.sql.Time is typed as Time, and java.sql.Date as Date Time.
        assertEquals("Time", new ExcelUtility().getMetaDataForExcelType(Time.valueOf("14:30:00")));
        assertEquals("Date Time", new ExcelUtility().getMetaDataForExcelType(java.sql.Date.valueOf("2024-03-05")));
    }

    @Test
    void xlsxReadsItsRowsByNumberPastEmptyRows(@TempDir Path dir) throws Exception {
        // Row 1 and row 4 are empty, so the file holds no element for them.
        Path file = dir.resolve("gaps.xlsx");
        // createRow takes a zero-based index, so indexes 1, 2 and 4 are sheet rows 2, 3 and 5. The
        // headers land on rowNumber 2, and createCell(1) is column B.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = workbook.createSheet("Sales");
            Object[][] rows = {{1, "Region", "Units"}, {2, "North", 12}, {4, "South", 7}};
            for (Object[] values : rows) {
                Row row = sheet.createRow((Integer) values[0]);
                row.createCell(1).setCellValue((String) values[1]);
                if (values[2] instanceof Integer units) row.createCell(2).setCellValue(units); else row.createCell(2).setCellValue((String) values[2]);
            }
            workbook.write(out);
        }
        // The gap does not change the inferred types: Region STRING, Units INTEGER.
        Object metaData = run(true, -1, List.of(), file.toString(), "null").get("metaData");
        assertEquals(List.of("Region:STRING", "Units:INTEGER"), columns(metaData));
        List<?> data = (List<?>) run(false, -1, metaData, file.toString(), "null").get("data");
        // Rows are found by their own number, so South is read after the empty row instead of the
        // read stopping there.
        assertEquals(List.of(List.of("North", "12"), List.of("South", "7")), data.subList(1, data.size()));
    }
}
