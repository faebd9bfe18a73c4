/*
 * Immutable pair of login and operator strings; the no-argument constructor sets both to empty
 * strings.
 */
package tv.sybedor.mediaapp_launcher.about.domain.model;

public class User {
	private final String login;
	
	private final String operator;

	public User() {
		this("", "");
	}

	public User(String login, String operator) {
		this.login = login;
		this.operator = operator;
	}
	
	public String getLogin() {
		return login;
	}
	
	public String getOperator() {
		return operator;
	}
}
