/*
 * Maps contacts between the ExchangeContact model and the Microsoft Graph Contact model, and runs
 * create, read, update and delete calls on the signed-in user's contacts, plus getting and
 * deleting each contact's profile photo. Public operations convert through the two createContact
 * overloads and then call graphServiceClient.me().contacts(). Business fax, pager, other telephone
 * and mailing address type live in four named single-value extended properties, and reads expand
 * only those four. Searches turn every field set on a ContactFilterInfo into an OData $filter
 * string joined by AND. One instance is cached for the current Graph client through getInstance.
 */
package coldfusion.exchange.microsoft.graph;

import coldfusion.exchange.ContactAddress;
import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.ContactOtherDetails;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeContact;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import com.microsoft.graph.core.content.BatchRequestContentCollection;
import com.microsoft.graph.models.Contact;
import com.microsoft.graph.models.ContactCollectionResponse;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.Entity;
import com.microsoft.graph.models.ProfilePhoto;
import com.microsoft.graph.models.SingleValueLegacyExtendedProperty;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The constructor is private, so callers get an instance only through getInstance. The Graph
 * client is read through the graphServiceClient field inherited from AbstractServiceManager.
 */
public class ContactManager extends AbstractServiceManager {

	/**
	 * Marked volatile so that a thread reading a non-null instance outside the lock sees it fully
	 * built, which is what makes the double-checked locking in getInstance sound. Only the most
	 * recently built instance is cached.
	 */
	private static volatile ContactManager instance = null;
	
	/**
	 * These four ids are compile-time constants, being final and set from literals, and that is
	 * what lets createContact(Contact) use them as switch case labels. Making them non-final or
	 * computed would break that switch.
	 */
	private final String MAILING_ADDRESS_TYPE_EXTENDED_PROPERTY_ID = "String {8731c65e-199f-4e24-8789-fd757486ca3e} Name MailingAddressType";
	private final String BUSINESS_FAX_EXTENDED_PROPERTY_ID = "String {b4c70a6f-26b7-4a25-9be3-a89f66e352be} Name BusinessFax";
	private final String PAGER_EXTENDED_PROPERTY_ID = "String {30d61118-fd96-44c1-aba4-37d019c59c87} Name Pager";
	private final String OTHER_TELEPHONE_EXTENDED_PROPERTY_ID = "String {d0c64f3b-5215-4327-9e18-ac13dcfb3b49} Name OtherTelephone";
	
	/**
	 * Appended directly after singleValueExtendedProperties in an $expand value, so Graph returns
	 * only these four properties. A new extended property must be added both here and to the
	 * switch in createContact(Contact), or it is never read back.
	 */
	private final String QUERY_EXPANDER = "($filter=id eq '" + MAILING_ADDRESS_TYPE_EXTENDED_PROPERTY_ID
			+ "' " + "or id eq '" + BUSINESS_FAX_EXTENDED_PROPERTY_ID
			+ "' " + "or id eq '" + PAGER_EXTENDED_PROPERTY_ID
			+ "' " + "or id eq '" + OTHER_TELEPHONE_EXTENDED_PROPERTY_ID
			+ "')";
	
	/**
	 * Reuses the cached instance only when it was built for the same client object, compared by
	 * reference rather than equals. Otherwise a new instance replaces the cache. If two clients
	 * are used in turn, every call builds a fresh instance.
	 */
	public static ContactManager getInstance(GraphServiceClient graphServiceClient) {
		
		ContactManager current = instance;
		if(current == null || current.graphServiceClient != graphServiceClient) {
			synchronized (ContactManager.class) {
				current = instance;
				// The second check inside the lock stops two threads that both missed the first
				// check from each building an instance.
				if(current == null || current.graphServiceClient != graphServiceClient) {
					instance = current = new ContactManager(graphServiceClient);
				}
			}
		}
		// Another client gets an instance of its own, so an instance handed out never changes
		// its client.
		return current;
	}

	private ContactManager(GraphServiceClient graphServiceClient) {
		super(graphServiceClient);
	}
	
	/**
	 * Converts the contact and posts it, then uploads a photo when both photo arrays are given. If
	 * the post throws, the caller's contact keeps its old id.
	 */
	public void create(ExchangeContact contact,String[] fileNames,Object[] fileBytes) throws IOException {
		
		Contact contactObj = createContact(contact);
		Contact contactPosted = graphServiceClient.me().contacts().post(contactObj);
		// The server id is copied onto the caller's contact before the photo step, so a contact
		// whose photo is refused is still known by its id.
		contact.setId(contactPosted.getId());
		if(fileNames != null && fileBytes != null) {
		
			// getPhotoData runs while the resource is being built, and Java routes exceptions from
			// resource initialisation to this statement's catch clause. With both arrays empty,
			// the ArrayIndexOutOfBoundsException is logged and the contact stays created without a
			// photo. A count mismatch or several files throw GraphException, which is not caught
			// here, and the contact already exists on the server by then.
			try(ByteArrayInputStream is =
					new ByteArrayInputStream(getPhotoData(fileNames,fileBytes))) {
				
				graphServiceClient.me()
				.contacts()
				.byContactId(contactPosted.getId())
				.photo()
				.content()
				.put(is);
			} catch (ArrayIndexOutOfBoundsException e) {
				CFLogs.APPLICATION_LOG.error(RB.getString(this,"ContactManager.noPhotoProvided"),e);
			}
			
		}
		
	}

