/*
 * The two outcomes that ResultListener.onResult sends to onSuccess or onError.
 */
package lib.core.app.result.type

enum class ResultType {
    TYPE_SUCCESS,
    TYPE_ERROR
}
