package coldfusion.tagext.validation;

/** Stands in for the host engine: a tag was used without an attribute it needs. */
public class RequiredAttributesException extends RuntimeException {

	public RequiredAttributesException(String tagName, String attributes) {
		super("The tag " + tagName + " requires the attribute(s): " + attributes + ".");
	}
}