	/**
	 * Works in two modes. When the filter's id holds a value, exactly those contacts are fetched
	 * and every other filter field is ignored. Otherwise a $filter search runs. Each Graph Contact
	 * is mapped back through createContact(Contact), so the result follows the server's order or
	 * the order of the ids.
	 */
	public ArrayList<ExchangeContact> get(ContactFilterInfo contactFilter) throws ReflectiveOperationException {
		
		ArrayList<ExchangeContact> contacts = new ArrayList<>();
		
		String uid = contactFilter.getId();
		if(!isNullOrEmpty(uid)) {
		
			// The id can list several ids separated by commas, and one GET goes out per id, so n
			// ids cost n round trips. If any request throws, the exception leaves this method and
			// the contacts gathered so far are not returned.
			List<String> uids = splitCommaSeperatedString(uid);
			uids.forEach(id -> {

				Contact contact = graphServiceClient.me()
						.contacts()
						.byContactId(id)
						.get(requestConfiguration -> {

							// This expansion is what brings back the four extended properties.
							// Without it, fax, pager, other phone and mailing type would stay
							// unset on the result.
							requestConfiguration.queryParameters.expand = new String[] {"singleValueExtendedProperties" + QUERY_EXPANDER};
						});

				contacts.add(createContact(contact));
			});
			
		} else {
			
			String filter = getFilter(contactFilter);
			
			// Any value other than -1 is sent as $top, and only the first response page is read.
			int maxRows = contactFilter.getMaxRows();
			List<Contact> contactList = new ArrayList<Contact>();
			
			//maxRows of -1 means all records, so every page is fetched
			if(maxRows == -1) {
				
				ContactCollectionResponse contactCollectionResponse = graphServiceClient.me()
						.contacts()
						.get(requestConfiguration -> {
						
							requestConfiguration.queryParameters.filter = filter;
							requestConfiguration.queryParameters.expand = new String[] {"singleValueExtendedProperties" + QUERY_EXPANDER};
						});

				// iterateCollection is handed the first page already fetched, plus contactList to
				// fill. The configurator adds $filter and $expand again to each follow-up request.
				// %24 is the URL-encoded $, so these names match the parameters the first request
				// sent.
				iterateCollection(
						
						contactList,graphServiceClient,
						requestInformation -> {
							requestInformation.addQueryParameter("%24filter", filter);
							requestInformation.addQueryParameter("%24expand",new String[] {"singleValueExtendedProperties" + QUERY_EXPANDER});
							return requestInformation;
						},
						contactCollectionResponse,
						ContactCollectionResponse::createFromDiscriminatorValue);
			} else {
				
				ContactCollectionResponse contactCollectionResponse = graphServiceClient.me()
				.contacts()
				.get(requestConfiguration -> {

					requestConfiguration.queryParameters.filter = filter;
					requestConfiguration.queryParameters.expand = new String[] {"singleValueExtendedProperties" + QUERY_EXPANDER};
					requestConfiguration.queryParameters.top = maxRows;
				});
				
				// Only this page's value list is kept; no next-page link is followed in this
				// branch.
				contactList.addAll(contactCollectionResponse.getValue());
			}

			for (Contact contact : contactList) {

				contacts.add(createContact(contact));
			}
			
		}
		
		return contacts;
	}

	/**
	 * Patches the contact named by uid, not by the contact's own id, so the two need not agree.
	 * The photo step follows the same rules as in create: empty arrays are logged and ignored,
	 * while bad counts throw after the patch has already been applied.
	 */
	public void modify(String uid,ExchangeContact contact,String[] fileNames,Object[] fileBytes) throws IOException{
		
		Contact contactObj = createContact(contact);

		// The body is built by the same createContact(ExchangeContact) used for create, so post
		// and patch send the same field mapping.
		graphServiceClient.me().contacts().byContactId(uid).patch(contactObj);

		if(fileNames != null && fileBytes != null) {
			
			try(ByteArrayInputStream is =
					new ByteArrayInputStream(getPhotoData(fileNames,fileBytes))) {
				
				graphServiceClient.me()
				.contacts()
				.byContactId(uid)
				.photo()
				.content()
				.put(is);
				
			} catch (ArrayIndexOutOfBoundsException e) {
				
				CFLogs.APPLICATION_LOG.error(RB.getString(this,"ContactManager.noPhotoProvided"),e);
			}
			
		}
	}

