/*
 * Turns a comment link into LandscapeParams: the URI fragment, with "commento-" removed, becomes
 * the comment, and the URI rebuilt from scheme, authority and path only becomes the landscape id.
 * When the last path segment is not a number, the id becomes "com.yowindow." plus that segment,
 * e.g. a path ending in "forest" gives "com.yowindow.forest"; a numeric segment such as "123"
 * keeps the rebuilt URI.
 */
package app.debug;

import android.net.Uri;

import text.StringUtils;

public abstract class CommentLinkParser {
    public static final LandscapeParams parseCommentLink(String uri) {
        return parseCommentLinkImpl(uri);
    }

    private static final LandscapeParams parseCommentLinkImpl(String uri) {
        Uri u = Uri.parse(uri);
        LandscapeParams landscapeParams = new LandscapeParams();

        String name = u.getFragment();
        if (name != null) {
            name = name.replace("commento-", "");
        }
        else {
            name = null;
        }
        // A link with no fragment fails here, as does one with no path segment further down.
        if (name == null) throw new IllegalStateException("Required value was null.".toString());
        landscapeParams.setComment(name);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(u.getScheme());
        builder.authority(u.getAuthority());
        builder.path(u.getPath());

        u = builder.build();
        landscapeParams.setLandscapeId(u.toString());
        String last = u.getLastPathSegment();
        if (last != null) {
            try {
                Integer.parseInt(last);
            }
            catch (NumberFormatException e) {
                landscapeParams.setLandscapeId("com.yowindow." + last);
            }
        }
        else {
            throw new IllegalStateException("Required value was null.".toString());
        }

        return landscapeParams;
    }
}
