/*
 * Converts between this program's Exchange types (contact addresses, attachments, plain strings
 * and `Date`) and Microsoft Graph models, and builds filter strings with `QueryType` for Graph
 * queries. Subclasses get the `GraphServiceClient` passed to the constructor; the batch and paging
 * helpers send their requests through it. Outgoing date-times are shifted to UTC and labelled
 * "UTC", and incoming ones are read in the zone Graph reports. Both filter builders append a
 * separator after each term and then cut the last one off, so they must stay in step with
 * `QueryType`'s spaced separators.
 */
package coldfusion.exchange.microsoft.graph;

import coldfusion.exchange.ContactAddress;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeUtils;
import coldfusion.util.MimeTypeUtils;
import coldfusion.util.RB;

import com.microsoft.graph.core.content.BatchRequestContent;
import com.microsoft.graph.core.content.BatchRequestContentCollection;
import com.microsoft.graph.core.content.BatchResponseContent;
import com.microsoft.graph.core.content.BatchResponseContentCollection;
import com.microsoft.graph.core.tasks.PageIterator;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.DateTimeTimeZone;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Location;
import com.microsoft.graph.models.LocationType;
import com.microsoft.graph.models.PhysicalAddress;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.SingleValueLegacyExtendedProperty;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.kiota.RequestInformation;
import com.microsoft.kiota.serialization.AdditionalDataHolder;
import com.microsoft.kiota.serialization.Parsable;
import com.microsoft.kiota.serialization.ParsableFactory;

import jakarta.annotation.Nonnull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

public abstract class AbstractServiceManager {

    /**
     * Set once by the constructor and used by both `executeBatchOperation` overloads;
     * `iterateCollection` takes its client as a parameter instead.
     */
    protected GraphServiceClient graphServiceClient;

    protected AbstractServiceManager(GraphServiceClient client) {
        graphServiceClient = client;
    }

    /**
     * Zone used both for the UTC wall-clock strings from `getDateTime(ZonedDateTime)` and for the
     * offset strings from `getDateStringISOWithOffset`.
     */
    protected final ZoneId UTCZoneId = ZoneId.of("UTC");

    /**
     * Moves the value to the same instant in UTC, formats it without an offset, and names the zone
     * "UTC" beside it. For example, 10:30 at +05:30 becomes 05:00:00 on the same day, with zone
     * "UTC".
     */
    protected DateTimeTimeZone getDateTime(ZonedDateTime zonedDateTime) {
        zonedDateTime = zonedDateTime.withZoneSameInstant(UTCZoneId);
        String dateTimeString = zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        DateTimeTimeZone dateTimeTimeZone = new DateTimeTimeZone();
        dateTimeTimeZone.setDateTime(dateTimeString);
        dateTimeTimeZone.setTimeZone(UTCZoneId.getId());
        return dateTimeTimeZone;
    }

    /**
     * Reads Graph's offset-free local date-time string in the zone Graph names, so that zone must
     * be an ID `ZoneId.of` accepts or a `DateTimeException` is thrown. The move to the system zone
     * keeps the same instant, so the returned `Date` does not depend on the system zone.
     */
    protected Date getDateTime(DateTimeTimeZone dateTimeTimeZone) {
        ZoneId systemZoneId = ZoneId.systemDefault();
        ZoneId providedZoneId = ZoneId.of(dateTimeTimeZone.getTimeZone());

        LocalDateTime localDateTime = LocalDateTime.parse(
                dateTimeTimeZone.getDateTime(),
                DateTimeFormatter.ISO_LOCAL_DATE_TIME
        );

        ZonedDateTime providedDateTime = ZonedDateTime.of(localDateTime, providedZoneId);
        ZonedDateTime currentDateTime = providedDateTime.withZoneSameInstant(systemZoneId);
        return Date.from(currentDateTime.toInstant());
    }

    /**
     * Builds a Location of type Default from one free-text string.
     */
    protected Location getGraphLocation(String location) {
        Location graphLocation = new Location();
        graphLocation.setLocationType(LocationType.Default);
        graphLocation.setDisplayName(location);
        // The same text goes into display name and URI; getCFLocation reads the display name,
        // which every client sets.
        graphLocation.setLocationUri(location);
        return graphLocation;
    }

    protected String getCFLocation(Location location) {
        return location.getDisplayName();
    }