	public void delete(String[] uids) throws IOException{

		// The deletes go out in batch requests, one step per id.
		BatchRequestContentCollection batchRequestContent = new BatchRequestContentCollection(graphServiceClient);
		
		for(String uid : uids) {
		
			batchRequestContent.addBatchRequestStep(graphServiceClient.me()
					.contacts()
					.byContactId(uid)
					.toDeleteRequestInformation());
		}
		
		// Runs once, after all steps are added, whatever the array length, including zero. The
		// returned response is not read here.
		graphServiceClient.getBatchRequestBuilder().post(batchRequestContent, null);
	}

	public ArrayList<ExchangeAttachment> getAttachments(String uid) throws IOException{
		
		ArrayList<ExchangeAttachment> attachments = new ArrayList<>();
		ExchangeAttachment attachment = new ExchangeAttachment();

		byte[] bytes;
		// The try block closes the content stream once its bytes are read, before the metadata
		// request is sent.
		try(InputStream content = graphServiceClient.me()
		.contacts()
		.byContactId(uid)
		.photo()
		.content()
		.get()) {
			bytes = content.readAllBytes();
		}

		ProfilePhoto graphProfilePhoto = graphServiceClient.me()
		.contacts()
		.byContactId(uid)
		.photo()
		.get();

		attachment.setCID(graphProfilePhoto.getId());
		setIfPresent(graphProfilePhoto.getAdditionalData(),
				map->{return map.get("@odata.mediaContentType");},
				(attachment::setMimeType));

		// The file extension comes from the MIME type, so image/png gives the extension png and
		// the file name contact_profile_picture.png.
		setIfPresent(attachment.getMimeType(),this::getFileType,
				fileType->{
					attachment.setFileExt(fileType);
					attachment.setFileName("contact_profile_picture."+fileType);
				});

		// The whole image is held in memory. The attachment's stream wraps that array, and the
		// file size is its length in bytes.
		if(bytes != null) {
			attachment.setFileContent(new ByteArrayInputStream(bytes));
			attachment.setFileSize(bytes.length);
		}
		
		attachments.add(attachment);
		
		return attachments;
	}
	
	/**
	 * Deletes only the photo content; the contact itself stays.
	 */
	public void deleteAttachments(String uid) {
		
		graphServiceClient.me()
		.contacts()
		.byContactId(uid)
		.photo()
		.content()
		.delete();
	}
	
	
	// UTIL METHODS ------------------------------------------------------
	
	private byte[] getPhotoData(String[] fileNames, Object[] attachedFileContents) {
		
		// Accepts exactly one photo: the name and content counts must match, more than one is
		// refused, and the single content must be a byte array. With both arrays empty the checks
		// pass, and the read at index 0 throws ArrayIndexOutOfBoundsException, which create and
		// modify catch.
		if(fileNames.length != attachedFileContents.length) {
			throw new GraphException(RB.getString(this,
					"GraphConnection.attachmentCountMismatch",
					new Object[] {fileNames.length,attachedFileContents.length}));
		}
		
		if(fileNames.length > 1) {
			throw new GraphException(RB.getString(this,
					"ContactManager.multipleProfilePhotos"));
		}
		
		// A null entry also fails this test, since instanceof is false for null.
		if(!(attachedFileContents[0] instanceof byte[])) {
			
			throw new GraphException(RB.getString(this,
					"GraphConnection.attachmentInvalidType",
					new Object[] {fileNames[0],attachedFileContents[0]}));
		}
		
		return (byte[])attachedFileContents[0];
		
	}

	/**
	 * Returns null for a null list or an index past the end. For example, two addresses and index
	 * 2 give null, so a missing slot maps to a null e-mail field.
	 */
	private String getEmailAtIndex(List<EmailAddress> emailAddresses, int index) {
		
		if(emailAddresses != null && emailAddresses.size() > index) {

			return emailAddresses.get(index).getAddress();
		}
		
		return null;
	}
	
	/**
	 * Only the first number is kept, so any further business or home phones are dropped on read.
	 */
	private String getFirstPhone(List<String> list) {
	
		if(list != null && list.size() > 0) {
		
			return list.get(0);
		}
		
		return null;
	}
	
