/*
 * Specializes ArrayAdapter for ListMenuItem arrays, passing every constructor argument to
 * ArrayAdapter unchanged.
 */
package rs.lib.mp.ui

import android.content.Context
import android.widget.ArrayAdapter

class ItemAdapter(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: Array<ListMenuItem>
) : ArrayAdapter<ListMenuItem>(context, resource, textViewResourceId, objects)
