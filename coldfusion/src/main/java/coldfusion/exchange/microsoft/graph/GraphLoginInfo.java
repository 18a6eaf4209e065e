package coldfusion.exchange.microsoft.graph;

import coldfusion.exchange.ExchangeLoginInfo;

/**
 * Login settings for Graph. Sign-in is by bearer token, and the exchange host holds the Graph base
 * URL, preset to the global endpoint with https; setting the host points the connection elsewhere.
 */
public class GraphLoginInfo extends ExchangeLoginInfo {

    private String accessToken;
    private String refreshToken;

    public GraphLoginInfo(String version) {
        setExchangeVersion(version);
        setExchangeHost(GraphConstants.MICROSOFT_GLOBAL_CLOUD_ENDPOINT);
        setProtocol(GraphConstants.MICROSOFT_PROTOCOL);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
