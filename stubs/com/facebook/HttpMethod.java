// Stand-in for the Facebook SDK's HTTP method of a graph request.
package com.facebook;

public enum HttpMethod {
	GET,
	POST
}
