/*
 * Checks that TKProviderManager registers no provider when every model given to it is rejected,
 * and that validateModule then reports one issue per rejected model. The helper builds the
 * provider models. The test passes them through initWithModels and reads the outcome from
 * getRegisteredProviders and from a fresh ZenModuleValidationResult.
 */
package com.velsavan.tracking.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsavan.core.ZenModuleValidationResult;
import com.velsavan.tracking.TKTestApp;
import com.velsavan.tracking.model.po.TKProviderModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TKProviderManagerTest {

    private static TKProviderModel model(String provider, String appToken) {
        TKProviderModel model = new TKProviderModel();
        model.provider = provider;
        model.appToken = appToken;
        return model;
    }

    @Test
    public void providersThatFailToInitAreLeftOutAndReported() {
        TKTestApp.start();
        TKProviderManager manager = new TKProviderManager();
        // The list holds adjust with a null token, adjust with an empty token, and firebase with a
        // token; the assertions below expect all three to be left out.
        manager.initWithModels(RuntimeEnvironment.getApplication(),
                Arrays.asList(model("adjust", null), model("adjust", ""), model("firebase", "token")));

        assertTrue(manager.getRegisteredProviders().isEmpty());
        ZenModuleValidationResult result = new ZenModuleValidationResult();
        manager.validateModule(result);
        assertFalse(result.isValid());
        assertEquals(3, result.getIssuesCount());
    }
}
