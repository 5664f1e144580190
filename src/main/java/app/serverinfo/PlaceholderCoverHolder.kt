/*
 * Footer holder whose bind leaves the placeholder view unchanged.
 */
package app.serverinfo

import android.view.View

class PlaceholderCoverHolder(itemView: View) : FooterViewHolder(itemView) {
  override fun bind() {

  }
}
