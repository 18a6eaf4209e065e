package coldfusion.exchange.microsoft.graph;

import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.TaskFilterInfo;
import coldfusion.runtime.Cast;
import coldfusion.util.MimeTypeUtils;
import coldfusion.util.RB;

import com.microsoft.graph.core.content.BatchRequestContent;
import com.microsoft.graph.core.content.BatchRequestContentCollection;
import com.microsoft.graph.core.content.BatchResponseContent;
import com.microsoft.graph.models.AttachmentBase;
import com.microsoft.graph.models.AttachmentBaseCollectionResponse;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.Extension;
import com.microsoft.graph.models.Importance;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.OpenTypeExtension;
import com.microsoft.graph.models.TaskFileAttachment;
import com.microsoft.graph.models.TaskStatus;
import com.microsoft.graph.models.TodoTask;
import com.microsoft.graph.models.TodoTaskCollectionResponse;
import com.microsoft.graph.models.TodoTaskListCollectionResponse;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One shared instance exists per Graph client, and every task call uses the list id resolved once
 * by the constructor.
 */
public class TaskManager extends AbstractServiceManager {

	/**
	 * Volatile so that the unlocked read in getInstance sees a fully built instance published by
	 * another thread.
	 */
	private static volatile TaskManager instance = null;
	/**
	 * Id of the list whose display name is 'Tasks', looked up once at construction and used by
	 * every request in this class.
	 */
	private final String defaultTodoListId;
	private final String QUERY_EXPANDER = "($filter=" + "id eq 'Com.Adobe.ColdFusion.ActualWork' or "
			+ "id eq 'Com.Adobe.ColdFusion.TotalWork' or " + "id eq 'Com.Adobe.ColdFusion.BillingInfo' or "
			+ "id eq 'Com.Adobe.ColdFusion.Mileage' or " + "id eq 'Com.Adobe.ColdFusion.Companies' or "
			+ "id eq 'Com.Adobe.ColdFusion.PercentCompleted')";

	/**
	 * Double-checked locking: the unlocked check skips the lock in the common case, and the check
	 * under the lock stops two threads that pass a new client at once from each building an
	 * instance.
	 */
	public static TaskManager getInstance(GraphServiceClient graphServiceClient) {
		TaskManager current = instance;
		// Clients are compared by reference, so only the very same client object reuses the
		// instance. Any other client replaces the shared one.
		if (current == null || current.graphServiceClient != graphServiceClient) {
			synchronized (TaskManager.class) {
				current = instance;
				if (current == null || current.graphServiceClient != graphServiceClient) {
					instance = current = new TaskManager(graphServiceClient);
				}
			}
		}
		// A new client gets a new instance, so defaultTodoListId is always the list of the
		// mailbox that client signs in to, and an instance handed out never changes its client.
		return current;
	}

	/**
	 * Makes a network call before the instance exists, so getInstance can block on the service
	 * while it holds the class lock.
	 */
	protected TaskManager(GraphServiceClient client) {
		super(client);
		TodoTaskListCollectionResponse todoTaskLists = graphServiceClient.me().todo().lists().get(requestConfiguration -> {
			requestConfiguration.queryParameters.filter = "displayName eq 'Tasks'";
		});
		// The mailbox must have a list named 'Tasks'. With no match, get(0) throws and no instance
		// is created. With several matches, the first one returned is used.
		defaultTodoListId = todoTaskLists.getValue().get(0).getId();
	}

