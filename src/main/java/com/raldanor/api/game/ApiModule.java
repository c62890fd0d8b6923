/*
 * Gives themed script API modules a shared ScriptContext and a helper that turns an unsupported
 * feature into a rejected ActionResult.
 */
package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.core.ActionResult;

/** Base class for themed API surfaces. */
abstract class ApiModule {
    protected final ScriptContext context;

    ApiModule(ScriptContext context) {
        this.context = context;
    }

    protected static ActionResult unsupported(String feature) {
        return ActionResult.rejected(feature + " is not supported by this server adapter yet");
    }
}
