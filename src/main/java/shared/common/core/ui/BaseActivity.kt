package shared.common.core.ui

import androidx.appcompat.app.AppCompatActivity

/**
 * Activity with the hooks that screens override; each screen calls the ones it uses.
 */
open class BaseActivity : AppCompatActivity() {

    open fun initViews() {}

    open fun initialize() {}

    open fun setupListeners() {}

    open fun populateUserData() {}

    open fun setupToolbar() {}
}
