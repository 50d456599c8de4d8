/*
 * Maps each gift to its thumbnail drawable; the constant's name is the gift's item id, so a
 * valueOf lookup on that id finds the picture.
 */
package com.zendaza.argo.Others;

import com.zendaza.argo.R;

public class GiftContentData {

    /**
     * Gift thumbnails, named by the gift's item id.
     */
    public enum GiftContentThumb {
        ROSE(R.drawable.gift_rose), HEART(R.drawable.gift_heart), RING(R.drawable.gift_ring);

        private final int drawableId;

        GiftContentThumb(int drawableId) {
            this.drawableId = drawableId;
        }

        public int getDrawableId() {
            return drawableId;
        }
    }
}
