/*
 * Holds a tab's display name and URL, both null until assigned.
 */
package com.dranodex.hktaxidriver;

public class ExtraTab {
	public String name;
	public String url;
}
