/*
 * Translates ColdFusion Exchange appointment, attachment, room and availability requests into
 * Microsoft Graph calls against the signed-in user's calendars, and translates the answers back.
 * Writes go through createCalendarEvent, which sets start and end first, then builds recurrence
 * from that start, then copies the remaining fields. The event is then posted or patched, and each
 * attachment is posted after it in a separate request. Reads either fetch events by ID or build an
 * OData filter string in getFilter, page through the results with the inherited iterateCollection,
 * and convert each Event in createCFEvent. Availability queries call getSchedule, findMeetingTimes
 * or both, and fold the answers into one CFUserAvailability, grouping suggestions by local date. A
 * single shared instance sits in a volatile static field and is replaced whenever a caller passes
 * a different GraphServiceClient.
 */
package coldfusion.exchange.microsoft.graph;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeMailMeeting;
import coldfusion.exchange.ExchangeUtils;
import coldfusion.exchange.RecurrenceInfo;
import coldfusion.exchange.webservice.AttendeeAvailability;
import coldfusion.exchange.webservice.AvailabilityData;
import coldfusion.exchange.webservice.CFTimeZone;
import coldfusion.exchange.webservice.CFUserAvailability;
import coldfusion.exchange.webservice.CalendarEvent;
import coldfusion.exchange.webservice.CalendarEventDetails;
import coldfusion.exchange.webservice.Conflict;
import coldfusion.exchange.webservice.EmailAddress;
import coldfusion.exchange.webservice.Suggestion;
import coldfusion.exchange.webservice.TimeSuggestion;
import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import com.microsoft.graph.core.content.BatchRequestContent;
import com.microsoft.graph.core.content.BatchRequestContentCollection;
import com.microsoft.graph.core.content.BatchResponseContent;
import com.microsoft.graph.models.ActivityDomain;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.AttachmentCollectionResponse;
import com.microsoft.graph.models.Attendee;
import com.microsoft.graph.models.AttendeeBase;
import com.microsoft.graph.models.AttendeeType;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.DateTimeTimeZone;
import com.microsoft.graph.models.DayOfWeek;
import com.microsoft.graph.models.Event;
import com.microsoft.graph.models.EventCollectionResponse;
import com.microsoft.graph.models.EventType;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.FreeBusyStatus;
import com.microsoft.graph.models.Importance;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Location;
import com.microsoft.graph.models.MeetingTimeSuggestion;
import com.microsoft.graph.models.MeetingTimeSuggestionsResult;
import com.microsoft.graph.models.PatternedRecurrence;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.RecurrencePattern;
import com.microsoft.graph.models.RecurrencePatternType;
import com.microsoft.graph.models.RecurrenceRange;
import com.microsoft.graph.models.RecurrenceRangeType;
import com.microsoft.graph.models.Room;
import com.microsoft.graph.models.ScheduleInformation;
import com.microsoft.graph.models.ScheduleItem;
import com.microsoft.graph.models.Sensitivity;
import com.microsoft.graph.models.TimeConstraint;
import com.microsoft.graph.models.TimeSlot;
import com.microsoft.graph.models.WeekIndex;
import com.microsoft.graph.models.WorkingHours;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.graph.users.item.calendar.getschedule.GetSchedulePostRequestBody;
import com.microsoft.graph.users.item.calendar.getschedule.GetSchedulePostResponse;
import com.microsoft.graph.users.item.events.item.EventItemRequestBuilder;
import com.microsoft.graph.users.item.events.item.accept.AcceptPostRequestBody;
import com.microsoft.graph.users.item.events.item.decline.DeclinePostRequestBody;
import com.microsoft.graph.users.item.events.item.tentativelyaccept.TentativelyAcceptPostRequestBody;
import com.microsoft.graph.users.item.findmeetingtimes.FindMeetingTimesPostRequestBody;
import com.microsoft.kiota.PeriodAndDuration;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Every Graph call goes through the inherited graphServiceClient as the current user ("me"). The
 * helpers setIfPresent, iterateCollection, getDateTime, splitCommaSeperatedString and UTCZoneId
 * come from AbstractServiceManager.
 */
public class CalendarManager extends AbstractServiceManager {
    /**
     * Volatile, so a thread that reads the field without the lock in getInstance sees a fully
     * constructed manager.
     */
    private static volatile CalendarManager instance;
    /**
     * Activity domain sent with findMeetingTimes, so suggestions are limited to what Graph treats
     * as work time.
     */
    private static final String SUGGESTION_TYPE = "work";
    /**
     * ISO-8601 duration of one hour, parsed into the length of each suggested meeting slot.
     */
    private static final String SUGGESTION_DURATION = "PT1H";
    /**
     * Width in minutes of each slot in the availability view that getSchedule returns.
     */
    private static final Integer SCHEDULE_INTERVAL = 60;

