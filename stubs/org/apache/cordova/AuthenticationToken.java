// Stand-in for Apache Cordova's AuthenticationToken: a user name and password kept for an HTTP auth
// challenge (host + realm) of the web view.
package org.apache.cordova;

public class AuthenticationToken {

    private final String userName;
    private final String password;

    public AuthenticationToken(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
