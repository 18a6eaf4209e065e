package coldfusion.sql;

/** Stands in for the host engine: the column labels of a query. */
public class QueryTableMetaData {
	private final String[] labels;

	public QueryTableMetaData(String[] labels) {
		this.labels = labels;
	}

	public int getColumnCount() {
		return labels.length;
	}

	public String[] getColumnLabels() {
		return labels;
	}
}
