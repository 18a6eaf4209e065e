package coldfusion.exchange;

/**
 * The folder type used where a folder is created, updated or read with its extended details.
 * It carries no fields beyond ExchangeFolder.
 */
public class ExchangeFolderExtendedInfo extends ExchangeFolder {
}
