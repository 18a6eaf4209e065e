package coldfusion.exchange;

/**
 * How folders and conversations are removed: moved to Deleted Items, moved to the recoverable
 * items (soft), or removed for good (hard).
 */
public enum DeleteType {
	MoveToDeletedItems, SoftDelete, HardDelete
}
