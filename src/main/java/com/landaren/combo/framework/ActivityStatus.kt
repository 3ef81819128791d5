/*
 * The six activity lifecycle steps that LifecycleManager hands to its observers.
 */
package com.landaren.combo.framework

enum class ActivityStatus {
    ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY
}
