package core.fragment

import androidx.fragment.app.Fragment

/**
 * Fragment with the hooks that pages override; each page calls the ones it uses.
 */
open class BaseFragment : Fragment() {

    open fun setUserLocationMarker() {}

    open fun clearViewCache() {}

    open fun clearFindViewByIdCache() {}

    open fun onCreateViewCallback() {}

    open fun setupMap() {}

    open fun updateUserLocation() {}
}