	/**
	 * Posts the task, then its extensions in one batch, then each attachment, and only at the end
	 * writes the new id back into exchangeTask.
	 */
	public void create(ExchangeTask exchangeTask, final String attachedFileNames[], final Object attachedFileContents[]) throws IOException {
		// create the task
		TodoTask task = createTask(exchangeTask);
		// createTask has already normalized exchangeTask in place, so the task, and the extensions
		// built on the next lines, carry the adjusted status, percent and completion date.
		TodoTask postedTask = graphServiceClient.me().todo().lists().byTodoTaskListId(defaultTodoListId).tasks().post(task);

		// create extensions
		BatchRequestContent batchRequestContent = new BatchRequestContent(graphServiceClient);
		// Built after createTask, so PercentCompleted holds the normalized value. For example,
		// status "Completed" with percent 40 sends 100.
		List<Extension> extensions = getExtensions(exchangeTask);
		for (Extension extension : extensions) {
			batchRequestContent.addBatchRequestStep(graphServiceClient.me().todo().lists().byTodoTaskListId(defaultTodoListId).tasks()
							.byTodoTaskId(postedTask.getId()).extensions().toPostRequestInformation(extension));
		}
		// Each step targets the id returned by the post, so the extensions can only be sent after
		// the task exists.
		executeBatchOperation(batchRequestContent);
		
		// create attachments
		if (attachedFileNames != null && attachedFileContents != null) {							
			// The name and content arrays are checked here, after the task and extensions are
			// already sent. A count mismatch or a non-byte[] content therefore throws with the
			// task already on the server and exchangeTask still without its id.
			List<TaskFileAttachment> attachments = getTaskAttachments(attachedFileNames, attachedFileContents);
			for(TaskFileAttachment attachment : attachments) {
				graphServiceClient.me().todo().lists().byTodoTaskListId(defaultTodoListId).tasks().byTodoTaskId(postedTask.getId())
						.attachments().post(attachment);
			}
		}
		// Callers read the server-assigned id from exchangeTask after this method returns.
		exchangeTask.setId(postedTask.getId());
	}

	/**
	 * A non-empty id in the filter takes over: each comma-separated id is fetched on its own, and
	 * the other filter fields are ignored. Otherwise the filter fields become one $filter query.
	 */
	public ArrayList<ExchangeTask> get(TaskFilterInfo filter) throws ReflectiveOperationException {

		ArrayList<ExchangeTask> exchangeTasks = new ArrayList<>();

		String id = filter.getId();
		if (!isNullOrEmpty(id)) {
			// get from uid 
			List<String> ids = splitCommaSeperatedString(id);
			// One GET per id, issued in sequence, and results are added in the order the ids were
			// given.
			ids.forEach(uid -> {
				final TodoTask todoTask = graphServiceClient.me().todo().lists().byTodoTaskListId(defaultTodoListId).tasks()
						.byTodoTaskId(uid).get(requestConfig -> {
							requestConfig.queryParameters.expand = new String[] { "extensions" + QUERY_EXPANDER };
						});
				exchangeTasks.add(createTask(todoTask));
			});

		} else {
			final String filterParameter = getFilter(filter);
			final int maxRows = filter.getMaxRows();
			List<TodoTask> taskList = new ArrayList<>();
			// A maxRows of -1 means every match: the first page is fetched, and iterateCollection
			// is given a request modifier to follow the later pages.
			if (maxRows == -1) {

				TodoTaskCollectionResponse tasks = graphServiceClient.me().todo().lists().byTodoTaskListId(defaultTodoListId).tasks()
						.get(requestConfiguration -> {
							requestConfiguration.queryParameters.filter = filterParameter;
							requestConfiguration.queryParameters.expand = new String[] { "extensions" + QUERY_EXPANDER };
						});

				// The page requests are raw RequestInformation objects, so the same filter and
				// expand are added again under their URL-encoded names ("%24" is "$"), keeping
				// later pages in line with the first.
				iterateCollection(taskList, graphServiceClient, request -> {
					request.addQueryParameter("%24filter", filterParameter);
					request.addQueryParameter("%24expand", new String[] { "extensions" + QUERY_EXPANDER });
					return request;
				}, tasks, TodoTaskCollectionResponse::createFromDiscriminatorValue);

			} else {
				// Any other maxRows value is sent as $top, and only this single page is used, with
				// no further pages followed.
				TodoTaskCollectionResponse tasks = graphServiceClient.me().todo().lists().byTodoTaskListId(defaultTodoListId).tasks()
						.get(requestConfiguration -> {
							requestConfiguration.queryParameters.filter = filterParameter;
							requestConfiguration.queryParameters.expand = new String[] { "extensions" + QUERY_EXPANDER };
							requestConfiguration.queryParameters.top = maxRows;
						});
				
				taskList.addAll(tasks.getValue());
			}

			for (TodoTask task : taskList) {
				exchangeTasks.add(createTask(task));
			}
		}
		return exchangeTasks;
	}

