package coldfusion.tagext;

import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.tagext.TagSupport;

/** Stands in for the host engine: the base of its tag handlers. */
public class GenericTag extends TagSupport {

	public PageContext getPageContext() {
		return pageContext;
	}

	/** The name the tag has on a page. */
	public String getTagPublicName() {
		return tagNameFromClass();
	}

	/** "cf" plus the lower-cased class name without a trailing "Tag": ExchangeMailTag gives cfexchangemail. */
	protected String tagNameFromClass() {
		String name = getClass().getSimpleName();
		if (name.endsWith("Tag")) {
			name = name.substring(0, name.length() - 3);
		}
		return "cf" + name.toLowerCase(java.util.Locale.ROOT);
	}
}
