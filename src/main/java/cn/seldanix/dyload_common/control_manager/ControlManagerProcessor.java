package cn.seldanix.dyload_common.control_manager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes the commands and queries that the launcher, the loader and the core send one another
 * when they run in one process. Each component registers its own processor.
 */
public abstract class ControlManagerProcessor {
    public static final int RESULT_UNSUPPORTED = -1;

    /** Carries out a command; args may be null. */
    public abstract int postCommand(int command, JSONObject args);

    /** Answers a query into result, under "retval". */
    public abstract int postQuery(int query, JSONObject result);

    /**
     * A null array throws NullPointerException in the loop. Each item is put as it stands, with no
     * conversion.
     */
    public static JSONArray convArrayToJSONArray(Object[] array) {
        JSONArray json_array = new JSONArray();
        for (Object item : array) {
            json_array.put(item);
        }
        return json_array;
    }
}
