package coldfusion.util;

/** Stands in for the host engine: an object the page dump shows by label and metadata. */
public interface CFDumpable {
	String getLabel();

	Object getMetadata();
}
