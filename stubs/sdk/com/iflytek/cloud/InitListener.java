// Stand-in for the speech SDK's init listener: told code 0 on the main looper when a synthesizer is created.
package com.iflytek.cloud;

public interface InitListener {

	void onInit(int code);
}
