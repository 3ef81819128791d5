package com.landaren.combo.base;

import java.util.HashMap;

/**
 * Names, by module key, the module and dispatcher classes that the framework loads.
 */
public interface IComboModuleFactory {
    HashMap loadComboModules();

    HashMap loadDispatchers();

    HashMap loadExternDispatchers();

    HashMap loadExternModules();
}
