/*
 * Central string constants for upload and download requests: form field names for server URLs,
 * file fields, versioning and check-in options, plus the keys and failure value used in server
 * status replies.
 */
package com.galsavex.privacy.controller;

/**
 * Various parameters used in upload and download operations
 */
public class RequestParams {
    public static final String PARAM_POLICY_SERVER_URL = "policy_server_url";
    public static final String PARAM_UPLOAD_HANDLER_URL = "upload_handler_url";
    public static final String PARAM_DOCUMENT_URL = "document_url";
    public static final String PARAM_PROJECT_OWNER = "project_owner";

    /**
     * PARAM_FILE_FIELD_NAME and DEFAULT_FILE_FIELD_NAME both hold "InputFile", so either can name
     * the uploaded file field.
     */
    public static final String PARAM_FILE_FIELD_NAME = "InputFile";
    public static final String PARAM_FILE_ZIP_TYPE = "zip_type";


    public static final String PARAM_BROWSER_COOKIE = "browser_cookie";
    public static final String DEFAULT_FILE_FIELD_NAME = "InputFile";
    public static final String PARAM_TRANSFER_SIZE_FIELD_NAME = "TransferSize";
    public static final String PARAM_SESSION_TOKEN = "token";

    public static final String PARAM_ZIP_FILE_NAME = "zip_file_name";
    public static final String PARAM_VERSIONING = "versioning";
    public static final String PARAM_VERSION_COMMENTS = "versioncomments";
    public static final String PARAM_ENABLE_OVERWRITE = "enable_overwrite";
    public static final String PARAM_RETAIN_CHECKOUT = "retain_checkout";

    public static final String PARAM_VERSION_TYPE = "VersionType";


    /**
     * These mirror the status and message keys that ServerStatus reads from its JSON, with
     * "failed" as the failure value.
     */
    public static final String SERVER_FAIL_STATUS = "failed";
    public static final String SERVER_PARAM_STATUS = "status";
    public static final String SERVER_PARAM_MESSAGE = "message" ;

    public static final String PARAM_ENABLE_CHECKIN = "enable_checkin";

}
