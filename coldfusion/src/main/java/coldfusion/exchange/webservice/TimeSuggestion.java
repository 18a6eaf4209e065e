/*
 * Mutable holder of one suggested time: the conflicts list is created empty with each instance and
 * grows only through addConflict. getConflicts hands back that same list, so changes made through
 * it show in this object. workTime is false until set.
 */
package coldfusion.exchange.webservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One suggested meeting time with its quality and the attendees' conflicts at that time.
 */
public class TimeSuggestion {

	private Date meetingTime;
	private String quality;
	private boolean workTime;
	private List<Conflict> conflicts = new ArrayList<Conflict>();

	public Date getMeetingTime() {
		return meetingTime;
	}

	public void setMeetingTime(Date meetingTime) {
		this.meetingTime = meetingTime;
	}

	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public boolean isWorkTime() {
		return workTime;
	}

	public void setWorkTime(boolean workTime) {
		this.workTime = workTime;
	}

	public List<Conflict> getConflicts() {
		return conflicts;
	}

	public void addConflict(Conflict conflict) {
		conflicts.add(conflict);
	}
}