	/**
	 * Reads a Graph contact into the product model field by field. The four extended properties
	 * appear only when the request expanded them with QUERY_EXPANDER.
	 */
	private ExchangeContact createContact(Contact microsoftGraphContact) {
		
		ExchangeContact exContact = new ExchangeContact();
		
		exContact.setLastName(microsoftGraphContact.getSurname());
		exContact.setDislpayName(microsoftGraphContact.getDisplayName());
		// This second call overwrites the one above, so the display name read back is the fileAs
		// value. createContact(ExchangeContact) writes the display name to both fields, so a
		// contact written there reads back the same.
		exContact.setDislpayName(microsoftGraphContact.getFileAs());
		exContact.setLocation(microsoftGraphContact.getOfficeLocation());
		exContact.setFirstName(microsoftGraphContact.getGivenName());
		exContact.setMiddleName(microsoftGraphContact.getMiddleName());
		exContact.setJobTitle(microsoftGraphContact.getJobTitle());
		exContact.setId(microsoftGraphContact.getId());
		exContact.setCompany(microsoftGraphContact.getCompanyName());
		exContact.setBusinessHomePage(microsoftGraphContact.getBusinessHomePage());

		// Date.from keeps the same instant, so the system zone only matters for how callers later
		// format the value.
		OffsetDateTime time = microsoftGraphContact.getLastModifiedDateTime();
		if(time != null) {
			exContact.setLastModified(Date.from(time.atZoneSameInstant(ZoneId.systemDefault()).toInstant()));
		}
		
		// Slots 0, 1 and 2 of the Graph address list become EMail1 to EMail3. A fourth or later
		// address is not read.
		setIfPresent(microsoftGraphContact.getEmailAddresses(),
				
				emails -> {
					return getEmailAtIndex(emails,0);
				}, 
				exContact::setEMail1);
		
		setIfPresent(microsoftGraphContact.getEmailAddresses(),
				
				emails -> {
					return getEmailAtIndex(emails,1);
				}, 
				exContact::setEMail2);
		
		setIfPresent(microsoftGraphContact.getEmailAddresses(),
				
				emails -> {
					return getEmailAtIndex(emails,2);
				}, 
				exContact::setEMail3);
		
		setIfPresent(microsoftGraphContact.getBusinessPhones(),
				this::getFirstPhone, 
				exContact::setBusinessPhone);
		
		setIfPresent(microsoftGraphContact.getHomePhones(),
				this::getFirstPhone,
				exContact::setHomePhone);

		// Graph holds the mobile number as a single string, so no list lookup is needed, unlike
		// business and home phones.
		setIfPresent(microsoftGraphContact.getMobilePhone(), exContact::setMobilePhone);
		

		// Categories are joined into one comma-separated string, skipping null entries, and the
		// trailing comma is cut below. For example, [Red, null, Blue] builds "Red,Blue," and
		// stores "Red,Blue".
		List<String> msCategories = microsoftGraphContact.getCategories();
		StringBuilder sb = new StringBuilder();
		if(msCategories != null) {
			for(String category : msCategories) {
				if(category == null) {
					continue;
				}
				sb.append(category).append(",");
			}
		}

		String categories = sb.toString();
		// With no categories, or only null ones, the builder stays empty and setCategories is
		// never called.
		if(categories.length() > 0) {
			exContact.setCategories(categories.substring(0, categories.length() - 1));
		}
		
		//could be null
		if(microsoftGraphContact.getBusinessAddress() != null) {
			exContact.setBusinessAddress(getPhysicalAddress(microsoftGraphContact.getBusinessAddress()));
		}
		
		if(microsoftGraphContact.getHomeAddress() != null) {
			exContact.setHomeAddress(getPhysicalAddress(microsoftGraphContact.getHomeAddress()));
		}
		
		if(microsoftGraphContact.getOtherAddress() != null) {
			exContact.setOtherAddress(getPhysicalAddress(microsoftGraphContact.getOtherAddress()));
		}

		// The consumer ignores the id it receives and only marks the contact as having an
		// attachment.
		setIfPresent(microsoftGraphContact.getPhoto(),
				Entity::getId,
				id -> exContact.setHasAttachment(true));
		
		// The same personal notes fill both description and message.
		exContact.setDescription(microsoftGraphContact.getPersonalNotes());
		exContact.setMessage(microsoftGraphContact.getPersonalNotes());
		
		//set extended props
		setIfPresent(microsoftGraphContact.getSingleValueExtendedProperties(),
				sProperties -> {
			for(SingleValueLegacyExtendedProperty sp : sProperties) {
				// Each returned property id is matched against the constants by exact string
				// equality.
				switch(sp.getId()) {
				
				case MAILING_ADDRESS_TYPE_EXTENDED_PROPERTY_ID : {
				
					// The mailing address type is stored as text. Integer.parseInt throws
					// NumberFormatException if the value is not a whole number, and that ends the
					// whole mapping.
					exContact.setMailingAdressType(Integer.parseInt(sp.getValue()));
					break;
				}
				
				case BUSINESS_FAX_EXTENDED_PROPERTY_ID : {
					
					exContact.setBusinessFax(sp.getValue());
					break;
				}
				
				case PAGER_EXTENDED_PROPERTY_ID : {
					
					exContact.setPager(sp.getValue());
					break;
				}
				
				case OTHER_TELEPHONE_EXTENDED_PROPERTY_ID : {
					
					exContact.setOtherPhone(sp.getValue());
					break;
				}
				
				default : {
					
					//properties without a matching contact field are ignored
				}
				}
			}
		});
		
		//set contact details
		ContactOtherDetails details = new ContactOtherDetails();
		
		details.setAssistant(microsoftGraphContact.getAssistantName());
		details.setManager(microsoftGraphContact.getManager());
		details.setDepartment(microsoftGraphContact.getDepartment());
		details.setProfession(microsoftGraphContact.getProfession());
		details.setNickname(microsoftGraphContact.getNickName());
		// officeLocation fills both the contact's location above and this office detail.
		details.setOffice(microsoftGraphContact.getOfficeLocation());
		details.setPartner(microsoftGraphContact.getSpouseName());
		
		exContact.setDetails(details);

		return exContact;
	}