    /**
     * Field-by-field copy; country maps to Graph's countryOrRegion, and
     * `getPhysicalAddress(PhysicalAddress)` reverses it.
     */
    protected PhysicalAddress getPhysicalAddress(ContactAddress address) {
        PhysicalAddress physicalAddress = new PhysicalAddress();
        physicalAddress.setCity(address.getCity());
        physicalAddress.setCountryOrRegion(address.getCountry());
        physicalAddress.setPostalCode(address.getPostalCode());
        physicalAddress.setState(address.getState());
        physicalAddress.setStreet(address.getStreet());
        return physicalAddress;
    }

    protected ContactAddress getPhysicalAddress(PhysicalAddress address) {
        ContactAddress contactAddress = new ContactAddress();
        contactAddress.setCity(address.getCity());
        contactAddress.setCountry(address.getCountryOrRegion());
        contactAddress.setPostalCode(address.getPostalCode());
        contactAddress.setState(address.getState());
        contactAddress.setStreet(address.getStreet());
        return contactAddress;
    }

    /**
     * Splits with `ExchangeUtils.splitString` and keeps only the non-blank pieces, so a value made
     * only of separators and spaces gives an empty list.
     */
    protected List<String> splitCommaSeperatedString(String value) {
        List<String> list = new ArrayList<>();
        String[] splits = ExchangeUtils.splitString(value);
        for (String split : splits) {
            // Blank pieces are dropped. Kept pieces are added trimmed.
            if (split.trim().length() != 0) {
                list.add(split.trim());
            }
        }
        return list;
    }

    /**
     * Pairs names and contents by index. Nothing is built until the lengths match, and the first
     * content that is not a byte array stops the whole call with a `GraphException`.
     */
    protected List<Attachment> getGraphAttachments(String[] attachedFileNames, Object[] attachedFileContents) {
        List<Attachment> attachments = new ArrayList<>();
        if (attachedFileNames.length != attachedFileContents.length) {
            throw new GraphException(RB.getString(this, "GraphConnection.attachmentCountMismatch",
                    new Object[]{attachedFileNames.length, attachedFileContents.length}));
        }

        for (int i = 0; i < attachedFileNames.length; i++) {
            if (!(attachedFileContents[i] instanceof byte[])) {
                throw new GraphException(RB.getString(this, "GraphConnection.attachmentInvalidType",
                        new Object[]{attachedFileNames[i], attachedFileContents[i]}));
            }

            FileAttachment fileAttachment = new FileAttachment();

            fileAttachment.setContentBytes((byte[]) attachedFileContents[i]);
            fileAttachment.setName(attachedFileNames[i]);

            // The MIME type is guessed from the file name alone; when no guess is made, the
            // content type is left unset.
            String mimeType = MimeTypeUtils.guessMimeType(attachedFileNames[i]);
            if (null != mimeType) {
                fileAttachment.setContentType(mimeType);
            }

            attachments.add(fileAttachment);
        }

        return attachments;
    }

    /**
     * The recipient carries only the address, with no display name.
     */
    protected Recipient getRecipient(String value) {
        Recipient recipient = new Recipient();
        recipient.setEmailAddress(getEmailAddress(value));
        return recipient;
    }

    protected EmailAddress getEmailAddress(String value) {
        EmailAddress emailAddress = new EmailAddress();
        emailAddress.setAddress(value);
        return emailAddress;
    }

    // Removes the trailing " and " separator
    protected String trimAnd(String string) {
        return string.substring(0, string.length() - 5);
    }

    /**
     * Makes one `insideQueryType` term per non-blank value on `insideKeyPath` and joins the terms
     * with AND. It passes "i" and the joined terms to `QueryType.COLON`, then wraps that in
     * `QueryType.ANY` over `collection`. It returns null when there are no values, so callers must
     * skip that filter.
     */
    protected String getAnyFilter(String values, QueryType insideQueryType, String[] insideKeyPath, String collection) {
        List<String> list = splitCommaSeperatedString(values);
        StringBuilder valueBuilder = new StringBuilder();
        list.forEach(value -> valueBuilder.append(insideQueryType.getQuery(insideKeyPath, value, true)).append(QueryType.AND.getSpaced()));
        return valueBuilder.length() > 0
                ? QueryType.ANY.getQuery(collection, QueryType.COLON.getQuery("i", trimAnd(valueBuilder.toString())))
                : null;
    }

