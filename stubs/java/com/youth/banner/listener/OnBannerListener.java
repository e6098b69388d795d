// Stand-in for Banner 1.x's OnBannerListener: only the members this app calls.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
