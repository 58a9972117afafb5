/*
 * Checks the thumbnail grid for a folder and for the favorites. Only images appear, each cell gets
 * a decoded bitmap, and marking a favorite from the grid's action mode shows its icon. The
 * favorites' grid then lists just that image. showThumbnails switches the current tab to the grid
 * from the menu and returns the fragment. picturesShown tells whether all of the grid's laid-out
 * cells hold bitmaps.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import static com.rallerex.dumptruck.app.ui.fragments.FavoritesFragmentTest.logInWith;
import static com.rallerex.dumptruck.app.ui.fragments.FavoritesFragmentTest.names;
import static com.rallerex.dumptruck.app.ui.fragments.FavoritesFragmentTest.openFavorites;
import static com.rallerex.dumptruck.app.ui.fragments.FavoritesFragmentTest.selectAndTap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailsFragmentTest {

    static ThumbnailsFragment showThumbnails(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_thumbnail_view);
        AppHost.idleUntil(() -> main.getFragmentManager().findFragmentByTag("thumbnails") != null
                && main.getFragmentManager().findFragmentByTag("thumbnails").isVisible());
        return (ThumbnailsFragment) main.getFragmentManager().findFragmentByTag("thumbnails");
    }

    /** True when every cell of the grid shows a decoded picture. */
    static boolean picturesShown(GridView grid) {
        // An empty grid counts as not shown, so a wait on this cannot pass before the cells are
        // laid out.
        if (grid.getChildCount() == 0) {
            return false;
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            Drawable d = ((ImageView) grid.getChildAt(i).findViewById(R.id.iv_gallery_image)).getDrawable();
            // A cell holding no drawable, a drawable that is not a BitmapDrawable, or one without
            // a bitmap makes the whole grid count as not shown.
            if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
                return false;
            }
        }
        return true;
    }

    /** Pictures of a folder and of the favorites, back to the list. */
    @Test
    public void thumbnailsOfFolderAndFavorites() throws Exception {
        MainActivity main = logInWith("a.png", "b.txt", "c.png");
        ThumbnailsFragment thumbs = showThumbnails(main);
        GridView grid = main.findViewById(R.id.gv_gallery);
        // Of a.png, b.txt and c.png, only the two images appear in the grid.
        AppHost.idleUntil(() -> names(thumbs.adapter).size() == 2 && picturesShown(grid));
        assertEquals("[a.png, c.png]", names(thumbs.adapter).toString());

        selectAndTap(thumbs, grid, R.id.menu_favorite, "c.png");
        // The adapter position is used as the child index, which holds while the grid shows from
        // its first cell.
        int c = names(thumbs.adapter).indexOf("c.png");
        AppHost.idleUntil(() -> grid.getChildAt(c).findViewById(R.id.favorite_icon).getVisibility() == View.VISIBLE);

        // The list view menu item returns to the browse list.
        shadowOf(main).clickMenuItem(R.id.menu_list_view);
        AppHost.idleUntil(() -> main.getFragmentManager().findFragmentByTag("dumptruck").isVisible());

        FavoritesFragment favorites = openFavorites(main);
        AppHost.idleUntil(() -> names(favorites.adapter).size() == 1);
        // The thumbnail item on the Favorites tab shows only the favorites' images.
        ThumbnailsFragment favoriteThumbs = showThumbnails(main);
        GridView favoriteGrid = main.findViewById(R.id.gv_gallery);
        AppHost.idleUntil(() -> names(favoriteThumbs.adapter).size() == 1 && picturesShown(favoriteGrid));
        assertEquals("[c.png]", names(favoriteThumbs.adapter).toString());
    }
}
