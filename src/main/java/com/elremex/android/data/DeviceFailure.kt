/*
 * A fixed set of seven values, so a when over it can be exhaustive without an else branch.
 */
package com.elremex.android.data

/** Нормализованные классы ошибок операций с устройствами. */
enum class DeviceFailure {
    Unauthorized,
    Forbidden,
    NotFound,
    BindingChanged,
    Retryable,
    InvalidRequest,
    Unknown,
}
