// Stand-in for the Facebook SDK's logging switches: what Request writes to the log (tag "Request").
package com.facebook;

public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS,
	INCLUDE_RAW_RESPONSES,
	DEVELOPER_ERRORS
}
