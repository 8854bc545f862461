package stubs.helpers;

import com.garrobex.tokenservice.ITokenService;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's token service (ServiceManager "TokenService"): keeps the installed
 * tokens by name with their payloads.
 */
public class TokenService extends ITokenService.Stub {
    private final Map<String, String> mTokens = new HashMap<>();

    /**
     * Publishes a new, empty token service under its ServiceManager name.
     */
    public static TokenService register() {
        TokenService service = new TokenService();
        ShadowServiceManager.addBinderService("TokenService", ITokenService.class, service);
        return service;
    }

    public void install(String tokenName, String payload) {
        mTokens.put(tokenName, payload);
    }

    @Override
    public int isTokenPresent(String tokenName) {
        return mTokens.containsKey(tokenName) ? 1 : 0;
    }

    @Override
    public String getTokenPayload(String tokenName) {
        return mTokens.get(tokenName);
    }
}
