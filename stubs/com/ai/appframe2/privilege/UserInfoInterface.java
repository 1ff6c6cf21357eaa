// Stand-in for the application framework's UserInfoInterface: the session user.
package com.ai.appframe2.privilege;

public interface UserInfoInterface {
	Object get(String key);
}
