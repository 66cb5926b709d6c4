package com.evralix.gdusocketmodel;

/**
 * State of the link to the aircraft.
 */
public enum ConnStateEnum {
    Conn_None,
    Conn_Sucess
}
