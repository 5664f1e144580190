/*
 * Extension helpers on FragmentManager: get the first fragment, or null when none are added, and
 * remove a fragment by tag.
 */
package app.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import collections.ListUtils

fun FragmentManager.getFirstFragment(): Fragment? {
  val fragments = fragments
  if (fragments.isEmpty()) return null
  return ListUtils.first(fragments)
}

fun FragmentManager.removeFragmentByTag(tag: String) {
  val fragment = findFragmentByTag(tag)
  if (fragment != null) beginTransaction().remove(fragment).commit()
}
