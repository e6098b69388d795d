// Stand-in for ImageSelector 2.x's ISListConfig: only the members this app calls.
package com.yuyh.library.imgsel.config;

import java.io.Serializable;

/**
 * Holds only the two selection flags. The library's crop, camera and maximum-count options are not
 * here.
 */
public class ISListConfig implements Serializable {
    public boolean multiSelect = true, rememberSelected = true;

    public static class Builder {
        private final ISListConfig config = new ISListConfig();

        public Builder multiSelect(boolean multiSelect) {
            config.multiSelect = multiSelect;
            return this;
        }

        public Builder rememberSelected(boolean rememberSelected) {
            config.rememberSelected = rememberSelected;
            return this;
        }

        public ISListConfig build() {
            return config;
        }
    }
}