    /**
     * Double-checked locking keyed on client identity (!=), not equals. Handing in a second client
     * replaces the shared field, and later callers with the first client then get yet another new
     * instance.
     */
    public static CalendarManager getInstance(GraphServiceClient graphServiceClient) {
        CalendarManager current = instance;
        // Lock-free fast path for the common case where the cached instance already wraps this
        // exact client.
        if (current == null || current.graphServiceClient != graphServiceClient) {
            synchronized (CalendarManager.class) {
                // Reads the field again under the lock, because another thread may have installed
                // a matching instance between the first check and acquiring the monitor.
                current = instance;
                if (current == null || current.graphServiceClient != graphServiceClient) {
                    instance = current = new CalendarManager(graphServiceClient);
                }
            }
        }
        // Another client gets an instance of its own, so an instance handed out never changes
        // its client.
        return current;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private CalendarManager(GraphServiceClient graphServiceClient) {
        super(graphServiceClient);
    }

    /**
     * Create new Calendar events using Microsoft Graph API
     */
    public void create(ExchangeAppointment appointment, String[] attachedFileNames, Object[] attachedFileContents) throws IOException {

        // Throws GraphException when the start is missing, when the end cannot be worked out, or
        // when the start is after the end, all before any request is sent.
        Event calendarEvent = createCalendarEvent(appointment);
        // A calendar folder ID targets that calendar's event collection; without one the event
        // goes to the user's default calendar.
        Event postedEvent = Objects.nonNull(appointment.getCalendarFolderId()) ? graphServiceClient.me().calendars().byCalendarId(appointment.getCalendarFolderId()).events().post(calendarEvent) : graphServiceClient.me().calendar().events().post(calendarEvent);

        // Attachments are sent only when both arrays are non-null. Each is posted after the event
        // exists, because the attachment URL needs the new event's ID.
        if (attachedFileNames != null && attachedFileContents != null) {
            List<Attachment> attachments = getGraphAttachments(attachedFileNames, attachedFileContents);
            for (Attachment attachment : attachments) {
                // One POST per attachment, in list order. A failure part-way leaves the event
                // created with only the earlier attachments, and the exception skips the setId
                // below.
                graphServiceClient.me().events().byEventId(postedEvent.getId()).attachments().post(attachment);
            }
        }
        // The Graph ID is copied back into the caller's appointment, so later modify, delete or
        // getAttachments calls can address the event.
        appointment.setId(postedEvent.getId());
    }

    /**
     * Delete given Calendar events using Microsoft Graph API
     */
    public void delete(String[] uids, boolean notify, String message) throws IOException {
        // The collection holds one DELETE step per UID and is sent through the batch endpoint
        // instead of issuing one HTTP call per event.
        BatchRequestContentCollection batchRequestContent = new BatchRequestContentCollection(graphServiceClient);
        for (String uid : uids) {
            // Deletes address me().events() by ID, so the UID is expected to be a Graph event ID,
            // whichever calendar holds the event.
            batchRequestContent.addBatchRequestStep(graphServiceClient.me().events().byEventId(uid).toDeleteRequestInformation());
        }
        // The deletions go in batch requests, one step per UID.
        graphServiceClient.getBatchRequestBuilder().post(batchRequestContent, null);
    }

    /**
     * Returns Array of CalendarEvents according to provided filter, using Microsoft Graph API
     */
    public ArrayList<ExchangeAppointment> get(AppointmentFilterInfo filter) throws ReflectiveOperationException {

        // Two modes. A non-empty UID list fetches exactly those events; otherwise the filter
        // fields are turned into an OData query.
        ArrayList<ExchangeAppointment> appointments = new ArrayList<>();

        // To return specific Event for given UID
        String id = filter.getUids();
        if (!isNullOrEmpty(id)) {
            // One GET per comma-separated ID, always from the default calendar collection. Any ID
            // that fails to resolve throws and ends the whole call.
            splitCommaSeperatedString(id).forEach(uid -> {
                Event event = graphServiceClient.me().calendar().events().byEventId(uid).get();
                appointments.add(createCFEvent(event));
            });
        }
        // To return calendar events based on provided filter
        else {
            // May be an empty string when no filter field is set; getCollectionByCalendarId then
            // sends no $filter.
            String filterParameter = getFilter(filter);
            // -1 means return every matching event across all pages; any other value is sent as
            // $top and only that first page is used.
            int maxRows = filter.getMaxRows();
            List<Event> eventList = new ArrayList<>();
            if (maxRows == -1) {
                // isTop is false here, so the first page comes back at the server's default page
                // size.
                EventCollectionResponse events = getCollectionByCalendarId(filter.getCalendarFolderId(), filterParameter, false);
                // iterateCollection collects the first page's events and follows the next-page
                // links. The lambda adds the filter to each follow-up request; "%24filter" is the
                // URL-encoded form of "$filter".
                iterateCollection(eventList, graphServiceClient, requestInfo -> {
                    requestInfo.addQueryParameter("%24filter", filterParameter);
                    return requestInfo;
                }, events, EventCollectionResponse::createFromDiscriminatorValue);
            } else {
                // The count goes out as $top and only the returned page is used, with no paging. A
                // positive maxRows is therefore an upper bound on the events returned.
                EventCollectionResponse events = getCollectionByCalendarId(filter.getCalendarFolderId(), filterParameter, true, maxRows);
                eventList.addAll(events.getValue());
            }
            // The ExchangeAppointment list keeps the order in which Graph returned the events.
            for (Event event : eventList) {
                appointments.add(createCFEvent(event));
            }
        }
        return appointments;
    }

    /**
     * Returns array of CalendarEvents occurrences using Microsoft Graph API
     */
    public ArrayList<ExchangeAppointment> getOccurrences(AppointmentFilterInfo filter) throws ReflectiveOperationException {
        // Both bounds go through getDateStringISOWithOffset, so the window is sent with an
        // explicit offset instead of bare local times.
        ArrayList<ExchangeAppointment> appointments = new ArrayList<>();
        // The calendar view lists the single events, occurrences and exceptions within the window,
        // also those of a series that began before it.
        String start = getDateStringISOWithOffset(filter.getFromStartTime()), end = getDateStringISOWithOffset(filter.getToEndTime());
        // As in get, a folder ID selects that calendar's view, and without one the default
        // calendar is used. The window is the same in both branches.
        EventCollectionResponse events = filter.getCalendarFolderId() != null
                ? graphServiceClient.me().calendars().byCalendarId(filter.getCalendarFolderId()).calendarView().get(requestConfiguration -> {
                    requestConfiguration.queryParameters.startDateTime = start;
                    requestConfiguration.queryParameters.endDateTime = end;
                })
                : graphServiceClient.me().calendar().calendarView().get(requestConfiguration -> {
                    requestConfiguration.queryParameters.startDateTime = start;
                    requestConfiguration.queryParameters.endDateTime = end;
                });
        List<Event> eventList = new ArrayList<>();
        // Each next-page link carries the window.
        iterateCollection(eventList, graphServiceClient, requestInfo -> requestInfo, events, EventCollectionResponse::createFromDiscriminatorValue);
        // Every occurrence is converted with createCFEvent, like the single events from get.
        for (Event event : eventList) {
            appointments.add(createCFEvent(event));
        }
        return appointments;
    }

    /**
     * Returns details of attachment as ArrayList of ExchangeAttachment Object using Microsoft Graph API
     */
    public ArrayList<ExchangeAttachment> getAttachments(String uid, boolean getContent) throws IOException {

        // The plain listing supplies only the attachment IDs used to build the batch. The content
        // comes from the per-attachment GETs that follow.
        AttachmentCollectionResponse attachmentCollectionResponse = graphServiceClient.me().events().byEventId(uid).attachments().get();
        // One BatchRequestContent carries every attachment GET of this event, so all of them go to
        // Graph in a single executeBatchOperation call.
        BatchRequestContent batchRequestContent = new BatchRequestContent(graphServiceClient);
        Set<String> requestIdSet = new HashSet<>();
        // The batch step IDs are kept in a HashSet, so the returned attachments do not follow the
        // order of the listing. Every attachment gets its own GET so that its content bytes are
        // included; only file attachments have content.
        for (Attachment attachment : attachmentCollectionResponse.getValue()) {
            // addBatchRequestStep returns the generated step ID, which is kept to pick that
            // attachment's response out of the batch reply.
            requestIdSet.add(batchRequestContent.addBatchRequestStep(graphServiceClient.me().events().byEventId(uid).attachments().byAttachmentId(attachment.getId()).toGetRequestInformation()));
        }
        BatchResponseContent batchResponseContent = executeBatchOperation(batchRequestContent);
        ArrayList<ExchangeAttachment> attachments = new ArrayList<>();
        for (String requestId : requestIdSet) {
            // The discriminator factory builds the concrete subtype, such as FileAttachment, from
            // each response, so the instanceof test below can tell file attachments from other
            // kinds.
            Attachment attachment = batchResponseContent.getResponseById(requestId, Attachment::createFromDiscriminatorValue);
            attachments.add(getExchangeAttachment(attachment.getId(), attachment.getSize(), attachment.getName(), attachment.getContentType(),
                    attachment instanceof FileAttachment ? ((FileAttachment) attachment).getContentBytes() : null));
        }
        return attachments;
    }

    /**
     * Delete Attachments by Name using Microsoft Graph API
     */
    public void deleteAttachments(String uid, String[] fileNames) throws IOException {
        // getFilterToDeleteAttachments gives an Optional filter. When it is empty no $filter is
        // set, and the loop deletes every attachment on the listing's first page.
        AttachmentCollectionResponse attachmentCollectionResponse = graphServiceClient.me().events().byEventId(uid).attachments().get(requestConfig -> getFilterToDeleteAttachments(fileNames).ifPresent(filter -> requestConfig.queryParameters.filter = filter));
        for (Attachment attachment : attachmentCollectionResponse.getValue()) {
            // Deletes run one request at a time. An exception stops the loop and leaves the later
            // matches in place.
            graphServiceClient.me().events().byEventId(uid).attachments().byAttachmentId(attachment.getId()).delete();
        }
    }

    /**
     * Modifies CalendarEvent using Microsoft Graph API also add attachments if any
     */
    public void modify(String uid, ExchangeAppointment apt, String[] attachedFileNames, Object[] attachedFileContents) throws IOException {
        // Goes through the same createCalendarEvent as create, so a modify also needs a start time
        // and a resolvable end, or it throws before the PATCH.
        Event event = createCalendarEvent(apt);
        // The PATCH addresses the event by ID under me().events(), regardless of the calendar
        // folder the appointment names.
        graphServiceClient.me().events().byEventId(uid).patch(event);

        // New attachments are added next to the existing ones; nothing already attached is removed
        // here.
        if (attachedFileNames != null && attachedFileContents != null) {
            List<Attachment> attachments = getGraphAttachments(attachedFileNames, attachedFileContents);
            for (Attachment attachment : attachments) {
                graphServiceClient.me().events().byEventId(uid).attachments().post(attachment);
            }
        }
    }

    /**
     * Responds to the User using Microsoft Graph API
     */
    public void respond(String uid, int responseCode, boolean sendResponse, String responseMessage) throws Throwable {
        // One request builder is shared by all three response branches, since each posts to a
        // sub-path of the same event.
        EventItemRequestBuilder eventItemRequestBuilder = graphServiceClient.me().events().byEventId(uid);

        // 2 is a tentative response, 4 a decline, anything else accepts
        switch (responseCode) {
            // sendResponse decides whether the organizer is notified; the message travels as the
            // response comment.
            case 2 -> {
                TentativelyAcceptPostRequestBody body = new TentativelyAcceptPostRequestBody();
                body.setSendResponse(sendResponse);
                body.setComment(responseMessage);
                eventItemRequestBuilder.tentativelyAccept().post(body);
            }
            // A decline posts to the event's decline action with the same flag and comment as the
            // other two branches.
            case 4 -> {
                DeclinePostRequestBody declinePostRequestBody = new DeclinePostRequestBody();
                declinePostRequestBody.setSendResponse(sendResponse);
                declinePostRequestBody.setComment(responseMessage);
                eventItemRequestBuilder.decline().post(declinePostRequestBody);
            }
            // Any code other than 2 or 4, including unrecognised ones, sends an accept.
            default -> {
                AcceptPostRequestBody acceptPostRequestBody = new AcceptPostRequestBody();
                acceptPostRequestBody.setSendResponse(sendResponse);
                acceptPostRequestBody.setComment(responseMessage);
                eventItemRequestBuilder.accept().post(acceptPostRequestBody);
            }
        }
    }

    /**
     * Retrieve a list of room lists configured in the organization using Microsoft Graph API
     */
    public ArrayList getRoomList() {
        // Only the first page of room lists is read, and the Graph objects are returned without
        // conversion to ColdFusion types.
        return (ArrayList) graphServiceClient.places().graphRoomList().get().getValue();
    }

    /**
     * Retrieve a list of rooms in same room list using Microsoft Graph API
     */
    public ArrayList getRooms(EmailAddress emailAddress) {
        // emailAddress itself must be non-null; only its address may be null.
        String roomListAddress = emailAddress.getAddress();
        ArrayList<Room> rooms;

        if (Objects.nonNull(roomListAddress)) {
            // With a room list address, the list is fetched by that place ID with $expand=rooms,
            // and just its rooms are returned.
            rooms = new ArrayList(graphServiceClient.places().byPlaceId(roomListAddress).graphRoomList().get(requestConfiguration -> requestConfiguration.queryParameters.expand = new String[]{"rooms"}).getRooms());
        } else {
            // Without an address, every room the places endpoint returns on its first page is
            // listed.
            rooms = new ArrayList(graphServiceClient.places().graphRoom().get().getValue());
        }

        return rooms;
    }

    /**
     * gets Availability  using Microsoft Graph API
     */
    public CFUserAvailability getUserAvailability(List<String> attendees, Date startDate, Date endDate, AvailabilityData type) throws ReflectiveOperationException {
        CFUserAvailability availability;

        // If no type is specified then provide FreeBusy by default
        if (Objects.isNull(type))
            type = AvailabilityData.FreeBusy;

        // FreeBusy and Suggestions each make one Graph call. Any other value makes both, so the
        // result has attendee schedules and suggestions.
        switch (type) {
            case FreeBusy ->
                    availability = createCFUserAvailability(getFreeBusySchedule(attendees, startDate, endDate), null);
            case Suggestions ->
                    availability = createCFUserAvailability(null, findMeetingTimes(attendees, startDate, endDate));
            default ->
                    availability = createCFUserAvailability(getFreeBusySchedule(attendees, startDate, endDate), findMeetingTimes(attendees, startDate, endDate));
        }
        return availability;
    }

    // Creates a CFUserAvailability object which consists of FreeBusy or Suggestions based on which parameters are sent (only non null ones are evaluated)
    private CFUserAvailability createCFUserAvailability(List<ScheduleInformation> schedulePostResponse, MeetingTimeSuggestionsResult meetingTimeSuggestionsResult) {
        CFUserAvailability cfUserAvailabilityObject = new CFUserAvailability();

        // If freebusy information is present then do processing
        setIfPresent(schedulePostResponse, this::getAttendeeAvailibility, attendeeAvailibityList -> {
            attendeeAvailibityList.forEach(cfUserAvailabilityObject::addAttendeeAvailability);
        });

        // If suggestions are asked then do processing
        setIfPresent(meetingTimeSuggestionsResult, meetingSuggestions -> getSuggestions(meetingSuggestions.getMeetingTimeSuggestions()), suggestionsList -> {
            suggestionsList.forEach(cfUserAvailabilityObject::addSuggestion);
        });

        return cfUserAvailabilityObject;
    }

    /**
     * Get FreeBusy details of group of user in array list using Microsoft Graph API
     */
    private List<ScheduleInformation> getFreeBusySchedule(List<String> attendees, Date startDate, Date endDate) throws ReflectiveOperationException {
        // The attendee addresses are copied into a new list for the request body, so the caller's
        // list is not shared with the request.
        GetSchedulePostRequestBody getSchedulePostRequestBody = new GetSchedulePostRequestBody();
        LinkedList<String> schedules = new LinkedList<>(attendees);
        getSchedulePostRequestBody.setSchedules(schedules);
        // Both bounds are read as instants and viewed in the server's default zone before being
        // turned into Graph date-time values.
        ZonedDateTime zonedStartTime = ZonedDateTime.ofInstant(startDate.toInstant(), ZoneId.systemDefault());
        getSchedulePostRequestBody.setStartTime(getDateTime(zonedStartTime));
        ZonedDateTime zonedEndTime = ZonedDateTime.ofInstant(endDate.toInstant(), ZoneId.systemDefault());
        getSchedulePostRequestBody.setEndTime(getDateTime(zonedEndTime));
        // With 60-minute slots, a window from 09:00 to 17:00 gives eight characters in each
        // schedule's availability view.
        getSchedulePostRequestBody.setAvailabilityViewInterval(SCHEDULE_INTERVAL);

        List<ScheduleInformation> scheduleInformationList = new ArrayList<>();
        // A single POST covers every attendee; iterateCollection then collects the
        // ScheduleInformation values and follows any next-page link without changing the request.
        GetSchedulePostResponse getSchedulePostResponse = graphServiceClient.me().calendar().getSchedule().post(getSchedulePostRequestBody);
        iterateCollection(scheduleInformationList, graphServiceClient, requestInfo -> {
            return requestInfo;
        }, getSchedulePostResponse, GetSchedulePostResponse::createFromDiscriminatorValue);
        return scheduleInformationList;
    }

    /**
     * Get a set of suggested meeting times and locations using Microsoft Graph API
     */
    private MeetingTimeSuggestionsResult findMeetingTimes(List<String> attendees, Date startDate, Date endDate) {
        // The request asks for one-hour slots in a single window from startDate to endDate, with
        // every attendee marked as required.
        FindMeetingTimesPostRequestBody findMeetingTimesPostRequestBody = new FindMeetingTimesPostRequestBody();
        findMeetingTimesPostRequestBody.setMeetingDuration(PeriodAndDuration.parse(SUGGESTION_DURATION));

        TimeConstraint timeConstraint = new TimeConstraint();
        timeConstraint.setActivityDomain(ActivityDomain.forValue(SUGGESTION_TYPE));
        TimeSlot timeSlot = new TimeSlot();
        // Same zone handling as getFreeBusySchedule, so both kinds of request cover the same
        // window.
        ZonedDateTime zonedStartTime = ZonedDateTime.ofInstant(startDate.toInstant(), ZoneId.systemDefault());
        ZonedDateTime zonedEndTime = ZonedDateTime.ofInstant(endDate.toInstant(), ZoneId.systemDefault());
        timeSlot.setStart(getDateTime(zonedStartTime));
        timeSlot.setEnd(getDateTime(zonedEndTime));
        // The single window is wrapped in a mutable LinkedList for the request body's list
        // property.
        timeConstraint.setTimeSlots(new LinkedList<>(List.of(timeSlot)));
        findMeetingTimesPostRequestBody.setTimeConstraint(timeConstraint);
        // Each address becomes a required AttendeeBase; getEmailAddress builds the Graph address
        // object from the string.
        List<AttendeeBase> attendeeBaseList = attendees.stream().map(attendee -> {
            AttendeeBase attendeeBase = new AttendeeBase();
            attendeeBase.setType(AttendeeType.Required);
            attendeeBase.setEmailAddress(getEmailAddress(attendee));
            return attendeeBase;
        }).toList();

        findMeetingTimesPostRequestBody.setAttendees(attendeeBaseList);

        // The whole result is returned; getSuggestions later reads only its meetingTimeSuggestions
        // list.
        return graphServiceClient.me().findMeetingTimes().post(findMeetingTimesPostRequestBody);
    }

    /**
     * Converts the graph response to the format valid for CF
     */
    private Collection<AttendeeAvailability> getAttendeeAvailibility(List<ScheduleInformation> scheduleInformations) {
        // Produces one AttendeeAvailability per ScheduleInformation, in the same order as the
        // schedules in the response.
        return scheduleInformations.stream().map(scheduleInfo -> {
            AttendeeAvailability attendeeAvailabilityObject = new AttendeeAvailability();

            // Substitute Working hours object from graph API response to ColdFusion
            WorkingHours serverWorkingHours = scheduleInfo.getWorkingHours();
            // Working hours are copied only when Graph supplied them; otherwise the attendee entry
            // keeps whatever default the ColdFusion object has.
            if (Objects.nonNull(serverWorkingHours)) {
                coldfusion.exchange.webservice.WorkingHours workingHours = new coldfusion.exchange.webservice.WorkingHours();
                // Times become seconds since midnight, so an 08:30 start is stored as 30600.
                setIfPresent(serverWorkingHours.getStartTime(), startTime -> workingHours.setStartTime(startTime.toSecondOfDay()));
                setIfPresent(serverWorkingHours.getEndTime(), endTime -> workingHours.setEndTime(endTime.toSecondOfDay()));

                // Only the time zone's name is carried over into the ColdFusion time zone object.
                setIfPresent(serverWorkingHours.getTimeZone(), timeZoneBase -> {
                    CFTimeZone cfTimeZone = new CFTimeZone();
                    cfTimeZone.setName(timeZoneBase.getName());
                    return cfTimeZone;
                }, workingHours::setTimeZone);

                // Days are stored by Graph enum constant name, such as Monday.
                setIfPresent(serverWorkingHours.getDaysOfWeek(), daysOfWeek -> daysOfWeek.forEach(dayOfWeek -> workingHours.addDayOfTheWeek(dayOfWeek.name())));

                attendeeAvailabilityObject.setWorkingHours(workingHours);
            }

            // Substitute Calendar Events from graph API to ColdFusion
            List<ScheduleItem> scheduleItemsList = scheduleInfo.getScheduleItems();
            // Each schedule item becomes a CalendarEvent with start, end, free/busy status and a
            // details block of privacy flag, location and subject.
            if (Objects.nonNull(scheduleItemsList)) {
                scheduleItemsList.forEach(scheduleItem -> {
                    CalendarEvent calendarEvent = new CalendarEvent();
                    setIfPresent(scheduleItem.getStart(), this::getDateTime, calendarEvent::setStartTime);
                    setIfPresent(scheduleItem.getEnd(), this::getDateTime, calendarEvent::setEndTime);

                    // The status is stored by enum constant name, such as Busy. The same string is
                    // also appended to the attendee's combined free/busy data in item order.
                    setIfPresent(scheduleItem.getStatus(), Enum::name, status -> {
                        calendarEvent.setFreeBusyStatus(status);
                        // Setting up the availabityView field by combining the freeBusy status of all CalendarEvent objects
                        attendeeAvailabilityObject.addFreeBusyStatus(status);
                    });

                    CalendarEventDetails calendarEventDetails = new CalendarEventDetails();
                    setIfPresent(scheduleItem.getIsPrivate(), calendarEventDetails::setPrivate);
                    setIfPresent(scheduleItem.getLocation(), calendarEventDetails::setLocation);
                    setIfPresent(scheduleItem.getSubject(), calendarEventDetails::setSubject);
                    calendarEvent.setDetails(calendarEventDetails);
                    attendeeAvailabilityObject.addCalendarEvent(calendarEvent);
                });
            }

            // Always "DetailedMerged", whatever data the schedule items actually carried.
            attendeeAvailabilityObject.setViewType("DetailedMerged");
            return attendeeAvailabilityObject;
        }).collect(Collectors.toList());
    }

    /**
     * Gives the calendar date of a Graph date-time as seen in the server's default zone. For
     * example, 23:30 in UTC lands on the next day in a zone at UTC+02:00.
     */
    private LocalDate getLocalDate(DateTimeTimeZone dateTimeTimeZone) {
        ZoneId systemZoneId = ZoneId.systemDefault();
        // ZoneId.of throws a DateTimeException for zone names Java does not recognise.
        ZoneId providedZoneId = ZoneId.of(dateTimeTimeZone.getTimeZone());
        // ISO_LOCAL_DATE_TIME accepts Graph's fractional seconds, such as "10:00:00.0000000".
        LocalDateTime localDateTime = LocalDateTime.parse(dateTimeTimeZone.getDateTime(), DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        ZonedDateTime providedDateTime = ZonedDateTime.of(localDateTime, providedZoneId);
        ZonedDateTime currentDateTime = providedDateTime.withZoneSameInstant(systemZoneId);
        return currentDateTime.toLocalDate();
    }

    // Creates a conflict object based on the Attendee Availability information from Graph API response
    private Conflict parseAttendeeAvailibility(com.microsoft.graph.models.AttendeeAvailability attendeeAvailability, Double confidence) {
        // Each attendee's availability in a suggested slot becomes one Conflict, with the Graph
        // enum constant name as its free/busy status.
        Conflict conflict = new Conflict();

        conflict.setFreeBusyStatus(attendeeAvailability.getAvailability().name());
        // intValue truncates, so a confidence of 99.9 becomes 99 and marks an individual attendee
        // conflict, while 100.0 leaves the conflict type unset.
        if (confidence.intValue() != 100)
            conflict.setConflictType("individualAttendeeConflict");

        return conflict;
    }

    // Return a set of Suggestion objects based on TimeSlot information from Graph API Response
    private Collection<Suggestion> getSuggestions(List<MeetingTimeSuggestion> meetingTimeSuggestions) {

        // Suggestion objects are separated based on their LocalDate and Conflict objects of the TimeSuggestions are processed inside of this
        Map<LocalDate, Suggestion> suggestionsMapper = new HashMap<>();

        // Each Graph suggestion becomes one TimeSuggestion. Suggestions are grouped into one
        // Suggestion per local meeting date, and each date's quality is kept as an average.
        meetingTimeSuggestions.forEach(meetingTimeSuggestion -> {
            TimeSuggestion timeSuggestionObject = new TimeSuggestion();

            // Setting up confidence
            Double confidence = meetingTimeSuggestion.getConfidence();
            // Quality is the confidence in Double.toString form, so 100 is stored as "100.0".
            setIfPresent(confidence, quality -> timeSuggestionObject.setQuality(quality.toString()));

            // Setting up Conflicts
            setIfPresent(meetingTimeSuggestion.getAttendeeAvailability(), attendeeAvailabilities -> attendeeAvailabilities.forEach(attendeeAvailibility -> timeSuggestionObject.addConflict(parseAttendeeAvailibility(attendeeAvailibility, confidence))));
            // Always true, matching the work activity domain set in findMeetingTimes.
            timeSuggestionObject.setWorkTime(true);

            // Setting up Meeting Time Slot
            setIfPresent(meetingTimeSuggestion.getMeetingTimeSlot(), TimeSlot::getStart, startDateTime -> {

                // A suggestion without a meeting slot or slot start never reaches this block, so
                // it is dropped and appears under no date.
                Date cfMeetingDate = getDateTime(startDateTime);
                // The grouping key is the start's date in the server's zone, computed in the same
                // way as the Date set just below.
                LocalDate meetingDate = getLocalDate(startDateTime);

                timeSuggestionObject.setMeetingTime(cfMeetingDate);

                // If suggestion is not present in the Map then create and insert it else just add timeSuggestion to the existing Suggestion objectt
                if (suggestionsMapper.containsKey(meetingDate)) {
                    Suggestion currentSuggestion = suggestionsMapper.get(meetingDate);

                    // calculate avg quality and update the suggestion object
                    Optional.ofNullable(timeSuggestionObject.getQuality()).filter(quality -> currentSuggestion.getQuality() != null).map(quality -> {
                        double currentQuality = Cast._double(currentSuggestion.getQuality());
                        double incomingQuality = Cast._double(quality);
                        int size = currentSuggestion.getTimeSuggestions().size();

                        return (currentQuality * size + incomingQuality) / (size + 1);
                    }).ifPresent(newQuality -> currentSuggestion.setQuality(newQuality.toString()));

                    // Add timeSuggestion to the existing suggestion object corresponding to the given meeting date
                    suggestionsMapper.get(meetingDate).addTimeSuggestion(timeSuggestionObject);
                } else {
                    // Create a new suggestion
                    Suggestion newSuggestion = new Suggestion();

                    // Set the date of the new suggestion
                    newSuggestion.setDate(Date.from(meetingDate.atStartOfDay(ZoneId.systemDefault()).toInstant()));

                    // Add the time suggestion to the new suggestion
                    newSuggestion.addTimeSuggestion(timeSuggestionObject);

                    // Set the quality of the new suggestion based on the time suggestion
                    newSuggestion.setQuality(timeSuggestionObject.getQuality());

                    // Put the new suggestion into the suggestionsMapper with the meeting date as the key
                    suggestionsMapper.put(meetingDate, newSuggestion);
                }
            });
        });

        // HashMap values, so the per-date Suggestions come back in no particular date order.
        return suggestionsMapper.values();
    }

    /**
     * Returns List  calendar event using Microsoft Graph API for given Calendar ID
     */
    private EventCollectionResponse getCollectionByCalendarId(String calendarId, String filter, boolean isTop) {
        // isTop is false, so the 0 is never sent as $top.
        return getCollectionByCalendarId(calendarId, filter, isTop, 0);
    }

    /**
     * Returns List  calendar event using Microsoft Graph API for given Calendar ID
     */
    private EventCollectionResponse getCollectionByCalendarId(String calendarId, String filter, boolean isTop, int top) {
        // A calendar ID selects that calendar's events, and null selects the default calendar.
        // Both branches apply the same query options.
        if (calendarId != null) {
            return graphServiceClient.me().calendars().byCalendarId(calendarId).events().get(requestConfiguration -> {
                // filter must not be null. An empty string means no $filter, which returns the
                // collection unfiltered.
                if (filter.length() > 0) {
                    requestConfiguration.queryParameters.filter = filter;
                }
                if (isTop) {
                    // Sent only when the caller asked for a row limit, so the top argument is
                    // otherwise ignored.
                    requestConfiguration.queryParameters.top = top;
                }
            });
        } else {
            return graphServiceClient.me().calendar().events().get(requestConfiguration -> {
                if (filter.length() > 0) {
                    requestConfiguration.queryParameters.filter = filter;
                }
                if (isTop) {
                    requestConfiguration.queryParameters.top = top;
                }
            });
        }
    }

    /**
     * converts response from Microsoft Graph API to ExchangeCalendarEvent
     */
    protected ExchangeAppointment createCFEvent(Event event) {
        // An ExchangeMailMeeting is built, so the meeting-specific setters such as organizer and
        // attendee lists are available. Every Graph property that is null leaves the matching
        // field unset.
        ExchangeMailMeeting appointment = new ExchangeMailMeeting();
        Recipient recipient;

        // The organizer's address becomes fromId and the display name becomes organizer, but only
        // when Graph sent an email address object.
        if ((recipient = event.getOrganizer()) != null && recipient.getEmailAddress() != null) {
            appointment.setFromId(recipient.getEmailAddress().getAddress());
            appointment.setOrganizer(recipient.getEmailAddress().getName());
        }

        ItemBody itemBody = event.getBody();
        if (itemBody != null) {
            // HTML bodies fill the HTML message; text and any other content type fill the plain
            // message.
            switch (itemBody.getContentType()) {
                case Html -> appointment.setHtmlMessage(itemBody.getContent());
                case Text -> appointment.setMessage(itemBody.getContent());
                default -> appointment.setMessage(itemBody.getContent());
            }
        }

        List<Attendee> attendees = event.getAttendees();
        StringBuilder requiredAttendees = new StringBuilder();
        StringBuilder optionalAttendees = new StringBuilder();
        StringBuilder resources = new StringBuilder();


        if (attendees != null) {
            for (Attendee attendee : attendees) {
                // Attendees without an email address object are skipped, so they appear in none of
                // the three lists.
                if (attendee.getEmailAddress() == null) continue;

                // Each address joins the list for its type, followed by a comma; any type other
                // than the three listed is not collected.
                switch (attendee.getType()) {
                    case Required -> requiredAttendees.append(attendee.getEmailAddress().getAddress()).append(",");
                    case Optional -> optionalAttendees.append(attendee.getEmailAddress().getAddress()).append(",");
                    case Resource -> resources.append(attendee.getEmailAddress().getAddress()).append(",");
                }
            }
        }

        // Removes the trailing comma, so "a@x,b@x," becomes "a@x,b@x". An empty builder leaves the
        // field unset.
        if (requiredAttendees.length() > 0)
            appointment.setRequiredAttendees(requiredAttendees.substring(0, requiredAttendees.length() - 1));

        if (optionalAttendees.length() > 0)
            appointment.setOptionalAttendees(optionalAttendees.substring(0, optionalAttendees.length() - 1));

        if (resources.length() > 0)
            appointment.setResources(resources.substring(0, resources.length() - 1));

        String temp = event.getSubject();
        if (temp != null) appointment.setSubject(temp);

        Location location = event.getLocation();
        // Only the location's display name is kept; its other properties are not copied.
        if (location != null) appointment.setLocation(location.getDisplayName());

        temp = event.getId();
        if (temp != null) appointment.setId(temp);

        DateTimeTimeZone dateTimeTimeZone = event.getStart();
        if (dateTimeTimeZone != null) {
            // The Graph start and end are turned into Dates by the inherited getDateTime, using
            // the zone stated in each value.
            appointment.setStartTime(getDateTime(dateTimeTimeZone));
        }

        dateTimeTimeZone = event.getEnd();
        if (dateTimeTimeZone != null) {
            appointment.setEndTime(getDateTime(dateTimeTimeZone));
        }

        Importance importance = event.getImportance();
        // Stores Graph's serialized value, such as "high", not the enum constant name.
        if (importance != null) appointment.setImportance(importance.getValue());

        Sensitivity sensitivity = event.getSensitivity();
        // Confidential is reported as "company-Confidential", the spelling that
        // createCalendarEvent and getFilter turn back into confidential. Other values keep Graph's
        // own lower-case value.
        if (sensitivity != null)
            appointment.setSensitivity(sensitivity.equals(Sensitivity.Confidential) ? "company-Confidential" : sensitivity.getValue());

        // The inverse of the busyStatus mapping in createCalendarEvent: unknown reads back as "NoData".
        FreeBusyStatus showAs = event.getShowAs();
        if (showAs != null)
            appointment.setBusyStatus(showAs == FreeBusyStatus.Unknown ? "NoData" : showAs == FreeBusyStatus.Oof ? "OOF" : showAs.name());

        Boolean hasAttachments = event.getHasAttachments();
        if (hasAttachments != null) appointment.setHasAttachment(hasAttachments);

        PatternedRecurrence recurrence = event.getRecurrence();
        // Both flags depend only on whether the event itself carries a recurrence pattern.
        if (recurrence != null) {
            appointment.setRecurring(true);
            appointment.setRecurringSeries(true);
        } else {
            appointment.setRecurring(false);
            appointment.setRecurringSeries(false);
        }

        EventType eventType = event.getType();
        // Stores Graph's event type value, such as singleInstance or occurrence.
        if (eventType != null) appointment.setAppointmentType(eventType.getValue());

        Boolean isAllDayEvent = event.getIsAllDay();
        if (isAllDayEvent != null) appointment.setAllDay(isAllDayEvent);

        OffsetDateTime timestamp = event.getLastModifiedDateTime();
        if (timestamp != null)
            appointment.setLastModified(Date.from(timestamp.atZoneSameInstant(ZoneId.systemDefault()).toInstant()));

        Boolean isOrganizer = event.getIsOrganizer();
        if (isOrganizer != null) appointment.setIsOrganizer(isOrganizer);

        Integer reminder = event.getReminderMinutesBeforeStart();
        // The reminder is copied whenever minutes are present, whether or not the reminder is
        // switched on.
        if (reminder != null) appointment.setReminderPeriod(reminder);

        List<String> categoriesList = event.getCategories();
        StringBuilder categoriesBuilder = new StringBuilder();
        if (categoriesList != null) {
            for (String category : categoriesList) {
                // Null categories are skipped. The trailing comma is removed below, as with the
                // attendee lists.
                if (category == null) continue;
                categoriesBuilder.append(category).append(",");
            }
        }
        String categories = categoriesBuilder.toString();
        if (categories.length() > 0)
            appointment.setCategories(categories.substring(0, categories.length() - 1));

        return appointment;
    }

    /**
     * returns filter parameter for CalendarEvent to fetch filtered events from Microsoft Graph API based on given filer
     */
    private String getFilter(AppointmentFilterInfo filter) {
        // Each present criterion adds one clause followed by the spaced "and" connector. trimAnd
        // strips the last connector at the end, so all criteria must match together.
        StringBuilder filterBuilder = new StringBuilder();

        // The four time bounds compare start/dateTime and end/dateTime against ISO strings from
        // getDateStringISO, so from/to give inclusive ge/le ranges on the event's start and end.
        setIfPresent(filter.getFromStartTime(), startTime -> QueryType.GE.getQuery(new String[]{"start", "dateTime"}, getDateStringISO(startTime), true), value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        setIfPresent(filter.getToStartTime(), startTime -> QueryType.LE.getQuery(new String[]{"start", "dateTime"}, getDateStringISO(startTime), true), value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        setIfPresent(filter.getFromEndTime(), endTime -> QueryType.GE.getQuery(new String[]{"end", "dateTime"}, getDateStringISO(endTime), true), value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        setIfPresent(filter.getToEndTime(), endTime -> QueryType.LE.getQuery(new String[]{"end", "dateTime"}, getDateStringISO(endTime), true), value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        // Booleans are written with toString, so true becomes the literal true in the clause.
        setIfPresent(filter.getHasAttachment(), value -> QueryType.EQ.getQuery("hasAttachments", value.toString()), value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        setIfPresent(filter.getIsAllDay(), value -> QueryType.EQ.getQuery("isAllDay", value.toString()), value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        setIfPresent(filter.getLocation(), value -> QueryType.EQ.getQuery(new String[]{"location", "displayName"}, value, true), value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        // The message filter is a substring match on the body content, not an exact match.
        setIfPresent(filter.getMessage(), value -> QueryType.CONTAINS.getQuery(new String[]{"body", "content"}, value, true), value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        // Subject is also a substring match, unlike location, organizer and fromId, which need an
        // exact match.
        setIfPresent(filter.getSubject(), value -> QueryType.CONTAINS.getQuery("subject", value, true), value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        setIfPresent(filter.getRequiredAttendees(), value -> {
            // Every listed required attendee must be on the event with the required type.
            List<String> requiredAttendeesList = splitCommaSeperatedString(value);
            StringBuilder queryBuilder = new StringBuilder();

            requiredAttendeesList.forEach(attendee -> {
                queryBuilder.append(getAttendeeFilter(attendee, AttendeeType.Required)).append(QueryType.AND.getSpaced());
            });

            // Each address is matched together with the attendee type, one clause per address, and
            // all of them are joined with "and".
            return trimAnd(queryBuilder.toString());
        }, value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        // Optional attendees follow the same per-address pattern as required ones, with the
        // optional type.
        setIfPresent(filter.getOptionalAttendees(), value -> {
            List<String> optionalAttendeesList = splitCommaSeperatedString(value);
            StringBuilder queryBuilder = new StringBuilder();

            optionalAttendeesList.forEach(attendee -> {
                queryBuilder.append(getAttendeeFilter(attendee, AttendeeType.Optional)).append(QueryType.AND.getSpaced());
            });

            return trimAnd(queryBuilder.toString());
        }, value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        // Joining with the connector leaves no trailing "and", so no trimAnd is needed here,
        // unlike the two attendee blocks above.
        setIfPresent(filter.getResources(), value -> splitCommaSeperatedString(value).stream().map(resource -> getAttendeeFilter(resource, AttendeeType.Resource)).collect(Collectors.joining(QueryType.AND.getSpaced())), value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        // Matching is case-insensitive on the input. If forValue does not recognise the
        // lower-cased text, "normal" is queried instead, so "HIGH" filters on high and an
        // unrecognised value filters on normal.
        setIfPresent(filter.getImportance(), importance -> QueryType.EQ.getQuery("importance", Importance.forValue(importance.toLowerCase()) != null ? importance.toLowerCase() : Importance.Normal.value, true), value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        setIfPresent(filter.getOrganizer(), value -> QueryType.EQ.getQuery(new String[]{"organizer", "emailAddress", "name"}, value, true), value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        // fromId matches the organizer's address, while organizer matches the organizer's display
        // name; this mirrors createCFEvent.
        setIfPresent(filter.getFromId(), value -> QueryType.EQ.getQuery(new String[]{"organizer", "emailAddress", "address"}, value, true), value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        // "company-Confidential" is rewritten to confidential, and any value that forValue does
        // not recognise falls back to normal, as with importance.
        setIfPresent(filter.getSensitivity(), sensitivity -> {
            if (sensitivity.equalsIgnoreCase("company-Confidential")) {
                sensitivity = "confidential";
            }
            return QueryType.EQ.getQuery("sensitivity", Sensitivity.forValue(sensitivity.toLowerCase()) != null ? sensitivity.toLowerCase() : Sensitivity.Normal.getValue(), true);
        }, value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        // 1 asks for every non-single event (masters, occurrences and exceptions); any other
        // number asks for single instances only.
        setIfPresent(filter.getRecurringSeries(), recurringSeries -> recurringSeries == 1 ? QueryType.NEQ.getQuery("type", "singleInstance", true) : QueryType.EQ.getQuery("type", "singleInstance", true), value -> {
            filterBuilder.append(value).append(QueryType.AND.getSpaced());
        });

        // Each category becomes its own categories/any(i: ...) clause, so an event must carry
        // every listed category.
        setIfPresent(filter.getCategories(), value -> {
            List<String> categoriesList = splitCommaSeperatedString(value);
            StringBuilder queryBuilder = new StringBuilder();

            categoriesList.forEach(category -> {
                queryBuilder.append(getAnyFilter(category, QueryType.EQ, new String[]{"i"}, "categories")).append(QueryType.AND.getSpaced());
            });

            // The string already ends with a connector, so the consumer appends it as is instead
            // of adding another.
            return queryBuilder.toString();
        }, filterBuilder::append);

        // An empty builder stays empty, which getCollectionByCalendarId reads as no filter at all.
        return filterBuilder.length() > 0 ? trimAnd(filterBuilder.toString()) : filterBuilder.toString();
    }

    /**
     * An attendee with both this address and this type:
     * attendees/any(i:i/emailAddress/address eq 'a' and i/type eq 'required').
     */
    private String getAttendeeFilter(String address, AttendeeType type) {
        return QueryType.ANY.getQuery("attendees", QueryType.COLON.getQuery("i", QueryType.AND.getQuery(
                QueryType.EQ.getQuery(new String[]{"i", "emailAddress", "address"}, address, true), QueryType.EQ.getQuery(new String[]{"i", "type"}, type.value, true))));
    }

    /**
     * Creates CalendarEvent Microsoft Graph Object which would be sent in the Request to Microsoft Graph API
     */
    private Event createCalendarEvent(ExchangeAppointment appointment) {
        // Times are set first because getRecurrence reads the event's start to fill in missing
        // days, day of month and the range start.
        Event event = new Event();
        addTimeZoneDependentAttributes(appointment, event);
        RecurrenceInfo recurrenceInfo = appointment.getRecurrenceInfo();
        if (recurrenceInfo != null) {
            // Called only when recurrence info exists; without it the event is sent as a single
            // instance.
            PatternedRecurrence patternedRecurrence = getRecurrence(recurrenceInfo, event.getStart());
            event.setRecurrence(patternedRecurrence);
        }

        // A present location is turned into a Graph Location by getGraphLocation before it is set.
        setIfPresent(appointment.getLocation(), location -> event.setLocation(getGraphLocation(location)));

        String temp = appointment.getBusyStatus();
        if (temp != null) {
            // "NoData" has no free/busy counterpart of that name and is sent as "unknown". Other
            // values are lower-cased before forValue, but for the one camel-case value.
            if (temp.equalsIgnoreCase("NoData")) temp = "unknown";
            // For example "Busy" is sent as busy and "NoData" as unknown.
            event.setShowAs(FreeBusyStatus.forValue(temp.equalsIgnoreCase("WorkingElsewhere") ? "workingElsewhere" : temp.toLowerCase()));
        }

        // Attendees build up in a fixed order: required, then optional, then resources, each
        // keeping its input order.
        List<Attendee> attendees = new ArrayList<>();

        setIfPresent(appointment.getRequiredAttendees(), requiredAttendees -> updateAttendees(attendees, requiredAttendees, AttendeeType.Required));

        setIfPresent(appointment.getOptionalAttendees(), optionalAttendees -> updateAttendees(attendees, optionalAttendees, AttendeeType.Optional));

        setIfPresent(appointment.getResources(), resources -> updateAttendees(attendees, resources, AttendeeType.Resource));

        // An empty list is not set, so the event carries no attendees property when none were
        // given.
        setIfPresent(attendees.size() > 0 ? attendees : null, event::setAttendees);

        // Same "company-Confidential" rewrite as getFilter, so both sides use one spelling.
        if ((temp = appointment.getSensitivity()) != null) {
            if (temp.equalsIgnoreCase("company-Confidential")) {
                temp = "confidential";
            }
            // Lower-cased before forValue, so "Private" maps to private.
            event.setSensitivity(Sensitivity.forValue(temp.toLowerCase()));
        }

        if ((temp = appointment.getImportance()) != null) {
            event.setImportance(Importance.forValue(temp.toLowerCase()));
        }

        Integer reminderPeriod;
        // Supplying a reminder period also switches the reminder on.
        if ((reminderPeriod = appointment.getReminderPeriod()) != null) {
            event.setIsReminderOn(true);
            event.setReminderMinutesBeforeStart(reminderPeriod);
        }

        setIfPresent(appointment.getSubject(), event::setSubject);

        // Text body first, then HTML: when both are set, the HTML body replaces the text body on
        // the event.
        setIfPresent(appointment.getMessage(), message -> createItemBody(BodyType.Text, message), event::setBody);

        setIfPresent(appointment.getHtmlMessage(), message -> createItemBody(BodyType.Html, message), event::setBody);

        if ((temp = appointment.getCategories()) != null) {
            // The comma-separated string becomes the event's list of categories.
            event.setCategories(splitCommaSeperatedString(temp));
        }

        return event;
    }

    /**
     * Returns Microsoft Graph Object DaysOfWeek List based on the given two letter week day codes
     */
    private List<DayOfWeek> getGraphDaysOfWeek(String recurrenceWeekDays) {

        // Maps two-letter upper-case codes to Graph days. The match is case-sensitive, so "mo" is
        // ignored, and null or unknown codes give an empty list.
        List<DayOfWeek> daysOfWeek = new ArrayList<>();
        if (recurrenceWeekDays != null) {
            // ExchangeUtils.splitString decides how the input is split into codes.
            String[] splits = ExchangeUtils.splitString(recurrenceWeekDays);
            for (String split : splits) {
                if ("MO".equals(split))
                    daysOfWeek.add(DayOfWeek.Monday);
                else if ("TU".equals(split))
                    daysOfWeek.add(DayOfWeek.Tuesday);
                else if ("WE".equals(split))
                    daysOfWeek.add(DayOfWeek.Wednesday);
                else if ("TH".equals(split))
                    daysOfWeek.add(DayOfWeek.Thursday);
                else if ("FR".equals(split))
                    daysOfWeek.add(DayOfWeek.Friday);
                else if ("SA".equals(split))
                    daysOfWeek.add(DayOfWeek.Saturday);
                else if ("SU".equals(split))
                    daysOfWeek.add(DayOfWeek.Sunday);
            }
        }
        return daysOfWeek;
    }

    /**
     * returns Microsoft Graph  recurrence object based on given RecurrenceInfo object
     */
    private PatternedRecurrence getRecurrence(RecurrenceInfo recurrenceInfo, DateTimeTimeZone startDateTime) {

        // Construct local date time object from string to ZoneDateTime
        LocalDateTime localStartDateTime = LocalDateTime.parse(startDateTime.getDateTime(), DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        // The recurrence defaults (weekday, day of month, month and range start) all come from the
        // start as stated in the event's own zone. For an all-day event that zone is UTC.
        ZonedDateTime zonedStartDateTime = ZonedDateTime.of(localStartDateTime, ZoneId.of(startDateTime.getTimeZone()));

        int recurrencePatternType = recurrenceInfo.getRecurrencePatternType();
        PatternedRecurrence patternedRecurrence = new PatternedRecurrence();
        RecurrencePattern recurrencePattern = new RecurrencePattern();

        // A pattern type other than the four handled leaves the pattern with no type or interval.
        switch (recurrencePatternType) {
            case RecurrenceInfo.DAILY -> {
                recurrencePattern.setType(RecurrencePatternType.Daily);
                // The interval is every N days, from getEveryNumDays.
                recurrencePattern.setInterval(recurrenceInfo.getEveryNumDays());
                // Every-weekday overrides the day interval: the pattern recurs every week on Monday
                // through Friday, as a daily pattern ignores its days. The list comes from Set.of,
                // so its order is unspecified.
                if (recurrenceInfo.isEveryWeekday()) {
                    // Weekly with interval 1 replaces the daily type and any day count set above.
                    recurrencePattern.setType(RecurrencePatternType.Weekly);
                    recurrencePattern.setInterval(1);
                    List<DayOfWeek> dayOfWeekList = new ArrayList<>(Set.of(DayOfWeek.Monday, DayOfWeek.Tuesday, DayOfWeek.Wednesday, DayOfWeek.Thursday, DayOfWeek.Friday));
                    recurrencePattern.setDaysOfWeek(dayOfWeekList);
                }
            }
            case RecurrenceInfo.WEEKLY -> {
                // With no usable day codes, the start's weekday is used, so a Thursday start gives
                // a weekly series on Thursday.
                List<DayOfWeek> daysOfWeek = getGraphDaysOfWeek(recurrenceInfo.getRecurrenceWeekDays());
                recurrencePattern.setType(RecurrencePatternType.Weekly);
                recurrencePattern.setInterval(recurrenceInfo.getEveryNumWeeks());
                if (daysOfWeek.size() > 0) {
                    recurrencePattern.setDaysOfWeek(daysOfWeek);
                } else {
                    // The java.time name lower-cased, such as "thursday", matches the Graph day
                    // value that forValue expects.
                    daysOfWeek.add(DayOfWeek.forValue(zonedStartDateTime.getDayOfWeek().name().toLowerCase()));
                    recurrencePattern.setDaysOfWeek(daysOfWeek);
                }
            }
            case RecurrenceInfo.MONTHLY -> {
                String recurrenceWeek = recurrenceInfo.getRecurrenceWeek();
                recurrencePattern.setInterval(recurrenceInfo.getEveryNumMonths());
                // Without a week index the series repeats on the start's day of the month, so a
                // start on the 15th recurs on the 15th.
                if (recurrenceWeek == null) {
                    recurrencePattern.setType(RecurrencePatternType.AbsoluteMonthly);
                    recurrencePattern.setDayOfMonth(zonedStartDateTime.getDayOfMonth());
                } else {
                    // With a week index, the days and the week index together pick the day, such
                    // as the first Monday; the days fall back to the start's weekday as in the
                    // weekly case.
                    recurrencePattern.setType(RecurrencePatternType.RelativeMonthly);

                    List<DayOfWeek> daysOfWeek = getGraphDaysOfWeek(recurrenceInfo.getRecurrenceWeekDays());

                    if (daysOfWeek.size() > 0) {
                        recurrencePattern.setDaysOfWeek(daysOfWeek);
                    } else {
                        daysOfWeek.add(DayOfWeek.forValue(zonedStartDateTime.getDayOfWeek().name().toLowerCase()));
                        recurrencePattern.setDaysOfWeek(daysOfWeek);
                    }

                    // The week text is lower-cased for forValue, so "First" maps to first.
                    recurrencePattern.setIndex(WeekIndex.forValue(recurrenceWeek.toLowerCase()));

                }
            }
            case RecurrenceInfo.YEARLY -> {
                String recurrenceWeek = recurrenceInfo.getRecurrenceWeek();
                // Yearly series always repeat every year; no every-N-years value is read.
                recurrencePattern.setInterval(1);

                if (recurrenceWeek == null) {
                    // Absolute yearly takes both day and month from the start date.
                    recurrencePattern.setType(RecurrencePatternType.AbsoluteYearly);
                    recurrencePattern.setDayOfMonth(zonedStartDateTime.getDayOfMonth());
                    recurrencePattern.setMonth(zonedStartDateTime.getMonthValue());
                } else {
                    recurrencePattern.setType(RecurrencePatternType.RelativeYearly);

                    List<DayOfWeek> daysOfWeek = getGraphDaysOfWeek(recurrenceInfo.getRecurrenceWeekDays());

                    if (daysOfWeek.size() > 0) {
                        recurrencePattern.setDaysOfWeek(daysOfWeek);
                    } else {
                        daysOfWeek.add(DayOfWeek.forValue(zonedStartDateTime.getDayOfWeek().name().toLowerCase()));
                        recurrencePattern.setDaysOfWeek(daysOfWeek);
                    }

                    recurrencePattern.setIndex(WeekIndex.forValue(recurrenceWeek.toLowerCase()));
                    // Relative yearly takes its month from the recurrence info instead of from the
                    // start.
                    recurrencePattern.setMonth(recurrenceInfo.getRecurranceMonth());
                }
            }
        }

        RecurrenceRange recurrenceRange = new RecurrenceRange();
        int recurrenceRangeType = recurrenceInfo.getRecurrenceRangeType();

        // The range always starts on the start's local date. A range type other than the three
        // handled leaves the range empty apart from being attached.
        switch (recurrenceRangeType) {
            case RecurrenceInfo.RECURR_NO_END_DATE -> {
                recurrenceRange.setType(RecurrenceRangeType.NoEnd);
                recurrenceRange.setStartDate(localStartDateTime.toLocalDate());
            }
            case RecurrenceInfo.RECURR_END_AFTER_COUNT -> {
                recurrenceRange.setType(RecurrenceRangeType.Numbered);
                recurrenceRange.setStartDate(localStartDateTime.toLocalDate());
                // A numbered range ends after the given count of occurrences.
                recurrenceRange.setNumberOfOccurrences(recurrenceInfo.getEndRecurrenceAfterCount());
            }
            case RecurrenceInfo.RECURR_END_BY_DATE -> {
                recurrenceRange.setType(RecurrenceRangeType.EndDate);
                recurrenceRange.setStartDate(localStartDateTime.toLocalDate());
                Date recurEndDate = recurrenceInfo.getEndRecurrenceByDate();
                // The end-by date is read in the server's default zone, not in the event's zone.
                recurrenceRange.setEndDate(LocalDate.ofInstant(recurEndDate.toInstant(), ZoneId.systemDefault()));
            }
        }

        // Range and pattern are attached together; the event gets both from one
        // PatternedRecurrence.
        patternedRecurrence.setRange(recurrenceRange);
        patternedRecurrence.setPattern(recurrencePattern);
        return patternedRecurrence;
    }

    /**
     * Transform request attendees from String to Microsoft Graph faormat
     */
    private void updateAttendees(List<Attendee> attendees, String attendeeAddresses, AttendeeType attendeeType) {
        // Entries that are null or blank after trimming are skipped; duplicates are kept.
        String[] splits = ExchangeUtils.splitString(attendeeAddresses);
        for (String split : splits) {
            if (null == split || split.trim().length() == 0) {
                continue;
            }
            Attendee attendee = new Attendee();
            com.microsoft.graph.models.EmailAddress emailAddress = new com.microsoft.graph.models.EmailAddress();
            // The address is trimmed; only the address is set, not a display name.
            emailAddress.setAddress(split.trim());
            attendee.setEmailAddress(emailAddress);
            attendee.setType(attendeeType);
            attendees.add(attendee);
        }
    }

    /**
     * Adds time zone dependent values to to CalendarEvent Microsoft Graph object
     */
    private void addTimeZoneDependentAttributes(ExchangeAppointment appointment, Event event) {
        // A named zone must be a valid ZoneId, or ZoneId.of throws. Without one the server's
        // default zone is used.
        ZoneId zoneId = appointment.getTimeZone() != null ? ZoneId.of(appointment.getTimeZone()) : ZoneId.systemDefault();

        // A start is required for every event, so this check runs before anything else is
        // computed.
        if (appointment.getStartTime() == null)
            throw new GraphException(RB.getString(CalendarManager.class, "CalendarManager.invalidStartTime"));

        // The appointment's Date is read as an instant and shown in the chosen zone.
        ZonedDateTime zonedStartTime = ZonedDateTime.ofInstant(appointment.getStartTime().toInstant(), zoneId);

        ZonedDateTime zonedEndTime = null;

        // With no explicit end, the duration in minutes gives it, so a 10:00 start with 90 minutes
        // ends at 11:30. An explicit end time wins over a duration.
        if (appointment.getEndTime() == null) {
            Long duration = appointment.getDuration();
            if (duration != null) {
                zonedEndTime = zonedStartTime.plusMinutes(duration);
            }
        } else {
            zonedEndTime = ZonedDateTime.ofInstant(appointment.getEndTime().toInstant(), zoneId);
        }

        // Events of all day will not consider the time details in Microsoft Graph API Response
        Boolean isAllDay = appointment.isAllDay();
        if (isAllDay != null && isAllDay) {
            // All-day bounds keep their date in the appointment's zone and are sent as midnight UTC
            // of that date. For example, 01:00 at UTC+05:00 starts the event at 00:00 UTC of the
            // same date.
            zonedStartTime = zonedStartTime.withZoneSameLocal(UTCZoneId).withHour(0).withMinute(0).withSecond(0).withNano(0);
            // An all-day event with no end time or duration gets its start as end, so it lasts a
            // single day.
            if (zonedEndTime == null) {
                zonedEndTime = ZonedDateTime.ofInstant(appointment.getStartTime().toInstant(), zoneId);
            }
            // The end becomes midnight UTC after its local date, so a start and end on the same
            // local date give a 24-hour event.
            zonedEndTime = zonedEndTime.withZoneSameLocal(UTCZoneId).withHour(0).withMinute(0).withSecond(0).withNano(0).plusDays(1);
            // The all-day flag is sent only in this branch; other events never set isAllDay.
            event.setIsAllDay(true);
        }

        // A timed event with neither end time nor duration is rejected here.
        if (zonedEndTime == null)
            throw new GraphException(RB.getString(CalendarManager.class, "CalendarManager.invalidEndTime"));

        // Equal start and end pass; only a start strictly after the end is rejected.
        if (zonedStartTime.compareTo(zonedEndTime) > 0)
            throw new GraphException(RB.getString(CalendarManager.class, "CalendarManager.invalidStartDate"));

        // The inherited getDateTime turns each ZonedDateTime into the Graph date-time value that
        // the event carries.
        event.setStart(getDateTime(zonedStartTime));
        event.setEnd(getDateTime(zonedEndTime));
    }
}
