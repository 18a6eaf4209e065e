/*
 * Formats single OData clauses: each constant pairs an operator token with a layout kind that
 * decides where the key and value go, after optional quoting of the value.
 */
package coldfusion.exchange.microsoft.graph;

public enum QueryType {
    EQ("eq", FilterType.COMPARISON),
    NEQ("ne", FilterType.COMPARISON),
    LE("le", FilterType.COMPARISON),
    GE("ge", FilterType.COMPARISON),
    AND("and", FilterType.COMPARISON),
    OR("or", FilterType.COMPARISON),
    COLON(":", FilterType.SEARCH_COMPARISION),
    CONTAINS("contains", FilterType.FUNCTION),
    ANY("any", FilterType.LAMBDA_EXPRESSION);

    private final String name;
    private final FilterType filterType;

    QueryType(String name, FilterType filterType) {
        this.name = name;
        this.filterType = filterType;
    }

    public String getQuery(String key, String value) {
        return getQuery(key, value, false);
    }

    public String getQuery(String key, String value, boolean isQuoted) {
        // Quoting doubles inner quotes, so EQ with key subject and value O'Brien gives subject eq
        // 'O''Brien'. A null value with quoting on throws NullPointerException.
        String q = isQuoted ? "'" + value.replace("'", "''") + "'" : value;
        return buildQuery(key, q);
    }

    public String getQuery(String[] keyPath, String value, boolean isQuoted) {
        String q = isQuoted ? "'" + value.replace("'", "''") + "'" : value;
        // Path segments are joined by slashes, so {from, emailAddress, address} becomes
        // from/emailAddress/address; an empty array gives an empty key.
        String key = buildKey(keyPath);
        return buildQuery(key, q);
    }

    /**
     * CONTAINS gives contains(key,value), COLON gives key:value with no spaces, and ANY gives
     * key/any(value).
     */
    private String buildQuery(String key, String value) {
        switch (filterType) {
            case FUNCTION:
                return this.name + "(" + key + "," + value + ")";
            case SEARCH_COMPARISION:
                return key + this.name + value;
            case COMPARISON:
                return key + " " + this.name + " " + value;
            case LAMBDA_EXPRESSION:
                return key + "/" + this.name + "(" + value + ")";
            default:
                // Not reached, since every FilterType value has a case above.
                throw new IncompatibleClassChangeError();
        }
    }

    private String buildKey(String[] keyPath) {
        StringBuilder keyBuilder = new StringBuilder();
        for (String key : keyPath) {
            keyBuilder.append(key).append("/");
        }

        // drop the trailing separator
        return keyBuilder.length() > 0 ? keyBuilder.deleteCharAt(keyBuilder.length() - 1).toString() : keyBuilder.toString();
    }

    public String getSpaced() {
        // The padding lets callers join clauses; for example, AND gives " and ".
        return " " + this.name + " ";
    }

    private enum FilterType {
        COMPARISON,
        SEARCH_COMPARISION,
        FUNCTION,
        LAMBDA_EXPRESSION
    }
}
