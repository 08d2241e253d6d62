/*
 * Launchable game activity for this package; BaseActivity supplies all its behaviour.
 */
package com.velvoto.game.wangwang;

import com.velvoto.game.basketball2.BaseActivity;

public class AppActivity extends BaseActivity {
}
