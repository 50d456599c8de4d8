package com.zendaza.argo.Others;

import com.zendaza.argo.R;

/**
 * Flag pictures by country code.
 */
public class FlagData {

    public enum Country {
        KR(R.drawable.flag_kr), US(R.drawable.flag_us), JP(R.drawable.flag_jp), VN(R.drawable.flag_vn),
        UNKNOWN(R.drawable.flag_unknown);

        private final int drawableId;

        Country(int drawableId) {
            this.drawableId = drawableId;
        }

        public int getDrawableId() {
            return drawableId;
        }
    }

    /**
     * The country of the code; UNKNOWN for a code without a flag, or none.
     */
    public static Country valueOf(String code) {
        for (Country country : Country.values()) {
            if (country.name().equals(code)) {
                return country;
            }
        }
        return Country.UNKNOWN;
    }
}
