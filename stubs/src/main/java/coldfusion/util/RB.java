package coldfusion.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stands in for the host engine: localized texts. A text is read from messages.properties in the
 * package of the context's class, else of its superclasses; a key found nowhere is returned as is.
 * Arguments, when given, are applied with MessageFormat.
 */
public final class RB {
	private RB() {
	}

	public static String getString(Object ctx, String key) {
		String text = find(ctx, key);
		return text == null ? key : text;
	}

	public static String getString(Object ctx, String key, Object arg) {
		return getString(ctx, key, new Object[] {arg});
	}

	public static String getString(Object ctx, String key, Object[] args) {
		String text = find(ctx, key);
		return text == null ? key : MessageFormat.format(text, args);
	}

	/** null when no bundle has the key */
	private static String find(Object ctx, String key) {
		Class<?> c = ctx instanceof Class ? (Class<?>) ctx : ctx.getClass();
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			if (c.getClassLoader() == null) {
				continue;
			}
			String pkg = c.getPackageName();
			try {
				ResourceBundle bundle = ResourceBundle.getBundle(pkg.isEmpty() ? "messages" : pkg + ".messages", Locale.ROOT, c.getClassLoader());
				if (bundle.containsKey(key)) {
					return bundle.getString(key);
				}
			} catch (MissingResourceException noBundle) {
				// try the superclass
			}
		}
		return null;
	}
}
