package coldfusion.exchange.webservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The suggested meeting times of one day, with the quality of the day as a whole.
 */
public class Suggestion {

	private Date date;
	private String quality;
	private List<TimeSuggestion> timeSuggestions = new ArrayList<TimeSuggestion>();

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public List<TimeSuggestion> getTimeSuggestions() {
		return timeSuggestions;
	}

	public void addTimeSuggestion(TimeSuggestion timeSuggestion) {
		timeSuggestions.add(timeSuggestion);
	}
}
