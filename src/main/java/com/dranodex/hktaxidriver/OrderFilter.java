/*
 * Plain holder pairing a text string with a param string.
 */
package com.dranodex.hktaxidriver;

public class OrderFilter
{
    String text;
    String param;
}
