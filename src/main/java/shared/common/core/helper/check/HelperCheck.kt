/*
 * Null and emptiness tests; isEmpty treats a null string as empty.
 */
package shared.common.core.helper.check

object HelperCheck {

    fun isNotNull(value: Any?): Boolean = value != null

    fun isNull(value: Any?): Boolean = value == null

    fun isEmpty(value: String?): Boolean = value.isNullOrEmpty()
}
