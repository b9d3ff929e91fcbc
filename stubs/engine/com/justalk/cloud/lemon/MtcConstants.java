// Stand-in for the native communication engine: the shared result codes.
package com.justalk.cloud.lemon;

public interface MtcConstants {
    int ZOK = 0;
    int ZFAILED = 1;
    int ZFALSE = 0;
    int ZINVALIDID = 0xFFFFFFFF;
    int ZMAXUINT = 0xFFFFFFFF;
}
