package com.velsavan.tracking.model.bo;

import com.google.gson.JsonObject;
import com.velsavan.tracking.model.po.TKEvent;
import com.velsavan.tracking.model.po.TKEventRecorderModel;

/**
 * Tracking calls every provider answers. TKProvider implements each one and returns false for
 * what a provider does not record; a true result means the provider took the event.
 */
public interface TKApis {
    boolean trackEvent(TKEventRecorderModel recorderModel, TKEvent event);

    boolean trackEvent(TKEventRecorderModel recorderModel, String eventName, JsonObject originPams);

    boolean trackStandardPurchase(TKEventRecorderModel recorderModel, float price, String currency, JsonObject originPams);

    boolean trackStandardLevelAchieved(TKEventRecorderModel recorderModel, int level, JsonObject originPams);

    boolean trackStandardCompleteRegistration(TKEventRecorderModel recorderModel, String registrationMethod, JsonObject originPams);

    boolean trackStandardTutorialBegin(TKEventRecorderModel recorderModel, String tutorialName, JsonObject originPams);

    boolean trackStandardTutorialComplete(TKEventRecorderModel recorderModel, String tutorialName, JsonObject originPams);

    boolean trackStandardUnlockAchievement(TKEventRecorderModel recorderModel, String achievementId, JsonObject originPams);

    boolean trackStandardAdClick(TKEventRecorderModel recorderModel, String adNetwork, JsonObject originPams);

    boolean trackStandardAdImpression(TKEventRecorderModel recorderModel, String adType, JsonObject originPams);
}
