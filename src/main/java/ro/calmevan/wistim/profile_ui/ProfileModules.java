/*
 * Profile setup steps, each bound to a fixed index from 0 to 6 in declaration order.
 */
package ro.calmevan.wistim.profile_ui;

public enum ProfileModules {	
	CONNEXION(0),
	PERSONAL_DATA(1),
	LIFESTYLE(2),
	PARTNER_PERSONAL_DATA(3),
	PARTNER_LIFESTYLE(4),
	COUPLE(5),
	TERMS_OF_USE(6);
	
	int index;
	
	ProfileModules(int inIndex) {
		index = inIndex;
	}
	
	public int getIndex() {
		return index;
	}
}
