/*
 * Checks that TopologicalSort puts each module after the modules it depends on, and still lists
 * each module once when the dependencies form a cycle. The modules differ only in their class and
 * a mutable dependency list, which the test fills after building them.
 */
package com.velsavan.core.modules;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TopologicalSortTest {
    /**
     * Base for the test modules; every subclass reports the same type, version and readiness, so
     * only the declared dependencies affect the order.
     */
    static class Module extends SDKModule {
        final List<Class<? extends SDKModule>> dependencies = new ArrayList<>();

        @Override
        public List<Class<? extends SDKModule>> getDependencies() {
            return dependencies;
        }

        @Override
        public ModuleType getModuleType() {
            return ModuleType.ZENPush;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public String getModuleVersion() {
            return "1";
        }

        @Override
        public void showDebugView(Activity activity) {
        }
    }

    static class A extends Module { }

    static class B extends Module { }

    static class C extends Module { }

    @Test
    public void dependenciesComeFirstAndCyclesEnd() {
        A a = new A();
        B b = new B();
        C c = new C();
        a.dependencies.add(B.class);
        b.dependencies.add(C.class);
        // A depends on B and B depends on C, so input a, b, c comes out as c, b, a.
        assertEquals(List.of(c, b, a), new TopologicalSort(List.of(a, b, c)).getSorted());

        // C -> A closes a cycle; each module still comes once
        c.dependencies.add(A.class);
        // With C now depending on A, the same input still gives c, b, a with no repeats.
        assertEquals(List.of(c, b, a), new TopologicalSort(List.of(a, b, c)).getSorted());
    }
}
