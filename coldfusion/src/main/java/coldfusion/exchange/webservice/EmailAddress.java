/*
 * Holds a mailbox's display name, address, routing type, mailbox type and id as plain get and set
 * properties with no checks on any value. The two-argument constructor fills only name and
 * address, leaving the other three null.
 */
package coldfusion.exchange.webservice;

/**
 * A mailbox address as a room or room-list query reports it.
 */
public class EmailAddress {

	private String name;
	private String address;
	private String routingType;
	private String mailboxType;
	private String id;

	/**
	 * Every field stays null until its setter is called.
	 */
	public EmailAddress() {
	}

	public EmailAddress(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getRoutingType() {
		return routingType;
	}

	public void setRoutingType(String routingType) {
		this.routingType = routingType;
	}

	public String getMailboxType() {
		return mailboxType;
	}

	public void setMailboxType(String mailboxType) {
		this.mailboxType = mailboxType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
