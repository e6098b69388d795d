// Stand-in for hjq ToastUtils 8.x's IToastStyle: only the members this app calls (none).
package com.hjq.toast;

public interface IToastStyle {
}