	/**
	 * Patches the task, then patches each extension in one batch, creates any extension the task
	 * lacks, and finally adds new attachments. Existing attachments are left as they are.
	 */
	public void modify(ExchangeTask task, final String[] attachedFileNames, final Object[] attachedFileContents)
			throws IOException {

		TodoTask todoTask = createTask(task);
		// createTask normalizes task in place before the patch, as in create.
		graphServiceClient.me().todo().lists().byTodoTaskListId(defaultTodoListId).tasks().byTodoTaskId(task.getId())
				.patch(todoTask);

		BatchRequestContent batchRequestContent = new BatchRequestContent(graphServiceClient);
		List<Extension> extensions = getExtensions(task);
		// Step ids are kept in the order of extensions so that each can be matched by index to its
		// batch response code.
		List<String> stepIds = new ArrayList<>();
		for (Extension extension : extensions) {
			stepIds.add(batchRequestContent.addBatchRequestStep(graphServiceClient.me().todo().lists().byTodoTaskListId(defaultTodoListId).tasks()
					.byTodoTaskId(task.getId()).extensions().byExtensionId(extension.getId()).toPatchRequestInformation(extension)));
		}
		Map<String, Integer> statusCodes = executeBatchOperation(batchRequestContent).getResponsesStatusCode();
		// An extension the task does not have yet answers its patch with 404 and is created instead,
		// from a fresh copy, as a serialized one sends only later changes.
		List<Extension> missing = getExtensions(task);
		// Index i pairs a step id with missing.get(i). This holds because both lists come from
		// getExtensions on the same task, which builds them in a fixed order.
		for (int i = 0; i < stepIds.size(); i++) {
			if (statusCodes.get(stepIds.get(i)) == 404)
				graphServiceClient.me().todo().lists().byTodoTaskListId(defaultTodoListId).tasks().byTodoTaskId(task.getId()).extensions().post(missing.get(i));
		}
		
		// create attachments
		if (attachedFileNames != null && attachedFileContents != null) {
			// Same validation as in create, run after the task and extensions are already updated.
			List<TaskFileAttachment> attachments = getTaskAttachments(attachedFileNames, attachedFileContents);
			for(TaskFileAttachment attachment : attachments) {
				graphServiceClient.me().todo().lists().byTodoTaskListId(defaultTodoListId).tasks().byTodoTaskId(task.getId()).attachments()
						.post(attachment);
			}
		}
	}

	/**
	 * Deletes every uid in batched requests. A refused step makes the method throw, but deletes
	 * that succeeded in the same batch are not undone.
	 */
	public void delete(String[] uids) throws IOException {
		// The collection form can hold more steps than one Graph batch request allows, so any
		// number of uids can go into a single call.
		BatchRequestContentCollection batchRequestContent = new BatchRequestContentCollection(graphServiceClient);
		for (String uid : uids) {
			batchRequestContent.addBatchRequestStep(
					graphServiceClient.me().todo().lists().byTodoTaskListId(defaultTodoListId).tasks().byTodoTaskId(uid).toDeleteRequestInformation());
		}
		// A step the service refused fails the delete.
		if (executeBatchOperation(batchRequestContent).getResponsesStatusCodes().values().stream().anyMatch(code -> !BatchResponseContent.isSuccessStatusCode(code)))
			throw new GraphException(RB.getString(this, "GraphConnection.errorDeletingTasks"));
	}

	/**
	 * First lists the attachments, then fetches each one again by id in a batch, so that each
	 * result carries its content bytes.
	 */
	public ArrayList<ExchangeAttachment> getAttachments(String uid) throws IOException {

		AttachmentBaseCollectionResponse attachmentCollectionResponse = graphServiceClient.me().todo().lists()
				.byTodoTaskListId(defaultTodoListId).tasks().byTodoTaskId(uid).attachments().get();

		BatchRequestContent batchRequestContent = new BatchRequestContent(graphServiceClient);
		Set<String> requestIdSet = new HashSet<>();

		// Only the attachments in the first page of the listing get a step.
		for (AttachmentBase attachmentBase : attachmentCollectionResponse.getValue()) {
			String requestId = batchRequestContent.addBatchRequestStep(graphServiceClient.me().todo().lists()
					.byTodoTaskListId(defaultTodoListId).tasks().byTodoTaskId(uid).attachments()
					.byAttachmentBaseId(attachmentBase.getId()).toGetRequestInformation());
			requestIdSet.add(requestId);
		}

		BatchResponseContent batchResponseContent = executeBatchOperation(batchRequestContent);
		ArrayList<ExchangeAttachment> attachments = new ArrayList<>();
		// Iterates a HashSet, so the returned attachments are not in the order the service listed
		// them.
		for (String requestId : requestIdSet) {
			AttachmentBase attachment = batchResponseContent.getResponseById(requestId, AttachmentBase::createFromDiscriminatorValue);
			// Each response is cast to TaskFileAttachment to read its bytes, so this code handles
			// only file attachments.
			attachments.add(getExchangeAttachment(attachment.getId(), attachment.getSize(), attachment.getName(),
					attachment.getContentType(), ((TaskFileAttachment)attachment).getContentBytes()));
		}

		return attachments;
	}

