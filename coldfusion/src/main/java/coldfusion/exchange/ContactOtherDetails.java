/*
 * Mutable holder for seven optional contact attributes, each a string that starts null and is
 * stored unchanged by its setter. The type holds no link to its owner, so one instance can be
 * attached to a contact or to a filter, and any later edit shows through every holder of that
 * reference.
 */
package coldfusion.exchange;

/**
 * The less common contact fields, kept apart from ExchangeContact. Used both on a contact and as
 * part of a contact filter.
 */
public class ContactOtherDetails {

	/**
	 * No field depends on another, so any subset may be set.
	 */
	private String manager;
	private String assistant;
	private String department;
	private String profession;
	private String nickname;
	private String office;
	private String partner;

	public String getManager() {
		return manager;
	}

	public void setManager(String manager) {
		this.manager = manager;
	}

	public String getAssistant() {
		return assistant;
	}

	public void setAssistant(String assistant) {
		this.assistant = assistant;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getProfession() {
		return profession;
	}

	public void setProfession(String profession) {
		this.profession = profession;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getOffice() {
		return office;
	}

	public void setOffice(String office) {
		this.office = office;
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}
}
