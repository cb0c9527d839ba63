/*
 * Gson target for an agreement response: a result flag, a type, title, message and two button
 * labels, and an error.
 */
package com.dranodex.hktaxidriver;

public class AgreementJSON {
	public boolean result;
	public AgreementJSONData data;
	public Error error;
	
	
	class AgreementJSONData {
		public int type = 0;
		public String title;
		public String message;
		public String positiveButton;
		public String negativeButton;
	}
}
