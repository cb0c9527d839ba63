/*
 * Plain pair of a domain string and a path string, both null until set.
 */
package com.dranodex.hktaxidriver;

public class DomainMapping {
	
	public String domain;
	public String path;

}
