/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android;

public enum Environment {
    TEST, PRE, ONLINE
}
