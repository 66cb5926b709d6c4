package com.evralix.gdusocketmodel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * A file to upload to the aircraft; its JSON descriptor goes first.
 */
public class UpdateFile_Bean {

    public String pathLocal;
    public String md5_Str;
    public int id;
    public boolean isJson;
    private String pathDrone;

    public void setPathDrone(String pathDrone) {
        this.pathDrone = pathDrone;
    }

    /** id, name, size, md5, isJson and the aircraft's path; null when it can't be built. */
    public String toJson() {
        try {
            File file = new File(pathLocal);
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("name", file.getName());
            json.put("size", file.length());
            json.put("md5", md5_Str);
            json.put("isJson", isJson);
            json.put("path", pathDrone);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
