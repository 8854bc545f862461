package stubs.ddt;

import com.garrobex.tokenservice.ITokenService;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's token service (ServiceManager "TokenService"): keeps the tokens
 * installed on the device by name, with their payloads.
 */
public class TokenServiceStub extends ITokenService.Stub {
    private final Map<String, String> mTokens = new HashMap<>();

    /** Registers a token service holding no token. */
    public static TokenServiceStub install() {
        TokenServiceStub service = new TokenServiceStub();
        ShadowServiceManager.addBinderService("TokenService", ITokenService.class, service);
        return service;
    }

    /** Installs a token. */
    public synchronized void put(String tokenName, String payload) {
        mTokens.put(tokenName, payload);
    }

    @Override
    public synchronized int isTokenPresent(String tokenName) {
        return mTokens.containsKey(tokenName) ? 1 : 0;
    }

    @Override
    public synchronized String getTokenPayload(String tokenName) {
        return mTokens.get(tokenName);
    }
}
