/*
 * Mutable holder for one postal address as five independent strings. Each starts null, and each
 * setter stores its argument unchanged with no checks, so a partly filled address is allowed.
 */
package coldfusion.exchange;

/**
 * One postal address of a contact (business, home or other).
 */
public class ContactAddress {

	private String street;
	private String city;
	private String state;
	private String postalCode;
	private String country;

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
