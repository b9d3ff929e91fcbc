// Stand-in for the native communication engine: exposes the result codes as Mtc.ZOK.
package com.justalk.cloud.lemon;

public class Mtc implements MtcConstants {
}
