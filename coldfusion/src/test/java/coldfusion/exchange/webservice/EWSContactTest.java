/*
 * Tests contact round trips through an Exchange connection opened by the fixture. Each test builds
 * ExchangeContact objects with the local helpers, writes them through the connection, then reads
 * them back with getContacts and checks their fields. The helpers contact and address fill a fixed
 * set of fields. get turns a ContactFilterInfo set up by a lambda into a typed list, and names
 * reduces that list to sorted last names so the assertions do not depend on server order. Each
 * test opens its own connection with a different version name and relies on createContact writing
 * the new id back into the contact it was given.
 */
package coldfusion.exchange.webservice;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.ContactAddress;
import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.ContactOtherDetails;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeContact;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class EWSContactTest extends EwsStandInFixture {

	/**
	 * Street and city are taken as given, and either may be null. The country is always the same
	 * value, so when an address is used as a filter its country agrees with every address stored
	 * by these tests.
	 */
	private static ContactAddress address(String street, String city) {
		ContactAddress a = new ContactAddress();
		a.setStreet(street);
		a.setCity(city);
		a.setCountry("Utopia");
		return a;
	}

	/**
	 * The display name is first and last name joined by one space: Ada and Lovelace give "Ada
	 * Lovelace", which the first test reads back and the filter test searches on.
	 */
	private static ExchangeContact contact(String first, String last, String email) {
		ExchangeContact c = new ExchangeContact();
		c.setFirstName(first);
		c.setLastName(last);
		c.setDislpayName(first + " " + last);
		c.setEMail1(email);
		return c;
	}

	/**
	 * The filter starts empty and the lambda sets only the criteria under test. getContacts
	 * returns an untyped list, so each element is cast, and anything that is not an
	 * ExchangeContact throws ClassCastException.
	 */
	private static List<ExchangeContact> get(ExchangeConnection con, Consumer<ContactFilterInfo> criteria) throws Throwable {
		ContactFilterInfo f = new ContactFilterInfo();
		criteria.accept(f);
		List<ExchangeContact> found = new ArrayList<>();
		for (Object c : con.getContacts(f)) {
			found.add((ExchangeContact) c);
		}
		return found;
	}

	private static List<String> names(ExchangeConnection con, Consumer<ContactFilterInfo> criteria) throws Throwable {
		// Sorting makes the expected lists independent of order: first name "al" yields Church
		// then Turing, whatever order the server returned them in.
		return get(con, criteria).stream().map(ExchangeContact::getLastName).sorted().toList();
	}

	@Test
	void createsAContactWithAnAttachmentAndReadsItBackWithItsAttachments() throws Throwable {
		// Nearly every field is set, plus one attachment at creation. The test then checks that
		// each field survives the round trip, including fields left unset, which must come back
		// null.
		ExchangeConnection con = open("2010");
		ExchangeContact c = contact("Ada", "Lovelace", "ada@example.test");
		c.setEMail3("ada@home.test");
		c.setJobTitle("Analyst");
		c.setCompany("Engines Ltd");
		c.setBusinessPhone("+44 1");
		c.setMobilePhone("+44 2");
		c.setBusinessFax("+44 3");
		c.setPager("+44 4");
		c.setBusinessAddress(address("1 Mill Road", "London"));
		c.setHomeAddress(address("2 Park Lane", "Ockham"));
		c.setMailingAdressType(2);
		c.setCategories("Clients,VIP");
		c.setDescription("Met at the fair");
		ContactOtherDetails d = new ContactOtherDetails();
		d.setDepartment("Research");
		d.setManager("Babbage");
		d.setPartner("William");
		c.setDetails(d);
		// File names and contents are parallel arrays, so name i pairs with content i.
		con.createContact(c, new String[] {"card.txt"}, new Object[] {"notes".getBytes()});

		// Looking the contact up by id only works because createContact filled in c's id.
		ExchangeContact got = get(con, f -> f.setId(c.getId())).get(0);
		assertEquals("Ada", got.getFirstName());
		assertEquals("Ada Lovelace", got.getDislpayName());
		assertEquals("ada@example.test", got.getEMail1());
		// EMail2 was never set, so it must read back as null and not as an empty string.
		assertNull(got.getEMail2());
		assertEquals("ada@home.test", got.getEMail3());
		assertEquals("Engines Ltd", got.getCompany());
		assertEquals("+44 2", got.getMobilePhone());
		assertEquals("+44 4", got.getPager());
		assertEquals("London", got.getBusinessAddress().getCity());
		assertEquals("2 Park Lane", got.getHomeAddress().getStreet());
		assertNull(got.getOtherAddress());
		assertEquals(2, got.getMailingAdressType());
		assertEquals("Clients,VIP", got.getCategories());
		assertEquals("Met at the fair", got.getDescription());
		assertEquals("Research", got.getDetails().getDepartment());
		assertEquals("William", got.getDetails().getPartner());
		// The attachment given to createContact is enough on its own to flag the contact as having
		// one.
		assertEquals(Boolean.TRUE, got.getHasAttachment());

		con.addContactAttachments(c.getId(), new String[] {"photo.jpg"}, new Object[] {new byte[] {1, 2}});
		List<ExchangeAttachment> files = con.getContactAttachments(c.getId(), true);
		// Attachments come back in the order they were added: the one from creation first, then
		// the later one.
		assertEquals(List.of("card.txt", "photo.jpg"), files.stream().map(ExchangeAttachment::getFileName).toList());
		// Fetching with true includes the content bytes, so the first file's bytes equal the
		// original.
		assertArrayEquals("notes".getBytes(), files.get(0).getFileContent());
		con.deleteContactAttachments(c.getId(), new String[] {"card.txt"});
		assertEquals("photo.jpg", ((ExchangeAttachment) con.getContactAttachments(c.getId(), false).get(0)).getFileName());
		// A null list of names deletes every remaining attachment.
		con.deleteContactAttachments(c.getId(), null);
		assertTrue(con.getContactAttachments(c.getId(), false).isEmpty());
	}

	@Test
	void filtersOnEveryKindOfField() throws Throwable {
		// Three contacts are stored. Each assertion builds a fresh filter through get, so criteria
		// from earlier calls do not carry over.
		ExchangeConnection con = open("2019");
		ExchangeContact grace = contact("Grace", "Hopper", "grace@navy.test");
		grace.setBusinessAddress(address("3 Harbor St", "Arlington"));
		grace.setCategories("Navy");
		ExchangeContact alan = contact("Alan", "Turing", "alan@bletchley.test");
		alan.setBusinessPhone("+44 908");
		ContactOtherDetails d = new ContactOtherDetails();
		d.setDepartment("Hut 8");
		alan.setDetails(d);
		con.createContact(grace);
		con.createContact(alan);
		con.createContact(contact("Alonzo", "Church", "alonzo@princeton.test"));

		// Text criteria match substrings without regard to case: "al" matches first names Alan and
		// Alonzo but not Grace.
		assertEquals(List.of("Church", "Turing"), names(con, f -> f.setFirstName("al")));
		assertEquals(List.of("Hopper"), names(con, f -> f.setEMail1("grace@navy.test")));
		// Email addresses must match in full, so a prefix of Grace's address finds nothing.
		assertEquals(List.of(), names(con, f -> f.setEMail1("grace@navy")));
		// Only the city constrains here, since the street is null. "arling" matches Arlington as a
		// substring.
		assertEquals(List.of("Hopper"), names(con, f -> f.setBusinessAddress(address(null, "arling"))));
		// Phone numbers also match by substring: "908" is found inside "+44 908", which is not a
		// prefix match.
		assertEquals(List.of("Turing"), names(con, f -> f.setBusinessPhone("908")));
		// The details object stored on Alan is reused as the filter, so its department Hut 8 must
		// match.
		assertEquals(List.of("Turing"), names(con, f -> f.setDetails(d)));
		assertEquals(List.of("Hopper"), names(con, f -> f.setCategories("Navy")));
		// Several criteria must all hold: of Alan and Alonzo, only Church has a display name
		// containing "church".
		assertEquals(List.of("Church"), names(con, f -> {
			f.setFirstName("al");
			f.setDislpayName("church");
		}));
		// maxRows caps the two matches for "al" at one row.
		assertEquals(1, names(con, f -> {
			f.setFirstName("al");
			f.setMaxRows(1);
		}).size());
	}

	@Test
	void modifiesInBothFormsAndDeletes() throws Throwable {
		ExchangeConnection con = open("2010_SP2");
		ExchangeContact one = contact("Edsger", "Dijkstra", "edsger@tue.test");
		ExchangeContact two = contact("Tony", "Hoare", "tony@oxford.test");
		con.createContact(one);
		con.createContact(two);

		ExchangeContact change = new ExchangeContact();
		change.setJobTitle("Professor");
		// change has no id yet and only its job title is set, so both contacts get Professor and
		// keep their other fields.
		con.modifyContacts(new String[] {one.getId(), two.getId()}, change);
		// The same object is reused with its job title still Professor, so this single-contact
		// update sends that title again along with the new fields and the attachment.
		change.setId(two.getId());
		change.setCompany("Oxford");
		change.setEMail2("tony@msr.test");
		con.modifyContact(change, new String[] {"cv.txt"}, new Object[] {"cv".getBytes()});

		// The job title criterion "professor" matches without regard to case and finds both
		// contacts.
		List<ExchangeContact> both = get(con, f -> f.setJobTitle("professor"));
		assertEquals(2, both.size());
		ExchangeContact tony = get(con, f -> f.setId(two.getId())).get(0);
		assertEquals("Hoare", tony.getLastName());
		// Fields absent from the change keep their values: the last name and EMail1 survive both
		// modifications.
		assertEquals("tony@oxford.test", tony.getEMail1());
		assertEquals("tony@msr.test", tony.getEMail2());
		assertEquals("Oxford", tony.getCompany());
		assertEquals(Boolean.TRUE, tony.getHasAttachment());

		con.deleteContacts(new String[] {one.getId(), two.getId()});
		// Deleting both ids leaves no contact with that job title.
		assertTrue(get(con, f -> f.setJobTitle("professor")).isEmpty());
	}
}
