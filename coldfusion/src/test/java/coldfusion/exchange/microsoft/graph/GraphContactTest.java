/*
 * Runs the contact jobs of an "online" Graph connection against the class-wide test server:
 * creating contacts, one with a picture, filtering them by several fields, reading and deleting
 * the picture, changing two contacts at once, and deleting one. Both test contacts come from one
 * helper, so the values each filter matches can be traced back to it.
 */
package coldfusion.exchange.microsoft.graph;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.ContactAddress;
import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.ContactOtherDetails;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeContact;

import org.junit.jupiter.api.Test;

import java.util.List;

class GraphContactTest extends GraphClassTestBase {

	/**
	 * The mobile number is the fax with 555 turned into 556, so "555-0101" gives "556-0101", and
	 * the e-mail is the lower-cased first name at fabrikam.test.
	 */
	static ExchangeContact contact(String first, String last, String fax, String city) {
		ExchangeContact c = new ExchangeContact();
		c.setFirstName(first);
		c.setLastName(last);
		c.setDislpayName(first + " " + last);
		c.setEMail1(first.toLowerCase() + "@fabrikam.test");
		c.setBusinessFax(fax);
		c.setMobilePhone(fax.replace("555", "556"));
		c.setMailingAdressType(2);
		ContactAddress a = new ContactAddress();
		a.setCity(city);
		c.setBusinessAddress(a);
		ContactOtherDetails d = new ContactOtherDetails();
		d.setDepartment("Sales");
		c.setDetails(d);
		c.setCategories("Customers");
		return c;
	}

	static List<String> names(ContactFilterInfo f) throws Throwable {
		return con.getContacts(f).stream().map(ExchangeContact::getDislpayName).sorted().toList();
	}

	@Test
	void contactJobs() throws Throwable {
		// Compared byte for byte with the stored picture below.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2};
		ExchangeContact dana = contact("Dana", "Reyes", "555-0101", "Lyon");
		con.createContact(dana, new String[] {"dana.png"}, new Object[] {png});
		ExchangeContact eli = contact("Eli", "Stone", "555-0202", "Oslo");
		con.createContact(eli);
		assertNotNull(dana.getId());

		ContactFilterInfo f = new ContactFilterInfo();
		// Part of the fax number is enough to match "555-0101".
		f.setBusinessFax("0101");
		assertEquals(List.of("Dana Reyes"), names(f));
		f = new ContactFilterInfo();
		f.setEMail1("eli@fabrikam.test");
		assertEquals(List.of("Eli Stone"), names(f));
		f = new ContactFilterInfo();
		ContactAddress city = new ContactAddress();
		// "Lyo" matches the city Lyon as a part of its text; all three criteria hold for Dana.
		city.setCity("Lyo");
		f.setBusinessAddress(city);
		f.setCategories("Customers");
		f.setFromLastModifiedDate(at("2020-01-01T00:00:00Z"));
		ExchangeContact got = con.getContacts(f).get(0);
		assertEquals(dana.getId(), got.getId());
		assertEquals("555-0101", got.getBusinessFax());
		assertEquals("556-0101", got.getMobilePhone());
		assertEquals(2, got.getMailingAdressType());
		assertEquals("dana@fabrikam.test", got.getEMail1());
		assertEquals("Lyon", got.getBusinessAddress().getCity());
		assertEquals("Sales", got.getDetails().getDepartment());
		// An empty filter returns both contacts.
		assertEquals(2, names(new ContactFilterInfo()).size());

		ExchangeAttachment photo = con.getContactAttachments(dana.getId(), true).get(0);
		// The file is reported under a fixed picture name and type, not the "dana.png" it was
		// given.
		assertEquals("contact_profile_picture.png", photo.getFileName());
		assertEquals("image/png", photo.getMimeType());
		assertArrayEquals(png, photo.getFileContent());
		// A name the contact does not have deletes nothing, so the picture is still there.
		con.deleteContactAttachments(dana.getId(), new String[] {"dana.txt"});
		assertEquals(1, con.getContactAttachments(dana.getId(), false).size());
		// Null names remove the picture, after which reading attachments with content fails with
		// GraphException.
		con.deleteContactAttachments(dana.getId(), null);
		assertThrows(GraphException.class, () -> con.getContactAttachments(dana.getId(), true));

		ExchangeContact change = new ExchangeContact();
		change.setJobTitle("Buyer");
		// Only the job title is set on the change, and other fields such as Dana's city are kept.
		con.modifyContacts(new String[] {dana.getId(), eli.getId()}, change);
		f = new ContactFilterInfo();
		f.setId(eli.getId());
		assertEquals("Buyer", con.getContacts(f).get(0).getJobTitle());
		f.setId(dana.getId());
		assertEquals("Buyer", con.getContacts(f).get(0).getJobTitle());
		assertEquals("Lyon", con.getContacts(f).get(0).getBusinessAddress().getCity());

		con.deleteContacts(new String[] {dana.getId()});
		assertEquals(List.of("Eli Stone"), names(new ContactFilterInfo()));
	}
}
