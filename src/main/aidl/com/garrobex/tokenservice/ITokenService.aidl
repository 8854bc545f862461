package com.garrobex.tokenservice;

/** The token service (ServiceManager "TokenService"). */
interface ITokenService {
    /** 1 if the named token is installed. */
    int isTokenPresent(String tokenName);
    String getTokenPayload(String tokenName);
}