	/**
	 * Builds the Graph contact sent by both post and patch. Unlike the reverse mapping, it is
	 * public.
	 */
	public Contact createContact(ExchangeContact exchangeContact) {
		
		Contact microsoftGraphContact = new Contact();
		
		setIfPresent(exchangeContact.getFirstName(), microsoftGraphContact::setGivenName);
		setIfPresent(exchangeContact.getMiddleName(), microsoftGraphContact::setMiddleName);
		setIfPresent(exchangeContact.getLastName(), microsoftGraphContact::setSurname);
		setIfPresent(exchangeContact.getDislpayName(), microsoftGraphContact::setDisplayName);
		setIfPresent(exchangeContact.getDislpayName(), microsoftGraphContact::setFileAs);
		setIfPresent(exchangeContact.getJobTitle(), microsoftGraphContact::setJobTitle);
		setIfPresent(exchangeContact.getCompany(), microsoftGraphContact::setCompanyName);
		setIfPresent(exchangeContact.getBusinessHomePage(), microsoftGraphContact::setBusinessHomePage);
		
		//set mails
		List<EmailAddress> emails = new ArrayList<>();

		// Each address carries the display name as its name. A null address is skipped without
		// keeping its slot. For example, EMail1 null and EMail2 set puts EMail2 at index 0, which
		// reads back as EMail1.
		addEmailAddress(emails,exchangeContact.getDislpayName(),exchangeContact.getEMail1());
		addEmailAddress(emails,exchangeContact.getDislpayName(),exchangeContact.getEMail2());
		addEmailAddress(emails,exchangeContact.getDislpayName(),exchangeContact.getEMail3());

		// The list is set only when it has entries; otherwise the property stays unset.
		if(emails.size() > 0) {

			microsoftGraphContact.setEmailAddresses(emails);
		}
		
		setIfPresent(exchangeContact.getBusinessAddress(),
				businessAddress -> {
					microsoftGraphContact.setBusinessAddress(getPhysicalAddress(businessAddress));
				});
		
		setIfPresent(exchangeContact.getHomeAddress(),
				
				homeAddress -> {
					microsoftGraphContact.setHomeAddress(getPhysicalAddress(homeAddress));
				});
		
		setIfPresent(exchangeContact.getOtherAddress(),
				
				otherAddress -> {
					microsoftGraphContact.setOtherAddress(getPhysicalAddress(otherAddress));
				});
					
		setIfPresent(exchangeContact.getMobilePhone(),microsoftGraphContact::setMobilePhone);
		
		setIfPresent(exchangeContact.getBusinessPhone(),
				businessPhone -> {
					// Graph keeps a list of business phones while the model keeps one, so a
					// one-item list is built from Set.of with a single element.
					microsoftGraphContact.setBusinessPhones(
							new ArrayList<>(Set.of(businessPhone)));
				});
		
		setIfPresent(exchangeContact.getHomePhone(),
				
				homePhone -> {
					microsoftGraphContact.setHomePhones(
							new ArrayList<>(Set.of(homePhone)));
				});

		setIfPresent(exchangeContact.getMessage(),microsoftGraphContact::setPersonalNotes);
		// Message and description both target personalNotes, and description is applied second, so
		// when both are passed on the description wins.
		setIfPresent(exchangeContact.getDescription(),microsoftGraphContact::setPersonalNotes);
		
		//set conatct details if received
		if(Objects.nonNull(exchangeContact.getDetails())) {
			
			ContactOtherDetails details = exchangeContact.getDetails();
			
			setIfPresent(details.getManager(),microsoftGraphContact::setManager);
			setIfPresent(details.getAssistant(),microsoftGraphContact::setAssistantName);
			setIfPresent(details.getDepartment(),microsoftGraphContact::setDepartment);
			setIfPresent(details.getNickname(),microsoftGraphContact::setNickName);
			setIfPresent(details.getOffice(),microsoftGraphContact::setOfficeLocation);
			setIfPresent(details.getPartner(),microsoftGraphContact::setSpouseName);
			setIfPresent(details.getProfession(),microsoftGraphContact::setProfession);
		}
		
		// The comma-separated category string becomes Graph's list form, the reverse of the join
		// in createContact(Contact).
		setIfPresent(exchangeContact.getCategories(),categories -> {
			microsoftGraphContact.setCategories(
					splitCommaSeperatedString(categories));
		});
		
		//set extended props
		List<SingleValueLegacyExtendedProperty> extendedProperties = new LinkedList<>();
		
		// Each of the four extended properties becomes one entry keyed by its constant id. The
		// mailing address type is sent as its toString text, which the reading side parses back
		// with Integer.parseInt.
		setIfPresent(exchangeContact.getMailingAdressType(),
				mailingAdressType -> {
					
					return createSingleValueExtendedProperty(MAILING_ADDRESS_TYPE_EXTENDED_PROPERTY_ID,
							mailingAdressType.toString());
				},
				extendedProperties::add);
		
		setIfPresent(exchangeContact.getBusinessFax(),
				businessFax -> {
					
					return createSingleValueExtendedProperty(BUSINESS_FAX_EXTENDED_PROPERTY_ID,
							businessFax);
				},
				extendedProperties::add);
		
		setIfPresent(exchangeContact.getPager(),
				pager -> {
					
					return createSingleValueExtendedProperty(PAGER_EXTENDED_PROPERTY_ID,
							pager);
				},
				extendedProperties::add);
		
		setIfPresent(exchangeContact.getOtherPhone(),
				otherPhone -> {
					
					return createSingleValueExtendedProperty(OTHER_TELEPHONE_EXTENDED_PROPERTY_ID,
							otherPhone);
				},
				extendedProperties::add);
		
		// The list is attached only when it has entries.
		if(extendedProperties.size() > 0) {
			
			microsoftGraphContact.setSingleValueExtendedProperties(extendedProperties);
		}
		
		return microsoftGraphContact;
	}

