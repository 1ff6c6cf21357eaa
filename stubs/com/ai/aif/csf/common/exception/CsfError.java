// Stand-in for the service framework's CsfError: error codes with their message patterns.
package com.ai.aif.csf.common.exception;

public enum CsfError {
	COMMON_ERROR_CODE("CSF-000000", "{0}"),
	BUSINESS_EXECUTE_EXCEPTION("CSF-000001", "业务执行异常: {0}"),
	SET_USERINFO_BY_HANDLER_ERROR("CSF-000002", "设置用户信息失败: {0}");

	private final String code;
	final String pattern;

	CsfError(String code, String pattern) {
		this.code = code;
		this.pattern = pattern;
	}

	public String code() {
		return code;
	}
}
