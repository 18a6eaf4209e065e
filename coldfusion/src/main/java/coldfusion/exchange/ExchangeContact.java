/*
 * Mutable holder for one contact record: name, company, e-mail, phone and address fields with
 * plain getter and setter pairs and no logic between them. Addresses are nested ContactAddress
 * objects and the rarer fields sit in a ContactOtherDetails object, both stored by reference, so
 * edits made to them after setting show through this contact. Every field starts null.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * One contact. Unset fields stay null, and the managers send only the fields that are set, so a
 * modify leaves the others unchanged.
 */
public class ExchangeContact {

	/**
	 * The item id, kept as an opaque string.
	 */
	private String id;
	private String firstName;
	private String middleName;
	private String lastName;
	/**
	 * The field and its accessors use the spelling dislpayName, and code that matches by name must
	 * use it too.
	 */
	private String dislpayName;
	private String jobTitle;
	private String company;
	/**
	 * A single location string, separate from the three structured addresses.
	 */
	private String location;
	private String businessHomePage;
	/**
	 * getEMail1 and the other two e-mail pairs give the JavaBeans property names EMail1, EMail2
	 * and EMail3, since names that start with two capitals are not decapitalized.
	 */
	private String eMail1;
	private String eMail2;
	private String eMail3;
	private String businessPhone;
	private String homePhone;
	private String mobilePhone;
	private String otherPhone;
	private String businessFax;
	private String pager;
	/**
	 * Three separate slots; the same ContactAddress object may be put in more than one, and then
	 * an edit to it shows in each.
	 */
	private ContactAddress businessAddress;
	private ContactAddress homeAddress;
	private ContactAddress otherAddress;
	// which of the three addresses is the mailing address; null when unset
	private Integer mailingAdressType;
	private String categories;
	/**
	 * Description and message are separate text fields, and setting one does not touch the other.
	 */
	private String description;
	private String message;
	private ContactOtherDetails details;
	private Boolean hasAttachment;
	private Date lastModified;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getDislpayName() {
		return dislpayName;
	}

	public void setDislpayName(String dislpayName) {
		this.dislpayName = dislpayName;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getBusinessHomePage() {
		return businessHomePage;
	}

	public void setBusinessHomePage(String businessHomePage) {
		this.businessHomePage = businessHomePage;
	}

	public String getEMail1() {
		return eMail1;
	}

	public void setEMail1(String eMail1) {
		this.eMail1 = eMail1;
	}

	public String getEMail2() {
		return eMail2;
	}

	public void setEMail2(String eMail2) {
		this.eMail2 = eMail2;
	}

	public String getEMail3() {
		return eMail3;
	}

	public void setEMail3(String eMail3) {
		this.eMail3 = eMail3;
	}

	public String getBusinessPhone() {
		return businessPhone;
	}

	public void setBusinessPhone(String businessPhone) {
		this.businessPhone = businessPhone;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getOtherPhone() {
		return otherPhone;
	}

	public void setOtherPhone(String otherPhone) {
		this.otherPhone = otherPhone;
	}

	public String getBusinessFax() {
		return businessFax;
	}

	public void setBusinessFax(String businessFax) {
		this.businessFax = businessFax;
	}

	public String getPager() {
		return pager;
	}

	public void setPager(String pager) {
		this.pager = pager;
	}

	public ContactAddress getBusinessAddress() {
		return businessAddress;
	}

	/**
	 * Stores the reference, so a later edit to that ContactAddress changes this contact.
	 */
	public void setBusinessAddress(ContactAddress businessAddress) {
		this.businessAddress = businessAddress;
	}

	public ContactAddress getHomeAddress() {
		return homeAddress;
	}

	public void setHomeAddress(ContactAddress homeAddress) {
		this.homeAddress = homeAddress;
	}

	public ContactAddress getOtherAddress() {
		return otherAddress;
	}

	public void setOtherAddress(ContactAddress otherAddress) {
		this.otherAddress = otherAddress;
	}

	public Integer getMailingAdressType() {
		return mailingAdressType;
	}

	/**
	 * Takes a primitive int that is boxed into the Integer field, so this setter can never put
	 * null back. Before the first call getMailingAdressType returns null, and unboxing that into
	 * an int, as in int t = c.getMailingAdressType(), throws NullPointerException.
	 */
	public void setMailingAdressType(int mailingAdressType) {
		this.mailingAdressType = mailingAdressType;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ContactOtherDetails getDetails() {
		return details;
	}

	/**
	 * Stores the caller's ContactOtherDetails itself; null detaches any details.
	 */
	public void setDetails(ContactOtherDetails details) {
		this.details = details;
	}

	public Boolean getHasAttachment() {
		return hasAttachment;
	}

	/**
	 * A Boolean that stays null until set, distinct from false.
	 */
	public void setHasAttachment(Boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}

	public Date getLastModified() {
		return lastModified;
	}

	/**
	 * Stored by reference, not copied.
	 */
	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
}
