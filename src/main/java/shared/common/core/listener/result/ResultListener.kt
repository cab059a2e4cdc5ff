package shared.common.core.listener.result

import lib.core.app.result.type.ResultType
import shared.common.core.listener.action.ActionType

/**
 * Callback for requests and screens; receivers override only what they need. A result, a count
 * and a success type reach onSuccess; an error type and onError reach onFailure.
 */
open class ResultListener {

    open fun onSuccess(data: Any?) {}

    open fun onFailure(data: Any?, message: String?) {}

    open fun onError(data: Any?, message: String?) {
        onFailure(data, message)
    }

    open fun onResult(data: Any?) {
        onSuccess(data)
    }

    open fun onResult(type: ResultType, message: String?) {
        if (type == ResultType.TYPE_SUCCESS) onSuccess(type) else onError(type, message)
    }

    open fun onAction(data: Any?, action: ActionType?) {}

    open fun onCount(count: Int) {
        onSuccess(count)
    }
}
