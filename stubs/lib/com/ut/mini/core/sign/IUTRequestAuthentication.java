/* Stand-in for the UT analytics SDK (shared/DESIGN.md): accepts the calls and logs each hit. */
package com.ut.mini.core.sign;

public interface IUTRequestAuthentication {
    String getAppkey();

    String getSign(String toBeSigned);
}
