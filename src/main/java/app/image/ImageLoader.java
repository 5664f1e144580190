/*
 * Contract for loading a Picasso request into a target with a callback, setting a placeholder
 * resource and cancelling the load.
 */
package app.image;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

public interface ImageLoader {

   void setPlaceholder(int resource);

   void loadInto(RequestCreator requestCreator, Callback callback);

   void cancelLoad();

}
