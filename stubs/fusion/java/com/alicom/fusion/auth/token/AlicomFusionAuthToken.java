// Stand-in for the carrier phone sign-in SDK (not the real SDK), written for this project.
package com.alicom.fusion.auth.token;

/** The auth token the app fetched from its server, checked by AlicomFusionBusiness. */
public class AlicomFusionAuthToken {
    private String authToken;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
