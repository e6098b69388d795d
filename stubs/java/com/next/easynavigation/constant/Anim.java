// Stand-in for EasyNavigationBar's Anim: only the members this app calls.
package com.next.easynavigation.constant;

public enum Anim {
    ZoomIn
}
