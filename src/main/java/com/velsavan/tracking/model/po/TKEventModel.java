package com.velsavan.tracking.model.po;

import java.util.ArrayList;
import java.util.List;

/**
 * An event of tracking_config.json "events": its name and the recorders (one per provider) that
 * send it. JSON keys: "name", "recorderGroup".
 */
public class TKEventModel {
    public String name;
    public List<TKEventRecorderModel> recorderGroup = new ArrayList<>();

    public TKEventModel() {
    }

    public TKEventModel(String name) {
        this.name = name;
    }

    public void addRecorder(TKEventRecorderModel recorderModel) {
        recorderGroup.add(recorderModel);
    }
}