	/**
	 * Lists the task's attachments narrowed by a filter built from fileNames, then deletes each
	 * match with its own request.
	 */
	public void deleteAttachments(String uid, String[] fileNames) throws IOException {
		AttachmentBaseCollectionResponse attachmentCollectionResponse = graphServiceClient.me().todo().lists()
				.byTodoTaskListId(defaultTodoListId).tasks().byTodoTaskId(uid).attachments().get(requestConfig -> {
					// If getFilterToDeleteAttachments yields nothing, no filter is set and every
					// attachment in the returned page is deleted.
					getFilterToDeleteAttachments(fileNames).ifPresent(filter -> requestConfig.queryParameters.filter = filter);
				});
		for (AttachmentBase attachmentBase : attachmentCollectionResponse.getValue()) {
			graphServiceClient.me().todo().lists().byTodoTaskListId(defaultTodoListId).tasks().byTodoTaskId(uid).attachments()
					.byAttachmentBaseId(attachmentBase.getId()).delete();
		}
	}

	/**
	 * The id doubles as the extension name, and the value sits under one key in the extension's
	 * additional data, which is serialized as a property of the extension.
	 */
	private Extension getExtension(String id, String key, Object value) {
		OpenTypeExtension extension = new OpenTypeExtension();
		extension.setOdataType("microsoft.graph.openTypeExtension");
		extension.setExtensionName(id);
		extension.setId(id);
		HashMap<String, Object> additionalData = new HashMap<>();
		additionalData.put(key, value);
		extension.setAdditionalData(additionalData);
		return extension;
	}

	/**
	 * Order is fixed: ActualWork, TotalWork, BillingInfo, Mileage, Companies, PercentCompleted.
	 * modify relies on two calls giving the same order. Each ExchangeTask field is handed to
	 * setIfPresent with a callback that adds its extension.
	 */
	private List<Extension> getExtensions(ExchangeTask exchangeTask) {

		List<Extension> extensions = new ArrayList<>();

		setIfPresent(exchangeTask.getActualWork(),
				actualWork -> extensions.add(getExtension("Com.Adobe.ColdFusion.ActualWork", "actualWork", actualWork)));

		setIfPresent(exchangeTask.getTotalWork(),
				totalWork -> extensions.add(getExtension("Com.Adobe.ColdFusion.TotalWork", "totalWork", totalWork)));

		setIfPresent(exchangeTask.getBillingInfo(),
				billingInfo -> extensions.add(getExtension("Com.Adobe.ColdFusion.BillingInfo", "billingInfo", billingInfo)));

		setIfPresent(exchangeTask.getMileage(),
				mileage -> extensions.add(getExtension("Com.Adobe.ColdFusion.Mileage", "mileage", mileage)));

		setIfPresent(exchangeTask.getCompanies(),
				companies -> extensions.add(getExtension("Com.Adobe.ColdFusion.Companies", "companies", companies)));

		setIfPresent(exchangeTask.getPercentComplete(), percentCompleted -> extensions
				.add(getExtension("Com.Adobe.ColdFusion.PercentCompleted", "percentCompleted", percentCompleted)));

		return extensions;
	}

