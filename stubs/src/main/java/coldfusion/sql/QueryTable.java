package coldfusion.sql;

import java.util.ArrayList;

/**
 * Stands in for the host engine: a page-level query. Subclasses set meta, col_count and col_names,
 * then add rows; a row array is kept as given, so cells set after addRow show.
 */
public class QueryTable {
	protected QueryTableMetaData meta;
	protected int col_count;
	protected String[] col_names;
	protected int row_count;

	private final ArrayList<Object[]> rows = new ArrayList<>();

	public void addRow(Object[] row) {
		rows.add(row);
		row_count++;
	}

	public void ensureCapacity(int rowCount) {
		rows.ensureCapacity(rowCount);
	}

	public String[] getColumnNames() {
		return col_names;
	}

	public int getRowCount() {
		return row_count;
	}

	/** row and col from 0 */
	public Object getValue(int row, int col) {
		return rows.get(row)[col];
	}

	/** row from 0; the column name is matched without case */
	public Object getValue(int row, String column) {
		for (int i = 0; i < col_names.length; i++) {
			if (col_names[i].equalsIgnoreCase(column)) {
				return getValue(row, i);
			}
		}
		throw new IllegalArgumentException("No column " + column + ".");
	}
}
