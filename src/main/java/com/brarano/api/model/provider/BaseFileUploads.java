/*
 * Declares the file_uploads table columns through ProviGen annotations. They record where a
 * temporary file sits locally, its remote path, content type and metadata text, and an integer
 * completion flag.
 */
package com.brarano.api.model.provider;

import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;

/**
 * Base definitions for the table that holds file uploads that need to be
 * uploaded.
 */
public interface BaseFileUploads extends ProviGenBaseContract {

    public static final String TABLE_NAME = "file_uploads";

    @Column(Column.Type.TEXT)
    public static final String TEMP_FILE_FOLDER = "tempFileFolder";

    @Column(Column.Type.TEXT)
    public static final String TEMP_FILE_NAME = "tempFileName";

    @Column(Column.Type.TEXT)
    public static final String TEMP_FILE_PATH = "tempFilePath";

    @Column(Column.Type.TEXT)
    public static final String REMOTE_FILE_PATH = "remoteFilePath";

    @Column(Column.Type.TEXT)
    public static final String CONTENT_TYPE = "contentType";

    @Column(Column.Type.TEXT)
    public static final String METADATA = "metadata";

    /**
     * Stored as an integer because SQLite has no boolean column type.
     */
    @Column(Column.Type.INTEGER)
    public static final String UPLOAD_COMPLETE = "uploadComplete";
}