	/**
	 * Converts to the Graph model after normalizeTask has mutated the argument, so callers see the
	 * normalized status, percent and completion date on their own object afterwards.
	 */
	private TodoTask createTask(ExchangeTask exchangeTask) {

		TodoTask task = new TodoTask();
		// normalize
		this.normalizeTask(exchangeTask);

		// Dates are read as instants and placed in the JVM's default zone before getDateTime
		// converts them, so the server's zone setting affects the stored time.
		if (exchangeTask.getDateCompleted() != null) {
			task.setCompletedDateTime(
					getDateTime(ZonedDateTime.ofInstant(exchangeTask.getDateCompleted().toInstant(), ZoneId.systemDefault())));
		}
		// status
		setIfPresent(exchangeTask.getStatus(), status -> task.setStatus(getStatus(status)));

		// subject
		setIfPresent(exchangeTask.getSubject(), task::setTitle);

		// txt message
		setIfPresent(exchangeTask.getMessage(), message -> createItemBody(BodyType.Text, message), task::setBody);

		// html message 
		setIfPresent(exchangeTask.getHtmlMessage(), message -> createItemBody(BodyType.Html, message), task::setBody);

		// categories
		String categories;
		if ((categories = exchangeTask.getCategories()) != null) {
			// A string such as "Red,Blue" becomes the list ["Red", "Blue"].
			task.setCategories(splitCommaSeperatedString(categories));
		}

		// due date
		if (exchangeTask.getDueDate() != null) {
			task.setDueDateTime(getDateTime(ZonedDateTime.ofInstant(exchangeTask.getDueDate().toInstant(), ZoneId.systemDefault())));
		}
		// reminder date
		if (exchangeTask.getReminderDate() != null) {
			// The reminder date switches the reminder on here. The reminder flag is applied
			// further down, so when setIfPresent applies it, that flag decides the final state.
			task.setIsReminderOn(true);
			task.setReminderDateTime(
					getDateTime(ZonedDateTime.ofInstant(exchangeTask.getReminderDate().toInstant(), ZoneId.systemDefault())));
		}
		// start date
		if (exchangeTask.getStartDate() != null) {
			task.setStartDateTime(getDateTime(ZonedDateTime.ofInstant(exchangeTask.getStartDate().toInstant(), ZoneId.systemDefault())));
		}

		// priority
		setIfPresent(exchangeTask.getPriority(), priority -> task.setImportance(getPriority(priority)));

		// reminder flag
		setIfPresent(exchangeTask.getIsReminderSet(), task::setIsReminderOn);

		return task;
	}

	/**
	 * Maps a task read from Graph back to an ExchangeTask. Extensions are decoded only when the
	 * read expanded them.
	 */
	private ExchangeTask createTask(TodoTask task) {

		ExchangeTask exchangeTask = new ExchangeTask();

		if (task.getCompletedDateTime() != null) {
			exchangeTask.setDateCompleted(getDateTime(task.getCompletedDateTime()));
		}

		// Status and priority are always set. A null status becomes "Invalid", and a null
		// importance becomes 1.
		exchangeTask.setStatus(getStatus(task.getStatus()));
		exchangeTask.setPriority(getPriority(task.getImportance()));
		if (task.getStartDateTime() != null) {
			exchangeTask.setStartDate(getDateTime(task.getStartDateTime()));
		}
		if (task.getDueDateTime() != null) {
			exchangeTask.setDueDate(getDateTime(task.getDueDateTime()));
		}
		if (task.getReminderDateTime() != null) {
			exchangeTask.setReminderDate(getDateTime(task.getReminderDateTime()));
		}
		List<String> categoriesList = task.getCategories();

		// Non-null categories are joined with a trailing comma that is cut off below. For example,
		// ["Red", null, "Blue"] becomes "Red,Blue,", then "Red,Blue". An empty or null list leaves
		// categories unset.
		StringBuilder categoriesBuilder = new StringBuilder();
		if (categoriesList != null) {
			for (String category : categoriesList) {
				if (category == null)
					continue;
				categoriesBuilder.append(category).append(",");
			}
		}

		String categories = categoriesBuilder.toString();
		if (categories.length() > 0) {
			exchangeTask.setCategories(categories.substring(0, categories.length() - 1));
		}

		exchangeTask.setIsReminderSet(task.getIsReminderOn());
		exchangeTask.setId(task.getId());
		exchangeTask.setSubject(task.getTitle());

		ItemBody itemBody;
		if ((itemBody = task.getBody()) != null) {
			// An HTML body fills htmlMessage, and any other content type fills the plain message.
			// Only one of the two is set.
			switch (itemBody.getContentType()) {
				case Html:
					exchangeTask.setHtmlMessage(itemBody.getContent());
					break;
				default:
					exchangeTask.setMessage(itemBody.getContent());
					break;
			}
		}

		exchangeTask.setHasAttachment(task.getHasAttachments());
		
		if(task.getLastModifiedDateTime() != null) {
			// Graph gives an offset date-time. It is moved to the default zone only to get an
			// instant for java.util.Date.
			exchangeTask.setLastModified(Date.from(task.getLastModifiedDateTime().atZoneSameInstant(ZoneId.systemDefault()).toInstant()));
		}
		
		// The mapper turns an empty extension list into null before the list reaches the loop.
		setIfPresent(task.getExtensions(), extensions -> extensions.size() > 0 ? extensions : null, extensions -> {
			for (Extension extension : extensions) {
				Map<String, Object> additionalData = extension.getAdditionalData();
				// The cases match ids of the form "microsoft.graph.openTypeExtension." followed by
				// the name set by getExtension, and extensions with any other id are skipped. Work
				// values go through Cast::_int and percent through Cast::_float, while text values
				// are cast to String.
				switch (extension.getId()) {
					case "microsoft.graph.openTypeExtension.Com.Adobe.ColdFusion.ActualWork":
						setIfPresent(additionalData.get("actualWork"), Cast::_int, exchangeTask::setActualWork);
						break;
					case "microsoft.graph.openTypeExtension.Com.Adobe.ColdFusion.TotalWork":
						setIfPresent(additionalData.get("totalWork"), Cast::_int, exchangeTask::setTotalWork);
						break;
					case "microsoft.graph.openTypeExtension.Com.Adobe.ColdFusion.BillingInfo":
						setIfPresent((String) additionalData.get("billingInfo"), exchangeTask::setBillingInfo);
						break;
					case "microsoft.graph.openTypeExtension.Com.Adobe.ColdFusion.Companies":
						setIfPresent((String) additionalData.get("companies"), exchangeTask::setCompanies);
						break;
					case "microsoft.graph.openTypeExtension.Com.Adobe.ColdFusion.Mileage":
						setIfPresent((String) additionalData.get("mileage"), exchangeTask::setMileage);
						break;
					case "microsoft.graph.openTypeExtension.Com.Adobe.ColdFusion.PercentCompleted":
						setIfPresent(additionalData.get("percentCompleted"), Cast::_float, exchangeTask::setPercentComplete);
						break;
				}
			}
		});

		return exchangeTask;
	}

