// Stand-in for ProbeJS's mod class (1.20.1): its shared HTTP client only.
package com.probejs;

import java.net.http.HttpClient;

public class ProbeJS {
    public static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();
}
