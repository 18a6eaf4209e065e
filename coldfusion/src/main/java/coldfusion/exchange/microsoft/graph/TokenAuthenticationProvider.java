/*
 * Adds a bearer Authorization header to each Kiota request it is asked to authenticate, using the
 * access token given at construction as-is with no renewal here.
 */
package coldfusion.exchange.microsoft.graph;

import com.microsoft.kiota.RequestInformation;
import com.microsoft.kiota.authentication.AuthenticationProvider;

import java.util.Map;

public class TokenAuthenticationProvider implements AuthenticationProvider {
    private final String accessToken;
    private final String refreshToken;

    public TokenAuthenticationProvider(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    @Override
    public void authenticateRequest(RequestInformation request, Map<String, Object> additionalAuthenticationContext) {
        request.headers.tryAdd("Authorization", "Bearer " + this.accessToken);
    }
}
