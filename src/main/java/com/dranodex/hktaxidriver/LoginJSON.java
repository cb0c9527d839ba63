/*
 * Gson fills these fields from the login reply; attemptLogin reads them.
 */
package com.dranodex.hktaxidriver;

public class LoginJSON {
		boolean result;
		Error error;
		LoginJSONDATA data;
		class LoginJSONDATA {
			Long id;
			String token;
			String username;
		}
	}
