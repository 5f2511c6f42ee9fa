package com.velsavan.core.modules;

import com.velsavan.core.LogTool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Orders modules so that each comes after the modules it depends on (SDKModule.getDependencies).
 * A dependency that is not in the list is skipped, and a cycle is broken where it is found.
 */
class TopologicalSort {
    private static final String TAG = "tortanix";

    private final List<SDKModule> modules;

    TopologicalSort(List<SDKModule> modules) {
        this.modules = modules;
    }

    List<SDKModule> getSorted() {
        List<SDKModule> sorted = new ArrayList<>();
        Set<SDKModule> visiting = new HashSet<>();
        for (SDKModule module : modules) {
            visit(module, visiting, sorted);
        }
        return sorted;
    }

    private void visit(SDKModule module, Set<SDKModule> visiting, List<SDKModule> sorted) {
        if (sorted.contains(module)) {
            return;
        }
        if (!visiting.add(module)) {
            LogTool.e(TAG, "dependency cycle found at module %s", module);
            return;
        }
        for (Class<? extends SDKModule> dependency : module.getDependencies()) {
            SDKModule found = null;
            for (SDKModule candidate : modules) {
                if (candidate.getClass().equals(dependency)) {
                    found = candidate;
                }
            }
            if (found == null) {
                LogTool.e(TAG, "dependency %s of module %s is not registered", dependency, module);
            } else {
                visit(found, visiting, sorted);
            }
        }
        visiting.remove(module);
        sorted.add(module);
    }
}
