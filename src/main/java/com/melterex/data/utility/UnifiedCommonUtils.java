/*
 * Deletes a dataset's per-source parquet outputs. Each path is built from the output path, the
 * output name, an underscore, the source name and ".parquet", and is removed recursively when it
 * exists.
 */
package com.melterex.data.utility;

import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.DatasetDetails.Source;
import com.aivhub.logs.AuditLoggerUtil;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

public class UnifiedCommonUtils implements Serializable {

    public void cleanupTempParquet(final DatasetDetails datasetDetails, final String deptCode, final String traceId) {
        try {
            for (final Source so : datasetDetails.getSources()) {
                final String opPath = datasetDetails.getOutputPath() + datasetDetails.getOpPathName() + "_" + so.getName() + ".parquet";
                if (Files.exists(Paths.get(opPath))) {
                    FileUtils.deleteDirectory(new File(opPath));
                }
            }
        } catch (Exception e) {
            // A failure is only logged; because the catch wraps the whole loop, sources after the
            // failing one are not cleaned up.
            AuditLoggerUtil.log(6, 2, UnifiedCommonUtils.class, e.getMessage(), traceId, deptCode,e);
        }
    }
}
