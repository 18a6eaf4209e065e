package coldfusion.runtime;

import java.util.ArrayList;

/** Stands in for the host engine: a page-level array. */
public class Array extends ArrayList<Object> {
}
