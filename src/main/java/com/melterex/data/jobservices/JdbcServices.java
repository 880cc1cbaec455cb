/*
 * Connects JDBC sources to the shared fetch logic. Data and metadata requests both go to the same
 * DataCommonServices fetch, which decides everything the consumer receives. Source details and
 * connection tests are delegated to a new JDBCDataSource on each call.
 */
package com.melterex.data.jobservices;

import com.melterex.data.impl.JDBCDataSource;
import com.aivhub.data.dao.CommonDatasource;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.logs.AuditLoggerUtil;

import java.util.Map;
import java.util.function.Consumer;

public class JdbcServices implements CommonDatasource {
    public String name() {
        return "";
    }

    @Override
    public void getData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        // Exceptions from the fetch are only logged; this class sends no error map or STOP to the
        // consumer itself.
        try {
            new DataCommonServices().getFetchData(details, source, extra_info, consumer, deptCode, traceid);
        }catch (Exception ex) {
            AuditLoggerUtil.log(6, 2, JdbcServices.class, ex.getMessage(), traceid,
                    deptCode, ex);
        }
    }

    @Override
    public void getMetaData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info, Consumer<Object> consumer, String deptCode, String traceid) {
        try {
            // Identical to getData: metadata requests are not told apart here, so getFetchData
            // receives the same arguments.
            new DataCommonServices().getFetchData(details, source, extra_info, consumer, deptCode, traceid);
        }catch (Exception ex) {
            AuditLoggerUtil.log(6, 2, JdbcServices.class, ex.getMessage(), traceid,
                    deptCode, ex);
        }
    }
    public Map<String, Object> getDataSourceDetails(Map<String, Object> data, Map<String, Object> extra_info) {
        return new JDBCDataSource().getDataSourceDetails(data, extra_info);
    }
    public Map<String, Object> testConnection(Map<String, Object> data) {
        return new JDBCDataSource().testConnection(data);
    }
}
