// Stand-in for the Facebook SDK's GraphResponse: the app only names the type.
package com.facebook;

public final class GraphResponse {

    GraphResponse() {}
}