	/**
	 * Builds the OData $filter text in a fixed order. Each filter field that is set adds one
	 * clause followed by a spaced AND, and trimAnd runs at the end. Because every clause is joined
	 * by AND, a contact must match every field given. Text fields use contains on the Graph
	 * property name; for example, a first name adds a contains clause on givenName.
	 */
	private String getFilter(ContactFilterInfo filter) {
		
		StringBuilder query = new StringBuilder();
		
		setIfPresent(filter.getFirstName(),
				fName -> {
					
					return QueryType.CONTAINS.getQuery("givenName", fName, true);
				},
				fName -> {
					query.append(fName).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getMiddleName(),
				mName -> {
					
					return QueryType.CONTAINS.getQuery("middleName", mName, true);
				},
				mName -> {
					query.append(mName).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getLastName(),
				
				lName -> {
					
					return QueryType.CONTAINS.getQuery("surname", lName, true);
				},
				lName -> {
					query.append(lName).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getDislpayName(),
				
				dname -> {
					
					// Display name searches fileAs, the same property createContact(Contact) reads
					// the display name from.
					return QueryType.CONTAINS.getQuery("fileAs",dname, true);
				},
				dname -> {
					query.append(dname).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getJobTitle(),
				
				jobTitle -> {
					
					return QueryType.CONTAINS.getQuery("jobTitle", jobTitle, true);
				},
				jobTitle -> {
					query.append(jobTitle).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getCompany(),
				company -> {
					
					return QueryType.CONTAINS.getQuery("companyName", company, true);
				},
				company -> {
					query.append(company).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getBusinessHomePage(),
				hPage -> {
					
					return QueryType.CONTAINS.getQuery("businessHomePage", hPage, true);
				},
				hPage -> {
					query.append(hPage).append(QueryType.AND.getSpaced());
				});
		
		
		setIfPresent(filter.getDescription(),
				description -> {
					
					return QueryType.CONTAINS.getQuery("personalNotes",description, true);
				},
				description -> {
					query.append(description).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getBusinessFax(),
				
				businessFax -> {

					// Extended properties are matched with an any lambda over
					// singleValueExtendedProperties. The item's id must equal this property's
					// constant id and its value must contain the search text, so text stored in a
					// different extended property does not match.
					return QueryType.ANY.getQuery("singleValueExtendedProperties",
							QueryType.COLON.getQuery("i", 
									QueryType.AND.getQuery(
											
											//first operand
											QueryType.EQ.getQuery(new String[] {"i","id"},BUSINESS_FAX_EXTENDED_PROPERTY_ID , true),
											//second operand
											QueryType.CONTAINS.getQuery(new String[] {"i","value"}, businessFax, true)												
											)));
				},
				businessFax -> {
					query.append(businessFax).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getMailingAdressType(),
				
				type -> {
					return QueryType.ANY.getQuery("singleValueExtendedProperties",
							
							QueryType.COLON.getQuery("i", 
									QueryType.AND.getQuery(
											
											//first operand
											QueryType.EQ.getQuery(new String[] {"i","id"},MAILING_ADDRESS_TYPE_EXTENDED_PROPERTY_ID, true),
											//second operand
											QueryType.CONTAINS.getQuery(
												new String[] {"i","value"},type.toString(), true)
									)));
				},
				type -> {
					query.append(type).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getEMail1(),
				
				em1 -> {

					// E-mail filters test for an exact address across all of the contact's
					// addresses, so EMail2 can match an address stored in any slot, not only the
					// second.
					return QueryType.ANY.getQuery("emailAddresses",
							QueryType.COLON.getQuery("i", 
									QueryType.EQ.getQuery(
											new String[] {"i","address"}, em1, true)
									));
				},
				em1 -> {
					query.append(em1).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getEMail2(),
				
				em2 -> {
					return QueryType.ANY.getQuery("emailAddresses",
							QueryType.COLON.getQuery("i", 
									QueryType.EQ.getQuery(
											new String[] {"i","address"}, em2, true)
									));
				},
				em2 -> {
					query.append(em2).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getEMail3(),
				
				em3 -> {
					return QueryType.ANY.getQuery("emailAddresses",
							QueryType.COLON.getQuery("i", 
									QueryType.EQ.getQuery(
											new String[] {"i","address"},em3, true)
									));
				},
				em3 -> {
					query.append(em3).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getBusinessAddress(),
				
				bAddress -> {
					
					// getPhysicalAddressFilter gives null when the address has no part set.
					return getPhysicalAddressFilter(bAddress,"businessAddress");
				},
				bAddress -> {
					query.append(bAddress).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getHomeAddress(),
				
				hAddress -> {

					return getPhysicalAddressFilter(hAddress,"homeAddress");
				},
				hAddress -> {
					query.append(hAddress).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getOtherAddress(),
				
				oAddress -> {
					return getPhysicalAddressFilter(oAddress,"otherAddress");
				},
				oAddress -> {
					query.append(oAddress).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getHomePhone(),
				
				homePhone -> {
					// Home and business phones are lists, so the clause uses any over the list
					// with contains on each item. Mobile phone, further down, is a single string
					// and uses contains directly.
					return QueryType.ANY.getQuery("homePhones", QueryType.COLON.getQuery("i",
							QueryType.CONTAINS.getQuery("i", homePhone, true)));
				},
				hPhone -> {
					query.append(hPhone).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getBusinessPhone(),
				
				businessPhone -> {
					return QueryType.ANY.getQuery("businessPhones", QueryType.COLON.getQuery("i",
							QueryType.CONTAINS.getQuery("i", businessPhone, true)));
				},
				bPhone -> {
					query.append(bPhone).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getMobilePhone(),
				
				mPhone -> {
					
					return QueryType.CONTAINS.getQuery("mobilePhone", mPhone, true);
				},
				mPhone -> {
					query.append(mPhone).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getOtherPhone(),
				
				otherPhone -> {
					return QueryType.ANY.getQuery("singleValueExtendedProperties",
					QueryType.COLON.getQuery("i", 
							QueryType.AND.getQuery(
									QueryType.EQ.getQuery(new String[] {"i","id"}, OTHER_TELEPHONE_EXTENDED_PROPERTY_ID, true), 
									QueryType.CONTAINS.getQuery(new String[] {"i","value"}, otherPhone, true)
							)));
				},
				otherPhone -> {
					query.append(otherPhone).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getPager(),
				
				pager -> {
					return QueryType.ANY.getQuery("singleValueExtendedProperties",
					QueryType.COLON.getQuery("i", 
							QueryType.AND.getQuery(
									QueryType.EQ.getQuery(new String[] {"i","id"}, PAGER_EXTENDED_PROPERTY_ID, true), 
									QueryType.CONTAINS.getQuery(new String[] {"i","value"}, pager, true)
							)));
				},
				pager -> {
					query.append(pager).append(QueryType.AND.getSpaced());
				});
		
		
		//more filters from the ContactOtherDetails object
		ContactOtherDetails details = filter.getDetails();
		
		if(details != null) {
			
			setIfPresent(details.getAssistant(),
					assistant -> {
						return QueryType.CONTAINS.getQuery("assistantName", assistant, true);
					},
					assistant -> {
						query.append(assistant).append(QueryType.AND.getSpaced());
					});
			
			setIfPresent(details.getManager(),
					
					manager -> {
						return QueryType.CONTAINS.getQuery("manager", manager, true);
					},
					manager -> {
						query.append(manager).append(QueryType.AND.getSpaced());
					});
			
			setIfPresent(details.getDepartment(),
					
					dept -> {

						return QueryType.CONTAINS.getQuery("department", dept, true);
					},
					dept -> {
						query.append(dept).append(QueryType.AND.getSpaced());
					});
			
			setIfPresent(details.getOffice(),
					
					office -> {
						return QueryType.CONTAINS.getQuery("officeLocation", office, true);
					},
					office -> {
						query.append(office).append(QueryType.AND.getSpaced());
					});
			
			setIfPresent(details.getPartner(),
					
					partner -> {
						return QueryType.CONTAINS.getQuery("spouseName", partner, true);
					},
					partner -> {
						query.append(partner).append(QueryType.AND.getSpaced());
					});
			
			setIfPresent(details.getProfession(),
					
					profession -> {
						return QueryType.CONTAINS.getQuery("profession", profession, true);
					},
					profession -> {
						query.append(profession).append(QueryType.AND.getSpaced());
					});
			
			setIfPresent(details.getNickname(),
					
					nickName -> {
						return QueryType.CONTAINS.getQuery("nickName", nickName, true);
					},
					nickName -> {
						query.append(nickName).append(QueryType.AND.getSpaced());
					});
		}
		
		setIfPresent(filter.getFromLastModifiedDate(),
				
				fDate -> {
					
					// The from and to dates form an inclusive range on lastModifiedDateTime, using
					// ge and le. Both dates are formatted by getDateStringISOWithOffset.
					return QueryType.GE.getQuery("lastModifiedDateTime",
							getDateStringISOWithOffset(fDate));
				},
				fDate -> {
					query.append(fDate).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(filter.getToLastModifiedDate(),
				
				tDate -> {
					
					return QueryType.LE.getQuery("lastModifiedDateTime",
							getDateStringISOWithOffset(tDate));
				},
				tDate -> {
					query.append(tDate).append(QueryType.AND.getSpaced());
				});
		
		
		setIfPresent(filter.getCategories(),

				categories -> {

					// Each comma-separated category adds its own equality clause, and the clauses
					// are joined by AND, so a contact must carry every listed category.
					List<String> cList = splitCommaSeperatedString(categories);
					StringBuilder anyLikeQuery = new StringBuilder();

					cList.forEach(category -> {

						// Every category clause already ends with a spaced AND, which is why the
						// result is appended with query::append and no extra AND.
						anyLikeQuery.append(getAnyFilter(category, QueryType.EQ, new String[] {"i"}, "categories"))
						.append(QueryType.AND.getSpaced());
					});

					return anyLikeQuery.toString();
				},
				query::append);
		
		// An empty builder returns the empty string, not null. trimAnd runs only when at least one
		// clause was added.
		return query.length() > 0 ? trimAnd(query.toString()) : query.toString();
	}
	
	
	
	/**
	 * Builds the clauses for one address. Each part that is set adds a contains clause on a path
	 * pairing the address property with the part, for example homeAddress and city, and the
	 * clauses are joined by AND. Country searches countryOrRegion.
	 */
	private String getPhysicalAddressFilter(ContactAddress address,String type) {
		
		StringBuilder query = new StringBuilder();
		
		setIfPresent(address.getStreet(),
				
				street -> {
					return QueryType.CONTAINS.getQuery(new String[] {type,"street"}, street, true);
				},
				street -> {
					query.append(street).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(address.getCity(),
				
				city -> {
					return QueryType.CONTAINS.getQuery(new String[] {type,"city"}, city, true);
				},
				city -> {
					query.append(city).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(address.getState(),
				
				state -> {
					return QueryType.CONTAINS.getQuery(new String[] {type,"state"}, state, true);
				},
				state -> {
					query.append(state).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(address.getCountry(),
				
				country -> {

					return QueryType.CONTAINS.getQuery(new String[] {type,"countryOrRegion"}, country, true);
				},
				cRegion -> {
					query.append(cRegion).append(QueryType.AND.getSpaced());
				});
		
		setIfPresent(address.getPostalCode(),
				
				pCode -> {

					return QueryType.CONTAINS.getQuery(new String[] {type,"postalCode"}, pCode, true);
				},
				pCode -> {
					query.append(pCode).append(QueryType.AND.getSpaced());
				});
		
		// Returns null rather than an empty string when no part is set, unlike getFilter.
		return query.length() > 0 ? trimAnd(query.toString()) : null;
	}
	
	/**
	 * A null address adds nothing.
	 */
	private void addEmailAddress(List<EmailAddress> list,String displayName,String address) {
		
		if(Objects.isNull(address)) {
			return;
		}
		
		EmailAddress e = new EmailAddress();
		e.setName(displayName);
		e.setAddress(address);
		
		list.add(e);
	}
	
	private String getFileType(String mimeType) {
		
		String type = "jpeg";
		
		// Uses the first slash and returns everything after it, so image/png gives png. A value
		// with no slash keeps the default jpeg.
		int index = mimeType.indexOf('/');
		
		if(index != -1) {
			
			type = mimeType.substring(index + 1);
		}
		
		return type;
	}
}
