// Stand-in for the speech SDK's error: the app uses it only as the type of onCompleted's parameter; the stand-in
// always reports null (no error).
package com.iflytek.cloud;

public class SpeechError extends Exception {
}
