package com.elterix.common.env;

import java.util.Map;

/** The environment of the secure element's device: which device, and its headers. */
public interface IEnv {
    void SetDevice(String device);

    Map<String, String> fetchEnv();
}
