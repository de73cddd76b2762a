package com.elterix.common;

import java.util.Map;

/** The device headers a request to the card server carries. */
public interface IEnvParam {
    Map<String, String> fetchEnv();
}