	/**
	 * Each set filter field adds one clause followed by the AND joiner. The result is a $filter
	 * string, or "" when no field is set.
	 */
	private String getFilter(TaskFilterInfo filter) {

		StringBuilder filterBuilder = new StringBuilder();

		// Completion, due, reminder and start dates compare the nested dateTime property of each
		// date-time object, using getDateStringISO without an offset.
		setIfPresent(
				filter.getFromDateCompleted(), dateCompleted -> QueryType.GE.getQuery(new String[] {"completedDateTime", "dateTime" },
				getDateStringISO(dateCompleted), true), value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));

		setIfPresent(filter.getToDateCompleted(), dateCompleted -> QueryType.LE.getQuery(new String[] { "completedDateTime", "dateTime" },
				getDateStringISO(dateCompleted), true), value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));

		setIfPresent(filter.getFromDueDate(), dueDate -> QueryType.GE.getQuery(new String[] { "dueDateTime", "dateTime" }, getDateStringISO(dueDate), true),
				value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));

		setIfPresent(filter.getToDueDate(), dueDate -> QueryType.LE.getQuery(new String[] { "dueDateTime", "dateTime" }, getDateStringISO(dueDate), true),
				value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));

		setIfPresent(filter.getFromReminderDate(),
				reminderDate -> QueryType.GE.getQuery(new String[] { "reminderDateTime", "dateTime" }, getDateStringISO(reminderDate), true),
				value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));

		setIfPresent(filter.getToReminderDate(),
				reminderDate -> QueryType.LE.getQuery(new String[] { "reminderDateTime", "dateTime" }, getDateStringISO(reminderDate), true),
				value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));

		setIfPresent(filter.getFromStartDate(),
				startDate -> QueryType.GE.getQuery(new String[] { "startDateTime", "dateTime" }, getDateStringISO(startDate), true),
				value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));

		setIfPresent(filter.getToStartDate(), startDate -> QueryType.LE.getQuery(new String[] { "startDateTime", "dateTime" }, getDateStringISO(startDate), true),
				value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));

		// Boolean values go in as the text of Boolean.toString, that is "true" or "false".
		setIfPresent(filter.getIsReminderSet(), isReminderSet -> QueryType.EQ.getQuery("isReminderOn", isReminderSet.toString()),
				value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));

		// Status and priority go through the same mappings used when writing, so "waiting" filters
		// on the WaitingOnOthers value and priority 2 on High.
		setIfPresent(filter.getStatus(), status -> QueryType.EQ.getQuery("status", getStatus(status).getValue(), true),
				value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));

		setIfPresent(filter.getPriority(), priority -> QueryType.EQ.getQuery("importance", getPriority(priority).getValue(), true),
				value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));

		setIfPresent(filter.getSubject(), subject -> QueryType.CONTAINS.getQuery("title", subject, true),
				value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));

		setIfPresent(filter.getMessage(), message -> QueryType.CONTAINS.getQuery(new String[] { "body", "content" }, message, true),
				value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));

		// lastModifiedDateTime is a plain offset date-time property, so it takes the offset form
		// of the date string.
		setIfPresent(filter.getFromLastModifiedDate(), 
				lastModifiedDate -> QueryType.GE.getQuery("lastModifiedDateTime", getDateStringISOWithOffset(lastModifiedDate)),
				value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));
		
		setIfPresent(filter.getToLastModifiedDate(), 
				lastModifiedDate -> QueryType.LE.getQuery("lastModifiedDateTime", getDateStringISOWithOffset(lastModifiedDate)),
				value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));
		
		// Each category adds its own any() clause with lambda variable i, joined by AND, so a task
		// matches only if it has every listed category.
		setIfPresent(filter.getCategories(), value -> {	
			List<String> categoriesList = splitCommaSeperatedString(value);
			StringBuilder queryBuilder = new StringBuilder();
			categoriesList.forEach(category -> queryBuilder.append(getAnyFilter(category, QueryType.EQ, new String[] { "i" }, "categories")).append(QueryType.AND.getSpaced()));
			return queryBuilder.toString();
		}, filterBuilder::append);
		
		// The last clause leaves a trailing joiner, which trimAnd is given to remove. An empty
		// builder skips the trim.
		return filterBuilder.length() > 0 ? trimAnd(filterBuilder.toString()) : filterBuilder.toString();
	}

	/**
	 * Matching ignores case, so "In_Progress" and "in_progress" both give InProgress. Null and
	 * unknown text both fall back to NotStarted.
	 */
	private TaskStatus getStatus(String status) {
		if (status == null)
			return TaskStatus.NotStarted;

		final String NOT_STARTED = "not_started";
		final String IN_PROGRESS = "in_progress";
		final String COMPLETED = "completed";
		final String WAITING = "waiting";
		final String DEFERRED = "deferred";

		TaskStatus result;
		// The case labels are final local Strings, which count as compile-time constants and so
		// may be used as switch labels.
		switch (status.toLowerCase()) {
			case NOT_STARTED:
				result = TaskStatus.NotStarted;
				break;
			case IN_PROGRESS:
				result = TaskStatus.InProgress;
				break;
			case COMPLETED:
				result = TaskStatus.Completed;
				break;
			case WAITING:
				result = TaskStatus.WaitingOnOthers;
				break;
			case DEFERRED:
				result = TaskStatus.Deferred;
				break;
			default:
				result = TaskStatus.NotStarted;
		}
		return result;
	}

	/**
	 * Reverse of the mapping above, giving capitalized names. A null or unmapped TaskStatus gives
	 * "Invalid".
	 */
	private String getStatus(TaskStatus taskStatus) {
		if (taskStatus == null)
			return "Invalid";

		String statusName;
		switch (taskStatus) {
			case NotStarted:
				statusName = "Not_Started";
				break;
			case InProgress:
				statusName = "In_Progress";
				break;
			case Completed:
				statusName = "Completed";
				break;
			case Deferred:
				statusName = "Deferred";
				break;
			case WaitingOnOthers:
				statusName = "Waiting";
				break;
			default:
				statusName = "Invalid";
		}
		return statusName;
	}

	/**
	 * Maps Low, Normal and High to 0, 1 and 2. Null gives 1, and any other constant gives -1.
	 */
	private Integer getPriority(Importance importance) {
		if (importance == null)
			return 1;
		Integer priorityValue;
		switch (importance) {
			case Low:
				priorityValue = 0;
				break;
			case Normal:
				priorityValue = 1;
				break;
			case High:
				priorityValue = 2;
				break;
			default:
				priorityValue = -1;
		}
		return priorityValue;
	}

	/**
	 * The reverse mapping sends null and every value outside 0 to 2 to Normal. For example,
	 * priority 5 is written as Normal and reads back as 1.
	 */
	private Importance getPriority(Integer priority) {
		if (priority == null)
			return Importance.Normal;

		Importance importance;
		switch (priority) {
			case 0:
				importance = Importance.Low;
				break;
			case 1:
				importance = Importance.Normal;
				break;
			case 2:
				importance = Importance.High;
				break;
			default:
				importance = Importance.Normal;
		}
		return importance;
	}

	/**
	 * Method to normalise a task object
	 *
	 **/
	private void normalizeTask(ExchangeTask task) {
		// to normalize a ExchangeTask object i.e. to set the status, percentComplete
		// and dateCompleted fields of a task according to entered values
	
		String status = task.getStatus();
		Float percentage = task.getPercentComplete();
		Date completeDate = task.getDateCompleted();
	
		// Status wins over the other fields. For example, "In_Progress" with 100 percent gives 0
		// percent and no date. With no status, 50 percent gives "In_Progress" and clears the date,
		// and 0 percent gives "Not_Started". Any status other than Completed or Not_Started is
		// treated as started.
		if (status != null) {
			// Check the case when status is not null
			if ("Completed".equalsIgnoreCase(status)) {
				// completed: 100 percent, completion date defaults to now
				task.setPercentComplete(100f);
	
				if (completeDate == null) {
					task.setDateCompleted(
							Date.from(ZonedDateTime.now().toInstant()));
				}
	
			} else if (!"Not_Started".equalsIgnoreCase(status)) {
				// started but not completed: no completion date, below 100 percent
				task.setDateCompleted(null);
		
				// Only 100 percent or more is reset to 0. A value below 100 is kept as it is.
				if(percentage != null && percentage >= 100f) {
					task.setPercentComplete(0f);
				}
		
			} else {
				// not started: no completion date, 0 percent
				task.setDateCompleted(null);
				task.setPercentComplete(0f);
			}
		} else if (percentage != null) {
			// Check the case when status is null and percentage is not null
			 if (percentage >= 100f) {
					// fully done: mark completed
					task.setStatus("Completed");
					task.setPercentComplete(100f);
		
					if (completeDate == null) {
						task.setDateCompleted(Date.from(ZonedDateTime.now().toInstant()));
					}
			 } else{
				 task.setDateCompleted(null);


				 // A negative percentage falls to the else branch here, so it becomes
				 // "Not_Started" with 0 percent.
				 if(percentage > 0f){
					 task.setStatus("In_Progress");
				 }
				else
						{
							// nothing done yet
							task.setStatus("Not_Started");
							task.setPercentComplete(0f);
						}
			 }
	
		} else if (completeDate != null) {
			// only a completion date given: treat as completed
			task.setStatus("Completed");
			task.setPercentComplete(100f);
			// Sets the completion date that was given, so a task with only a date becomes
			// Completed at 100 percent with that date.
			task.setDateCompleted(completeDate);
		}
	
		// Applies to every branch above: a task with a completion date always leaves with its
		// reminder off.
		if (task.getDateCompleted() != null && task.getIsReminderSet() != null && task.getIsReminderSet()) {
			task.setIsReminderSet(Boolean.FALSE);
		}
	}

	/**
	 * Builds one file attachment per name/content pair. The arrays must have the same length, and
	 * every content must be a byte[].
	 */
	private List<TaskFileAttachment> getTaskAttachments(String attachedFileNames[], Object[] attachedFileContents) {

		List<TaskFileAttachment> attachments = new ArrayList<>();
		if (attachedFileNames.length != attachedFileContents.length) {
			throw new GraphException(RB.getString(this, "GraphConnection.attachmentCountMismatch",
					new Object[] { attachedFileNames.length, attachedFileContents.length }));
		}
		for (int i = 0; i < attachedFileNames.length; i++) {
			// Content that is not a byte[] throws at the first bad index, naming that file, so
			// nothing is returned for the pairs already built.
			if (attachedFileContents[i] instanceof byte[] == false) {
				throw new GraphException(RB.getString(this, "GraphConnection.attachmentInvalidType",
						new Object[] { attachedFileNames[i], attachedFileContents[i] }));
			}
			TaskFileAttachment fileAttachment = new TaskFileAttachment();
			fileAttachment.setContentBytes((byte[]) attachedFileContents[i]);
			fileAttachment.setName(attachedFileNames[i]);
			// The MIME type is guessed from the file name, and when no guess is found the content
			// type is left unset.
			String mimeType = MimeTypeUtils.guessMimeType(attachedFileNames[i]);
			if (null != mimeType)
				fileAttachment.setContentType(mimeType);
			attachments.add(fileAttachment);
		}
		return attachments;
	}
}
