package com.evralix.gdusocketmodel;

/**
 * How a file upload to the aircraft ended.
 */
public enum Update_Status {
    FileNotFind,
    CreateJsonErr,
    Err,
    UploadOver
}
