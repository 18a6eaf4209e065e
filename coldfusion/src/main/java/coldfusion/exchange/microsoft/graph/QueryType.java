package coldfusion.exchange.microsoft.graph;

/**
 * Each operator renders an OData filter or search fragment. Its FilterType picks the layout.
 */
public enum QueryType {
    EQ("eq", QueryType.FilterType.COMPARISON),
    NEQ("ne", QueryType.FilterType.COMPARISON),
    LE("le", QueryType.FilterType.COMPARISON),
    GE("ge", QueryType.FilterType.COMPARISON),
    /**
     * AND and OR use the infix layout, so key and value are the left and right clauses, as in "a
     * and b".
     */
    AND("and", QueryType.FilterType.COMPARISON),
    OR("or", QueryType.FilterType.COMPARISON),
    COLON(":", QueryType.FilterType.SEARCH_COMPARISION),
    CONTAINS("contains", QueryType.FilterType.FUNCTION),
    ANY("any", QueryType.FilterType.LAMBDA_EXPRESSION);

    private final String name;
    private final QueryType.FilterType filterType;

    private QueryType(String name, QueryType.FilterType filterType) {
        this.name = name;
        this.filterType = filterType;
    }

    public String getQuery(String key, String value) {
        return this.getQuery(key, value, false);
    }

    public String getQuery(String key, String value, boolean isQuoted) {
        String q = isQuoted ? "'" + value.replace("'", "''") + "'" : value;
        return this.buildQuery(key, q);
    }

    public String getQuery(String[] keyPath, String value, boolean isQuoted) {
        String q = isQuoted ? "'" + value.replace("'", "''") + "'" : value;
        String key = this.buildKey(keyPath);
        return this.buildQuery(key, q);
    }

    /**
     * With key "subject" and quoted value 'x': EQ gives "subject eq 'x'", CONTAINS gives
     * "contains(subject,'x')", and COLON gives "subject:'x'".
     */
    private String buildQuery(String key, String value) {
        switch(this.filterType) {
            case FUNCTION:
                return this.name + "(" + key + "," + value + ")";
            case SEARCH_COMPARISION:
                return key + this.name + value;
            case COMPARISON:
                return key + " " + this.name + " " + value;
            case LAMBDA_EXPRESSION:
                return key + "/" + this.name + "(" + value + ")";
            default:
                // Reached only if FilterType gains a constant without a case here.
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * For example, {"start","dateTime"} gives "start/dateTime", and an empty path gives "".
     */
    private String buildKey(String[] keyPath) {
        StringBuilder keyBuilder = new StringBuilder();
        String[] parts = keyPath;
        int count = keyPath.length;

        for(int i = 0; i < count; ++i) {
            String key = parts[i];
            keyBuilder.append(key).append("/");
        }

        // drop the trailing separator
        return keyBuilder.length() > 0 ? keyBuilder.deleteCharAt(keyBuilder.length() - 1).toString() : keyBuilder.toString();
    }

    public String getSpaced() {
        return " " + this.name + " ";
    }

    private static enum FilterType {
        COMPARISON,
        SEARCH_COMPARISION,
        FUNCTION,
        LAMBDA_EXPRESSION;

        private FilterType() {
        }
    }
}