    /**
     * Fills `theList` in place with every item of every page, starting from `pageResponse`.
     * `requestConfigurator` is given to the iterator for the requests it sends to fetch later
     * pages.
     */
    protected static <TEntity extends Parsable, TCollectionPage extends Parsable & AdditionalDataHolder> void iterateCollection(
            @Nonnull List<TEntity> theList,
            @Nonnull GraphServiceClient gc,
            UnaryOperator<RequestInformation> requestConfigurator,
            TCollectionPage pageResponse,
            @Nonnull ParsableFactory<TCollectionPage> collectionPageFactory) throws ReflectiveOperationException {

        // A null first page means nothing was fetched, so the list is left as it was.
        if (pageResponse == null) return;

        PageIterator<TEntity, TCollectionPage> pageIterator =
                new PageIterator.Builder<TEntity, TCollectionPage>()
                        .client(gc)
                        .collectionPage(pageResponse)
                        .collectionPageFactory(collectionPageFactory)
                        .requestConfigurator(requestConfigurator)
                        .processPageItemCallback(item -> {
                            // Returning true tells the iterator to keep going, so no page is
                            // skipped.
                            theList.add(item);
                            return true;
                        })
                        .build();

        pageIterator.iterate();

    }

    /**
     * System-zone instant rendered as a UTC wall-clock string with no offset or zone suffix,
     * unlike `getDateStringISOWithOffset`.
     */
    protected String getDateStringISO(Date date) {
        return getDateTime(ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault())).getDateTime();
    }

    protected String getDateStringISOWithOffset(Date date) {
        // Formats in UTC with an offset, which `ISO_OFFSET_DATE_TIME` writes as "Z".
        return ZonedDateTime.ofInstant(date.toInstant(), UTCZoneId).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * The setter runs only when the value is non-null and the mapper also returns non-null;
     * otherwise the target keeps its current value.
     */
    protected <T, R> void setIfPresent(T value, Function<T, R> mapper, Consumer<R> setter) {
        Optional.ofNullable(value).map(mapper).ifPresent(setter);
    }

    protected <T> void setIfPresent(T value, Consumer<T> setter) {
        Optional.ofNullable(value).ifPresent(setter);
    }

    protected ItemBody createItemBody(BodyType type, String content) {
        ItemBody itemBody = new ItemBody();
        itemBody.setContentType(type);
        itemBody.setContent(content);
        return itemBody;
    }

    protected SingleValueLegacyExtendedProperty createSingleValueExtendedProperty(String propertyId, String propertyValue) {
        SingleValueLegacyExtendedProperty extendedProperty = new SingleValueLegacyExtendedProperty();
        extendedProperty.setId(propertyId);
        extendedProperty.setValue(propertyValue);
        return extendedProperty;
    }

    /**
     * A whitespace-only string counts as empty here, as well as null.
     */
    protected boolean isNullOrEmpty(String string) {
        return string == null || string.trim().isEmpty();
    }

    protected Optional<String> getFilterToDeleteAttachments(String[] fileNames) {
        StringBuilder filter = new StringBuilder();
        // A null or empty array gives an empty Optional. Names are joined with "or", so each named
        // attachment matches.
        if (Objects.nonNull(fileNames) && fileNames.length > 0) {
            for (String fileName : fileNames) {
                // For {"a.txt","b.txt"} this builds the EQ term for a.txt, an OR separator, the EQ
                // term for b.txt, and a trailing OR separator.
                filter.append(QueryType.EQ.getQuery("name", fileName, true)).append(QueryType.OR.getSpaced());
            }
            // Cuts exactly the length of one spaced OR, removing the trailing separator left by
            // the loop.
            return Optional.of(filter.substring(0, filter.length() - QueryType.OR.getSpaced().length()));
        }
        return Optional.empty();
    }

    /**
     * Every argument may be null. The content is wrapped in a stream only when present, and each
     * other field is set only when non-null, so the attachment keeps its defaults for missing
     * values.
     */
    protected ExchangeAttachment getExchangeAttachment(String id, Integer size, String name, String contentType, byte[] content) throws IOException {
        ExchangeAttachment exchangeAttachment = new ExchangeAttachment();
        if (Objects.nonNull(content)) {
            exchangeAttachment.setFileContent(new ByteArrayInputStream(content));
        }
        setIfPresent(id, exchangeAttachment::setCID);
        setIfPresent(size, exchangeAttachment::setFileSize);
        setIfPresent(name, exchangeAttachment::setFileName);
        setIfPresent(contentType, exchangeAttachment::setMimeType);
        return exchangeAttachment;
    }

    /**
     * Posts the whole batch in one call with no request configuration.
     */
    protected BatchResponseContent executeBatchOperation(BatchRequestContent batchRequestContent) throws IOException {
        return graphServiceClient.getBatchRequestBuilder().post(batchRequestContent, null);
    }

    protected BatchResponseContentCollection executeBatchOperation(BatchRequestContentCollection batchRequestContent) throws IOException {
        // Sends the requests in as many batch calls as the service's limit of steps a batch asks for.
        return graphServiceClient.getBatchRequestBuilder().post(batchRequestContent, null);
    }

}
