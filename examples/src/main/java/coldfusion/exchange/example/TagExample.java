package coldfusion.exchange.example;

import coldfusion.exchange.ExchangeConnection;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.net.exchange.ExchangeConnectionTag;
import coldfusion.tagext.net.exchange.ExchangeMailTag;
import coldfusion.tagext.net.exchange.ExchangeTag;
import coldfusion.tagext.net.exchange.ExchangeTaskTag;

import jakarta.servlet.jsp.PageContext;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.springframework.mock.web.MockPageContext;

/**
 * Plays the host engine for one page with one Exchange tag: makes the page context, sets the
 * attributes given as name=value through the tag's setters (a value in braces is a JSON struct),
 * runs the tag and prints each page variable it set as the host's dump would. The pair
 * exchangeserverversion=V sets the application setting instead of a tag attribute.
 * Usage: TagExample cfexchangemail|cfexchangetask|cfexchangeconnection name=value...
 */
public final class TagExample {

	public static void main(String[] args) throws Exception {
		Class<? extends ExchangeTag> type = Map.of("cfexchangemail", ExchangeMailTag.class, "cfexchangetask",
				ExchangeTaskTag.class, "cfexchangeconnection", ExchangeConnectionTag.class).get(args[0].toLowerCase());
		ExchangeTag tag = type.getConstructor().newInstance();
		PageContext page = new MockPageContext();
		tag.setPageContext(page);
		for (int i = 1; i < args.length; i++) {
			String name = args[i].substring(0, args[i].indexOf('=')), value = args[i].substring(name.length() + 1);
			if (name.equalsIgnoreCase("exchangeserverversion")) {
				FusionContext.setCurrent(new FusionContext("example"));
				ApplicationScopeTracker.setApplicationScope("example", new ApplicationScope(Map.of(name.toLowerCase(), value)));
			} else {
				set(tag, name, value);
			}
		}
		tag.doStartTag();
		tag.doEndTag();
		for (String var : Collections.list(page.getAttributeNamesInScope(PageContext.PAGE_SCOPE))) {
			System.out.println(var + ":");
			dump(page.getAttribute(var));
		}
	}

	/** Calls the setter named like the attribute, without case, converting the value to its type. */
	private static void set(ExchangeTag tag, String name, String value) throws Exception {
		for (Method m : tag.getClass().getMethods()) {
			if (m.getName().equalsIgnoreCase("set" + name) && m.getParameterCount() == 1) {
				Class<?> p = m.getParameterTypes()[0];
				m.invoke(tag, p == int.class ? Cast._int(value) : p == boolean.class ? Cast._boolean(value)
						: value.startsWith("{") ? JSONUtils.deserializeJSON(value) : value);
				return;
			}
		}
		throw new IllegalArgumentException("No attribute " + name + " on " + tag.getTagPublicName());
	}

	private static void dump(Object value) {
		if (value instanceof QueryTable) {
			QueryTable q = (QueryTable) value;
			System.out.println("  " + String.join(" | ", q.getColumnNames()));
			for (int r = 0; r < q.getRowCount(); r++) {
				StringBuilder row = new StringBuilder("  ");
				for (int c = 0; c < q.getColumnNames().length; c++) {
					row.append(c == 0 ? "" : " | ").append(q.getValue(r, c));
				}
				System.out.println(row);
			}
			System.out.println("  (" + q.getRowCount() + " rows)");
		} else if (value instanceof ExchangeConnection) {
			System.out.println("  " + ((ExchangeConnection) value).getLabel() + " " + ((ExchangeConnection) value).getMetadata());
		} else {
			System.out.println("  " + value);
		}
	}
}
