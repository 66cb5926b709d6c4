/*
 * Error codes for file transfer; each constant carries a fixed integer from 1 to 6, returned by
 * getValue.
 */
package com.evralix.sdk.filetransfer;

public enum ErrorStatus {
    FileNotFind     (1),
    InitConnError   (2),
    JsonCreatError  (3),
    UploadFileError (4),
    SendCompleteERROR(5),
    DisCONNERROR    (6);
 int value;
    ErrorStatus( int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
