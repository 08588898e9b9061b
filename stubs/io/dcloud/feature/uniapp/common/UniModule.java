/*
 * Stand-in for the uni-app runtime, which no registry serves: the base class of a native module.
 * The runtime sets mUniSDKInstance to the page that made the module before it calls a JS method.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
