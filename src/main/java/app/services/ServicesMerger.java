/*
 * Merges two JSON documents of the form {"services": [...]} into one holding the union of their
 * entries. mergeServices returns the stored text unchanged when both strings are equal. Otherwise
 * unionServiceLists parses each non-empty input, collects its service strings in a set and writes
 * them back into a new services array.
 */
package app.services;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesMerger {

    public static String mergeServices(String servicesInDb, String incomingServices) throws JSONException {
        // Check if services changed in server
        String updateUponstartup = servicesInDb;
        // Only exact text equality skips the merge. Documents with the same services in a
        // different order or spacing still go through the full union.
        if (!servicesInDb.equals(incomingServices)) {

            updateUponstartup = unionServiceLists(servicesInDb, incomingServices);
        }
        return updateUponstartup;
    }

    private static String unionServiceLists(String servicesInDb, String incomingServices) throws JSONException {
        // Union of both services
        Set unionSet = new HashSet<String>();
        // If table is empty new services overrides it
        if (!TextUtils.isEmpty(servicesInDb)) {
            // A non-empty string that is not a JSON object with a services array throws
            // JSONException, which propagates to the caller.
            JSONArray servicesJsonArray = new JSONObject(servicesInDb).getJSONArray("services");
            for (int i = 0; i < servicesJsonArray.length(); i++) {
                unionSet.add(servicesJsonArray.getString(i));
            }
        }
        // If retreived from server are not empty
        if (!TextUtils.isEmpty(incomingServices)) {
            JSONArray servicesFromServerJsonArray = new JSONObject(incomingServices).getJSONArray("services");
            for (int i = 0; i < servicesFromServerJsonArray.length(); i++) {
                unionSet.add(servicesFromServerJsonArray.getString(i));
            }
        }
        // If both are empty
        if (unionSet.isEmpty()) {
            // Returned as an empty string rather than as an empty services object.
            return "";
        }
        JSONObject unionJsonContainer = new JSONObject();
        JSONArray unionArray = new JSONArray();
        for (String servicesId : (Iterable<String>) unionSet) {
            unionArray.put(servicesId);
        }
        unionJsonContainer.put("services", unionArray);
        return unionJsonContainer.toString();
    }
}
