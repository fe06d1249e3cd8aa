// Stand-in for the agent-registration framework's JSON object.
package com.site24x7.plus.server.util;

import org.json.JSONObject;

public class JSONObjectWrapper extends JSONObject {
}
