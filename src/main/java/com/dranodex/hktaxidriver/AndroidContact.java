/*
 * Holds one contact entry's name, data fields, MIME type and last-contact value.
 */
package com.dranodex.hktaxidriver;

public class AndroidContact {
    String displayName;
    String data1;
    String data2;
    String data3;
    String mimeType;
    String lastTimeContacted;
}
