// Stand-in for the push service's alias/tags result callback: told the code (0 = set) with the alias and tags now
// kept, on the main looper.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	void gotResult(int code, String alias, Set<String> tags);
}
