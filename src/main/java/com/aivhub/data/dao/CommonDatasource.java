package com.aivhub.data.dao;

import java.util.Map;
import java.util.function.Consumer;

/**
 * A reader of one kind of source. The class is chosen by name and made by reflection; getData and
 * getMetaData push rows or a metadata list into the consumer and end with "STOP".
 */
public interface CommonDatasource {
    String name();

    /**
     * Results come through the consumer, not a return value. A consumer must treat "STOP" as the
     * end, not as a row.
     */
    void getData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info,
                 Consumer<Object> consumer, String deptCode, String traceid);

    void getMetaData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info,
                     Consumer<Object> consumer, String deptCode, String traceid);

    Map<String, Object> getDataSourceDetails(Map<String, Object> data, Map<String, Object> extra_info);

    Map<String, Object> testConnection(Map<String, Object> data);
}
