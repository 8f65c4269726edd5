package com.dorvavo.magclonerreader.datamodel.v5;

/**
 * The server's reply to a login.
 */
public class GetLogin {

	public Login value;

	public static class Login {
		public String Email;
		public String UserId;
		public String UserGuid;
		public boolean FreeIssueReceived;
	}
}
