/*
 * Stand-in for the uni-app runtime, which no registry serves: the JS callback a page hands to a
 * module method. The runtime passes each invoked value on to the page.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
