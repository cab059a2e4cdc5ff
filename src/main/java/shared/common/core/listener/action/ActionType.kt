/*
 * The action kinds that ResultListener.onAction receives; there is one.
 */
package shared.common.core.listener.action

enum class ActionType {
    ACTION_EXPLORE
}
